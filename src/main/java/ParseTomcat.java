/* ParseTomcat
*	Controller class for the various actions the parser is able to execute -
*	namely a SAX parser and DOM parser
*/
public class ParseTomcat {

	public static void main(String[] args) {
		// The error check must come first: a failed parse leaves action at QUERY, so skipping the
		// check would run a query on bad input.
		Options options = new Options(args);

		//Options performs some error checking on the supplied arguments
		if(options.hasError()) {
			System.err.println(options.getError());
			options.showUsage(System.err);
			System.exit(1);
		}


		/*so far, only the error checking performed by the Options object can
		*	indicate a problem with invoking the program - if none are found,
		*	then we instantiate the appropriate class depending on the 
		*	specified action
		*/
		if(options.doingQuery()) {
			// Exit status is 0 only when parsing succeeds.
			if(new ServerReader(options).parseit())
				System.exit(0);
			else
				System.exit(1);

		}

		else if(options.doingUpdate()) {
			if(new ServerWriter(options).parseit())
				System.exit(0);
			else
				System.exit(1);
		}

		else {
			//then we have a problem
			System.err.println("Error: no action specified");
			options.showUsage(System.err);
			System.exit(1);
		}
	}

}
