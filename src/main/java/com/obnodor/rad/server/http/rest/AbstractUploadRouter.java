/*
 * Handles an upload POST by reading a client id, a file id, a file name and the content, either
 * from a multipart form or from a JSON DataRequest body. It checks these values and streams the
 * content into the RemoteFileHandle that ObjectCache holds under the file id. It then tells the
 * client's MobileLauncher that the upload finished. When the client enables generic screen views,
 * it collects UI responses through addResponse, afterAddResponse and afterResponse, and then
 * passes the list to optimizeResponse. Failures become a Restart or an error view in the same
 * list, and the list is returned as a JSON representation.
 */
package com.obnodor.rad.server.http.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.Zone;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.upload.DataRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.control.Restart;
import com.obnodor.rad.ui.web.impl.WebContext;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import jvx.rad.io.RemoteFileHandle;
import jvx.rad.util.SilentAbortException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * Abstract {@link Restlet} implementation which manages the client upload.
 */
public abstract class AbstractUploadRouter extends ApplicationResource
{

    /**
     * This method adds a response to the response list which contains all logic responses from this (may used by the web framework to display something).
     * 
     * @param pLauncher the {@link MobileLauncher}.
     * @param pRequest the {@link ApplicationRequest}.
     * @param pResponse list to which the response must be added.
     * @throws Throwable if the response could not be added.
     */
    protected abstract void addResponse(MobileLauncher pLauncher, ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable;
    
    /**
     * Is called after the mobile response was added to the response list.
     * 
     * @param pRequest the {@link ApplicationRequest}.
     * @param pResponse list to which the response must be added.
     * @throws Throwable if the response could not be added.
     */
    protected abstract void afterAddResponse(ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable;
    
    /**
     * May be used to adjust the output.
     * 
     * @param pRequest the {@link ApplicationRequest}.
     * @param pResponse list to which the response must be added.
     * @throws Throwable if the response could not be added.
     */
    protected abstract void afterResponse(ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable;
    
    /**
     * Is called before the mobile response may be optimized. 
     * 
     * @param pRequest the {@link ApplicationRequest}.
     * @param pResponse list to which the response must be added.
     * @throws Throwable if the response could not be added.
     */
    protected abstract void optimizeResponse(ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable;
    
    /**
     * This method implements the uploading of files.
     *
     * @param pRequest the request representation.
     * @return the {@link JacksonRepresentation}.
     * @see JSONUtil#getObject(Representation, Class)
     */
    @SuppressWarnings("unchecked")
    @Post
    public Representation process(Representation pRequest)
    {
        // Created before anything else and released in the outermost finally, so the web context
        // is released on every return path and also when an error is rethrown.
        WebContext ctxtweb = new WebContext();
        
        try
        {
            info("UPLOAD-URL: ", getRequest().getResourceRef());

            ApplicationRequest arequest = null;
            
            // A null body skips every check, so the method returns null without setting an error
            // status.
            if (pRequest != null)
            {
                Object oClientId = null;
                String sFileId = null;
                String sFileName = null;
                InputStream isData = null;
                
                // The second argument makes the comparison ignore media type parameters, so
                // "multipart/form-data; boundary=..." still takes this branch.
                if (MediaType.MULTIPART_FORM_DATA.equals(pRequest.getMediaType(), true))
                {
                    try
                    {
                        // The factory keeps its default settings, so commons-fileupload decides
                        // whether each part stays in memory or is spooled to a temporary file.
                        DiskFileItemFactory factory = new DiskFileItemFactory();
                        
                        RestletFileUpload upload = new RestletFileUpload(factory);
                        List<FileItem> items = upload.parseRepresentation(pRequest);
                        
                        Iterator<FileItem> it = items.iterator();
                        FileItem fi;
                        
                        while (it.hasNext())
                        {
                            fi = it.next();
                            
                            String sName = fi.getFieldName();
                            
                            // Only the fields "data", "fileId" and "clientId" are read, and any
                            // other field is ignored. If a field appears twice, the later part
                            // overwrites the earlier one.
                            if ("data".equals(sName))
                            {
                                isData = fi.getInputStream();
                                sFileName = fi.getName();
                            }
                            else if ("fileId".equals(sName))
                            {
                                sFileId = getString(fi);
                            }
                            else if ("clientId".equals(sName))
                            {
                                oClientId = getString(fi);
                            }
                        }
                    }
                    catch (Throwable th)
                    {
                        // A multipart body that cannot be parsed is answered with 400. A JSON body
                        // that cannot be read, in the branch below, is answered with 500.
                        error(th, getRequest().getResourceRef());
                        
                        setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                        return null;
                    }
                
                    // Without a clientId field no ApplicationRequest is built, so arequest stays
                    // null and, once the checks below pass, the request ends with "clientId is not
                    // set".
                    if (oClientId != null)
                    {
                        // for exception handling
                        arequest = new ApplicationRequest();
                        arequest.setClientId(oClientId);
                    }
                }
                else
                {
                    DataRequest request;
                
                    try
                    {
                        // The parsed DataRequest doubles as the ApplicationRequest. If getData
                        // returns null, the ByteArrayInputStream constructor throws a
                        // NullPointerException, which lands in the catch below and gives 500
                        // rather than the 400 of the data check.
                        request = JSONUtil.getObject(pRequest, DataRequest.class);
                        
                        arequest = request;
        
                        oClientId = request.getClientId();
                        sFileId = request.getFileId();
                        sFileName = request.getFileName();
                        isData = new ByteArrayInputStream(request.getData());
                    }
                    catch (Throwable th)
                    {
                        error(th, getRequest().getResourceRef());
                        
                        setStatus(Status.SERVER_ERROR_INTERNAL);
                        return null;
                    }
                }
                
                // The checks run in a fixed order (fileId, then fileName, then data) and all come
                // before the clientId check. A request that lacks both fileId and clientId is
                // therefore reported as missing fileId.
                if (StringUtil.isEmpty(sFileId))
                {
                    error("fileId is not set! - ", getRequest().getResourceRef());
                                    
                    setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                    return null;
                }
    
                if (StringUtil.isEmpty(sFileName))
                {
                    error("fileName is not set! - ", getRequest().getResourceRef());
                    
                    setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                    return null;
                }
                
                if (isData == null)
                {
                    error("data is not set! - ", getRequest().getResourceRef());
                    
                    setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                    return null;
                }
                    
                // In the JSON branch arequest is never null at this point, so there the outcome
                // depends only on the client id.
                if (oClientId != null && arequest != null)
                {
                    // The mobile context is tied to this resource and request and is released in
                    // the finally at the end of this block, on every exit from it.
                    MobileContext ctxtmobile = new MobileContext(this, arequest);
                    try
                    {
                        // An InvalidApplicationException is swallowed, so processing continues
                        // with the context lacking client properties.
                        ctxtmobile.setClientProperties(getClientProperties(arequest.getClientId()));
                    }
                    catch (InvalidApplicationException iae)
                    {
                        // no valid application, could also be a call from an internal component
                    }
            
                    try
                    {
                        List<ApplicationResponse> liResponse = new ArrayUtil();
                    
                        MobileLauncher launcher = null;
                        WebLauncher.ChangedComponents changedComponents = null;
                        
                        try
                        {
                            // If getLauncher throws, launcher is still null when the catch runs,
                            // so the failure goes to handleException rather than becoming a
                            // Restart.
                            launcher = getLauncher(oClientId);
                            
                            // Returning from inside this try still runs the finally below, so
                            // beforeCleanup, clearUploadParameter and both notifyAfterUI calls
                            // happen even for a rejected file name or an unknown file id.
                            if (!checkFileName(launcher, sFileName))
                            {
                                error("Upload of file not allowed: ", sFileName, getRequest().getResourceRef());
                                
                                setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                                return null;
                            }
                            
                            // The handle must already sit in ObjectCache under exactly this file
                            // id. An unknown or expired id yields null and a 400 response.
                            RemoteFileHandle tempFile = (RemoteFileHandle)ObjectCache.get(sFileId);

                            if (tempFile == null)
                            {
                                error("Can't find file handle with id ", sFileId, getRequest().getResourceRef());
                                    
                                setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                                return null;
                            }
                            
                            // The name is set before copying so that the log messages in copy
                            // report the uploaded file name.
                            tempFile.setFileName(sFileName);
                            
                            // copy consumes and closes the input stream. Exceeding the configured
                            // maximum size throws an IOException, which the catch below turns into
                            // an error view.
                            copy(launcher, isData, tempFile);
                            
                            // The resource-level hook runs first and the launcher's own
                            // notifyBeforeUI second. The matching after-UI calls in the finally
                            // run in the reverse order.
                            notifyBeforeUI(arequest, launcher);
                            
                            launcher.notifyBeforeUI();

                            try
                            {
                                // A SilentAbortException is logged only at debug level, and
                                // processing continues as if the upload had finished normally.
                                launcher.uploadFinished(sFileId);
                            }
                            catch (SilentAbortException sae)
                            {
                                debug(sae);
                            }
                            
                            // Client properties are fetched again here rather than taken from the
                            // mobile context. Only with genericScreenView enabled is the UI
                            // updated and responses added; otherwise the list reaches
                            // optimizeResponse empty.
                            if (getClientProperties(arequest.getClientId()).isPropertyEnabled("genericScreenView"))
                            {
                                updateUI(null, launcher);
                                
                                // Changed components are captured only when debug logging is on,
                                // because they are used solely for the "UI CHANGES" log below.
                                if (isLogEnabled(ILogger.LogLevel.DEBUG))
                                {
                                    changedComponents = launcher.getChangedComponents();
                                }
                                
                                try
                                {
                                    notifyBeforeAddResponse(arequest, null);
                                    
                                    addResponse(launcher, arequest, liResponse);
                                    
                                    notifyAfterAddResponse(arequest, null);
    
                                    afterAddResponse(arequest, liResponse);
                                }
                                finally
                                {
                                    // afterResponse runs in a finally, so it still adjusts the
                                    // list when addResponse or afterAddResponse throws. The
                                    // exception then continues to the catch below.
                                    afterResponse(arequest, liResponse);
                                }
                            }
                            
                            // This call is skipped whenever any earlier step threw, since control
                            // then jumps to the catch.
                            optimizeResponse(arequest, liResponse);
                        }
                        catch (Throwable th)
                        {
                            error(getRequest().getResourceRef(), th);
                            
                            // A Restart is produced only when a launcher was obtained and the
                            // error is an InvalidApplicationException. It replaces any partial
                            // responses. For example, uploadFinished throwing
                            // InvalidApplicationException("expired") leaves a list holding one
                            // Restart with information "expired".
                            if (launcher != null &&
                                th instanceof InvalidApplicationException)
                            {
                                Restart restart = new Restart();
                                restart.setInformation(th.getMessage());
                                
                                liResponse.clear();
                                liResponse.add(restart);
                            }
                            else
                            {
                                handleException(launcher, th, liResponse);
                            }
                        }
                        finally
                        {
                            try
                            {
                                // A failing beforeCleanup is appended as an error view, on top of
                                // whatever the list already holds.
                                beforeCleanup(launcher, arequest, liResponse);
                            }
                            catch (Throwable th)
                            {
                                error(getRequest().getResourceRef(), th);
                                
                                // it doesn't make sense to clear liResponse, but this would be a delivered exception for the user
                                handleException(launcher, th, liResponse);
                            }
                            
                            if (launcher != null)
                            {
                                try
                                {
                                    // Clears the upload state for this file id on the launcher.
                                    // Failures are ignored so that the notifications below still
                                    // run.
                                    launcher.clearUploadParameter(sFileId);
                                }
                                catch (Throwable th)
                                {
                                    // there is no valid remote connection
                                }
                            }
                                          
                            // The static WebLauncher notification runs before the resource-level
                            // notifyAfterUI, which may receive a null launcher.
                            WebLauncher.notifyAfterUI();
                            
                            notifyAfterUI(arequest, launcher);
                        }
                
                        // Runs after the finally, so it sees the final list, including any Restart
                        // or error views added there.
                        notifyBeforeSendResponse(arequest, null, liResponse);
                        
                        JacksonRepresentation<List<ApplicationResponse>> rep = new JacksonRepresentation<List<ApplicationResponse>>(liResponse);
                        
                        // The mapper returned by updateMapper is kept only so the debug block
                        // below can serialize the changed components.
                        ObjectMapper mapper = updateMapper(launcher, rep); 
                        
                        if (isLogEnabled(ILogger.LogLevel.DEBUG))
                        {
                            try
                            {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The representation is written to a buffer only for logging, and
                                // the bytes are decoded with the platform charset. Any error here
                                // is logged and the response is still returned.
                                rep.write(baos);
                                
                                debug("RESPONSE:\n", new String(baos.toByteArray()));
                                
                                if (changedComponents != null)
                                {
                                    debug("UI CHANGES:\n", 
                                          mapper.writeValueAsString(changedComponents.getChanges()));
                                }
                            }
                            catch (Throwable th)
                            {
                                error(th);
                            }
                        }
                        return rep;
                    }
                    finally
                    {
                        ctxtmobile.release();
                    }
                }
                
                // Reached when no client id was supplied: a multipart form without a clientId
                // field, or a JSON body whose clientId is null. The status is set and the method
                // falls through to return null.
                error("clientId is not set! - ", getRequest().getResourceRef());
                                
                setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            }
                
            return null;
        }
        catch (Throwable th)
        {
            error(th);
            
            // The error is logged and rethrown unchanged, and the outer finally still releases the
            // web context.
            throw th;
        }
        finally
        {
            ctxtweb.release();
        }
    }
    
    /**
     * Is called before the response is sent to the client.
     * 
     * @param pLauncher the launcher.
     * @param pRequest the application request.
     * @param pResponse the response capsules.
     * @throws Throwable if anything happens.
     */
    protected void beforeCleanup(MobileLauncher pLauncher, ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable
    {
        // nothing to be done
    }
    
    /**
     * Handles the exception.
     * 
     * @param pLauncher the launcher.
     * @param pException the exception.
     * @param pResponse the response.
     */
    protected void handleException(MobileLauncher pLauncher, Throwable pException, List<ApplicationResponse> pResponse)
    {
        pResponse.add(Util.createErrorView(pLauncher, pException));
    }
    
    /**
     * Returns the file items string value.
     *
     * @param pItem
     *          The file item.
     * @return
     *          The string value.
     */
    public String getString(FileItem pItem)
    {
        // The charset is taken from the part's content type, defaulting to UTF-8. For example,
        // "text/plain; charset=ISO-8859-1" gives iPos 12, then 20 after skipping "charset=", and
        // with no later ';' the substring runs to the end, yielding "ISO-8859-1".
        String sContType = pItem.getContentType();
        String sCharset = "UTF-8";

        if (sContType != null)
        {
            int iPos = sContType.indexOf("charset=");

            if (iPos >= 0)
            {
                iPos += 8;

                // A ';' after the charset value ends it, so parameters that follow the charset are
                // excluded.
                int iEnd = sContType.indexOf(";", iPos);

                if (iEnd < 0)
                {
                    iEnd = sContType.length();
                }

                sCharset = sContType.substring(iPos, iEnd);
            }
        }

        try
        {
            return pItem.getString(sCharset);
        }
        catch (UnsupportedEncodingException usee)
        {
            // An unsupported charset name falls back to the FileItem's own default decoding
            // instead of failing.
            return pItem.getString();
        }
    }
    
    /**
     * Checks if the upload of a file is allowed.
     * 
     * @param pLauncher the mobile launcher of the client
     * @param pFileName the file name
     * @return true if allowed, false otherwise
     */
    protected boolean checkFileName(MobileLauncher pLauncher, String pFileName)
    {
        // An empty name is always rejected, before any configuration is read.
        if (StringUtil.isEmpty(pFileName))
        {
            return false;
        }
        
        List<String> liExtensions;
        
        try
        {
            // Any exception while reading the application zone, including a launcher without a
            // startup request, is logged and rejects the upload.
            Zone zone = Configuration.getApplicationZone(pLauncher.getStartupRequest().getApplicationName());
            
            String sExtensions = zone.getProperty("/application/upload/extensions");
            
            // The configured list is upper-cased so that extension matching ignores case. With
            // "pdf,png", "scan.Png" is allowed, "notes.txt" is rejected, and a name without an
            // extension is rejected.
            liExtensions = StringUtil.separateList(StringUtil.upperCase(sExtensions), ",", true);
        }
        catch (Exception e)
        {
            LoggerFactory.getInstance(getClass()).error(e);
            
            return false;
        }
        
        // A missing or empty extensions setting allows every non-empty file name.
        if (liExtensions != null && liExtensions.size() > 0)
        {
            String sExtension = StringUtil.upperCase(FileUtil.getExtension(pFileName));
            
            if (StringUtil.isEmpty(sExtension))
            {
                // file name is allowed but needs to have an extension
                return false;
            }
            
            return liExtensions.indexOf(sExtension) >= 0;
        }
        
        // no list of allowed extensions, all files allowed
        return true;
    }
    
    /**
     * Copies the given content to the given file handle.
     *
     * @param pLauncher
     *          The mobile launcher of the client.
     * @param pStream
     *          The uploaded content.
     * @param pFile
     *          The real destination file.
     * @throws Exception 
     *          if something happens on copying.
     */
    protected void copy(MobileLauncher pLauncher, InputStream pStream, RemoteFileHandle pFile) throws Exception
    {
        long lLength;
        
        // A null stream clears the handle's content, and neither the size limit nor the success
        // log applies.
        if (pStream == null)
        {
            pFile.setContent((InputStream)null);
        }
        else
        {
            long lMaxSize;
            
            String sSize = null;
            
            // Unlike the other configuration failures in this method, an exception from the zone
            // lookup is not caught here and propagates to the caller.
            Zone zone = Configuration.getApplicationZone(pLauncher.getStartupRequest().getApplicationName());
            
            sSize = zone.getProperty("/application/upload/maxsize");
            
            // A missing size disables the limit, and so does an unparsable one after it is logged.
            // Because the check tests lMaxSize > 0, a configured 0 or negative value also means no
            // limit.
            if (StringUtil.isEmpty(sSize))
            {
                lMaxSize = -1;
            }
            else
            {
                try
                {
                    lMaxSize = Long.parseLong(sSize);
                }
                catch (Exception e)
                {
                    LoggerFactory.getInstance(getClass()).error(e);
                    
                    lMaxSize = -1;
                }
            }
            
            final int BUFFER_SIZE = 4096;
    
            byte[] byContent = new byte[BUFFER_SIZE];
            
            int iLen;
            
            lLength = 0;
    
            OutputStream out = pFile.getOutputStream();
            
            try
            {
                // The running total is checked before each chunk is written, so the chunk that
                // crosses the limit is never written. With a limit of 10000 and full 4096-byte
                // reads, the third read brings the total to 12288 and the method throws after 8192
                // bytes were stored.
                while ((iLen = pStream.read(byContent)) >= 0)
                {
                    lLength += iLen;
                    
                    if (lMaxSize > 0 && lLength > lMaxSize)
                    {
                        error("Upload of " + 
                              pFile.getFileName() + " failed because " + lLength + "bytes reached max size of " + lMaxSize + " bytes!");

                        throw new IOException("Maximum size for content reached!");
                    }
                    
                    out.write(byContent, 0, iLen);
                }
                
                out.flush();
            }
            finally
            {
                // Both the input and output streams are closed in every case, including when the
                // size-limit exception is thrown.
                CommonUtil.close(pStream, out);
            }
            
            // The logged size is read back from the file handle, not taken from the counted
            // lLength.
            info("Upload of " + pFile.getFileName() + " with " + pFile.getLength() + " bytes was successful!");
        }
    }
    
}   // AbstractUploadRouter
