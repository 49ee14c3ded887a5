/*
 * Database security manager that puts a license check in front of the normal database
 * authentication and gives configuration sessions a fixed, minimal access list. On the first
 * non-configuration login, validateAuthentication finds a license.xml, decodes and cross-checks
 * its payload, matches it against the built-in version and type, checks where some runtime classes
 * were loaded from and hands the result to LicenseAccess; initialized records success so later
 * logins skip this. Every login then runs the LicenseAccess trial, update and client checks, the
 * migration check and finally the inherited credential check. The instance methods are
 * synchronized, so one instance handles one of these calls at a time.
 */
package com.obnodor.visionx.server.security;

import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.rad.server.security.IAccessController;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.ChangeLicenseException;
import com.obnodor.visionx.License;
import com.obnodor.visionx.LicenseException;
import com.obnodor.visionx.LicenseSetupException;
import com.obnodor.visionx.SetupException;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.migration.DBMigrationManager;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.List;

import jvx.rad.server.ISession;

import org.apache.commons.codec.binary.Base64;

/**
 * The specialization of the DB security manager for VisionX. The license is validated before the
 * authentication and configuration sessions get a restricted access.
 */
public class VisionXDBSecurityManager extends DBSecurityManager
{

    /** the class names that are allowed for the configuration session. */
    static String[] setupClassNames;

    /**
     * Runs once when the class is loaded; ConfigurationAccessController reads the result. Any
     * Throwable while loading the Setup class leaves a one-element array holding only License's
     * name.
     */
    static
    {
        // the setup class is only allowed if it is available
        try
        {
            Class.forName("com.obnodor.visionx.Setup");
            setupClassNames = new String[] {"com.obnodor.visionx.Setup", License.class.getName()};
        }
        catch (Throwable e)
        {
            setupClassNames = new String[] {License.class.getName()};
        }
    }

    /** <code>true</code> if the application was already validated.*/
    private boolean initialized = false;

    /**
     * Validates the VisionX license and if not done, checks for updates on the VisionX application.
     * @param pSession the current session
     * @throws Exception if the validation failed
     */
    public synchronized void validateAuthentication(ISession pSession) throws Exception
    {
        // Configuration sessions skip license, migration and credential checks;
        // isConfigurationSession throws for an unrecognized key, so such a session never passes
        // this line.
        if (!isConfigurationSession(pSession))
        {
            // Only the first successful login reads the license file; a RuntimeException in the
            // client checks below clears the flag again.
            if (!initialized)
            {
                // When AppManager reports VisionX as not valid, this branch always ends in an
                // exception, even after a successful read, so initialized stays false.
                if (!AppManager.isVisionXValid())
                {
                    // Validate license file, if not valid consider VisionX Setup
                    try
                    {
                        // Two nested tries: the inner turns any Throwable into LicenseException,
                        // and the outer turns that into LicenseSetupException, which is the only
                        // license error this branch reports.
                        try
                        {
                            // First candidate: license.xml in the directory of the "visionx"
                            // application zone.
                            ApplicationZone zone = Configuration.getApplicationZone("visionx");
                            
                            File licenseFile = new File(zone.getDirectory(), "license.xml");
    
                            // Created only to inspect the call stack; element 0 is the frame of
                            // this method, so its class name tells which class the running code
                            // belongs to.
                            Exception exception = new Exception();
                            StackTraceElement[] ste = exception.getStackTrace();

                            // A missing or too short stack trace counts as a failed check and ends
                            // as an invalid license.
                            if (ste == null || ste.length < 2)
                            {
                                throw exception;
                            }
                            else
                            {
                                // The fallback locations are searched only when that first frame's
                                // class is not SecurityChecks.
                                if (!"com.obnodor.visionx.SecurityChecks".equals(ste[0].getClassName()))
                                {
                                    // search for global VisionX installation
                                    if (!licenseFile.exists())
                                    {
                                        // Second candidate, used only when the zone file is
                                        // missing.
                                        licenseFile = new File(System.getProperty("user.home"), "/visionx/license.xml");
                                    }
                                    
                                    if (!licenseFile.exists())
                                    {
                                        // Third candidate, a path from the visionx_license
                                        // environment variable; if it is unset, the missing home
                                        // file stays the candidate and fails below.
                                        String license = System.getenv("visionx_license");
                                        
                                        if (license != null)
                                        {
                                            licenseFile = new File(license);
                                        }
                                    }
                                }
                            }
                            
                            // Whichever candidate was chosen must exist.
                            if (!licenseFile.exists())
                            {
                                throw new Exception();
                            }
                            
                            XmlWorker worker = new XmlWorker();
                            // Lets the worker decrypt encrypted parts of the file while reading
                            // it.
                            worker.setAutomaticDecrypt(true);
                
                            XmlNode root = worker.read(licenseFile);
                    
                            // The /license/data node is Base64 text whose bytes hold one
                            // serialized string; AppManager.decode turns that string into an XML
                            // document.
                            byte[] data = Base64.decodeBase64(root.getNode("/license/data").getValue());
                            UniversalSerializer serial = new UniversalSerializer();
                    
                            String info = AppManager.decode((String)serial.read(new DataInputStream(new ByteArrayInputStream(data))));
                            
                            // The decoded text is parsed as UTF-8, and its /information node is
                            // compared below with the readable /license/information node of the
                            // file.
                            XmlNode dataroot = worker.read(new ByteArrayInputStream(info.getBytes("UTF-8"))).getNode("/information");
                            XmlNode extraroot = root.getNode("/license/information");
                            
                            // The two must be identical in their string form, so changing the
                            // readable copy alone makes the license invalid.
                            if (!dataroot.toString().equals(extraroot.toString()))
                            {
                                throw new Exception();
                            }
    
                            // validate version
                            String version = dataroot.getNodeValue("/version");
                            String type = dataroot.getNodeValue("/type");
                            String realVersion = "6.0.351";
                            String realType = "Desktop";
                    
                            boolean match = false;
                    
                            // The license's version list is split at commas and each entry is
                            // compared with the running version through StringUtil.like; the loop
                            // stops at the first match, so for "6.0.100,6.0.351" the second entry
                            // is the one that matches.
                            List versions = StringUtil.separateList(version, ",", true);
                    
                            for (int i = 0, cnt = versions.size(); i < cnt && !match; i++)
                            {
                                match = StringUtil.like(realVersion, (String)versions.get(i));
                            }
                    
                            if (!match)
                            {
                                throw new Exception();
                            }
                    
                            // validate type
                            match = false;
                            List types = StringUtil.separateList(type, ",", true);
                    
                            for (int i = 0, cnt = types.size(); i < cnt && !match; i++)
                            {
                                // Both sides are lowercased, so a license type such as "desktop"
                                // matches Desktop.
                                match = StringUtil.like(realType.toLowerCase(), ((String)types.get(i)).toLowerCase());
                            }
                    
                            if (!match)
                            {
                                throw new Exception();
                            }
                    
                            // extra Tomcat validation
                            if ("Desktop".equalsIgnoreCase(realType))
                            {
                                // realType is always Desktop here, so these checks always run;
                                // HttpServlet, Tomcat and the Session class must all be found as
                                // resources.
                                String servletLoc = ResourceUtil.getLocationForClass("/javax/servlet/http/HttpServlet.class");
                                
                                if (servletLoc == null)
                                {
                                    throw new Exception();
                                }
                    
                                String tomcatLoc = ResourceUtil.getLocationForClass("/org/apache/catalina/startup/Tomcat.class");
                                
                                if (tomcatLoc == null)
                                {
                                    throw new Exception();
                                }
                                
                                String lcoLoc = ResourceUtil.getLocationForClass("/com/obnodor/visionx/Session.class");
                                
                                if (lcoLoc == null)
                                {
                                    throw new Exception();
                                }
                                else
                                {
                                    // The Session class must have been loaded from the same
                                    // directory as the servlet class.
                                    if (!FileUtil.getDirectory(lcoLoc).equals(FileUtil.getDirectory(servletLoc)))
                                    {
                                        throw new Exception();
                                    }
                                }
                            }
                    
                            // Reached only after every check has passed.
                            LicenseAccess.getInstance().setInformation(licenseFile, dataroot, root.getNode("/license/embedded"));
                        }
                        catch (Throwable e)
                        {
                            // any failure means an invalid license
                            throw new LicenseException("Invalid license!");
                        }
                    }
                    catch (LicenseException e)
                    {
                        // an invalid license requires the setup
                        throw new LicenseSetupException("Setup VisionX!");
                    }

                    // Reached only after a successful read.
                    throw new SetupException("Setup VisionX!");
                }
                else
                {
                    // Repeats the license checks above for a VisionX that AppManager reports as
                    // valid; a change to one copy has to be made in both. Here a failure surfaces
                    // as a LicenseException carrying the setup message.
                    try
                    {
                        try
                        {
                            ApplicationZone zone = Configuration.getApplicationZone("visionx");
                            
                            File licenseFile = new File(zone.getDirectory(), "license.xml");
    
                            Exception exception = new Exception();
                            StackTraceElement[] ste = exception.getStackTrace();

                            if (ste == null || ste.length < 2)
                            {
                                throw exception;
                            }
                            else
                            {
                                // Same rule as above: the fallback locations are searched only
                                // when the first frame's class is not SecurityChecks.
                                if (!"com.obnodor.visionx.SecurityChecks".equals(ste[0].getClassName()))
                                {
                                    // search for global VisionX installation
                                    if (!licenseFile.exists())
                                    {
                                        licenseFile = new File(System.getProperty("user.home"), "/visionx/license.xml");
                                    }
                                    
                                    if (!licenseFile.exists())
                                    {
                                        String license = System.getenv("visionx_license");
                                        
                                        if (license != null)
                                        {
                                            licenseFile = new File(license);
                                        }
                                    }
                                }
                            }
                            
                            if (!licenseFile.exists())
                            {
                                throw new Exception();
                            }
                            
                            XmlWorker worker = new XmlWorker();
                            worker.setAutomaticDecrypt(true);
                
                            XmlNode root = worker.read(licenseFile);
                    
                            byte[] data = Base64.decodeBase64(root.getNode("/license/data").getValue());
                            UniversalSerializer serial = new UniversalSerializer();
                    
                            String info = AppManager.decode((String)serial.read(new DataInputStream(new ByteArrayInputStream(data))));
                            
                            XmlNode dataroot = worker.read(new ByteArrayInputStream(info.getBytes("UTF-8"))).getNode("/information");
                            XmlNode extraroot = root.getNode("/license/information");
                            
                            // As above, the decoded and the readable information nodes must be
                            // identical.
                            if (!dataroot.toString().equals(extraroot.toString()))
                            {
                                throw new Exception();
                            }
    
                            // validate version
                            String version = dataroot.getNodeValue("/version");
                            String type = dataroot.getNodeValue("/type");
                            String realVersion = "6.0.351";
                            String realType = "Desktop";
                    
                            boolean match = false;
                    
                            List versions = StringUtil.separateList(version, ",", true);
                    
                            for (int i = 0, cnt = versions.size(); i < cnt && !match; i++)
                            {
                                match = StringUtil.like(realVersion, (String)versions.get(i));
                            }
                    
                            if (!match)
                            {
                                throw new Exception();
                            }
                    
                            // validate type
                            match = false;
                            List types = StringUtil.separateList(type, ",", true);
                    
                            for (int i = 0, cnt = types.size(); i < cnt && !match; i++)
                            {
                                match = StringUtil.like(realType.toLowerCase(), ((String)types.get(i)).toLowerCase());
                            }
                    
                            if (!match)
                            {
                                throw new Exception();
                            }
                    
                            // extra Tomcat validation
                            if ("Desktop".equalsIgnoreCase(realType))
                            {
                                String servletLoc = ResourceUtil.getLocationForClass("/javax/servlet/http/HttpServlet.class");
                                
                                if (servletLoc == null)
                                {
                                    throw new Exception();
                                }
                    
                                String tomcatLoc = ResourceUtil.getLocationForClass("/org/apache/catalina/startup/Tomcat.class");
                                
                                if (tomcatLoc == null)
                                {
                                    throw new Exception();
                                }
                                
                                String lcoLoc = ResourceUtil.getLocationForClass("/com/obnodor/visionx/Session.class");
                                
                                if (lcoLoc == null)
                                {
                                    throw new Exception();
                                }
                                else
                                {
                                    if (!FileUtil.getDirectory(lcoLoc).equals(FileUtil.getDirectory(servletLoc)))
                                    {
                                        throw new Exception();
                                    }
                                }
                            }
                    
                            // A successful read here falls through to set initialized.
                            LicenseAccess.getInstance().setInformation(licenseFile, dataroot, root.getNode("/license/embedded"));
                        }
                        catch (Throwable e)
                        {
                            // any failure means an invalid license
                            throw new LicenseException("Invalid license!");
                        }
                    }
                    catch (LicenseException e1)
                    {
                        throw new LicenseException("Setup VisionX!");
                    }
                }
                
                // Reached only from the valid branch, since the other always throws.
                initialized = true;
            }
            
            // Runs on every non-configuration login, not only the first.
            LicenseAccess lic = LicenseAccess.getInstance();

            try
            {
                // Check license if not done yet
                lic.checkTrial();

                // Check license if not done yet
                lic.updateLicense();

                // logout calls logoutClient for the same kind of sessions.
                lic.loginClient(pSession);
            }
            catch (RuntimeException e)
            {
                // Clearing the flag makes the next login read and validate the license file again.
                initialized = false;

                throw e;
            }

            // Connects and perform necessary upgrades on the application
            DBMigrationManager.checkVisionX(this, pSession);

            // Credentials are checked last, after the license and migration steps.
            super.validateAuthentication(pSession);
        }
    }

	/**
     * {@inheritDoc}
     */
    public synchronized void changePassword(ISession pSession) throws Exception
    {
        if (!isConfigurationSession(pSession))
        {
            super.changePassword(pSession);
        }
        else
        {
            // Configuration sessions cannot change passwords.
            throw new UnsupportedOperationException("Not supported!");
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void logout(ISession pSession)
    {
        if (!isConfigurationSession(pSession))
        {
            // Configuration sessions skip this release and the base logout, just as
            // validateAuthentication never logs them in.
            LicenseAccess.getInstance().logoutClient();

            super.logout(pSession);
        }
    }

	/**
     * {@inheritDoc}
     */
	public synchronized IAccessController getAccessController(ISession pSession) throws Exception
	{
	    if (isConfigurationSession(pSession))
	    {
	        // Limits configuration sessions to setupClassNames.
	        return new ConfigurationAccessController(this);
	    }
	    else
	    {
	        return super.getAccessController(pSession);
	    }
	}

    /**
     * Checks if the current session is a special configuration session.
     * @param pSession the session
     * @return <code>true</code> if this session is used for configuration
     * @throws SecurityException if the security key is not valid
     */
    public static boolean isConfigurationSession(ISession pSession)
    {
        // Without this property the session is an ordinary one and the method returns false at the
        // end.
        Object key = pSession.getProperty("client.configuration");
        
        if (key != null)
        {
            Object check = ObjectCache.get(key);
            
            // Fast path: the whole key is already cached as TRUE; any other cached value goes
            // straight to rejection.
            if (check != null && check instanceof Boolean && Boolean.TRUE.equals(check))
            {
                return true;
            }
            else if (check == null)
            {
                // Only when nothing is cached for the whole key is it split at its last colon: for
                // "abc:xyz" the index is 3, the prefix "abc" and the suffix "xyz"; index > 0
                // rejects keys with no colon or a leading one, such as ":xyz".
                String extend = key.toString();
                
                int index = extend.lastIndexOf(":");
                
                if (index > 0)
                {
                    // A prefix accepted earlier and still cached passes whatever its suffix.
                    check = ObjectCache.get(extend.substring(0, index));
                    
                    if (check != null && check instanceof Boolean && Boolean.TRUE.equals(check))
                    {
                        return true;
                    }
                    else if (check == null)
                    {
                        // With nothing cached for the prefix, the suffix must equal a value built
                        // from the first 13 characters of ChangeLicenseException's simple name,
                        // the product name and the version text.
                        if ((ChangeLicenseException.class.getSimpleName().substring(0, 13) + "$" + "VisionX" + "-" + "6.0.351").equals(extend.substring(index + 1)))
                        {
                            // Caches the prefix for 1,800,000 ms (30 minutes), so later keys with
                            // the same prefix pass at the lookup above.
                            ObjectCache.put(extend.substring(0, index), Boolean.TRUE, 1800000L);
                            
                            return true;
                        }
                    }
                }
            }
            
            // Every other outcome, such as a cached value other than TRUE, a wrong suffix or a key
            // without a usable colon, clears the property before throwing, so the session no
            // longer carries the rejected key.
            pSession.setProperty("client.configuration", null);
            
            throw new SecurityException("Invalid key");
        }
        
        return false;
    }
}
