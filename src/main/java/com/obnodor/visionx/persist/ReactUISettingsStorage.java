package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ant.AntRunner;
import com.obnodor.visionx.server.http.rest.PreviewResourcePhaseController;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.LongDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * This class introduces a storage for react ui mobile.xml settings. This table contains all available mobile parameter to set a application in corporate or standard mode.
 * <p>
 * It also writes changes to a ui plugin and their implementations:
 * <ul>
 *   <li>PRESERVE_UI refers to preserving the ui on reload</li>
 *   <li>THEME refers to a built-in theme</li>
 *   <li>COLORSCHEME refers to a special color scheme dependent on the theme, e.g. "default"</li>
 *   <li>FAVICON refers to a custom favicon in the ui deliverables</li>
 * </ul>
 */
public class ReactUISettingsStorage extends AbstractManagedStorage
{

	/**
	 * The mobile.xml file.
	 */
	private File mobileXmlFile = null;
	
	//~ Methods --------------------------------------------------------------------------

	/**
	 * Gets the app instance.
	 * 
	 * @param event changed event
	 * @return the app instance or <code>null</code> if the mobile.xml was set directly
	 * @throws ModelException
	 */
	@Override
	protected AppManager getAppManager(DataBookEvent event) throws ModelException
	{
		// With a directly set mobile.xml no application is resolved and later steps receive a null
		// manager.
		if (mobileXmlFile == null)
		{
			return super.getAppManager(event);
		}
		
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadApplicationData(MemDataBook dataBook, ICondition filter) throws ModelException
	{
		if (mobileXmlFile == null)
		{
			super.loadApplicationData(dataBook, filter);
		}
		else
		{
			// A directly set file is loaded without a manager, so the UI directory, css and
			// favicon stay empty.
			loadData(null, dataBook);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();

		rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("MODE", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PRESERVE_UI", new BooleanDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("THEME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("COLORSCHEME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("CSS", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("CSS_PATH", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("CSS_LASTMODIFIED", new LongDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("FAVICON", new BinaryDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("RESPONSIVEMODE", new BooleanDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("RESPONSIVE_MINI", new BigDecimalDataType(4, 0)));
		rowDefinition.addColumnDefinition(new ColumnDefinition("RESPONSIVE_SMALL", new BigDecimalDataType(4, 0)));

		rowDefinition.getColumnDefinition("MODE").setAllowedValues(new Object[] {"standard", "corporation"});
		rowDefinition.getColumnDefinition("MODE").setDefaultValue("standard");
		rowDefinition.getColumnDefinition("MODE").setNullable(false);

		rowDefinition.getColumnDefinition("THEME").setAllowedValues(new Object[] {"basti", "basti_small", "basti_mobile"});
		rowDefinition.getColumnDefinition("THEME").setDefaultValue("basti");
		rowDefinition.getColumnDefinition("THEME").setNullable(false);

		rowDefinition.getColumnDefinition("COLORSCHEME").setAllowedValues(new Object[] {"default", "dark", "blue", "orange"});
		rowDefinition.getColumnDefinition("COLORSCHEME").setDefaultValue("default");
		rowDefinition.getColumnDefinition("COLORSCHEME").setNullable(false);

		rowDefinition.getColumnDefinition("PRESERVE_UI").setNullable(false);
		rowDefinition.getColumnDefinition("RESPONSIVEMODE").setNullable(false);

		rowDefinition.setPrimaryKeyColumnNames(new String[] { "APPL_ID" });
		
		ColumnView defaultView = new ColumnView(rowDefinition);
		defaultView.removeColumnNames(new String[] {"CSS_PATH", "CSS_LASTMODIFIED"});
		
		rowDefinition.setColumnView(null, defaultView);

		return rowDefinition;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadData(AppManager appManager, MemDataBook dataBook) throws ModelException
	{
		File xmlFile = getCurrentMobileXmlFile(appManager);
		
		if (xmlFile.exists())
		{
			try
			{
				XmlWorker worker = new XmlWorker();
				XmlNode xRoot = worker.read(xmlFile);
				
				String preserveUI = null;
				String layout = null;
				String theme = null;
				String colorScheme = null;
				String css = null;
				String cssPath = null;
				// Stays -1 when there is no css file, so any later file makes isCssModified report
				// a change.
				long cssLastModified = -1;
				byte[] favicon = null;
				String useResponsiveMode = null;
				String resposiveWidthSmall = null;
				String resposiveWidthMini = null;
				
				layout = getParameter(xRoot, "Mobile.layout");
				preserveUI = getParameter(xRoot, "Mobile.preserveOnReload");
				theme = getParameter(xRoot, "Mobile.theme");
				colorScheme = getParameter(xRoot, "Mobile.colorScheme");
				
				if (StringUtil.isEmpty(theme))
				{
					theme = "basti";
				}	

				if (StringUtil.isEmpty(colorScheme))
				{
					colorScheme = "default";
				}	
				
				// get the current zone's ui css and favicon
				File zoneUIFolder  = getUIDirectory(appManager);
				if (zoneUIFolder != null)
				{
					File uiCssFile = new File(zoneUIFolder, "/application.css");
					if (uiCssFile.exists())
					{
						css = new String(FileUtil.getContent(uiCssFile));
						
						if (StringUtil.isEmpty(css))
						{
							// An empty css file is shown with a placeholder comment instead of an
							// empty text.
							css = "/*\n"
								+ "  Put your custom application styles in this file.\n"
								+ "*/\n\n";
						}
					
						cssLastModified = uiCssFile.lastModified();
					}
					
					// The path is set even if the file does not exist yet, so a later update can
					// create it.
					cssPath = uiCssFile.getAbsolutePath();
					
					File faviconFile = getFavicon(appManager);

					if (faviconFile.exists())
					{
						favicon = FileUtil.getContent(faviconFile);
					}
				}
				
				useResponsiveMode = getParameter(xRoot, "Application.responsive");
				
				// responsive mode breakpoints
				resposiveWidthMini = getParameter(xRoot, "Application.responsive.mini.width");
				if (StringUtil.isEmpty(resposiveWidthMini))
				{
					resposiveWidthMini = "520";
				}
				
				resposiveWidthSmall = getParameter(xRoot, "Application.responsive.small.width");
				if (StringUtil.isEmpty(resposiveWidthSmall))
				{
					resposiveWidthSmall = "950";
				}
			
				// At most one row is produced; nothing is loaded when the mobile.xml does not
				// exist.
				dataBook.insert(false);
				
				dataBook.setValues(
						new String[] {
								"APPL_ID", "MODE", "PRESERVE_UI", 
								"THEME", "COLORSCHEME", "CSS", "CSS_PATH",
								"CSS_LASTMODIFIED", "FAVICON",
								"RESPONSIVEMODE", "RESPONSIVE_MINI", "RESPONSIVE_SMALL" }, 
						new Object[] { 
								// see #setMobileXmlFile(File)
								mobileXmlFile == null ? appManager.getApplicationName() : mobileXmlFile.getAbsolutePath(),
								StringUtil.isEmpty(layout) ? "standard" : layout,
								Boolean.valueOf(preserveUI), 
								theme,
								StringUtil.isEmpty(colorScheme) ? "default" : colorScheme,
								css,
								cssPath,
								Long.valueOf(cssLastModified),
								favicon,
								Boolean.valueOf(useResponsiveMode),
								new BigDecimal(resposiveWidthMini),
								new BigDecimal(resposiveWidthSmall)
							});
			}
			catch (Exception e)
			{
				throw new ModelException("Failed to read from deployment descriptor!", e);
			}

			// Saving marks the freshly loaded row as unchanged, so it is not written back as an
			// insert.
			dataBook.saveAllRows();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void insert(AppManager appManager, DataBookEvent event) throws ModelException
	{
		// Rows are counted before the insert is turned into an update, so the storage holds at
		// most one row.
		if (event.getChangedDataBook().getRowCount() >= 2)
		{
			throw new ModelException("There can only be one or no row with this storage.");
		}
		
		update(appManager, event);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void update(AppManager appManager, DataBookEvent event) throws ModelException
	{
		boolean writeMobileXML = false;
		boolean writeCSS = false;
		
		try
		{
			IDataBook dataBook = event.getChangedDataBook();
	
			File xmlFile = getCurrentMobileXmlFile(appManager);
			
			if (xmlFile.exists())
			{
				try
				{
					XmlWorker worker = new XmlWorker();
					XmlNode xRoot = worker.read(xmlFile);
	
					writeMobileXML = updateParameter(xRoot, "Mobile.layout", dataBook.getValueAsString("MODE"), "standard");
					writeMobileXML |= updateParameter(xRoot, "Mobile.preserveOnReload", (Boolean)dataBook.getValue("PRESERVE_UI"), Boolean.FALSE);
					writeMobileXML |= updateParameter(xRoot, "Mobile.theme", dataBook.getValueAsString("THEME"), "basti");
					writeMobileXML |= updateParameter(xRoot, "Mobile.colorScheme", dataBook.getValueAsString("COLORSCHEME"), "default");
					writeMobileXML |= updateParameter(xRoot, "Application.responsive", (Boolean)dataBook.getValue("RESPONSIVEMODE"), Boolean.FALSE);
					writeMobileXML |= updateParameter(xRoot, "Application.responsive.mini.width", dataBook.getValueAsString("RESPONSIVE_MINI"), "520");
					writeMobileXML |= updateParameter(xRoot, "Application.responsive.small.width", dataBook.getValueAsString("RESPONSIVE_SMALL"), "950");
					
					// The file is rewritten even when no parameter changed.
					new XmlWorker().write(xmlFile, xRoot);
				}
				catch (Exception e)
				{
					throw new ModelException("Failed to read from deployment descriptor!", e);
				}
			}
			
			File zoneUIFolder  = getUIDirectory(appManager);
	
			// ui related settings - CSS / FAVICON (Early abort if not available)
			if (zoneUIFolder != null)
			{
				if (dataBook.getValue("CSS_PATH") != null)
				{
					String css = dataBook.getValueAsString("CSS");
					try 
					{
						File uiCssFile = new File(dataBook.getValueAsString("CSS_PATH"));
						
						// CSS_PATH comes from the row, so the target is checked to lie inside the
						// ui directory before anything is written.
						if (!isInsideDirectory(zoneUIFolder, uiCssFile))
						{
							throw new ModelException("Css file is not located in the ui directory!");
						}
						
						FileUtil.save(uiCssFile, css != null ? css.getBytes() : new byte[0]);
						writeCSS = true;
						
						dataBook.setValue("CSS_LASTMODIFIED", uiCssFile.lastModified());
					}
					catch (Exception e)
					{
						throw new ModelException("Failed to save external css file!", e);
					}
				}

				// favicon
				try 
				{
					// old row
					IDataRow oldRow = event.getOriginalDataRow();
					// changed row
					IDataRow changedRow = event.getChangedDataBook();
					
					// old favicon
					byte[] oldFavicon = BinaryDataType.getContent(oldRow.getValue("FAVICON"));
					// changed new favicon
					byte[] newFavicon = BinaryDataType.getContent(changedRow.getValue("FAVICON"));
					
					if (!Arrays.equals(oldFavicon, newFavicon))
					{
						// source of the default favicon
						File customFaviconFile = new File(
								AppManager.getVisionX().getResourcesDir(),
								"/application/WebContent/favicon.ico");
						
						// destination favicons to update / save
						FileSearch search = new FileSearch();
						// All favicon.ico files under WebContent are replaced, except those in
						// WEB-INF, META-INF and help.
						search.search(new File(appManager.getApplicationZone().getDirectory(),  
										"/WebContent/"), true, new String[] {
																	"*/favicon.ico",
																	"!/WEB-INF",
																	"!/META-INF",
																	"!/help"
																});
						
						// default favicon content
						byte[] newFav = null; 
						
						// flag to prevent multiple loading!
						boolean favoriconLoaded = false;
						
						// create new / update favicon !
						for (String faviconUpdateFile : search.getFoundFiles())
						{
							File updateFile = new File(faviconUpdateFile);
							
							// A null new favicon means it was cleared: every found favicon is
							// overwritten with the default resource, which is read once and also
							// put back into the row.
							if (newFavicon == null) 
							{
								// favicon was removed - restore the default one
								if (customFaviconFile.exists())
								{
									if (!favoriconLoaded)
									{
										newFav = FileUtil.getContent(customFaviconFile);
									}
	
									FileUtil.save(updateFile, newFav);
									writeMobileXML = true;
									
									if (!favoriconLoaded)
									{
										changedRow.setValue("FAVICON", newFav);	
										
										favoriconLoaded = true;
									}
								}
							}
							else
							{
								// newFavicon - update
								FileUtil.save(updateFile, newFavicon);	
								writeMobileXML = true;
							}
						}
					}
				}
				catch (Exception e)
				{
					if (e instanceof ModelException)
					{
						throw (ModelException)e;
					}
					
					throw new ModelException("Failed to change favicon!", e);
				}
			}
		}
		finally
		{
			// Runs even when a step failed, so changes already written are still picked up; a
			// mobile.xml or favicon change relaunches the app, a CSS-only change just reloads
			// styles.
			if (appManager != null)
			{
				// relaunch the application as the react ui has been changed
				if (writeMobileXML)
				{
					PreviewResourcePhaseController.relaunch(appManager.getApplicationName());
				}
				else if (writeCSS)
				{
					PreviewResourcePhaseController.reloadCss(appManager.getApplicationName());	
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void delete(AppManager appManager, DataBookEvent event) throws ModelException
	{
		File xmlFile = getCurrentMobileXmlFile(appManager);
		
		if (xmlFile.exists())
		{
			try
			{
				XmlWorker worker = new XmlWorker();
				XmlNode xRoot = worker.read(xmlFile);

				String[] keys = new String[] { 
						"Mobile.layout", "Mobile.preserveOnReload", "Application.responsive",
						"Application.responsive.mini.width", "Application.responsive.small.width",
						"Mobile.theme", "Mobile.colorScheme"
				};

				for (int i = 0; i < keys.length; i++)
				{
					XmlNode xChild = findParameter(xRoot, keys[i]);
	
					if (xChild != null)
					{
						xRoot.remove(xChild);
					}
				}
				
				new XmlWorker().write(xmlFile, xRoot);
			}
			catch (Exception e)
			{
				throw new ModelException("Failed to delete settings from deployment descriptor!", e);
			}
		}
	}
	
	/**
	 * Checks whether the given file is located within the given directory.
	 * 
	 * @param pDirectory the directory
	 * @param pFile the file
	 * @return <code>true</code> if the file is located within the directory
	 * @throws IOException if resolving the canonical paths fails
	 */
	private static boolean isInsideDirectory(File pDirectory, File pFile) throws IOException
	{
		String dir = pDirectory.getCanonicalPath();
		String path = pFile.getCanonicalPath();
		
		// A separator is appended before the prefix test so a sibling such as "ui2" does not count
		// as inside "ui"; canonical paths resolve ".." and links first.
		return path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
	}
	
	/**
	 * Gets a node in the specified XML document.
	 *
	 * @param xRoot the XML document
	 * @param name the node name
	 * @return the node or <code>null</code> if it does not exist
	 */
	public static XmlNode findParameter(XmlNode xRoot, String name)
	{
		// Same lookup order as getParameter: react section first, then plain parameters.
		XmlNode xResult = findNodeByName(xRoot.getNode("/mobile/react/parameters/"), name);
		
		if (xResult != null)
		{
			return xResult;
		}
		else
		{
			return findNodeByName(xRoot.getNode("/mobile/parameters/"), name);	
		}
	}

	/**
	 * Gets the XmlNode with given name, or <code>null</code> if not found. Only the first found 
	 * name is considered, there should be no nodes with the same name.
	 * 
	 * @param xRoot the root XmlNode
	 * @param name the node name to search for
	 * @return the node with given name, in case there is one child with that name
	 * @see XmlNode#getNode(String)
	 */
	private static XmlNode findNodeByName(XmlNode xRoot, String name)
	{
		if (xRoot != null)
		{
			List<XmlNode> lstNodes = xRoot.getNodes();
			
			for (XmlNode xNode : lstNodes)
			{
				if (CommonUtil.equals(xNode.getName(), name))
				{
					return xNode;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets a parameter in the specified XML document.
	 *
	 * @param xRoot the XML document
	 * @param name the property name to search for
	 * @return the property value or <code>null</code>, if it does not exist
	 */
	public static String getParameter(XmlNode xRoot, String name)
	{
		// The react section wins over the plain parameters section when both hold the name.
		String xValue = xRoot.getNodeValue("/mobile/react/parameters/" + name);
		
		if (xValue != null)
		{
			return xValue;
		}
		else
		{
			return xRoot.getNodeValue("/mobile/parameters/" + name);
		}
	}

	/**
	 * Updates a node value. This method is used to compare and store the new value in the mobile.xml.
	 *
	 * @param xRoot the XML document
	 * @param name the node name
	 * @param value the new value
	 * @param defaultValue the default value
	 * @return <code>true</code> if changed, <code>false</code> otherwise (same as the current value)
	 */
	private static <T> boolean updateParameter(XmlNode xRoot, String name, T value, T defaultValue)
	{
		XmlNode xChild = findParameter(xRoot, name);

		boolean changed = false;
		
		if (!CommonUtil.equals(defaultValue, value))
		{
			if (xChild == null)
			{
				changed = true;
				
				// New parameters always go under the react section, even when the old value was
				// found in the plain parameters section.
				xChild = xRoot.insertNode("/mobile/react/parameters/" + name, null);
			}
			else
			{
				// An existing node counts as changed only when its text differs from the new
				// value's string form.
				changed = !CommonUtil.equals(xChild.getValue(), value != null ? value.toString() : null);
			}
			
			xChild.setValue(value != null ? value.toString() : null);
		}
		else if (xChild != null)
		{
			changed = !CommonUtil.equals(xChild.getValue(), value != null ? value.toString() : null);
			
			xChild.removeFromParent();
		}
		
		return changed;
	}

	/**
	 * Sets the mobile.xml directly (e.g. to map an additional react frontend).
	 * 
	 * @param pValue the <code>File</code> to the mobile.xml.
	 */
	public void setMobileXmlFile(File pValue)
	{
		mobileXmlFile = pValue;
	}
	
	/**
	 * Gets the mobile.xml file for the given {@link AppManager}.
	 * <p>
	 * This file uses {@link #getMobileXmlFile(AppManager)} until {@link #setMobileXmlFile(File)} was called.
	 * </p>
	 *
	 * @param pApp the {@link AppManager}
	 * 
	 * @return the mobile.xml file
	 * @see #getMobileXmlFile(AppManager)
	 * @see #setMobileXmlFile(File)
	 */
	protected File getCurrentMobileXmlFile(AppManager pApp)
	{
		if (mobileXmlFile == null)
		{
			return getMobileXmlFile(pApp);
		}
		else
		{
			return mobileXmlFile;
		}
	}
	
	/**
	 * Gets the mobile.xml file for the given {@link AppManager}.
	 *
	 * @param pApp the {@link AppManager}
	 * @return the mobile.xml file
	 */
	public static File getMobileXmlFile(AppManager pApp)
	{
		return new File(pApp.getApplicationZone().getDirectory(), "/mobile.xml");
	}
	
	/**
	 * Gets the ui pluginDirectory directory.
	 * 
	 * @param appManager the manager instance
	 * @return the ui file directory
	 */
	public static File getUIDirectory(AppManager appManager)
	{
		if (appManager == null)
		{
			return null;
		}
		else
		{
			return getUIDirectory(new File(appManager.getApplicationZone().getDirectory(),  
					"/WebContent/"));
		}
	}
	
	/**
	 * Gets the ui pluginDirectory directory.
	 *
	 * @param pWebContentDirectory the web content folder
	 * @return the ui file directory
	 */
	public static File getUIDirectory(File pWebContentDirectory)
	{
		File legacyUIDir = new File(pWebContentDirectory, "/ui");
		
		// An existing "ui" folder is preferred over the folder found through the hashed main
		// script.
		if (legacyUIDir.exists())
		{
			return legacyUIDir;
		}

		File fileUIHash = searchUIHashFile(pWebContentDirectory);
		if (fileUIHash == null)
		{
			// Falls back to the legacy path even though it does not exist, so callers must check
			// existence.
			return legacyUIDir;
		}
		
		return getUIDirectoryForHash(fileUIHash);
	}

	/**
	 * Gets the ui file directory by the given pHashFile.
	 * 
	 * @param pHashFile the ui hash file
	 * @return the ui file directory
	 */
	public static File getUIDirectoryForHash(File pHashFile)
	{
		// The hash file is expected three levels below the ui directory.
		return pHashFile.getParentFile().getParentFile().getParentFile();
	}
	
	/**
	 * Searches the current ui main file in the given directory.
	 * 
	 * @param pSearchDirectory the directory to search
	 * @return the ui main file or <code>null</code> if not found
	 */
	public static File searchUIHashFile(File pSearchDirectory)
	{
		FileSearch fileSearch = new FileSearch();
		
		// Matches hashed main scripts but not their source maps or chunk files; if several match,
		// the first found is used.
		fileSearch.search(pSearchDirectory, true, 
				new String[] { 
						"*/main.*.js",
						// negate mappings...
						"!*/main.*.js.map",
						"!*/main.*.chunk.js",
						"!*/main.*.chunk.js.map"
		});

		if (fileSearch.getFoundFiles().size() > 0)
		{
			return new File(fileSearch.getFoundFiles().get(0));
		}
		else
		{
			// no valid file found
			return null;
		}
	}

	/**
	 * Searches the current ui main file for the zone given in <code>pApp</code>.
	 * 
	 * @param pApp the {@link AppManager}
	 * @return the ui main file
	 */
	public static File searchUIHashFile(AppManager pApp)
	{
		return searchUIHashFile(new File(pApp.getApplicationZone().getDirectory(), "/WebContent"));
	}

	/**
	 * Gets the favicon of the specified zone.
	 * 
	 * @param appManager manager instance
	 * @return the icon or <code>null</code> if there is no ui
	 */
	public static File getFavicon(AppManager appManager)
	{
		File zoneUIFolder  = getUIDirectory(appManager);

		if (zoneUIFolder != null)
		{
			return new File(zoneUIFolder, "/favicon.ico");
		}
		
		return null;
	}

	/**
	 * Checks if the css file for a given application is modified.
	 * 
	 * @param applicationId the application id
	 * @return true if modified
	 * @throws ModelException if search for application fails
	 */
	public boolean isCssModified(String applicationId) throws ModelException
	{
		IDataBook dataBook = getDataBook();
		
		// Searches from the current position, so a row before it may not be found.
		int index = dataBook.searchNext(new Equals("APPL_ID", applicationId));
		if (index >= 0)
		{
			IDataRow row = dataBook.getDataRow(index);
			
			String cssPath = row.getValueAsString("CSS_PATH");
			if (cssPath != null)
			{
				File file = new File(cssPath);
				
				if (file.exists())
				{
					// Compares with the time recorded at load or save, so external edits since
					// then count as modifications.
					return (Long)row.getValue("CSS_LASTMODIFIED") < file.lastModified();
				}
			}
		}
		
		return false;
	}

	/**
	 * Applies properties to the given runner that are used in the react copy-ui command.
	 * 
	 * @param runner the runner to apply properties.
	 * @param pAppName the application name
	 */
	public static void applyProperties(AntRunner runner, String pAppName)
	{
		File fmobileUIMainFile  = ReactUISettingsStorage.searchUIHashFile(AppManager.getInstance(pAppName));
		if (fmobileUIMainFile != null)
		{
			File uiPluginfingerPrint = ReactUISettingsStorage.getUIDirectoryForHash(fmobileUIMainFile);
			File customizedFile = new File(uiPluginfingerPrint, ".custom");
			
			// customized ui: append properties to be included in react ui build in ant script
			if (customizedFile.exists())
			{
				runner.setProperty("custreactui.dir", uiPluginfingerPrint.getAbsolutePath());
				runner.setProperty("custreactui.dirname", uiPluginfingerPrint.getName());
			}
			else
			{
				runner.setProperty("reactui.dir", uiPluginfingerPrint.getAbsolutePath());
				runner.setProperty("reactui.dirname", uiPluginfingerPrint.getName());
			}
		}
	}
}
