package com.obnodor.visionx;

import at.jta.Key;
import at.jta.Regor;

import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.util.SharedUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile.Section;

/**
 * The <code>PgAdminConfigurator</code> configures PgAdmin for the use with the application database.
 */
final class PgAdminConfigurator
{

	/** the application */
	private EmbeddedApplication application;

	/**
	 * Creates a new instance of <code>PgAdminConfigurator</code>.
	 * 
	 * @param pApplication the embedded application
	 */
	private PgAdminConfigurator(EmbeddedApplication pApplication)
	{
		application = pApplication;
	}

	/**
	 * Checks whether PgAdmin is installed.
	 * 
	 * @return true if installed, false otherwise
	 */
	public static boolean isPgAdminInstalled()
	{
		String sDataDir = HeadlessUtil.getDatabaseDataDirectory();
		
		// A data directory without postgresql.conf counts as not installed, whatever pgAdmin
		// binaries exist.
		if (sDataDir != null && (new File(sDataDir, "postgresql.conf").exists()))
		{
			File fPgAdmin;
			
			if (LauncherUtil.isMacOS())
			{
				// pgAdmin 4 takes precedence; the pgAdmin 3 path is only checked when the pgAdmin
				// 4 bundle is absent.
				fPgAdmin = new File(HeadlessUtil.getInstallDirectory(), "/database/pgAdmin4.app");

				if (!fPgAdmin.exists())
				{
					fPgAdmin = new File(HeadlessUtil.getInstallDirectory(), "/database/pgAdmin3.app/Contents/MacOS/pgAdmin3");
				}
			}
			else
			{
				fPgAdmin = new File(HeadlessUtil.getInstallDirectory(), "/database/pgAdmin4");
				
				if (!fPgAdmin.exists())
				{
					if (LauncherUtil.isWindows())
					{
						fPgAdmin = new File(HeadlessUtil.getInstallDirectory(), "/database/bin/pgAdmin3.exe");
					}
					else
					{
						fPgAdmin = new File(HeadlessUtil.getInstallDirectory(), "/database/pgAdmin3/bin/pgadmin3");
					}
				}
			}
			
			return fPgAdmin.exists();
		}
		
		return false;
	}

	/**
	 * Initiates the configuration and launch of PgAdmin.
	 * 
	 * @param pApplication the embedded application
	 * @throws Throwable if the configuration files can't be written or the process can't be launched
	 */
	public static void configure(EmbeddedApplication pApplication) throws Throwable
	{
		new PgAdminConfigurator(pApplication).runConfiguration();
	}

	/**
	 * Launches PgAdmin and tries to configure it (depends on platform and version) 
	 * 
	 * @throws Throwable if the configuration files can't be written or the process can't be launched
	 */
	private void runConfiguration() throws Throwable
	{
		// pgAdmin 4 is launched only on macOS; every other platform falls through to the pgAdmin 3
		// registration.
		if (tryLaunchPgAdmin4())
		{
			return;
		}

		registerServerAndLaunch();
	}
	
	/**
	 * Tries to launch pgAdmin4 and saves the DataSource to connect.
	 * 
	 * @return true if pgAdmin 4 was launched (only on macOS), false otherwise
	 * @throws Throwable if the configuration files can't be written or the process can't be launched
	 */
	private boolean tryLaunchPgAdmin4() throws Throwable
	{
		if (LauncherUtil.isMacOS())
		{
			File fPgAdmin = new File(HeadlessUtil.getInstallDirectory(), "/database/pgAdmin4.app");
			File fExecutable = new File(fPgAdmin, "Contents/MacOS/pgAdmin 4");
			File fPgAdminResources = new File(fPgAdmin, "Contents/Resources/web/pgadmin4_visionx.db");
			
			if (fPgAdmin.exists())
			{
				// If no security manager datasource exists the bean is empty, so host, port, user
				// and password are null here.
				IBean bean = loadDataSourceBean();
				
				String sHOST = (String)bean.get("HOST");
				String sPORT = (String)bean.get("PORT");
				String sUSERNAME = (String)bean.get("USERNAME");
				String sPASSWORD = (String)bean.get("PASSWORD");
				
				// The server entry for pgAdmin 4 is written remotely into its database file before
				// the executable is started, so the first launch already sees it.
				application.getDesigner()
					.getWizardManager()
					.getVisionX()
					.getConnection()
					.call("resourceAccess", "configurePgAdmin", new Object[]{fPgAdminResources.getAbsolutePath(), application.getApplicationName(), bean});

				storePassword(sHOST, sPORT, sUSERNAME, sPASSWORD);
				
				Runtime.getRuntime().exec(new String[]{fExecutable.getAbsolutePath()});

				return true;
			}
			
			return false;
		}
		else
		{
			// These files are built but not used; this branch always returns false.
			File fPgAdmin = new File(HeadlessUtil.getInstallDirectory(), "/database/pgAdmin4");
			
			File fExecutable = new File(fPgAdmin, "/runtime/pgAdmin4.exe");
			File fPgAdminResources = new File(fPgAdmin, "/web/pgadmin4_visionx.db");
			
			return false;
		}
	}

	/**
	 * Store the datasource in pgadmin's configuration, needed for pgadmin3
	 */
	private void registerServerAndLaunch() throws Exception
	{
		String sApplicationName = application.getApplicationName();

		IBean bean = loadDataSourceBean();
		
		String sHOST = (String)bean.get("HOST");
		String sPORT = (String)bean.get("PORT");
		String sUSERNAME = (String)bean.get("USERNAME");
		String sPASSWORD = (String)bean.get("PASSWORD");
		
		if (LauncherUtil.isWindows())
		{
			try
			{
				Regor reg = new Regor();
				
				reg.createKey(Regor.HKEY_CURRENT_USER, "Software\\pgAdmin III\\Servers");
				
				Key key = reg.openKey(Regor.HKEY_CURRENT_USER, "Software\\pgAdmin III\\Servers");

				// The registry Dword is read as a hex string, so a Count of 0x0a parses to 10; a
				// missing or unreadable value becomes 0.
				String sCount = reg.readDword(key, "Count");
				
				int iCount;
				
				try
				{
					iCount = Integer.parseInt(sCount, 16);
				}
				catch (NumberFormatException e)
				{
					iCount = 0;
				}
				
				int idx = 1;
				
				boolean bUpdate = false;
				
				// Entries are numbered 1..Count; the loop stops at the first entry whose
				// description matches, leaving idx one past it.
				while (idx <= iCount && !bUpdate)
				{
					String sDescription;
					Key keyEntry = reg.openKey(key, "" + idx);
					
					sDescription = reg.readValueAsString(keyEntry, "Description");
					
					reg.closeKey(keyEntry);

					bUpdate = sDescription != null 
							&& sDescription.equals(sApplicationName + " (" + "VisionX" + ")");
					
					idx++;
				}

				if (!bUpdate)
				{
					iCount++;
					// Deletes any leftover key with the new number so the fresh entry starts
					// without stale values.
					reg.delKey(key, "" + iCount);
					reg.saveDword(key, "Count", Integer.toHexString(iCount));
					reg.createKey(key, "" + iCount);
				}
				
				//the found entry is updated, otherwise the new one
				Key keyEntry = reg.openKey(key, "" + (bUpdate ? idx - 1 : iCount));
				
				reg.saveValue(keyEntry, "Description", sApplicationName + " (" + "VisionX" + ")");
				reg.saveValue(keyEntry, "LastSchema", "public");
				reg.saveValue(keyEntry, "LastDatabase", sUSERNAME != null ? sUSERNAME : "");
				reg.saveValue(keyEntry, "Username", sUSERNAME != null ? sUSERNAME : "");
				reg.saveValue(keyEntry, "Server", sHOST != null ? sHOST : "");
				// Dwords are passed as hex, e.g. port 5432 is saved as "1538"; a non-numeric port
				// throws and is only logged.
				reg.saveDword(keyEntry, "Port", sPORT != null ? Integer.toHexString(Integer.parseInt(sPORT)) : Integer.toHexString(5432));
				reg.saveValue(keyEntry, "StorePwd", "true");
				
				reg.closeKey(keyEntry);
				reg.closeKey(key);
				
				storePassword(sHOST, sPORT, sUSERNAME, sPASSWORD);
			}
			catch (Exception e)
			{
				// Registry failures are only logged; pgAdmin 3 is still launched below.
				LoggerFactory.getInstance(PgAdminConfigurator.class).debug(e);
			}
			
			// "/s" with the description selects the server entry just written.
			Runtime.getRuntime().exec(
					new String[]{
							new File(HeadlessUtil.getInstallDirectory(), "/database/bin/pgAdmin3.exe").getAbsolutePath(), 
							"/s",
							sApplicationName + " (" + "VisionX" + ")"});
		}
		else if (LauncherUtil.isLinux() || LauncherUtil.isMacOS())
		{
			try
			{
				File fSettingsFile;
				
				if (LauncherUtil.isMacOS())
				{
					fSettingsFile = new File(System.getProperty("user.home"), "/Library/Preferences/pgadmin3 Preferences");
				}
				else
				{
					fSettingsFile = new File(System.getProperty("user.home"), ".pgadmin3");
				}
				
				LoggerFactory.getInstance(PgAdminConfigurator.class).debug("Load settings: ", fSettingsFile.getAbsolutePath());
				
				Ini ini = new Ini();
				
				try
				{
					//will work with ini file with and without global section (= mac)
					if (fSettingsFile.exists())
					{
						ini.load(fSettingsFile);
					}
				}
				catch (InvalidFileFormatException e)
				{
					//special case, mac os pgadmin3
					String txt = new String(FileUtil.getContent(fSettingsFile));
					
					// Without a leading section ini4j rejects the macOS preferences file, so a
					// synthetic "[global]" header is added and stripped again before saving.
					txt = "[global]\n" + txt;
					
					ini.load(new ByteArrayInputStream(txt.getBytes("UTF-8")));
				}

				Section secServers = ini.get("Servers");
				// A missing [Servers] section is created; its missing Count counts as 0 below.
				if (secServers == null)
				{
					secServers = ini.add("Servers");
				}
				String  sCount = secServers.get("Count");
				int     iCount;
				
				try
				{
					iCount = Integer.parseInt(sCount);
				}
				catch (NumberFormatException e)
				{
					iCount = 0;
				}
				
				int     idx = 1;
				boolean bUpdate = false;
				String  sDescription;
				
				while (idx <= iCount && !bUpdate)
				{
					sDescription = ini.get("Servers/" + idx).get("Description");
					
					bUpdate = sDescription != null 
							&& sDescription.equals(sApplicationName + " (" + "VisionX" + ")");
					
					idx++;
				}
				
				//the found entry is updated, otherwise a new one is added
				String sSection = "Servers/" + (bUpdate ? idx - 1 : iCount + 1);
				
				if (!bUpdate)
				{
					iCount++;
					// Clears a stale section with the new number before its keys are written.
					ini.remove(sSection);
					secServers.put("Count", "" + iCount);
				}

				ini.put(sSection, "Description", sApplicationName + " (" + "VisionX" + ")");
				ini.put(sSection, "LastSchema", "public");
				ini.put(sSection, "LastDatabase", sUSERNAME != null ? sUSERNAME : "");
				ini.put(sSection, "Username", sUSERNAME != null ? sUSERNAME : "");
				ini.put(sSection, "Server", sHOST != null ? sHOST : "");
				ini.put(sSection, "Port", sPORT != null ? sPORT : "5432");
				ini.put(sSection, "StorePwd", "true");
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				ini.store(baos);

				String txt = new String(baos.toByteArray());
				
				if (txt.startsWith("[global]"))
				{
					// Removes "[global]" plus its line break, 9 characters, so the saved file
					// keeps its original headerless layout.
					txt = txt.substring(9);
				}
				
				FileUtil.save(fSettingsFile, txt.getBytes("UTF-8"));
				
				storePassword(sHOST, sPORT, sUSERNAME, sPASSWORD);
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(PgAdminConfigurator.class).debug(e);
			}

			if (LauncherUtil.isMacOS())
			{
				Runtime.getRuntime().exec(
						new String[]{
								new File(HeadlessUtil.getInstallDirectory(), "/database/pgAdmin3.app/Contents/MacOS/pgAdmin3").getAbsolutePath(), 
								"-s",
								sApplicationName + " (" + "VisionX" + ")"});
			}
			else
			{
				Runtime.getRuntime().exec(
						new String[]{
								new File(HeadlessUtil.getInstallDirectory(), "/database/pgAdmin3/bin/pgadmin3").getAbsolutePath(), 
								"-s",
								sApplicationName + " (" + "VisionX" + ")"});
			}
		}
	}
	
	/**
	 * Stores the root password in pgadmin's configuration.
	 * 
	 * @param psHOST host of the postgres datasource
	 * @param psPORT the port
	 * @param psUSERNAME username of the datasource
	 * @param psPASSWORD password for the user of the datasource
	 * @throws Exception if configuration file can't be edited
	 */
	private void storePassword(String psHOST, String psPORT, String psUSERNAME, String psPASSWORD) throws Exception
	{
		File fPassFile;

		if (LauncherUtil.isWindows())
		{
			fPassFile = new File(System.getenv("APPDATA"), "postgresql/pgpass.conf");
		}
		else
		{
			fPassFile = new File(System.getProperty("user.home"), ".pgpass");
		}

		LoggerFactory.getInstance(PgAdminConfigurator.class).debug("Store password: ", fPassFile.getAbsolutePath());
		
		String sContent;
		
		if (fPassFile.exists())
		{
			sContent = new String(FileUtil.getContent(fPassFile));
		}
		else
		{
			sContent = "";
		}
		
		// pgpass format host:port:database:user:password, with "*" matching any database, e.g.
		// "localhost:5432:*:app:secret". Null values appear literally as "null".
		String sNewPassLine = psHOST + ":" + psPORT + ":*:" + psUSERNAME + ":" + psPASSWORD + "\n"; 
		
		// An identical line is never appended twice; a changed password adds a further line
		// instead of replacing the old one.
		if (sContent.indexOf(sNewPassLine) < 0)
		{
			// Guarantees the new line starts on its own line when the file lacks a trailing
			// newline.
			if (!sContent.endsWith("\n") && !StringUtil.isEmpty(sContent))
			{
				sContent += "\n";
			}
			
			sContent += sNewPassLine;
			
			fPassFile.getParentFile().mkdirs();
			
			FileUtil.save(fPassFile, sContent.getBytes());
			
			if (LauncherUtil.isLinux() || LauncherUtil.isMacOS())
			{
				//run chmod to 600
				Runtime.getRuntime().exec(new String[]{"chmod", "0600", fPassFile.getAbsolutePath()});
			}
		}
	}
	
	/**
	 * Loads the datasource bean of the security manager datasource.
	 * 
	 * @return a bean with all fields maped
	 * @throws ModelException if any access to the datasource databook fails
	 */
	private IBean loadDataSourceBean() throws ModelException
	{
		IDataBook dataSource = application.getDesigner().getWizardManager().getDataBook("dataSources");
		// Reloads so a datasource changed since the last read is picked up.
		dataSource.reload();
		
		int iSelectedRow = dataSource.searchNext(new Equals("SECURITYMANAGER", "Y"));

		if (iSelectedRow >= 0)
		{
			dataSource.setSelectedRow(iSelectedRow);

			// HOST and PORT come from parsing the JDBC URL; USERNAME and PASSWORD are added from
			// the row.
			IBean bean = SharedUtil.separateJdbcUrl(dataSource.getValueAsString("URL"));

			bean.put("USERNAME", dataSource.getValueAsString("USERNAME"));
			bean.put("PASSWORD", dataSource.getValueAsString("PASSWORD"));
			
			return bean;
		}
		
		return new Bean();
	}
}
