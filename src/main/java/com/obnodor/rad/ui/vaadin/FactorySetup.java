/*
 * Checks, on the first call to init, that a set of class resources hash to an expected SHA-256
 * value and that the class running the check is among them, then finds, reads and validates a
 * license document and passes its information to LicenseAccess. The static flag bInit is set only
 * after both checks and initOnce succeed, so any failure leaves it false and the next call repeats
 * everything. A failed check surfaces as a SecurityException with an empty stack trace. isSet
 * relies on the information that init stored in LicenseAccess.
 */
package com.obnodor.rad.ui.vaadin;

import com.obnodor.rad.server.http.rest.LicenseAccess;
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

import jvx.rad.ui.IFactory;

import org.apache.apps.vaadin.commons.codec.CharDecoding;
import org.apache.commons.codec.binary.Base64;

/**
 * The <code>FactorySetup</code> sets up a factory.
 */
public final class FactorySetup 
{
	
	/** is already running. */
	private static boolean bInit = false;

	/**
	 * Constructor.
	 */
	private FactorySetup()
	{
		
	}
	
	/**
	 * Initializes the <code>IFactory</code> instance.
	 *
	 * @param pFactory Factory instance that should be init.
	 */
	public static void init(IFactory pFactory)
	{
		// The flag is still false after a thrown SecurityException, so a failed init can be
		// retried.
		if (!bInit)
		{
			try
			{
				// Each entry is either a hex string of gzip-compressed UTF-8 text naming a
				// resource, or a plain resource path used as is.
				String[] sFromCTheClassesCheck = CharDecoding.cl();

				SecureHash shTheCheck = new SecureHash("SHA-256");
				for (int i = 0; i < sFromCTheClassesCheck.length; i++)
				{
					String sLoopedCls = sFromCTheClassesCheck[i];
					
					try
					{
						byte[] byValues = CodecUtil.decodeHexAsBytes(sLoopedCls);
						ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
						GZIPInputStream zis = new GZIPInputStream(bis);
						
						String sTheCorrectClassName = new String(FileUtil.getContent(zis, true), "UTF-8");
						shTheCheck.add(ResourceUtil.getResourceAsStream(sTheCorrectClassName));
						// The decoded name replaces the entry so the membership test at the end
						// compares against real resource paths.
						sFromCTheClassesCheck[i] = sTheCorrectClassName;
					}
					catch (Exception ex)
					{
						// Decoding failed, so the raw entry is tried as the path; if that also
						// fails, the whole check aborts.
						try
						{
							shTheCheck.add(ResourceUtil.getResourceAsStream(sLoopedCls));
						}
						catch (Exception exc)
						{
							throw new Exception();
						}
					}
				}
				
				// Every listed resource has been fed into one hash, so the digest must match the
				// expected value as a whole.
				if (!CharDecoding.s().equals(shTheCheck.getHash()))
				{
					throw new Exception();
				}
	
				// Frame 0 of a fresh exception is the method that created it, which gives the
				// class running this code.
				Exception exCheck = new Exception();
				StackTraceElement[] steCheck = exCheck.getStackTrace();
				if (steCheck == null || steCheck.length < 2)
				{
					throw exCheck;
				}
				
				String sClassNameCheck = steCheck[0].getClassName();
				
				if ("com.obnodor.apps.vaadin.SecurityChecks".equals(sClassNameCheck))
				{
					sClassNameCheck = steCheck[1].getClassName();
				}
				// For example "a.b.C" becomes "/a/b/C.class", the same form as the resource paths
				// listed above.
				sClassNameCheck = "/" + sClassNameCheck.replace(".", "/") + ".class";
				
				if (ArrayUtil.indexOf(sFromCTheClassesCheck, sClassNameCheck) < 0)
				{
					throw exCheck;
				}
			}
			catch (Throwable th)
			{
				// don't try anyone who wants to access without license!!!
				SecurityException se = new SecurityException("License violated!");
				// The cause is not chained and no frames are shown, so callers see only the
				// message.
				se.setStackTrace(new StackTraceElement[0]);
				
				throw se;
			}
			
			// Search order for valicense.xml: working directory, first visible application's
			// directory, server zone directory, a fixed path under the user's home, then the
			// environment variable, then the system property. Each later step runs only while the
			// file still does not exist.
			try
			{
				// first check in user.dir
				File fiLicenseCheck = new File(new File("").getAbsoluteFile(), "valicense.xml");
				
				if (!fiLicenseCheck.exists())
				{
					List<String> liAllAvailAppNames = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
					
					if (liAllAvailAppNames.size() > 0)
					{
						try
						{
							// get the first as solution
							ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
							fiLicenseCheck = new File(zoneCheck.getDirectory(), "valicense.xml");
						}
						catch (Exception ex)
						{
							// ignore
						}
					}
				}
				
				if (!fiLicenseCheck.exists())
				{
					ServerZone zoneCheckServer = Configuration.getServerZone();
					fiLicenseCheck = new File(zoneCheckServer.getDirectory(), "valicense.xml");
				}
				
				if (!fiLicenseCheck.exists()) 
				{
					fiLicenseCheck = new File(System.getProperty("user.home"), "/vaadinapps/license.xml");
				}
				
				if (!fiLicenseCheck.exists())
				{
					String sEnv = System.getenv("vaadinapps_license");
					
					// The system properties are read only when the environment variable is unset;
					// the init property is used only if the first property names a missing file.
					if (sEnv != null)
					{
						fiLicenseCheck = new File(sEnv);
					}
					else
					{
						sEnv = System.getProperty("vaadinapps_license");
						
						if (sEnv != null)
						{
							fiLicenseCheck = new File(sEnv);
							
							if (!fiLicenseCheck.exists())
							{
								sEnv = System.getProperty("vaadinapps_license_init");
								
								if (sEnv != null)
								{
									fiLicenseCheck = new File(sEnv);
								}
							}
						}
					}
				}

				XmlWorker xmwCheck    = null;
				XmlNode   xmnCheck    = null;
				
				// The fallback looks for license.xml in the same three directories and uses it
				// only if it embeds a license named "valicense".
				if (!fiLicenseCheck.exists())
				{
					// license.xml is fallback if no special valicense.xml 
					File fiLicenseCheckIntern = new File(new File("").getAbsoluteFile(), "license.xml");
					
					if (!fiLicenseCheckIntern.exists())
					{
						List<String> liAllAvailAppNames = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
						
						if (liAllAvailAppNames.size() > 0)
						{
							try
							{
								// get the first as solution
								ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
								fiLicenseCheckIntern = new File(zoneCheck.getDirectory(), "license.xml");
							}
							catch (Exception ex)
							{
								// ignore
							}
						}
					}
					
					if (!fiLicenseCheckIntern.exists())
					{
						ServerZone zoneCheckServer = Configuration.getServerZone();
						fiLicenseCheckIntern = new File(zoneCheckServer.getDirectory(), "license.xml");
					}
					
					if (fiLicenseCheckIntern.exists())
					{
						xmwCheck = new XmlWorker();
						xmwCheck.setAutomaticDecrypt(true);
						xmnCheck = xmwCheck.read(fiLicenseCheckIntern);
						
						if (xmnCheck.getNode("/license/embedded") != null)
						{
							XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
							if (xmnCheckEmbedded != null)
							{
								int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
								if (iPos >= 0)
								{
									// found!
									XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
									// The path is built from the found position, e.g. position 2
									// gives "/license/embedded/license(2)". The copy is wrapped in
									// a new document without its name and label.
									xmnCheckNew.add((XmlNode)xmnCheck.getNode("/license/embedded/license("+ iPos +")").clone());
									xmnCheckNew.removeNode("/license/name");
									xmnCheckNew.removeNode("/license/label");
									
									xmnCheck = xmnCheckNew;
									fiLicenseCheck = fiLicenseCheckIntern; // has valicense embedded
								}
							}
						}
					}
				}
				
				// The last resort is a bundled hex-encoded gzip resource; a missing resource fails
				// with message "1".
				if (!fiLicenseCheck.exists())
				{
					// no normal file => use internal embedded
					InputStream inputStreamTxt = ResourceUtil.getResourceAsStream("/embedded/val.txt");
					if (inputStreamTxt == null)
					{
						throw new Exception("1");
					}
					
					try
					{
						byte[] byValues = CodecUtil.decodeHexAsBytes(new String(FileUtil.getContent(inputStreamTxt)));
						ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
						GZIPInputStream zis = new GZIPInputStream(bis);
						
						xmwCheck = new XmlWorker();
						xmwCheck.setAutomaticDecrypt(true);
						xmnCheck = xmwCheck.read(zis);
						
						// A null file tells LicenseAccess that the license came from the bundled
						// resource.
						fiLicenseCheck = null;
					}
					finally
					{
						try
						{
							inputStreamTxt.close();
						}
						catch (Throwable th)
						{
							// ignore
						}
					}
				}
				
				// Still null only when the first search chain found a file, which is then read and
				// unwrapped the same way as license.xml.
				if (xmnCheck == null)
				{
					xmwCheck = new XmlWorker();
					xmwCheck.setAutomaticDecrypt(true);
					xmnCheck = xmwCheck.read(fiLicenseCheck);
					
					XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
					if (xmnCheckEmbedded != null)
					{
						int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
						if (iPos >= 0)
						{
							// found!
							XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
							xmnCheckNew.add((XmlNode)xmnCheck.getNode("/license/embedded/license("+ iPos +")").clone());
							xmnCheckNew.removeNode("/license/name");
							xmnCheckNew.removeNode("/license/label");
							
							xmnCheck = xmnCheckNew;
						}
					}
				}
				
				// The data value goes through Base64, then UniversalSerializer, then
				// LicenseAccess.decode, which yields an XML string.
				String sDataCheck = xmnCheck.getNode("/license/data").getValue();
				
				byte[] byDataCheck = Base64.decodeBase64(sDataCheck); 
				
				UniversalSerializer uniserCheck = new UniversalSerializer();
				sDataCheck = (String)uniserCheck.read(new DataInputStream(new ByteArrayInputStream(byDataCheck)));
	
				sDataCheck = LicenseAccess.decode(sDataCheck);
				
				XmlNode xmnDataCheck = xmwCheck.read(new ByteArrayInputStream(sDataCheck.getBytes("UTF-8"))); 
				xmnDataCheck = xmnDataCheck.getNode("/information");
	
				XmlNode xmnInfoCheck = xmnCheck.getNode("/license/information");
	
				// The decoded information must equal the plain /license/information text. A
				// mismatch reports "Invalid license! (2)".
				if (!xmnDataCheck.toString().equals(xmnInfoCheck.toString()))
				{
					throw new Exception("2");
				}
				
				String sVersionCheck = xmnDataCheck.getNodeValue("/version");
				String sVaadinAppsVersionCheck = "1.2";
				
				// The version value is a comma-separated list, e.g. "1.1,1.2" gives two entries
				// and the second matches "1.2".
				List<String> liVersionCheck = StringUtil.separateList(sVersionCheck, ",", true);
	
				boolean bValidCheck = false;
				// The loop stops at the first entry that matches.
				for (int i = 0, anz = liVersionCheck.size(); i < anz && !bValidCheck; i++)
				{
					bValidCheck = StringUtil.like(sVaadinAppsVersionCheck, liVersionCheck.get(i));
				}
				
				if (!bValidCheck)
				{
					throw new Exception();
				}
	
				// if we are here it is valid
				LicenseAccess lcaCheck = LicenseAccess.getInstance();
				// Stored only after every check above has passed.
				lcaCheck.setInformation(fiLicenseCheck, xmnDataCheck);
			}
			catch (Throwable th)
			{
				// don't try anyone who wants to access without license!!!
				SecurityException se = new SecurityException("Invalid license!" + 
						(th.getMessage() != null && th.getMessage().length() > 0 ? " (" + th.getMessage() + ")" : ""));
				se.setStackTrace(new StackTraceElement[0]);
				
				throw se;
			}
			
			// Runs only after both checks succeed. Its body is empty, so currently only the flag
			// changes.
			initOnce(pFactory);
			
			bInit = true;
		}
		
		
	}
	
	/**
	 * Resets the initialization state.
	 */
	public static void uninit()
	{
		// Clearing the flag makes the next init call run every check again.
		bInit = false;
	}

	/**
	 * Initializes the factory and environment once.
	 *
	 * @param pFactory the factory to make the settings for
	 */
	private static void initOnce(IFactory pFactory)
	{
	}	
	
	/**
	 * Method to let the Factory check if a feature is set or not.
	 *
	 * @param pFactory the factory
	 * @param sInternalNamedFeatureParameter name of the feature
	 * @return <code>true</code>
	 */
	public static boolean isSet(IFactory pFactory, String sInternalNamedFeatureParameter)
	{
		// check only if is valid
		LicenseAccess.getInstance().checkFeature(sInternalNamedFeatureParameter);
		
		// Returns true whenever checkFeature returns normally, so a refused feature can show up
		// only as an exception from that call.
		return true;
	}
	
}
