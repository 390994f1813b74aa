import java.io.PrintStream;

/* Options
 *	Object for writing the different options specified from the command
 * line to be referenced by the ServerReader, ServerWriter, and 
 * ParseTomcat classes during their functions
 */
public class Options {
	//To differentiate http versus jk2
	/**
	 * HTTP and JK2 are the connector type codes passed to checkScheme, checkProtocol, getScheme,
	 * getProtocol and getPortNum. Any other value makes those return false or an empty string.
	 */
	protected static final int HTTP = 1;	
	protected static final int JK2 = 2;

	//integer for defining what the online parser should do
	//possible actions
	protected static final int QUERY = 0;
	protected static final int UPDATE = 1;
	//possible update values
	/**
	 * httpAction and jk2Action each hold exactly one of these values. A connector type is
	 * therefore changed, removed or left alone, never two of these at once.
	 */
	protected static final int UNCHANGED = 0;
	protected static final int CHANGE = 1;
	protected static final int REMOVE = 2;

	//internal defaults
	protected static final String DEFAULT_SCHEME = "http";
	protected static final String HTTP_SCHEME = "http";
	/**
	 * JK2_SCHEME equals DEFAULT_SCHEME, so a connector with no scheme attribute passes the scheme
	 * check for both types. Only the protocol tells them apart.
	 */
	protected static final String JK2_SCHEME = "http";
	protected static final String DEFAULT_PROTOCOL = "HTTP/1.1";
	protected static final String HTTP_PROTOCOL = "HTTP/1.1";
	/**
	 * JK2_PROTOCOL differs from DEFAULT_PROTOCOL, so a connector with no protocol attribute counts
	 * as HTTP and never as JK2.
	 */
	protected static final String JK2_PROTOCOL = "AJP/1.3";

	//internal values
	protected int action = QUERY;			//intial action
	/**
	 * Query mode reports JK2 connectors unless -h is given.
	 */
	protected int portType = JK2;			//HTTP or JK2
	protected String input =
		"/usr/internet/httpd/tomcat/conf/server.xml";
	protected String output = "";
	/**
	 * -1 marks a port that was not given on the command line; the same holds for serverPort.
	 * getPortNum, getServerPort and updateServerPort test for it.
	 */
	protected int httpPort = -1;
	protected int jk2Port = -1;
	protected int httpAction = UNCHANGED;
	protected int jk2Action = UNCHANGED;

	protected int serverPort = -1;
	protected String hostname = null;
	
	/**
	 * Stays null until a parsing step fails. Each failing step returns at once, so later options
	 * are not read.
	 */
	protected String error = null;


	/* constructor - empty
	*/
	public Options() {}


	/* constructor - should be used for when invoked from command line
	*	only parses the options and performs the requested action
	*/
	public Options(String []args) {

		// An empty command line has no action word to read.
		if(args.length < 1 || args == null) {
			error = "Error: invalid options";
			return;
		}

		String actionOption = args[0];
		// Holds every argument after the action word. Its length is zero or more because of the
		// check above.
		String []tempArgs = new String[args.length - 1];

		// The action word is matched without regard to case. Anything other than query or update
		// is an error and leaves action at its QUERY default, so callers must test hasError first.
		if(actionOption.equalsIgnoreCase("query")) {
			System.arraycopy(args, 1, tempArgs, 0, args.length - 1);
			parseQuery(tempArgs);
		}
		else if(actionOption.equalsIgnoreCase("update")) {
			System.arraycopy(args, 1, tempArgs, 0, args.length - 1);
			parseUpdate(tempArgs);
		}
		else {
			error = "Error: invalid options";
			return;
		}
	}


	/* parseQuery - parses the array of options for a normal (query) action
	*/
	public void parseQuery(String []args) {
		// Tokens without a leading '-' and unknown flags are skipped silently. When both -h and -j
		// are given, the last one wins.
		action = QUERY;

		for(int i = 0; i < args.length; i++) {
			String currentToken = args[i];

			if(currentToken.startsWith("-")) {
				currentToken = currentToken.substring(1);

				if(currentToken.equals("h")) {
					portType = HTTP;
				}
				else if(currentToken.equals("j")) {
					portType = JK2;
				}
				else if(currentToken.equals("i")) {
					// A file name starting with '-' is refused, because it cannot be told apart
					// from the next flag.
					if(i + 1 >= args.length || args[i+1].startsWith("-")) {
						error = "Error: missing input file name";
						return;
					}
					i++;
					input = args[i];
				}
			}
		}
	}


	/* parseUpdate - parses the array of options for an update action
	*/
	public void parseUpdate(String []args) {
		action = UPDATE;

		for(int i = 0; i < args.length; i++) {
			String currentToken = args[i];

			if(currentToken.startsWith("-")) {
				currentToken = currentToken.substring(1);
				
				// -H and -J are tested outside the else-if chain below and match none of its
				// branches. Each flag overwrites the action, so the last of -H/-h (or -J/-j) on
				// the line decides; for example, '-H -h 8080' changes the port instead of removing
				// the connector.
				if(currentToken.equals("H"))
					httpAction = REMOVE;
				if(currentToken.equals("J"))
					jk2Action = REMOVE;

				if(currentToken.equals("h")) {
					httpAction = CHANGE;
					// The port is read from the next token. The i++ below skips that token so it
					// is not read as a flag.
					httpPort = parsePortNum(args, i + 1);
					if(error != null)
						return;
					i++;
				}
				else if(currentToken.equals("j")) {
					jk2Action = CHANGE;
					jk2Port = parsePortNum(args, i + 1);
					if(error != null)
						return;
					i++;
				}
				else if(currentToken.equals("s")) {
					serverPort = parsePortNum(args, i + 1);
					if(error != null)
						return;
					i++;
				}
				else if(currentToken.equals("i")) {
					if(i + 1 >= args.length || args[i+1].startsWith("-")) {
						error = "Error: missing input file name";
						return;
					}
					i++;
					input = args[i];
				}
				else if(currentToken.equals("o")) {
					if(i + 1 >= args.length || args[i+1].startsWith("-")) {
						error = "Error: missing output file name";
						return;
					}
					i++;
					output = args[i];
				}
				else if(currentToken.equals("n")) {
					if(i + 1 >= args.length || args[i+1].startsWith("-")) {
						error = "Error: missing hostname";
						return;
					}
					i++;
					hostname = args[i];
				}
			}
		}
	}


	/* parsePortNum - returns a port number from the next index of the
	*	args array, if it is a valid number; if port number is invalid
	*	it sets the error message and returns -1
	*/
	private int parsePortNum(String args[], int index) {
		// -1 doubles as the failure value. A token starting with '-' is refused before parsing, so
		// no successfully parsed value is -1, and the check below catches both a missing token and
		// a non-numeric one. Any other integer, such as 0 or 70000, is returned as given.
		int result = -1;

		if(index < args.length && !args[index].startsWith("-")) {
			try {
				result = Integer.parseInt(args[index]);
			}
			catch(NumberFormatException e) {
				error = "Error: invalid port number";
			}
		}

		if(result == -1)
			error = "Error: invalid port number";

		return result;
	}


	/* doingQuery - returns a boolean value to indicate whether the parser
	*	will be executing a query action (returns true) or an update action 
	*	(returns false)
	*/
	public boolean doingQuery() {
		if(action == QUERY)
			return true;
		return false;
	}


	/* doingUpdate - returns a boolean value to indicate whether the parser
	*	will be executing an update action (returns true) or a query action 
	*	(returns false)
	*/
	public boolean doingUpdate() {
		if(action == UPDATE)
			return true;
		return false;
	}
	

	/* queryHttp - returns a boolean value to indicate whether the http port
	*	will be queried (returns true) or the jk2 port (returns false)
	*/
	public boolean queryHttp() {
		if(portType == HTTP)
			return true;
		return false;
	}


	/* queryJK2 - returns a boolean value to indicate whether the jk2 port
	*	will be queried (returns true) or the http port (returns false)
	*/
	public boolean queryJK2() {
		if(portType == JK2)
			return true;
		return false;
	}


	/* checkScheme - returns a boolean value to indicate whether the given 
	*	scheme matches the specified port type - defined by the options, 
	*	not the preferences
	*/
	public boolean checkScheme(String scheme) {
		// Uses the type chosen by -h or -j. The final false is reached only if portType holds
		// neither code.
		if(queryHttp())
			return checkScheme(HTTP, scheme);
		if(queryJK2())
			return checkScheme(JK2, scheme);
		return false;
	}


	/* checkScheme - returns a boolean value (as above) but takes a connector
	*	type as an argument and checks scheme against it
	*/
	public boolean checkScheme(int type, String scheme) {
		String defaultScheme;
		
		if(type == HTTP)
			defaultScheme = HTTP_SCHEME;
		else if(type == JK2)
			defaultScheme = JK2_SCHEME;
		else
			return false;

		// A null or empty scheme counts as a match only when the type's scheme is the default one.
		// Otherwise the value must equal that scheme exactly, case included.
		if((scheme == null || scheme.equals(""))
			&& defaultScheme.equals(DEFAULT_SCHEME)) {
			return true;
		}

		else if(scheme == null || !scheme.equals(defaultScheme)) {
			return false;
		}
		
		return true;
	}

	
	/* checkProtocol - returns a boolean value to indicate whether the given
	*	protocol matches the specified port type - defined by the options,
	*	not the preferences
	*/
	public boolean checkProtocol(String protocol) {
		if(queryHttp())
			return checkProtocol(HTTP, protocol);
		if(queryJK2())
			return checkProtocol(JK2, protocol);
		return false;
	}
	

	/* checkProtocol - returns a boolean value as above but takes a 
	*	connector parameter
	*/
	public boolean checkProtocol(int type, String protocol) {
		String defaultProtocol;

		if(type == HTTP)
			defaultProtocol = HTTP_PROTOCOL;
		else if (type == JK2)
			defaultProtocol = JK2_PROTOCOL;
		else
			return false;

		// Same rule as checkScheme: a missing protocol matches HTTP only, and 'http/1.1' written
		// in another case does not match.
		if((protocol == null || protocol.equals(""))
			&& defaultProtocol.equals(DEFAULT_PROTOCOL)) {
			return true;
		}

		else if(protocol == null || !protocol.equals(defaultProtocol)) {
			return false;
		}

		return true;
	}


	/* getScheme - returns the string value of the scheme variable specified
	*	by a given connector paramter (ie. Options.HTTP, Options.JK2)
	*/
	public String getScheme(int type) {
		if(type == HTTP)
			return HTTP_SCHEME;
		else if(type == JK2)
			return JK2_SCHEME;
		else
			return "";
	}


	/* getProtocol - returns the string value of the protocol variable 
	*	specified by a given connector value (ie. Options.HTTP, Option.JK2)
	*/
	public String getProtocol(int type) {
		if(type == HTTP)
			return HTTP_PROTOCOL;
		else if(type == JK2)
			return JK2_PROTOCOL;
		else
			return "";
	}
	
	
	
	/* getHttp - returns the HTTP variable used to denote that operations
	*	are on the http port 
	*/
	public int getHttp() {
		return HTTP;
	}


	/* getJK2 - returns the JK2 variable used to denote that operations 
	*	are on the jk2 port
	*/
	public int getJK2() {
		return JK2;
	}


	/* hasError - returns a boolean value indicating whether any errors were
	*	discovered during parsing of the options
	*/
	public boolean hasError() {
		if(error != null)
			return true;
		return false;
	}


	/* getError - returns the error message, if there was invalid options
	*	detected during parsing
	*/
	public String getError() {
		return error;
	}


	/* getUpdates - returns an integer array containing the connectors
	*	to be updated - these can be dereferenced by the methods above
	*	for methods like getPortNum, getScheme, etc
	*/
	public int[] getUpdates() {
		// Counts first so the array has no empty slots. The result has 0 to 2 entries, with HTTP
		// always before JK2.
		int sizer = 0;

		if(httpAction == CHANGE)
			sizer++;

		if(jk2Action == CHANGE)
			sizer++;

		int[] result = new int[sizer];
		int i = 0;

		if(httpAction == CHANGE) {
			result[i] = HTTP;
			i++;
		}
		if(jk2Action == CHANGE) {
			result[i] = JK2;
			i++;
		}

		return result;
	}


	/* getRemovals - returns an integer array containing the connectors
	* 	to be removed - these can be dereferenced by the methods above
	* 	for methods like getPortNum, getScheme, etc
	*/
	public int[] getRemovals() {
		// Same two-pass layout as getUpdates, for connectors marked with -H or -J.
		int sizer = 0;

		if(httpAction == REMOVE)
			sizer++;

		if(jk2Action == REMOVE)
			sizer++;

		int[] result = new int[sizer];
		int i = 0;

		if(httpAction == REMOVE) {
			result[i] = HTTP;
			i++;
		}
		if(jk2Action == REMOVE) {
			result[i] = JK2;
			i++;
		}

		return result;
	}


	/* getPortNum - returns the string value of the specified connector's
	*	port number - can be later converted back to an integer if necessary
	*	by using:
	*		Integer.parseInt(options.getPortNum(connector))
	*	the returned portnum will be "" if it is accessed before parsing
	*/
	public String getPortNum(int type) {
		// Returns "" for an unset port or an unknown type. Integer.parseInt throws
		// NumberFormatException on "", so only parse this for types listed by getUpdates.
		if(type == HTTP && httpPort != -1)
			return String.valueOf(httpPort);
		else if(type == JK2 && jk2Port != -1)
			return String.valueOf(jk2Port);
		else
			return "";
	}


	/* updateServerPort - returns a boolean value indicating whether the 
	*	user has requested for the main server port to be updated - can be
	*	used to check if the portnumber has been changed
	*/
	public boolean updateServerPort() {
		if(serverPort != -1)
			return true;
		else
			return false;
	}


	/* getServerPort - returns the new server port, specified by the user,
	*	in string form - can be later converted back to an integer if necessary
	*	by using:
	*		Integer.parseInt(options.getServerPort())
	*	the returned portnum will be "-1" if it is accessed under the 
	*	conditions of invalid or un-parsed arguments
	*/
	public String getServerPort() {
		// Returns "-1" when no -s was given, so check updateServerPort before writing this into
		// the document.
		return String.valueOf(serverPort);
	}


	/* isHttp - returns a boolean value indicating whether the possible
	*	based on the Options class's defined values - returns true if it is
	*	the value for http
	*/
	public boolean isHttp(int test) {
		if(test == HTTP)
			return true;
		return false;
	}


	/* isJK2 - returns a boolean value indicating whether the given
	*	connector value is the JK2 value defined by the Options class
	*/
	public boolean isJK2(int test) {
		if(test == JK2)
			return true;
		return false;
	}


	/* getInput - returns the input file location specified in the options,
	*	or the default server.xml location
	*/
	public String getInput() {
		return input;
	}


	/* getOutput - returns the output file location specified in the options,
	*	or "" for standard out
	*/
	public String getOutput() {
		return output;
	}


	/* updateHostname - returns a boolean value indicating whether the user
	*	has specified a hostname to update in the server.xml file
	*/
	public boolean updateHostname() {
		if(hostname != null)
			return true;
		return false;
	}


	/* getHostname - returns the string value of the user-specified hostname
	*/
	public String getHostname() {
		return hostname;
	}


	/* showUsage - prints out the usage instructions to the 
	*	PrintStream specified
	*/
	public void showUsage(PrintStream fout) {

		// The default input path shown here repeats the initial value of input and must be kept in
		// step with it.
		fout.println("usage: java -jar ParseTomcatConf.jar query [-h|-j] [-i inputFile]");
		fout.println("notes: -h the Http port, -j the JK2 port");
		fout.println("\tinputFile defaults to /usr/internet/httpd/tomcat/conf/server.xml");
		fout.println("");

		fout.println("usage: java -classpath /.../xerces.jar -jar ParseTomcatConf.jar update");
		fout.println("\t[-h portNum|-H] [-j portNum|-J]");
		fout.println("\t[-s portNum] [-n hostname] [-i inputFile] [-o outputFile]");
		fout.println("notes:");
		fout.println("\t-h portNum will change the Http port to the one specified");
		fout.println("\t-j portNum will change the JK2 port to the one specified");
		fout.println("\t-H will comment out the Http connector clause");
		fout.println("\t-J will comment out the JK2 connector clause");
		fout.println("\t-s portNum will change the main Server port");
		fout.println("\t-n hostname will change the hostname");
		fout.println("\tinputFile defaults to /usr/internet/httpd/tomcat/conf/server.xml");
		fout.println("\toutputFile defaults to standard out");

	}

}
