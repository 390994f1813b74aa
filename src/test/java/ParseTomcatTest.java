/*
 * Checks the command-line actions end to end. Each test writes XML to a temporary file with file
 * and passes a command line to run, which parses it into Options and drives ServerReader for a
 * query or ServerWriter otherwise. run returns the captured standard out. Update output is often
 * saved to a new file and queried again, so a change is judged by what a later query reads back.
 * error covers command lines that Options rejects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.apache.xerces.parsers.DOMParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/* ParseTomcatTest
*	runs the query and update actions as ParseTomcat.main joins them: an
*	Options object from a command line, then ServerReader or ServerWriter,
*	with standard out caught in a buffer
*/
public class ParseTomcatTest {
	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so files made by
	 * file never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	//a live HTTP and JK2 connector, and a JK2 one inside a comment
	protected static final String BOTH = "<Server port=\"8005\">"
		+ "<Service name=\"Catalina\">"
		+ "<Connector port=\"8080\" protocol=\"HTTP/1.1\"/>"
		+ "<Connector port=\"8009\" protocol=\"AJP/1.3\"/>"
		+ "<!--<Connector port=\"8019\" protocol=\"AJP/1.3\"/>-->"
		+ "<Engine name=\"Catalina\"><Host name=\"localhost\"/></Engine>"
		+ "</Service></Server>";


	/* file - writes the given document to a new file and returns its name
	*/
	protected String file(String xml) throws Exception {
		File f = folder.newFile();
		// UTF-8 is named explicitly so the written bytes do not depend on the platform's default
		// charset.
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return f.getPath();
	}


	/* run - runs the action of the given command line and returns what it
	*	writes to standard out
	*/
	protected String run(String... args) {
		Options options = new Options(args);
		// The error text becomes the failure message, so a rejected command line shows what
		// Options objected to.
		assertFalse(options.getError(), options.hasError());

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Only a query goes to ServerReader; any other valid command line, such as update, goes to
		// ServerWriter.
		if(options.doingQuery()) {
			ServerReader reader = new ServerReader(options);
			// fout is replaced before parseit so all output lands in buffer instead of on the
			// console.
			reader.fout = new PrintStream(buffer);
			assertTrue(reader.parseit());
		}
		else {
			ServerWriter writer = new ServerWriter(options);
			writer.fout = new PrintStream(buffer);
			assertTrue(writer.parseit());
		}
		// The buffer is empty when an update sends its document to a file with -o.
		return buffer.toString();
	}


	/* error - returns the error that the given command line gives
	*/
	protected String error(String... args) {
		Options options = new Options(args);
		assertTrue(options.hasError());
		return options.getError();
	}


	@Test
	public void queryListsThePortsOfOneType() throws Exception {
		String in = file(BOTH);
		assertEquals("8080", run("query", "-h", "-i", in).trim());
		assertEquals("8009", run("query", "-j", "-i", in).trim());
		// With neither -h nor -j, a query reports the JK2 port, and the 8019 connector inside the
		// comment is not listed.
		assertEquals("8009", run("query", "-i", in).trim());
	}


	@Test
	public void updateChangesRestoresOrAddsAConnector() throws Exception {
		String out = file(run("update", "-h", "9090", "-i", file(BOTH)));
		assertEquals("9090", run("query", "-h", "-i", out).trim());

		//the JK2 connector in the stand-in's comment is put back
		String restored = run("update", "-j", "8010", "-i", "stubs/server.xml");
		// The old port 8009 must not appear anywhere in the output.
		assertFalse(restored.contains("8009"));
		assertEquals("8010", run("query", "-i", file(restored)).trim());

		// This Service has no connectors, so both must be created from nothing.
		out = file(run("update", "-h", "9090", "-j", "8010", "-i",
			file("<Server><Service name=\"Catalina\"/></Server>")));
		assertEquals("9090", run("query", "-h", "-i", out).trim());
		assertEquals("8010", run("query", "-j", "-i", out).trim());
	}


	@Test
	public void updateCommentsAConnectorOut() throws Exception {
		String out = run("update", "-H", "-i", file(BOTH));
		// After -H the connector's text is still in the output, yet a query finds no HTTP port.
		assertTrue(out.contains("<Connector port=\"8080\" protocol=\"HTTP/1.1\"/>"));
		assertEquals("", run("query", "-h", "-i", file(out)).trim());
		assertEquals("8009", run("query", "-j", "-i", file(out)).trim());

		out = run("update", "-J", "-i", file(BOTH));
		assertTrue(out.contains("<Connector port=\"8009\" protocol=\"AJP/1.3\"/>"));
		assertEquals("", run("query", "-j", "-i", file(out)).trim());
		assertEquals("8080", run("query", "-h", "-i", file(out)).trim());
	}


	@Test
	public void updateChangesTheServerPortAndHostname() throws Exception {
		// A single -n sets both the Engine name and the Host name.
		String out = run("update", "-s", "9005", "-n", "example.org", "-i", file(BOTH));
		assertTrue(out.contains("<Server port=\"9005\">"));
		assertTrue(out.contains("<Engine name=\"example.org\">"));
		assertTrue(out.contains("<Host name=\"example.org\"/>"));
	}


	@Test
	public void updateWritesToTheOutputFileEvenWhenItIsTheInput() throws Exception {
		String in = file(BOTH);
		String out = folder.newFile().getPath();
		// With -o nothing is written to standard out.
		assertEquals("", run("update", "-h", "9090", "-i", in, "-o", out));
		assertEquals("9090", run("query", "-h", "-i", out).trim());

		// This update overwrites its own input, and the query must read the new port back from it.
		run("update", "-h", "9091", "-i", in, "-o", in);
		assertEquals("9091", run("query", "-h", "-i", in).trim());
	}


	@Test
	public void updateWritesEntitiesSoTheValuesReadBack() throws Exception {
		// The attribute and the text hold quotes, ampersands and less-than signs, and no change is
		// requested, so the writer must escape them again on output.
		String out = run("update", "-i", file("<Server>"
			+ "<Service name=\"Catalina\">"
			+ "<Valve pattern=\"&quot;%r&quot; a=1&amp;b&lt;2\">x &amp; &lt;y</Valve>"
			+ "</Service></Server>"));

		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(new StringReader(out)));
		Element valve = (Element)parser.getDocument().getElementsByTagName("Valve").item(0);
		// The entities decode back to the original characters only if the writer escaped them.
		assertEquals("\"%r\" a=1&b<2", valve.getAttribute("pattern"));
		assertEquals("x & <y", valve.getTextContent());
	}


	@Test
	public void badOptionsGiveTheirOwnError() {
		// Each bad command line gives its own message: an unknown action, a port that is missing
		// or has non-digits, or a flag whose value is absent.
		assertEquals("Error: invalid options", error("list"));
		assertEquals("Error: invalid port number", error("update", "-h"));
		assertEquals("Error: invalid port number", error("update", "-s", "80x"));
		assertEquals("Error: missing input file name", error("query", "-i"));
		// Here -o is followed by -h, which counts as a missing name, so a following flag is not
		// taken as the file name.
		assertEquals("Error: missing output file name", error("update", "-o", "-h", "80"));
		assertEquals("Error: missing hostname", error("update", "-n"));
	}

}
