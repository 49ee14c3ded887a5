package com.obnodor.visionx.screens;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.ComboBoxEditor;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.apps.components.calculate.CalculatedField;
import com.obnodor.apps.components.calculate.RowCountFormula;
import com.obnodor.apps.projx.InternalFrameWorkScreenManager;
import com.obnodor.apps.projx.InternalFrameWorkScreenManagerResponsive;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.application.ApplicationUtil;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.ui.swing.impl.SwingImage;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.Reflective;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.util.type.LocaleUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.ColorSelector;
import com.obnodor.visionx.components.VisionXWorkScreen;
import com.obnodor.visionx.components.imageio.Screenshot;
import com.obnodor.visionx.screens.components.KeystorePanel;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.IWizardFrameListener.CloseType;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.EditDataSourceWizard;
import com.obnodor.visionx.wizards.ImageChooserWizard;
import com.obnodor.visionx.wizards.WizardUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JSplitPane;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIFontAwesome;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.celleditor.UINumberCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.util.TranslationMap;

/**
 * The {@link ApplicationSettingsWorkScreen} enables a user to edit generic application settings.
 * 
 * @see VisionXWorkScreen
 */
public class ApplicationSettingsWorkScreen extends VisionXWorkScreen
{

	/** Holds a format for highlighting the current language in {@link #languageTable}. */
	private static final UICellFormat currentLanguageFormat = new UICellFormat(new UIColor(
			135, 236, 152));
	/** Holds a format for marking empty language rows. */
	private static final UICellFormat emptyLanguageFormat = new UICellFormat(null, null, null,
			UIFontAwesome.getImage("FontAwesome.pencil", 14,
					new UIColor(142, 142, 142)), 3);
	/** Holds a format for highlighting new texts. */
	private static final UICellFormat newTranslationFormat = new UICellFormat(
			new UIColor(236, 135, 135));
	/** Holds a format for highlighting untranslated texts. */
	private static final UICellFormat untranslatedFormat = new UICellFormat(
			new UIColor(254, 255, 151));

	/** Holds a placeholder image for application previews. */
	private static final UIImage placeholderImage = UIImage.getImage(
			"/com/obnodor/visionx/images/appselection/app_placeholder_noframe.png");

	// Layouts
	private UIBorderLayout mainLayout = new UIBorderLayout();
	private UIBorderLayout rolesLayout = new UIBorderLayout();

	private UIBorderLayout roleListLayout = new UIBorderLayout();
	private UIBorderLayout roleDetailsLayout = new UIBorderLayout();

	private UIBorderLayout assignmentLayout = new UIBorderLayout();
	private UIFormLayout roleGroupLayout = new UIFormLayout();
	// Groups
	private UIGroupPanel assignmentGroup = new UIGroupPanel();
	private UIGroupPanel roleGroup = new UIGroupPanel();
	// Tables
	private NavigationTable rolesTable = new NavigationTable();
	private UITable assignmentTable = new UITable();
	private NavigationTable translationTable = new NavigationTable();
	private NavigationTable languageTable = new NavigationTable();
	// Panels
	private UISplitPanel rolesSplitPanel = new UISplitPanel();
	private UIPanel detailsPanel = new UIPanel();
	private UIPanel startPanel = new UIPanel();
	private UIPanel designPanel = new UIPanel();
	private UIPanel rolesPanel = new UIPanel();
	private UIPanel roleListPanel = new UIPanel();
	private UIPanel roleDetailsPanel = new UIPanel();
	// Split
	private UISplitPanel translationSplitPanel = new UISplitPanel();
	// Other Panels
	private UIPanel languagePanel = new UIPanel();
	private KeystorePanel keystorePanel;
	// Tabset
	private UITabsetPanel tabset = new UITabsetPanel();
	// Images
	private UIIcon thumbnailIcon;
	private UIIcon backgroundIcon;
	private UIIcon applicationIcon;
	// Editors
	private UIEditor roleNameEditor = new UIEditor();
	private UIEditor textEditor = new UIEditor();
	private UIEditor translationEditor = new UIEditor();
	private FilterEditor searchEditor = new FilterEditor();
	// Labels
	private UILabel roleNameLabel = new UILabel();
	private UILabel thumbnailNameLabel = new UILabel();
	private UILabel thumbnailSizeLabel = new UILabel();
	private UILabel backgroundNameLabel = new UILabel();
	private UILabel backgroundSizeLabel = new UILabel();
	private UILabel databaseLabel = new UILabel();
	private UILabel applicationIconNameLabel = new UILabel();
	// Buttons
	private UIButton removeThumbnailButton = new UIButton();
	private UIButton removeBackgroundButton = new UIButton();
	private UIButton resetApplicationIconButton = new UIButton();
	private UIButton editDataSourceButton = new UIButton();

	// Check boxes
	private UICheckBox untranslatedOnlyCheckBox;

	private UICheckBox smallToolBarCheckBox;

	private UICheckBox responsiveModeCheckBox;
	/** The application the user is currently working on. */
	IDataBook applications;
	/** The databook holding the datasources. */
	private IDataBook dataSources;
	/** The databook holding the roles. */
	private IDataBook roles;

	/** The databook holding all available screens. */
	private IDataBook screens;
	/** The databook holding all assignments between roles and screens. */
	private IDataBook roleScreens;
	/** The datasources of the application. */
	private RemoteDataBook applicationDataSources = new RemoteDataBook();
	/** The assignments between screens and roles. */
	private MemDataBook assignWorkScreens = new MemDataBook();
	/** The languages of the application. */
	private MemDataBook languages = new MemDataBook();
	/** The languages to choose as application language. */
	private MemDataBook applicationLanguages = new MemDataBook();
	/** All texts to translate for a specific application. */
	RemoteDataBook translations = new RemoteDataBook();
	/** The keystore databook. */
	private IDataBook keystore;
	/** A helper databook with the available database systems. */
	private IDataBook databaseSystems;
	/** The e-mail settings of the application. */
	private RemoteDataBook emailSettings;
	/** A helper row holding the welcome and home screen. */
	private DataRow screenRow = new DataRow();
	/** A helper row holding data for the application's datasource. */
	private DataRow dataSourceRow;
	/** Editor of Property-Port. */
	private UIEditor portEditor;
	/** The {@link WizardManager} instance to show wizards with. */
	WizardManager wizardManager;
	/** Used to create the thumbnail image based on a screenshot of another window. */
	private Screenshot screenshot = null;
	/** The initial application icon. */
	private String defaultFrameImage = null;
	/** The initial language of the application being edited. */
	private String initialLanguage;
	/** 
	 * Limits the translation data to the translations of the selected language.
	 */
	private ICondition languageCondition = new Equals(languages, "LANG_CODE", false).and(
			new Equals(languages, "DEFAULT", false));

	/**
	 * A flag to avoid {@link #doFilterTranslations()} reacting on changes done while
	 * missing translations are copied.
	 */
	private boolean filterDisabled = false;

	/**
	 * Create a new instance and initialize GUI
	 * 
	 * @param pApplication
	 *            a reference to the desktop application
	 * @param pConnection
	 *            the active remote connection
	 * @param pParameter
	 *            the parameter for this screen (usually empty)
	 * @throws Throwable
	 *             if an unexpected error occurs
	 */
	public ApplicationSettingsWorkScreen(IWorkScreenApplication pApplication,
			AbstractConnection pConnection, Map<String, Object> pParameter)
			throws Throwable
	{
		super(pApplication, pConnection, pParameter);
		wizardManager = getWizardManager();

		initDebugControls();
		initComponents();
	}

	/**
	 * Initializes the databooks used by this screen.
	 * 
	 * @throws Throwable
	 *             if an error occurs
	 */
	private void initDebugControls() throws Throwable
	{
		applications = wizardManager.getDataBook("applications");
		roles = wizardManager.getDataBook("dBRoles");
		roleScreens = wizardManager.getDataBook("dBRoleWorkScreens");
		screens = wizardManager.getDataBook("dBWorkScreens");
		dataSources = wizardManager.getDataBook("dataSources");
		applications.eventValuesChanged()
				.addListener(this, "doApplicationValueChanged");

		// Selects the first data source flagged as security manager. If none matches, searchNext
		// returns a negative index and that is passed as the selection.
		dataSources.setSelectedRow(dataSources.searchNext(new Equals("SECURITYMANAGER", "Y")));

		((RemoteDataBook) roles).setMemFilter(true);
		// The filter hides internal roles in memory only (mem filter on), so the role rows stay
		// loaded and only the view is reduced.
		roles.setFilter(new Equals("INTERNAL", "N"));
		roles.eventAfterInserting().addListener(this, "doAfterInserting");
		roles.eventBeforeDeleted().addListener(this, "doBeforeDeleted");
		roles.eventAfterRowSelected().addListener(this, "doAfterRowSelected");

		// Roles, screens and role assignments are reloaded and fully fetched before the loop
		// below, because initAssignWorkScreens searches roleScreens in memory and must see every
		// row.
		roles.reload();
		roles.fetchAll();
		screens.reload();
		screens.fetchAll();
		roleScreens.reload();
		roleScreens.fetchAll();
		RowDefinition rd = new RowDefinition();
		rd.addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
		rd.addColumnDefinition(new ColumnDefinition("ASSIGNED"));
		rd.addColumnDefinition(new ColumnDefinition("SCREEN"));
		rd.addColumnDefinition(new ColumnDefinition("ROLE_ID", new BigDecimalDataType()));
		rd.getColumnDefinition("SCREEN").setWidth(300);
		rd.getColumnDefinition("SCREEN").setReadOnly(true);
		rd.getColumnDefinition("ASSIGNED").getDataType()
				.setCellEditor(ProjXUtil.YESNO_EDITOR);
		// The composite key (ROLE_ID, ID) lets one screen ID appear once per role. Without ROLE_ID
		// in the key, the same screen could not be listed for two roles.
		rd.setPrimaryKeyColumnNames(new String[] {"ROLE_ID", "ID"});
		assignWorkScreens.setRowDefinition(rd);
		assignWorkScreens.setName("assignWorkScreens");

		assignWorkScreens.setMasterReference(new ReferenceDefinition(new String[] {"ROLE_ID"},
				roles, new String[] {"ID"}));
		// DATASOURCE isolation keeps the in-memory assignment rows from being written back on
		// every row change; they are saved explicitly.
		assignWorkScreens.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		assignWorkScreens.setDeleteCascade(false);
		assignWorkScreens.open();

		// Builds the assignment rows for every role up front. Each role has to be selected so the
		// master reference fills ROLE_ID. Each batch is saved so that switching roles does not
		// discard it.
		for (int i = 0; i < roles.getRowCount(); i++)
		{
			roles.setSelectedRow(i);
			initAssignWorkScreens();
			assignWorkScreens.saveAllRows();
		}

		// The first visible role is selected, if there is one. Insert and delete are turned off only
		// after the loop, because initAssignWorkScreens itself inserts rows.
		roles.setSelectedRow(roles.getRowCount() > 0 ? 0 : -1);
		assignWorkScreens.setInsertEnabled(false);
		assignWorkScreens.setDeleteEnabled(false);

		// The listeners are attached after the initial fill. Otherwise every row inserted above
		// would trigger doRelateRole and write to roleScreens.
		assignWorkScreens.eventAfterUpdated().addListener(this, "doRelateRole");
		assignWorkScreens.eventAfterInserted().addListener(this, "doRelateRole");

		// WorkScreens available in the Designer:
		MemDataBook workScreens = WizardUtil.getWorkScreenList(wizardManager);

		// Link the screen columns to the available workscreens:
		UILinkedCellEditor welcomeScreenCellEditor = new UILinkedCellEditor();
		// The cell editor is linked on both columns so that choosing a screen name also sets its
		// class name, and the reverse.
		welcomeScreenCellEditor.setLinkReference(new ReferenceDefinition(
				new String[] {"WELCOME_CLASSNAME", "WELCOME_SCREENNAME"},
				workScreens, new String[] {"CLASSNAME", "NAME"}));
		UILinkedCellEditor homeScreenCellEditor = new UILinkedCellEditor();
		homeScreenCellEditor.setLinkReference(new ReferenceDefinition(
				new String[] {"HOME_CLASSNAME", "HOME_SCREENNAME"},
				workScreens, new String[] {"CLASSNAME", "NAME"}));

		// Initialize the "WorkScreen" DataRow:
		IRowDefinition rdWelcomeScreen = screenRow.getRowDefinition();

		rdWelcomeScreen.addColumnDefinition(new ColumnDefinition("WELCOME_CLASSNAME"));
		rdWelcomeScreen
				.addColumnDefinition(new ColumnDefinition("WELCOME_SCREENNAME"));
		rdWelcomeScreen.addColumnDefinition(new ColumnDefinition("HOME_CLASSNAME"));
		rdWelcomeScreen
				.addColumnDefinition(new ColumnDefinition("HOME_SCREENNAME"));
		screenRow.getRowDefinition().getColumnDefinition("WELCOME_SCREENNAME")
				.getDataType().setCellEditor(welcomeScreenCellEditor);

		screenRow.getRowDefinition().getColumnDefinition("WELCOME_CLASSNAME")
				.getDataType().setCellEditor(welcomeScreenCellEditor);

		screenRow.getRowDefinition().getColumnDefinition("HOME_SCREENNAME")
				.getDataType().setCellEditor(homeScreenCellEditor);

		screenRow.getRowDefinition().getColumnDefinition("HOME_CLASSNAME")
				.getDataType().setCellEditor(homeScreenCellEditor);

		screenRow.eventValuesChanged("WELCOME_SCREENNAME").addListener(this,
				"doWelcomeScreenChanged");
		screenRow.eventValuesChanged("HOME_SCREENNAME").addListener(this,
				"doHomeScreenChanged");
		// The stored welcome screen may no longer exist in the screen list. In that case the error
		// is reported and the field is cleared instead of aborting screen setup.
		try
		{
			screenRow.setValueAndRelated("WELCOME_CLASSNAME", applications.getValue("WELCOMESCREEN"));
		}
		catch (ModelException e)
		{
			error(e);

			screenRow.setValueAndRelated("WELCOME_CLASSNAME", null);
		}

		try
		{
			screenRow.setValueAndRelated("HOME_CLASSNAME", applications.getValue("HOMESCREEN"));
		}
		catch (ModelException e)
		{
			error(e);

			screenRow.setValueAndRelated("HOME_CLASSNAME", null);
		}

		// Initialize the data source tab:

		applicationDataSources.setDataSource(dataSource);
		applicationDataSources.setName("dataSources");
		applicationDataSources.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"},
				applications, new String[] {"ID"}));
		// FIRST_ROW selection makes sure a data source is selected as soon as the book loads, so
		// the details pane has a row to show.
		applicationDataSources.setSelectionMode(IDataBook.SelectionMode.FIRST_ROW);
		applicationDataSources.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		applicationDataSources.setReadOnly(true);
		applicationDataSources.open();
		applicationDataSources.getRowDefinition().setColumnView(null,
				new ColumnView(new String[] {"NAME"}));
		applicationDataSources.eventAfterRowSelected().addListener(this,
				"doDataSourceSelectionChanged");

		databaseSystems = WizardUtil.createDataBaseBook(wizardManager);
		dataSourceRow = WizardUtil.createDataSourceRow(databaseSystems);

		// Initialize the translation tab

		// Get available languages:
		MemDataBook locales = new MemDataBook();
		locales.setName("locales");
		locales.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("LANG_CODE"));
		locales.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("LANGUAGE"));
		locales.open();
		locales.getRowDefinition().getColumnView(null)
				.setColumnNames(new String[] {"LANGUAGE"});
		// Collects one entry per language code. Locales that share a language, such as two
		// regional variants, are deduplicated by the search before insert.
		for (Locale locale : Locale.getAvailableLocales())
		{
			if (locales
					.searchNext(new Equals("LANG_CODE", locale.getLanguage())) < 0)
			{
				locales.insert(false);
				locales.setValues(new String[] {"LANG_CODE", "LANGUAGE"},
						new String[] {locale.getLanguage(),
								locale.getDisplayLanguage()});
			}
		}
		// The sort is applied after saving so that inserting rows does not reorder the book while
		// the loop is still searching it.
		locales.saveAllRows();
		locales.setSort(new SortDefinition(new String[] {"LANGUAGE"}));

		UILinkedCellEditor languageCellEditor = new UILinkedCellEditor();
		languageCellEditor.setLinkReference(new ReferenceDefinition(
				new String[] {"LANGUAGE", "LANG_CODE"}, locales, new String[] {
						"LANGUAGE", "LANG_CODE"}));

		// Languages of the application
		languages.setName("language");
		languages.getRowDefinition().addColumnDefinition(new ColumnDefinition("APPL_ID"));
		languages.getRowDefinition().addColumnDefinition(new ColumnDefinition("DEFAULT"));
		languages.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("LANG_CODE"));
		languages.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("LANGUAGE"));
		languages.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("CURRENT"));
		languages.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		languages.open();

		languages.getRowDefinition().getColumnDefinition("DEFAULT")
				.setDefaultValue("N");
		languages.getRowDefinition().getColumnDefinition("CURRENT")
				.setDefaultValue("N");
		// Label for the language code column:
		languages.getRowDefinition().getColumnDefinition("LANG_CODE").setLabel("Code");
		// Set appropriate column width:
		languages.getRowDefinition().getColumnDefinition("LANGUAGE").setWidth(120);
		languages.getRowDefinition().getColumnDefinition("LANGUAGE").getDataType()
				.setCellEditor(languageCellEditor);

		languages.getRowDefinition().getColumnView(null)
				.setColumnNames(new String[] {"LANGUAGE"});

		applicationLanguages.setName("applanguage");
		applicationLanguages.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("LANGUAGE"));
		applicationLanguages.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("LANG_CODE"));
		applicationLanguages.open();
		applicationLanguages.getRowDefinition().getColumnView(null)
				.setColumnNames(new String[] {"LANGUAGE"});

		// Text to translate
		translations.setDataSource(dataSource);
		translations.setName("translation");
		translations.getRowDefinition().addColumnDefinition(new ColumnDefinition("NEW"));
		translations.setWritebackIsolationLevel(
				IDataBook.WriteBackIsolationLevel.DATASOURCE);
		translations.setMemFilter(true);
		translations.setMemSort(true);
		translations.setSort(new SortDefinition(new String[] {"NEW", "TEXT"},
				new boolean[] {false, true}));
		translations.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"},
				applications, new String[] {"ID"}));
		translations.open();
		translations.getRowDefinition().getColumnView(null)
				.setColumnNames(new String[] {"TEXT", "TRANSLATION"});
		translations.getRowDefinition().getColumnDefinition("NEW").setDefaultValue("N");
		((StringDataType) translations.getRowDefinition().getColumnDefinition("TEXT")
				.getDataType()).setAutoTrimEnd(false);

		((StringDataType) translations.getRowDefinition()
				.getColumnDefinition("TRANSLATION").getDataType())
						.setAutoTrimEnd(false);

		translations.getRowDefinition().getColumnDefinition("TEXT").getDataType()
				.setCellEditor(ProjXUtil.MULTILINE_EDITOR);
		translations.getRowDefinition().getColumnDefinition("TRANSLATION").getDataType()
				.setCellEditor(ProjXUtil.MULTILINE_EDITOR);
		translations.eventAfterInserting().addListener(this, "doSetTranslationDefaults");

		// A full fetch is needed because both maps below must see every translation row to list
		// the languages in use.
		translations.fetchAll();
		Map<String, String> langToIso = new HashMap<>();
		Map<String, String> isoToLang = new HashMap<>();
		int rowCount = translations.getRowCount();
		for (int r = 0; r < rowCount; r++)
		{
			IDataRow row = translations.getDataRow(r);
			// langToIso is keyed by code and holds the language name; isoToLang holds the reverse.
			// Rows without a code end up under the null key, and that marks the default language.
			langToIso.put(row.getValueAsString("LANG_CODE"),
					row.getValueAsString("LANGUAGE"));
			isoToLang.put(row.getValueAsString("LANGUAGE"),
					row.getValueAsString("LANG_CODE"));
		}
		List<String> langs = new ArrayUtil();

		// A null code means the default texts. That row is inserted first, with DEFAULT "Y", and
		// removed from the map so it is not listed again among the sorted languages.
		String defaultLang = langToIso.get(null);
		RemoteWorkScreenApplication app = getApplication();
		if (defaultLang != null)
		{
			languages.insert(false);
			languages.setValues(new String[] {"APPL_ID", "DEFAULT", "LANG_CODE", "LANGUAGE"}, 
					new Object[] {applications.getValue("ID"), "Y", null, app.translate(defaultLang)});
			langToIso.remove(null);
		}

		for (Map.Entry<String, String> entry : langToIso.entrySet())
		{
			langs.add(entry.getValue());
		}

		// Sorting by language name gives a stable row order. For example, German and English come
		// out as English, German.
		Collections.sort(langs);
		for (String lang : langs)
		{
			languages.insert(false);
			languages.setValues(new String[] {"APPL_ID", "DEFAULT", "LANG_CODE", "LANGUAGE"}, new Object[] {
							applications.getValue("ID"), "N", isoToLang.get(lang), app.translate(lang)});
		}

		// Mark the current language
		if (languages.getRowCount() > 0)
		{
			TranslationMap trans = ((UILauncher) getCurrentApplication()
					.getLauncher()).getTranslation();
			// The running application's language, if any, is marked CURRENT so doFormat can
			// highlight it. If no row matches, the first row is just selected.
			int currentLanguageRow = languages.searchNext(new LikeIgnoreCase("LANG_CODE",
					trans != null ? trans.getLanguage() : null));
			if (currentLanguageRow < 0)
			{
				languages.setSelectedRow(0);
			}
			else
			{
				languages.setSelectedRow(currentLanguageRow);
				languages.setValue("CURRENT", "Y");
			}
		}

		languages.saveAllRows();

		// The listeners are registered after the initial inserts and selection so they do not fire
		// during setup. The first language is selected, if there is one.
		languages.setSelectedRow(languages.getRowCount() > 0 ? 0 : -1);

		// Validation runs before selection changes, so a duplicate language name blocks leaving
		// the edited row.
		languages.eventBeforeRowSelected().addListener(this, "doValidateLanguage");
		languages.eventAfterRowSelected().addListener(this, "doCheckNewLanguageAllowed");
		languages.eventAfterRowSelected().addListener(this, "doFilterTranslations");

		languages.eventValuesChanged().addListener(this, "doUpdateLanguage");
		languages.eventValuesChanged().addListener(this, "doCheckNewLanguageAllowed");
		languages.eventValuesChanged().addListener(this, "copyLanguage");

		languages.eventAfterInserting().addListener(this, "doInsertLanguage");

		languages.eventBeforeDeleting().addListener(this, "doDeleteLanguage");
		languages.eventAfterDeleting().addListener(this, "copyLanguage");

		languages.eventBeforeRestore().addListener(this, "doRestoreLanguage");
		languages.eventAfterRestore().addListener(this, "copyLanguage");
		languages.eventAfterRestore().addListener(this, "doMergeLanguages");

		translations.eventValuesChanged().addListener(this, "doUpdateTranslation");

		// Setup does the same work these listeners would do. It fills the language choices and
		// copies missing texts into each non-default language.
		copyLanguage();
		doMergeLanguages();

		emailSettings = new RemoteDataBook();

		emailSettings.setDataSource(dataSource);
		emailSettings.setMemFilter(true);
		emailSettings.setMemSort(true);
		emailSettings.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"},
				applications, new String[] {"ID"}));
		emailSettings.setDataSource(dataSource);
		emailSettings.setName("emailSettings");
		emailSettings.setWritebackIsolationLevel(
				IDataBook.WriteBackIsolationLevel.DATASOURCE);
		emailSettings.open();

		UINumberCellEditor nce = new UINumberCellEditor();
		emailSettings.getRowDefinition().getColumnDefinition("PORT").getDataType()
				.setCellEditor(nce);
		// Only the TLS column is observed, so doTlsChanged can switch the port placeholder.
		emailSettings.eventValuesChanged("TLSENABLED").addListener(this, "doTlsChanged");
	}

	/**
	 * Initializes the UI.
	 * 
	 * @throws Throwable
	 *             if an error occurs
	 */
	private void initComponents() throws Throwable
	{
		// Application generics panel
		this.setBackground(VisionXUtil.COLOR_PANELGRAY);

		// The parent of the title/name/etc editor components/fields
		UIFormLayout fl = new UIFormLayout();

		detailsPanel.setLayout(fl);
		detailsPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);

		UILabel titleLabel = new UILabel("Title");
		UILabel nameLabel = new UILabel("Folder");
		UILabel versionLabel = new UILabel("Version");
		UILabel languageLabel = new UILabel("Language");
		UILabel companyLabel = new UILabel("Company");
		UILabel urlLabel = new UILabel("Homepage");
		UILabel descriptionLabel = new UILabel("Description");

		UIEditor titleEditor = new UIEditor(applications, "TITLE");
		UIEditor nameEditor = new UIEditor(applications, "NAME");
		nameEditor.setEnabled(false);

		// Shows the translated language name and links it to the available languages:
		applications.setValue("LANGUAGE_TRANSLATED",
				getApplication().translate(applications.getValueAsString("LANGUAGE")));
		UILinkedCellEditor trlcle = new UILinkedCellEditor();
		trlcle.setLinkReference(new ReferenceDefinition(new String[] {
				"LANGUAGE_TRANSLATED", "LANGUAGE", "LANG_CODE"}, applicationLanguages,
				new String[] {"LANGUAGE", "LANGUAGE", "LANG_CODE"}));

		UIEditor versionEditor = new UIEditor(applications, "VERSION");
		versionEditor.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		UIEditor languageEditor = new UIEditor(applications, "LANGUAGE_TRANSLATED");
		languageEditor.setCellEditor(trlcle);
		UIEditor companyEditor = new UIEditor(applications, "COMPANY_NAME");
		UIEditor urlEditor = new UIEditor(applications, "COMPANY_URL");
		UIEditor descriptionEditor = new UIEditor(applications, "DESCRIPTION");

		UIGroupPanel detailsArea = new UIGroupPanel("Details");
		detailsArea.setLayout(fl);
		// Fixes the first column anchor at 65 pixels so the labels line up.
		fl.setAnchorConfiguration("r1=65");

		detailsPanel.add(titleLabel, fl.getConstraints(0, 0));
		detailsPanel.add(titleEditor, fl.getConstraints(1, 0, -1, 0));

		detailsPanel.add(nameLabel, fl.getConstraints(0, 1));
		detailsPanel.add(nameEditor, fl.getConstraints(1, 1, -1, 1));
		// Vertical gaps apply to the rows added afterwards. They are switched between 10 and 5 to
		// set the version and description rows apart.
		fl.setVerticalGap(10);
		detailsPanel.add(versionLabel, fl.getConstraints(0, 2));
		detailsPanel.add(versionEditor, fl.getConstraints(1, 2));
		fl.setVerticalGap(5);
		detailsPanel.add(languageLabel, fl.getConstraints(0, 3));
		detailsPanel.add(languageEditor, fl.getConstraints(1, 3, 2, 3));
		detailsPanel.add(companyLabel, fl.getConstraints(0, 4));
		detailsPanel.add(companyEditor, fl.getConstraints(1, 4, -1, 4));
		detailsPanel.add(urlLabel, fl.getConstraints(0, 5));
		detailsPanel.add(urlEditor, fl.getConstraints(1, 5, -1, 5));
		fl.setVerticalGap(10);
		detailsPanel.add(descriptionLabel, fl.getConstraints(0, 6));
		detailsPanel.add(descriptionEditor, fl.getConstraints(1, 6, -1, -1));
		fl.setVerticalGap(5);

		UIFormLayout defaultsLayoutStart = new UIFormLayout();

		defaultsLayoutStart.setVerticalGap(15);
		defaultsLayoutStart.setMargins(10, 5, 10, 5);

		// This is the panel containing all default settings panels:
		startPanel.setLayout(defaultsLayoutStart);
		startPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);

		UILinkedCellEditor loginComboCellEditor = new UILinkedCellEditor();
		loginComboCellEditor
				.setLinkReference(new ReferenceDefinition(new String[] {"AUTOLOGIN_USERNAME"}, wizardManager
						.getDataBook("dBUsers"), new String[] {"USERNAME"}));

		/* This panel contains all auto-login fields. */
		UIFormLayout autoLoginLayout = new UIFormLayout();
		// Create the parent group:
		UIGroupPanel autoLoginPanel = new UIGroupPanel("Automatic login");

		autoLoginPanel.setLayout(autoLoginLayout);
		// Use transparent background:
		autoLoginPanel.setBackground(null);

		// The text fields to use:
		UIEditor usernameComboBox = new UIEditor(applications, "AUTOLOGIN_USERNAME");

		usernameComboBox.setCellEditor(loginComboCellEditor);

		PasswordEditor passwordEditorAE = new PasswordEditor(applications, "AUTOLOGIN_PASSWORD");

		// One button to reset the auto login data:
		UIButton resetButton = new UIButton("Reset");

		resetButton.setImage(UIImage.getImage("CANCEL_SMALL"));
		resetButton.setImageTextGap(10);
		resetButton.setMargins(2, 5, 2, 5);
		resetButton.eventAction().addListener(this, "doResetAutoLogin");

		autoLoginPanel.add(new UILabel("Username"), autoLoginLayout.getConstraints(0, 0));

		autoLoginPanel.add(usernameComboBox, autoLoginLayout.getConstraints(1, 0));
		autoLoginPanel.add(new UILabel("Password"), autoLoginLayout.getConstraints(0, 1));
		autoLoginPanel.add(passwordEditorAE, autoLoginLayout.getConstraints(1, 1));
		autoLoginLayout.setVerticalGap(10);
		autoLoginPanel.add(resetButton, autoLoginLayout.getConstraints(1, 2));

		final UIFormLayout autoWelcomeScreenSubLayout = new UIFormLayout();
		final UIFormLayout autoHomeScreenSubLayout = new UIFormLayout();
		final int horizontalMargin = 10;

		autoWelcomeScreenSubLayout.setAnchorConfiguration("t1=15,t2=" + horizontalMargin + ",r1=200");
		autoHomeScreenSubLayout.setAnchorConfiguration("t1=15,t2=" + horizontalMargin + ",r1=200");

		final UIGroupPanel autoWelcomeScreenPanel = new UIGroupPanel("Welcome workscreen");

		autoWelcomeScreenPanel.setLayout(autoWelcomeScreenSubLayout);
		autoWelcomeScreenPanel.setBackground(null);

		final UIGroupPanel autoHomeScreenPanel = new UIGroupPanel("Home workscreen");

		autoHomeScreenPanel.setLayout(autoHomeScreenSubLayout);
		autoHomeScreenPanel.setBackground(null);

		// The default screens to open
		UIEditor autoWelcomeScreenTextField = new UIEditor(screenRow, "WELCOME_SCREENNAME");
		UIEditor autoHomeScreenTextField = new UIEditor(screenRow, "HOME_SCREENNAME");

		// Again, a button to reset the values.
		final UIButton autoWelcomeScreenResetButton = new UIButton("Reset");

		autoWelcomeScreenResetButton.setImage(UIImage.getImage("CANCEL_SMALL"));
		autoWelcomeScreenResetButton.setImageTextGap(10);
		autoWelcomeScreenResetButton.setMargins(2, 5, 2, 5);
		autoWelcomeScreenResetButton.eventAction().addListener(this,
				"doResetWelcomeScreen");

		int autoWelcomeScreenVerticalPosition = 0;

		autoWelcomeScreenPanel.add(new UILabel("<html>Opens automatically after login</html>"),
				autoWelcomeScreenSubLayout.getConstraints(0,
						autoWelcomeScreenVerticalPosition, -1,
						autoWelcomeScreenVerticalPosition));
		autoWelcomeScreenVerticalPosition++;

		autoWelcomeScreenPanel.add(new UILabel("Workscreen"),
				autoWelcomeScreenSubLayout.getConstraints(0,
						autoWelcomeScreenVerticalPosition));
		autoWelcomeScreenPanel.add(autoWelcomeScreenTextField,
				autoWelcomeScreenSubLayout.getConstraints(1,
						autoWelcomeScreenVerticalPosition));

		autoWelcomeScreenPanel.add(autoWelcomeScreenResetButton,
				autoWelcomeScreenSubLayout
						.getLeftAlignedConstraints(1,
								autoWelcomeScreenVerticalPosition + 1));

		final UIButton autoHomeScreenResetButton = new UIButton("Reset");

		autoHomeScreenResetButton.setImage(UIImage.getImage("CANCEL_SMALL"));
		autoHomeScreenResetButton.setImageTextGap(10);
		autoHomeScreenResetButton.setMargins(2, 5, 2, 5);
		autoHomeScreenResetButton.eventAction().addListener(this,
				"doResetHomeScreen");

		int autoHomeScreenVerticalPosition = 0;

		autoHomeScreenPanel.add(new UILabel("<html>Opens automatically after last screen is closed</html>"),
				autoHomeScreenSubLayout.getConstraints(0,
						autoHomeScreenVerticalPosition, -1,
						autoHomeScreenVerticalPosition));
		autoHomeScreenVerticalPosition++;

		autoHomeScreenPanel.add(new UILabel("Workscreen"),
				autoHomeScreenSubLayout.getConstraints(0,
						autoHomeScreenVerticalPosition));
		autoHomeScreenPanel.add(autoHomeScreenTextField,
				autoHomeScreenSubLayout.getConstraints(1,
						autoHomeScreenVerticalPosition));
		autoHomeScreenPanel.add(autoHomeScreenResetButton,
				autoHomeScreenSubLayout
						.getLeftAlignedConstraints(1,
								autoHomeScreenVerticalPosition + 1));

		/*
		 * Everything is ready: let us finally add our "autologin" and 
		 * workscreen panels to the tab:
		 */

		IFormLayout.IConstraints hCenterConstraints = defaultsLayoutStart
				.getHCenterConstraints(0, 1, -1, 1);

		// Add spigot between home and welcome screen.
		UILabel spigot = new UILabel();
		
		spigot.setPreferredSize(5, 0);	

		startPanel.add(autoLoginPanel,
				defaultsLayoutStart.getConstraints(0, 0, -1, 0));
		// A 5-pixel invisible label occupies the horizontal center. The welcome and home panels
		// are anchored to its left and right edges, so each takes half the width.
		startPanel.add(spigot, hCenterConstraints);

		startPanel.add(autoWelcomeScreenPanel, defaultsLayoutStart.getConstraints(
				hCenterConstraints.getTopAnchor(),
				defaultsLayoutStart.createAnchor(
						defaultsLayoutStart.getLeftMarginAnchor(), 0),
				hCenterConstraints.getBottomAnchor(),
				defaultsLayoutStart.createAnchor(
						hCenterConstraints.getLeftAnchor(), 0)));

		startPanel.add(autoHomeScreenPanel, defaultsLayoutStart.getConstraints(
				hCenterConstraints.getTopAnchor(),
				defaultsLayoutStart.createAnchor(
						hCenterConstraints.getRightAnchor(), 0),
				hCenterConstraints.getBottomAnchor(),
				defaultsLayoutStart.createAnchor(
						defaultsLayoutStart.getRightMarginAnchor(), 0)));

		// design layout -----------------------------------------------------------------------
		UIFormLayout columnsLayoutDesign = new UIFormLayout();

		columnsLayoutDesign.setMargins(5, 5, 5, 5);

		columnsLayoutDesign.setVerticalGap(10);

		this.designPanel.setLayout(columnsLayoutDesign);
		this.designPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);

		UIFormLayout columnDesignLayout = new UIFormLayout();

		columnDesignLayout.setMargins(0, 10, 10, 0);

		UIGroupPanel backgroundAttributesPanel = new UIGroupPanel("Background");

		backgroundAttributesPanel.setLayout(columnDesignLayout);
		backgroundAttributesPanel.setBackground(null);

		backgroundIcon = new UIIcon();
		backgroundIcon.setPreferredSize(80, 80);
		backgroundIcon.setMinimumSize(80, 80);
		backgroundIcon.setMaximumSize(80, 80);
		backgroundIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		backgroundIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		backgroundIcon.setBackground(UIColor.white);

		UIBorderLayout borderLayoutImageOuter = new UIBorderLayout();
		UIPanel panelImageWrapper;

		borderLayoutImageOuter.setMargins(1, 1, 1, 1);
		panelImageWrapper = new UIPanel(borderLayoutImageOuter);
		panelImageWrapper.setBackground(UIColor.gray);

		panelImageWrapper.add(backgroundIcon, BorderLayout.CENTER);

		UIButton buttonBackgroundSearch = new UIButton("Search...");
		// Never take the focus when pressed:
		buttonBackgroundSearch.setFocusable(false);
		buttonBackgroundSearch.setBackground(null);

		buttonBackgroundSearch.eventAction().addListener(this,
				"doChooseBackground");

		removeBackgroundButton.setMargins(2, 2, 1, 1);
		removeBackgroundButton.setToolTipText("Clear");
		removeBackgroundButton.setImage(UIImage.getImage("REMOVE_SMALL"));
		removeBackgroundButton.setFocusable(false);
		removeBackgroundButton.setBackground(null);
		removeBackgroundButton.setBorderOnMouseEntered(true);
		removeBackgroundButton.eventAction().addListener(this,
				"doRemoveBackground");

		UIEditor imagePositionXEditor = new UIEditor(applications,
				"BACKGROUND_HALIGN");
		imagePositionXEditor.setPreferredSize(80, 0);

		UIEditor imagePositionYEditor = new UIEditor(applications,
				"BACKGROUND_VALIGN");
		imagePositionYEditor.setPreferredSize(80, 0);
		ColorSelector fillColorEditor = new ColorSelector(wizardManager, applications,
				"BACKGROUND_COLOR");

		UIFormLayout imageAttributesFormLayout = new UIFormLayout();

		imageAttributesFormLayout.setMargins(10, 0, 10, 0);

		UIPanel imageAttributesPanel = new UIPanel(imageAttributesFormLayout);

		imageAttributesPanel.setBackground(null);
		UIToggleButton verticalPositionSelectorTop = createAlignButton(
				"doBackgroundHAlign", "Left",
				"/com/obnodor/visionx/designer/images/align_left.png");
		UIToggleButton verticalPositionSelectorCenter = createAlignButton(
				"doBackgroundHAlign", "Center",
				"/com/obnodor/visionx/designer/images/align_hcenter.png");
		UIToggleButton verticalPositionSelectorBottom = createAlignButton(
				"doBackgroundHAlign", "Right",
				"/com/obnodor/visionx/designer/images/align_right.png");
		UIToggleButton verticalPositionSelectorStretch = createAlignButton(
				"doBackgroundHAlign", "Stretch",
				"/com/obnodor/visionx/designer/images/align_hjustify.png");

		UIToggleButton horizontalPositionSelectorLeft = createAlignButton(
				"doBackgroundVAlign", "Top",
				"/com/obnodor/visionx/designer/images/align_top.png");
		UIToggleButton horizontalPositionSelectorCenter = createAlignButton(
				"doBackgroundVAlign", "Center",
				"/com/obnodor/visionx/designer/images/align_vcenter.png");
		UIToggleButton horizontalPositionSelectorRight = createAlignButton(
				"doBackgroundVAlign", "Bottom",
				"/com/obnodor/visionx/designer/images/align_bottom.png");
		UIToggleButton horizontalPositionSelectorStretch = createAlignButton(
				"doBackgroundVAlign", "Stretch",
				"/com/obnodor/visionx/designer/images/align_vjustify.png");

		// Pre-selects the toggle matching the stored alignment. Button order must match the index
		// convertAlignment returns.
		new ActionGroup(new IToggleActionComponent[] {
				verticalPositionSelectorTop, verticalPositionSelectorCenter,
				verticalPositionSelectorBottom, verticalPositionSelectorStretch})
						.setSelectedIndex(ApplicationUtil.convertAlignment(
								applications.getValueAsString("BACKGROUND_HALIGN")));
		new ActionGroup(new IToggleActionComponent[] {
				horizontalPositionSelectorLeft,
				horizontalPositionSelectorCenter,
				horizontalPositionSelectorRight,
				horizontalPositionSelectorStretch})
						.setSelectedIndex(ApplicationUtil.convertAlignment(
								applications.getValueAsString("BACKGROUND_VALIGN")));

		imageAttributesPanel.add(panelImageWrapper,
				imageAttributesFormLayout.getVCenterConstraints(0, 0, 0, -1));
		imageAttributesPanel.add(backgroundNameLabel,
				imageAttributesFormLayout.getLeftAlignedConstraints(1, 0));
		imageAttributesPanel.add(backgroundSizeLabel,
				imageAttributesFormLayout.getConstraints(1, 1));
		imageAttributesPanel
				.add(buttonBackgroundSearch,
						imageAttributesFormLayout.getLeftAlignedConstraints(1,
								-1));
		imageAttributesPanel.add(removeBackgroundButton,
				imageAttributesFormLayout.getConstraints(2, -1));

		// Place the remove button directly after the search button:
		UIFormLayout.IConstraints c = imageAttributesFormLayout
				.getConstraints(buttonBackgroundSearch);
		UIFormLayout.IConstraints c2 = imageAttributesFormLayout
				.getConstraints(removeBackgroundButton);

		// Rebinds the remove button's left anchor to the search button's right edge plus the gap,
		// and drops its right anchor, so it sits right next to the search button.
		c2.setLeftAnchor(
				imageAttributesFormLayout.createAnchor(c.getRightAnchor(),
						imageAttributesFormLayout.getHorizontalGap()));
		c2.setRightAnchor(null);

		// Use a separate sub-layout for the alignment buttons:
		UIFormLayout alignButtonsLayout = new UIFormLayout();

		alignButtonsLayout.setMargins(0, 0, 0, 0);
		// Let the button borders overlap:
		alignButtonsLayout.setHorizontalGap(-1);

		UIPanel alignButtonsPanel = new UIPanel(alignButtonsLayout);

		alignButtonsPanel.setBackground(null);

		alignButtonsPanel.add(verticalPositionSelectorTop,
				alignButtonsLayout.getConstraints(1, 0));
		alignButtonsPanel.add(verticalPositionSelectorCenter,
				alignButtonsLayout.getConstraints(2, 0));
		alignButtonsPanel.add(verticalPositionSelectorBottom,
				alignButtonsLayout.getConstraints(3, 0));
		alignButtonsPanel.add(verticalPositionSelectorStretch,
				alignButtonsLayout.getConstraints(4, 0));
		alignButtonsLayout.setHorizontalGap(15);
		alignButtonsPanel.add(horizontalPositionSelectorLeft,
				alignButtonsLayout.getConstraints(5, 0));
		alignButtonsLayout.setHorizontalGap(-1);
		alignButtonsPanel.add(horizontalPositionSelectorCenter,
				alignButtonsLayout.getConstraints(6, 0));
		alignButtonsPanel.add(horizontalPositionSelectorRight,
				alignButtonsLayout.getConstraints(7, 0));
		alignButtonsPanel.add(horizontalPositionSelectorStretch,
				alignButtonsLayout.getConstraints(8, 0));

		backgroundAttributesPanel.add(imageAttributesPanel,
				columnDesignLayout.getConstraints(0, 0, -1, 0));
		columnDesignLayout.setVerticalGap(12);
		backgroundAttributesPanel.add(alignButtonsPanel,
				columnDesignLayout.getLeftAlignedConstraints(0, 1));
		columnDesignLayout.setVerticalGap(12);
		backgroundAttributesPanel.add(fillColorEditor,
				columnDesignLayout.getLeftAlignedConstraints(0, 2));

		UIBorderLayout borderLayout = new UIBorderLayout();
		UIGroupPanel imageAttributesPanel_customThumbnail = new UIGroupPanel("Preview image");

		imageAttributesPanel_customThumbnail.setLayout(borderLayout);
		imageAttributesPanel_customThumbnail.setBackground(null);

		thumbnailIcon = new UIIcon();
		thumbnailIcon.setPreferredSize(80, 80);
		thumbnailIcon.setMinimumSize(80, 80);
		thumbnailIcon.setMaximumSize(80, 80);
		thumbnailIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		thumbnailIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		thumbnailIcon.setBackground(
				VisionXUtil.COLOR_APP_THUMBNAIL_BACKGROUND);

		UIBorderLayout borderLayoutImageOuter_customThumbnail = new UIBorderLayout();
		UIPanel panelImageWrapper_customThumbnail;

		borderLayoutImageOuter_customThumbnail.setMargins(1, 1, 1, 1);
		panelImageWrapper_customThumbnail = new UIPanel(borderLayoutImageOuter_customThumbnail);
		panelImageWrapper_customThumbnail
				.setBackground(new UIColor(151, 167, 177));

		panelImageWrapper_customThumbnail.add(thumbnailIcon, BorderLayout.CENTER);

		UIButton buttonScreenshot = new UIButton("Screenshot");
		// Never take the focus when pressed:
		buttonScreenshot.setFocusable(false);
		buttonScreenshot.setBackground(null);
		buttonScreenshot.setImage(
				UIImage.getImage("/com/obnodor/visionx/images/16x16/photo.png"));
		buttonScreenshot.eventAction().addListener(this,
				"doScreenCapture");

		UIButton buttonThumbnailSearch = new UIButton("Search...");
		// Never take the focus when pressed:
		buttonThumbnailSearch.setFocusable(false);
		buttonThumbnailSearch.setBackground(null);

		buttonThumbnailSearch.eventAction().addListener(this,
				"doChooseThumbnail");

		removeThumbnailButton.setMargins(2, 2, 1, 1);
		removeThumbnailButton.setToolTipText("Clear");
		removeThumbnailButton.setImage(UIImage.getImage("REMOVE_SMALL"));
		removeThumbnailButton.setFocusable(false);
		removeThumbnailButton.setBackground(null);
		removeThumbnailButton.setBorderOnMouseEntered(true);
		removeThumbnailButton.eventAction().addListener(this,
				"doRemoveThumbnail");

		UIFormLayout imageAttributesFormLayout_customThumbnail = new UIFormLayout();
		UIPanel imageAttributesPanel_customThumbnail1 = new UIPanel(imageAttributesFormLayout_customThumbnail);

		imageAttributesPanel_customThumbnail1.setBackground(null);
		imageAttributesPanel_customThumbnail1.add(panelImageWrapper_customThumbnail,
				imageAttributesFormLayout_customThumbnail.getVCenterConstraints(0, 0, 0, -1)); // -> Over all rows...
		imageAttributesPanel_customThumbnail1.add(thumbnailNameLabel,
				imageAttributesFormLayout_customThumbnail.getLeftAlignedConstraints(1, 0));
		imageAttributesPanel_customThumbnail1.add(thumbnailSizeLabel,
				imageAttributesFormLayout_customThumbnail.getConstraints(2, 0));
		imageAttributesPanel_customThumbnail1.add(buttonScreenshot,
				imageAttributesFormLayout_customThumbnail.getLeftAlignedConstraints(
						1, -1));
		imageAttributesPanel_customThumbnail1.add(buttonThumbnailSearch,
				imageAttributesFormLayout_customThumbnail.getLeftAlignedConstraints(
						1, -2));
		imageAttributesPanel_customThumbnail1.add(removeThumbnailButton,
				imageAttributesFormLayout_customThumbnail.getConstraints(2, -2));

		imageAttributesPanel_customThumbnail.add(imageAttributesPanel_customThumbnail1, BorderLayout.NORTH);

		// Place the remove button directly after the search button:
		UIFormLayout.IConstraints c3 = imageAttributesFormLayout_customThumbnail
				.getConstraints(buttonThumbnailSearch);
		UIFormLayout.IConstraints c4 = imageAttributesFormLayout_customThumbnail
				.getConstraints(removeThumbnailButton);

		c4.setLeftAnchor(imageAttributesFormLayout_customThumbnail
				.createAnchor(c3.getRightAnchor(),
						imageAttributesFormLayout_customThumbnail
								.getHorizontalGap()));
		c4.setRightAnchor(null);

		// Place the size label directly after the name:
		UIFormLayout.IConstraints c5 = imageAttributesFormLayout_customThumbnail
				.getConstraints(thumbnailNameLabel);
		UIFormLayout.IConstraints c6 = imageAttributesFormLayout_customThumbnail
				.getConstraints(thumbnailSizeLabel);

		c6.setLeftAnchor(imageAttributesFormLayout_customThumbnail
				.createAnchor(c5.getRightAnchor(),
						imageAttributesFormLayout_customThumbnail
								.getHorizontalGap()));
		c6.setRightAnchor(null);

		// Remember the initial values:
		// Icon name:
		defaultFrameImage = applications.getValueAsString("FRAME_IMAGE");
		// Application language:
		initialLanguage = applications.getValueAsString("LANG_CODE");

		// Application icon layout
		UIFormLayout applicationIconLayout = new UIFormLayout();

		applicationIconLayout.setMargins(5, 10, 10, 10);

		UIGroupPanel applicationIconPanel = new UIGroupPanel("Application icon");

		applicationIconPanel.setLayout(applicationIconLayout);
		applicationIconPanel.setBackground(null);

		applicationIcon = new UIIcon();
		applicationIcon.setPreferredSize(20, 20);
		applicationIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		applicationIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		applicationIcon.setBackground(VisionXUtil.COLOR_PANELGRAY);

		UIBorderLayout applicationIconOuterBorderLayout = new UIBorderLayout();
		UIPanel applicationIconWrapper;

		applicationIconOuterBorderLayout.setMargins(1, 1, 1, 1);
		applicationIconWrapper = new UIPanel(applicationIconOuterBorderLayout);
		applicationIconWrapper.setBackground(new UIColor(151, 167, 177));

		applicationIconWrapper.add(applicationIcon, BorderLayout.CENTER);

		UIButton buttonChangeApplicationIcon = new UIButton("Search...");
		// Never take the focus when pressed:
		buttonChangeApplicationIcon.setFocusable(false);
		buttonChangeApplicationIcon.setBackground(null);

		buttonChangeApplicationIcon.eventAction().addListener(this,
				"doChooseApplicationIcon");

		resetApplicationIconButton.setMargins(2, 2, 1, 1);
		resetApplicationIconButton.setToolTipText("Reset");
		resetApplicationIconButton.setImage(UIImage.getImage(
				"/com/obnodor/visionx/designer/images/reset.png"));
		resetApplicationIconButton.setFocusable(false);
		resetApplicationIconButton.setBackground(null);
		resetApplicationIconButton.setBorderOnMouseEntered(true);
		resetApplicationIconButton.eventAction().addListener(this,
				"doResetApplicationIcon");

		UIFormLayout imageAttributesFormLayout_customIcon = new UIFormLayout();

		imageAttributesFormLayout_customIcon.setMargins(0, 0, 0, 0);

		UIPanel imageAttributesPanel_customIcon1 = new UIPanel(imageAttributesFormLayout_customIcon);

		imageAttributesPanel_customIcon1.setBackground(null);

		imageAttributesPanel_customIcon1.add(applicationIconNameLabel,
				imageAttributesFormLayout_customIcon.getConstraints(0, 0));
		imageAttributesPanel_customIcon1.add(applicationIconNameLabel,
				imageAttributesFormLayout_customIcon.getConstraints(0, 0));
		imageAttributesPanel_customIcon1.add(buttonChangeApplicationIcon,
				imageAttributesFormLayout_customIcon
						.getLeftAlignedConstraints(0, -1));
		imageAttributesPanel_customIcon1.add(resetApplicationIconButton,
				imageAttributesFormLayout_customIcon.getConstraints(1, -1));

		applicationIconPanel
				.add(imageAttributesPanel_customIcon1,
						applicationIconLayout.getConstraints(1, 0));
		applicationIconPanel.add(applicationIconWrapper,
				applicationIconLayout.getVCenterConstraints(0, 0));

		// Place the reset button directly after the search button:
		UIFormLayout.IConstraints c7 = imageAttributesFormLayout_customIcon
				.getConstraints(buttonChangeApplicationIcon);
		UIFormLayout.IConstraints c8 = imageAttributesFormLayout_customIcon
				.getConstraints(resetApplicationIconButton);

		c8.setLeftAnchor(imageAttributesFormLayout_customIcon
				.createAnchor(c7.getRightAnchor(),
						imageAttributesFormLayout_customIcon
								.getHorizontalGap()));
		c8.setRightAnchor(null);

		// Options (on right column).
		UIFormLayout optionsLayout = new UIFormLayout();
		UIGroupPanel optionsArea = new UIGroupPanel("Options");

		optionsArea.setLayout(optionsLayout);
		optionsArea.setBackground(null);

		smallToolBarCheckBox = new UICheckBox("Small toolbar icons");
		smallToolBarCheckBox.setSelected(
				"Y".equals(applications.getValueAsString("SMALLTOOLBAR")));
		smallToolBarCheckBox.eventAction().addListener(this,
				"doSmallToolBarIcons");

		responsiveModeCheckBox = new UICheckBox("Responsive mode");
		responsiveModeCheckBox.setSelected(
				"Y".equals(applications.getValueAsString("RESPONSIVEMODE")));
		responsiveModeCheckBox.eventAction().addListener(this,
				"doResponsiveMode");

		IApplication currentApplication = getCurrentApplication();
		// Responsive mode is offered only when the running ProjX application uses one of the two
		// internal-frame work screen managers. Class names are compared, so subclasses do not
		// match.
		if (currentApplication instanceof ProjX
				&& !InternalFrameWorkScreenManager.class.getName()
						.equals(((ProjX) currentApplication)
								.getWorkScreenManager().getClass().getName())
				&& !InternalFrameWorkScreenManagerResponsive.class.getName()
						.equals(((ProjX) currentApplication)
								.getWorkScreenManager().getClass().getName()))
		{
			responsiveModeCheckBox.setEnabled(false);
		}
		UICheckBox showMenuCheckBox = new UICheckBox("Show menu");

		showMenuCheckBox.setSelected(
				"Y".equals(applications.getValueAsString("SHOWMENU")));
		showMenuCheckBox.eventAction().addListener(this,
				"doShowMenu");

		UICheckBox showToolBarCheckBox = new UICheckBox("Show toolbar");

		showToolBarCheckBox.setSelected(
				"Y".equals(applications.getValueAsString("SHOWTOOLBAR")));
		showToolBarCheckBox.eventAction().addListener(this,
				"doShowToolBar");

		UICheckBox showRollbackCheckBox = new UICheckBox("Show Rollback");

		showRollbackCheckBox.setSelected(
				"Y".equals(applications.getValueAsString("ROLLBACK")));
		showRollbackCheckBox.eventAction().addListener(this,
				"doShowRollback");

		UICheckBox showComboboxEditButtonCheckBox = new UICheckBox("Show Combobox Edit Button");
		String valueAsString = applications.getValueAsString("SHOWCOMBOBOXEDITBUTTON");
		// An unset value (null) counts as enabled, matching onClose, which writes no parameter
		// unless the value is not "Y".
		showComboboxEditButtonCheckBox.setSelected(valueAsString == null || "Y".equals(valueAsString));
		showComboboxEditButtonCheckBox.eventAction().addListener(this,
			"doShowComboBoxEditButton");

		// Small icons only matter while the toolbar is shown. doShowToolBar keeps this in sync
		// afterwards.
		smallToolBarCheckBox.setEnabled(showToolBarCheckBox.isSelected());

		int row = 0;
		optionsArea.add(showMenuCheckBox, optionsLayout.getConstraints(0, row++));
		optionsArea.add(showToolBarCheckBox, optionsLayout.getConstraints(0, row));

		optionsLayout.setHorizontalGap(15);
		optionsArea.add(smallToolBarCheckBox, optionsLayout.getLeftAlignedConstraints(1, row++));
		optionsLayout.setHorizontalGap(5);

		// The rollback option is shown only with the OracleForms license feature. Without it, the
		// checkbox is never added and row is not advanced.
		if (((AbstractVisionX) getApplication()).getLicenseInformation().hasFeature(ProductFeature.OracleForms))
		{
			optionsArea.add(showRollbackCheckBox, optionsLayout.getConstraints(0, row++));
		}

		optionsArea.add(showComboboxEditButtonCheckBox, optionsLayout.getConstraints(0, row, -1, row));
		++row;

		optionsArea.add(responsiveModeCheckBox, optionsLayout.getConstraints(0, row++));

		// Horizontal alignment constraints:
		IFormLayout.IConstraints hca = columnsLayoutDesign.getHCenterConstraints(
				0, 0, -1, 0);

		// design layout: image properties
		IFormLayout.IConstraints backgroundAttributesPanelConstraints = columnsLayoutDesign
				.getConstraints(hca.getTopAnchor(),
						columnsLayoutDesign.createAnchor(
								columnsLayoutDesign.getLeftMarginAnchor(), 0),
						hca.getBottomAnchor(), columnsLayoutDesign
								.createAnchor(hca.getLeftAnchor(), 0));
		
		spigot = new UILabel();
		
		spigot.setPreferredSize(5, 0);	

		designPanel.add(spigot, hca);
		designPanel.add(backgroundAttributesPanel,
				backgroundAttributesPanelConstraints);

		IFormLayout.IConstraints imageAttributesPanel_customThumbnailConstraints = columnsLayoutDesign
				.getConstraints(hca.getTopAnchor(),
						columnsLayoutDesign.createAnchor(hca.getRightAnchor(),
								0),
						hca.getBottomAnchor(), columnsLayoutDesign
								.createAnchor(
										columnsLayoutDesign.getRightMarginAnchor(),
										0));

		designPanel.add(imageAttributesPanel_customThumbnail,
				imageAttributesPanel_customThumbnailConstraints);

		hca = columnsLayoutDesign.getHCenterConstraints(0, 1, -1, 1);
		
		spigot = new UILabel();
		
		spigot.setPreferredSize(5, 0);

		designPanel.add(spigot, hca);
		
		designPanel.add(applicationIconPanel,
				columnsLayoutDesign.getConstraints(hca.getTopAnchor(),
						columnsLayoutDesign.createAnchor(
								columnsLayoutDesign.getLeftMarginAnchor(), 0),
						hca.getBottomAnchor(), columnsLayoutDesign
								.createAnchor(hca.getLeftAnchor(), 0)));

		designPanel.add(optionsArea,
				columnsLayoutDesign.getConstraints(hca.getTopAnchor(),
						columnsLayoutDesign.createAnchor(hca.getRightAnchor(),
								0),
						hca.getBottomAnchor(), columnsLayoutDesign
								.createAnchor(
										columnsLayoutDesign.getRightMarginAnchor(),
										0)));

		// set configuration of roles -----------------------------------------

		rolesTable.setMaximumSize(new UIDimension(200, 200));
		rolesTable.setDataBook(roles);

		assignmentTable.setMaximumSize(new UIDimension(600, 300));
		assignmentTable.setDataBook(assignWorkScreens);

		roleNameLabel.setText("Name");

		roleNameEditor.setDataRow(roles);
		roleNameEditor.setColumnName("NAME");

		// Panel with the roles
		roleListLayout.setMargins(7, 2, 5, 5);
		roleListPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		roleListPanel.setLayout(roleListLayout);
		roleListPanel.add(rolesTable, BorderLayout.CENTER);

		// Panel with role details and work screen assignment
		roleGroup.setText("Role");
		roleGroup.setBackground(null);
		roleGroup.setLayout(roleGroupLayout);
		roleGroup.add(roleNameLabel, roleGroupLayout.getConstraints(0, 0));
		roleGroup.add(roleNameEditor, roleGroupLayout.getConstraints(1, 0, -1, 0));

		assignmentLayout.setMargins(10, 10, 10, 10);
		assignmentGroup.setBackground(null);
		assignmentGroup.setText("Workscreen assignment");
		assignmentGroup.setLayout(assignmentLayout);
		assignmentGroup.add(assignmentTable);

		roleDetailsLayout.setMargins(5, 5, 5, 5);
		roleDetailsLayout.setVerticalGap(10);
		roleDetailsPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		roleDetailsPanel.setLayout(roleDetailsLayout);
		roleDetailsPanel.add(roleGroup, BorderLayout.NORTH);
		roleDetailsPanel.add(assignmentGroup, BorderLayout.CENTER);

		rolesSplitPanel.setBackground(null);
		rolesSplitPanel.setDividerPosition(180);
		rolesSplitPanel.add(roleListPanel, "FIRST_COMPONENT");
		rolesSplitPanel.add(roleDetailsPanel, "SECOND_COMPONENT");

		rolesPanel.setLayout(rolesLayout);
		rolesPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		rolesPanel.add(rolesSplitPanel, BorderLayout.CENTER);

		// Setup application's datasources:

		UISplitPanel ds = new UISplitPanel();

		UITable dsTable = new UITable();

		dsTable.setDataBook(applicationDataSources);

		UIBorderLayout dsCenterPanelLayout = new UIBorderLayout();

		dsCenterPanelLayout.setMargins(7, 5, 5, 5);
		UIPanel dsCenterPanel = new UIPanel(dsCenterPanelLayout);

		dsCenterPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		dsCenterPanel.add(dsTable, BorderLayout.CENTER);

		UIFormLayout dsDetailsPanelLayout = new UIFormLayout();
		UIGroupPanel dsDetailsPanel = new UIGroupPanel("Details");

		dsDetailsPanel.setLayout(dsDetailsPanelLayout);

		UILabel dsDatabaseSystemLabel = new UILabel();
		UILabel dsHostLabel = new UILabel();
		UILabel dsPortLabel = new UILabel();
		UILabel dsUsernameLabel = new UILabel();
		UILabel dsPasswordLabel = new UILabel();
		UILabel dsUrlLabel = new UILabel();
		UILabel dsUrlParameterLabel = new UILabel();

		UIEditor dsDatabaseSystemEditor = new UIEditor(dataSourceRow,
				"DATABASE_SYSTEM");

		dsDatabaseSystemEditor.setEnabled(false);
		UIEditor dsUrlEditor = new UIEditor(dataSourceRow, "URL");

		dsUrlEditor.setEnabled(false);
		UIEditor dsUrlParameterEditor = new UIEditor(dataSourceRow,
				"URL_PARAMETER");

		dsUrlParameterEditor.setEnabled(false);
		UIEditor dsHostEditor = new UIEditor(dataSourceRow, "HOST");

		// Values are saved immediately so dataSourceRow holds them without a separate commit.
		dsHostEditor.setSavingImmediate(true);
		dsHostEditor.setEnabled(false);
		UIEditor dsPortEditor = new UIEditor(dataSourceRow, "PORT");

		dsPortEditor.setSavingImmediate(true);
		dsPortEditor.setEnabled(false);
		UIEditor dsDatabaseEditor = new UIEditor(dataSourceRow,
				"DATABASE");

		dsDatabaseEditor.setSavingImmediate(true);
		dsDatabaseEditor.setEnabled(false);
		UIEditor dsUsernameEditor = new UIEditor(dataSourceRow,
				"USERNAME");

		dsUsernameEditor.setSavingImmediate(true);
		dsUsernameEditor.setEnabled(false);
		PasswordEditor dsPasswordEditor = new PasswordEditor(dataSourceRow,
				"PASSWORD");

		dsPasswordEditor.setSavingImmediate(true);
		dsPasswordEditor.setEnabled(false);

		dsDatabaseSystemLabel.setText("Database system");
		dsUrlLabel.setText("URL");
		dsUrlLabel.setEnabled(false);
		dsUrlParameterLabel.setText("URL parameter");
		dsHostLabel.setText("Server");
		dsPortLabel.setText("Port");
		databaseLabel.setText("Database");
		dsUsernameLabel.setText("Username");
		dsPasswordLabel.setText("Password");

		editDataSourceButton = new UIButton("Edit...");
		editDataSourceButton.eventAction().addListener(this,
				"doEditDataSource");
		editDataSourceButton.setBackground(null);

		// 1st row
		dsDetailsPanelLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		dsDetailsPanelLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		dsDetailsPanel.setLayout(dsDetailsPanelLayout);
		dsDetailsPanel.setBackground(null);

		dsDetailsPanelLayout.setVerticalGap(5);
		dsDetailsPanel.add(dsDatabaseSystemLabel,
				dsDetailsPanelLayout.getConstraints(0, 0, 0, 0));
		dsDetailsPanel.add(dsDatabaseSystemEditor,
				dsDetailsPanelLayout.getConstraints(1, 0, 1, 0));

		// 2nd row
		dsDetailsPanelLayout.setVerticalGap(15);
		dsDetailsPanel.add(dsHostLabel,
				dsDetailsPanelLayout.getConstraints(0, 1, 0, 1));
		dsDetailsPanel.add(dsHostEditor,
				dsDetailsPanelLayout.getConstraints(1, 1, 1, 1));

		dsDetailsPanel.add(dsPortLabel,
				dsDetailsPanelLayout.getConstraints(2, 1, 2, 1));
		dsDetailsPanel.add(dsPortEditor,
				dsDetailsPanelLayout.getConstraints(3, 1, 3, 1));

		// 3rd row
		dsDetailsPanelLayout.setVerticalGap(5);
		dsDetailsPanel.add(databaseLabel,
				dsDetailsPanelLayout.getConstraints(0, 2, 0, 2));

		dsDetailsPanel.add(dsDatabaseEditor,
				dsDetailsPanelLayout.getConstraints(1, 2, 1, 2));

		dsDetailsPanel.add(dsUsernameLabel,
				dsDetailsPanelLayout.getConstraints(0, 3, 0, 3));
		dsDetailsPanel.add(dsUsernameEditor,
				dsDetailsPanelLayout.getConstraints(1, 3, 1, 3));

		dsDetailsPanel.add(dsPasswordLabel,
				dsDetailsPanelLayout.getConstraints(2, 3, 2, 3));
		dsDetailsPanel.add(dsPasswordEditor,
				dsDetailsPanelLayout.getConstraints(3, 3, 3, 3));

		dsDetailsPanelLayout.setVerticalGap(15);
		dsDetailsPanel.add(dsUrlLabel,
				dsDetailsPanelLayout.getConstraints(0, 4, 0, 4));
		dsDetailsPanel.add(dsUrlEditor,
				dsDetailsPanelLayout.getConstraints(1, 4, -1, 4));

		// 5th row.
		dsDetailsPanelLayout.setVerticalGap(5);
		dsDetailsPanel.add(dsUrlParameterLabel,
				dsDetailsPanelLayout.getConstraints(0, 5, 0, 5));
		dsDetailsPanel.add(dsUrlParameterEditor,
				dsDetailsPanelLayout.getConstraints(1, 5, -1, 5));

		// 6th row.
		dsDetailsPanelLayout.setVerticalGap(15);
		dsDetailsPanel.add(editDataSourceButton,
				dsDetailsPanelLayout.getLeftAlignedConstraints(1, 6));

		UIBorderLayout dsDetailsLayout = new UIBorderLayout();

		dsDetailsLayout.setMargins(5, 5, 5, 5);
		UIPanel dsDetailsWrapper = new UIPanel(dsDetailsLayout);
		dsDetailsWrapper.setBackground(VisionXUtil.COLOR_PANELGRAY);
		dsDetailsWrapper.add(dsDetailsPanel, BorderLayout.CENTER);

		ds.setBackground(VisionXUtil.COLOR_PANELGRAY);
		ds.setDividerPosition(180);
		ds.setFirstComponent(dsCenterPanel);
		ds.setSecondComponent(dsDetailsWrapper);

		UIButton resetSearchButton = new UIButton();

		resetSearchButton.setMargins(2, 2, 1, 2);
		resetSearchButton.setToolTipText("Reset");
		resetSearchButton.setImage(
				UIImage.getImage("REMOVE_SMALL"));
		resetSearchButton.setFocusable(false);
		resetSearchButton.setBackground(null);
		resetSearchButton.setBorderOnMouseEntered(true);
		resetSearchButton.eventAction().addListener(this,
				"doResetTranslationSearch");
		
		UIButton translateButton = new UIButton("Not translated");
		
		translateButton.setImageTextGap(10);
		translateButton.setImage(
				UIImage.getImage("SEARCH_SMALL"));

		translateButton.eventAction().addListener(this,
				"doGetUntranslated");


		searchEditor.setDataRow(translations);
		// The search always stays within the selected language through languageCondition, which
		// reads the selected language row.
		searchEditor.setAdditionalCondition(languageCondition);
		searchEditor.setFullTextFilterColumnNames(new String[] {"TEXT", "TRANSLATION"});
		searchEditor.eventFilterValueChanged().addListener(this,
				"doFilterTranslations");

		textEditor.setDataRow(translations);
		textEditor.setColumnName("TEXT");
		translationEditor.setDataRow(translations);
		translationEditor.setColumnName("TRANSLATION");

		translationTable.setDataBook(translations);
		translationTable.setCellFormatter(this, "doFormat");
		try
		{
			// HTML rendering is turned off so texts with markup show up literally. Resources
			// without this method are only logged.
			Reflective.call(translationTable.getUIResource(), "setHtmlEnabled", new Object[] {Boolean.FALSE});
		}
		catch (Exception exception)
		{
			debug(exception);
		}
		
		// Table with the languages.
		languageTable.setDataBook(languages);
		languageTable.setCellFormatter(this, "doFormat");

		// Labels for the translations.
		UILabel text = new UILabel("Text");
        
		text.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
        
		UILabel translation = new UILabel("Translation");
        
		translation.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

		// Checkbox for showing untranslated texts only.
		untranslatedOnlyCheckBox = new UICheckBox("Show only untranslated texts");
		untranslatedOnlyCheckBox.eventAction().addListener(this,
				"doFilterTranslations");

		UISplitPanel translatedPanel = new UISplitPanel();

		translatedPanel.setBackground(null);
		translatedPanel.setDividerPosition(240);
		translatedPanel.setOrientation(UISplitPanel.SPLIT_LEFT_RIGHT);
		
		// Thin divider without border for the Swing split pane:
		if (translatedPanel.getResource() instanceof JSplitPane)
		{
			((JSplitPane)translatedPanel.getResource()).setDividerSize(1);
			((JSplitPane)translatedPanel.getResource()).setBorder(null);
		}

		translationSplitPanel.setDividerPosition(150);
		translationSplitPanel.setBackground(null);

		UIBorderLayout langPanelLayout = new UIBorderLayout();

		langPanelLayout.setMargins(new UIInsets(7, 2, 5, 5));
		languagePanel.setLayout(langPanelLayout);
		languagePanel.setBackground(VisionXUtil.COLOR_PANELGRAY);

		UIBorderLayout suppPanelLayout = new UIBorderLayout();

		suppPanelLayout.setMargins(5, 5, 5, 5);
		UIGroupPanel suppPanel = new UIGroupPanel("Details");

		suppPanel.setLayout(suppPanelLayout);
		suppPanel.setBackground(null);

		UIFormLayout tranPanelLayout = new UIFormLayout();

		tranPanelLayout.setMargins(new UIInsets(5, 5, 5, 5));
		UIGroupPanel tranPanel = new UIGroupPanel("Translation");

		tranPanel.setLayout(tranPanelLayout);
		tranPanel.setBackground(null);

		UIFlowLayout untransLayout = new UIFlowLayout();

		untransLayout.setMargins(10, 3, 0, 0);
		untransLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		UIPanel untransPanel = new UIPanel(untransLayout);

		untransPanel.setBackground(null);
		UIBorderLayout tableLayout = new UIBorderLayout();

		tableLayout.setMargins(0, 5, 5, 5);
		UIPanel tablePanel = new UIPanel(tableLayout);

		tablePanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		// Filter
		UIFormLayout searchLayout = new UIFormLayout();

		searchLayout.setMargins(0, 5, 10, 0);
		UIPanel searchPanel = new UIPanel(searchLayout);

		searchPanel.setBackground(null);
		UIBorderLayout toolbarLayout = new UIBorderLayout();

		toolbarLayout.setMargins(new UIInsets(5, 5, 5, 5));
		UIPanel filterPanel = new UIPanel(toolbarLayout);

		filterPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);

		UIFormLayout filterLayout = new UIFormLayout();

		filterLayout.setMargins(0, 0, 0, 0);
		UIPanel filterPanel1 = new UIPanel(filterLayout);

		CalculatedField calculatedField = new CalculatedField(translations,
				"APPL_ID");

		calculatedField.setFormula(new RowCountFormula());
		calculatedField.setFont(UIFont.getDefaultFont().deriveFont(UIFont.PLAIN,
				7));
		calculatedField.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		calculatedField.setLabelMode(true);

		UIFormLayout calcFieldLayout = new UIFormLayout();

		calcFieldLayout.setMargins(10, 0, 0, 0);
		UIPanel calcFieldPanel = new UIPanel(calcFieldLayout);

		calcFieldPanel.add(calculatedField,
				calcFieldLayout.getConstraints(0, 0, -1, -1));
		// The row count of the filtered translations is shown in the table toolbar as a small
		// label.
		translationTable.getToolBar(2).add(calcFieldPanel);

		filterPanel1.add(translationTable,
				filterLayout.getConstraints(0, 0, -1, -2));

		untransPanel.add(translateButton);
		languagePanel.add(languageTable, BorderLayout.CENTER);

		languagePanel.add(untransPanel, BorderLayout.SOUTH);

		searchPanel.add(new UILabel("Search"),
				searchLayout.getConstraints(0, 0));
		
		searchPanel.add(searchEditor,
						searchLayout.getVCenterConstraints(
								1, 0, -2, 0));

		searchPanel.add(resetSearchButton,
						searchLayout.getVCenterConstraints(
								-1, 0));

		searchPanel.add(untranslatedOnlyCheckBox,
				searchLayout.getLeftAlignedConstraints(1, 1));

		//  (Re-)size the surrounding anchors to make everything match:

		UIFormLayout.IConstraints labels = searchLayout
				.getConstraints(searchEditor);

		// Ends the search editor two anchors from the right, leaving the last column for the reset
		// button.
		labels.getRightAnchor().setPosition(-2);

		suppPanel.add(searchPanel, BorderLayout.NORTH);
		suppPanel.add(filterPanel1, BorderLayout.CENTER);

		filterPanel.add(suppPanel, BorderLayout.CENTER);

		// === translation panel ===

		tranPanel.add(text,
				tranPanelLayout.getConstraints(0, 0));
		tranPanel.add(textEditor,
				tranPanelLayout.getConstraints(1, 0, -1, 0));
		tranPanel.add(translation,
				tranPanelLayout.getConstraints(0, 1));
		tranPanel.add(translationEditor,
				tranPanelLayout.getConstraints(1, 1, -1, -1));

		tablePanel.add(tranPanel, BorderLayout.CENTER);

		// Create split
		translatedPanel.add(filterPanel);
		translatedPanel.add(tablePanel);

		translationSplitPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		translationSplitPanel.add(languagePanel);
		translationSplitPanel.add(translatedPanel);

		// Keystore
		keystore = wizardManager.getDataBook("keystore");
		keystorePanel = new KeystorePanel(getApplication(), keystore);

		// E-Mail
		UIEditor ssl = new UIEditor(emailSettings, "DEFAULT_HTML");

		ssl.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

		UIFormLayout ol = new UIFormLayout("r1=200,t3=15,l4=20");
		UIPanel emailPanel = new UIPanel(ol);

		portEditor = new UIEditor(emailSettings, "PORT");
		portEditor.setPlaceholder("25");

		UIEditor senderEditor = new UIEditor(emailSettings, "DEFAULT_SENDER");

		senderEditor.setPlaceholder("First Last <first.last@domain.com>");

		emailPanel.add(new UILabel("Server"), ol.getConstraints(0, 0));
		emailPanel.add(new UIEditor(emailSettings, "SERVER"), ol.getConstraints(1, 0));
		emailPanel.add(new UILabel("Port"), ol.getConstraints(2, 0));
		emailPanel.add(portEditor, ol.getConstraints(3, 0));
		emailPanel.add(new UILabel("TLS"), ol.getConstraints(4, 0));
		emailPanel.add(new UIEditor(emailSettings, "TLSENABLED"), ol.getConstraints(5, 0));
		emailPanel.add(new UILabel("Username"), ol.getConstraints(0, 1));
		emailPanel.add(new UIEditor(emailSettings, "USERNAME"), ol.getConstraints(1, 1));
		emailPanel.add(new UILabel("Password"), ol.getConstraints(0, 2));
		emailPanel.add(new PasswordEditor(emailSettings, "PASSWORD"), ol.getConstraints(1, 2));
		emailPanel.add(new UILabel("Default Sender"), ol.getConstraints(0, 3));
		emailPanel.add(senderEditor, ol.getConstraints(1, 3, 5, 3));
		emailPanel.add(new UILabel("Default Html"), ol.getConstraints(0, 4));
		emailPanel.add(ssl, ol.getConstraints(1, 4));

		// add selected GUI panels

		tabset.setMinimumSize(new UIDimension(20, 20));
		tabset.add(detailsPanel, "Details");
		tabset.add(startPanel, "Start");
		tabset.add(designPanel, "Design");
		tabset.add(rolesPanel, "Roles");
		tabset.add(ds, "Datasources");
		tabset.add(translationSplitPanel, "Translation");
		tabset.add(keystorePanel, "Keystore");
		tabset.add(emailPanel, "E-Mail");

		// Main layout with the tabs
		this.setLayout(mainLayout);
		this.add(tabset, BorderLayout.CENTER);

		// Show the current images:
		updateThumbnail();
		updateBackground();
		updateApplicationIcon();

		// Applies the initial filter once untranslatedOnlyCheckBox exists. Earlier calls during
		// setup fall back to the plain language filter.
		doFilterTranslations();
		
		setPreferredSize(760, 560);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClose() throws Throwable
	{
		try
		{
			if (!isCancel())
			{
				
				// Check possible duplicate languages:
				int rowCount = languages.getRowCount();
				// Before saving, every language pair is compared. An empty row or a duplicate code
				// selects the offending row, switches to the Translation tab and aborts the close.
				for (int r = 0; r < rowCount; r++)
				{
					String language = languages.getDataRow(r)
							.getValueAsString("LANG_CODE");
					for (int r2 = r + 1; r2 < rowCount; r2++)
					{
						IDataRow secondRow = languages.getDataRow(r2);
						if (secondRow.getValue("LANG_CODE") == null
								&& secondRow.getValue("LANGUAGE") == null)
						{
							languages.setSelectedRow(r2);
							tabset.setSelectedIndex(tabset.indexOf(translationSplitPanel));
							throw new ModelException("Please choose a language!");
						}
						if (CommonUtil.equals(language, secondRow.getValueAsString("LANG_CODE")))
						{
							languages.setSelectedRow(r2);
							tabset.setSelectedIndex(tabset.indexOf(translationSplitPanel));
							throw new ModelException("Language " + languages.getDataRow(r).getValueAsString("LANGUAGE") + " already exists!");
						}
					}
				}
				
				
				applications.saveSelectedRow();

				IApplication currentApp = getCurrentApplication();

				// Write changed application values information back into the
				// launcher's system configuration:
				UILauncher l = (UILauncher) currentApp.getLauncher();

				// WelcomeScreen is set twice with the same value; the second call has no extra
				// effect.
				l.setParameter("Application.WelcomeScreen",
						applications.getValueAsString("WELCOMESCREEN"));
				l.setParameter("Application.Login.username",
						applications.getValueAsString("AUTOLOGIN_USERNAME"));
				l.setParameter("Application.WelcomeScreen",
						applications.getValueAsString("WELCOMESCREEN"));
				l.setParameter("Application.version",
						applications.getValueAsString("VERSION"));
				l.setParameter("Company.name", applications
						.getValueAsString("COMPANY_NAME"));
				l.setParameter("Company.url",
						applications.getValueAsString("COMPANY_URL"));
				l.setParameter("Application.About.text",
						applications.getValueAsString("DESCRIPTION"));
				l.setParameter("Application.Menu.visible",
						"Y".equals(applications.getValueAsString("SHOWMENU"))
								? "true"
								: "false");
				l.setParameter("Application.Menu.rollback.visible",
						"Y".equals(applications.getValueAsString("ROLLBACK"))
								? "true"
								: "false");
				// Null removes the parameter so the default (button visible) applies; only an
				// explicit "false" hides it.
				String editButtonVisible = applications.getValueAsString("SHOWCOMBOBOXEDITBUTTON");
				l.setParameter("Application.ComboBoxEditor.editButton.visible",
						editButtonVisible == null || "Y".equals(editButtonVisible)
								? null
								: "false");
				l.setParameter("Application.Menu.ToolBar.small", "Y"
						.equals(applications.getValueAsString("SMALLTOOLBAR")) ? "true"
								: "false");
				l.setParameter("Application.Menu.ToolBar.visible",
						"Y".equals(applications.getValueAsString("SHOWTOOLBAR"))
								? "true"
								: "false");
				
				// Set the language globally:
				String language = applications.getValueAsString("LANG_CODE");

				// The language parameter is written only when the user changed it, so an inherited
				// default is not pinned.
				if (!CommonUtil.equals(initialLanguage, language))
				{
					l.setParameter("Application.language", language);
				}
				currentApp.setName(applications.getValueAsString("TITLE"));
				if (currentApp instanceof ProjX)
				{
					((ProjX) currentApp).updateTitle();
				}

				// Role listeners are detached before saving so saving does not trigger the row
				// callbacks.
				roles.eventValuesChanged().removeListener(this);
				roles.saveAllRows();
				assignWorkScreens.saveAllRows();
				applicationDataSources.saveAllRows();
				dataSources.reload();

				// Save translations
				String applicationId = applications.getValueAsString("ID");
				// Translation saves are wrapped in a server-side transaction for this application.
				// endTransaction is in finally so the transaction is always closed, even if saving
				// fails.
				getConnection().call(translations.getName(), "beginTransaction", new Object[] {applicationId});
				try
				{
					// Save all rows, not only the filtered ones:
					translations.setFilter(null);
					translations.saveAllRows();
				}
				finally
				{
					getConnection().call(translations.getName(), "endTransaction", new Object[] {applicationId});
				}

				keystore.saveAllRows();
				emailSettings.saveAllRows();

				// Determine the current language:
				String lang = l.getParameter("Application.language");
				if (lang == null)
				{
					lang = wizardManager.getVisionX().getLanguage();
				}

				// Build a translation from the saved texts:
				TranslationMap translator = new TranslationMap();

				// The application's own language wins. Otherwise the launcher parameter is used,
				// and finally the designer's language.
				translator.setLanguage(
						CommonUtil.nvl(language, lang));

				// Don't filter while selecting the languages:
				languages.eventAfterRowSelected()
						.removeListener(this, "doFilterTranslations");
				// The null code (the default texts) is loaded first, then the target language.
				// Later put calls overwrite default texts with real translations.
				String[] langCodesToTry = new String[] {null, translator.getLanguage()};

				try
				{
					for (int i = 0; i < langCodesToTry.length; i++)
					{
						// Look up the language row by its code:
						int loc = languages
								.searchNext(new Equals("LANG_CODE",
										StringUtil.lowerCase(langCodesToTry[i])));
						// Fall back to the language part of the code:
						if (loc < 0)
						{
							// Falls back to the bare language. For example, "de_AT" is retried as
							// "de".
							loc = languages
									.searchNext(new Equals("LANG_CODE",
											StringUtil.lowerCase(
													LocaleUtil
															.getLanguage(langCodesToTry[i]))));
						}
						// Collect the translations of that language:
						if (loc >= 0)
						{
							languages.setSelectedRow(loc);
							translations.setFilter(languageCondition);
							int row;
							for (row = 0, rowCount = translations.getRowCount(); row < rowCount; row++)
							{
								IDataRow r = translations.getDataRow(row);

								String trans = r.getValueAsString("TRANSLATION");

								if (trans != null)
								{
									translator.put(r.getValueAsString("TEXT"), trans);
								}
							}
						}
					}

					l.setTranslation(translator);
				}
				catch (Exception ex)
				{
					// The filter listener is re-attached only on failure. On success it stays
					// detached, because the screen is closing.
					languages.eventAfterRowSelected()
							.addListener(this, "doFilterTranslations");
					throw ex;
				}
			}
			else
			{
				// On cancel every book is restored. translations is unfiltered first so all
				// languages are rolled back, not just the visible ones.
				applications.restoreSelectedRow();
				roleScreens.restoreAllRows();
				roles.restoreAllRows();
				applicationDataSources.restoreAllRows();
				// Restore all translations:
				translations.setFilter(null);
				translations.restoreAllRows();
				doFilterTranslations();
				keystore.restoreAllRows();
			}

			// Remove the event listeners:
			roles.eventAfterInserting().removeListener(this);
			roles.eventBeforeDeleted().removeListener(this);
			roles.eventAfterRowSelected().removeListener(this);
			applications.eventValuesChanged().removeListener(this);
		}
		finally
		{
			((RemoteDataBook) roles).setMemFilter(false);
			roles.setFilter(null);
			// Reset the "dBUsers" databook's "ReadOnly" flag:
			wizardManager.getDataBook("dBUsers").setReadOnly(false);

		}
		// Apply the new settings synchronously:
		if (!isCancel())
		{
			// Applies the saved settings on the UI thread and waits, so they take effect before
			// onClose returns.
			UIComponent.invokeAndWait(new DesktopSettingsApplier(this));
		}
	}

	/**
	 * Hides or shows the edit buttons of comboboxes that are
	 * children of the given component.
	 * 
	 * @param component the component
	 * @param visible the visible flag
	 */
	final void setEditButtonVisible(IComponent component, boolean visible)
	{
		// Walks the component tree depth-first. Containers that are ComboBoxEditors are not
		// searched further.
		if (component instanceof ComboBoxEditor)
		{
			((ComboBoxEditor)component).setEditButtonVisible(visible);
		}
		else if (component instanceof IContainer)
		{
			IContainer container = (IContainer)component;
			
			int componentCount = container.getComponentCount();
			for (int counter = 0; counter < componentCount; counter++)
			{
				setEditButtonVisible(container.getComponent(counter), visible);
			}
		}
	}
	
	/**
	 * Initializes the assignment between workscreens and roles.
	 * 
	 * @throws ModelException
	 *             if error occurs during assignment
	 */
	public void initAssignWorkScreens() throws ModelException
	{
		BigDecimal roleId = (BigDecimal) roles.getValue("ID");

		// Inserting is enabled only for the fill. ROLE_ID comes from the master reference to the
		// selected role.
		assignWorkScreens.setInsertEnabled(true);
		for (int i = 0, intCount = screens.getRowCount(); i < intCount; i++)
		{
			IDataRow dRow = screens.getDataRow(i);
			BigDecimal woscId = (BigDecimal) dRow.getValue("ID");

			assignWorkScreens.insert(false);
			assignWorkScreens.setValue("ID", woscId);
			assignWorkScreens.setValue("SCREEN", dRow.getValue("TEXT"));

			int row = roleScreens.searchNext(
					new Equals("WOSC_ID", woscId).and(
							new Equals("ROLE_ID", roleId)));

			// A row already marked for deletion counts as not assigned, so a pending unassignment
			// is shown correctly.
			if (row >= 0 && !roleScreens.getDataRow(row).isDeleting())
			{
				assignWorkScreens.setValue("ASSIGNED", "Y");
			}
			else
			{
				assignWorkScreens.setValue("ASSIGNED", "N");
			}
		}
		// The first screen is selected, if there is one.
		assignWorkScreens.setSelectedRow(assignWorkScreens.getRowCount() > 0 ? 0 : -1);
		assignWorkScreens.setInsertEnabled(false);
	}

	/**
	 * Updates the thumbnail displayed in the design tab.
	 */
	private void updateThumbnail()
	{
		try
		{
			// Verify that the image can be displayed:
			byte[] imageData = (byte[]) applications.getValue("IMAGEDATA");
			String imageName = applications.getValueAsString("IMAGENAME");

			if (imageData != null && imageName != null)
			{
				UIImage image = new UIImage(imageData);

				thumbnailIcon.setImage(image);
				thumbnailNameLabel.setText(VisionXUtil.formatImageName(imageName));
				thumbnailSizeLabel.setText(
						"(" + image.getWidth() + " x " + image.getHeight() + ")");
			}
			else
			{
				// If not, assign the "no image available" one to the thumbnail panel.
				thumbnailIcon.setImage(placeholderImage);
				thumbnailNameLabel.setText("<No Image>");
				thumbnailSizeLabel.setText(null);
			}
			// Removal is allowed whenever a name exists, even if there is no image data.
			removeThumbnailButton.setEnabled(imageName != null);
		}
		catch (ModelException e)
		{
			// Show the placeholder if the values can't be read:
			thumbnailIcon.setImage(placeholderImage);
		}
	}

	/**
	 * Updates the background image's rendering.
	 */
	private void updateBackground()
	{
		try
		{
			boolean assignNoImage = false;
			String imageName = applications.getValueAsString("BACKGROUND");

			if (imageName == null)
			{
				assignNoImage = true;
			}
			else
			{
				UIImage image = UIImage.getImage(imageName);

				if (image != null)
				{
					ImageIcon icon = (ImageIcon) image.getResource();

					SwingImage backgroundImage = new SwingImage(image.getImageName(),
							ImageUtil.getScaledIcon(icon, 30, 30, true));

					backgroundIcon.setImage(backgroundImage);
					backgroundNameLabel.setText(VisionXUtil.formatImageName(image));
					backgroundSizeLabel.setText(
							"(" + image.getWidth() + " x " + image.getHeight() + ")");
				}
				else
				{
					assignNoImage = true;
				}
			}
			if (assignNoImage)
			{
				backgroundIcon.setImage(null);
				backgroundNameLabel.setText("<No Image>");
				backgroundSizeLabel.setText(" ");
			}
			backgroundIcon.setHorizontalAlignment(ApplicationUtil
					.convertAlignment(applications.getValueAsString("BACKGROUND_HALIGN")));
			backgroundIcon.setVerticalAlignment(ApplicationUtil
					.convertAlignment(applications.getValueAsString("BACKGROUND_VALIGN")));
			backgroundIcon.setBackground(
					UIColor.createColor(applications.getValueAsString("BACKGROUND_COLOR")));
			removeBackgroundButton.setEnabled(imageName != null);
		}
		catch (ModelException e)
		{
			backgroundIcon.setImage(null);
		}
	}

	/**
	 * Updates the application icon's rendering.
	 */
	private void updateApplicationIcon()
	{
		try
		{
			String imageName = applications.getValueAsString("FRAME_IMAGE");

			if (imageName == null)
			{
				applicationIcon.setImage(null);
				applicationIconNameLabel.setText("<No Image>");
			}
			else
			{
				UIImage image = UIImage.getImage(imageName);

				if (image != null)
				{
					ImageIcon icon = (ImageIcon) image.getResource();
					SwingImage img = new SwingImage(image.getImageName(),
							ImageUtil.getScaledIcon(icon, 16, 16, true));

					applicationIcon.setImage(img);
					applicationIconNameLabel.setText(VisionXUtil.formatImageName(image));
				}
				else
				{
					applicationIcon.setImage(null);
					applicationIconNameLabel.setText(null);
				}
			}
			resetApplicationIconButton.setEnabled(imageName != null);
		}
		catch (ModelException e)
		{
			applicationIcon.setImage(null);
		}
	}

	/**
	 * Creates a special toggle button to behave as an Icon for alignment selection.
	 * 
	 * @param actionName
	 *            the name to use for an action linked to this button
	 * @param toolTip
	 *            the tool tip to use for this button
	 * @param imageName
	 *            the name of the image to use for this button
	 * @return an {@link UIToggleButton} as described.
	 */
	private UIToggleButton createAlignButton(String actionName, String toolTip,
			String imageName)
	{
		// The same factory builds all eight alignment buttons. The tooltip doubles as the action
		// command, so "Left" or "Top" is the value written to the alignment column.
		UIToggleButton verticalPositionSelectorTop = new UIToggleButton();

		verticalPositionSelectorTop.setBorderOnMouseEntered(true);
		verticalPositionSelectorTop.setToolTipText(toolTip);
		verticalPositionSelectorTop.setMargins(2, 2, 2, 2);
		verticalPositionSelectorTop.setImage(UIImage.getImage(imageName));
		verticalPositionSelectorTop.setFocusable(false);
		verticalPositionSelectorTop.eventAction().addListener(this, actionName);
		verticalPositionSelectorTop.setActionCommand(toolTip);
		return verticalPositionSelectorTop;
	}

	/**
	 * Copies missing texts into every non-default language.
	 * 
	 * @throws ModelException ModelException
	 */
	public void doMergeLanguages() throws ModelException
	{
		// The selection is restored in finally, because copyMissingTranslations works on whatever
		// row is selected.
		int selectedRow = languages.getSelectedRow();
		try
		{
			int rowCount = languages.getRowCount();
			for (int i = 0; i < rowCount; i++)
			{
				languages.setSelectedRow(i);
				if ("N".equals(languages.getValue("DEFAULT")))
				{
					copyMissingTranslations();
				}
			}
		}
		finally
		{
			languages.setSelectedRow(selectedRow);
		}
	}

	/**
	 * Copies the texts of the other non-default language with the most texts into
	 * the selected language, if they are missing there.
	 * 
	 * @throws ModelException ModelException
	 */
	final void copyMissingTranslations() throws ModelException
	{
		// filterDisabled is set so doFilterTranslations, triggered by selection changes, applies
		// only the language filter. An active filter is narrowed to languageCondition so row
		// counts are per language.
		ICondition filter = translations.getFilter();
		boolean origFilterVal = filterDisabled;
		if (filter != null)
		{
			translations.setFilter(languageCondition);
		}
		filterDisabled = true;
		int row = languages.getSelectedRow();
		ArrayUtil data = null;
		try
		{
			int alternate = -1;
			int textCount = 0;
			try
			{
				for (int i = 0, intCount = languages.getRowCount(); i < intCount; i++)
				{
					languages.setSelectedRow(i);
					if ("N".equals(languages.getValue("DEFAULT")))
					{
						// The source is the other non-default language with the most texts. Ties
						// keep the earlier row, and a language never copies from itself.
						if (translations.getRowCount() > textCount && i != row)
						{
							alternate = i;
							textCount = translations.getRowCount();
						}
					}
				}
				if (alternate >= 0)
				{
					languages.setSelectedRow(alternate);
					data = new ArrayUtil();
					for (int i = 0, intCount = translations.getRowCount(); i < intCount; i++)
					{
						// Rows are collected first, because restoring the selection changes the
						// filtered view.
						data.add(translations.getDataRow(i));
					}
				}
			}
			finally
			{
				languages.setSelectedRow(row); // Reset the selection.
			}
			if (data != null)
			{
				String[] columns = new String[] {"APPL_ID", "TEXT"};
				String[] langInfo = new String[] {"LANG_CODE", "LANGUAGE", "DEFAULT"};
				Object[] langData = languages.getValues(langInfo);
				// One condition object is reused and only its TEXT value changes per source row.
				// The language parts are fixed to the target.
				Equals textCondition = new Equals("TEXT", null);
				And condition = textCondition
						.and(new Equals("DEFAULT", languages.getValue("DEFAULT")))
						.and(new Equals("LANG_CODE", languages.getValue("LANG_CODE")));
				try
				{
					for (Iterator<IDataRow> rowIter = data.iterator(); rowIter.hasNext();)
					{
						IDataRow from = rowIter.next();
						textCondition.setValue(from.getValue("TEXT"));
						if (translations.searchNext(condition) < 0)
						{
							translations.insert(false);
							translations.setValues(langInfo, langData);
							translations.setValues(columns, from.getValues(columns));
							// Copied texts are not marked new, so they are not highlighted as
							// fresh untranslated entries.
							translations.setValue("NEW", "N");
						}
					}
				}
				finally
				{
					// Reset the selection.
					translations.setSelectedRow(0);
				}
			}
		}
		finally
		{
			// The old flag is restored so nested calls keep an outer disable in place.
			if (filterDisabled != origFilterVal)
			{
				filterDisabled = origFilterVal;
			}
			if (filter != null)
			{
				translations.setFilter(filter);
			}
		}
	}

	/**
	 * Adds all currently-known untranslated texts of the running application into the table.
	 * 
	 * @param markNew if <code>true</code>, the added texts are marked as new and the first one is
	 *                inserted at the top
	 * 
	 * @throws ModelException the model exception
	 */
	final void addUntranslatedTexts(boolean markNew) throws ModelException
	{
		TranslationMap map = ((UILauncher)getCurrentApplication().getLauncher()).getTranslation();
		Equals textCondition = new Equals("TEXT", null);
		List<String> untranslated = map.getUntranslated();
		if (untranslated != null && untranslated.size() > 0)
		{
			Collections.sort(untranslated);
			boolean alternate = markNew;
			boolean restoreFilter = false;
			ICondition filter = translations.getFilter();
			// Conditions are compared by their string form. Any other filter is replaced by the
			// plain language filter, so the duplicate search sees all texts of the language.
			if (filter != null && !filter.toString().equals(languageCondition.toString()))
			{
				restoreFilter = true;
				translations.setFilter(languageCondition);
			}
			for (int i = 0, intCount = untranslated.size(); i < intCount; i++)
			{
				String text = untranslated.get(i);
				if (!StringUtil.isEmpty(text))
				{
					textCondition.setValue(text);
					if (translations.searchNext(textCondition) < 0)
					{
						// With markNew, only the first missing text is inserted at the top and
						// selected, so the user lands on it. The rest are appended.
						if (alternate)
						{
							translations.setSelectedRow(0);
							translations.insert(true);
							alternate = false;
						}
						else
						{
							translations.insert(false);
						}
						translations.setValues(new String[] {"LANG_CODE", "LANGUAGE", "DEFAULT", "NEW", "TEXT"},
								new Object[] {languages.getValue("LANG_CODE"), languages.getValue("LANGUAGE"), 
								languages.getValue("DEFAULT"), markNew ? "Y" : "N", text});
						restoreFilter = true;
					}
				}
			}
			doFilterTranslations();
			if (restoreFilter)
			{
				translations.setFilter(translations.getFilter());
			}
			// The first row is reselected unless a new text was just placed there and selected.
			if (!markNew || !alternate)
			{
				translations.setSelectedRow(0);
			}
		}
	}

	/**
	 * Assigns a role to a workscreen or removes the assignment, depending on the
	 * "ASSIGNED" flag.<br>
	 * <br>
	 * Callback method for
	 * {@link MemDataBook#eventAfterUpdated()} and {@link MemDataBook#eventAfterInserted()}
	 * 
	 * @param event
	 *            the databook event
	 * @throws Exception
	 *             if an error occurs during assignment
	 */
	public void doRelateRole(DataBookEvent event) throws Exception
	{
		// Keeps roleScreens in step with the ASSIGNED flag. "N" removes an existing link; any
		// other value adds one if it is missing. Each change is saved at once.
		int nRow = roleScreens.searchNext(
				new Equals("ROLE_ID", assignWorkScreens.getValue("ROLE_ID")).and(
						new Equals("WOSC_ID", assignWorkScreens.getValue("ID"))));
		if ("N".equals(assignWorkScreens.getValue("ASSIGNED")))
		{
			if (nRow >= 0)
			{
				roleScreens.setSelectedRow(nRow);
				roleScreens.delete();
				roleScreens.saveSelectedRow();
			}
		}
		else
		{
			if (nRow < 0)
			{
				roleScreens.insert(false);
				roleScreens.setValue("ROLE_ID", assignWorkScreens.getValue("ROLE_ID"));
				roleScreens.setValue("WOSC_ID", assignWorkScreens.getValue("ID"));
				roleScreens.saveSelectedRow();
			}
		}
	}

	/**
	 * Callback method for
	 * {@link RemoteDataBook#eventAfterInserting()}
	 * <br>
	 * Sets a unique default name.
	 * 
	 * @param event
	 *            the databook event
	 * @throws Throwable
	 *             if an unexpected error occurs.
	 */
	public void doAfterInserting(DataBookEvent event) throws Throwable
	{
		roles.setValue("NAME", VisionXUtil.getUniqueName(roles, "NAME", translate("New role")));
		initAssignWorkScreens();
	}

	/**
	 * Callback method for
	 * {@link RemoteDataBook#eventBeforeDeleted()}
	 * <br>
	 * Deletes all assigned workscreens of the currently deleted row.
	 * 
	 * @param event
	 *            never <code>null</code>
	 * @throws Throwable
	 *             if an unexpected error occurs.
	 */
	public void doBeforeDeleted(DataBookEvent event) throws Throwable
	{
		Equals condition = new Equals("ROLE_ID", roles.getValue("ID"));
		// Repeats the search after each delete because deleting moves the rows. It ends when no
		// assignment for the role remains.
		for (int row = roleScreens.searchNext(condition); row >= 0; row = roleScreens.searchNext(condition))
		{
			roleScreens.setSelectedRow(row);
			roleScreens.delete();
			roleScreens.saveSelectedRow();
		}
	}

	/**
	 * Callback method for
	 * {@link RemoteDataBook#eventAfterRowSelected()}
	 * <br>
	 * Disables editing and deleting of the stored "Administrator" role.
	 * 
	 * @param event
	 *            never <code>null</code>
	 * @throws Throwable
	 *             if an unexpected error occurs.
	 */
	public void doAfterRowSelected(DataBookEvent event) throws Throwable
	{
		// "Administrator" is locked only once stored. A newly inserted row may still be given that
		// name.
		boolean readOnly = !roles.isInserting()
				&& "Administrator".equals(roles.getValue("NAME"));

		roles.setUpdateEnabled(!readOnly);
		roles.setDeleteEnabled(!readOnly);
	}

	/**
	 * Callback method for
	 * {@link UIButton#eventAction()}
	 * <br>
	 * Resets the credentials used for automatic login purposes.
	 * 
	 * @throws ModelException
	 *             if the values can't be set
	 */
	public void doResetAutoLogin() throws ModelException
	{
		// Setting null values clears both columns.
		applications.setValues(new String[] {"AUTOLOGIN_USERNAME", "AUTOLOGIN_PASSWORD"}, (Object[]) null);
	}

	/**
	 * Resets the welcome workscreen.
	 * 
	 * @throws ModelException
	 *             if the values can't be set
	 */
	public void doResetWelcomeScreen() throws ModelException
	{
		// "Wash" the values:
		screenRow.setValues(new String[] {"WELCOME_CLASSNAME", "WELCOME_SCREENNAME"}, (Object[]) null);
	}

	/**
	 * Resets the home workscreen.
	 * 
	 * @throws ModelException
	 *             if the values can't be set
	 */
	public void doResetHomeScreen() throws ModelException
	{
		// "Wash" the values:
		screenRow.setValues(new String[] {"HOME_CLASSNAME", "HOME_SCREENNAME"}, (Object[]) null);
	}

	/**
	 * Updates the related databook's property as well.
	 * 
	 * @param event
	 *            change event
	 * @throws ModelException
	 *             if the value can't be set
	 */
	public void doWelcomeScreenChanged(DataRowEvent event) throws ModelException
	{
		applications.setValue("WELCOMESCREEN", event.getChangedDataRow().getValue("WELCOME_CLASSNAME"));
	}

	/**
	 * Updates the related databook's property as well.
	 * 
	 * @param event
	 *            change event
	 * @throws ModelException
	 *             if the value can't be set
	 */
	public void doHomeScreenChanged(DataRowEvent event) throws ModelException
	{
		applications.setValue("HOMESCREEN", event.getChangedDataRow().getValue("HOME_CLASSNAME"));
	}

	/**
	 * Callback method for
	 * {@link UIButton#eventAction()}
	 * <br>
	 * Opens a {@link Screenshot} tool to retrieve the thumbnail for the current application.
	 * 
	 * @throws ModelException
	 *             if the image name can't be read
	 */
	public void doScreenCapture() throws ModelException
	{
		if (screenshot == null)
		{
			screenshot = new Screenshot();
			screenshot.setTranslation(getApplication().getLauncher().getTranslation());
			screenshot.eventCaptured().addListener(this, "doCapture");
			screenshot.eventCanceled().addListener(this, "doCaptureCancel");
			// The thumbnail is at most 80x80:
			screenshot.setMaximumImageSize(new Dimension(80, 80));
			// and must be captured with at least 80x80:
			screenshot.setMinimumCaptureSize(new Dimension(80, 80));
			screenshot.setResizeMode(Screenshot.ResizeMode.Proportional);
		}

		// The capture is taken from the application currently open in the designer, not from this
		// screen's application.
		IApplication currentApp = wizardManager.getVisionX()
				.getCurrentApplication().getApplication();
		IDimension size = currentApp.getContentPane().getSize();

		// Take the minimum value as base for the capture size - result is a square:
		int min = Math.min(size.getHeight(), size.getWidth());

		screenshot.setDefaultCaptureSize(new Dimension(min, min));
		// Define where the thumbnail needs to be taken
		screenshot.setApplication(currentApp);

		String imageName = applications.getValueAsString("IMAGENAME");
		IImage.ImageType type = null;

		if (imageName != null)
		{
			// Preserve the "old" format:
			try
			{
				// IMAGENAME is expected to be a format name such as "png". Anything else, such as
				// "thumbnail.png", fails valueOf and falls back to JPG.
				type = IImage.ImageType.valueOf(imageName.toUpperCase());
			}
			catch (Exception e)
			{
				type = IImage.ImageType.JPG;
			}
		}
		else
		{
			// Default to JPG.
			type = IImage.ImageType.JPG;
		}

		screenshot.setImageType(type);

		// Hide the screen's container while capturing:
		getApplication().getContainer(this).setVisible(false);

		screenshot.setCaptureEnabled(true);
	}

	/**
	 * Callback method from {@link Screenshot}<br>
	 * Store the taken screenshot to the thumbnail <br>
	 * 
	 * @param imageData
	 *            the captured image
	 * @throws Exception
	 *             if an error occurs
	 */
	public void doCapture(byte[] imageData) throws Exception
	{
		try
		{
			applications.setValues(
					new String[] {"IMAGEDATA", "IMAGENAME", "UIIMAGE", "THUMBNAIL"},
					new Object[] {
							imageData, "thumbnail."
									+ screenshot.getImageType().toString().toLowerCase(),
							null, null});
		}
		finally
		{
			// Update the GUI to paint the selected image:
			updateThumbnail();
			// Show the screen's container again.
			getApplication().getContainer(this).setVisible(true);
		}
	}

	/**
	 * Callback method from {@link Screenshot}<br>
	 * Shows the screen's container again.
	 */
	public void doCaptureCancel()
	{
		// Show the screen's container again.
		getApplication().getContainer(this).setVisible(true);
	}

	/**
	 * Callback method for
	 * {@link UIButton#eventAction()}
	 * <br>
	 * Opens a {@link ImageChooserWizard} to choose thumbnail image.
	 * 
	 * @throws Throwable
	 *             if the image chooser cannot be opened.
	 */
	public void doChooseThumbnail() throws Throwable
	{
		Map<String, Object> p = new HashMap<String, Object>();

		p.put("IMAGECHOOSER_FILETYPES", "png, jpg, bmp");
		// The image is kept in wizard data, not saved by the wizard; doStoreThumbnailImage writes
		// it into the application row.
		p.put("IMAGECHOOSER_DONTSAVE", Boolean.TRUE);
		WizardFrame wf = wizardManager.showWizard(ImageChooserWizard.class, p);

		// Closing the wizard does not restore any data. The listener decides what to keep.
		wf.setIgnoreRestoreOnClose(true);
		wf.eventWizardFrameClosed()
				.addListener(this, "doStoreThumbnailImage");
	}

	/**
	 * Callback method for
	 * {@link UIButton#eventAction()}
	 * <br>
	 * Opens a {@link ImageChooserWizard} to choose background image.
	 * 
	 * @throws Throwable
	 *             if the image chooser cannot be opened.
	 */
	public void doChooseBackground() throws Throwable
	{
		WizardFrame wf = wizardManager.showWizard(ImageChooserWizard.class);

		wf.setIgnoreRestoreOnClose(true);
		wf.eventWizardFrameClosed().addListener(this, "doStoreBackgroundImage");
	}

	/**
	 * Callback method for
	 * {@link UIButton#eventAction()}
	 * <br>
	 * Opens a {@link ImageChooserWizard} to choose application's icon.
	 * 
	 * @throws Throwable
	 *             if the image chooser cannot be opened.
	 */
	public void doChooseApplicationIcon() throws Throwable
	{
		Map<String, Object> p = new HashMap<String, Object>();

		// Allow the choice of icon-compatible images only:
		p.put("IMAGECHOOSER_FILETYPES", "png, jpg, bmp");
		WizardFrame wf = wizardManager.showWizard(ImageChooserWizard.class, p);

		wf.setIgnoreRestoreOnClose(true);
		wf.eventWizardFrameClosed().addListener(this, "doStoreApplicationIcon");
	}

	/**
	 * Stores the chosen thumbnail image in the DataBook.
	 * 
	 * @throws Exception
	 *             any error is rethrown
	 */
	public void doStoreThumbnailImage() throws Exception
	{
		UIImage image = (UIImage) wizardManager.getWizardData("IMAGECHOOSER_IMAGE");

		if (image != null)
		{
			applications.setValues(
					new String[] {"IMAGEDATA", "IMAGENAME", "UIIMAGE", "THUMBNAIL"},
					new Object[] {
							ApplicationUtil.getImageData(image),
							image.getImageName(), null, null});
		}

		// load the image:
		updateThumbnail();
	}

	/**
	 * Store the selected image as background.
	 * 
	 * @throws Exception
	 *             any error is rethrown
	 */
	public void doStoreBackgroundImage() throws Exception
	{
		String imageName = (String) wizardManager.getWizardData("IMAGECHOOSER_IMAGE_NAME");

		// A null name means the wizard was closed without a choice, so the current background
		// stays.
		if (imageName != null)
		{
			applications.setValue("BACKGROUND", imageName);
		}
		updateBackground();
	}

	/**
	 * Store the selected image as application's icon.
	 * 
	 * @throws Exception
	 *             any error is rethrown
	 */
	public void doStoreApplicationIcon() throws Exception
	{
		String iconName = (String) wizardManager.getWizardData("IMAGECHOOSER_IMAGE_NAME");

		if (iconName != null)
		{
			applications.setValues(new String[] {"FRAME_IMAGE"},
					new Object[] {iconName});
		}

		// load the image:
		updateApplicationIcon();
	}

	/**
	 * Callback method for
	 * {@link UIButton#eventAction()}
	 * <br>
	 * Removes the thumbnail image; the thumbnail is updated automatically.
	 * 
	 * @throws ModelException
	 *             if the values can't be set
	 */
	public void doRemoveThumbnail() throws ModelException
	{
		// "Wash" the values:
		applications.setValues(
				new String[] {"IMAGENAME", "IMAGEDATA", "UIIMAGE"},
				(Object[]) null);
		updateThumbnail();
	}

	/**
	 * Callback method for
	 * {@link UIButton#eventAction()}
	 * <br>
	 * Removes the background image; the preview is updated automatically.
	 * 
	 * @throws ModelException
	 *             if the value can't be set
	 */
	public void doRemoveBackground() throws ModelException
	{
		// "Wash" the values:
		applications.setValue("BACKGROUND", null);
		updateBackground();
	}

	/**
	 * Callback method for
	 * {@link UIButton#eventAction()}
	 * <br>
	 * Resets the application icon to its initial value.
	 * 
	 * @throws ModelException
	 *             if the value can't be set
	 */
	public void doResetApplicationIcon() throws ModelException
	{
		// Restore the initial icon:
		applications.setValue("FRAME_IMAGE", defaultFrameImage);
		updateApplicationIcon();
	}

	/**
	 * Callback method for
	 * {@link UIToggleButton#eventAction()}
	 * <br>
	 * Updates the "BACKGROUND_HALIGN" column on the databook.
	 * 
	 * @param pActionEvent
	 *            the button's action event
	 * @throws ModelException
	 *             if the value can't be set
	 */
	public void doBackgroundHAlign(UIActionEvent pActionEvent) throws ModelException
	{
		applications.setValue("BACKGROUND_HALIGN", pActionEvent.getActionCommand());
		updateBackground();
	}

	/**
	 * Callback method for
	 * {@link UIToggleButton#eventAction()}
	 * <br>
	 * Updates the "BACKGROUND_VALIGN" column on the databook.
	 * 
	 * @param pActionEvent
	 *            the button's action event
	 * @throws ModelException
	 *             if the value can't be set
	 */
	public void doBackgroundVAlign(UIActionEvent pActionEvent) throws ModelException
	{
		applications.setValue("BACKGROUND_VALIGN", pActionEvent.getActionCommand());
		updateBackground();
	}

	/**
	 * Callback method for
	 * {@link IDataBook#eventValuesChanged()}
	 * <br>
	 * Updates the background preview when one of its properties changed.
	 * 
	 * @param pDataRowEvent
	 *            the dataRow's data row event
	 */
	public void doApplicationValueChanged(DataRowEvent pDataRowEvent)
	{
		// Check if any of the properties have changed:
		if (pDataRowEvent.isChangedColumnName("BACKGROUND_HALIGN")
				|| pDataRowEvent.isChangedColumnName("BACKGROUND_VALIGN")
				|| pDataRowEvent.isChangedColumnName("BACKGROUND_COLOR"))
		{
			updateBackground();
		}
	}

	/**
	 * Updates all displayed elements to use the newly selected data source.
	 * 
	 * @throws ModelException
	 *             if the values can't be read or set
	 */
	public void doDataSourceSelectionChanged() throws ModelException
	{
		// Update the visual representation of the current data source:
		IBean urlConstituents = SharedUtil.separateJdbcUrl(applicationDataSources.getValueAsString("URL"));
		
		editDataSourceButton.setEnabled(urlConstituents != null);
		if (urlConstituents != null)
		{
			IChangeableDataRow urlRow = null;
			// The database system identification string:
			String dbSystem = (String) urlConstituents.get("DBSYSTEM");
			// Find the requested system in the template list:
			int row;
			for (row = 0; row < databaseSystems.getRowCount(); row++)
			{
				urlRow = databaseSystems.getDataRow(row);

				String urlTemplate = urlRow.getValueAsString("URL_TEMPLATE");

				// Takes the first template whose URL starts with the system ID. Setting row to the
				// count ends the loop. If nothing matches, urlRow still points to the last
				// template row.
				if (urlTemplate.startsWith(dbSystem))
				{
					row = databaseSystems.getRowCount(); // Break out of the loop...
				}
			}
			
			// Perform the merge operations...
			if (urlRow != null)
			{
				SharedUtil.mergeJdbcUrlWithTemplate(urlConstituents, urlRow);
			}
			
			Object separator = (urlRow != null) ? urlRow.getValue("SEPARATOR") : null;
			
			// Pass all of the values to the row for display purpose:
			dataSourceRow.setValues(
					new String[] {
							"ID",
							"DATABASE_SYSTEM", 
							"URL_TEMPLATE",
							"SEPARATOR",
							"HOST", 
							"PORT", 
							"DATABASE",
							"USERNAME",
							"PASSWORD",
							"URL",
							"URL_PARAMETER"
					},
					new Object[] {
							(urlRow != null) ? urlRow.getValue("ID") : null,
							(urlRow != null) ? urlRow.getValue("NAME") : null,
							(urlRow != null) ? urlRow.getValue("URL_TEMPLATE") : null,
							separator,
							urlConstituents.get("HOST"),
							urlConstituents.get("PORT"),
							urlConstituents.get("DBNAME"),
							applicationDataSources.getValueAsString("USERNAME"), 
							applicationDataSources.getValueAsString("PASSWORD"),
							applicationDataSources.getValueAsString("URL"),
							urlConstituents.get("PROPERTIES")
					});
			// Set up the correct label:
			String label = dataSourceRow.getValueAsString("DATABASE_LABEL");
			if (label == null)
			{
				label = "Database";
			}
			
			databaseLabel.setText(label);
		}
		else
		{
			// Reset the row to reflect no selection:
			dataSourceRow.setValues(null, null);
		}
	}

	/**
	 * Opens the datasource editor dialog.
	 * <br>
	 * <br>
	 * Callback method for
	 * {@link UIButton#eventAction()}
	 * 
	 * @throws Throwable if the wizard can't be opened
	 */
	public void doEditDataSource() throws Throwable
	{
		Map<String, Object> p = new HashMap<String, Object>();
		
		p.put("DATASOURCE_DATABOOK", applicationDataSources);
		
		WizardFrame wf = wizardManager.showWizard(EditDataSourceWizard.class, p);
		
		wf.setIgnoreRestoreOnClose(true);
		
		wf.eventWizardFrameClosed().addListener(this, "doChangeDataSource");
	}

	/**
	 * Called after the data source editor has been closed.<br>
	 * <br>
	 * Restores the datasource data on cancel action and also updates 
	 * all GUI elements to display the current datasource.
	 * <br>
	 * <br>
	 * Callback method for
	 * {@link WizardFrame#eventWizardFrameClosed()}
	 * 
	 * @param pSource
	 *            the event source
	 * @param pCloseType
	 *            the type of action the user has initiated (either
	 *            FINISH or CANCEL)
	 * @throws ModelException
	 *             if the data can't be updated or restored
	 */
	public void doChangeDataSource(WizardFrame pSource, CloseType pCloseType)
			throws ModelException
	{
		if (pCloseType == CloseType.FINISH)
		{
			doDataSourceSelectionChanged(); // Update the MMI.
		}
		else
		{
			// Restore the last row:
			applicationDataSources.restoreSelectedRow();
		}
	}

	/**
	 * Resets the search string to the initial <i>empty</i> state.
	 * 
	 * @throws ModelException
	 *             if the value can't be set
	 */
	public void doResetTranslationSearch() throws ModelException
	{
		searchEditor.setValue(null);
	}

	/**
	 * Filters the translations by the search value and by {@link #untranslatedOnlyCheckBox}.
	 * 
	 * @throws ModelException
	 *             if filtering fails
	 */
	public void doFilterTranslations() throws ModelException
	{
		// Can update and delete entries only if a language code is set
		boolean canChange = languages.isInserting() || languages.getValue("LANG_CODE") != null;
		languages.setUpdateEnabled(canChange);
		languages.setDeleteEnabled(canChange);
		// While filterDisabled is set, or before the checkbox exists during setup, only the
		// language filter is applied so copy operations see whole languages.
		if (!filterDisabled && untranslatedOnlyCheckBox != null) // might still be 'null' at this point in execution.
		{
			FilterEditor.applyFilter(translations);
			if (untranslatedOnlyCheckBox.isSelected())
			{
				ICondition filter = translations.getFilter();
				
				// Adds an untranslated-only restriction on top of the search filter; a null
				// TRANSLATION means not yet translated.
				translations.setFilter(new And(new ICondition[] {filter, new Equals("TRANSLATION", null)}));
			}
		}
		else
		{
			// Limit the translations to the selected language
			translations.setFilter(languageCondition);
		}
	}

	/**
	 * Define defaults for a new inserted row.
	 * 
	 * @throws ModelException
	 *             if default values cannot be set
	 */
	public void doSetTranslationDefaults() throws ModelException
	{
		// New texts take the selected language's code, name and default flag.
		translations.setValues(new String[] {"LANG_CODE", "LANGUAGE", "DEFAULT"},
				languages.getValues(new String[] {"LANG_CODE", "LANGUAGE", "DEFAULT"}));
	}

	/**
	 * Deletes all texts of the selected language. Can be undone with {@link #doRestoreLanguage()}.
	 * This does not delete the language entry but only all texts in that language. 
	 * @throws ModelException ModelException
	 */
	public void doDeleteLanguage() throws ModelException
	{
		// Only the selected language's texts are deleted; the filter scopes deleteAllRows.
		translations.setFilter(languageCondition);
		translations.deleteAllRows();
	}

	/**
	 * Undo all deletes for that language.
	 * @throws ModelException ModelException
	 */
	public void doRestoreLanguage() throws ModelException
	{
		translations.setFilter(languageCondition);
		translations.restoreAllRows();
	}

	/**
	 * Adding a new language is allowed only if no language row is empty.
	 * 
	 * @throws ModelException ModelException
	 */
	public void doCheckNewLanguageAllowed() throws ModelException
	{
		boolean canAdd = true;

		// Only one empty language row is allowed at a time, so a new one cannot be added until it
		// is filled.
		for (int i = 0, intCount = languages.getRowCount(); i < intCount && canAdd; i++)
		{
			IDataRow row = languages.getDataRow(i);
			if (row.getValue("LANG_CODE") == null && row.getValue("LANGUAGE") == null)
			{
				canAdd = false;
			}
		}

		languages.setInsertEnabled(canAdd);
	}

	/**
	 * Checks if a selected language already exists and throws an Exception in that case.
	 * 
	 * @param event DataBookEvent
	 * @throws Exception if same language exists
	 */
	public void doValidateLanguage(DataBookEvent event) throws Exception
	{
		int selectedRow = languages.getSelectedRow();
		String language = languages.getValueAsString("LANGUAGE");
		for (int i = 0, intCount = languages.getRowCount(); i < intCount; i++)
		{
			if (i != selectedRow)
			{
				// Names are compared, not codes; two empty rows (both null) also count as
				// duplicates.
				if (CommonUtil.equals(language, languages.getDataRow(i).getValue("LANGUAGE")))
				{
					throw new Exception(
							"Language " + languages.getDataRow(i).getValue("LANGUAGE") + " already exists!");
				}
			}
		}
	}

	/**
	 * Callback after a language was inserted; continues later on the UI thread.
	 */
	public void doInsertLanguage()
	{
		// Deferred so the refresh runs after the insert has finished, not during the insert event.
		UIComponent.invokeLater(new SettingsScreenRefresher(this));
	}

	/**
	 * Updates the language name and the language of its translations whenever
	 * the language code is changed.
	 * 
	 * @param event DataRowEvent
	 * @throws ModelException ModelException
	 */
	public void doUpdateLanguage(DataRowEvent event) throws ModelException
	{
		if (event.isChangedColumnName("LANG_CODE"))
		{
			languages.setValue("LANGUAGE", translate(SharedUtil
					.getLanguage(languages.getValueAsString("LANG_CODE"), null)));
			int selectedRow = translations.getSelectedRow();
			// Save the current filter
			ICondition filter = translations.getFilter();
			// With an active filter, rows are matched by the previous code so every text of the
			// language is renamed. With no filter, all loaded rows get the new code.
			if (filter != null)
			{
				// Restrict to the texts of the previous language code:
				translations.setFilter(
						new Equals(
								"LANG_CODE",
								event.getOriginalDataRow().getValue("LANG_CODE"), false).and(
										new Equals(languages, "DEFAULT", false)));
			}
			try
			{
				for (int i = 0, intCount = translations.getRowCount(); i < intCount; i++)
				{
					translations.setSelectedRow(i);
					translations.setValues(new String[] {"LANG_CODE", "LANGUAGE"},
							languages.getValues(new String[] {"LANG_CODE", "LANGUAGE"}));
				}
			}
			finally
			{
				if (filter != null)
				{
					doFilterTranslations();
				}
				try
				{
					// The earlier selection may no longer exist after refiltering; that case is
					// ignored.
					translations.setSelectedRow(selectedRow);
				}
				catch (ModelException modelexception)
				{
					// Ignore
				}
			}
		}
	}

	/**
	 * Changed texts should not be new anymore.
	 * @param event DataRowEvent
	 * @throws ModelException ModelException
	 */
	public void doUpdateTranslation(DataRowEvent event) throws ModelException
	{
		if (event.isChangedColumnName("TRANSLATION"))
		{
			// User has changed the translated text:
			event.getChangedDataRow().setValue("NEW", "N");
		}
	}

	/**
	 * Called when the "Not translated" button is clicked: find and include missing texts into the table.
	 * 
	 * @throws Throwable if the texts can't be added
	 */
	public void doGetUntranslated() throws Throwable
	{
		addUntranslatedTexts(true);
	}
	
	/**
	 * Highlights the current language, empty language rows, new and untranslated texts.
	 * 
	 * @param book The databook
	 * @param page The datapage
	 * @param row The row
	 * @param columnName The column's name
	 * @param rowIndex The row index
	 * @param columnIndex The column index
	 * @return the cell format or <code>null</code>
	 * @throws ModelException if any error occurs
	 */
	public ICellFormat doFormat(IDataBook book, IDataPage page, IDataRow row, 
			String columnName, int rowIndex, int columnIndex) throws ModelException
	{
		if (book == languages)
		{
			if ("Y".equals(row.getValue("CURRENT")))
			{
				return currentLanguageFormat;
			}
			// The selected row is left unmarked so the row being edited does not show the empty
			// marker.
			if (rowIndex != languages.getSelectedRow()
					&& row.getValue("LANG_CODE") == null 
					&& row.getValue("LANGUAGE") == null)
			{
				return emptyLanguageFormat;
			}
		}
		else if (book == translations)
		{
			if ("Y".equals(row.getValue("NEW")))
			{
				return newTranslationFormat;
			}
			if (row.getValue("TRANSLATION") == null)
			{
				return untranslatedFormat;
			}
		}
		return null;
	}

	/**
	 * Read the languages from {@link #languages} to {@link #applicationLanguages}.
	 * 
	 * @throws ModelException ModelException
	 */
	public void copyLanguage() throws ModelException
	{
		applicationLanguages.setFilter(null);
		applicationLanguages.setReadOnly(false);
		// The choice list is rebuilt from scratch each time. The first entry, "(Automatic)", has a
		// null code and means no fixed language.
		applicationLanguages.deleteAllRows();
		applicationLanguages.insert(false);
		applicationLanguages.setValues(new String[] {"LANGUAGE", "LANG_CODE"},
				new String[] {getApplication().translate("(Automatic)"), null});
		for (int i = 0, intCount = languages.getRowCount(); i < intCount; i++)
		{
			IDataRow row = languages.getDataRow(i);
			// The default texts row is not a selectable language and is skipped, as are rows
			// without a name.
			if ("N".equals(row.getValue("DEFAULT")))
			{
				String language = row.getValueAsString("LANGUAGE");
				if (language != null)
				{
					applicationLanguages.insert(false);
					applicationLanguages.setValues(new String[] {"LANGUAGE", "LANG_CODE"},
							new String[] {language, row.getValueAsString("LANG_CODE")});
				}
			}
		}
		applicationLanguages.saveAllRows();
		applicationLanguages.setSort(new SortDefinition(new String[] {"LANGUAGE"}));
	}

	/**
	 * Toggle small toolbar icons
	 * 
	 * @param pActionEvent UIActionEvent
	 * @throws ModelException ModelException
	 */
	public void doSmallToolBarIcons(UIActionEvent pActionEvent) throws ModelException
	{
		UICheckBox checkBox = (UICheckBox) pActionEvent.getSource();
		
		applications.setValue("SMALLTOOLBAR", checkBox.isSelected() ? "Y" : "N");
	}

	/**
	 * Toggle menu visibility
	 * 
	 * @param pActionEvent UIActionEvent
	 * @throws ModelException ModelException
	 */
	public void doShowMenu(UIActionEvent pActionEvent) throws ModelException
	{
		UICheckBox checkBox = (UICheckBox) pActionEvent.getSource();
		
		applications.setValue("SHOWMENU", checkBox.isSelected() ? "Y" : "N");
	}

	/**
	 * Shows or hides the toolbar.
	 *
	 * @param e the event
	 * @throws ModelException if a model error occurs
	 */
	public void doShowToolBar(UIActionEvent e) throws ModelException
	{
		UICheckBox checkBox = (UICheckBox)e.getSource();
		
		applications.setValue("SHOWTOOLBAR", checkBox.isSelected() ? "Y" : "N");
		
		smallToolBarCheckBox.setEnabled(checkBox.isSelected());
	}

	/**
	 * Shows or hides the Rollback-button.
	 *
	 * @param e the event
	 * @throws ModelException if a model error occurs
	 */
	public void doShowRollback(UIActionEvent e) throws ModelException
	{
		UICheckBox checkBox = (UICheckBox)e.getSource();
		
		applications.setValue("ROLLBACK", checkBox.isSelected() ? "Y" : "N");
	}

	/**
	 * Shows or hides the Edit-Button of ComboBoxes.
	 *
	 * @param e the event
	 * @throws ModelException if a model error occurs
	 */
	public void doShowComboBoxEditButton(UIActionEvent e) throws ModelException
	{
		UICheckBox checkBox = (UICheckBox)e.getSource();
		
		applications.setValue("SHOWCOMBOBOXEDITBUTTON", checkBox.isSelected() ? "Y" : "N");
	}

	/**
	 * Changes the responsive mode.
	 *
	 * @param e the event
	 * @throws ModelException if a model error occurs
	 */
	public void doResponsiveMode(UIActionEvent e) throws ModelException
	{
		UICheckBox checkBox = (UICheckBox)e.getSource();
		
		applications.setValue("RESPONSIVEMODE", checkBox.isSelected() ? "Y" : "N");
	}

	/**
	 * If user enables TLS -> switch default port to some more sensible value.
	 * 
	 * @param pEvent the {@link DataRowEvent}
	 * @throws ModelException Error
	 */
	public void doTlsChanged(DataRowEvent pEvent) throws ModelException
	{
		if (Boolean.TRUE.equals(pEvent.getChangedDataRow().getValue("TLSENABLED")))
		{
			// Only the placeholder changes; a port the user entered stays. 587 is used with TLS,
			// 25 otherwise.
			portEditor.setPlaceholder("587");
		}
		else
		{
			portEditor.setPlaceholder("25");
		}
	}
}
