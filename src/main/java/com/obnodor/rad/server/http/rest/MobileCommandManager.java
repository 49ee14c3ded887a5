/*
 * Gates launch commands behind a license check run in two stages. The first stage hashes a list of
 * resource paths with SHA-256, compares the result with a stored value and requires the running
 * class to be on that list. The second finds a license XML whose encoded data block must decode to
 * the same information section it shows in plain form and must allow version 1.0. The router-time
 * init runs this once per process through the static bInit flag and keeps any failure in reInit,
 * so the failure surfaces from the first command-time init. The command-time init rethrows that
 * failure and repeats the check for each LaunchCommand until one passes (bChecked). It then asks
 * LicenseAccess for the react or flutter feature, depending on the startup request's technology.
 */
package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.ServerZone;
import com.obnodor.rad.server.http.rest.bean.request.api.StartupRequest;
import com.obnodor.rad.server.http.rest.event.ICommandManager;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.LaunchCommand;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.SecureHash;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.apps.mobile.commons.codec.CharDecoding;
import org.apache.commons.codec.binary.Base64;

/**
 * The <code>MobileCommandManager</code> lets the Launcher handle commands.
 * 
 */
public class MobileCommandManager implements ICommandManager
{
	/**
	 * <code>true</code> if it has already been checked.
	 */
	private static boolean bChecked = false;
	
	/**
	 * An exception that was formed during initialization.
	 */
	private RuntimeException reInit = null;

    /**
     * Handle initialization once. If it fails an exception will be saved and thrown in the first action that gets called.
     */
    private static boolean bInit = false;
    
    /**
     * {@inheritDoc}
     */
    public void init(AbstractCommandRouter pCommandRouter)
    {
        // Any RuntimeException from the checks below, including the SecurityExceptions built in
        // the two catch blocks, is caught at the end and kept in reInit rather than thrown from
        // this method.
        try
        {
             // bInit is static, so only the first call in the process runs the checks; it is set
             // after the try even when they fail, so a failed check is not retried here.
             if (!bInit)
             {
                //obfuscation check
                try
                {
                    // The array is updated in place below: each entry that decodes successfully is
                    // replaced by its decoded text, and the class-name lookup at the end of this
                    // block searches those replaced entries.
                    String[] secs = CharDecoding.cl();

                    // Resources are added in array order, so the final hash depends on that order
                    // as well as on the bytes of each resource.
                    SecureHash hash = new SecureHash("SHA-256");

                    //calculate hash
                    String s;
                    String sDecoded;
                    for (int i = 0; i < secs.length; i++)
                    {
                        s = secs[i];

                        try
                        {
                            // An entry is first tried as hex text of gzip-compressed UTF-8, and
                            // the decoded text is the resource path to hash; if hex decoding,
                            // decompression or reading fails, the catch falls back to the entry
                            // itself.
                            sDecoded = new String(FileUtil.getContent(new GZIPInputStream(new ByteArrayInputStream(CodecUtil.decodeHexAsBytes(s))), true), "UTF-8");

                            // A failure here, after decoding succeeded, also lands in the catch,
                            // so the raw entry is then tried as a path instead.
                            hash.add(ResourceUtil.getResourceAsStream(sDecoded));

                            // Reached only when both decoding and hashing worked, so entries that
                            // fell back keep their raw text in the array.
                            secs[i] = sDecoded;
                        }
                        catch (Exception e)
                        {
                            try
                            {
                                // When the raw entry cannot be read either, the whole check fails
                                // through the outer catch.
                                hash.add(ResourceUtil.getResourceAsStream(s));
                            }
                            catch (Exception ex)
                            {
                                throw new Exception();
                            }
                        }
                    }

                    // The accumulated SHA-256 must equal the value from CharDecoding exactly; any
                    // mismatch ends in "License violated!".
                    if (!CharDecoding.s().equals(hash.getHash()))
                    {
                        throw new Exception();
                    }

                    // The exception is created only for its stack trace, whose first frame is the
                    // method that constructed it, here this init method.
                    Exception ex = new Exception();

                    StackTraceElement[] stes = ex.getStackTrace();

                    // Fewer than two frames means the caller frame used below might not exist, so
                    // this counts as a failure.
                    if (stes == null || stes.length < 2)
                    {
                        throw ex;
                    }

                    String classname = stes[0].getClassName();

                    // When that first frame belongs to the named SecurityChecks class, the class
                    // in the next frame is checked instead.
                    if ("com.obnodor.rad.server.http.rest.SecurityChecks".equals(classname))
                    {
                        classname = stes[1].getClassName();
                    }

                    // The class name is turned into a resource path, e.g. a.b.C becomes
                    // "/a/b/C.class", and it must appear among the entries of secs; a class
                    // missing from the list fails the check.
                    if (ArrayUtil.indexOf(secs, "/" + classname.replace(".", "/") + ".class") < 0)
                    {
                        throw ex;
                    }
                    
                }
                catch (Throwable th)
                {
                    // Every failure in this block, whatever its cause, is reported with the same
                    // message and no cause attached.
                    SecurityException se = new SecurityException("License violated!");
                    
                    // With an empty stack trace, the exception shows no frames of its own when
                    // logged.
                    se.setStackTrace(new StackTraceElement[] {});
                    
                    throw se;
                }

                //licence check of molicense file
                try
                {
                    // new File("") resolves against the working directory, so this is
                    // molicense.xml in the directory the server was started from.
                    File fLicense = new File(new File("").getAbsoluteFile(), "molicense.xml");

                    if (!fLicense.exists())
                    {
                        // Search order for the license: working directory, then the first visible
                        // application's directory, then the server zone directory, then a file
                        // under the user home, then paths from the environment or system
                        // properties; each step runs only while the previous candidate does not
                        // exist.
                        List<String> lstApplications = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);

                        if (lstApplications.size() > 0)
                        {
                            try
                            {
                                // Only the first visible application is tried; if its zone cannot
                                // be loaded, the candidate stays the working-directory file.
                                ApplicationZone azUserZone = Configuration.getApplicationZone(lstApplications.get(0));

                                fLicense = new File(azUserZone.getDirectory(), "molicense.xml");
                            }
                            catch (Exception e)
                            {
                                //ignore not available
                            }
                        }
                    }

                    if (!fLicense.exists())
                    {
                        ServerZone szServerZone = Configuration.getServerZone();

                        fLicense = new File(szServerZone.getDirectory(), "molicense.xml");
                    }

                    if (!fLicense.exists())
                    {
                        // This candidate is named license.xml inside a mobilesrv folder rather
                        // than molicense.xml.
                        fLicense = new File(System.getProperty("user.home"), "/mobilesrv/license.xml");
                    }

                    if (!fLicense.exists())
                    {
                        // The environment variable wins: when it is set, the system properties are
                        // never read, even if the file it names does not exist.
                        String sLicense = System.getenv("mobilesrv_license");

                        if (sLicense != null)
                        {
                            fLicense = new File(sLicense);
                        }
                        else
                        {
                            sLicense = System.getProperty("mobilesrv_license");

                            if (sLicense != null)
                            {
                                fLicense = new File(sLicense);

                                if (!fLicense.exists())
                                {
                                    // mobilesrv_license_init is consulted only when the
                                    // mobilesrv_license property is set but names a missing file.
                                    sLicense = System.getProperty("mobilesrv_license_init");

                                    if (sLicense != null)
                                    {
                                        fLicense = new File(sLicense);
                                    }
                                }
                            }
                        }
                    }

                    // Both stay null unless a combined license.xml or the bundled resource is read
                    // below; a null nRoot later means fLicense is read directly.
                    XmlWorker xwLicense = null;
                    XmlNode nRoot = null;

                    if (!fLicense.exists())
                    {
                        // Fallback: a combined license.xml, searched in the same three
                        // directories, may carry several licenses under /license/embedded.
                        File fGlobalLicense = new File(new File("").getAbsoluteFile(), "license.xml");

                        if (!fGlobalLicense.exists())
                        {
                            List<String> lstApplications = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);

                            if (lstApplications.size() > 0)
                            {
                                try
                                {
                                    ApplicationZone azUserZone = Configuration.getApplicationZone(lstApplications.get(0));

                                    fGlobalLicense = new File(azUserZone.getDirectory(), "license.xml");
                                }
                                catch (Exception e)
                                {
                                    //ignore not available
                                }
                            }
                        }

                        if (!fGlobalLicense.exists())
                        {
                            ServerZone szServerZone = Configuration.getServerZone();

                            fGlobalLicense = new File(szServerZone.getDirectory(), "license.xml");
                        }

                        if (fGlobalLicense.exists())
                        {
                            xwLicense = new XmlWorker();
                            xwLicense.setAutomaticDecrypt(true);
                            nRoot = xwLicense.read(fGlobalLicense);
                        
                            if (nRoot.getNode("/license/embedded") != null)
                            {
                                XmlNode nEmbedded = nRoot.getNode("/license/embedded");
                                
                                if (nEmbedded != null)
                                {
                                    // indexOf looks for the embedded license whose name is
                                    // "molicense"; a negative index leaves fLicense missing, so
                                    // the bundled resource is tried next.
                                    int iIndex = nEmbedded.indexOf("/license/name", "molicense");
                                    
                                    if (iIndex >= 0)
                                    {
                                        // The matching embedded license is copied into a new
                                        // document and its name and label nodes removed, leaving
                                        // the same /license/data and /license/information layout
                                        // as a standalone molicense.xml.
                                        XmlNode nDoc = XmlNode.createXmlDeclaration();
                                        nDoc.add((XmlNode)nRoot.getNode("/license/embedded/license(" + iIndex + ")").clone());
                                        
                                        nDoc.removeNode("/license/name");
                                        nDoc.removeNode("/license/label");
                                        
                                        nRoot = nDoc;
                                        
                                        // Pointing fLicense at the combined file makes the
                                        // exists() test below pass and skips the direct read,
                                        // since nRoot is already set.
                                        fLicense = fGlobalLicense;
                                    }
                                }
                            }
                        }
                    }
                    
                    if (!fLicense.exists())
                    {
                        // Last resort: a classpath resource holding hex text of a gzip-compressed
                        // license document.
                        InputStream isMO = ResourceUtil.getResourceAsStream("/embedded/mol.txt");
                        
                        if (isMO != null)
                        {
                            try
                            {
                                byte[] byContent = CodecUtil.decodeHexAsBytes(new String(FileUtil.getContent(isMO)));
                                InputStream isContent = new GZIPInputStream(new ByteArrayInputStream(byContent));
                                
                                xwLicense = new XmlWorker();
                                xwLicense.setAutomaticDecrypt(true);
                                // This replaces any nRoot read from a combined license.xml that
                                // had no molicense entry.
                                nRoot = xwLicense.read(isContent);
                                
                                // A null file marks a bundled license and is passed on as null to
                                // setInformation.
                                fLicense = null;
                            }
                            finally
                            {
                                try {isMO.close();} catch (Throwable th) {/*ignore*/}
                            }
                        }
                        else
                        {
                            // No license anywhere: the message "1" makes the final error read
                            // "Invalid license! (1)".
                            throw new Exception("1");
                        }
                    }

                    // Reached only when fLicense names an existing standalone file; the same
                    // embedded-license unwrapping is applied to it.
                    if (nRoot == null)
                    {
                        xwLicense = new XmlWorker();
                        xwLicense.setAutomaticDecrypt(true);
                        nRoot = xwLicense.read(fLicense);
                    
                        XmlNode nEmbedded = nRoot.getNode("/license/embedded");
                        
                        if (nEmbedded != null)
                        {
                            int iIndex = nEmbedded.indexOf("/license/name", "molicense");
                            
                            if (iIndex >= 0)
                            {
                                XmlNode nDoc = XmlNode.createXmlDeclaration();
                                nDoc.add((XmlNode)nRoot.getNode("/license/embedded/license(" + iIndex + ")").clone());
                                
                                nDoc.removeNode("/license/name");
                                nDoc.removeNode("/license/label");
                                
                                nRoot = nDoc;
                            }
                        }
                    }
                    
                    // /license/data holds Base64 of a serialized String; UniversalSerializer reads
                    // that String back, LicenseAccess.decode turns it into XML text, and the same
                    // XmlWorker parses it.
                    byte[] bycontent = Base64.decodeBase64(nRoot.getNode("/license/data").getValue());

                    XmlNode nData = xwLicense.read(new ByteArrayInputStream(LicenseAccess.decode((String)new UniversalSerializer().read(new DataInputStream(new ByteArrayInputStream(bycontent)))).getBytes("UTF-8")));

                    // The decoded /information section is the copy the readable one is checked
                    // against.
                    nData = nData.getNode("/information");

                    XmlNode nLicense = nRoot.getNode("/license/information");

                    //verify ok for all Nodes
                    if (!nData.toString().equals(nLicense.toString()))
                    {
                        // Both /information sections must serialize to identical text; an edited,
                        // added or reordered node gives message "2".
                        throw new Exception("2");
                    }
                    
                    // /version is a comma-separated list, and this server counts as version "1.0";
                    // for "2.0,1.0" the list has two entries and "1.0" is tested against each in
                    // turn.
                    String sValues = nData.getNodeValue("/version");
                    String sInstance = "1.0";

                    boolean bCorrectVersion = false;
                    List<String> lstAvailableVersions = StringUtil.separateList(sValues, ",", true);
                    // The loop ends at the first entry that StringUtil.like accepts; later entries
                    // are not looked at.
                    for (int i = 0, cnt = lstAvailableVersions.size(); i < cnt && !bCorrectVersion; i++)
                    {
                        if (StringUtil.like(sInstance, lstAvailableVersions.get(i)))
                        {
                            bCorrectVersion = true;
                            break;
                        }
                    }

                    if (!bCorrectVersion)
                    {
                        // No accepted entry gives an exception without a message, so the error
                        // reads just "Invalid license!".
                        throw new Exception();
                    }
                    
                    // Stored only after every check has passed; fLicense is null when the bundled
                    // resource was used.
                    LicenseAccess.getInstance().setInformation(fLicense, nData);
                }
                catch (Throwable th)
                {
                    // Example: an exception with message "2" becomes "Invalid license! (2)", while
                    // a null or empty message adds nothing.
                    SecurityException se = new SecurityException("Invalid license!" + ((th.getMessage() != null && th.getMessage().length() > 0) ? " (" + th.getMessage() + ")" : ""));
                    
                    se.setStackTrace(new StackTraceElement[] {});
                    
                    throw se;
                }
             }
        }
        catch (RuntimeException re)
        {
            // Kept for the command-time init, which throws it before handling any command.
            reInit = re;
        }
        
        // Set even after a failure, so later calls go straight past the checks.
        bInit = true;
    }
	
	/**
	 * Does a few checks and sets up the CommandManager.
	 */
	public AbstractCommand init(AbstractCommand pCommand)
	{
		// A failure saved by the router-time init blocks every command, not only launch commands.
		if (reInit != null)
		{
			throw reInit;
		}
		
		// Only a LaunchCommand runs the checks and feature tests; any other command is returned
		// unchanged.
		if (pCommand instanceof LaunchCommand)
		{
			//background check
			if (!bChecked || (Math.random() * 30) + 1 == 0)
			{
				// bChecked is set only at the end of this block, so a launch that fails any check
				// leaves it false and the next launch runs the whole check again.
				if (!bChecked)
	            {
	                try
	                {
	                    // Same integrity check as in the router-time init: hash the listed
	                    // resources in order, then require the running class among the decoded
	                    // entries.
	                    String[] secs = CharDecoding.cl();
	
	                    SecureHash hash = new SecureHash("SHA-256");
	
	                    //calculate hash
	                    String s;
	                    String sDecoded;
	                    for (int i = 0; i < secs.length; i++)
	                    {
	                        s = secs[i];
	
	                        try
	                        {
	                            // Each entry is handled the same way: the decoded path first, the
	                            // raw entry if any step fails.
	                            sDecoded = new String(FileUtil.getContent(new GZIPInputStream(new ByteArrayInputStream(CodecUtil.decodeHexAsBytes(s))), true), "UTF-8");
	
	                            hash.add(ResourceUtil.getResourceAsStream(sDecoded));
	
	                            secs[i] = sDecoded;
	                        }
	                        catch (Exception e)
	                        {
	                            try
	                            {
	                                hash.add(ResourceUtil.getResourceAsStream(s));
	                            }
	                            catch (Exception ex)
	                            {
	                                throw new Exception();
	                            }
	                        }
	                    }
	
	                    // A mismatch with the stored value fails this launch with "License
	                    // violated!".
	                    if (!CharDecoding.s().equals(hash.getHash()))
	                    {
	                        throw new Exception();
	                    }
	
	                    // Frame zero is this command-time init method, so its class is the one
	                    // that must be listed.
	                    Exception ex = new Exception();
	
	                    StackTraceElement[] stes = ex.getStackTrace();
	
	                    if (stes == null || stes.length < 2)
	                    {
	                        throw ex;
	                    }
	
	                    String classname = stes[0].getClassName();
	
	                    if ("com.obnodor.rad.server.http.rest.SecurityChecks".equals(classname))
	                    {
	                        classname = stes[1].getClassName();
	                    }
	
	                    // The dotted class name is looked up as a path such as "/a/b/C.class"
	                    // among the updated entries.
	                    if (ArrayUtil.indexOf(secs, "/" + classname.replace(".", "/") + ".class") < 0)
	                    {
	                        throw ex;
	                    }
	                    
	                }
	                catch (Throwable th)
	                {
	                    // Unlike the router-time path, this exception goes straight to the caller
	                    // of init instead of being saved.
	                    SecurityException se = new SecurityException("License violated!");
	                    
	                    se.setStackTrace(new StackTraceElement[] {});
	                    
	                    throw se;
	                }
	
	                //licence check of molicense file
	                try
	                {
	                    // Same search as at startup, repeated on each launch until one passes, so
	                    // a license placed after startup can still be found.
	                    File fLicense = new File(new File("").getAbsoluteFile(), "molicense.xml");
	
	                    if (!fLicense.exists())
	                    {
	                        List<String> lstApplications = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
	
	                        if (lstApplications.size() > 0)
	                        {
	                            try
	                            {
	                                ApplicationZone azUserZone = Configuration.getApplicationZone(lstApplications.get(0));
	
	                                fLicense = new File(azUserZone.getDirectory(), "molicense.xml");
	                            }
	                            catch (Exception e)
	                            {
	                                //ignore not available
	                            }
	                        }
	                    }
	
	                    if (!fLicense.exists())
	                    {
	                        ServerZone szServerZone = Configuration.getServerZone();
	
	                        fLicense = new File(szServerZone.getDirectory(), "molicense.xml");
	                    }
	
	                    if (!fLicense.exists())
	                    {
	                        fLicense = new File(System.getProperty("user.home"), "/mobilesrv/license.xml");
	                    }
	
	                    if (!fLicense.exists())
	                    {
	                        // As before, a set environment variable stops the system properties
	                        // from being read.
	                        String sLicense = System.getenv("mobilesrv_license");
	
	                        if (sLicense != null)
	                        {
	                            fLicense = new File(sLicense);
	                        }
	                        else
	                        {
	                            sLicense = System.getProperty("mobilesrv_license");
	
	                            if (sLicense != null)
	                            {
	                                fLicense = new File(sLicense);
	
	                                if (!fLicense.exists())
	                                {
	                                    sLicense = System.getProperty("mobilesrv_license_init");
	
	                                    if (sLicense != null)
	                                    {
	                                        fLicense = new File(sLicense);
	                                    }
	                                }
	                            }
	                        }
	                    }
	
	                    XmlWorker xwLicense = null;
	                    XmlNode nRoot = null;
	
	                    // Combined license.xml fallback, unwrapped to its molicense entry exactly
	                    // as in the router-time init.
	                    if (!fLicense.exists())
	                    {
	                        File fGlobalLicense = new File(new File("").getAbsoluteFile(), "license.xml");
	
	                        if (!fGlobalLicense.exists())
	                        {
	                            List<String> lstApplications = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
	
	                            if (lstApplications.size() > 0)
	                            {
	                                try
	                                {
	                                    ApplicationZone azUserZone = Configuration.getApplicationZone(lstApplications.get(0));
	
	                                    fGlobalLicense = new File(azUserZone.getDirectory(), "license.xml");
	                                }
	                                catch (Exception e)
	                                {
	                                    //ignore not available
	                                }
	                            }
	                        }
	
	                        if (!fGlobalLicense.exists())
	                        {
	                            ServerZone szServerZone = Configuration.getServerZone();
	
	                            fGlobalLicense = new File(szServerZone.getDirectory(), "license.xml");
	                        }
	
	                        if (fGlobalLicense.exists())
	                        {
	                            xwLicense = new XmlWorker();
	                            xwLicense.setAutomaticDecrypt(true);
	                            nRoot = xwLicense.read(fGlobalLicense);
	                        
	                            if (nRoot.getNode("/license/embedded") != null)
	                            {
	                                XmlNode nEmbedded = nRoot.getNode("/license/embedded");
	                                
	                                if (nEmbedded != null)
	                                {
	                                    int iIndex = nEmbedded.indexOf("/license/name", "molicense");
	                                    
	                                    if (iIndex >= 0)
	                                    {
	                                        XmlNode nDoc = XmlNode.createXmlDeclaration();
	                                        nDoc.add((XmlNode)nRoot.getNode("/license/embedded/license(" + iIndex + ")").clone());
	                                        
	                                        nDoc.removeNode("/license/name");
	                                        nDoc.removeNode("/license/label");
	                                        
	                                        nRoot = nDoc;
	                                        
	                                        fLicense = fGlobalLicense;
	                                    }
	                                }
	                            }
	                        }
	                    }
	                    
	                    // Bundled resource fallback; a missing resource ends with message "1".
	                    if (!fLicense.exists())
	                    {
	                        InputStream isMO = ResourceUtil.getResourceAsStream("/embedded/mol.txt");
	                        
	                        if (isMO != null)
	                        {
	                            try
	                            {
	                                byte[] byContent = CodecUtil.decodeHexAsBytes(new String(FileUtil.getContent(isMO)));
	                                InputStream isContent = new GZIPInputStream(new ByteArrayInputStream(byContent));
	                                
	                                xwLicense = new XmlWorker();
	                                xwLicense.setAutomaticDecrypt(true);
	                                nRoot = xwLicense.read(isContent);
	                                
	                                fLicense = null;
	                            }
	                            finally
	                            {
	                                try {isMO.close();} catch (Throwable th) {/*ignore*/}
	                            }
	                        }
	                        else
	                        {
	                            throw new Exception("1");
	                        }
	                    }
	
	                    if (nRoot == null)
	                    {
	                        xwLicense = new XmlWorker();
	                        xwLicense.setAutomaticDecrypt(true);
	                        nRoot = xwLicense.read(fLicense);
	                    
	                        XmlNode nEmbedded = nRoot.getNode("/license/embedded");
	                        
	                        if (nEmbedded != null)
	                        {
	                            int iIndex = nEmbedded.indexOf("/license/name", "molicense");
	                            
	                            if (iIndex >= 0)
	                            {
	                                XmlNode nDoc = XmlNode.createXmlDeclaration();
	                                nDoc.add((XmlNode)nRoot.getNode("/license/embedded/license(" + iIndex + ")").clone());
	                                
	                                nDoc.removeNode("/license/name");
	                                nDoc.removeNode("/license/label");
	                                
	                                nRoot = nDoc;
	                            }
	                        }
	                    }
	                    
	                    // Same decoding chain: Base64, serialized String, LicenseAccess.decode,
	                    // then XML parsing.
	                    byte[] bycontent = Base64.decodeBase64(nRoot.getNode("/license/data").getValue());
	
	                    XmlNode nData = xwLicense.read(new ByteArrayInputStream(LicenseAccess.decode((String)new UniversalSerializer().read(new DataInputStream(new ByteArrayInputStream(bycontent)))).getBytes("UTF-8")));
	
	                    nData = nData.getNode("/information");
	
	                    XmlNode nLicense = nRoot.getNode("/license/information");
	
	                    //verify ok for all Nodes
	                    if (!nData.toString().equals(nLicense.toString()))
	                    {
	                        // A difference between the decoded and readable information sections
	                        // fails with message "2".
	                        throw new Exception("2");
	                    }
	                    
	                    String sValues = nData.getNodeValue("/version");
	                    // The same fixed version "1.0" is matched against the license's version
	                    // list.
	                    String sInstance = "1.0";
	
	                    boolean bCorrectVersion = false;
	                    List<String> lstAvailableVersions = StringUtil.separateList(sValues, ",", true);
	                    for (int i = 0, cnt = lstAvailableVersions.size(); i < cnt && !bCorrectVersion; i++)
	                    {
	                        if (StringUtil.like(sInstance, lstAvailableVersions.get(i)))
	                        {
	                            bCorrectVersion = true;
	                            break;
	                        }
	                    }
	
	                    if (!bCorrectVersion)
	                    {
	                        throw new Exception();
	                    }
	                    
	                    // Replaces the information held by LicenseAccess with what this check
	                    // read.
	                    LicenseAccess.getInstance().setInformation(fLicense, nData);
	                }
	                catch (Throwable th)
	                {
	                    // Same message format as at startup, e.g. "Invalid license! (1)" when no
	                    // license was found.
	                    SecurityException se = new SecurityException("Invalid license!" + ((th.getMessage() != null && th.getMessage().length() > 0) ? " (" + th.getMessage() + ")" : ""));
	                    
	                    se.setStackTrace(new StackTraceElement[] {});
	                    
	                    throw se;
	                }
	
	                // Reached only when both checks pass; later launches skip them.
	                bChecked = true;
	            }
			}
				
			// The launch request is cast to StartupRequest to read which client technology is
			// starting.
			StartupRequest startupRequest = pCommand.getRequest().cast(StartupRequest.class);
            
            String sTech = startupRequest.getTechnology();
            
            // Only "react", "FlutterMobile" and "FlutterWeb" require a licensed feature; other or
            // null technologies pass without a feature check.
            if ("react".equals(sTech))
			{
				// sTech is already "react" here, so lower-casing leaves "react".
				LicenseAccess.getInstance().checkFeature(sTech.toLowerCase());
			}
			else if ("FlutterMobile".equals(sTech) || "FlutterWeb".equals(sTech))
			{
				// "FlutterWeb" has length 10, so substring(0, 7) gives "Flutter" and lower-casing
				// gives "flutter"; both Flutter variants check that one feature.
				LicenseAccess.getInstance().checkFeature("FlutterWeb".substring(0, "FlutterWeb".length()-3).toLowerCase());
			}
		}
		
		// The same command object is returned whether or not any check ran.
		return pCommand;
	}
	
	/**
	 * This method does nothing. Only here if an update would be needed.
	 */
	public void update(AbstractCommand pCommand)
	{
	}
}
