/*
 * Sends a document to an HTTP conversion service and copies the PDF it answers into a stream. The
 * worker variant buffers the filled document in memory and names it by worker type or zip
 * signature, and the name variant reads a class path resource or a file. Both end in the stream
 * variant, which posts the bytes with a content type taken from the name and checks status and PDF
 * signature before writing. setConverterURL must be called before converting.
 */
package com.obnodor.report.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.obnodor.report.AbstractWorker;
import com.obnodor.report.rtf.RtfWorker;
import com.obnodor.util.type.ResourceUtil;

/**
 * The {@link PdfConverter} is the client of a PDF conversion service: it sends a document (e.g. a
 * RTF report) to the service and receives the PDF. The document is sent as request body of a POST
 * request; the authentication key of the service is sent in the <code>Authorization</code> header.
 */
public class PdfConverter
{
	/** the address of the conversion service. */
	private String converterURL;
	
	/** the authentication key. */
	private String converterAuthKey;
	
	/** the timeout in milliseconds. */
	private int timeout = 60000;
	
	/**
	 * Creates a new {@link PdfConverter}.
	 */
	public PdfConverter()
	{
	}
	
	/**
	 * Sets the address of the conversion service.
	 * 
	 * @param pURL the address
	 */
	public void setConverterURL(String pURL)
	{
		converterURL = pURL;
	}
	
	/**
	 * Sets the authentication key of the conversion service.
	 * 
	 * @param pAuthKey the key, <code>null</code> for services without authentication
	 */
	public void setConverterAuthKey(String pAuthKey)
	{
		converterAuthKey = pAuthKey;
	}
	
	/**
	 * Converts the filled document of a report worker into PDF.
	 * 
	 * @param pWorker the worker with the filled document
	 * @param pOut the stream for the PDF
	 * @throws Exception if the document can not be written or the service fails
	 */
	public void convert(AbstractWorker pWorker, OutputStream pOut) throws Exception
	{
		ByteArrayOutputStream document = new ByteArrayOutputStream();
		
		pWorker.saveDocument(document);
		
		byte[] byDocument = document.toByteArray();
		
		String sName;
		
		// Only the name's extension matters downstream, where it picks the Content-Type. A non-RTF
		// worker whose bytes start with PK is sent as report.xlsx with the spreadsheetml type; any
		// other is sent as report.xls.
		if (pWorker instanceof RtfWorker)
		{
			sName = "report.rtf";
		}
		else
		{
			// an xlsx workbook is a zip archive
			sName = byDocument.length > 1 && byDocument[0] == 'P' && byDocument[1] == 'K' ? "report.xlsx" : "report.xls";
		}
		
		convert(new ByteArrayInputStream(byDocument), sName, pOut);
	}
	
	/**
	 * Converts a document into PDF.
	 * 
	 * @param pDocument the document: a class path resource or a file
	 * @param pOut the stream for the PDF
	 * @throws IOException if the document can not be read or the service fails
	 */
	public void convert(String pDocument, OutputStream pOut) throws IOException
	{
		// A class path resource wins over a file of the same path. The path is tried as a file
		// only if ResourceUtil yields null, and a missing or non-regular file such as a directory
		// fails before any request is made.
		InputStream in = ResourceUtil.getResourceAsStream(pDocument);
		
		if (in == null)
		{
			File file = new File(pDocument);
			
			if (!file.isFile())
			{
				throw new IOException("Document not found: " + pDocument);
			}
			
			in = new FileInputStream(file);
		}
		
		// This method opened the stream and so closes it, also when the conversion fails; the
		// stream variant leaves closing its input to the caller.
		try
		{
			convert(in, pDocument, pOut);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Converts a document into PDF.
	 * 
	 * @param pDocument the document
	 * @param pName the document name (its extension tells the format)
	 * @param pOut the stream for the PDF
	 * @throws IOException if the service fails or answers no PDF
	 */
	public void convert(InputStream pDocument, String pName, OutputStream pOut) throws IOException
	{
		if (converterURL == null)
		{
			throw new IOException("No PDF converter configured!");
		}
		
		HttpURLConnection con = (HttpURLConnection)new URL(converterURL).openConnection();
		// Connecting and reading share one limit, 60000 ms by default, so a stalled service ends
		// in an exception instead of blocking.
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", getContentType(pName));
		
		if (pName != null)
		{
			// Only the last path segment is sent, e.g. templates/invoice.docx becomes
			// invoice.docx.
			con.setRequestProperty("X-Document-Name", new File(pName).getName());
		}
		
		if (converterAuthKey != null)
		{
			con.setRequestProperty("Authorization", "Bearer " + converterAuthKey);
		}
		
		// The request body is complete and closed before getResponseCode sends the request and
		// waits for the answer.
		try (OutputStream out = con.getOutputStream())
		{
			pDocument.transferTo(out);
		}
		
		int iStatus = con.getResponseCode();
		
		// Only 200 counts as success; any other status, including other 2xx codes, throws before
		// pOut is touched.
		if (iStatus != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("PDF conversion failed: HTTP " + iStatus);
		}
		
		try (InputStream in = con.getInputStream())
		{
			// The first four bytes must be %PDF. They are checked before anything is written, so
			// on a wrong answer pOut stays empty, and a body shorter than four bytes is rejected
			// too.
			byte[] byHead = in.readNBytes(4);
			
			if (byHead.length < 4 || byHead[0] != '%' || byHead[1] != 'P' || byHead[2] != 'D' || byHead[3] != 'F')
			{
				throw new IOException("The PDF converter answered no PDF!");
			}
			
			pOut.write(byHead);
			
			in.transferTo(pOut);
		}
		finally
		{
			// Once the answer is being read, the connection is released also when the signature
			// check fails.
			con.disconnect();
		}
	}
	
	/**
	 * Gets the content type of a document.
	 * 
	 * @param pName the document name
	 * @return the content type
	 */
	private static String getContentType(String pName)
	{
		// Matching ignores case and looks only at the name's ending. A null name or an unknown
		// extension such as .odt falls back to application/octet-stream.
		String sName = pName == null ? "" : pName.toLowerCase();
		
		if (sName.endsWith(".rtf"))
		{
			return "application/rtf";
		}
		else if (sName.endsWith(".xlsx"))
		{
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		}
		else if (sName.endsWith(".xls"))
		{
			return "application/vnd.ms-excel";
		}
		else if (sName.endsWith(".docx"))
		{
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		}
		
		return "application/octet-stream";
	}
	
}	// PdfConverter
