/*
 * Manages the server-wide ToPDF converter URL and auth key and copies them into the server
 * configuration of each visible application. setToPDFConfiguration writes the server zone first
 * and then every application config.xml, while merge copies the whole topdf node into one
 * application. The validate methods test a URL or key by converting a bundled RTF report and fail
 * on any error. The placeholder default URL stands for an unset server: setToPDFConfiguration
 * never stores it, and getToPDFConfiguration returns it when no URL is stored or a key is set.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.Configuration.ApplicationListOption;
import com.obnodor.rad.server.config.ServerZone;
import com.obnodor.rad.server.config.UpToDateConfigFile;
import com.obnodor.report.pdf.PdfConverter;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.server.AppManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The <code>Settings</code> class manages the ToPDF settings of the server and its applications.
 */
public class Settings
{
	/** the default url for pdf converter. */
	public static final String DEFAULT_TOPDF_SERVER = "http://<server>/toPDF/services/Convert";
	
	/**
	 * Merges the ToPDF server settings into the given application.
	 * 
	 * @param pApplicationDir the application directory 
	 * @throws Exception if an error occured
	 */
	public static void merge(File pApplicationDir) throws Exception
	{
		// Nothing is copied when the server has no topdf node; otherwise a clone of that node is
		// written into the application.
		XmlNode node = Configuration.getServerZone().getNode("/server/topdf");
		
		if (node != null)
		{
			File dir = new File(pApplicationDir, "/WebContent/WEB-INF/rad/server/");
			
			// Applications without a valid server configuration directory are skipped.
			if (ServerZone.isValid(dir))
			{
				UpToDateConfigFile config = new UpToDateConfigFile(dir, "config.xml");
				
				config.setNode("/server/topdf", node.clone());
				
				config.save();
			}
		}
	}
	
	/**
	 * Sets the ToPDF configuration
	 * 
	 * @param pURL the to pdf converter url
	 * @param pAuthKey the auth key
	 * @throws Exception if an error occured
	 */
	public void setToPDFConfiguration(String pURL, String pAuthKey) throws Exception
	{
		LicenseAccess.checkFeature(ProductFeature.Debug, ProductFeature.PdfReporting);
		
		String strToPDFURL = pURL;
		String strToPdfAuthKey = pAuthKey;
		
		// A default or empty URL with no key clears both settings to null, and with a key switches
		// to the fixed secure converter URL; a custom URL is kept as given together with the key.
		if (DEFAULT_TOPDF_SERVER.equals(strToPDFURL) || StringUtil.isEmpty(strToPDFURL))
		{
			if (StringUtil.isEmpty(pAuthKey))
			{
				strToPDFURL = null;
				strToPdfAuthKey = null;
			}
			else
			{
				strToPDFURL = "https://convert.example/toPDFSecure/services/Convert";
			}
		}
		
		ServerZone serverZone = Configuration.getServerZone();
		serverZone.setProperty("/server/topdf/url", strToPDFURL);
		serverZone.setProperty("/server/topdf/authkey", strToPdfAuthKey);
		serverZone.save();
		
		// Every visible application with a valid server configuration receives the same URL and
		// key as the server zone.
		for (File dir : AppManager.listApplicationDirs(ApplicationListOption.Visible))
		{
			File dirConfig = new File(dir, "/WebContent/WEB-INF/rad/server/");
			
			if (ServerZone.isValid(dirConfig))
			{
				UpToDateConfigFile config = new UpToDateConfigFile(dirConfig, "config.xml");

				config.setProperty("/server/topdf/url", strToPDFURL);
				config.setProperty("/server/topdf/authkey", strToPdfAuthKey);

				config.save();
			}
		}
	}
	
	/**
	 * Validates a to PDF server.
	 * 
	 * @param pURL the to PDF server url
	 * @return the default url if the given url is empty, otherwise <code>null</code>
	 * @throws Exception if the url is invalid
	 */
	public String validateToPDFUrl(String pURL) throws Exception
	{
		// The placeholder default itself is rejected, whereas an empty URL returns the default for
		// display.
		if (DEFAULT_TOPDF_SERVER.equals(pURL))
		{
			throw new Exception("Invalid PDF server!");
		}
		
		if (StringUtil.isEmpty(pURL))
		{
			return DEFAULT_TOPDF_SERVER;
		}
		else
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			try
			{
				PdfConverter pdfconv = new PdfConverter();

				pdfconv.setConverterURL(pURL);

				// A test conversion of a bundled RTF into memory checks that the server responds;
				// the output is discarded and any error is logged at debug level and replaced by a
				// generic invalid-server message.
				pdfconv.convert("/com/obnodor/visionx/server/object/report/convert.rtf", out);
			}
			catch (Exception ex)
			{
				LoggerFactory.getInstance(Settings.class).debug(ex);
				
				throw new Exception("Invalid PDF server!");
			}
			finally
			{
				out.close();
			}
			
			return null;
		}
	}
	
	/**
	 * Validates a to PDF auth key.
	 * 
	 * @param pAuthKey the license key
	 * @return always <code>null</code>
	 * @throws Exception if the key is invalid
	 */
	public String validateToPDFAuthkey(String pAuthKey) throws Exception
	{
		if (StringUtil.isEmpty(pAuthKey))
		{
			throw new Exception("Invalid PDF key!");
		}
		else
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			try
			{
				PdfConverter pdfconv = new PdfConverter();

				// The key is always tested against the fixed secure converter URL, whatever URL is
				// configured.
				pdfconv.setConverterURL("https://convert.example/toPDFSecure/services/Convert");
				pdfconv.setConverterAuthKey(pAuthKey);

				pdfconv.convert("/com/obnodor/visionx/server/object/report/convert.rtf", out);
			}
			catch (Exception ex)
			{
				LoggerFactory.getInstance(Settings.class).debug(ex);
				
				throw new Exception("Invalid PDF key!");
			}
			finally
			{
				out.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the ToPDF configuration
	 * 
	 * @return the configuration
	 * @throws Exception if an error occured
	 */
	public String[] getToPDFConfiguration() throws Exception
	{
		LicenseAccess.checkFeature(ProductFeature.Debug, ProductFeature.PdfReporting);
		
		String url = Configuration.getServerZone().getProperty("/server/topdf/url");
		String authkey = Configuration.getServerZone().getProperty("/server/topdf/authkey");
		
		// Without a key the stored URL is returned, or the default when it is empty; with a key
		// the default URL is returned in place of the stored one, e.g. a stored secure URL and key
		// yield the default and that key.
		if (StringUtil.isEmpty(authkey))
		{
			if (StringUtil.isEmpty(url))
			{
				return new String[]{DEFAULT_TOPDF_SERVER, null};
			}
			else
			{
				return new String[]{url, null};
			}
		}
		
		return new String[]{DEFAULT_TOPDF_SERVER, authkey};
	}
	
	/**
	 * Gets the ToPDF configuration state
	 *  
	 * @return state of configuration
	 */
	public boolean isToPDFConfigured()
	{
		try
		{
			// Configured means a non-empty URL or a non-empty key; a configuration read error is
			// logged at debug level and counted as not configured.
			return !StringUtil.isEmpty(Configuration.getServerZone().getProperty("/server/topdf/url")) ||
				   !StringUtil.isEmpty(Configuration.getServerZone().getProperty("/server/topdf/authkey"));
		}
		catch (Exception ex)
		{
			LoggerFactory.getInstance(Settings.class).debug(ex);
			
			return false;
		}
	}

}
