/*
 * Loads the settings of the servlet named VaadinUI from the application's
 * WebContent/WEB-INF/web.xml into a book that holds at most one row, and writes edits to that row
 * back. getRowDefinition fixes the columns. loadData reads the servlet's init-params, the external
 * CSS file and the favicon into one row. update writes each param through updateInitParam, saves
 * the CSS file and copies the favicon, then reloads the preview UI. delete strips the params from
 * the servlet node. findServletNode and findParamNode locate the XML nodes that all of these steps
 * edit.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.http.VaadinPreviewUI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.LongDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The <code>VaadinUISettingsStorage</code> class is a storage that handles reading/writing the
 * values needed for the user interface from/to the file 'WEB-INF/web.xml'
 *
 */
public class VaadinUISettingsStorage extends AbstractManagedStorage
{
    //############################################################################################
    // Overwritten methods
    //############################################################################################

    public RowDefinition getRowDefinition() throws ModelException
    {
    	// The columns mirror the servlet's init-params, plus the CSS file content, path and
    	// modification time, the favicon bytes, and a theme name taken from the CSS file's import
    	// line.
    	RowDefinition rowDefinition = new RowDefinition();
    	rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("MODE", new StringDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("PRESERVE_UI", new BooleanDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("MENU_POSITION", new StringDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("SMARTPHONE", new BooleanDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("SMARTPHONE_SCALE", new BooleanDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("NAVIGATION", new BooleanDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("NAVIGATION_TAB", new BooleanDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("THEME", new StringDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("CSS", new StringDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("CSS_PATH", new StringDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("CSS_LASTMODIFIED", new LongDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("FAVICON", new BinaryDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("RESPONSIVEMODE", new BooleanDataType()));
    	// Both responsive widths use precision 4 and scale 0; loadData fills them with 520 and 950
    	// when web.xml gives no value.
    	rowDefinition.addColumnDefinition(new ColumnDefinition("RESPONSIVE_MINI", new BigDecimalDataType(4, 0)));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("RESPONSIVE_SMALL", new BigDecimalDataType(4, 0)));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("APPLICATION_THEME", new StringDataType()));
    	rowDefinition.addColumnDefinition(new ColumnDefinition("APPLICATION_THEME_FILE", new StringDataType()));

    	// MODE, MENU_POSITION and THEME are limited to fixed values, with defaults that match the
    	// fallbacks used in loadData and updateInitParam.
    	rowDefinition.getColumnDefinition("MODE"    ).setAllowedValues(new Object[] {"standard", "corporation", "legacy"});
    	rowDefinition.getColumnDefinition("MODE"    ).setDefaultValue("standard");
    	rowDefinition.getColumnDefinition("MODE"    ).setNullable(false);
    	rowDefinition.getColumnDefinition("MENU_POSITION"    ).setAllowedValues(new Object[] {"left", "right"});
    	rowDefinition.getColumnDefinition("MENU_POSITION").setDefaultValue("left");
    	rowDefinition.getColumnDefinition("MENU_POSITION").setNullable(false);
    	rowDefinition.getColumnDefinition("THEME").setAllowedValues(new Object[] {"jvx", "jvx_valo", "jvx_valo_small", "jvx_valo_mobile"});
    	rowDefinition.getColumnDefinition("THEME"   ).setDefaultValue("jvx_valo");
    	rowDefinition.getColumnDefinition("THEME"   ).setNullable(false);
    	// The boolean flags must be non-null because update casts them to Boolean and calls
    	// booleanValue on SMARTPHONE and NAVIGATION.
    	rowDefinition.getColumnDefinition("PRESERVE_UI"  ).setNullable(false);
    	rowDefinition.getColumnDefinition("SMARTPHONE"   ).setNullable(false);
    	rowDefinition.getColumnDefinition("SMARTPHONE_SCALE").setNullable(false);
    	rowDefinition.getColumnDefinition("NAVIGATION"       ).setNullable(false);
    	rowDefinition.getColumnDefinition("NAVIGATION_TAB"   ).setNullable(false);
    	rowDefinition.getColumnDefinition("RESPONSIVEMODE"   ).setNullable(false);

    	// APPL_ID holds the application name, and isCssModified finds the row by this key.
    	rowDefinition.setPrimaryKeyColumnNames(new String[] {"APPL_ID"});

    	// CSS_PATH and CSS_LASTMODIFIED are hidden from the column view but stay in the row,
    	// because update and isCssModified read them.
    	ColumnView columnView = new ColumnView(rowDefinition);
    	columnView.removeColumnNames(new String[] {"CSS_PATH", "CSS_LASTMODIFIED"});
    	rowDefinition.setColumnView(null, columnView);

    	return rowDefinition;
    }

	@Override
    protected void loadData(AppManager app, MemDataBook book) throws ModelException
    {
		// Without web.xml the book stays empty and saveAllRows is not reached.
		File webXmlFile = getWebXmlFile(app);
		if (webXmlFile.exists())
		{
			try
			{
				XmlNode webXmlNode = new XmlWorker().read(webXmlFile);

				// If no servlet is named VaadinUI, no row is inserted.
				XmlNode vaadinServletNode = findServletNode(webXmlNode, "VaadinUI");
				if (vaadinServletNode != null)
				{
					// Params that are absent leave these strings null; later Boolean.valueOf(null)
					// gives false, and an empty mode, menu position or theme falls back to its
					// default.
					String mode = null;
					String preserveUI = null;
					String menuPosition = null;
					String smartphone = null;
					String smartphoneScale = null;
					String navigation = null;
					String navigationTab = null;
					String theme = null;
					String css = null;
					String cssFilePath = null;
					String responsivemode = null;
					String responsiveMiniWidth = null;
					String responsiveSmallWidth = null;

					XmlNode modeNode = findParamNode(vaadinServletNode, "Application.mode");
					if (modeNode != null)
					{
						mode = modeNode.getNodeValue("param-value");
					}

					XmlNode preserveUINode = findParamNode(vaadinServletNode, "preserveOnRefresh");
					if (preserveUINode != null)
					{
						preserveUI = preserveUINode.getNodeValue("param-value");
					}

					XmlNode menuPositionNode = findParamNode(vaadinServletNode, "Application.Menu.position");
					if (menuPositionNode != null)
					{
						menuPosition = menuPositionNode.getNodeValue("param-value");
					}

					XmlNode smartphoneNode = findParamNode(vaadinServletNode, "mobileView");
					if (smartphoneNode != null)
					{
						smartphone = smartphoneNode.getNodeValue("param-value");
					}

					XmlNode smartphoneScaleNode = findParamNode(vaadinServletNode, "mobileView.scale");
					if (smartphoneScaleNode != null)
					{
						smartphoneScale = smartphoneScaleNode.getNodeValue("param-value");
					}

					XmlNode navigationNode = findParamNode(vaadinServletNode, "Application.navigation");
					if (navigationNode != null)
					{
						navigation = navigationNode.getNodeValue("param-value");
					}

					XmlNode navigationTabNode = findParamNode(vaadinServletNode, "Application.navigation.tabset");
					if (navigationTabNode != null)
					{
						navigationTab = navigationTabNode.getNodeValue("param-value");
					}

					// An empty theme becomes jvx_valo. Any name outside the four allowed values
					// loads as "Custom", for example "mytheme", and update then leaves that param
					// untouched.
					XmlNode themeNode = findParamNode(vaadinServletNode, "theme");
					if (themeNode != null)
					{
						theme = themeNode.getNodeValue("param-value");
						if (StringUtil.isEmpty(theme))
						{
							theme = "jvx_valo";
						}
						else
						{
							if (!"jvx".equals(theme) && !"jvx_valo".equals(theme) && !"jvx_valo_small".equals(theme) && !"jvx_valo_mobile".equals(theme))
							{
								theme = "Custom";
							}
						}
					}

					// A value of -1 marks that no CSS file was read.
					long cssLastModified = -1;
					XmlNode cssNode = findParamNode(vaadinServletNode, "externalCss");
					if (cssNode != null)
					{
						String cssFile = cssNode.getNodeValue("param-value");

						// Only values that start with "../../" are handled. The first three
						// characters are cut and the rest is resolved against WEB-INF. For
						// example, "../../css/app.css" becomes "../css/app.css", which resolves to
						// WebContent/css/app.css.
						if (cssFile.startsWith("../../"))
						{
							cssFile = cssFile.substring(3);
							File file = new File(webXmlFile.getParentFile(), cssFile);
							if (file.exists())
							{
								byte[] content = FileUtil.getContent(file);
								// The bytes are decoded with the platform default charset. An
								// empty file gets placeholder text, so CSS is non-empty whenever
								// the file exists.
								css = new String(content);
								if (StringUtil.isEmpty(css))
								{
									css = "/*\n  Put your custom application styles in this file.\n*/\n\n";
								}
								cssLastModified = file.lastModified();
							}

							// The path is stored even when the file is missing, so a later update
							// creates the file at that location.
							cssFilePath = file.getAbsolutePath();
						}
					}

					byte[] favicon = null;
					// Only WebContent/favicon.ico is read; FAVICON stays null when that file is
					// absent.
					File webFavicon = getFavicon(app);
					if (webFavicon.exists())
					{
						favicon = FileUtil.getContent(webFavicon);
					}

					XmlNode responsiveModeNode = findParamNode(vaadinServletNode, "Application.responsive");
					if (responsiveModeNode != null)
					{
						responsivemode = responsiveModeNode.getNodeValue("param-value");
					}

					XmlNode responsiveMiniNode = findParamNode(vaadinServletNode, "Application.responsive.mini.width");
					if (responsiveMiniNode != null)
					{
						responsiveMiniWidth = responsiveMiniNode.getNodeValue("param-value");
					}
					// A missing or empty width falls back to the default. Text that is not numeric
					// makes the BigDecimal constructor below throw, and the catch wraps that as a
					// ModelException.
					if (StringUtil.isEmpty(responsiveMiniWidth))
					{
						responsiveMiniWidth = "520";
					}

					XmlNode responsiveSmallNode = findParamNode(vaadinServletNode, "Application.responsive.small.width");
					if (responsiveSmallNode != null)
					{
						responsiveSmallWidth = responsiveSmallNode.getNodeValue("param-value");
					}
					if (StringUtil.isEmpty(responsiveSmallWidth))
					{
						responsiveSmallWidth = "950";
					}

					String themeFileName = null;
					// The theme file name is taken from the CSS file's theme import line, and only
					// when the file exists.
					if (cssFilePath != null && new File(cssFilePath).exists())
					{
						themeFileName = readThemeFileName(new File(cssFilePath));
					}

					// The value array must follow the same order as the column names array.
					book.insert(false);
					book.setValues(
							new String[] {"APPL_ID", "MODE", "PRESERVE_UI", "MENU_POSITION", "SMARTPHONE", "SMARTPHONE_SCALE", "NAVIGATION", "NAVIGATION_TAB", "THEME", "CSS", "CSS_PATH", "CSS_LASTMODIFIED", "FAVICON", "RESPONSIVEMODE", "RESPONSIVE_MINI", "RESPONSIVE_SMALL", "APPLICATION_THEME", "APPLICATION_THEME_FILE"},
							new Object[] {app.getApplicationName(), StringUtil.isEmpty(mode) ? "standard" : mode, Boolean.valueOf(preserveUI), StringUtil.isEmpty(menuPosition) ? "left" : menuPosition, Boolean.valueOf(smartphone), Boolean.valueOf(smartphoneScale), Boolean.valueOf(navigation), Boolean.valueOf(navigationTab), StringUtil.isEmpty(theme) ? "jvx_valo" : theme, css, cssFilePath, Long.valueOf(cssLastModified), favicon, Boolean.valueOf(responsivemode), new BigDecimal(responsiveMiniWidth), new BigDecimal(responsiveSmallWidth), VaadinThemeStorage.formatThemeName(themeFileName), themeFileName}
							);
				}
			}
			catch (Exception e)
			{
				throw new ModelException("Failed to read from deployment descriptor!", e);
			}

			// All rows are saved even when no servlet was found and nothing was inserted.
			book.saveAllRows();
		}
    }

	@Override
	protected void insert(AppManager app, DataBookEvent event) throws ModelException
	{
		// Inserting delegates to update, but it fails once the book holds two or more rows, so at
		// most one settings row exists.
		if (event.getChangedDataBook().getRowCount() >= 2)
		{
			throw new ModelException("There can only be one or no row with this storage.");
		}

		update(app, event);
	}

	@Override
	protected void update(AppManager app, DataBookEvent event) throws ModelException
	{
		// If changed is set, the finally block triggers a full preview reload; if only cssChanged
		// is set, it reloads the CSS alone. The finally block also runs after an exception, so
		// writes that already succeeded still reach the preview.
		boolean changed = false;
		boolean cssChanged = false;

		IDataRow originalRow = event.getOriginalDataRow();
		IDataRow changedRow = event.getChangedDataBook();

		try
		{
			// save web.xml
			File webXmlFile = getWebXmlFile(app);
			if (webXmlFile.exists())
			{
				try
				{
					XmlNode webXmlNode = new XmlWorker().read(webXmlFile);

					XmlNode vaadinServletNode = findServletNode(webXmlNode, "VaadinUI");

					// Unlike loadData, a missing servlet is an error here, and the catch below
					// rewraps it as the cause.
					if (vaadinServletNode == null)
					{
						throw new ModelException("Failed to save changes because there is no Vaadin servlet defined.");
					}

					// Each call removes its param when the value equals the default, and ORs
					// whether web.xml content changed into changed.
					changed |= updateInitParam(vaadinServletNode, "Application.mode", changedRow.getValueAsString("MODE"), "standard");
					changed |= updateInitParam(vaadinServletNode, "preserveOnRefresh", (Boolean)changedRow.getValue("PRESERVE_UI"), Boolean.FALSE);
					changed |= updateInitParam(vaadinServletNode, "Application.Menu.position", changedRow.getValueAsString("MENU_POSITION"), "left");

					// The dependent flags are cleared before they are written, so mobileView.scale
					// and Application.navigation.tabset are removed whenever their parent flag is
					// off. This must happen before the updateInitParam calls that read them.
					Boolean smartphone = (Boolean)changedRow.getValue("SMARTPHONE");
					if (!smartphone.booleanValue())
					{
						changedRow.setValue("SMARTPHONE_SCALE", Boolean.FALSE);
					}
					if (!((Boolean)changedRow.getValue("NAVIGATION")).booleanValue())
					{
						changedRow.setValue("NAVIGATION_TAB", Boolean.FALSE);
					}

					changed |= updateInitParam(vaadinServletNode, "mobileView", smartphone, Boolean.FALSE);
					changed |= updateInitParam(vaadinServletNode, "mobileView.scale", (Boolean)changedRow.getValue("SMARTPHONE_SCALE"), Boolean.FALSE);
					changed |= updateInitParam(vaadinServletNode, "Application.navigation", (Boolean)changedRow.getValue("NAVIGATION"), Boolean.FALSE);
					changed |= updateInitParam(vaadinServletNode, "Application.navigation.tabset", (Boolean)changedRow.getValue("NAVIGATION_TAB"), Boolean.FALSE);

					// For "Custom", the existing theme param is kept so the custom name is not
					// overwritten.
					if (!"Custom".equals(changedRow.getValueAsString("THEME")))
					{
						// The default here matches the "jvx_valo" fallback used when loading.
						changed |= updateInitParam(vaadinServletNode, "theme", changedRow.getValueAsString("THEME"), "jvx_valo");
					}

					changed |= updateInitParam(vaadinServletNode, "Application.responsive", (Boolean)changedRow.getValue("RESPONSIVEMODE"), Boolean.FALSE);
					// The BigDecimal widths are compared as strings; a value of "520" equals the
					// default, so its param is removed.
					changed |= updateInitParam(vaadinServletNode, "Application.responsive.mini.width", changedRow.getValueAsString("RESPONSIVE_MINI"), "520");
					changed |= updateInitParam(vaadinServletNode, "Application.responsive.small.width", changedRow.getValueAsString("RESPONSIVE_SMALL"), "950");

					// web.xml is rewritten even when no param changed.
					new XmlWorker().write(webXmlFile, webXmlNode);
				}
				catch (Exception e)
				{
					throw new ModelException("Failed to read from deployment descriptor!", e);
				}
			}

			// save external css
			if (changedRow.getValue("CSS_PATH") != null)
			{
				// The CSS file is written whenever CSS_PATH is set, whether or not its text
				// changed. Null content writes an empty file, and getBytes uses the platform
				// default charset.
				String content = changedRow.getValueAsString("CSS");
				try
				{
					File file = new File(changedRow.getValueAsString("CSS_PATH"));
					FileUtil.save(file, content != null ? content.getBytes() : new byte[0]);
					cssChanged = true;
					String themeFileName = readThemeFileName(file);
					// The new modification time is stored so that isCssModified measures later
					// edits against this write. The theme name is read again from the content just
					// saved.
					changedRow.setValues(new String[] {"CSS_LASTMODIFIED", "APPLICATION_THEME", "APPLICATION_THEME_FILE"}, new Object[] {Long.valueOf(file.lastModified()), VaadinThemeStorage.formatThemeName(themeFileName), themeFileName});
				}
				catch (Exception e)
				{
					throw new ModelException("Failed to save external css file!", e);
				}
			}

			// save favicon files
			try
			{
				// The old and new favicon bytes are compared by content; if they are equal, no
				// file is touched.
				byte[] faviconOld = BinaryDataType.getContent(originalRow.getValue("FAVICON"));
				byte[] faviconNew = BinaryDataType.getContent(changedRow.getValue("FAVICON"));

				if (!Arrays.equals(faviconOld, faviconNew))
				{
					// The default favicon comes from the VisionX resources directory and is used
					// only when FAVICON was cleared.
					File applicationContext = new File(AppManager.getVisionX().getResourcesDir(), "/application/WebContent/favicon.ico");
					FileSearch search = new FileSearch();
					// Files named favicon.ico are searched for under the application's WebContent
					// using this pattern list, and each file found is overwritten below.
					search.search(new File(app.getApplicationZone().getDirectory(), "/WebContent/"), true, new String[] {"*/favicon.ico", "!/WEB-INF", "!/META-INF", "!/help"});
					byte[] content = null;
					boolean updated = false;
					for (String file: (List<String>)(List)search.getFoundFiles())
					{
						File f = new File(file);
						// When FAVICON was cleared, the default is read once on the first file
						// found and copied to every file. The row's FAVICON is set to those bytes
						// once. If the default file is missing, nothing is written.
						if (faviconNew == null)
						{
							// restore the default favicon
							if (applicationContext.exists())
							{
								if (!updated)
								{
									content = FileUtil.getContent(applicationContext);
								}
								FileUtil.save(f, content);
								changed = true;
								if (!updated)
								{
									changedRow.setValue("FAVICON", content);
									updated = true;
								}
							}
						}
						else
						{
							// Otherwise the new bytes are written to every file found.
							FileUtil.save(f, faviconNew);
							changed = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				// A ModelException from inside is rethrown as is; any other exception is wrapped.
				if (e instanceof ModelException)
				{
					throw (ModelException)e;
				}
				throw new ModelException("Failed to change favicon!", e);
			}
		}
		finally
		{
			if (changed)
			{
				VaadinPreviewUI.reload(app.getApplicationName());
			}
			else if (cssChanged)
			{
				VaadinPreviewUI.reloadCss(app.getApplicationName());
			}
		}
	}

	@Override
	protected void delete(AppManager app, DataBookEvent event) throws ModelException
	{
		// Every UI param is removed, including externalCss, which update never writes. web.xml is
		// rewritten even when the servlet is absent, and the CSS and favicon files are left in
		// place.
		File webXmlFile = getWebXmlFile(app);
		if (webXmlFile.exists())
		{
			try
			{
				XmlNode webXmlNode = new XmlWorker().read(webXmlFile);
				XmlNode vaadinServletNode = findServletNode(webXmlNode, "VaadinUI");
				if (vaadinServletNode != null)
				{
					String[] paramsToDelete = {"Application.mode", "Application.Menu.position", "preserveOnRefresh", "mobileView", "mobileView.scale", "Application.navigation", "Application.navigation.tabset", "externalCss", "Application.responsive", "Application.responsive.mini.width", "Application.responsive.small.width", "theme"};
					for (int i = 0; i < paramsToDelete.length; i++)
					{
						XmlNode paramNode = findParamNode(vaadinServletNode, paramsToDelete[i]);
						if (paramNode != null)
						{
							vaadinServletNode.remove(paramNode);
						}
					}
				}
				new XmlWorker().write(webXmlFile, webXmlNode);
			}
			catch (Exception e)
			{
				throw new ModelException("Failed to delete settings from deployment descriptor!", e);
			}
		}
	}

    //############################################################################################
											    // Helpers
	//############################################################################################

	/**
	 * Returns the first matching init-param XmlNode.
	 *
	 * @param rootNode the servlet xml node
	 * @param paramName name of the parameter
	 * @return the xml node or null
	 */
	public static XmlNode findParamNode(XmlNode rootNode, String paramName)
	{
		// Scans the init-param children in order and returns the first whose param-name equals
		// paramName exactly. It returns null when the list is null or nothing matches.
		List<XmlNode> params = rootNode.getNodes("init-param");
		if (params != null)
		{
			for (XmlNode param : params)
			{
				String name = param.getNodeValue("param-name");
				if (name != null)
				{
					if (name.equals(paramName))
					{
						return param;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first matching servlet XmlNode.
	 *
	 * @param rootNode the root xml node
	 * @param servletName name of the servlet
	 * @return the xml node or null
	 */
	public static XmlNode findServletNode(XmlNode rootNode, String servletName)
	{
		// Reads the servlet entries under /web-app from the root and returns the first whose
		// servlet-name matches exactly.
		List<XmlNode> servlets = rootNode.getNodes("/web-app/servlet");

		if (servlets != null)
		{
			String name;

			for (XmlNode servlet : servlets)
			{
				name = servlet.getNodeValue("servlet-name");
				if (name != null)
				{
					if (name.equals(servletName))
					{
						return servlet;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Get the web.xml file
	 * @param app the app manager
	 * @return the file
	 */
	public static File getWebXmlFile(AppManager app)
	{
		// The path is relative to the application zone directory, as in getFavicon.
		return new File(app.getApplicationZone().getDirectory(), "/WebContent/WEB-INF/web.xml");
	}

	/**
	 * Get the favicon file
	 * @param app the app manager
	 * @return the file
	 */
	public static File getFavicon(AppManager app)
	{
		return new File(app.getApplicationZone().getDirectory(), "/WebContent/favicon.ico");
	}

	/**
	 * Updates a parameter (deletes the node if the value is equal to the defaultValue) and returns whether a change happened.
	 *
	 * @param vaadinServletNode the servlet node
	 * @param param the init param to update/insert or delete if the default value is used
	 * @param value the value
	 * @param defaultValue the default value (if this is matched, the parameter is removed)
	 * @return true if a change actually happened
	 */
	@SuppressWarnings("unchecked")
    private static <T> boolean updateInitParam(XmlNode vaadinServletNode, String param, T value, T defaultValue)
	{
		// If the value differs from the default, the param is created or overwritten. For example,
		// mode "corporation" with no node inserts a node and returns true. If the value equals the
		// default, any existing node is removed.
		XmlNode insertParamNode = findParamNode(vaadinServletNode, param);
		boolean changed = false;

		if (!CommonUtil.equals(defaultValue, value))
		{
			if (insertParamNode == null)
			{
				insertParamNode = vaadinServletNode.insertNode("init-param", null);
				changed = true;
			}
			else
			{
				// The stored text is compared with value.toString(). A node holding "true" and a
				// value of Boolean.TRUE is rewritten but reports no change.
				changed = !CommonUtil.equals(insertParamNode.getNodeValue("param-value"), value != null ? value.toString() : null);
			}
			insertParamNode.setNode("param-name", param);
			insertParamNode.setNode("param-value", value);
		}
		else
		{
			if (insertParamNode != null)
			{
				// A removal counts as a change only when the stored text differs from the value.
				// For example, removing a node holding "left" for the value "left" returns false.
				changed = !CommonUtil.equals(insertParamNode.getNodeValue("param-value"), value != null ? value.toString() : null);
				vaadinServletNode.remove(insertParamNode);
			}
		}

		return changed;
	}

	/**
	 * Checks whether the css file referenced by the settings entry was modified after it was last read or saved.
	 *
	 * @param appID the application name
	 * @return true if the css file was changed by another editor
	 * @throws ModelException if searching the settings fails
	 */
	public boolean isCssModified(String appID) throws ModelException
	{
		// The method compares the stored time with the file's current time: a stored 1000 against
		// a file time of 2000 returns true. It returns false when no row matches, no path is set
		// or the file is missing.
		IDataBook book = getDataBook();

		int index = book.searchNext(new Equals("APPL_ID", appID));
		if (index >= 0)
		{
			IDataRow settings = book.getDataRow(index);
			String path = settings.getValueAsString("CSS_PATH");
			if (path != null)
			{
				File file = new File(path);
				if (file.exists())
				{
					return ((Long)settings.getValue("CSS_LASTMODIFIED")).longValue() < file.lastModified();
				}
			}
		}

		return false;
	}

	/**
	 * Reads the theme file name from the css file
	 * @param cssFile the css file
	 * @return the theme file name without the "./"
	 * @throws ModelException if the operation fails
	 */
	private String readThemeFileName(File cssFile) throws ModelException
	{
		FileReader fr = null;
		BufferedReader br = null;
		try
		{
			fr = new FileReader(cssFile);
			br = new BufferedReader(fr);
			String line;
			while ((line = br.readLine()) != null)
			{
				// Only the first matching import line is used. For example, "@import
				// url('./theme-blue.css');" yields the text between "url('" and the next quote,
				// "./theme-blue.css", which returns "theme-blue.css". The method returns null when
				// no line matches.
				if (line.trim().startsWith("@import url('theme-") || line.trim().startsWith("@import url('./theme-"))
				{
					int indexStart = line.indexOf("url('");
					int indexEnd = line.indexOf("'", indexStart + 5);
					if (indexEnd > indexStart)
					{
						String themeFileName = line.substring(indexStart + 5, indexEnd);
						if (themeFileName.startsWith("./"))
						{
							return themeFileName.substring(2);
						}
						else
						{
							return themeFileName;
						}
					}
				}
			}
			return null;
		}
		catch (IOException e)
		{
			throw new ModelException("Failed to read from css file!", e);
		}
		finally
		{
			// Both readers are closed on every path, including after an IOException.
			CommonUtil.close(br, fr);
		}
	}
}
