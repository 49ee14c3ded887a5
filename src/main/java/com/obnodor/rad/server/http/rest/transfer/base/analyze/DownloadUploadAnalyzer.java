package com.obnodor.rad.server.http.rest.transfer.base.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.DownloadResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.ShowDocumentResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.UploadResponse;
import com.obnodor.rad.ui.web.impl.WebLauncher;

import java.util.List;

/**
 * The {@link DownloadUploadAnalyzer} detects the launcher parameters 
 * for download/upload and document call.
 */
public class DownloadUploadAnalyzer extends AbstractAnalyzer 
{

    /**
	 * Creates a new instance of {@link DownloadUploadAnalyzer}.
	 * 
	 * @param pResource the current ApplicationResource object.
	 * @param pRequest the received ApplicationRequest object.
	 */
	protected DownloadUploadAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest) 
	{
		super(pResource, pRequest);
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public void analyze(List<ApplicationResponse> pResponse) throws Throwable 
	{
    	WebLauncher launcher = getLauncher();
    	
    	List<String> liParams;
    	ShowDocumentResponse dresp;
    	DownloadResponse dlresp;
    	UploadResponse ulresp;
    	String sKey;
    	String sURL;
    	
    	// Documents, downloads and uploads are appended in that order after the responses already
    	// present.
    	liParams = launcher.getDocumentParameter();
    	if (liParams != null)
    	{
    		for (String param : liParams)
    		{	
    			dresp = new ShowDocumentResponse();
    			
        		dresp.setURL(param);
        		
        		pResponse.add(dresp);
        	}
    	}    	
    	
    	liParams = launcher.getDownloadParameter();
    	if (liParams != null)
    	{
    		for (String param : liParams)
        	{
    			sURL = param;
    			sKey = getKey(sURL);
    			
      			// A download URL without a KEY parameter produces no response.
      			if (sKey != null)
      			{
      				
	   				dlresp = new DownloadResponse();
	   				dlresp.setFileId(sKey);
	   				dlresp.setURL(sURL);
	   				dlresp.setFileName(getFileName(sURL));
	   				
	   				pResponse.add(dlresp);
      			}
        	}
    	}
    	
    	liParams = launcher.getUploadParameter();
    	if (liParams != null)
    	{
    		for (String param : liParams)
        	{
    			sKey = getKey(param);
    			
    			if (sKey != null)
    			{
	   				ulresp = new UploadResponse();  				
	  				ulresp.setFileId(sKey);
	   	
	   				pResponse.add(ulresp);
    			}
        	}
    	}
	}

	/**
	 * Detects the key parameter in the url for up-/download.
	 * 
	 * @param pURL the url.
	 * @return the key or null.
	 */
    private String getKey(String pURL)
    {
    	if (pURL != null)
		{
			// The key follows "?KEY=" or "&KEY=" and must end with ';'; for "x?KEY=ab;FILENAME=f;"
			// it returns "ab".
			int iStart = pURL.indexOf("?KEY=");

			if (iStart < 0)
			{
				iStart = pURL.indexOf("&KEY=");
			}

			int iEnd = pURL.indexOf(";", iStart+5);

			// iStart > 0 also rejects a URL that starts with the marker, and -1 when neither
			// marker is found.
			if (iStart > 0 && iEnd > iStart)
			{
				return pURL.substring(iStart + 5, iEnd);
			}
		}
		
		return null;
    }
    
    /**
	 * Detects the filename parameter in the url for download.
	 * 
	 * @param pURL the url.
	 * @return the filename or null.
	 */
    private String getFileName(String pURL)
    {
    	if (pURL != null)
		{
			// For "x?KEY=ab;FILENAME=f.txt;" this returns "f.txt"; without a closing ';' the
			// result is null.
			int iStart = pURL.indexOf(";FILENAME=");

			int iEnd = pURL.indexOf(";", iStart+10);

			if (iStart > 0 && iEnd > iStart)
			{
				return pURL.substring(iStart + 10, iEnd);
			}
		}
		
		return null;
    }
    
}	// DownloadUploadAnalyzer
