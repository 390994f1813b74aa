import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/* ServerWriter
*	class for performing an online parsing (DOM) to modify the Tomcat's
*	server.xml configuration file
*
*	Options class must be instantiated and the appropriate UPDATE action must
*	be requested before ServerWriter can be started in: parseit()
*/
public class ServerWriter {

	/* internal values */
	protected Options opts;						
	protected DOMParser parser;
	protected Document doc;
	protected boolean error = false;
	protected PrintStream fout = System.out;
	protected PrintStream ferr = System.err;	
	/**
	 * indent counts nesting levels, and each level is tabSize spaces wide. ignoreIndent is set
	 * while writing an element whose only child is text, so that text and the closing tag stay on
	 * the opening tag's line.
	 */
	protected int indent;		
	protected boolean ignoreIndent = false;
 	protected boolean subLine = false;
	protected int[] removals;

	/* constants */
	protected final int tabSize = 2;		//tabstop size
	protected final int lineSize = 80;		//standard line length


	/* constructor - empty
	*/
	public ServerWriter() {}


	/* constructor - pass in an instance of the Options object
	*/	
	public ServerWriter(Options opt) {
		setOptions(opt);
	}



	/* setOptions - public method for changing the value of the options
	*	object mid-parsing
	*/	
	public void setOptions(Options opt) {
		opts = opt;

		// Standard out until parseit has read the input and opens the output file, so -o may
		// name the input file.
		fout = System.out;
	}



	/* parseit - top level method for starting the parse and modify functions
	*/
	public boolean parseit() {
		//set up the parser and attempt to parse the requested input
		parser = new DOMParser();

		try {
			// Parse failures end the process with status 1 rather than returning false.
			parser.parse(opts.getInput());
		}
		catch(SAXException se) {
			ferr.println("SAX Exception caught in parseit()");
			System.exit(1);
		}
		catch(IOException ie) {
			ferr.println("IO Exception caught in parseit()");
			System.exit(1);
		}

		if(!opts.getOutput().equals("")) {
			try {
				// FileOutputStream creates or truncates the file, now that the input is read.
				fout = new PrintStream(new FileOutputStream(opts.getOutput()));
			}
			catch(FileNotFoundException fe) {
				ferr.println("Error: Output file not writable.");
				System.exit(1);
			}
		}

		doc = parser.getDocument();
		// normalize merges adjacent text nodes. write relies on this when it checks for an element
		// whose only child is text.
		doc.normalize();

		//make all the specified updates on the existing server.xml tree
		int[] updates = opts.getUpdates();
	
		// Updates change the tree before it is written. Removals are not applied to the tree;
		// write reads them and wraps matching connectors in a comment.
		for(int i = 0; i < updates.length; i++) {
			updatePort(updates[i]);
		}

		if(opts.updateServerPort())
			updateServerPort();

		if(opts.updateHostname())
			updateHostname();

		// removals must be set before write, which loops over it for every element.
		removals = opts.getRemovals();

		indent = 0;

		//write the updated tree to the specified output
		write(doc);

		// Any failed step sets this flag, but the output has already been written by this point.
		if(error)
			return false;
		else
			return true;
	}



	/* updatePort - update the port number of the element with the given 
	*	scheme and protocol - if not found, it is recreated - sets the
	*	error flag if neither is possible
	*/
	protected void updatePort(int connector) {
		//find the connector element we're looking for
		Element connector_element = getConnectorElement(connector);
		// Only the first matching connector in document order gets the new port.
		if(connector_element != null) {
			//update the port number
			setAttribute(connector_element, "port", opts.getPortNum(connector));
			return;
		}

		//get the service element so we can add the required connector
		Element service_element = getServiceElement();
		// A new connector goes into the Service named Catalina. Without that service, nothing is
		// added and error is set.
		if(service_element != null)
			addConnector(connector, service_element);
		else {
			ferr.println("Unable to add update connector for " 
				+ opts.getScheme(connector));
			error = true;
		}
		//---end updatePort
	}



	/* updateServerPort - updates the main server port number of a server
	 *     element
	 */
	protected void updateServerPort() {
		//get the root element
		Element doc_element = doc.getDocumentElement();

		//ensure that it is the Server element
		if(!doc_element.getNodeName().equals("Server")) {
			ferr.println("Error: Unable to update server port number");
			error = true;
			return;
		}

		//change the port attribute
		setAttribute(doc_element, "port", opts.getServerPort());

		//---end updateServerPort
	}



	/* updateHostname - updates the hostname of the Server Host name attribute
	*	also updates the name attribute of the Engine element in the Service
	*	Catalina element
	*/
	protected void updateHostname() {
		//get the service element
		Element service_element = getServiceElement();
		// A missing Catalina service leaves both names unchanged without setting error.
		if(service_element == null)
			return;

		//get the engine element
		NodeList engine_list = service_element.getElementsByTagName("Engine");
		if(engine_list.getLength() != 1) {
			ferr.println("Error: Unable to update hostname");
			error = true;
			if(engine_list.getLength() == 0)
				return;
		}

		//change the engine's name attribute
		Element engine_element = (Element)engine_list.item(0);
		setAttribute(engine_element, "name", opts.getHostname());

		//get the host element
		NodeList host_list = engine_element.getElementsByTagName("Host");
		if(host_list.getLength() != 1) {
			ferr.println("Error: Unable to update hostname");
			error = true;
			if(host_list.getLength() == 0)
				return;
		}

		//change the host's name attribute
		Element host_element = (Element)host_list.item(0);
		setAttribute(host_element, "name", opts.getHostname());

		//---end updateHostname
	}



	/* getServiceElement - returns the Service/Catalina element
	*/
	protected Element getServiceElement() {
		//get a list of all the service elements
        Element doc_element = doc.getDocumentElement();
        // getElementsByTagName searches all descendants of the root. The first Service whose name
        // is exactly Catalina, case included, is returned.
        NodeList service_list = doc_element.getElementsByTagName("Service");
		int num_services = service_list.getLength();

        Element e;
        for(int k = 0; k < num_services; k++) {
        	e = (Element)service_list.item(k);
        
        	//look for the catalina service
        	if(e.getAttribute("name") != null) {
				if(e.getAttribute("name").equals("Catalina")) {
					return e;
				}
			}
        }

        return null;
	}



	/* getConnectorElement - searches the existing server.xml tree for the
	*	Connector element matching the scheme and protocol, and returns it,
	*	if found; if not found, null is returned
	*/
	protected Element getConnectorElement(int connector) {
		//get a list of all the connectors
        Element doc_element = doc.getDocumentElement();
        // DOM getAttribute gives "" for an absent attribute, which checkScheme and checkProtocol
        // treat as the default, so a Connector with neither attribute matches HTTP.
        NodeList connectors = doc_element.getElementsByTagName("Connector");
		int num_connectors = connectors.getLength();

		//find the connector we're looking for
		Element e;
		for(int i = 0; i < num_connectors; i++) {
			e = (Element)connectors.item(i);
			
			//check each of the connectors
			if(opts.checkProtocol(connector, e.getAttribute("protocol"))
				&& opts.checkScheme(connector, e.getAttribute("scheme"))) {

				return e;
			}
		}

        return null;
	}



	/* setAttribute - just a wrapper for the Element class's setAttribute()
	*	method so we don't have to worry about DOMExceptions all the time
	*/
	protected void setAttribute(Element e, String name, String value) {
		try {
            // A DOMException only sets error; the remaining updates and the output still go ahead.
            e.setAttribute(name, value);
        }
        catch(DOMException ex) {
            ferr.println("Exception while updating attribute " + name 
				+ " for node " + e.getNodeName());
            error = true;
        }
	}



	/* addConnector - searches the existing tree for a commented Connector
	*	block that matches the connector we want to add - if it is not found
	*	a new one is created and linked into the doctree as the first
	*	child of the given node
	*/
	protected void addConnector(int type, Node node) {
		//search for any comments in the parsed doc
		Node temp = node.getFirstChild();
        // Only direct children of the service are searched, not comments nested deeper.
        while(temp != null) {
			// Each comment's text is parsed as a standalone document. The empty error handler
			// below keeps comments that are not XML from being reported.
			if(temp.getNodeType() == Node.COMMENT_NODE) {
				//attempt to parse it
				DOMParser parser = new DOMParser();
				
				//make sure it doesn't complain if it isn't valid xml
				parser.setErrorHandler(new ErrorHandler() {
					public void error(SAXParseException e) {
					}
					public void fatalError(SAXParseException e) {
					}
					public void warning(SAXParseException e) {
					}
				});

				try {
					parser.parse(new InputSource(new StringReader(temp.
						getNodeValue())));

					Document doc2 = parser.getDocument();
					doc2.normalize();

					//if we've parsed a new tree, then check to see if the
					//top node is a Connector element - if the scheme and 
					//protocols match the type we're looking for - we could
					//insert it back into the tree
					Element x = doc2.getDocumentElement();

					// Only a comment whose root is a Connector of the requested type is reused,
					// and the first such comment wins. The port is set on x before importNode
					// copies it, because x belongs to doc2 and must be imported before it can be
					// inserted.
					if(x.getNodeName().equals("Connector")
						&& opts.checkScheme(type, x.getAttribute("scheme"))
						&& opts.checkProtocol(type, x.getAttribute("protocol"))) {

						//update the port number, to be safe
						setAttribute(x, "port", opts.getPortNum(type));

						//we found one - put it in the doc, replacing the
						//original comment
						node.insertBefore(doc.importNode(x, true), temp);

						//remove the comment
						node.removeChild(temp);
						// The imported connector now sits where the comment was.
						return;
					}
				}
				catch(SAXException se) {
					//not a parsable comment - skip it
				}
				catch(IOException ie) {
					//not a parsable comment - skip it
				}
			}
			temp = temp.getNextSibling();
        }

		//if nothing was found, then create a new connector element
		//	and link it into the doc
		node.insertBefore(createNewConnector(type), node.getFirstChild());

	}



	/* createNewConnector - creates a new Connector element based on the
	* 	default values for scheme and protocol and the requested port
	*/
	protected Element createNewConnector(int type) {
		//create the connector
		Element connector = doc.createElement("Connector");

		//set the attributes
		connector.setAttribute("scheme", opts.getScheme(type));
		// For JK2 this gives scheme http and protocol AJP/1.3, which is what checkScheme and
		// checkProtocol expect for that type.
		connector.setAttribute("protocol", opts.getProtocol(type));
		connector.setAttribute("port", opts.getPortNum(type));

		return connector;
	}



	/* writeIndent - writes the appropriate indent (specified by indent)
	*	plus the entered extra value, and prints it out
	*/
	protected void writeIndent(int extra) {
		// Width is indentLength() plus extra columns. For example, indent 3 and extra 10 give
		// 3*2+10 = 16 spaces. The total must not be negative.
		char[] ind = new char[indentLength() + extra];
		Arrays.fill(ind, ' ');
		fout.print(ind);
	}



	/* writeIndent
	*	calls the above method with a value of zero
	*/
	protected void writeIndent() {
		writeIndent(0);
	}



	/* indentLength
	*	returns the current length of the indent
	*/
	protected int indentLength() {
		return indent * tabSize;
	}



	/* indentLength(extra)
	*	returns the current length of the indent plus the entered
	*	extra value - extra can be negative
	*/
	protected int indentLength(int extra) {
		return indent * tabSize + extra;
	}



	/* escape - returns the given value with & and < written as entities,
	*	so that attribute values and text read back unchanged
	*/
	protected String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;");
	}



	/* write - writes all of the subtree rooted at the given node to 
	*	the stream out and recursively calls all of the nodes children
	*	to continue
	*/
	protected void write(Node node) {
		//make sure the node isn't null
        if(node == null) {
			return;
        }

		//write the node, based on it's type
        switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:{
				//check whether the current element is to be commented out
				boolean removal = false;
				// An element is wrapped in a comment when it is a Connector matching any type in
				// removals. Its own markup is written unchanged inside the comment.
				for(int i = 0; i < removals.length; i++) {
					if(node.getNodeName().equalsIgnoreCase("Connector")
					   && opts.checkProtocol(removals[i],
							((Element)node).getAttribute("protocol"))
					   && opts.checkScheme(removals[i], 
							((Element)node).getAttribute("scheme"))) {

						removal = true;
					}
				}

				//output the <!-- comment markup
				if(removal) {
					writeIndent();
					fout.println("<!--");
				}
			
				//write the element markup
				String elem = "<".concat(node.getNodeName());
				int align = elem.length();
				int attr_align = 0;			//for creating an indent when
											//	writing attributes

				NamedNodeMap attrs = node.getAttributes();
				for(int i = 0; i < attrs.getLength(); i++) {
					Node attr = attrs.item(i);

					String attribute =
						" ".concat(attr.getNodeName()).concat("=\"")
						.concat(escape(attr.getNodeValue()).replace("\"", "&quot;"))
						.concat("\"");

					// Breaks the line before an attribute that would push it past lineSize.
					// Example: at indent 2, '<Connector' (10 chars) plus 60 chars of attributes
					// gives 4+70 = 74; a 12-char attribute makes 86 > 80, so the line is flushed
					// and the attribute starts the next line, indented 10 extra columns to sit
					// after the element name.
					if(attribute.length() + elem.length() 
						+ indentLength(attr_align) > lineSize) {

						writeIndent(attr_align);
						fout.println(elem);

						//after the first line break, indent continuation
						//	lines past the element name
						if(attr_align == 0)
							attr_align = align;

						elem = attribute;
					}
					else {
						elem = elem.concat(attribute);
					}
				}

				writeIndent(attr_align);
				fout.print(elem);

				//recursively write children
				Node child = node.getFirstChild();

				if(child != null) {
					fout.print('>');		//write the closing '>' of the
											//	opening element
					
					if(node.getChildNodes().getLength() == 1 
						&& child.getNodeType() == Node.TEXT_NODE) {
		
						// Text is then printed straight after '>' and the closing tag follows
						// without indent, giving <Name>text</Name> on one line.
						ignoreIndent = true;
					}
					else {
						//we start appending children, so a newline is 
						//	necessary
						fout.println("");
					}
					
					//indent children
					indent++;
				
					while(child != null) {
						write(child);
						child = child.getNextSibling();
					}

					//un-indent the parent after the children
					indent--;

					//write the closing node
					if(!ignoreIndent) {
						writeIndent();
					}
					else
						ignoreIndent = false;

					fout.print("</");
					fout.print(node.getNodeName());
					fout.println('>');

					// The closing --> comes after the end tag, so the whole element, children
					// included, sits inside the comment.
					if(removal) {
						writeIndent();
						fout.println("-->");
					}
				}
				else {
					//element node has no children
					fout.println("/>");

					if(removal) {
						writeIndent();
						fout.println("-->");
					}
				}
			break;}

			//read out text between tags
			case Node.TEXT_NODE:{
				// Whitespace-only text is dropped. Layout comes from writeIndent, not from the
				// input's own spacing.
				String node_value = node.getNodeValue().trim();

				if(!node_value.equals("")) {
					if(!ignoreIndent)
						writeIndent();

					fout.print(escape(node_value));
				}
			break;}

			//writes comments back into the output, as well
			case Node.COMMENT_NODE:
				// Comments are written back with their text unchanged. Comment nodes have no
				// children, so falling into the next case writes nothing more.
				writeIndent();
				fout.print("<!--");
				fout.print(node.getNodeValue());
				fout.println("-->");
			//fall through to writing children

			case Node.DOCUMENT_NODE:{
				//recursively write all my children
				Node child = node.getFirstChild();
				while(child != null) {
					write(child);
					child = child.getNextSibling();
				}
			break;}

			// Node types not handled above produce no output.
			default:
        }

		//---end write
	}

}
