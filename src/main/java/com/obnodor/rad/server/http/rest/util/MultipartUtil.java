package com.obnodor.rad.server.http.rest.util;

import com.obnodor.util.type.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * This Utility class sends a Multi Part Post request, like a form to the server.
 */
public class MultipartUtil 
{
	/** Newline constant after each line. */
    private final static String NEWLINE = "\r\n"; 

    /** Boundary that separates all form contents. */
    private final String sBoundary;
    
    /** The character encoding. */
    private String charset;
    
    /** The buffer for the request. */
    private ByteArrayOutputStream bos;
    
    /** The writer for the request. */
    private PrintWriter writer;
    
    /** Session id for server side caching. */
    private String sSessionId;
    
    /** Whether the last part was a data part that still needs a line break before the next boundary. */
    private boolean bDataPartOpen;

    /**
     * Create a Multi Part Post object that sends a HttpUrlConnection Post request.
     * 
     * @param pCharset The charset that will be send encoded, utf-8 e.g.
     * @throws IOException In case of problems.
     */
    public MultipartUtil(String pCharset) throws IOException 
    {
    	charset = pCharset;
        
        // creates a unique boundary based on a random UUID
        sBoundary = UUID.randomUUID().toString();
    	bos = new ByteArrayOutputStream();

        // The writer uses autoflush and writes into the same buffer as the raw file bytes, so it
        // must be flushed before bytes are copied directly into bos.
        writer = new PrintWriter(new OutputStreamWriter(bos, pCharset), true);
    }
    
    /**
     * Adds a form field to the request.
     * 
     * @param pName The key, the name.
     * @param pValue The value.
     */
    @SuppressWarnings("resource")
	public void addFormField(String pName, String pValue) 
    {
        // Each part starts with "--" plus the boundary, followed by CRLF-terminated headers and an
        // empty line before the value.
        closeDataPart();
        writer.append("--" + sBoundary).append(NEWLINE);
        writer.append("Content-Disposition: form-data; name=\"" + pName + "\"")
            .append(NEWLINE);
        writer.append("Content-Type: text/plain; charset=" + charset).append(
            NEWLINE);
        writer.append(NEWLINE);
        writer.append(pValue).append(NEWLINE);
        writer.flush();
    }

    /**
     * Adds a upload file section to the request.
     * 
     * @param pFieldName the name of the field, files are stored in.
     * @param pDataFile the uploaded file.
     * @throws IOException Problems reading the file.
     */
    public void addDataPart(String pFieldName, File pDataFile) throws IOException 
    {
    	FileInputStream fisData = new FileInputStream(pDataFile);
    	
    	try
    	{
    		addDataPart(pFieldName, pDataFile.getName(), fisData);
    	}	// try
    	finally
    	{
    		try
    		{
    			fisData.close();
    		}	// try
    		catch (Exception e)
    		{
    			// nothing to do
    		}	// catch (Exception e)
    	}	// finally
    }
    
    /**
     * Adds a upload file section to the request.
     * 
     * @param pFieldName the name of the field, files are stored in.
     * @param pFileName the Name with that the file will be created.
     * @param pDataStream the uploaded stream.
     * @throws IOException Problems reading the file.
     */
    @SuppressWarnings("resource")
	public void addDataPart(String pFieldName, String pFileName, InputStream pDataStream) throws IOException 
    {
        closeDataPart();
        writer.append("--" + sBoundary).append(NEWLINE);
        writer.append(
            "Content-Disposition: form-data; name=\"" + pFieldName
                + "\"; filename=\"" + pFileName + "\"").
                append(NEWLINE);
        String sType = URLConnection.guessContentTypeFromName(pFileName);
        
        if (sType != null)
        {
        	writer.append("Content-Type: "+ sType).
            	append(NEWLINE);
        }
        
        writer.append("Content-Transfer-Encoding: binary").append(NEWLINE);
        writer.append(NEWLINE);
        // The headers must reach bos before the binary content is appended, otherwise the part
        // order in the body would be wrong.
        writer.flush();

        // The file bytes bypass the writer, so no charset conversion is applied to binary data.
        FileUtil.copy(pDataStream, true, bos, false);
        writer.flush();
        bDataPartOpen = true;
    }
    
    /**
     * Writes the line break that ends a preceding data part, if any.
     */
    private void closeDataPart()
    {
        if (bDataPartOpen)
        {
            writer.append(NEWLINE);
            bDataPartOpen = false;
        }
    }
    
    /**
     * Finishes the request and posts it to the given URL.
     * 
     * @param pURL the target URL.
     * @return the response of the server.
     * @throws IOException if sending fails or the server doesn't return OK.
     */
    public String post(String pURL) throws IOException
    {
        // Closes the last part and appends the terminating boundary "--boundary--"; after
        // writer.close() no more parts can be added and post must not be called twice.
        writer.append(NEWLINE);
        writer.append("--" + sBoundary + "--").append(NEWLINE);
        writer.close();

        URL url = new URL(pURL);
        HttpURLConnection hucURL = (HttpURLConnection)url.openConnection();

        try
        {
	        hucURL.setDoOutput(true);
	        hucURL.setDoInput(true);
	        hucURL.setUseCaches(false);
	        // The boundary in the header must match the one written into the body, or the server
	        // cannot split the parts.
	        hucURL.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sBoundary);
	
			if (sSessionId != null)
			{
				// The session id is sent as a JSESSIONID cookie so the upload joins an existing
				// server session.
				hucURL.setRequestProperty("Cookie", new HttpCookie("JSESSIONID", sSessionId).toString());
			}
			
			OutputStream osURL = hucURL.getOutputStream();
	        osURL.write(bos.toByteArray());
	        // Any status other than 200 is reported as an IOException, even other 2xx codes.
	        int iStatusCode = hucURL.getResponseCode();
	        if (iStatusCode != HttpURLConnection.HTTP_OK)
	        {
	            throw new IOException("Server returned non-OK status: " + iStatusCode);
	        }
	        
        	BufferedReader reader = new BufferedReader(new InputStreamReader(hucURL.getInputStream()));
        	
        	try
        	{
        		String line = null;
        
        		StringBuilder sbResult = new StringBuilder();
        		
        		// Line breaks are dropped, so a multi-line response is returned joined into one
        		// line.
        		while ((line = reader.readLine()) != null) 
        		{
        			sbResult.append(line);
        		}
	
	        	return sbResult.toString();
        	}	// try
        	finally
        	{
        		try
        		{
        			reader.close();
        		}	// try
        		catch (Exception e)
        		{
        			// nothing to do
        		}	// catch (Exception e)
        	}	// finally
        }	// try
        finally
        {
        	try
        	{
        		// The connection is always disconnected, even if reading the response fails.
        		hucURL.disconnect();
        	}	// try
        	catch (Exception e)
        	{
        		// nothing to do
        	}	// catch (Exception e)
        }	// finally
    }
    
    /**
     * Sets the session id for the upload.
     * 
     * @param pSessionId the session id.
     */
	public void setSessionId(String pSessionId)
	{
		sSessionId = pSessionId;
	}

	/**
	 * Gets the session id of the upload.
	 * 
	 * @return session id.
	 */
	public String getSessionId()
	{
		return sSessionId;
	}
}	// MultiPartUtil
