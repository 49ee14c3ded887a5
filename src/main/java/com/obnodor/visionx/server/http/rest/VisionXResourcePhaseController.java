/*
 * Validates a license when constructed and later controls launches by resource phase. The
 * constructor finds license.xml in the visionx zone directory, with fallbacks to the user home and
 * an environment variable. It reads the file with automatic decryption, decodes its serialized
 * data block and requires the result to equal the plain information node. It then matches the
 * built-in version and build type against the listed patterns, and for the desktop build checks
 * where the servlet, Tomcat and Session classes are loaded from. Any failure becomes a
 * LicenseException, so no instance exists without passing every check. resourcePhaseChanged then
 * sets a per-application class loader, rejects launches of non-VisionX names and hides the exit
 * menu entry.
 */
package com.obnodor.visionx.server.http.rest;

import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.event.CommandEvent;
import com.obnodor.rad.server.http.rest.event.IResourcePhaseController;
import com.obnodor.rad.server.http.rest.event.LaunchParameterEvent;
import com.obnodor.rad.server.http.rest.event.LauncherEvent;
import com.obnodor.rad.server.http.rest.event.ResourcePhaseEvent;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.LaunchCommand;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.LicenseException;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.http.UIUtil;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * The {@link VisionXResourcePhaseController} validates the license and sets the class loader
 * of the launched application.
 */
public class VisionXResourcePhaseController implements IResourcePhaseController
{

    /**
     * Every check runs in one try block, and any Throwable, including the bare Exceptions used as
     * failure signals, is replaced by one LicenseException, so callers cannot tell which check
     * failed.
     */
    public VisionXResourcePhaseController()
    {
        try
        {
            //check if there is a license file in the visionx zone
            ApplicationZone zone = Configuration.getApplicationZone("visionx");
            
            File fLicenseFile = new File(zone.getDirectory(), "license.xml");
            
            // A fresh exception is created to read the class name of the top frame of the current
            // stack.
            Exception e = new Exception();
            StackTraceElement[] stack = e.getStackTrace();
            
            if (stack == null || stack.length < 2)
            {
                throw e;
            }
            
            // The fallback locations are tried only when the top frame's class is not
            // com.obnodor.visionx.SecurityChecks; otherwise only the zone file counts.
            if (!"com.obnodor.visionx.SecurityChecks".equals(stack[0].getClassName()))
            {
                if (!fLicenseFile.exists())
                {
                    //try default location
                    fLicenseFile = new File(System.getProperty("user.home"),  "/visionx/license.xml");
                }
                
                if (!fLicenseFile.exists())
                {
                    //user wants to override the license file?
                    String licenseFile = System.getenv("visionx_license");
                    
                    if (licenseFile != null)
                    {
                        fLicenseFile = new File(licenseFile);
                    }
                }
            }
            if (!fLicenseFile.exists())
            {
                throw new Exception();
            }
            
            XmlWorker worker = new XmlWorker();
            worker.setAutomaticDecrypt(true);
            XmlNode node = worker.read(fLicenseFile);
            
            // The data node holds Base64 text of a value written by UniversalSerializer, which is
            // read back as a String and passed through AppManager.decode.
            byte[] bBytes = Base64.decodeBase64(node.getNode("/license/data").getValue());
            String data = (String)new UniversalSerializer().read(new DataInputStream(new ByteArrayInputStream(bBytes)));
            data = com.obnodor.visionx.server.AppManager.decode(data);
            
            XmlNode information = worker.read(new ByteArrayInputStream(data.getBytes("UTF-8"))).getNode("/information");
            XmlNode embedded = node.getNode("/license/information");
            
            // The decoded information must equal the plain /license/information node in string
            // form, so changing only the plain node makes the check fail.
            if (!information.toString().equals(embedded.toString()))
            {
                throw new Exception();
            }
            
            String sVersions = information.getNodeValue("/version");
            String sTypes = information.getNodeValue("/type");
            
            // The running version and build type that the license lists must cover.
            String sCurrentVersion = "6.0.351";
            String sCurrentBuild = "Desktop";
            
            boolean bStop = false;
            
            // Versions are comma-separated, and each entry is a pattern for StringUtil.like; the
            // loop stops at the first match.
            List<String> pVersions = StringUtil.separateList(sVersions, ",", true); 
            
            for (int i = 0, cnt = pVersions.size(); i < cnt && !bStop; i++)
            {
                bStop = StringUtil.like(sCurrentVersion, pVersions.get(i));
            }
            
            if (!bStop)
            {
                //version is not in range
                throw new Exception();
            }
            
            List<String> pTypes = StringUtil.separateList(sTypes, ",", true);
            
            bStop = false;
            
            for (int i = 0, cnt = pTypes.size(); i < cnt && !bStop; i++)
            {
                // Types match case-insensitively because both sides are lowercased.
                bStop = StringUtil.like(sCurrentBuild.toLowerCase(), pTypes.get(i).toLowerCase());
            }
            
            if (!bStop)
            {
                //type is not allowed
                throw new Exception();
            }
            
            // Only the Desktop build runs the class-location checks.
            if ("Desktop".equalsIgnoreCase(sCurrentBuild))
            {
                String sServletLocation = ResourceUtil.getLocationForClass("/javax/servlet/http/HttpServlet.class");
                
                if (sServletLocation == null)
                {
                    throw new Exception();
                }
                
                String sTomcatLocation = ResourceUtil.getLocationForClass("/org/apache/catalina/startup/Tomcat.class");
                
                if (sTomcatLocation == null)
                {
                    throw new Exception();
                }
                
                String sSessionLocation = ResourceUtil.getLocationForClass("/com/obnodor/visionx/Session.class");
                
                if (sSessionLocation == null)
                {
                    throw new Exception();
                }
                
                // Session.class must come from the same directory as HttpServlet.class, as
                // FileUtil.getDirectory reports it.
                if (!FileUtil.getDirectory(sSessionLocation).equals(FileUtil.getDirectory(sServletLocation)))
                {
                    throw new Exception();
                }
            }
            
            // The file, the information node and the embedded node reach LicenseAccess only after
            // every check above has passed.
            LicenseAccess.getInstance().setInformation(fLicenseFile, information, node.getNode("/license/embedded"));
        }
        catch (Throwable th)
        {
            throw new LicenseException("Invalid license!");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void resourcePhaseChanged(ResourcePhaseEvent pEvent)
    {
        switch (pEvent.getPhase())
        {
            // Before the UI is built, applications other than VisionX itself get their own class
            // loader on the current thread.
            case ResourcePhaseEvent.PHASE_BEFORE_UI :
            {
                MobileLauncher launcher = ((LauncherEvent)pEvent).getLauncher();
                
                if (launcher != null)
                {
                    String name = UIUtil.getApplicationName(launcher);
                    
                    if (!AppManager.isVisionX(name))
                    {
                        // getResourceClassLoader would return null for VisionX names, but the
                        // check above excludes them here.
                        ClassLoader classloader = getResourceClassLoader(name);

                        //set the classloader for this thread
                        Thread.currentThread().setContextClassLoader(classloader);
                        // Both the thread context loader and ResourceUtil's thread loader are set,
                        // so lookups through either one use the application's loader.
                        ResourceUtil.setThreadClassLoader(classloader);
                    }
                }
                break;
            }
            case ResourcePhaseEvent.PHASE_BEFORE_UPDATE_UI :
            {
                //only VisionX applications may be launched
                AbstractCommand cmd = ((CommandEvent)pEvent).getCommand();
                
                if (cmd instanceof LaunchCommand)
                {
                    String name = ((LaunchCommand)cmd).getApplicationName();
                    
                    // An empty name counts as "visionx", which passes the check below.
                    if (StringUtil.isEmpty(name))
                    {
                        name = "visionx";
                    }
                    
                    if (!AppManager.isVisionX(name))
                    {
                        // Launch commands for names that AppManager does not report as VisionX are
                        // rejected; other command types pass unchecked.
                        throw new SecurityException("Invalid application name!");
                    }
                }
                break;
            }
            //disable button "exit" of web apps
            case ResourcePhaseEvent.PHASE_INIT_LAUNCHER :
            {
                ((LaunchParameterEvent)pEvent).getParameter().put("Application.Menu.exit.visible", "false");
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public ClassLoader getResourceClassLoader(String applicationName)
    {
        // VisionX applications get null, while every other application gets its AppManager's
        // client-server class loader.
        if (AppManager.isVisionX(applicationName))
        {
            return null;
        }
        
        AppManager app = AppManager.getInstance(applicationName);
        return app.getClientServerClassLoader();
    }
    
}
