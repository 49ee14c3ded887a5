/*
 * Parses a fixed XML text with XmlWorker into an XmlNode tree and navigates it with slash paths.
 * An attribute is addressed like a child element, and "name(i)" picks the i-th of several elements
 * with the same name, counting from zero. Further tests change the tree by path, write it to a
 * file and read it back; write a subtree encrypted and read it with and without automatic
 * decryption; and read and edit a DOCTYPE. Every parse starts from UTF-8 bytes, the encoding the
 * declaration names.
 */
package com.obnodor.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests reading, navigating by path, changing and writing XML, as the configuration files
 * (config.xml, web.xml, license files) are handled.
 */
public class XmlWorkerTest
{
	/** a small application configuration. */
	private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
	                                     + "<application name=\"demo\">\n"
	                                     + "  <!-- the store -->\n"
	                                     + "  <store>\n"
	                                     + "    <url>http://store.example/</url>\n"
	                                     + "  </store>\n"
	                                     + "  <dir><name>a</name></dir>\n"
	                                     + "  <dir><name>b &amp; c</name></dir>\n"
	                                     + "</application>\n";
	
	/**
	 * Values, attributes, indexed path parts and comments are read as the callers navigate them.
	 * 
	 * @throws Exception if reading fails
	 */
	@Test
	public void testReadAndNavigate() throws Exception
	{
		// read returns the document node, so every absolute path starts with the root element
		// application.
		XmlNode doc = new XmlWorker().read(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
		
		assertEquals("http://store.example/", doc.getNodeValue("/application/store/url"));
		// name is an attribute of application, yet the same path syntax as for an element reaches
		// it.
		assertEquals("demo", doc.getNodeValue("/application/name"));
		// Index 1 is the second dir element, and its escaped ampersand comes back decoded.
		assertEquals("b & c", doc.getNodeValue("/application/dir(1)/name"));
		assertEquals(2, doc.getNodeCount("/application/dir"));
		// indexOf is called on the application node with a path relative to it, and returns the
		// position of the dir whose name equals the value, here 1.
		assertEquals(1, doc.getNode("/application").indexOf("/dir/name", "b & c"));
		assertNull(doc.getNode("/application/missing"));
		// A missing path gives null, not an empty list, so callers of getNodes must check for
		// null.
		assertNull(doc.getNodes("/application/missing"));
		
		// the comment is a node named "comment" of type 0, the attribute one of type 2
		List<XmlNode> liNodes = doc.getNode("/application").getNodes();
		// The name attribute comes first among the children, before the comment and the elements.
		assertEquals(XmlNode.TYPE_ATTRIBUTE, liNodes.get(0).getType());
		assertEquals("comment", liNodes.get(1).getName());
		assertEquals(XmlNode.TYPE_COMMENT, liNodes.get(1).getType());
	}
	
	/**
	 * Changes by path survive writing and reading again.
	 * 
	 * @param pDir a temporary directory
	 * @throws Exception if reading or writing fails
	 */
	@Test
	public void testChangeAndWriteRoundTrip(@TempDir Path pDir) throws Exception
	{
		XmlNode doc = new XmlWorker().read(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
		
		// An existing value is replaced in place.
		doc.setNode("/application/store/url", "https://other.example/");
		// datasource and db do not exist yet, and setNode creates every missing node along the
		// path.
		doc.setNode("/application/datasource/db/url", "jdbc:postgresql://localhost/app");
		// The new dir is inserted at index 1, so the dir holding "b & c" moves from index 1 to
		// index 2.
		doc.insertNode("/application/dir(1)", new XmlNode("dir"));
		doc.setNode("/application/dir(1)/name", "inserted");
		// Removing index 0 drops the dir named a, so the inserted dir moves to 0 and "b & c" to 1,
		// which the checks after reading expect.
		doc.removeNode("/application/dir(0)");
		// A null value removes the attribute instead of writing an empty one, as the null check
		// after reading shows.
		doc.setNode("/application/name", null);
		
		File file = pDir.resolve("config.xml").toFile();
		
		XmlWorker.writeNode(file, doc);
		
		String sText = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The written file starts with a declaration naming UTF-8, the encoding it is read back
		// with.
		assertTrue(sText.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		// The comment node is written out again in XML comment syntax.
		assertTrue(sText.contains("<!-- the store -->"));
		
		XmlNode read = XmlWorker.readNode(file);
		
		assertEquals("https://other.example/", read.getNodeValue("/application/store/url"));
		assertEquals("jdbc:postgresql://localhost/app", read.getNodeValue("/application/datasource/db/url"));
		assertEquals("inserted", read.getNodeValue("/application/dir(0)/name"));
		assertEquals("b & c", read.getNodeValue("/application/dir(1)/name"));
		assertNull(read.getNode("/application/name"));
		// Beyond single values, the whole application subtree read back equals the changed tree in
		// memory.
		assertEquals(doc.getNode("/application"), read.getNode("/application"));
	}
	
	/**
	 * Nodes at encrypted paths are not written readable, and are decrypted when reading with automatic
	 * decryption only.
	 * 
	 * @throws Exception if reading or writing fails
	 */
	@Test
	public void testEncryptedPaths() throws Exception
	{
		// The document node from createXmlDeclaration is the starting point for setNode, which
		// creates application and its children.
		XmlNode doc = XmlNode.createXmlDeclaration();
		doc.setNode("/application/datasource/password", "secret");
		doc.setNode("/application/title", "visible");
		
		XmlWorker worker = new XmlWorker();
		// Only the writer marks the datasource path, so the title outside it is written as plain
		// text.
		worker.setEncrypted("/application/datasource", true);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		worker.write(out, doc);
		
		String sText = out.toString("UTF-8");
		assertFalse(sText.contains("secret"));
		assertTrue(sText.contains("visible"));
		
		// A reader without decryption finds nothing at the password path, because the subtree is
		// not stored there in readable form.
		XmlNode plain = new XmlWorker().read(new ByteArrayInputStream(out.toByteArray()));
		assertNull(plain.getNode("/application/datasource/password"));
		
		XmlWorker reader = new XmlWorker();
		// With automatic decryption, the same bytes give back the original node and value.
		reader.setAutomaticDecrypt(true);
		
		XmlNode decrypted = reader.read(new ByteArrayInputStream(out.toByteArray()));
		assertNotNull(decrypted.getNode("/application/datasource/password"));
		assertEquals("secret", decrypted.getNodeValue("/application/datasource/password"));
	}
	
	/**
	 * A doctype with a remote DTD is read without network access and can be changed.
	 * 
	 * @throws Exception if reading fails
	 */
	@Test
	public void testDoctype() throws Exception
	{
		// The DTD address uses the reserved .invalid domain, which never resolves, so the read
		// succeeds only if the DTD is not fetched.
		String sXml = "<?xml version=\"1.0\"?>\n"
		              + "<!DOCTYPE module PUBLIC \"-//Puppy Crawl//DTD Check Configuration 1.3//EN\" "
		              + "\"https://unreachable.invalid/configuration_1_3.dtd\">\n"
		              + "<module name=\"Checker\"/>\n";
		
		XmlNode doc = XmlWorker.readNode(new ByteArrayInputStream(sXml.getBytes(StandardCharsets.UTF_8)));
		
		// The DOCTYPE becomes a node named DOCTYPE under the document node, with parts such as
		// name and publicId held as values.
		XmlNode doctype = doc.getNode("DOCTYPE");
		assertEquals("module", doctype.getNodeValue("name"));
		
		// Changing publicId changes the text that toString produces.
		doctype.setNode("publicId", "-//Checkstyle//DTD Checkstyle Configuration 1.3//EN");
		
		assertTrue(doc.toString().contains("<!DOCTYPE module PUBLIC \"-//Checkstyle//DTD Checkstyle Configuration 1.3//EN\""));
		assertEquals("Checker", doc.getNodeValue("/module/name"));
	}
	
}	// XmlWorkerTest
