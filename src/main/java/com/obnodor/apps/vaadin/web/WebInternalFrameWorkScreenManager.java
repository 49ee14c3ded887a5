/*
 * Before the work-screen manager starts, init runs two checks. First it hashes a listed set of
 * class resources with SHA-256 and compares the result with an expected value, and it requires
 * that the class running the check is one of those resources. Only after that passes do super.init
 * and the container listener registration happen. It then finds a license XML from a chain of file
 * locations, an embedded resource or a whitelabel bundle. It checks the license's encoded data
 * block against its plain information block and a version pattern, then hands the result to
 * LicenseAccess. Every failure in either phase becomes a SecurityException with an empty stack
 * trace, and doConfigureContainer handles each opened container after registration.
 */
package com.obnodor.apps.vaadin.web;

import com.obnodor.apps.projx.InternalFrameWorkScreenManagerResponsive;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.LicenseAccess;
import com.obnodor.apps.vaadin.PanelWorkScreenManager;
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

import jvx.rad.application.IContent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.IInternalFrame;

import org.apache.apps.vaadin.commons.codec.CharDecoding;
import org.apache.commons.codec.binary.Base64;

/**
 * The class {@link WebInternalFrameWorkScreenManager} opens new {@link IInternalFrame} windows 
 * inside the internal work area and manages their layout.
 */
public class WebInternalFrameWorkScreenManager extends InternalFrameWorkScreenManagerResponsive {

    /**
     * Initializes the {@link WebInternalFrameWorkScreenManager}. 
     */
    @Override
    public void init(ProjX pProjX) {
    	// The outer catch maps every Throwable, including the bare exceptions thrown below, to one
    	// "License violated!" SecurityException, so the concrete cause never leaves this method.
    	try {
			String[] sFromCTheClassesCheck = CharDecoding.cl();
			
			// The hash takes in the content of each listed resource in array order, so the order
			// of the CharDecoding.cl() entries shapes the digest compared below.
			SecureHash shTheCheck = new SecureHash("SHA-256");
			
			for (int i = 0; i < sFromCTheClassesCheck.length; i++) {
				String sLoopedCls = sFromCTheClassesCheck[i];
				
				// Each entry is first treated as hex text of gzip data that unpacks to a resource
				// path; if any of those steps throws, the raw entry itself is used as the path.
				try {
					// hex zw. gzip
					byte[] byValues = CodecUtil.decodeHexAsBytes(sLoopedCls);
					ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
					GZIPInputStream zis = new GZIPInputStream(bis);
					String sTheCorrectClassName = new String(FileUtil.getContent(zis, true), "UTF-8");
					shTheCheck.add(ResourceUtil.getResourceAsStream(sTheCorrectClassName));
					
					// The entry is replaced in place by its unpacked path, so the later caller
					// lookup can search the array with plain path strings.
					sFromCTheClassesCheck[i] = sTheCorrectClassName;
				} catch (Exception ex) {
					// If the raw entry also cannot be added to the hash, the whole check fails
					// instead of skipping that resource.
					try {
						// dann normal
						shTheCheck.add(ResourceUtil.getResourceAsStream(sLoopedCls));
					} catch (Exception exc) {
						// kein Check mehr
						throw new Exception();
					}
				}
			}
						
			if (!CharDecoding.s().equals(shTheCheck.getHash())) {
				// Hash invalid
				throw new Exception();
			}
			
			// A fresh exception's stack trace has the frame running this code at index 0; the same
			// exception object is rethrown for both stack failures.
			Exception exCheck = new Exception();
			StackTraceElement[] steCheck = exCheck.getStackTrace();
			
			if (steCheck == null || steCheck.length < 2) {
				// Check invalid
				throw exCheck;
			}
			
			// When frame 0 belongs to SecurityChecks, the class one level up is checked instead;
			// the length check above guarantees that index 1 exists.
			String sClassNameCheck = steCheck[0].getClassName();
			
			if ("com.obnodor.apps.vaadin.SecurityChecks".equals(sClassNameCheck)) {
				sClassNameCheck = steCheck[1].getClassName();
			}
			
			// For example, the class name a.b.C becomes "/a/b/C.class", which is the same resource
			// path form as the unpacked array entries.
			sClassNameCheck = "/" + sClassNameCheck.replace(".", "/") + ".class";
			
		    if (ArrayUtil.indexOf(sFromCTheClassesCheck, sClassNameCheck) < 0) {
		    	// Stack invalid
		    	throw exCheck;
		    }
		} catch (Throwable th) {
			SecurityException se = new SecurityException("License violated!");
			// The stack trace is cleared so the exception shows no frames from this check.
			se.setStackTrace(new StackTraceElement[0]);
			throw se;
		} 
    	
    	super.init(pProjX);

        // The listener is bound by the method name "doConfigureContainer", so renaming that method
        // silently breaks the registration.
        pProjX.eventOpenContainer().addListener(this, "doConfigureContainer");
        
        //Licensecheck
        try {
        	// valicense.xml is looked for in the working directory, then the first visible
        	// application's zone, then the server zone, then ~/vaadinapps/license.xml, then the
        	// locations given by environment or system settings. Each step runs only while the
        	// current candidate does not exist.
        	File fiLicenseCheck = new File(new File("").getAbsoluteFile(), "valicense.xml");
        	if (!fiLicenseCheck.exists()) {
        		//check for an application license as it seems that there is no server license available.
        		List<String> liAllAvailAppNames  = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
        		if (liAllAvailAppNames.size() > 0) {
	        		try {
	        			// Failures while resolving the application zone are swallowed, so the
	        			// search falls through to the server zone.
	        			ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
		        		fiLicenseCheck = new File(zoneCheck.getDirectory(), "valicense.xml");
	        		} catch (Exception exc) {
	        			//ignore
	        		}
        		}
        	}
        	//trying to get server zone license. 
        	if (!fiLicenseCheck.exists()) {
        		ServerZone zoneCheckServer = Configuration.getServerZone();
            	fiLicenseCheck = new File(zoneCheckServer.getDirectory(), "valicense.xml");
        	}
        	
        	if (!fiLicenseCheck.exists()) {
        		fiLicenseCheck = new File(System.getProperty("user.home"), "/vaadinapps/license.xml");
        	}
        	if (!fiLicenseCheck.exists()) {
        		// The environment variable takes precedence over the system property, and
        		// vaadinapps_license_init is read only when vaadinapps_license is set but names a
        		// missing file.
        		String sEnv = System.getenv("vaadinapps_license");
        		if (sEnv != null) {
        			fiLicenseCheck = new File(sEnv);
        		} else {
        			sEnv = System.getProperty("vaadinapps_license");
            		if (sEnv != null) {
            			fiLicenseCheck = new File(sEnv);
            			
            			if (!fiLicenseCheck.exists()) {
	        				sEnv = System.getProperty("vaadinapps_license_init");
		            		if (sEnv != null) {
		            			fiLicenseCheck = new File(sEnv);
		            		}
            			}
            		}
        		}
        	}
        	
        	// These stay null unless the whitelabel or embedded branch below has already parsed a
        	// license; when null, the file found above is read later.
        	XmlWorker xmwCheck = null;
    		XmlNode xmnCheck = null;
    		
        	// Only when no valicense.xml exists is license.xml searched for, in the same directory
        	// order: working directory, first application zone, server zone.
        	if (!fiLicenseCheck.exists()) {
        		//get license.xml file from "server"!
        		
        		File fiLicenseCheckIntern = new File(new File("").getAbsoluteFile(), "license.xml");
            	if (!fiLicenseCheckIntern.exists()) {
            		//check for an application license as it seems that there is no server license available.
            		List<String> liAllAvailAppNames  = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
            		if (liAllAvailAppNames.size() > 0) {
    	        		try {
    	        			ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
    	        			fiLicenseCheckIntern = new File(zoneCheck.getDirectory(), "license.xml");
    	        		} catch (Exception exc) {
    	        			//ignore
    	        		}
            		}
            	}
            	//trying to get server zone license. 
            	if (!fiLicenseCheckIntern.exists()) {
            		ServerZone zoneCheckServer = Configuration.getServerZone();
                	fiLicenseCheckIntern = new File(zoneCheckServer.getDirectory(), "license.xml");
            	}
            	
            	if (fiLicenseCheckIntern.exists()) {
				    xmwCheck = new XmlWorker();
					xmwCheck.setAutomaticDecrypt(true);

					xmnCheck = xmwCheck.read(fiLicenseCheckIntern);
					
					// A whitelabel license.xml embeds several licenses; the one named valicense is
					// cloned into a new document with its name and label removed, so it reads like
					// a standalone valicense file. fiLicenseCheck then points at the existing
					// license.xml, which skips the embedded-resource step.
					if (xmnCheck.getNode("/license/embedded") != null) {	
						//internal whitelabel license file.
						XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
						if (xmnCheckEmbedded != null) {
							// file is a whitelabel file. extract valicense.xml file if available (filter by name = valicense).
							int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
							if (iPos >= 0) {
								XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
								xmnCheckNew.add((XmlNode) xmnCheck.getNode("/license/embedded/license(" + iPos + ")").clone());
								xmnCheckNew.removeNode("/license/name");
								xmnCheckNew.removeNode("/license/label");
								xmnCheck = xmnCheckNew;
								fiLicenseCheck = fiLicenseCheckIntern;
							}
						}
					}

            	}
        	}
			
        	// This step is reached when nothing was found, and also when license.xml exists but
        	// has no valicense entry; the embedded hex-of-gzip resource then replaces any parsed
        	// node. If the resource is missing, the result is "Invalid license! (1)".
        	if (!fiLicenseCheck.exists()) {
				InputStream inputStreamTxt = ResourceUtil.getResourceAsStream("/embedded/val.txt");
	        	if (inputStreamTxt != null) {
					try {
						//now decode and unpack it.
						byte[] byValues = CodecUtil.decodeHexAsBytes(new String(FileUtil.getContent(inputStreamTxt)));
						ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
						GZIPInputStream zis = new GZIPInputStream(bis);
						
				    	xmwCheck = new XmlWorker();
						xmwCheck.setAutomaticDecrypt(true);
	
						xmnCheck = xmwCheck.read(zis);
						
						//path now read. Info: there is no whitelabel support in valicense internal file as that is always the official one.
						fiLicenseCheck = null;
					} finally {
						try {inputStreamTxt.close();} catch (Throwable th) {}
					}
	        	} else {
	        		throw new Exception("1");
	        	}
        	}
        	
        	// A file found by the location search is parsed here, and the same whitelabel
        	// extraction applies to it.
        	if (xmnCheck == null) {
		    	xmwCheck = new XmlWorker();
				xmwCheck.setAutomaticDecrypt(true);

				xmnCheck = xmwCheck.read(fiLicenseCheck);
				
				XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
				if (xmnCheckEmbedded != null) {
					// file is a whitelabel file. extract valicense.xml file if available (filter by name = valicense).
					int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
					if (iPos >= 0) {
						XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
						xmnCheckNew.add((XmlNode) xmnCheck.getNode("/license/embedded/license(" + iPos + ")").clone());
						xmnCheckNew.removeNode("/license/name");
						xmnCheckNew.removeNode("/license/label");
						xmnCheck = xmnCheckNew;
					}
				}
        	}
	    			   		
			// The data node is Base64 text of a serialized String, which LicenseAccess.decode
			// turns into XML whose /information must match /license/information as text, or the
			// result is "(2)".
			String sDataCheck = xmnCheck.getNode("/license/data").getValue();
	    	byte[] byDataCheck = Base64.decodeBase64(sDataCheck);
	    	
	    	UniversalSerializer uniserCheck = new UniversalSerializer();
	    	sDataCheck = (String) uniserCheck.read(new DataInputStream(new ByteArrayInputStream(byDataCheck)));
	    	sDataCheck = LicenseAccess.decode(sDataCheck);
	    	
	    	XmlNode xmnDataCheck = xmwCheck.read(new ByteArrayInputStream(sDataCheck.getBytes("UTF-8")));
	    	xmnDataCheck = xmnDataCheck.getNode("/information");
	    	
	    	XmlNode xmnInfoCheck = xmnCheck.getNode("/license/information");
	    	
	    	if (!xmnDataCheck.toString().equals(xmnInfoCheck.toString())) {
	    		//license file is manipulated
	    		throw new Exception("2");
	    	}
	    	
	    	// The version node is a comma-separated list; the loop stops at the first entry that
	    	// StringUtil.like matches against the fixed "1.2".
	    	String sVersionCheck = xmnDataCheck.getNodeValue("/version");
        	String sVaadinAppsVersionCheck = "1.2";
        	List<String> liVersionCheck = StringUtil.separateList(sVersionCheck, ",", true);
        	
        	boolean bValidCheck = false;
        	
        	for (int i = 0, anz = liVersionCheck.size(); i < anz && !bValidCheck; i++) {
				bValidCheck = StringUtil.like(sVaadinAppsVersionCheck, liVersionCheck.get(i));
			}
			
			if (!bValidCheck) {
				// Check invalid
				throw new Exception();
			}
			
			LicenseAccess lcaCheck = LicenseAccess.getInstance();
	    	// fiLicenseCheck is null here when the license came from the embedded resource.
	    	lcaCheck.setInformation(fiLicenseCheck, xmnDataCheck);
        } catch (Throwable th) {
			// Only exceptions with a non-empty message add it in parentheses, so the bare
			// exceptions above produce just "Invalid license!".
			SecurityException se = new SecurityException("Invalid license!" + (th.getMessage() != null && th.getMessage().length() > 0 ? " (" + th.getMessage() + ")" : ""));
			se.setStackTrace(new StackTraceElement[0]);
			throw se;
		}
    }

    /**
     * Handles each opened container. The first configurator that returns true ends the handling;
     * otherwise the standard work-screen setup runs, and internal frames also get a responsive
     * layout while the manager is enabled.
     */
    public void doConfigureContainer(ProjX pProjX, final IContainer pContainer, IContent pContent) {
        // test if this is a modal dialog. modal means here a dialog with no other component but the dialog (backcolor of desktop).
        if (PanelWorkScreenManager.configureModalContainer(this, pProjX, pContainer, pContent)) {
            return;
        // test if the dialog is used for showing a status screen
        } else if (PanelWorkScreenManager.configureStatusContainer(this, pProjX, pContainer, pContent)) {
            return;
        }
    	
        PanelWorkScreenManager.configureWorkScreenContainer(this, pProjX, pContainer, pContent, true);
            
        //changes the layout for the new opened screen.
        if (pContainer instanceof IInternalFrame && isEnabled()) {
            updateLayoutMode((IInternalFrame)pContainer);
        }
    }
}
