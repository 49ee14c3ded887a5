/*
 * Turns XML bytes into an XmlNode tree and writes trees back as UTF-8, optionally hiding the
 * contents of chosen elements. Reading buffers the whole input and parses it with a DOM parser,
 * validating against the doctype only while its DTD is local; then convert maps the DOM nodes into
 * a document node that keeps version and encoding as attributes. Writing clones the tree and wraps
 * it in a declaration when needed, then replaces each element matched by the encrypted paths with
 * a prefixed AES/GCM cipher text of its serialised contents. While reading, automatic decryption
 * parses such contents back. Settings are plain fields, so one worker should be configured before
 * use.
 */
package com.obnodor.util.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads XML files and streams into {@link XmlNode} trees and writes them back. The content of nodes at
 * configured paths can be written encrypted and be decrypted automatically while reading.
 */
public class XmlWorker
{
	/** the prefix of an encrypted node content. */
	private static final String ENCRYPTED_PREFIX = "{enc}";
	
	/** the paths of the nodes whose content is written encrypted. */
	private List<String> encryptedPaths = new ArrayList<String>();
	
	/** whether encrypted contents are decrypted while reading. */
	private boolean automaticDecrypt = false;
	
	/** whether documents with a doctype are validated. */
	private boolean validationEnabled = true;
	
	/** the number of spaces per level. */
	private int indentation = XmlNode.DEFAULT_INDENTATION;
	
	/**
	 * Creates a new worker.
	 */
	public XmlWorker()
	{
	}
	
	/**
	 * Reads an XML file with a default worker.
	 * 
	 * @param pFile the file
	 * @return the document node
	 * @throws IOException if reading or parsing fails
	 */
	public static XmlNode readNode(File pFile) throws IOException
	{
		// The convenience methods use a new worker with default settings: no encrypted paths, no
		// automatic decryption, validation on and the default indentation.
		return new XmlWorker().read(pFile);
	}
	
	/**
	 * Reads an XML stream with a default worker and closes the stream.
	 * 
	 * @param pStream the stream
	 * @return the document node
	 * @throws IOException if reading or parsing fails
	 */
	public static XmlNode readNode(InputStream pStream) throws IOException
	{
		return new XmlWorker().readAndClose(pStream);
	}
	
	/**
	 * Writes a node to a file with a default worker.
	 * 
	 * @param pFile the file
	 * @param pNode the node
	 * @throws IOException if writing fails
	 */
	public static void writeNode(File pFile, XmlNode pNode) throws IOException
	{
		new XmlWorker().write(pFile, pNode);
	}
	
	/**
	 * Writes a node to a stream with a default worker. The stream stays open.
	 * 
	 * @param pStream the stream
	 * @param pNode the node
	 * @throws IOException if writing fails
	 */
	public static void writeNode(OutputStream pStream, XmlNode pNode) throws IOException
	{
		new XmlWorker().write(pStream, pNode);
	}
	
	/**
	 * Reads an XML file.
	 * 
	 * @param pFile the file
	 * @return the document node
	 * @throws IOException if reading or parsing fails
	 */
	public XmlNode read(File pFile) throws IOException
	{
		// readAndClose closes the file stream even when parsing fails.
		return readAndClose(new FileInputStream(pFile));
	}
	
	/**
	 * Reads an XML stream. The stream stays open.
	 * 
	 * @param pStream the stream
	 * @return the document node
	 * @throws IOException if reading or parsing fails
	 */
	public XmlNode read(InputStream pStream) throws IOException
	{
		// The whole input is buffered in memory, because parse may run the parser twice on the
		// same bytes when a validating parse needs a DTD that is not local.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[8192];
		int len;
		
		while ((len = pStream.read(buffer)) >= 0)
		{
			baos.write(buffer, 0, len);
		}
		
		return parse(baos.toByteArray());
	}
	
	/**
	 * Reads an XML stream and closes it.
	 * 
	 * @param pStream the stream
	 * @return the document node
	 * @throws IOException if reading or parsing fails
	 */
	public XmlNode readAndClose(InputStream pStream) throws IOException
	{
		// A null stream is reported as IOException instead of a NullPointerException, so callers
		// only have to handle one exception type.
		if (pStream == null)
		{
			throw new IOException("No input stream");
		}
		
		try
		{
			return read(pStream);
		}
		finally
		{
			pStream.close();
		}
	}
	
	/**
	 * Writes a node to a file. A node that is no document node is written with an xml declaration.
	 * 
	 * @param pFile the file
	 * @param pNode the node
	 * @throws IOException if writing fails
	 */
	public void write(File pFile, XmlNode pNode) throws IOException
	{
		// Missing parent directories are created before the file is opened, so writing into a new
		// folder does not fail on the first run.
		File fiParent = pFile.getAbsoluteFile().getParentFile();
		
		if (fiParent != null && !fiParent.exists())
		{
			fiParent.mkdirs();
		}
		
		OutputStream out = new FileOutputStream(pFile);
		
		try
		{
			write(out, pNode);
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Writes a node to a stream, UTF-8 encoded. The stream stays open.
	 * 
	 * @param pStream the stream
	 * @param pNode the node
	 * @throws IOException if writing fails
	 */
	public void write(OutputStream pStream, XmlNode pNode) throws IOException
	{
		XmlNode node = pNode;
		
		// The tree is cloned in both cases, so the declaration and the encryption below never
		// change the caller's tree.
		if (node.getType() != XmlNode.TYPE_DECLARATION)
		{
			XmlNode doc = XmlNode.createXmlDeclaration();
			doc.add(node.clone());
			
			node = doc;
		}
		else
		{
			node = node.clone();
			
			// the bytes are always UTF-8
			XmlNode encoding = node.getNode("encoding");
			
			// The encoding attribute is set to UTF-8 to match the bytes written below; other
			// attributes, such as the version, are kept as read.
			if (encoding != null && encoding.getType() == XmlNode.TYPE_ATTRIBUTE)
			{
				encoding.setValue("UTF-8");
			}
		}
		
		if (!encryptedPaths.isEmpty())
		{
			for (String sPath : encryptedPaths)
			{
				// Every configured path is applied from the document node, so its first part must
				// name the root element.
				encrypt(node, XmlNode.parsePath(sPath), 0);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		XmlWriter.write(sb, node, indentation);
		
		// The whole document is built in memory and written in a single call.
		pStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		pStream.flush();
	}
	
	/**
	 * Sets whether encrypted node contents are decrypted while reading.
	 * 
	 * @param pAutomaticDecrypt <code>true</code> to decrypt
	 */
	public void setAutomaticDecrypt(boolean pAutomaticDecrypt)
	{
		automaticDecrypt = pAutomaticDecrypt;
	}
	
	/**
	 * Sets whether the content of the nodes at a path is written encrypted.
	 * 
	 * @param pPath the node path, e.g. <code>/application/datasource</code>
	 * @param pEncrypted <code>true</code> to encrypt
	 */
	public void setEncrypted(String pPath, boolean pEncrypted)
	{
		// Removing first keeps each path at most once in the list, however often it is enabled.
		encryptedPaths.remove(pPath);
		
		if (pEncrypted)
		{
			encryptedPaths.add(pPath);
		}
	}
	
	/**
	 * Sets the number of spaces per level when writing.
	 * 
	 * @param pIndentation the number of spaces
	 */
	public void setIndentation(int pIndentation)
	{
		// Negative values become 0, so the worker never passes the -1 that XmlNode.toString(false)
		// uses for output without line breaks.
		indentation = Math.max(0, pIndentation);
	}
	
	/**
	 * Sets whether documents that declare a doctype are validated against it.
	 * 
	 * @param pEnabled <code>true</code> to validate
	 */
	public void setValidationEnabled(boolean pEnabled)
	{
		validationEnabled = pEnabled;
	}
	
	/**
	 * Parses XML bytes. A document with doctype is validated if validation is enabled and its DTD is a local
	 * file or resource; DTDs are never loaded from the network.
	 * 
	 * @param pData the bytes
	 * @return the document node
	 * @throws IOException if parsing fails
	 */
	private XmlNode parse(byte[] pData) throws IOException
	{
		try
		{
			// Decoding as ISO-8859-1 maps every byte to one character, so the doctype check never
			// fails on byte sequences that are not valid in some charset.
			String sHead = new String(pData, 0, Math.min(pData.length, 4096), StandardCharsets.ISO_8859_1);
			
			Document document;
			
			if (validationEnabled && sHead.contains("<!DOCTYPE"))
			{
				try
				{
					document = parseDocument(pData, true);
				}
				catch (NonLocalEntityException nle)
				{
					// A document whose DTD would have to be fetched from the network is parsed
					// again without validation, instead of failing.
					document = parseDocument(pData, false);
				}
			}
			else
			{
				document = parseDocument(pData, false);
			}
			
			XmlNode doc = new XmlNode(XmlNode.TYPE_DECLARATION, "xml");
			// The version and encoding come from the declaration in the input, with 1.0 and UTF-8
			// when there is none.
			doc.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "version", document.getXmlVersion() == null ? "1.0" : document.getXmlVersion()));
			doc.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "encoding", 
					            document.getXmlEncoding() == null ? "UTF-8" : document.getXmlEncoding()));
			
			NodeList list = document.getChildNodes();
			
			for (int i = 0; i < list.getLength(); i++)
			{
				// Top-level comments and the doctype are converted along with the root element, so
				// they stay in the tree in document order.
				convert(doc, list.item(i));
			}
			
			return doc;
		}
		catch (IOException ioe)
		{
			// IOExceptions, such as a failed decryption inside convert, keep their own message;
			// every other parser or runtime failure is wrapped as invalid XML.
			throw ioe;
		}
		catch (Exception e)
		{
			throw new IOException("Invalid XML: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Parses XML bytes into a DOM document.
	 * 
	 * @param pData the bytes
	 * @param pValidate <code>true</code> to validate against the DTD
	 * @return the document
	 * @throws Exception if parsing fails, {@link NonLocalEntityException} if validation needs a DTD from the network
	 */
	private static Document parseDocument(byte[] pData, final boolean pValidate) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(pValidate);
		factory.setIgnoringComments(false);
		// Coalescing merges CDATA sections into the neighbouring text, so convert sees an
		// element's text in as few parts as possible.
		factory.setCoalescing(true);
		factory.setExpandEntityReferences(true);
		
		if (!pValidate)
		{
			try
			{
				// Each feature is set in its own try because a parser that does not know a feature
				// throws, and the parse should still go ahead without it.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
				// not supported by this parser
			}
		}
		
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// not supported by this parser
		}
		
		try
		{
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		}
		catch (Exception e)
		{
			// not supported by this parser
		}

		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver()
		{
			/**
			 * Allows local entities only.
			 * 
			 * @param pPublicId the public id
			 * @param pSystemId the system id
			 * @return <code>null</code> for local entities, an empty source for others if not validating
			 * @throws SAXException if validating needs a non local entity
			 */
			public InputSource resolveEntity(String pPublicId, String pSystemId) throws SAXException
			{
				// A null system id or a file: or jar: URL is resolved by the parser itself; any
				// other entity is never fetched.
				if (pSystemId == null || pSystemId.startsWith("file:") || pSystemId.startsWith("jar:"))
				{
					return null;
				}
				
				if (pValidate)
				{
					// While validating, a non-local entity aborts the parse so that parse can
					// retry without validation.
					throw new NonLocalEntityException(pSystemId);
				}
				
				return new InputSource(new StringReader(""));
			}
		});
		builder.setErrorHandler(new ErrorHandler()
		{
			/**
			 * Ignores a warning.
			 * 
			 * @param pException the warning
			 */
			public void warning(SAXParseException pException)
			{
				// ignore
			}
			
			/**
			 * Fails on an error.
			 * 
			 * @param pException the error
			 * @throws SAXException always
			 */
			public void error(SAXParseException pException) throws SAXException
			{
				// Errors are thrown so that validity errors fail the parse instead of only being
				// reported.
				throw pException;
			}
			
			/**
			 * Fails on a fatal error.
			 * 
			 * @param pException the error
			 * @throws SAXException always
			 */
			public void fatalError(SAXParseException pException) throws SAXException
			{
				throw pException;
			}
		});
		
		try
		{
			return builder.parse(new ByteArrayInputStream(pData));
		}
		catch (SAXException se)
		{
			// the parser may wrap the exception of the entity resolver
			for (Throwable th = se; th != null; th = th instanceof SAXException ? ((SAXException)th).getException() : th.getCause())
			{
				if (th instanceof NonLocalEntityException)
				{
					throw (NonLocalEntityException)th;
				}
				
				// A throwable that names itself as its cause ends the walk, so the loop cannot run
				// forever.
				if (th.getCause() == th)
				{
					break;
				}
			}
			
			throw se;
		}
	}
	
	/**
	 * Converts a DOM node and adds it to the parent.
	 * 
	 * @param pParent the parent
	 * @param pNode the DOM node
	 * @throws IOException if an encrypted content can't be decrypted
	 */
	private void convert(XmlNode pParent, Node pNode) throws IOException
	{
		switch (pNode.getNodeType())
		{
			case Node.ELEMENT_NODE:
				XmlNode element = new XmlNode(pNode.getNodeName());
				pParent.add(element);
				
				NamedNodeMap attributes = pNode.getAttributes();
				
				for (int i = 0; i < attributes.getLength(); i++)
				{
					Attr attr = (Attr)attributes.item(i);
					
					// Attributes that a DTD only supplies as defaults are left out, so a written
					// file contains only the attributes of the source.
					if (attr.getSpecified())
					{
						// an empty attribute is an attribute without value, as a null value is written
						element.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, attr.getName(), attr.getValue().isEmpty() ? null : attr.getValue()));
					}
				}
				
				NodeList list = pNode.getChildNodes();
				
				StringBuilder sbText = new StringBuilder();
				
				boolean bElements = false;
				
				for (int i = 0; i < list.getLength(); i++)
				{
					Node child = list.item(i);
					
					// Text and CDATA parts become the element's value and are not added as text
					// nodes; any other child is converted into the element.
					if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
					{
						sbText.append(child.getNodeValue());
					}
					else
					{
						bElements |= child.getNodeType() == Node.ELEMENT_NODE;
						
						convert(element, child);
					}
				}
				
				// For example, <a>  x  </a> keeps "  x  ", <a> followed by a line break, x and a
				// line break gives x, whitespace only gives no value, and with child elements all
				// text parts are joined and trimmed.
				String sText = bElements ? sbText.toString().trim() : sbText.toString();
				
				if (!bElements && sText.trim().isEmpty())
				{
					sText = "";
				}
				else if (!bElements && sText.indexOf('\n') >= 0)
				{
					sText = sText.trim();
				}
				
				if (!sText.isEmpty())
				{
					// Only an element without child elements is decrypted, since encrypt leaves
					// nothing but the prefixed text in the element.
					if (automaticDecrypt && sText.startsWith(ENCRYPTED_PREFIX) && !bElements)
					{
						decrypt(element, sText.substring(ENCRYPTED_PREFIX.length()));
					}
					else
					{
						element.setValue(sText);
					}
				}
				break;
				
			case Node.COMMENT_NODE:
				// All comments get the fixed name comment, so paths do not reach them by their
				// content.
				pParent.add(new XmlNode(XmlNode.TYPE_COMMENT, "comment", pNode.getNodeValue()));
				break;
				
			case Node.DOCUMENT_TYPE_NODE:
				DocumentType doctype = (DocumentType)pNode;
				
				XmlNode xnDoctype = new XmlNode(XmlNode.TYPE_DOCTYPE, "DOCTYPE");
				// The doctype keeps its name, and its public and system ids when present, as
				// attribute sub nodes.
				xnDoctype.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", doctype.getName()));
				
				if (doctype.getPublicId() != null)
				{
					xnDoctype.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "publicId", doctype.getPublicId()));
				}
				
				if (doctype.getSystemId() != null)
				{
					xnDoctype.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "systemId", doctype.getSystemId()));
				}
				
				pParent.add(xnDoctype);
				break;
				
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				// Text parts reached here are trimmed, and whitespace alone is dropped.
				String sValue = pNode.getNodeValue().trim();
				
				if (!sValue.isEmpty())
				{
					pParent.add(new XmlNode(XmlNode.TYPE_TEXT, "text", sValue));
				}
				break;
				
			default:
				// processing instructions and others are not kept
		}
	}
	
	/**
	 * Replaces the content of all nodes that match the path by the encrypted content.
	 * 
	 * @param pNode the current node
	 * @param pParts the path parts
	 * @param pIndex the index of the current path part
	 * @throws IOException if encryption fails
	 */
	private void encrypt(XmlNode pNode, List<XmlNode.PathPart> pParts, int pIndex) throws IOException
	{
		if (pIndex == pParts.size())
		{
			// Only elements with a value or sub nodes are encrypted; empty elements and
			// non-element nodes matched by the path are left as they are.
			if (pNode.getType() == XmlNode.TYPE_NODE && (pNode.size() > 0 || pNode.getValue() != null))
			{
				XmlNode content = new XmlNode("content");
				content.setValue(pNode.getValue());
				
				// Sub nodes, attributes included, are moved into a wrapper element named content;
				// getNodes() returns a copy, so moving them does not disturb this loop.
				for (XmlNode sub : pNode.getNodes())
				{
					content.add(sub);
				}
				
				pNode.clearSubNodes();
				// The wrapper is serialised without line breaks, and the stored value is the
				// prefix followed by the Base64 cipher text.
				pNode.setValue(ENCRYPTED_PREFIX + crypt(content.toString(false), true));
			}
			
			return;
		}
		
		String sName = pParts.get(pIndex).name;
		
		for (XmlNode sub : pNode.getNodes())
		{
			// Path indexes are not used here: every same-named element at each level is followed,
			// so /a/b encrypts all b elements under all a elements.
			if (sub.getType() != XmlNode.TYPE_ATTRIBUTE && sName.equals(sub.getName()))
			{
				encrypt(sub, pParts, pIndex + 1);
			}
		}
	}
	
	/**
	 * Decrypts an encrypted content and adds it to the element.
	 * 
	 * @param pElement the element
	 * @param pEncrypted the encrypted text
	 * @throws IOException if decryption fails
	 */
	private void decrypt(XmlNode pElement, String pEncrypted) throws IOException
	{
		String sContent = crypt(pEncrypted, false);
		
		// A separate worker parses the decrypted text without validation and with the same
		// decryption setting, so encrypted content inside it is decrypted too.
		XmlWorker worker = new XmlWorker();
		worker.automaticDecrypt = automaticDecrypt;
		worker.validationEnabled = false;
		
		// The parse adds its own document node, so the wrapper written by encrypt is found at
		// /content.
		XmlNode content = worker.parse(sContent.getBytes(StandardCharsets.UTF_8)).getNode("/content");
		
		if (content != null)
		{
			pElement.setValue(content.getValue());
			
			for (XmlNode sub : content.getNodes())
			{
				// The value and the sub nodes of the wrapper, attributes included, are moved into
				// the element, undoing what encrypt did.
				pElement.add(sub);
			}
		}
	}
	
	/**
	 * Encrypts or decrypts a text with the worker's own key (AES/GCM).
	 * 
	 * @param pText the plain text, or the Base64 cipher text
	 * @param pEncrypt <code>true</code> to encrypt
	 * @return the Base64 cipher text, or the plain text
	 * @throws IOException if the operation fails
	 */
	private static String crypt(String pText, boolean pEncrypt) throws IOException
	{
		try
		{
			// The key is the first 16 bytes of a SHA-256 digest of the class name, so every worker
			// uses the same AES key and can read what another wrote.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(XmlWorker.class.getName().getBytes(StandardCharsets.UTF_8));
			
			SecretKeySpec spec = new SecretKeySpec(key, 0, 16, "AES");
			
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			
			if (pEncrypt)
			{
				// Each encryption uses a new random 12-byte IV, so the same content gives a
				// different cipher text on each write.
				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				
				cipher.init(Cipher.ENCRYPT_MODE, spec, new GCMParameterSpec(128, iv));
				
				byte[] data = cipher.doFinal(pText.getBytes(StandardCharsets.UTF_8));
				
				// The Base64 text holds the IV followed by the GCM output, cipher text plus a
				// 128-bit tag; decryption reads the IV from the first 12 bytes.
				byte[] result = new byte[iv.length + data.length];
				System.arraycopy(iv, 0, result, 0, iv.length);
				System.arraycopy(data, 0, result, iv.length, data.length);
				
				return Base64.getEncoder().encodeToString(result);
			}
			else
			{
				// The text is trimmed first, so whitespace around the Base64 text does not break
				// decoding.
				byte[] data = Base64.getDecoder().decode(pText.trim());
				
				cipher.init(Cipher.DECRYPT_MODE, spec, new GCMParameterSpec(128, data, 0, 12));
				
				return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
			}
		}
		catch (Exception e)
		{
			// A damaged or altered value fails the GCM tag check and ends up as this IOException,
			// with the cause attached.
			throw new IOException("Encrypted content can't be " + (pEncrypt ? "encrypted" : "decrypted"), e);
		}
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * Thrown when validation needs an entity (DTD) that is not local.
	 */
	private static final class NonLocalEntityException extends SAXException
	{
		/**
		 * Creates the exception.
		 * 
		 * @param pSystemId the system id of the entity
		 */
		NonLocalEntityException(String pSystemId)
		{
			// The system id is in the message, so the failing entity is visible when the exception
			// is reported.
			super("Entity is not local: " + pSystemId);
		}
	}
	
}	// XmlWorker
