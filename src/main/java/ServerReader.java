import java.io.IOException;
import java.io.PrintStream;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/* ServerReader
*	class for online parsing (SAX) of server.xml Tomcat configuration file
*	able to automatically print to stdout a list of the port numbers that 
*	match a specific scheme and protocol, defined by the options string[]
*
*	Options class must be instantiated and the appropriate QUERY action must
*	be requested before ServerReader can be started in: parseit()
*/
public class ServerReader extends DefaultHandler {
	protected Options opts;
	protected SAXParser parser;
	protected PrintStream fout = System.out;
	protected PrintStream ferr = System.err;

	/* constructor - default - creates an empty instance
	*/
	public ServerReader() {}


	/* constructor - passing in an instance of the Options object
	*/
	public ServerReader(Options newOpts) {
			opts = newOpts;
	}


	/* setOptions - public method for changing the value of the options
	*	object mid-parsing
	*/	
	public void setOptions(Options newOpts) {
			opts = newOpts;
	}


	/* parseit - initialize the parser and use ourselves as the content
	*	handler - option checking has been done before ServerReader is
	*	instantiated
	*/
    public boolean parseit() {
		//initialize the parser and use ourself as the content handler
		parser = new SAXParser();
		parser.setContentHandler(this);

		//parse the user-specified file
		try {
        	// Ports printed before a parse error stay on stdout, and the run still ends with
        	// false.
        	parser.parse(opts.getInput());
		}
		catch(SAXException se) {
			ferr.println("SAX Error in parseit()");
			return false;
		}
		catch(IOException ie) {
			ferr.println("IO Error in parseit()");
			return false;
		}
		
		return true;
    }


	/* startElement() - method called on each new catched start element or
	*	the empty element; check if the element is the keyword "Connector"
	*	before continuing, and write the port number of each connector if
	*	its scheme and protocol matches the given options
	*/
    public void startElement(String uri, String localName, String qName, 
		Attributes attrs) {

       	// Element names are compared without regard to case. Attributes.getValue returns null for
       	// an absent attribute, which the checks treat as the default, so a Connector with neither
       	// scheme nor protocol is listed only for HTTP queries.
       	if(localName.equalsIgnoreCase("Connector") && attrs != null) {

			if(opts.checkProtocol(attrs.getValue("protocol"))
				&& opts.checkScheme(attrs.getValue("scheme"))) {

				// A matching Connector without a port attribute prints "null".
				fout.println(attrs.getValue("port"));
			}
		}
    }
 
}
