/*
 * Adds license enforcement to two points of ApplicationAdapter's life cycle. createInboundRoot()
 * computes a SHA-256 hash over the resources listed by CharDecoding.cl() and compares it with
 * CharDecoding.s(). It then requires the class at the top of the current stack to appear in that
 * resource list before delegating to the parent. getSessionHandler() performs, once per class, the
 * same license search and validation as LicenseAccess.reload() and stores the result in the
 * LicenseAccess singleton before delegating. Both methods turn any failure into a
 * SecurityException with an empty stack trace.
 */
package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.ServerZone;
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
import org.restlet.Restlet;

/**
 * Delegates to ApplicationAdapter only after the checks in each overridden method have passed.
 */
public class MobileApplicationAdapter extends ApplicationAdapter
{

    /**
     * The flag is static, so one successful validation covers every instance. It is set only after
     * validation succeeds, so a failed attempt is repeated on the next call to
     * getSessionHandler().
     */
    private static boolean bInit = false;
    
    
    @Override
    public synchronized Restlet createInboundRoot()
    {
        // check file listing
        try
        {
            // Security Check #1 - file listing
            String[] listClasses = CharDecoding.cl();
            
            SecureHash sechash = new SecureHash("SHA-256");
            // Each entry is first treated as hex text for a gzip-compressed UTF-8 resource name.
            // On success the array slot is overwritten with the decoded name, so the class-listing
            // check below compares against plain names.
            for (int i = 0; i < listClasses.length; i++)
            {
                String sString = listClasses[i];
                try
                {
                    byte[] by = CodecUtil.decodeHexAsBytes(sString);
            
                    ByteArrayInputStream bais = new ByteArrayInputStream(by);
                    GZIPInputStream gzPack = new GZIPInputStream(bais);
            
                    String convString = new String(FileUtil.getContent(gzPack, true), "UTF-8");
                    
                    // only real resource names allowed
                    sechash.add(ResourceUtil.getResourceAsStream(convString));
                    listClasses[i] = convString;
                }
                catch (Exception e)
                {
                    // If an entry does not decode as hex plus gzip, it is used as a resource name
                    // as it stands. If hashing that also fails, the whole check fails.
                    try
                    {
                        sechash.add(ResourceUtil.getResourceAsStream(sString));
                    }
                    catch (Exception e2)
                    {
                        throw new Exception();
                    }
                }
            }
            
            // The hash covers the resource contents in list order, so changing, adding, removing
            // or reordering any listed resource changes the digest and ends in "License
            // violated!".
            if (!CharDecoding.s().equals(sechash.getHash()))
            {
                throw new Exception();
            }
            
            // Security Check #2 - class listing
            Exception exc = new Exception();
            // Frame 0 is this method, so stes[0] names the class that declares createInboundRoot.
            // When that class is SecurityChecks, frame 1 is used instead, which is why at least
            // two frames are required.
            StackTraceElement[] stes = exc.getStackTrace();
            
            if (stes == null || stes.length < 2)
            {
                throw exc;
            }
            
            String sClassName = stes[0].getClassName();
            
            if ("com.obnodor.rad.server.http.rest.SecurityChecks".equals(sClassName))
            {
                sClassName = stes[1].getClassName();
            }
            
            // The class name is turned into a resource path. For example,
            // "com.obnodor.rad.server.http.rest.MobileApplicationAdapter" becomes
            // "/com/obnodor/rad/server/http/rest/MobileApplicationAdapter.class", which must equal
            // one of the decoded list entries exactly.
            if (ArrayUtil.indexOf(listClasses, "/" + sClassName.replace(".", "/") + ".class") < 0)
            {
                throw exc;
            }
        }
        catch (Throwable th)
        {
            // Unlike getSessionHandler(), the cause's message is not appended, so every failure of
            // either check looks the same to the caller.
            SecurityException se = new SecurityException("License violated!");
            se.setStackTrace(new StackTraceElement[0]);
            
            throw se;
        }
        
        return super.createInboundRoot();
    }
    
    
    @Override
    public ISessionHandler getSessionHandler()
    {
        if (!bInit)
        {
            try
            {
                //check current path
                File fileLicense = new File(new File("").getAbsoluteFile(), "molicense.xml");

                // The license search order matches LicenseAccess.reload(): working directory,
                // first visible application, server zone, user home, environment variable, then
                // system properties. Any change to the search must be made in both places, or the
                // two classes will accept different files.
                if (!fileLicense.exists())
                {
                    List<String> listApps = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
                    
                    if (listApps.size() > 0)
                    {
                        try
                        {
                            ApplicationZone appZone = Configuration.getApplicationZone(listApps.get(0));
                            
                            fileLicense = new File(appZone.getDirectory(), "molicense.xml");
                        }
                        catch (Exception e)
                        {
                            //should never happen…
                        }
                    }
                }
                
                if (!fileLicense.exists())
                {
                    //serverside license
                    ServerZone serverZone = Configuration.getServerZone();
                    fileLicense = new File(serverZone.getDirectory(), "molicense.xml");
                }
                
                if (!fileLicense.exists())
                {
                    //by user license
                    fileLicense = new File(System.getProperty("user.home"), "/mobilesrv/license.xml");
                }
                
                if (!fileLicense.exists())
                {
                    String sLicensePathArgument = System.getenv("mobilesrv_license");
                    
                    // The environment variable wins over the system property. The
                    // mobilesrv_license_init property is read only when mobilesrv_license names a
                    // missing file.
                    if (sLicensePathArgument != null)
                    {
                        //by environment variable
                        fileLicense = new File(sLicensePathArgument);
                    }
                    else
                    {
                        //by system property
                        sLicensePathArgument = System.getProperty("mobilesrv_license");
                        
                        if (sLicensePathArgument != null)
                        {
                            fileLicense = new File(sLicensePathArgument);
                            
                            if (!fileLicense.exists())
                            {
                                sLicensePathArgument = System.getProperty("mobilesrv_license_init");
                                
                                if (sLicensePathArgument != null)
                                {
                                    fileLicense = new File(sLicensePathArgument);
                                }
                            }
                        }
                    }
                }

                XmlWorker worker = null;
                XmlNode xmnLicense = null;
                
                // If no molicense.xml location exists, the legacy license.xml is looked up in the
                // same three places. A match containing an embedded "molicense" entry is unpacked
                // into a standalone document.
                if (!fileLicense.exists())
                {
                    //old conf by license.xml
                    //check current path
                    File fileOldLicense = new File(new File("").getAbsoluteFile(), "license.xml");
        
                    if (!fileOldLicense.exists())
                    {
                        List<String> listApps = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
                        
                        if (listApps.size() > 0)
                        {
                            try
                            {
                                ApplicationZone appZone = Configuration.getApplicationZone(listApps.get(0));
                                
                                fileOldLicense = new File(appZone.getDirectory(), "license.xml");
                            }
                            catch (Exception e)
                            {
                                //should never happen…
                            }
                        }
                    }
                    
                    if (!fileOldLicense.exists())
                    {
                        //serverside license
                        ServerZone serverZone = Configuration.getServerZone();
                        fileOldLicense = new File(serverZone.getDirectory(), "license.xml");
                    }
                    
                    if (fileOldLicense.exists())
                    {
                        //old license in zone or together with server.xml
                        worker = new XmlWorker();
                        worker.setAutomaticDecrypt(true);
                        xmnLicense = worker.read(fileOldLicense);
                        
                        // try to extract "embedded"
                        if (xmnLicense.getNode("/license/embedded") != null)
                        {
                            XmlNode xmnEmbedded = xmnLicense.getNode("/license/embedded");
                            
                            if (xmnEmbedded != null)
                            {
                                int iPos = xmnEmbedded.indexOf("/license/name", "molicense");
                                
                                if (iPos >= 0)
                                {
                                    XmlNode xmnLicenseNew = XmlNode.createXmlDeclaration();
                                    xmnLicenseNew.add((XmlNode)xmnLicense.getNode("/license/embedded/license(" + iPos + ")").clone());
                                    
                                    xmnLicenseNew.removeNode("/license/name");
                                    xmnLicenseNew.removeNode("/license/label");
                                    
                                    xmnLicense = xmnLicenseNew;
                                    
                                    // make fileLicense.exists() happy!
                                    fileLicense = fileOldLicense;
                                }
                            }
                        }
                    }
                }
                    
                // The bundled resource is hex text of gzip-compressed XML. Using it leaves
                // fileLicense null, so the final setInformation() call stores nothing for this
                // source.
                if (!fileLicense.exists())
                {
                    // No Configuration file found. Try embedded license

                    InputStream isEmbeddedLicense = ResourceUtil.getResourceAsStream("/embedded/mol.txt");
                    
                    if (isEmbeddedLicense != null)
                    {
                        try
                        {
                            String convStringHex = new String(FileUtil.getContent(isEmbeddedLicense));
        
                            byte[] by = CodecUtil.decodeHexAsBytes(convStringHex);
                            
                            ByteArrayInputStream bais = new ByteArrayInputStream(by);
                            GZIPInputStream gzPack = new GZIPInputStream(bais);
                            
                            worker = new XmlWorker();
                            worker.setAutomaticDecrypt(true);
                            xmnLicense = worker.read(gzPack);
                            
                            fileLicense = null;
                        }
                        finally
                        {
                            try
                            {
                                isEmbeddedLicense.close();
                            }
                            catch (Throwable th)
                            {
                                //nothing to do
                            }
                        }
                    }
                    else
                    {
                        throw new Exception("1");
                    }
                }
                
                if (xmnLicense == null)
                {
                    worker = new XmlWorker();
                    worker.setAutomaticDecrypt(true);
                    xmnLicense = worker.read(fileLicense);
                    
                    XmlNode xmnEmbedded = xmnLicense.getNode("/license/embedded");
                    
                    if (xmnEmbedded != null)
                    {
                        // create license xml
                        int iPos = xmnEmbedded.indexOf("/license/name", "molicense");
                        
                        if (iPos >= 0)
                        {
                            XmlNode xmnLicenseNew = XmlNode.createXmlDeclaration();
                            xmnLicenseNew.add((XmlNode)xmnLicense.getNode("/license/embedded/license(" + iPos + ")").clone());
                            
                            xmnLicenseNew.removeNode("/license/name");
                            xmnLicenseNew.removeNode("/license/label");
                            
                            xmnLicense = xmnLicenseNew;
                        }
                    }
                }

                // The Base64 data payload must deserialize to a String. Its decoded XML
                // /information node must serialize identically to the plain node, otherwise the
                // error message is "2".
                byte[] data = Base64.decodeBase64(xmnLicense.getNode("/license/data").getValue());
                
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
        
                DataInputStream dis = new DataInputStream(bais);
                
                Object obj = new UniversalSerializer().read(dis);
                
                // check content
                String sLicense = LicenseAccess.decode((String)obj);
                
                XmlNode xmnInformation = worker.read(new ByteArrayInputStream(sLicense.getBytes("UTF-8"))).getNode("/information");
                XmlNode xmnCurrentInformation = xmnLicense.getNode("/license/information");
        
                if (!xmnInformation.toString().equals(xmnCurrentInformation.toString()))
                {
                    throw new Exception("2");
                }
                
                // version check of mobileserver
                String sVersion = xmnInformation.getNodeValue("/version");
                
                // The license's comma-separated version patterns are tested against the fixed
                // "1.0" through StringUtil.like; if none matches, an exception with no message is
                // thrown.
                String sCurrentVersion = "1.0";

                List<String> listVers = StringUtil.separateList(sVersion, ",", true);
                
                boolean bVersionOK = false;
                int iSize = listVers.size();
                for (int i = 0; i < iSize && !bVersionOK; i++)
                {
                    bVersionOK = StringUtil.like(sCurrentVersion, listVers.get(i));
                }
                
                if (!bVersionOK)
                {
                    throw new Exception();
                }
                
                // The information goes to the shared LicenseAccess instance, so features checked
                // elsewhere reflect this validation. That call is ignored if a license is already
                // stored there.
                LicenseAccess.getInstance().setInformation(fileLicense, xmnInformation);
            }
            catch (Throwable pTh)
            {
                // The cause's message, such as "1" or "2", is appended in parentheses, and the
                // stack trace is cleared before rethrowing. bInit stays false, so the next call
                // runs the whole search again.
                SecurityException se = new SecurityException("Invalid license!" + ((pTh.getMessage() != null && pTh.getMessage().length() > 0) ? " (" + pTh.getMessage() + ")" : ""));
                se.setStackTrace(new StackTraceElement[0]);
                
                throw se;
            }
            bInit = true;
        }
        
        return super.getSessionHandler();
    }
    
}
