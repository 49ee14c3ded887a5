/*
 * Serves the application list as an in-memory storage. loadData builds one row per valid
 * application zone from the zone properties and state columns. insert, update and delete turn row
 * changes into files and zone properties. Creating an application copies the resource files, then
 * the template files over them, makes the source directories, writes the properties and the
 * parameter file, and sets the build file properties. A rename moves the directory, and every
 * later step uses the new ID. The static helpers edit project files in place: build file, start
 * pages and launch files through XML or regular expressions, IDE files from templates, the class
 * path and translation files.
 */
package com.obnodor.visionx.persist;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource.MetaDataCacheRole;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.Configuration.ApplicationListOption;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.persist.DataSourceException;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * The {@link ApplicationStorage} lists the applications of VisionX (the application zones) with
 * their descriptive properties, creates, renames and deletes applications, and offers the helpers
 * that keep the project files of an application (build file, start pages, IDE projects, class
 * path, translations) in line with these properties.
 * <p>
 * The properties of an application are kept in its zone configuration below
 * <code>/application/info/</code>.
 */
public class ApplicationStorage extends AbstractMemStorage
{
	/** the columns with the properties of an application, stored below /application/info/. */
	private static final String[] INFO_COLUMNS = {"TITLE", "DESCRIPTION", "VERSION", "TEMPLATE", "IMAGENAME", "PACKAGE", 
												  "APPCLASSNAME", "CONFIG", "LANG_CODE", "LANGUAGE", "COMPANY_NAME", "COMPANY_URL", 
												  "WELCOMESCREEN", "HOMESCREEN", "FRAME_IMAGE", "BACKGROUND", "BACKGROUND_COLOR", 
												  "BACKGROUND_VALIGN", "BACKGROUND_HALIGN", "SHOWMENU", "SHOWTOOLBAR", "SMALLTOOLBAR", 
												  "SHOWCOMBOBOXEDITBUTTON", "ROLLBACK", "RESPONSIVEMODE", "AUTOLOGIN_USERNAME", "AUTOLOGIN_PASSWORD"};
	
	/** the launcher parameters of the application's parameter file (<code>CONFIG</code>) and the columns that hold them. */
	private static final String[] PARAMETERS = {"Application.name", "ID", "Application.title", "TITLE", "Application.WelcomeScreen", "WELCOMESCREEN", 
												"Application.Login.username", "AUTOLOGIN_USERNAME", "Application.version", "VERSION", "Company.name", "COMPANY_NAME", 
												"Company.url", "COMPANY_URL", "Application.About.text", "DESCRIPTION", 
												"Application.Menu.visible", "SHOWMENU", "Application.Menu.rollback.visible", "ROLLBACK", 
												"Application.ComboBoxEditor.editButton.visible", "SHOWCOMBOBOXEDITBUTTON", 
												"Application.Menu.ToolBar.small", "SMALLTOOLBAR", "Application.Menu.ToolBar.visible", "SHOWTOOLBAR"};
	
	/** the source and library directories of a new application. */
	private static final String[] SOURCE_DIRS = {"src.client", "src.server", "src.shared", "libs/client", "libs/server"};
	
	/** the file of the application's thumbnail, in the application directory. */
	private static final String THUMBNAIL_FILE = "thumbnail.png";
	
	/** the zone path of the application properties. */
	private static final String INFO_PATH = "/application/info/";
	
	/** the launcher parameter of the meta data cache role. */
	private static final String PARAM_METADATA_CACHE_ROLE = "RemoteDataSource.MetaDataCacheRole";
	
	/** whether a long operation was cancelled (escape key). */
	volatile boolean cancelled = false;
	
	/** which applications are listed. */
	private ApplicationListOption applicationListOption = ApplicationListOption.Visible;
	
	/** whether an update leaves the project files alone. */
	private boolean updateOnlyDefaultLaunchConfig = false;
	
	/**
	 * Creates a new {@link ApplicationStorage}.
	 */
	public ApplicationStorage()
	{
		super();
	}
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Abstract methods implementation
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rdef = new RowDefinition();
		
		// ID is the key and the directory name; NAME is the shown name and must not be null.
		// loadData sets both to the same value.
		rdef.addColumnDefinition(new ColumnDefinition("ID"));
		rdef.addColumnDefinition(new ColumnDefinition("NAME"));
		
		// Every info column is a row column of the same name. loadData and writeInfo map it to its
		// lower-case zone key, e.g. COMPANY_URL to /application/info/company_url.
		for (String sColumn : INFO_COLUMNS)
		{
			rdef.addColumnDefinition(new ColumnDefinition(sColumn));
		}
		
		// the state in the list: not locked, startable unless it waits for an update; no store thumbnail, 
		// module update or designer files of its own
		rdef.addColumnDefinition(new ColumnDefinition("LOCKED"));
		rdef.addColumnDefinition(new ColumnDefinition("ALLOW_START"));
		rdef.addColumnDefinition(new ColumnDefinition("THUMBNAIL"));
		rdef.addColumnDefinition(new ColumnDefinition("MODULE_UPDATE_REQUIRED"));
		rdef.addColumnDefinition(new ColumnDefinition("LOAD_XML"));
		// the application's own thumbnail, that IMAGENAME names
		rdef.addColumnDefinition(new ColumnDefinition("IMAGEDATA", new BinaryDataType()));
		// the tunnel provider of the application's data source
		rdef.addColumnDefinition(new ColumnDefinition("TUNNEL_PROVIDER"));
		
		rdef.setPrimaryKeyColumnNames(new String[] {"ID"});
		rdef.getColumnDefinition("NAME").setNullable(false);
		
		return rdef;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadData(MemDataBook pDataBook, ICondition pFilter) throws ModelException
	{
		pDataBook.close();
		pDataBook.open();
		
		// the applications, without VisionX itself
		for (String sId : AppManager.listApplicationNames(applicationListOption))
		{
			ApplicationZone zone = Configuration.getApplicationZone(sId);
			
			// Missing or invalid zones are skipped, so such an application does not appear in the
			// list.
			if (zone != null && zone.isValid())
			{
				pDataBook.insert(false);
				pDataBook.setValue("ID", sId);
				pDataBook.setValue("NAME", sId);
				
				for (String sColumn : INFO_COLUMNS)
				{
					pDataBook.setValue(sColumn, zone.getProperty(INFO_PATH + sColumn.toLowerCase()));
				}
				
				// A title that the zone does not hold is shown as the name.
				if (pDataBook.getValue("TITLE") == null)
				{
					pDataBook.setValue("TITLE", pDataBook.getValue("NAME"));
				}
				
				pDataBook.setValue("LOCKED", "N");
				// ALLOW_START is N while the application waits for a recompile.
				pDataBook.setValue("ALLOW_START", AppManager.getInstance(sId).isRecompile() ? "N" : "Y");
				pDataBook.setValue("TUNNEL_PROVIDER", zone.getProperty("/application/tunnel/provider"));
				
				File fThumbnail = new File(zone.getDirectory(), THUMBNAIL_FILE);
				
				try
				{
					// IMAGEDATA holds the bytes of thumbnail.png in the application directory, or
					// null when the file is missing. A read error aborts the whole load.
					pDataBook.setValue("IMAGEDATA", fThumbnail.exists() ? FileUtil.getContent(fThumbnail) : null);
				}
				catch (IOException ioe)
				{
					throw new ModelException("The thumbnail of '" + sId + "' can not be read!", ioe);
				}
			}
		}
		
		pDataBook.saveAllRows();
	}
	
	/**
	 * Creates a new application: the application directory with the files of
	 * <code>resources/application/</code> of VisionX and of the chosen template (zone configuration,
	 * build file, web and mobile settings, translation, libraries), the source and library
	 * directories and the application properties. The directory is named like the application; a
	 * name that starts with <code>.</code> creates a hidden application.
	 * 
	 * @param pEvent the insert event
	 * @throws ModelException if the application exists or can not be created
	 */
	@Override
	public void insert(DataBookEvent pEvent) throws ModelException
	{
		IDataBook book = pEvent.getChangedDataBook();
		
		String sName = book.getValueAsString("NAME");
		
		// Only NAME is required. A null ID takes the name, e.g. NAME orders gives the directory
		// orders.
		if (StringUtil.isEmpty(sName))
		{
			throw new ModelException("The application name is missing!");
		}
		
		String sId = book.getValueAsString("ID");
		
		if (sId == null)
		{
			sId = sName;
		}
		
		// Checked before anything is copied, so the directory of an existing application is not
		// written into.
		if (Configuration.isApplication(sId))
		{
			throw new ModelException("Application '" + sId + "' already exists!");
		}
		
		File dirApp = new File(Configuration.getApplicationsDir(), sId);
		
		try
		{
			// The resources are copied first and the template over them, so template files win.
			// With no template name, or a name that is not a template directory, only the
			// resources are copied.
			copy(new File(AppManager.getVisionX().getResourcesDir(), "/application"), getTemplatePath(book.getValueAsString("TEMPLATE")), dirApp);
			
			for (String sDir : SOURCE_DIRS)
			{
				new File(dirApp, sDir).mkdirs();
			}
			
			// Cleanup runs after the directory is filled and before the zone of the new ID is read
			// below.
			Configuration.cleanup();
			
			// The ID is written back so the row key matches the directory name.
			book.setValue("ID", sId);
			
			if (book.getValue("TITLE") == null)
			{
				book.setValue("TITLE", sName);
			}
			
			// without a template, the application runs in the standard application frame
			if (book.getValue("APPCLASSNAME") == null)
			{
				book.setValue("APPCLASSNAME", ProjX.class.getName());
			}
			
			writeInfo(Configuration.getApplicationZone(sId), book);
			
			// the state in the list, as loadData reads it
			book.setValue("LOCKED", "N");
			// The state columns are set as loadData sets them, so the new row looks like a loaded
			// one.
			book.setValue("ALLOW_START", AppManager.getInstance(sId).isRecompile() ? "N" : "Y");
			book.setValue("TUNNEL_PROVIDER", Configuration.getApplicationZone(sId).getProperty("/application/tunnel/provider"));
			
			String sTitle = book.getValueAsString("TITLE");
			File fBuild = new File(dirApp, "build.xml");
			
			// The build file copied into the new directory is read and written in place. It gets
			// the entered title, the formatted title and the company fields; the sign flag is left
			// as it is.
			setBuildXmlProperties(fBuild, fBuild, sTitle, formatAppTitle(sTitle), sId, book.getValueAsString("VERSION"), 
								  book.getValueAsString("COMPANY_NAME"), book.getValueAsString("COMPANY_URL"), 
								  book.getValueAsString("DESCRIPTION"), null);
		}
		catch (IOException ioe)
		{
			// Copying and writing errors are wrapped in a ModelException; files copied up to that
			// point stay where they are.
			throw new ModelException("Application '" + sId + "' can not be created!", ioe);
		}
	}
	
	/**
	 * Changes the properties of an application. A changed name renames the application directory
	 * (the name is the directory name, e.g. the hidden application <code>.name</code> becomes the
	 * visible application <code>name</code>).
	 * 
	 * @param pEvent the update event
	 * @throws ModelException if the application can not be changed or renamed
	 */
	@Override
	public void update(DataBookEvent pEvent) throws ModelException
	{
		IDataBook book = pEvent.getChangedDataBook();
		IDataRow original = pEvent.getOriginalDataRow();
		
		// The old ID comes from the original row, because the changed row may already carry a new
		// name.
		String sId = original.getValueAsString("ID");
		String sNewName = book.getValueAsString("NAME");
		
		// A rename happens only when the new name is not empty and differs from both the old name
		// and the ID. For example, ID .orders with the new name orders moves the hidden directory
		// .orders to orders.
		if (!StringUtil.isEmpty(sNewName) && !sNewName.equals(original.getValueAsString("NAME")) && !sNewName.equals(sId))
		{
			if (Configuration.isApplication(sNewName))
			{
				throw new ModelException("Application '" + sNewName + "' already exists!");
			}
			
			// The application of the old ID is released before its directory is moved.
			AppManager.getInstance(sId).release();
			
			File dirOld = Configuration.getApplicationZone(sId).getDirectory();
			File dirNew = new File(dirOld.getParentFile(), sNewName);
			
			// renameTo returns false instead of throwing. In that case a ModelException ends the
			// update before any property is written.
			if (!dirOld.renameTo(dirNew))
			{
				throw new ModelException("Application '" + sId + "' can not be renamed to '" + sNewName + "'!");
			}
			
			Configuration.cleanup();
			
			// From here on every step uses the new ID, and the row's ID is changed to match, so
			// the key follows the directory.
			sId = sNewName;
			
			book.setValue("ID", sId);
		}
		
		writeInfo(Configuration.getApplicationZone(sId), book);
		
		// The thumbnail follows IMAGEDATA: bytes are saved to thumbnail.png, and null deletes the
		// file.
		File fThumbnail = new File(Configuration.getApplicationZone(sId).getDirectory(), THUMBNAIL_FILE);
		
		try
		{
			if (book.getValue("IMAGEDATA") != null)
			{
				FileUtil.save(fThumbnail, (byte[])book.getValue("IMAGEDATA"));
			}
			else
			{
				FileUtil.delete(fThumbnail);
			}
		}
		catch (IOException ioe)
		{
			throw new ModelException("The thumbnail of '" + sId + "' can not be saved!", ioe);
		}
		
		// With updateOnlyDefaultLaunchConfig set, the build file is left alone; only the zone, the
		// parameter file and the thumbnail change.
		if (!updateOnlyDefaultLaunchConfig)
		{
			try
			{
				// toBean passes only ID, TITLE, VERSION and DESCRIPTION, the fields that
				// updateFileProperties reads.
				updateFileProperties(toBean(book));
			}
			catch (Exception e)
			{
				throw new ModelException("The project files of '" + sId + "' can not be updated!", e);
			}
		}
	}
	
	/**
	 * Deletes an application with all its files.
	 * 
	 * @param pEvent the delete event
	 * @throws ModelException if the application can not be deleted
	 */
	@Override
	public void delete(DataBookEvent pEvent) throws ModelException
	{
		String sId = pEvent.getOriginalDataRow().getValueAsString("ID");
		
		// Removing the files is left to AppManager. A false result raises an error before the
		// configuration is cleaned up.
		if (!AppManager.getInstance(sId).delete())
		{
			throw new ModelException("Application '" + sId + "' can not be deleted!");
		}
		
		Configuration.cleanup();
	}
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// User-defined methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * Sets which applications are listed (visible, hidden or all).
	 * 
	 * @param pOption the option
	 */
	public void setApplicationListOption(ApplicationListOption pOption)
	{
		// Null falls back to Visible, the initial option.
		applicationListOption = pOption == null ? ApplicationListOption.Visible : pOption;
	}
	
	/**
	 * Sets whether an update changes only the application properties (and the name), and leaves the
	 * project files alone; they are updated with {@link #updateFileProperties(IBean)} then.
	 * 
	 * @param pOnlyDefault <code>true</code> to leave the project files alone
	 */
	public void setUpdateOnlyDefaultLaunchConfig(boolean pOnlyDefault)
	{
		updateOnlyDefaultLaunchConfig = pOnlyDefault;
	}
	
	/**
	 * Changes an application with the properties that a bean holds; the properties it does not hold
	 * keep their stored values.
	 * 
	 * @param pBean the changed properties, with the <code>ID</code> of the application
	 * @return the application as stored now
	 * @throws DataSourceException if the application does not exist or can not be changed
	 */
	@Override
	public IBean update(IBean pBean) throws DataSourceException
	{
		// Merges a partial bean. The stored application is fetched by ID, and only the properties
		// named in the given bean's type replace stored values, e.g. a bean with ID and TITLE
		// changes only the title. An unknown ID is passed on unchanged.
		IBean bean = fetchBean(new Equals("ID", pBean.get("ID")));
		
		if (bean == null)
		{
			return super.update(pBean);
		}
		
		List<String> liGiven = Arrays.asList(pBean.getBeanType().getPropertyNames());
		
		for (String sName : bean.getBeanType().getPropertyNames())
		{
			if (liGiven.contains(sName))
			{
				bean.put(sName, pBean.get(sName));
			}
		}
		
		return super.update(bean);
	}
	
	/**
	 * Reads an application again.
	 * 
	 * @param pBean the application with its id
	 * @return the application as stored, or <code>null</code> if it does not exist
	 * @throws DataSourceException if reading fails
	 */
	public IBean refetch(IBean pBean) throws DataSourceException
	{
		// Looks the row up again by the bean's values and turns a found row back into a bean.
		Object[] row = refetchRow(createArray(pBean));
		
		return row == null ? null : createBean(row);
	}
	
	/**
	 * Writes the properties of an application into its project files: the build file of the
	 * application gets title, name, version and description.
	 * 
	 * @param pApplication the application (<code>ID</code>, <code>TITLE</code>, <code>VERSION</code>,
	 *                     <code>DESCRIPTION</code>)
	 * @throws Exception if a project file can not be updated
	 */
	public void updateFileProperties(IBean pApplication) throws Exception
	{
		String sId = (String)pApplication.get("ID");
		
		ApplicationZone zone = Configuration.getApplicationZone(sId);
		
		File fBuild = new File(zone.getDirectory(), "build.xml");
		
		// A missing build file is skipped without error. Company fields and the sign flag are
		// passed as null, so setAntProperty keeps their stored values.
		if (fBuild.exists())
		{
			String sTitle = (String)pApplication.get("TITLE");
			
			setBuildXmlProperties(fBuild, fBuild, sTitle, formatAppTitle(sTitle), sId, (String)pApplication.get("VERSION"), 
								  null, null, (String)pApplication.get("DESCRIPTION"), null);
		}
	}
	
	/**
	 * Creates a bean with the properties of an application row.
	 * 
	 * @param pApplication the application row
	 * @return the bean
	 * @throws ModelException if the row can not be read
	 */
	private static IBean toBean(IDataRow pApplication) throws ModelException
	{
		IBean bean = new Bean();
		
		bean.put("ID", pApplication.getValue("ID"));
		bean.put("TITLE", pApplication.getValue("TITLE"));
		bean.put("VERSION", pApplication.getValue("VERSION"));
		bean.put("DESCRIPTION", pApplication.getValue("DESCRIPTION"));
		
		return bean;
	}
	
	/**
	 * Writes the application properties of a row into a zone, and the launcher parameters into the
	 * application's parameter file, the <code>application.xml</code> of its client package that
	 * <code>CONFIG</code> names.
	 * 
	 * @param pZone the zone of the application
	 * @param pRow the row with the properties
	 * @throws ModelException if the zone can not be saved
	 */
	private static void writeInfo(ApplicationZone pZone, IDataRow pRow) throws ModelException
	{
		try
		{
			// A missing CONFIG is derived from PACKAGE, e.g. com.app gives
			// /com/app/application.xml. It is written back into the row before the loop, so the
			// zone stores it too.
			if (pRow.getValue("CONFIG") == null && pRow.getValue("PACKAGE") != null)
			{
				pRow.setValue("CONFIG", "/" + pRow.getValueAsString("PACKAGE").replace('.', '/') + "/application.xml");
			}
			
			for (String sColumn : INFO_COLUMNS)
			{
				// Each info column goes to its lower-case key; a null value is handed on as null.
				pZone.setProperty(INFO_PATH + sColumn.toLowerCase(), pRow.getValueAsString(sColumn));
			}
			
			pZone.save();
			
			if (pRow.getValue("CONFIG") != null)
			{
				// CONFIG is resolved below the client source directory of the application that the
				// zone names.
				File fConfig = new File(AppManager.getInstance(pZone.getName()).getClientSourceDir(), pRow.getValueAsString("CONFIG"));
				// A missing parameter file is started from an empty XML declaration.
				XmlNode xnConfig = fConfig.exists() ? XmlWorker.readNode(fConfig) : XmlNode.createXmlDeclaration();
				
				// as the settings hand them to the running application: Y/N as true/false, none for the default
				for (int i = 0; i < PARAMETERS.length; i += 2)
				{
					String sValue = pRow.getValueAsString(PARAMETERS[i + 1]);
					
					// PARAMETERS is read in pairs: parameter name, then column. A parameter ending
					// in visible or small gets true only for Y, e.g. SHOWMENU Y gives
					// Application.Menu.visible true, and N or any other text gives false. Null
					// values and all other parameters pass the text unchanged; Application.name
					// gets the ID.
					xnConfig.setNode("/application/" + PARAMETERS[i], sValue == null || !PARAMETERS[i].matches(".*(visible|small)") ? sValue : String.valueOf("Y".equals(sValue)));
				}
				
				XmlWorker.writeNode(fConfig, xnConfig);
			}
		}
		catch (IOException ioe)
		{
			throw new ModelException("Application properties of '" + pZone.getName() + "' can not be saved!", ioe);
		}
	}
	
	/**
	 * Gets whether VisionX leaves the IDE project files of the applications alone (system property
	 * <code>visionx.ide.ignore</code> or option <code>/application/options/ideignore</code> of
	 * VisionX).
	 * 
	 * @return <code>true</code> if IDE files are not managed
	 */
	public static boolean isIDEIgnored()
	{
		// The system property wins. Otherwise the option is read with default false, and any error
		// while reading it counts as not ignored.
		if (Boolean.getBoolean("visionx.ide.ignore"))
		{
			return true;
		}
		
		try
		{
			return Boolean.parseBoolean(AppManager.getVisionX().getApplicationZone().getProperty("/application/options/ideignore", "false"));
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Formats an application title for project and file names: white space and characters other
	 * than letters, digits, <code>_</code>, <code>-</code> and <code>.</code> are removed, e.g.
	 * <code>My App (2)</code> becomes <code>MyApp2</code>.
	 * 
	 * @param pTitle the title
	 * @return the formatted title, or <code>null</code>
	 */
	public static String formatAppTitle(String pTitle)
	{
		if (pTitle == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < pTitle.length(); i++)
		{
			char ch = pTitle.charAt(i);
			
			// isLetterOrDigit keeps letters and digits of any script. A title whose characters are
			// all removed gives an empty string, not null.
			if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.')
			{
				sb.append(ch);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets the formatted title of an application (see {@link #formatAppTitle(String)}); the name
	 * is used if the application has no title.
	 * 
	 * @param pManager the application
	 * @return the formatted title
	 */
	public static String getFormattedAppTitle(AppManager pManager)
	{
		String sTitle = pManager.getApplicationZone().getProperty(INFO_PATH + "title");
		
		// A null or empty title falls back to the application name before formatting.
		if (StringUtil.isEmpty(sTitle))
		{
			sTitle = pManager.getApplicationName();
		}
		
		return formatAppTitle(sTitle);
	}
	
	/**
	 * Gets the template directory of an application, if it was created from a template.
	 * 
	 * @param pManager the application
	 * @return the template directory or <code>null</code>
	 */
	public static File getTemplatePath(AppManager pManager)
	{
		return getTemplatePath(pManager.getApplicationZone().getProperty(INFO_PATH + "template"));
	}
	
	/**
	 * Gets the directory of an application template.
	 * 
	 * @param pTemplate the template name
	 * @return the template directory or <code>null</code> if there is no template of that name
	 */
	public static File getTemplatePath(String pTemplate)
	{
		if (StringUtil.isEmpty(pTemplate))
		{
			return null;
		}
		
		File dir = new File(AppManager.getVisionX().getTemplatesDir(), pTemplate);
		
		// A name that is not a directory below the templates directory counts as no template.
		return dir.isDirectory() ? dir : null;
	}
	
	/**
	 * Gets a resource file: the file of the template, if the template has it, else the file of the
	 * resources.
	 * 
	 * @param pResources the resource directory
	 * @param pTemplate the template directory or <code>null</code>
	 * @param pFile the relative file name
	 * @return the file
	 */
	public static File getTemplateFile(File pResources, File pTemplate, String pFile)
	{
		if (pTemplate != null)
		{
			File file = new File(pTemplate, pFile);
			
			// The template's file is used only if it exists. The resource file is returned even
			// when it does not exist, so callers check existence themselves.
			if (file.exists())
			{
				return file;
			}
		}
		
		return new File(pResources, pFile);
	}
	
	/**
	 * Copies the files that match the patterns from the resources and then from the template
	 * (which overrides the resources) into a target directory.
	 * 
	 * @param pResources the resource directory
	 * @param pTemplate the template directory or <code>null</code>
	 * @param pTarget the target directory
	 * @param pPatterns the patterns of the copied files (<code>!</code> excludes)
	 * @throws IOException if copying fails
	 */
	public static void copy(File pResources, File pTemplate, File pTarget, String... pPatterns) throws IOException
	{
		// Either source may be null or missing and is then skipped. The template is copied second,
		// so its files replace resource files of the same name.
		if (pResources != null && pResources.exists())
		{
			FileUtil.copy(pResources, pTarget, pPatterns);
		}
		
		if (pTemplate != null && pTemplate.exists())
		{
			FileUtil.copy(pTemplate, pTarget, pPatterns);
		}
	}
	
	/**
	 * Merges xml properties (translations, image mappings) into a properties file: keys that are
	 * missing in the target are added; with <code>pOverwrite</code> existing keys get the new
	 * values.
	 * 
	 * @param pSource the new properties (xml), closed by the caller
	 * @param pTarget the properties file
	 * @param pOverwrite <code>true</code> to replace existing values
	 * @throws IOException if reading or writing fails
	 */
	public static void mergeXmlProperties(InputStream pSource, File pTarget, boolean pOverwrite) throws IOException
	{
		Properties propSource = new Properties();
		// The source is read fully into memory; the stream stays open for the caller to close.
		propSource.loadFromXML(new ByteArrayInputStream(FileUtil.getContent(pSource, false)));
		
		Properties propTarget = new Properties();
		
		if (pTarget.exists())
		{
			try (InputStream in = new FileInputStream(pTarget))
			{
				propTarget.loadFromXML(in);
			}
		}
		
		boolean bChanged = false;
		
		for (String sKey : propSource.stringPropertyNames())
		{
			// Without overwrite only new keys are added; with it, differing values are replaced
			// too. For example, target a=1 and source a=2,b=3 give a=1,b=3, or a=2,b=3 with
			// overwrite.
			if (pOverwrite || !propTarget.containsKey(sKey))
			{
				String sValue = propSource.getProperty(sKey);
				
				if (!sValue.equals(propTarget.getProperty(sKey)))
				{
					propTarget.setProperty(sKey, sValue);
					
					bChanged = true;
				}
			}
		}
		
		// The file is written only after a change, or to create it when it is missing.
		if (bChanged || !pTarget.exists())
		{
			try (OutputStream out = new FileOutputStream(pTarget))
			{
				propTarget.storeToXML(out, null, "UTF-8");
			}
		}
	}
	
	/**
	 * Adds libraries to the class path of the Eclipse project of an application
	 * (<code>.classpath</code>), as paths relative to the application directory. Libraries that are
	 * listed already are not added again. Nothing is done if IDE files are ignored.
	 * 
	 * @param pManager the application
	 * @param pLibraries the absolute paths of the libraries
	 * @throws IOException if the class path file can not be read or written
	 */
	public static void updateClasspath(AppManager pManager, List<String> pLibraries) throws IOException
	{
		if (isIDEIgnored() || pLibraries == null)
		{
			return;
		}
		
		File dirApp = pManager.getApplicationZone().getDirectory();
		File fClasspath = new File(dirApp, ".classpath");
		
		if (!fClasspath.exists())
		{
			return;
		}
		
		XmlWorker worker = new XmlWorker();
		XmlNode root = worker.read(fClasspath);
		XmlNode classpath = root.getNode("/classpath");
		
		if (classpath == null)
		{
			return;
		}
		
		// Paths are compared with forward slashes. Libraries inside the application directory
		// become relative, e.g. <app>/libs/client/x.jar gives libs/client/x.jar; others stay
		// absolute.
		String sBase = dirApp.getAbsolutePath().replace('\\', '/') + "/";
		
		boolean bChanged = false;
		
		for (String sLib : pLibraries)
		{
			String sPath = new File(sLib).getAbsolutePath().replace('\\', '/');
			
			if (sPath.startsWith(sBase))
			{
				sPath = sPath.substring(sBase.length());
			}
			
			// An entry is added only if no classpathentry has this path yet. Each entry is added
			// at once, so a library listed twice in pLibraries is added once.
			if (classpath.indexOf("/classpathentry/path", sPath) < 0)
			{
				XmlNode entry = new XmlNode("classpathentry");
				entry.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "kind", "lib"));
				entry.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "path", sPath));
				
				classpath.add(entry);
				
				bChanged = true;
			}
		}
		
		// The file is rewritten only if an entry was added.
		if (bChanged)
		{
			worker.write(fClasspath, root);
		}
	}
	
	/**
	 * Sets the role of the meta data cache of an application (launcher parameter
	 * <code>RemoteDataSource.MetaDataCacheRole</code> in the <code>application.xml</code> files of
	 * its client sources).
	 * 
	 * @param pManager the application
	 * @param pRole the role
	 * @throws IOException if an application file can not be read or written
	 */
	public static void setMetaDataCacheMode(AppManager pManager, MetaDataCacheRole pRole) throws IOException
	{
		FileSearch search = new FileSearch();
		// Every application.xml below the client sources is changed, not only the one CONFIG
		// names. Files without an application root element are left as they are.
		search.search(pManager.getClientSourceDir(), true, "*/application.xml");
		
		XmlWorker worker = new XmlWorker();
		
		for (String sFile : search.getFoundFiles())
		{
			File file = new File(sFile);
			
			XmlNode root = worker.read(file);
			
			if (root.getNode("/application") != null)
			{
				// The role name is stored in upper case; a null role hands null to setNode.
				root.setNode("/application/" + PARAM_METADATA_CACHE_ROLE, pRole == null ? null : pRole.toString().toUpperCase());
				
				worker.write(file, root);
			}
		}
	}
	
	/**
	 * Gets the text of the first tag with a name in a html or xml text.
	 * 
	 * @param pContent the text
	 * @param pTag the tag name, e.g. <code>title</code>
	 * @return the text or <code>null</code>
	 */
	public static String getTag(StringBuilder pContent, String pTag)
	{
		// Matches the tag without regard to case, with or without attributes, across lines. The
		// lazy group stops at the first closing tag, so group 2 is the inner text, e.g. <TITLE
		// lang="en">Orders</title> gives Orders.
		Matcher matcher = Pattern.compile("<" + Pattern.quote(pTag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(pTag) + "\\s*>", 
										  Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(pContent);
		
		return matcher.find() ? matcher.group(2) : null;
	}
	
	/**
	 * Replaces the text of the first tag with a name in a html or xml text.
	 * 
	 * @param pContent the text
	 * @param pTag the tag name
	 * @param pValue the new text
	 */
	private static void replaceTag(StringBuilder pContent, String pTag, String pValue)
	{
		Matcher matcher = Pattern.compile("<" + Pattern.quote(pTag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(pTag) + "\\s*>", 
										  Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(pContent);
		
		if (matcher.find())
		{
			// Only the inner text is replaced, so the tag and its attributes stay; null becomes
			// empty text. Without a match the content is unchanged.
			pContent.replace(matcher.start(2), matcher.end(2), pValue == null ? "" : pValue);
		}
	}
	
	/**
	 * Finds the value of an attribute (<code>name="value"</code>) or of a parameter
	 * (<code>&lt;param name="name" value="value"&gt;</code>).
	 * 
	 * @param pContent the text
	 * @param pName the name
	 * @return the matcher whose group 2 is the value, or <code>null</code>
	 */
	private static Matcher findAttrib(StringBuilder pContent, String pName)
	{
		// The lookbehind keeps matches out of longer names, e.g. searching main does not hit
		// domain="x" or app.main="x". The back reference makes the closing quote the same kind as
		// the opening one.
		Matcher matcher = Pattern.compile("(?<![\\w.-])" + Pattern.quote(pName) + "\\s*=\\s*(['\"])(.*?)\\1", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
								 .matcher(pContent);
		
		if (matcher.find())
		{
			return matcher;
		}
		
		// The second form finds <param name="archive" value="x.jar">. There the name is itself a
		// quoted value and is followed by a quote, not =, so the first pattern cannot match it.
		matcher = Pattern.compile("<param\\s+name\\s*=\\s*['\"]" + Pattern.quote(pName) + "['\"]\\s+value\\s*=\\s*(['\"])(.*?)\\1", 
								  Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(pContent);
		
		return matcher.find() ? matcher : null;
	}
	
	/**
	 * Gets the value of an attribute (<code>name="value"</code>) or of an applet parameter
	 * (<code>&lt;param name="name" value="value"&gt;</code>) in a html text.
	 * 
	 * @param pContent the text
	 * @param pName the attribute or parameter name
	 * @return the value or <code>null</code>
	 */
	public static String getAttrib(StringBuilder pContent, String pName)
	{
		Matcher matcher = findAttrib(pContent, pName);
		
		return matcher == null ? null : matcher.group(2);
	}
	
	/**
	 * Replaces the value of an attribute or applet parameter in a html text.
	 * 
	 * @param pContent the text
	 * @param pName the attribute or parameter name
	 * @param pValue the new value
	 */
	public static void replaceAttrib(StringBuilder pContent, String pName, String pValue)
	{
		Matcher matcher = findAttrib(pContent, pName);
		
		if (matcher != null)
		{
			// Only the value is replaced; the name and quotes stay. Nothing changes if neither
			// form is found.
			pContent.replace(matcher.start(2), matcher.end(2), pValue == null ? "" : pValue);
		}
	}
	
	/**
	 * Gets the source file for a target: the target itself if it exists, else the template.
	 * 
	 * @param pTemplate the template
	 * @param pTarget the target
	 * @return the file to read
	 * @throws IOException if neither exists
	 */
	private static File getSource(File pTemplate, File pTarget) throws IOException
	{
		// The template is read whenever it exists. Only without one is the target itself read, and
		// if neither exists an IOException names the target.
		if (pTemplate != null && pTemplate.exists())
		{
			return pTemplate;
		}
		
		if (pTarget.exists())
		{
			return pTarget;
		}
		
		throw new IOException("File not found: " + pTarget);
	}
	
	/**
	 * Sets a property of an ant build file (<code>&lt;property name="..." value="..."/&gt;</code>),
	 * if the value is not <code>null</code>.
	 * 
	 * @param pProject the project node
	 * @param pName the property name
	 * @param pValue the value
	 */
	private static void setAntProperty(XmlNode pProject, String pName, String pValue)
	{
		// A null value leaves the property as it is, so callers pass null for fields they do not
		// change.
		if (pValue == null)
		{
			return;
		}
		
		// An existing property of that name gets the new value at its index. Otherwise a new
		// element is appended, e.g. app.version 1.1 adds <property name="app.version"
		// value="1.1"/>.
		int iIndex = pProject.indexOf("/property/name", pName);
		
		if (iIndex >= 0)
		{
			pProject.setNode("/property(" + iIndex + ")/value", pValue);
		}
		else
		{
			XmlNode property = new XmlNode("property");
			property.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", pName));
			property.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "value", pValue));
			
			pProject.add(property);
		}
	}
	
	/**
	 * Writes the application properties into the build file of an application.
	 * 
	 * @param pTemplate the build file template (used if it exists)
	 * @param pTarget the build file of the application
	 * @param pTitleOriginal the title as entered
	 * @param pTitle the formatted title
	 * @param pName the application name
	 * @param pVersion the version
	 * @param pCompanyName the company name
	 * @param pCompanyUrl the company url
	 * @param pDescription the description
	 * @param pSigned whether the application archives are signed, or <code>null</code> to keep it
	 * @throws IOException if the file can not be read or written
	 */
	public static void setBuildXmlProperties(File pTemplate, File pTarget, String pTitleOriginal, String pTitle, String pName, 
			                                 String pVersion, String pCompanyName, String pCompanyUrl, String pDescription, 
			                                 Boolean pSigned) throws IOException
	{
		XmlWorker worker = new XmlWorker();
		// The result is always written to pTarget, so when a template exists the target is made
		// from it.
		XmlNode root = worker.read(getSource(pTemplate, pTarget));
		
		XmlNode project = root.getNode("/project");
		
		if (project == null)
		{
			throw new IOException("No ant project: " + pTarget);
		}
		
		setAntProperty(project, "app.title_original", pTitleOriginal);
		setAntProperty(project, "app.title", pTitle);
		setAntProperty(project, "app.name", pName);
		setAntProperty(project, "app.version", pVersion);
		setAntProperty(project, "company.name", pCompanyName);
		setAntProperty(project, "company.url", pCompanyUrl);
		// A null pSigned skips app.sign and keeps its value; true or false is written as text.
		setAntProperty(project, "app.sign", pSigned == null ? null : pSigned.toString());
		
		if (pDescription != null)
		{
			project.setNode("/description", pDescription);
		}
		
		worker.write(pTarget, root);
	}
	
	/**
	 * Writes the start properties into the start page (html) of an application.
	 * 
	 * @param pTemplate the page template (used if it exists)
	 * @param pTarget the page of the application
	 * @param pTitle the title
	 * @param pArchive the archive name (without suffix)
	 * @param pMain the main class
	 * @param pConfig the configuration
	 * @param pSigned whether the archives are signed (archive with suffix <code>_all</code>)
	 * @throws IOException if the file can not be read or written
	 */
	public static void setIndexHtmlProperties(File pTemplate, File pTarget, String pTitle, String pArchive, String pMain, 
			                                  String pConfig, boolean pSigned) throws IOException
	{
		// The page is read as UTF-8 text and edited with regular expressions, not parsed.
		StringBuilder content = new StringBuilder(new String(FileUtil.getContent(getSource(pTemplate, pTarget)), StandardCharsets.UTF_8));
		
		replaceTag(content, "title", pTitle);
		
		if (pArchive != null)
		{
			String sArchive = pArchive;
			
			// A name without .jar gets the suffix, with _all in front of it when signed, e.g.
			// orders gives orders_all.jar. A name that ends in .jar is used as it is.
			if (!sArchive.endsWith(".jar"))
			{
				sArchive = sArchive + (pSigned ? "_all" : "") + ".jar";
			}
			
			replaceAttrib(content, "archive", sArchive);
		}
		
		// A null main or config empties the value that is found instead of keeping it.
		replaceAttrib(content, "main", pMain);
		replaceAttrib(content, "config", pConfig);
		
		FileUtil.save(pTarget, content.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Writes the start properties into a JNLP file of an application.
	 * 
	 * @param pTemplate the JNLP template (used if it exists)
	 * @param pTarget the JNLP file of the application
	 * @param pTitle the title
	 * @param pCodebase the code base
	 * @param pVendor the vendor
	 * @param pShortName the short name (href)
	 * @param pVersion the version
	 * @param pDescription the description
	 * @param pMain the main class argument
	 * @param pConfig the configuration argument
	 * @throws IOException if the file can not be read or written
	 */
	public static void setJnlpProperties(File pTemplate, File pTarget, String pTitle, String pCodebase, String pVendor, 
			                             String pShortName, String pVersion, String pDescription, String pMain, 
			                             String pConfig) throws IOException
	{
		XmlWorker worker = new XmlWorker();
		XmlNode root = worker.read(getSource(pTemplate, pTarget));
		
		XmlNode jnlp = root.getNode("/jnlp");
		
		if (jnlp == null)
		{
			throw new IOException("No jnlp file: " + pTarget);
		}
		
		if (pCodebase != null)
		{
			jnlp.setNode("/codebase", pCodebase);
		}
		
		if (pShortName != null)
		{
			jnlp.setNode("/href", pShortName);
		}
		
		if (pVersion != null)
		{
			jnlp.setNode("/version", pVersion);
		}
		
		if (pTitle != null)
		{
			jnlp.setNode("/information/title", pTitle);
		}
		
		if (pVendor != null)
		{
			jnlp.setNode("/information/vendor", pVendor);
		}
		
		if (pDescription != null)
		{
			jnlp.setNode("/information/description", pDescription);
		}
		
		XmlNode arguments = jnlp.getNode("/application-desc");
		
		// Arguments are replaced only when a main or config is given. In that case all old
		// arguments are removed and the given ones are inserted; with both null the old arguments
		// stay.
		if (arguments != null && (pMain != null || pConfig != null))
		{
			while (arguments.getNode("/argument") != null)
			{
				arguments.removeNode("/argument");
			}
			
			if (pMain != null)
			{
				arguments.insertNode("/argument", pMain);
			}
			
			if (pConfig != null)
			{
				arguments.insertNode("/argument", pConfig);
			}
		}
		
		worker.write(pTarget, root);
	}
	
	/**
	 * Writes the deploy name and context root into the web component settings of an Eclipse project
	 * (<code>org.eclipse.wst.common.component</code>).
	 * 
	 * @param pWorker the xml worker
	 * @param pSource the settings to read
	 * @param pTarget the settings to write
	 * @param pProjectName the project name (deploy name)
	 * @param pContextPath the context root, or <code>null</code> to keep it
	 * @throws IOException if the file can not be read or written
	 */
	public static void setWebComponentProperties(XmlWorker pWorker, File pSource, File pTarget, String pProjectName, 
			                                     String pContextPath) throws IOException
	{
		XmlNode root = pWorker.read(pSource);
		
		XmlNode module = root.getNode("/project-modules/wb-module");
		
		if (module == null)
		{
			throw new IOException("No web module: " + pSource);
		}
		
		if (pProjectName != null)
		{
			module.setNode("/deploy-name", pProjectName);
		}
		
		if (pContextPath != null)
		{
			// A context-root property is updated at its index or appended when missing, as in
			// setAntProperty.
			int iIndex = module.indexOf("/property/name", "context-root");
			
			if (iIndex >= 0)
			{
				module.setNode("/property(" + iIndex + ")/value", pContextPath);
			}
			else
			{
				XmlNode property = new XmlNode("property");
				property.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", "context-root"));
				property.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "value", pContextPath));
				
				module.add(property);
			}
		}
		
		// Source and target may differ, so the settings can be produced from a separate file.
		pWorker.write(pTarget, root);
	}
	
	/**
	 * Creates the IntelliJ project of an application from the project templates: the module file
	 * <code>&lt;title&gt;.iml</code>, <code>.idea/modules.xml</code> and the run configuration. The
	 * placeholders <code>${app.title}</code>, <code>${app.main}</code> and
	 * <code>${app.config}</code> of the templates are replaced.
	 * 
	 * @param pWorker the xml worker
	 * @param pTitle the formatted title
	 * @param pTarget the application directory
	 * @param pResources the resource directory of the project templates
	 * @param pTemplate the template directory or <code>null</code>
	 * @param pMain the main class
	 * @param pConfig the configuration
	 * @throws IOException if a file can not be created
	 */
	public static void createIntelliJFiles(XmlWorker pWorker, String pTitle, File pTarget, File pResources, File pTemplate, 
			                               String pMain, String pConfig) throws IOException
	{
		// Only the module file and the run configuration are named after the title, e.g. Orders
		// gives Orders.iml and .idea/runConfigurations/Orders.xml.
		createFromTemplate(pResources, pTemplate, "/application.iml", new File(pTarget, pTitle + ".iml"), pTitle, pMain, pConfig);
		createFromTemplate(pResources, pTemplate, "/.idea/modules.xml", new File(pTarget, "/.idea/modules.xml"), pTitle, pMain, pConfig);
		createFromTemplate(pResources, pTemplate, "/.idea/runConfigurations/application.xml", 
						   new File(pTarget, "/.idea/runConfigurations/" + pTitle + ".xml"), pTitle, pMain, pConfig);
	}
	
	/**
	 * Creates the NetBeans project of an application from the project templates
	 * (<code>nbproject/project.xml</code>, <code>nbproject/build-impl.xml</code> and
	 * <code>nbbuild.xml</code>). The placeholder <code>${app.title}</code> is replaced.
	 * 
	 * @param pWorker the xml worker
	 * @param pTitle the formatted title
	 * @param pTarget the application directory
	 * @param pResources the resource directory of the project templates
	 * @param pTemplate the template directory or <code>null</code>
	 * @throws IOException if a file can not be created
	 */
	public static void createNetbeansFiles(XmlWorker pWorker, String pTitle, File pTarget, File pResources, File pTemplate) throws IOException
	{
		// No main class or configuration is given, so those placeholders become empty text.
		createFromTemplate(pResources, pTemplate, "/nbproject/project.xml", new File(pTarget, "/nbproject/project.xml"), pTitle, null, null);
		createFromTemplate(pResources, pTemplate, "/nbproject/build-impl.xml", new File(pTarget, "/nbproject/build-impl.xml"), pTitle, null, null);
		createFromTemplate(pResources, pTemplate, "/nbbuild.xml", new File(pTarget, "/nbbuild.xml"), pTitle, null, null);
	}
	
	/**
	 * Creates a file from a project template with replaced placeholders. A missing template is
	 * skipped; an existing target is kept.
	 * 
	 * @param pResources the resource directory
	 * @param pTemplate the template directory or <code>null</code>
	 * @param pFile the relative template file
	 * @param pTarget the target file
	 * @param pTitle the title
	 * @param pMain the main class or <code>null</code>
	 * @param pConfig the configuration or <code>null</code>
	 * @throws IOException if the file can not be created
	 */
	private static void createFromTemplate(File pResources, File pTemplate, String pFile, File pTarget, String pTitle, 
			                               String pMain, String pConfig) throws IOException
	{
		File fTemplate = getTemplateFile(pResources, pTemplate, pFile);
		
		// Returns without error when the template file is missing or the target already exists, so
		// existing project files are never overwritten.
		if (!fTemplate.exists() || pTarget.exists())
		{
			return;
		}
		
		String sContent = new String(FileUtil.getContent(fTemplate), StandardCharsets.UTF_8);
		
		// Every occurrence of each placeholder is replaced as plain text; null values become empty
		// text.
		sContent = sContent.replace("${app.title}", pTitle == null ? "" : pTitle);
		sContent = sContent.replace("${app.main}", pMain == null ? "" : pMain);
		sContent = sContent.replace("${app.config}", pConfig == null ? "" : pConfig);
		
		// Parent directories are created first, e.g. .idea/runConfigurations for a new project.
		pTarget.getParentFile().mkdirs();
		
		FileUtil.save(pTarget, sContent.getBytes(StandardCharsets.UTF_8));
	}
	
}	// ApplicationStorage
