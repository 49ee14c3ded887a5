/*
 * Loads license information into a lazily created singleton and answers questions about it:
 * identifier, company, version, creation date and which features are enabled. reload() searches
 * several locations for a license file, falls back to a bundled resource, and unpacks the license
 * node. It decodes the node's data payload with decode() and accepts the license only when the
 * decoded information equals the plain information in the file and one of its version patterns
 * matches "1.0". Accepted information is stored through setInformation(), and getFeatures() then
 * builds and caches a lower-cased feature list that hasFeature() and checkFeature() consult. Any
 * failure in reload() surfaces as a SecurityException with an empty stack trace.
 */
package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.ServerZone;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Class represents a security containment. It reads XML content and can verify, if a specific
 * feature be turned on or turned off.
 * 
 */
public final class LicenseAccess
{
    /** license instance */
    private static LicenseAccess license = null;

    /** file access */
    private File file = null;

    /** XML configuration */
    private XmlNode xmnInfo = null;

    /** names of all features being accessible */
    private ArrayUtil<String> auFeatures = null;

    /**
     * Constructs an instance of {@link LicenseAccess}.
     */
    private LicenseAccess()
    {
    }

    /**
     * Returns the shared instance of {@link LicenseAccess}.
     * 
     * @return an instance of {@link LicenseAccess}
     */
    public static final synchronized LicenseAccess getInstance()
    {
	// The method is synchronized, so concurrent first calls still create exactly one instance; the
	// constructor is private, so every caller shares this object.
	if (license == null)
	{
	    license = new LicenseAccess();
	}

	return license;
    }

    /**
     * Initializes the {@link LicenseAccess} with license information.
     * 
     * @param pFile the file to access
     * @param pXmlNode the xml node related to
     */
    public final synchronized void setInformation(File pFile, XmlNode pXmlNode)
    {
	// The first call with a non-null file and node wins: once xmnInfo is set, later calls are
	// ignored until reload() or delete() clears it. The node is cloned so later changes to the
	// caller's tree do not reach the stored license.
	if (xmnInfo == null && pFile != null && pXmlNode != null)
	{
	    file = pFile;
	    xmnInfo = (XmlNode)pXmlNode.clone();
	}
	else if (xmnInfo == null)
	{
	    // Reached only when nothing is stored yet and an argument is null; it clears any state and
	    // deletes the remembered file from disk if one is set.
	    delete();
	}
    }

    /**
     * Gets the identifier of the license information.
     * 
     * @return the identifier
     */
    public final String getIdentifier()
    {
	if (xmnInfo == null)
	{
	    return "undefined";
	}

	XmlNode xmnIdent = xmnInfo.getNode("/identifier");

	// Without an explicit identifier node, the identifier is derived from company plus creation.
	// For example, company "Alpha" and creation " 42 " give "Alpha 42 ", which trims to "Alpha
	// 42"; if either is missing or the trimmed result is empty, "undefined" is returned.
	if (xmnIdent == null)
	{
	    String val = xmnInfo.getNodeValue("/company");
	    String create = xmnInfo.getNodeValue("/creation");

	    if (val != null && create != null)
	    {
		val += create;

		val = val.trim();

		if (val.length() > 0)
		{
		    return val;
		}
	    }

	    return "undefined";
	}
	else
	{
	    return xmnIdent.getValue();
	}
    }

    /**
     * Gets the company of the license information.
     * 
     * @return the company
     */
    public final String getCompany()
    {
	// "undefined" is returned only when no license is loaded; with a license loaded, the raw node
	// value is returned as XmlNode supplies it.
	if (xmnInfo == null)
	{
	    return "undefined";
	}

	return xmnInfo.getNodeValue("/company");
    }

    /**
     * Gets the version of the license information.
     * 
     * @return the version
     */
    public final String getVersion()
    {
	if (xmnInfo == null)
	{
	    return "undefined";
	}

	return xmnInfo.getNodeValue("/version");
    }

    /**
     * Returns the creation of the license information.
     * 
     * @return the creation
     */
    public final String getCreation()
    {
	if (xmnInfo == null)
	{
	    return "undefined";
	}

	return xmnInfo.getNodeValue("/creation");
    }

    /**
     * Gets the list of all features.
     * 
     * @return the list of all features
     */
    private List<String> getFeatures()
    {
	// Builds the list once and caches it in auFeatures. If this runs before any license is stored,
	// an empty list is cached and stays in use until reload() or delete() resets the field.
	if (auFeatures == null)
	{
	    ArrayUtil<String> auFeats = new ArrayUtil<String>();

	    if (xmnInfo != null)
	    {
		XmlNode xmnFeatures = xmnInfo.getNode("/features");

		if (xmnFeatures != null)
		{
		    List<XmlNode> features = xmnFeatures.getNodes("/feature");

		    if (features != null)
		    {
			String val;
			for (XmlNode xmnFeature : features)
			{
			    // Names are stored lower-cased, so lookups must use lower-case names. An entry
			    // that ArrayUtil rejects with IllegalArgumentException is skipped instead of
			    // aborting the whole list.
			    val = xmnFeature.getValue();
			    try
			    {
				auFeats.add(val.toLowerCase());
			    }
			    catch (IllegalArgumentException iae)
			    {
				// ignore
			    }
			}
		    }
		}
	    }

	    auFeatures = auFeats;
	}

	return auFeatures;
    }

    /**
     * Checks if a feature is available.
     * 
     * @param pFeatureName name of the feature
     * @return <code>true</code> if the feature is available, <code>false</code> otherwise
     */
    public final boolean hasFeature(String pFeatureName)
    {
	// The argument is not lower-cased here, unlike in checkFeature(), so a mixed-case name never
	// matches the stored lower-case entries.
	return getFeatures().contains(pFeatureName);
    }

    /**
     * Checks if a feature is available and throws a {@link SecurityException} otherwise.
     * 
     * @param pFeatureName the name of the feature that shall be checked
     */
    public final void checkFeature(String pFeatureName)
    {
	String featureName;

	if (pFeatureName != null)
	{
	    // A null name is replaced by "<unknown>", which is never a stored feature, so a null
	    // argument always ends in the exception.
	    featureName = pFeatureName.toLowerCase();
	}
	else
	{
	    featureName = "<unknown>";
	}

	List<String> features = getFeatures();

	// An empty list (no license, or a license with no features) falls through to the exception, so
	// every check fails until a license with features is loaded.
	if (!features.isEmpty())
	{
	    if (features.contains(featureName))
	    {
		// allowed!
		return;
	    }
	}

	// The message uses the caller's original spelling, passed through formatInitCap, not the
	// lower-cased form used for the lookup.
	throw new SecurityException("Feature '" + StringUtil.formatInitCap(pFeatureName) + "' is not available!");
    }

    /**
     * Removes all information.
     */
    private void delete()
    {
	if (file != null)
	{
	    FileUtil.delete(file);
	    file = null;
	}

	xmnInfo = null;
	auFeatures = null;
    }

    /**
     * Reloads the license file and all features.
     */
    public final void reload()
    {
	// State is cleared first so that setInformation() at the end, which only accepts data while
	// xmnInfo is null, can store the newly read license.
	file = null;
        xmnInfo = null;
        auFeatures = null;
        
        try
        {
            //check current path
            File fileLicense = new File(new File("").getAbsoluteFile(), "molicense.xml");

            if (!fileLicense.exists())
            {
                // The directory of the first visible application is searched second. A failure to
                // resolve that zone is swallowed, so the search simply moves on to the server
                // zone.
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
            
            // The environment variable takes precedence over the system property.
            // mobilesrv_license_init is consulted only when mobilesrv_license is set but names a
            // file that does not exist.
            if (!fileLicense.exists())
            {
                String sLicensePathArgument = System.getenv("mobilesrv_license");
                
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
            
            // The legacy name license.xml is searched only after every molicense.xml location has
            // failed, in the same order: working directory, first visible application, server
            // zone.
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
                
            // Also reached when a legacy file existed but held no matching embedded license,
            // because fileLicense still points at a missing file in that case.
            if (!fileLicense.exists())
            {
                // No Configuration file found. Try embedded license

                InputStream isEmbeddedLicense = ResourceUtil.getResourceAsStream("/embedded/mol.txt");
                
                if (isEmbeddedLicense != null)
                {
                    try
                    {
                        // The resource holds hex text that decodes to gzip-compressed XML, so the
                        // bytes pass through hex decoding and then gunzip before the XML parser
                        // reads them.
                        String convStringHex = new String(FileUtil.getContent(isEmbeddedLicense));
    
                        byte[] by = CodecUtil.decodeHexAsBytes(convStringHex);
                        
                        ByteArrayInputStream bais = new ByteArrayInputStream(by);
                        GZIPInputStream gzPack = new GZIPInputStream(bais);
                        
                        worker = new XmlWorker();
                        worker.setAutomaticDecrypt(true);
                        xmnLicense = worker.read(gzPack);
                        
                        // With the file reference null, the final setInformation() call receives a
                        // null file and stores nothing, because it only accepts information when
                        // both arguments are non-null.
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
                    // The message "1" is the only detail that reaches the caller, as " (1)"
                    // appended to "Invalid license!".
                    throw new Exception("1");
                }
            }
            
            // A null node here means a standalone file was found but not yet read. Its embedded
            // section, if present, is unpacked the same way as for a legacy file.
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

            // The data node holds Base64 text. Its bytes are read by UniversalSerializer, which
            // must yield a String, because the cast on the next step fails otherwise and that
            // failure becomes an invalid-license error.
            byte[] data = Base64.decodeBase64(xmnLicense.getNode("/license/data").getValue());
            
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
    
            DataInputStream dis = new DataInputStream(bais);
            
            Object obj = new UniversalSerializer().read(dis);
            
            // check content
            String sLicense = LicenseAccess.decode((String)obj);
            
            // The worker from whichever branch parsed the license is reused here, so every path
            // above must have created one.
            XmlNode xmnInformation = worker.read(new ByteArrayInputStream(sLicense.getBytes("UTF-8"))).getNode("/information");
            XmlNode xmnCurrentInformation = xmnLicense.getNode("/license/information");
    
            // The decoded information must serialize exactly like the plain /license/information
            // node, so editing any visible value without regenerating the data payload makes the
            // license invalid with message "2".
            if (!xmnInformation.toString().equals(xmnCurrentInformation.toString()))
            {
                throw new Exception("2");
            }
            
            // version check of mobileserver
            String sVersion = xmnInformation.getNodeValue("/version");
            
            // The running version is fixed at "1.0". Each comma-separated entry of the license's
            // version node is compared with it through StringUtil.like, and the loop stops at the
            // first match.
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
                // An exception with no message gives the plain text "Invalid license!" with no
                // suffix.
                throw new Exception();
            }
            
            getInstance().setInformation(fileLicense, xmnInformation);
        }
        catch (Throwable pTh)
        {
            // Every failure, including parser and I/O errors, is rethrown as a SecurityException
            // that carries only the cause's message. The stack trace is emptied, so neither the
            // cause nor the call path travels with it.
            SecurityException se = new SecurityException("Invalid license!" + ((pTh.getMessage() != null && pTh.getMessage().length() > 0) ? " (" + pTh.getMessage() + ")" : ""));
            se.setStackTrace(new StackTraceElement[0]);
            
            throw se;
        }
    }
    
    
    /**
     * Decodes string data.
     * 
     * @param pData the input data
     * @return the decoded string
     */
    public static final String decode(String pData)
    {
        // use base64 to avoid binary incompatible problems (\n, \f and such strange stuff)
        byte[] by = Base64.decodeBase64(pData.getBytes());
        
        byte[] dest = new byte[by.length];
        
        byte[] byKey;
        
        try
        {
            // The key is the first 0x23 characters of the class name reported for this frame,
            // which is this class. Renaming this class or moving it to another package changes the
            // key, and a name shorter than 0x23 characters would make substring throw.
            byKey = new Exception().getStackTrace()[0].getClassName().substring(0, 0x23).getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return null;
        }
        
        // Output positions are filled out of order: input byte i goes to position keyIndex, XOR-ed
        // with the key byte at keyIndex modulo the key length. For a 40-byte input, bytes 0, 1, 2
        // and 3 go to positions 7, 36, 14 and 21 (36+29=65 wraps to (65+7)%29=14, and 14+29=43
        // wraps to 50%29=21). The first write goes to position 7, so the input must be at least 8
        // bytes long.
        int keyIndex = 0x7;
        
        int iLen = dest.length;
        for (int i = 0; i < iLen; i++)
        {
            dest[keyIndex] = (byte) (by[i] ^ byKey[keyIndex % byKey.length]);
            
            keyIndex += 0x1D;
            if (keyIndex >= dest.length)
            {
                keyIndex = (keyIndex + 0x7) % 0x1D;
            }
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(dest);
        
        DataInputStream is = null;
        try
        {
            is = new DataInputStream(new GZIPInputStream(bais));
            
            // The unscrambled bytes must form a gzip stream of UTF-8 text. An IOException, for
            // example from a malformed stream, yields null, and reload() then fails on the null
            // result.
            String sString = new String(FileUtil.getContent(is, true), "UTF-8");
            
            return sString;
        }
        catch (IOException e)
        {
            // no problem here. nothing happens. just stop.
        }
        
        return null;
    }    
}
