/*
 * Resolves the file handle named by a download URL and returns its file name, length and content.
 * updateUI splits the URL into a data provider name and an identifier. It finds the handle either
 * in the row's weak map or in the object cache, and stores it in the request under "fileHandle".
 * addResponse reads that entry back, so it adds a response only when updateUI ran first and found
 * a handle.
 */
package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.FileHandleRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.FileHandleResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link GetFileHandleCommand} provides a filehandle for download.
 */
public class GetFileHandleCommand extends AbstractDataCommand
{
	/**
	 * Creates a new instance of {@link GetFileHandleCommand}.
	 *
	 * @param pRouter the responsible router.
	 * @param pRequest the current request this command should execute.
	 */
	public GetFileHandleCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	@Override
	public void updateUI() throws Throwable
	{
		FileHandleRequest request = getRequest().cast(FileHandleRequest.class);
		
		String sUrl = request.getUrl();
		
		// A null URL raises no error and stores no handle, so addResponse adds no file response.
		if (sUrl != null)
		{
			ArrayUtil<String> liParts = null;
			
			if (sUrl.startsWith("jvxfh://"))
			{
				liParts = StringUtil.separateList(sUrl.substring(8), ";", "'", false);
			}
			else if (sUrl.startsWith("jvxfh:oc://"))
			{
				liParts = StringUtil.separateList(sUrl.substring(11), ";", "'", false);
			}

			// An unknown prefix leaves liParts null and raises an invalid URL error, just like a
			// URL with fewer than two parts. Parts beyond the second are ignored.
			if (liParts != null && liParts.size() >= 2)
			{
				String sDataProvider = liParts.get(0);
				String sIdentifier = liParts.get(1);
				
				IDataRow row = DataAccessUtil.getDataRowByName(getLauncher(), sDataProvider);
				
				if (row != null)
				{
					IFileHandle fh = null;
					if (row instanceof DataRow && sUrl.startsWith("jvxfh://"))
					{
						HashMap<String, WeakReference<IFileHandle>> hmpHandles = (HashMap)((DataRow)row).getObject("#fileHandles");
						
						WeakReference<IFileHandle> wfh = hmpHandles != null ? hmpHandles.get(sIdentifier) : null;
						if (wfh != null)
						{
							fh = wfh.get();
						}
					}
					else
					{
						// Other rows and object-cache URLs look the handle up in the object cache, and an expired entry
						// gives null.
						DataAccessUtil.CachedFileHandle cfh = (DataAccessUtil.CachedFileHandle)ObjectCache.get(sIdentifier);

						if (cfh != null)
						{
							fh = cfh.getFileHandle();
						}
					}
					
					// Every lookup failure ends here, so the error names both parts of the URL.
					if (fh == null)
					{
						ExceptionHandler.raise(new IllegalArgumentException("Can't find fileHandle with id '" + sDataProvider + ";" + sIdentifier));
					}
					else
					{
						// Kept on the request so addResponse can build the response from this same
						// handle.
						request.put("fileHandle", fh);
					}
				}
				else
				{
					ExceptionHandler.raise(new ModelException("DataProvider '" + sDataProvider + "not found!"));
				}
			}
			else
			{
				ExceptionHandler.raise(new IllegalArgumentException("Invalid URL: " + sUrl));
			}
		}
	}
	
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
	{
		super.addResponse(pResponse);
		
		FileHandleRequest request = getRequest().cast(FileHandleRequest.class);
		
		IFileHandle fh = (IFileHandle)request.get("fileHandle"); 
		
		if (fh != null)
		{
			FileHandleResponse fhresp = new FileHandleResponse();
			
			fhresp.setFileName(fh.getFileName());
			fhresp.setLength(fh.getLength());
			// The whole stream is read into memory, so the response carries the complete file
			// content.
			fhresp.setData(FileUtil.getContent(fh.getInputStream()));
			
			pResponse.add(fhresp);
		}
	}
	
}	// GetFileHandleCommand
