/*
 * Builds a modal editing screen for solution store records: solutions with their versions,
 * solution groups, licenses, and, only when storeManagerMode is true, categories, category types,
 * languages and original and translated texts. The constructor sets that flag first. initModel
 * then opens and configures the data books, and initComponents binds editors, tables and filters
 * to them and assembles the tab panels, so the two initializers depend on the flag and on each
 * other in that order. Books live in two data sources, the screen's own and a second one opened on
 * the same connection, and save, reload and onClose act on both. Event handlers keep buttons in
 * step with the selected row, and file choosers or drag-and-drop feed uploaded solution files,
 * license XML and thumbnails into the selected rows.
 */
package com.obnodor.visionx.screens;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.TagEditor;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.ui.swing.ext.JVxSplitPane;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.DropManager;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.components.VisionXWorkScreen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UIImageViewer;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.genui.menu.UIPopupMenu;
import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * This class provides all Components to manipulate the solutionstore.
 */
public class StoreManagerWorkScreen extends VisionXWorkScreen
{
	/**
	 * Every layout, panel, split panel and tab set below is created with the instance. The
	 * master-data ones (category, category type, language, original and translated text) are
	 * configured and filled with children only in store-manager mode; otherwise they stay empty
	 * and are never attached to the screen.
	 */
	private UIFormLayout categoryLayout = new UIFormLayout();

	private UIFormLayout languageDetailsLayout = new UIFormLayout();

	private UIFormLayout solutionFormLayout = new UIFormLayout();

	private UIFormLayout categoryTypeDetailsLayout = new UIFormLayout();

	private UIFormLayout translatedTextDetailsFormLayout = new UIFormLayout();

	private UIBorderLayout mainLayout = new UIBorderLayout();

	private UIBorderLayout masterDataLayout = new UIBorderLayout();

	private UIBorderLayout licensesLayout = new UIBorderLayout();

	private UIBorderLayout licensesListLayout = new UIBorderLayout();

	private UIBorderLayout licensesTabLayout = new UIBorderLayout();

	private UIFormLayout licenseDetailsLayout = new UIFormLayout();

	private UIBorderLayout licenseLayout = new UIBorderLayout();

	private UIBorderLayout licenseSolutionsLayout = new UIBorderLayout();

	private UIBorderLayout licenseGroupsLayout = new UIBorderLayout();

	private UIBorderLayout categoriesListLayout = new UIBorderLayout();

	private UIBorderLayout categoryPanelLayout = new UIBorderLayout();

	private UIBorderLayout categoryTypeLayout = new UIBorderLayout();

	private UIBorderLayout categoryTypesLayout = new UIBorderLayout();

	private UIBorderLayout categoryTypeDetailsHolderLayout = new UIBorderLayout();

	private UIBorderLayout categoryDetailsHolderLayout = new UIBorderLayout();

	private UIBorderLayout languagesLayout = new UIBorderLayout();

	private UIBorderLayout languageListLayout = new UIBorderLayout();

	private UIBorderLayout languageDetailsHolderLayout = new UIBorderLayout();

	private UIBorderLayout originalTextLayout = new UIBorderLayout();

	private UIBorderLayout originalTextListLayout = new UIBorderLayout();

	private UIBorderLayout originalTextDetailsLayout = new UIBorderLayout();

	private UIBorderLayout solutionsLayout = new UIBorderLayout();

	private UIBorderLayout solutionVersionsLayout = new UIBorderLayout();

	private UIBorderLayout solutionsListLayout = new UIBorderLayout();

	private UIBorderLayout groupsLayout = new UIBorderLayout();

	private UIBorderLayout groupsListLayout = new UIBorderLayout();

	private UIBorderLayout groupSolutionsLayout = new UIBorderLayout();

	private UIBorderLayout translatedTextLayout = new UIBorderLayout();

	private UIBorderLayout translatedTextDetailsLayout = new UIBorderLayout();

	private UIBorderLayout translatedTextListLayout = new UIBorderLayout();

	/**
	 * Top-level tab set placed in the screen's center. It holds Solutions, Groups and Licenses,
	 * plus Master data as a fourth tab in store-manager mode.
	 */
	private UITabsetPanel mainTabs = new UITabsetPanel();

	/**
	 * Holds the five master-data tabs; it is filled only in store-manager mode.
	 */
	private UITabsetPanel masterDataTabs = new UITabsetPanel();

	private UIPanel masterDataPanel = new UIPanel();

	private UIPanel solutionsPanel = new UIPanel();

	/**
	 * Each split panel receives its two children under the constraint names FIRST_COMPONENT and
	 * SECOND_COMPONENT in initComponents, and most of them get a fixed divider position there.
	 */
	private UISplitPanel solutionsSplit = new UISplitPanel();

	private UIPanel solutionsListPanel = new UIPanel();

	private UIPanel solutionDetailsPanel = new UIPanel();

	private UIPanel solutionVersionsPanel = new UIPanel();

	private UIPanel groupsPanel = new UIPanel();

	private UISplitPanel groupsSplit = new UISplitPanel();

	private UIPanel groupsListPanel = new UIPanel();

	private UIPanel groupSolutionsPanel = new UIPanel();

	/**
	 * Group panel titled Details holding company, UUID, the license XML and the upload button; its
	 * layout leaves the last cell free for that button.
	 */
	private UIGroupPanel licenseDetailsPanel = new UIGroupPanel();

	private UISplitPanel licensesSplit = new UISplitPanel();

	private UIPanel licensesPanel = new UIPanel();

	private UIPanel licensesListPanel = new UIPanel();

	private UIPanel licenseContentPanel = new UIPanel();

	private UIPanel licenseDetailsContainer = new UIPanel();

	/**
	 * Split with the license details on the left and the groups/solutions tabs on the right, set
	 * to SPLIT_LEFT_RIGHT in initComponents.
	 */
	private UISplitPanel licenseSplit = new UISplitPanel();

	private UIPanel licenseSolutionsPanel = new UIPanel();

	/**
	 * Tab index 0 is Groups and index 1 is Solutions, the order added in initComponents;
	 * doAfterLicensesRowSelected selects tabs by these indexes, so changing the add order changes
	 * which tab it picks.
	 */
	private UITabsetPanel licenseTabs = new UITabsetPanel();

	private UIPanel licenseGroupsPanel = new UIPanel();

	private UIGroupPanel translatedTextDetailsGroup = new UIGroupPanel();

	private UISplitPanel translatedTextSplit = new UISplitPanel();

	private UIPanel translatedTextPanel = new UIPanel();

	private UIPanel translatedTextListPanel = new UIPanel();

	private UIPanel translatedTextDetailsPanel = new UIPanel();

	private UISplitPanel categorySplit = new UISplitPanel();

	private UIPanel categoryPanel = new UIPanel();

	private UIPanel categoriesListPanel = new UIPanel();

	private UIPanel categoryDetailsPanel = new UIPanel();

	private UIGroupPanel categoryDetailsGroup = new UIGroupPanel();

	private UIPanel categoryTypePanel = new UIPanel();

	private UISplitPanel categoryTypeSplit = new UISplitPanel();

	private UIGroupPanel categoryTypeDetailsGroup = new UIGroupPanel();

	private UIPanel categoryTypesListPanel = new UIPanel();

	private UIPanel categoryTypeDetailsPanel = new UIPanel();

	private UISplitPanel originalTextSplit = new UISplitPanel();

	private UIPanel originalTextPanel = new UIPanel();

	private UIPanel originalTextListPanel = new UIPanel();

	private UIPanel originalTextDetailsPanel = new UIPanel();

	private UISplitPanel languageSplit = new UISplitPanel();

	private UIGroupPanel languageDetailsGroup = new UIGroupPanel();

	private UIPanel languagesPanel = new UIPanel();

	private UIPanel languageListPanel = new UIPanel();

	private UIPanel languageDetailsPanel = new UIPanel();

	/**
	 * Editors are bound to a data book and a column name in initComponents. The ones for
	 * categories, category types, languages and texts are bound only in store-manager mode,
	 * because their books are opened only then.
	 */
	private UIEditor categoryTypeNameEditor = new UIEditor();

	private UIEditor categoryTypeShortNameEditor = new UIEditor();

	/**
	 * Reassigned in initComponents to an editor bound to the THUMBNAIL column of
	 * solutionVersionsBook; that instance carries the copy/paste popup and sits inside the framed
	 * thumbnail holder.
	 */
	private UIEditor thumbnailEditor = new UIEditor();

	private UIEditor solutionNameEditor = new UIEditor();

	private UIEditor solutionDescriptionEditor = new UIEditor();

	private UIEditor solutionCategoryEditor = new UIEditor();

	private UIEditor solutionFreeEditor = new UIEditor();

	private UIEditor solutionTagsEditor = new UIEditor();

	private UIEditor solutionDownloadEditor = new UIEditor();

	private UIEditor solutionIntegrateEditor = new UIEditor();

	private UIEditor solutionFeatureEditor = new UIEditor();

	/**
	 * Tag-style editor for the TYPES column; its choices come from the linked editor over the
	 * in-memory types book built in initModel.
	 */
	private TagEditor solutionTypesEditor = new TagEditor();

	private UIEditor solutionSortEditor = new UIEditor();

	private UIEditor solutionVersionEditor = new UIEditor();

	private UIEditor solutionFilenameEditor = new UIEditor();

	private UIEditor solutionDownloadsEditor = new UIEditor();

	/**
	 * This editor and the next are bound to the MIN and MAX columns that initModel adds to
	 * solutionVersionsBook itself; emptying either also clears APPVERSION_MIN or APPVERSION_MAX
	 * through the value-change listeners.
	 */
	private UIEditor solutionVersionsMinVersionsEditor = new UIEditor();

	private UIEditor solutionVersionsMaxVersionsEditor = new UIEditor();

	private UIEditor translatedOriginalTextEditor = new UIEditor();

	private UIEditor translatedLanguageEditor = new UIEditor();

	private UIEditor categoryNameEditor = new UIEditor();

	private UIEditor categoryTypeEditor = new UIEditor();

	private UIEditor categoryImageEditor = new UIEditor();

	private UIEditor categoryDownloadEditor = new UIEditor();

	private UIEditor categoryIntegrateEditor = new UIEditor();

	private UIEditor categorySortEditor = new UIEditor();

	private UIEditor languageNameEditor = new UIEditor();

	private UIEditor languageCodeEditor = new UIEditor();

	private UIEditor translatedTextEditor = new UIEditor();

	private UIEditor originalTextEditor = new UIEditor();

	private UIEditor licenseCompanyEditor = new UIEditor();

	private UIEditor licenseUuidEditor = new UIEditor();

	private UIEditor licenseXmlEditor = new UIEditor();

	/**
	 * Labels get their texts in initComponents; the master-data labels receive text only in
	 * store-manager mode, matching the panels they are added to.
	 */
	private UILabel shortNameLabel = new UILabel();

	private UILabel nameLabel = new UILabel();

	private UILabel solutionLabel = new UILabel();

	private UILabel descriptionLabel = new UILabel();

	private UILabel categoryLabel = new UILabel();

	private UILabel publicLabel = new UILabel();

	private UILabel tagsLabel = new UILabel();

	private UILabel downloadLabel = new UILabel();

	private UILabel integrateLabel = new UILabel();

	private UILabel featureLabel = new UILabel();

	private UILabel typesLabel = new UILabel();

	private UILabel sortLabel = new UILabel();

	private UILabel versionLabel = new UILabel();

	private UILabel filenameLabel = new UILabel();

	private UILabel downloadsLabel = new UILabel();

	private UILabel minVersionLabel = new UILabel();

	private UILabel maxVersionLabel = new UILabel();

	private UILabel originalTextLabel = new UILabel();

	private UILabel originalLanguageLabel = new UILabel();

	private UILabel textLabel = new UILabel();

	private UILabel categoryTypeLabel = new UILabel();

	private UILabel categoryNameLabel = new UILabel();

	private UILabel imageLabel = new UILabel();

	private UILabel categoryDownloadLabel = new UILabel();

	private UILabel categoryIntegrateLabel = new UILabel();

	private UILabel categorySortLabel = new UILabel();

	private UILabel languageLabel = new UILabel();

	private UILabel codeLabel = new UILabel();

	private UILabel companyLabel = new UILabel();

	private UILabel uuidLabel = new UILabel();

	private UILabel licenseLabel = new UILabel();

	/**
	 * Enabled only while a license row is selected, as set in doAfterLicensesRowSelected.
	 */
	private UIButton uploadLicenseButton = new UIButton();

	/**
	 * This button, clearThumbnailButton and scalingCheckBox are enabled only while a solution
	 * version row is selected, as set in doAfterSolutionVersionRowSelected.
	 */
	private UIButton changeThumbnailButton = new UIButton();

	private UIButton clearThumbnailButton = new UIButton();

	/**
	 * When selected, processChooseThumbnail scales a chosen image to 80 by 80 before storing it;
	 * when not, the file content is stored as it is.
	 */
	private UICheckBox scalingCheckBox = new UICheckBox();

	private UIButton uploadVersionButton = new UIButton();

	/**
	 * Enabled only when a version row is selected and its DATA column is not null;
	 * doAfterSolutionVersionDataChanged updates it whenever DATA changes.
	 */
	private UIButton downloadVersionButton = new UIButton();

	/**
	 * Serves as a one-slot clipboard: doCopySolutionsThumbnail stores the thumbnail under the key
	 * "value" on this item, and the paste path and the popup handler read it back from here. The
	 * stored value lives as long as the screen and is not tied to any row, so it can be pasted
	 * into another version.
	 */
	private UIMenuItem copyThumbnailItem;

	/**
	 * Enabled by doConfigureSolutionsThumbnailPopup only when the copy item holds a non-null
	 * value.
	 */
	private UIMenuItem pasteThumbnailItem;

	/**
	 * Each table shows one data book set in initComponents; the master-data tables get their book
	 * only in store-manager mode.
	 */
	private NavigationTable categoryTypesTable = new NavigationTable();

	private NavigationTable solutionsTable = new NavigationTable();

	private NavigationTable solutionVersionsTable = new NavigationTable();

	private NavigationTable groupsTable = new NavigationTable();

	private NavigationTable groupSolutionsTable = new NavigationTable();

	private NavigationTable originalTextTable = new NavigationTable();

	private NavigationTable languagesTable = new NavigationTable();

	private NavigationTable categoriesTable = new NavigationTable();

	private NavigationTable translatedTextTable = new NavigationTable();

	private NavigationTable licensesTable = new NavigationTable();

	private NavigationTable licenseSolutionsTable = new NavigationTable();

	private NavigationTable licenseGroupsTable = new NavigationTable();

	/**
	 * Second data source opened on the screen's connection in initModel. The category type,
	 * original text and language books use it, while every other remote book uses getDataSource(),
	 * so save, reload and onClose call it explicitly next to the screen's own data source.
	 */
	private RemoteDataSource remoteDataSource;

	/**
	 * Remote books are named after server objects with setName and opened in initModel; each
	 * master book is opened before the detail books that reference it.
	 */
	private RemoteDataBook categoryTypesBook = new RemoteDataBook();

	private RemoteDataBook categoriesBook = new RemoteDataBook();

	private RemoteDataBook solutionsBook = new RemoteDataBook();

	/**
	 * Detail of solutionsBook through SOLU_ID = ID. Its current row holds DATA, FILENAME and
	 * THUMBNAIL, which the upload, download and thumbnail handlers read and write.
	 */
	private RemoteDataBook solutionVersionsBook = new RemoteDataBook();

	private RemoteDataBook groupsBook = new RemoteDataBook();

	private RemoteDataBook groupSolutionsBook = new RemoteDataBook();

	private RemoteDataBook languagesBook = new RemoteDataBook();

	private RemoteDataBook originalTextBook = new RemoteDataBook();

	private RemoteDataBook translatedTextBook = new RemoteDataBook();

	/**
	 * LICENSE, XML, COMPANY and UUID of the current row are filled together by
	 * processUploadLicense; the last three are marked read-only in initModel.
	 */
	private RemoteDataBook licensesBook = new RemoteDataBook();

	/**
	 * This book and licenseGroupsBook are details of licensesBook through LICE_ID; their row
	 * counts decide which license tab doAfterLicensesRowSelected shows.
	 */
	private RemoteDataBook licenseSolutionsBook = new RemoteDataBook();

	private RemoteDataBook licenseGroupsBook = new RemoteDataBook();

	/**
	 * flag to determine if we are in store manager mode.
	 */
	private boolean storeManagerMode;

	/**
	 * Creates a new instance of <code>StoreManagerWorkScreen</code>.
	 * 
	 * @param application the application which creates this screen.
	 * @param connection the connection of the screen.
	 * @param panelContext the variables sent to this screen.
	 * @throws Exception if an error occurs
	 */
	public StoreManagerWorkScreen(IWorkScreenApplication application, AbstractConnection connection, Map<String, Object> panelContext) throws Exception
	{
		super(application, connection, panelContext);

		// The connection is cast to SubConnection and its master connection's server.session.mode
		// property is compared with "storeManager". Any Throwable there, for example a connection
		// of another type or a null master connection, falls back to asking the application's
		// license for the StoreManager feature. If the property is read but is null or holds
		// another value, the flag is false and the license is not consulted.
		try
		{
			storeManagerMode = "storeManager".equals(((SubConnection)connection).getMasterConnection().getProperty("server.session.mode"));
		}
		catch (Throwable th)
		{
			storeManagerMode = ((VisionX)getApplication()).getLicenseInformation().hasFeature(ProductFeature.StoreManager);
		}

		// initModel must run before initComponents, because the editors, tables and filter editors
		// are bound to books that initModel opens and configures; both read storeManagerMode set
		// above.
		initModel();
		initComponents();
	}

	/**
	 * Initializes the data books and cell editors.
	 * 
	 * @throws Exception if any error occurs.
	 */
	private void initModel() throws Exception
	{
		// A second data source is opened on the same connection. The category type, original text
		// and language books attach to it, which is why save, reload and onClose handle it
		// separately from getDataSource().
		remoteDataSource = new RemoteDataSource(getConnection());
		remoteDataSource.open();
		RemoteDataSource ds = getDataSource();
		// The write-back isolation level is set to the data-source-wide value only on the screen's
		// own data source; remoteDataSource is not changed here.
		ds.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		
		// The first yes/no editor is used for FREE and for the category flags, the second for the
		// solution's CAN_DOWNLOAD and CAN_INTEGRATE; both are left aligned.
		UIChoiceCellEditor yesNoListeditor = ProjXUtil.createYNChoiceCellEditor();
		yesNoListeditor.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

		UIChoiceCellEditor yesNoListeditor2 = ProjXUtil.createYNNullChoiceCellEditor();
		yesNoListeditor2.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

		// All ProductFeature constants are sorted with ProductFeatureComparator, which fixes the
		// order of the choices in the FEATURE editor. The loop then fills two parallel arrays, so
		// enumNames[i], the value stored in FEATURE, and displayNames[i], the text shown, always
		// come from the same sorted constant.
		ProductFeature[] features = ProductFeature.values();

		Arrays.sort(features, new ProductFeatureComparator(this));

		String[] enumNames = new String[features.length];
		String[] displayNames = new String[features.length];

		for (int i=0; i < features.length; i++)
		{
			enumNames[i] = features[i].name();
			displayNames[i] = features[i].displayName();
		}

		// Enum editor for FEATURE: allowed values are the constant names and display values the
		// matching display names at the same index.
		UIEnumCellEditor enumCellEditor = new UIEnumCellEditor();
		enumCellEditor.setAllowedValues(enumNames);
		enumCellEditor.setDisplayValues(displayNames);

		// In-memory book of solution types with NAME as primary key. It only feeds the linked
		// editor for TYPES and is not attached to any remote data source.
		MemDataBook types = new MemDataBook();
		types.setName("types");
		types.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		types.getRowDefinition().setPrimaryKeyColumnNames(new String[] {"NAME"});
		types.open();

		// Each insert(false) adds a new row after the current one and the following setValue fills
		// it; saveAllRows then commits all four rows inside the memory book.
		types.insert(false);
		types.setValue("NAME", "Desktop");
		types.insert(false);
		types.setValue("NAME", "Enterprise");
		types.insert(false);
		types.setValue("NAME", "Trial");
		types.insert(false);
		types.setValue("NAME", "Development");
		types.saveAllRows();

		UILinkedCellEditor typesListEditor = new UILinkedCellEditor();
		// Links the solution's TYPES column to NAME in the types book, so chosen values are type
		// names such as Desktop or Trial.
		typesListEditor.setLinkReference(new ReferenceDefinition(new String[] {"TYPES"}, types, new String[] {"NAME"}));
		
		
		// The solutions book is opened before any column editor is set, because its column
		// definitions exist only after open, and before solutionVersionsBook, which uses it as
		// master.
		solutionsBook.setName("solutions");
		solutionsBook.setDataSource(ds);
		solutionsBook.open();
		// Editors are assigned to the data types of the loaded columns, replacing whatever editors
		// came with the metadata for FREE, the two flags, FEATURE and TYPES.
		solutionsBook.getRowDefinition().getColumnDefinition("FREE").getDataType().setCellEditor(yesNoListeditor);
		solutionsBook.getRowDefinition().getColumnDefinition("CAN_DOWNLOAD").getDataType().setCellEditor(yesNoListeditor2);
		solutionsBook.getRowDefinition().getColumnDefinition("CAN_INTEGRATE").getDataType().setCellEditor(yesNoListeditor2);
		solutionsBook.getRowDefinition().getColumnDefinition("FEATURE").getDataType().setCellEditor(enumCellEditor);
		solutionsBook.getRowDefinition().getColumnDefinition("TYPES").getDataType().setCellEditor(typesListEditor);

		solutionsBook.getRowDefinition().getColumnDefinition("DESCRIPTION").getDataType().setCellEditor(ProjXUtil.MULTILINE_EDITOR);
		
		((ILinkedCellEditor)solutionsBook.getRowDefinition().getColumnDefinition("CATE_NAME").getDataType().getCellEditor()).setColumnView(
				new ColumnView(new String[]{"NAME"}));
		
		// CHANGED_ON may be missing from the metadata, in which case getColumnDefinitionIndex
		// returns a negative index. Without it the table shows only NAME; with it the column is
		// labeled Date, made read-only with a short date-time editor and shown next to NAME. The
		// same check later decides whether solutionsTable auto-resizes.
		if (solutionsBook.getRowDefinition().getColumnDefinitionIndex("CHANGED_ON") < 0) 
		{
			solutionsBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"NAME"}));
		}
		else
		{
			solutionsBook.getRowDefinition().getColumnDefinition("CHANGED_ON").setLabel("Date");
			solutionsBook.getRowDefinition().getColumnDefinition("CHANGED_ON").setReadOnly(true);
			solutionsBook.getRowDefinition().getColumnDefinition("CHANGED_ON").getDataType().setCellEditor(ProjXUtil.DATETIME_SHORT_EDITOR);
						
			solutionsBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"NAME", "CHANGED_ON"}));
		}
		
		// Image viewer for THUMBNAIL; a version without a thumbnail shows the placeholder image
		// named here.
		UIImageViewer imageViewer = new UIImageViewer();
		imageViewer.setDefaultImageName("/com/obnodor/visionx/images/appselection/app_placeholder_active.png");

		// MIN and MAX are added to the row definition while the book is still closed, ahead of the
		// columns that open loads. The value-change listeners registered below react to them.
		solutionVersionsBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("MIN"));
		solutionVersionsBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("MAX"));
		solutionVersionsBook.setName("solutionVersions");
		solutionVersionsBook.setDataSource(ds);
		// The master reference is set before open; each version row belongs to the selected
		// solution through SOLU_ID = ID.
		solutionVersionsBook.setMasterReference(new ReferenceDefinition(new String[]{"SOLU_ID"}, solutionsBook, new String[]{"ID"}));
		solutionVersionsBook.open();

		// DOWNLOADS and FILENAME are read-only for editing; FILENAME is written by
		// processUploadSolutionVersion together with DATA.
		solutionVersionsBook.getRowDefinition().getColumnDefinition("DOWNLOADS").setReadOnly(true);
		solutionVersionsBook.getRowDefinition().getColumnDefinition("FILENAME").setReadOnly(true);

		solutionVersionsBook.getRowDefinition().getColumnDefinition("THUMBNAIL").getDataType().setCellEditor(imageViewer);

		// Same CHANGED_ON check as for solutions, but the column view is registered for the null
		// key instead of ITableControl.
		if (solutionVersionsBook.getRowDefinition().getColumnDefinitionIndex("CHANGED_ON") < 0)
		{
			solutionVersionsBook.getRowDefinition().setColumnView(null, new ColumnView(new String[]{"FILENAME", "VERSION", "DOWNLOADS"}));
		}		
		else
		{
			solutionVersionsBook.getRowDefinition().getColumnDefinition("CHANGED_ON").setLabel("Date");
			solutionVersionsBook.getRowDefinition().getColumnDefinition("CHANGED_ON").setReadOnly(true);
			solutionVersionsBook.getRowDefinition().getColumnDefinition("CHANGED_ON").getDataType().setCellEditor(ProjXUtil.DATETIME_SHORT_EDITOR);

			solutionVersionsBook.getRowDefinition().setColumnView(null, new ColumnView(new String[]{"FILENAME", "VERSION", "CHANGED_ON", "DOWNLOADS"}));
		}

		// Listeners are bound by method name. Row selection refreshes the version buttons, a DATA
		// change toggles the download button, and emptying MIN or MAX clears APPVERSION_MIN or
		// APPVERSION_MAX.
		solutionVersionsBook.eventAfterRowSelected().addListener(this, "doAfterSolutionVersionRowSelected");
		solutionVersionsBook.eventValuesChanged("DATA").addListener(this, "doAfterSolutionVersionDataChanged");
		solutionVersionsBook.eventValuesChanged("MIN").addListener(this, "doAfterSolutionVersionMinChanged");
		solutionVersionsBook.eventValuesChanged("MAX").addListener(this, "doAfterSolutionVersionMaxChanged");

		groupsBook.setName("groups");
		groupsBook.setDataSource(ds);
		groupsBook.open();

		groupSolutionsBook.setName("groupSolutions");
		groupSolutionsBook.setDataSource(ds);
		// Groups and their solutions form a master-detail pair through SOGR_ID = ID, opened in
		// master-then-detail order like solutions and versions.
		groupSolutionsBook.setMasterReference(new ReferenceDefinition(new String[]{"SOGR_ID"}, groupsBook, new String[]{"ID"}));
		groupSolutionsBook.open();

		groupSolutionsBook.getRowDefinition().getColumnDefinition("SOLU_NAME").setLabel("Solution");

		licensesBook.setName("licenses");
		licensesBook.setDataSource(ds);
		licensesBook.open();

		// COMPANY, UUID and XML are derived from an uploaded license file by processUploadLicense
		// and are read-only here; XML gets a multi-line editor to show the license information
		// text.
		licensesBook.getRowDefinition().getColumnDefinition("COMPANY").setReadOnly(true);
		licensesBook.getRowDefinition().getColumnDefinition("UUID").setReadOnly(true);
		licensesBook.getRowDefinition().getColumnDefinition("XML").setReadOnly(true);
		
		licensesBook.getRowDefinition().getColumnDefinition("XML").getDataType().setCellEditor(ProjXUtil.MULTILINE_EDITOR);
		
		licensesBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"COMPANY"}));
		// Selecting another license refreshes the upload button and switches the detail tab.
		licensesBook.eventAfterRowSelected().addListener(this, "doAfterLicensesRowSelected");

		licenseSolutionsBook.setName("liceSolu");
		// Both license detail books hang off licensesBook through LICE_ID; master reference and
		// data source are set before open.
		licenseSolutionsBook.setMasterReference(new ReferenceDefinition(new String[]{"LICE_ID"}, licensesBook, new String[]{"ID"}));
		licenseSolutionsBook.setDataSource(ds);
		licenseSolutionsBook.open();
		licenseSolutionsBook.getRowDefinition().getColumnDefinition("SOLU_NAME").setLabel("Solution");
		licenseSolutionsBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"SOLU_NAME"}));

		licenseGroupsBook.setName("liceSogr");
		licenseGroupsBook.setMasterReference(new ReferenceDefinition(new String[]{"LICE_ID"}, licensesBook, new String[]{"ID"}));
		licenseGroupsBook.setDataSource(ds);
		licenseGroupsBook.open();
		licenseGroupsBook.getRowDefinition().getColumnDefinition("SOGR_NAME").setLabel("Groupname");
		licenseGroupsBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"SOGR_NAME"}));

		// The master-data books are opened only in store-manager mode; outside it they stay
		// closed, and initComponents binds no editor or table to them.
		if (storeManagerMode)
		{
			// Allowed values and image names are the same array, so the stored IMAGEPATH is a
			// resource path and each choice is displayed with the image at that path.
			UIChoiceCellEditor imageListEditor = new UIChoiceCellEditor();
			imageListEditor.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

			String[] imageListNames = new String[] {
					"/com/obnodor/visionx/images/store/addon.png",
					"/com/obnodor/visionx/images/store/module.png",
					"/com/obnodor/visionx/images/store/application.png",
					"/com/obnodor/visionx/images/store/barcode.png",
					"/com/obnodor/visionx/images/store/category.png",
					"/com/obnodor/visionx/images/store/fade.png",
					"/com/obnodor/visionx/images/store/group.png",
					"/com/obnodor/visionx/images/store/layout.png",
					"/com/obnodor/visionx/images/store/monitor.png",
					"/com/obnodor/visionx/images/store/monitor_add.png",
					"/com/obnodor/visionx/images/store/popup.png",
					"/com/obnodor/visionx/images/store/spreadsheet.png",
					"/com/obnodor/visionx/images/store/window_one.png",
					"/com/obnodor/visionx/images/store/window_two.png",
					"/com/obnodor/visionx/images/store/windows.png"
			};

			imageListEditor.setAllowedValues(imageListNames);
			imageListEditor.setImageNames(imageListNames);

			// categoryTypesBook uses remoteDataSource rather than ds, like originalTextBook and
			// languagesBook below.
			categoryTypesBook.setName("categoryTypes");
			categoryTypesBook.setDataSource(remoteDataSource);
			categoryTypesBook.open();
			categoryTypesBook.getRowDefinition().getColumnDefinition("NAME").setLabel("Category type");
			categoryTypesBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"NAME"}));

			categoriesBook.setName("categories");
			categoriesBook.setDataSource(ds);
			categoriesBook.open();
			categoriesBook.getRowDefinition().getColumnDefinition("NAME").setLabel("Category");
			categoriesBook.getRowDefinition().getColumnDefinition("CAN_DOWNLOAD").getDataType().setCellEditor(yesNoListeditor);				
			categoriesBook.getRowDefinition().getColumnDefinition("CAN_INTEGRATE").getDataType().setCellEditor(yesNoListeditor);				
			categoriesBook.getRowDefinition().getColumnDefinition("IMAGEPATH").getDataType().setCellEditor(imageListEditor);				
			categoriesBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"NAME"}));

			translatedTextBook.setName("translatedText");
			translatedTextBook.setDataSource(ds);
			translatedTextBook.open();
			// Fixed widths for the two columns that the translated-text table shows.
			translatedTextBook.getRowDefinition().getColumnDefinition("ORTE_TEXT").setWidth(98);
			translatedTextBook.getRowDefinition().getColumnDefinition("LANG_LANGUAGE").setWidth(58);
			translatedTextBook.getRowDefinition().getColumnDefinition("TEXT").getDataType().setCellEditor(ProjXUtil.MULTILINE_EDITOR);
			translatedTextBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"ORTE_TEXT", "LANG_LANGUAGE"}));

			originalTextBook.setName("originalText");
			originalTextBook.setDataSource(remoteDataSource);
			originalTextBook.open();
			originalTextBook.getRowDefinition().getColumnDefinition("TEXT").getDataType().setCellEditor(ProjXUtil.MULTILINE_EDITOR);

			languagesBook.setName("languages");
			languagesBook.setDataSource(remoteDataSource);
			languagesBook.open();
		}
	}

	/**
	 * Initialize all components of this screen.
	 * 
	 * @throws Exception if the initialization fails.
	 */
	private void initComponents() throws Exception
	{
		setHeaderImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/storemanager.png"));
		
		// Foreground color shared by every Details group panel on this screen.
		UIColor coreColor = new UIColor(19609);

		// Bold variant of the default font, used for panel and tab titles.
		IFont titleFont = UIFont.getDefaultFont().deriveFont(IFont.BOLD);

		solutionLabel.setText("Solution");
		descriptionLabel.setText("Description");
		categoryLabel.setText("Category");
		publicLabel.setText("Public");
		tagsLabel.setText("Tags");
		downloadLabel.setText("Download");
		integrateLabel.setText("Integrate");
		featureLabel.setText("Feature");
		typesLabel.setText("Types");
		sortLabel.setText("Sort");
		filenameLabel.setText("Filename");
		downloadsLabel.setText("Downloads");
		versionLabel.setText("Version");
		minVersionLabel.setText("VisionX min. Version");
		maxVersionLabel.setText("VisionX max. Version");
		companyLabel.setText("Company");
		uuidLabel.setText("UUID");
		licenseLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		licenseLabel.setText("License");

		// Master-data labels get text only in store-manager mode; outside it they are never added
		// to a panel.
		if (storeManagerMode)
		{
			categoryNameLabel.setText("Name");
			categoryTypeLabel.setText("Type");
			imageLabel.setText("Image");
			categoryDownloadLabel.setText("Download");
			categoryIntegrateLabel.setText("Integrate");
			categorySortLabel.setText("Sort");
			nameLabel.setText("Name");
			shortNameLabel.setText("Short name");
			originalTextLabel.setText("Original text");
			originalLanguageLabel.setText("Language");
			textLabel.setText("Text");
			languageLabel.setText("Language");
			codeLabel.setText("Code");
		}

		// Each editor below is bound to a book and a column and shows and edits that column in the
		// book's selected row.
		solutionNameEditor.setDataRow(solutionsBook);
		solutionNameEditor.setColumnName("NAME");

		solutionDescriptionEditor.setDataRow(solutionsBook);
		solutionDescriptionEditor.setColumnName("DESCRIPTION");

		solutionCategoryEditor.setDataRow(solutionsBook);
		solutionCategoryEditor.setColumnName("CATE_NAME");

		solutionFreeEditor.setDataRow(solutionsBook);
		solutionFreeEditor.setColumnName("FREE");

		solutionTagsEditor.setDataRow(solutionsBook);
		solutionTagsEditor.setColumnName("TAGS");

		solutionDownloadEditor.setDataRow(solutionsBook);
		solutionDownloadEditor.setColumnName("CAN_DOWNLOAD");

		solutionIntegrateEditor.setDataRow(solutionsBook);
		solutionIntegrateEditor.setColumnName("CAN_INTEGRATE");

		solutionFeatureEditor.setDataRow(solutionsBook);
		solutionFeatureEditor.setColumnName("FEATURE");

		// The input field of the tag editor sits above the tags; its choices come from the linked
		// TYPES editor set in initModel.
		solutionTypesEditor.setInputPosition(TagEditor.InputPosition.Top);
		solutionTypesEditor.setDataRow(solutionsBook);
		solutionTypesEditor.setColumnName("TYPES");
		
		solutionSortEditor.setDataRow(solutionsBook);
		solutionSortEditor.setColumnName("SORTORDER");

		solutionFilenameEditor.setDataRow(solutionVersionsBook);
		solutionFilenameEditor.setColumnName("FILENAME");

		solutionVersionEditor.setDataRow(solutionVersionsBook);
		solutionVersionEditor.setColumnName("VERSION");

		solutionDownloadsEditor.setDataRow(solutionVersionsBook);
		solutionDownloadsEditor.setColumnName("DOWNLOADS");

		solutionVersionsMinVersionsEditor.setDataRow(solutionVersionsBook);
		solutionVersionsMinVersionsEditor.setColumnName("MIN");

		solutionVersionsMaxVersionsEditor.setDataRow(solutionVersionsBook);
		solutionVersionsMaxVersionsEditor.setColumnName("MAX");

		licenseCompanyEditor.setDataRow(licensesBook);
		licenseCompanyEditor.setColumnName("COMPANY");

		licenseUuidEditor.setDataRow(licensesBook);
		licenseUuidEditor.setColumnName("UUID");

		licenseXmlEditor.setDataRow(licensesBook);
		licenseXmlEditor.setColumnName("XML");

		// Master-data editors are bound only in store-manager mode, because their books are opened
		// only then.
		if (storeManagerMode)
		{
			categoryTypeNameEditor.setDataRow(categoryTypesBook);
			categoryTypeNameEditor.setColumnName("NAME");

			categoryTypeShortNameEditor.setDataRow(categoryTypesBook);
			categoryTypeShortNameEditor.setColumnName("SHORTNAME");

			translatedOriginalTextEditor.setDataRow(translatedTextBook);
			translatedOriginalTextEditor.setColumnName("ORTE_TEXT");

			translatedLanguageEditor.setDataRow(translatedTextBook);
			translatedLanguageEditor.setColumnName("LANG_LANGUAGE");

			categoryNameEditor.setDataRow(categoriesBook);
			categoryNameEditor.setColumnName("NAME");

			categoryTypeEditor.setDataRow(categoriesBook);
			categoryTypeEditor.setColumnName("CATY_NAME");

			categoryImageEditor.setDataRow(categoriesBook);
			categoryImageEditor.setColumnName("IMAGEPATH");

			categoryDownloadEditor.setDataRow(categoriesBook);
			categoryDownloadEditor.setColumnName("CAN_DOWNLOAD");

			categoryIntegrateEditor.setDataRow(categoriesBook);
			categoryIntegrateEditor.setColumnName("CAN_INTEGRATE");

			categorySortEditor.setDataRow(categoriesBook);
			categorySortEditor.setColumnName("SORTORDER");

			languageNameEditor.setDataRow(languagesBook);
			languageNameEditor.setColumnName("LANGUAGE");

			languageCodeEditor.setDataRow(languagesBook);
			languageCodeEditor.setColumnName("CODE");

			translatedTextEditor.setDataRow(translatedTextBook);
			translatedTextEditor.setColumnName("TEXT");

			originalTextEditor.setDataRow(originalTextBook);
			originalTextEditor.setColumnName("TEXT");
		}

		// Opens a file chooser through doUploadSolutionVersion; the chosen file reaches
		// processUploadSolutionVersion.
		uploadVersionButton.setText("Choose...");
		uploadVersionButton.eventAction().addListener(this, "doUploadSolutionVersion");
		uploadVersionButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		uploadVersionButton.setImageTextGap(10);
		uploadVersionButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/loadfile.png"));

		downloadVersionButton.setText("Save");
		downloadVersionButton.eventAction().addListener(this, "doDownloadSolutionVersion");
		downloadVersionButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		downloadVersionButton.setImageTextGap(10);
		downloadVersionButton.setImage(UIImage.getImage("SAVE_SMALL"));
		// Adds one pixel above and below the button's current margins and keeps left and right as
		// they are.
		IInsets insets = downloadVersionButton.getMargins();
		downloadVersionButton.setMargins(insets.getTop() + 1, insets.getLeft(), insets.getBottom() + 1, insets.getRight());

		uploadLicenseButton.setText("Choose...");
		uploadLicenseButton.eventAction().addListener(this, "doUploadLicense");
		uploadLicenseButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		uploadLicenseButton.setImageTextGap(10);
		uploadLicenseButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/loadfile.png"));

		// The footer button runs doSaveAndReload, which calls save and then reload.
		UIButton applyButton = new UIButton("Apply changes");
		applyButton.eventAction().addListener(this, "doSaveAndReload");
		applyButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		applyButton.setImageTextGap(10);
		applyButton.setImage(UIImage.getImage("SAVE_SMALL"));

		
		UIPanel footerPanel = getFooterPanel();
		// The cast expects the footer panel to use a UIFormLayout; the button goes into the
		// left-aligned cell at column 0, row 0.
		footerPanel.add(applyButton, ((UIFormLayout)footerPanel.getLayout()).getLeftAlignedConstraints(0, 0));
		
		solutionsTable.setDataBook(solutionsBook);
		// Auto-resize is on only when CHANGED_ON is missing, which is when the table shows NAME
		// alone.
		solutionsTable.setAutoResize(solutionsBook.getRowDefinition().getColumnDefinitionIndex("CHANGED_ON") < 0);
		
		solutionVersionsTable.setDataBook(solutionVersionsBook);

		groupsTable.setDataBook(groupsBook);

		groupSolutionsTable.setDataBook(groupSolutionsBook);

		licensesTable.setDataBook(licensesBook);

		licenseSolutionsTable.setDataBook(licenseSolutionsBook);

		licenseGroupsTable.setDataBook(licenseGroupsBook);

		// Master-data tables get their books only in store-manager mode.
		if (storeManagerMode)
		{
			categoryTypesTable.setDataBook(categoryTypesBook);

			categoriesTable.setDataBook(categoriesBook);

			languagesTable.setDataBook(languagesBook);

			originalTextTable.setDataBook(originalTextBook);

			translatedTextTable.setDataBook(translatedTextBook);
		}

		// Preferred size of the whole screen: 920 by 546.
		setPreferredSize(new UIDimension(920, 546));

		solutionFormLayout.setMargins(10, 5, 0, 5);
		solutionFormLayout.setAnchorConfiguration("r1=148, r-2=-15");

		solutionsListLayout.setMargins(new UIInsets(5, 0, 5, 5));
		groupsListLayout.setMargins(new UIInsets(5, 0, 5, 5));
		groupSolutionsLayout.setMargins(new UIInsets(5, 0, 5, 5));

		// Fixed divider positions for the solution and group splits; the license split below uses
		// 213 like solutions.
		solutionsSplit.setDividerPosition(213);
		groupsSplit.setDividerPosition(200);

		licenseDetailsLayout.setMargins(10, 5, 3, 5);
		licenseDetailsLayout.setAnchorConfiguration("r1=256,b-2=-10");
		licensesListLayout.setMargins(new UIInsets(5, 0, 5, 5));
		licensesTabLayout.setMargins(new UIInsets(5, 5, 5, 5));
		licenseSolutionsLayout.setMargins(new UIInsets(5, 0, 0, 0));
		licenseGroupsLayout.setMargins(new UIInsets(5, 0, 0, 0));
		licenseLayout.setMargins(new UIInsets(0, 0, 5, 0));

		licensesSplit.setDividerPosition(213);
		// License details on the left and the groups/solutions tabs on the right. The cast expects
		// a Swing JVxSplitPane resource, whose border is removed.
		licenseSplit.setOrientation(UISplitPanel.SPLIT_LEFT_RIGHT);
		((JVxSplitPane)licenseSplit.getResource()).setBorder(null);

		if (storeManagerMode)
		{
			categoryTypeDetailsLayout.setAnchorConfiguration("r1=134");

			categoryTypeDetailsHolderLayout.setMargins(new UIInsets(5, 5, 2, 5));
			categoryTypesLayout.setMargins(new UIInsets(5, 0, 5, 5));
			languageListLayout.setMargins(new UIInsets(5, 0, 5, 5));

			languageDetailsHolderLayout.setMargins(new UIInsets(5, 5, 2, 5));
			masterDataLayout.setMargins(new UIInsets(5, 0, 0, 0));
			originalTextDetailsLayout.setMargins(new UIInsets(5, 5, 5, 5));
			originalTextListLayout.setMargins(new UIInsets(5, 0, 5, 5));
			translatedTextListLayout.setMargins(new UIInsets(5, 0, 5, 5));
			translatedTextDetailsLayout.setMargins(new UIInsets(5, 5, 2, 5));
			categoriesListLayout.setMargins(new UIInsets(5, 0, 5, 5));
			categoryDetailsHolderLayout.setMargins(new UIInsets(5, 5, 2, 5));

			originalTextSplit.setDividerPosition(205);
			languageSplit.setDividerPosition(169);
			categoryTypeSplit.setDividerPosition(169);
			categorySplit.setDividerPosition(169);
			translatedTextSplit.setDividerPosition(205);
		}

		setLayout(mainLayout);

		// Each list gets a search row above its table: a Search label at cell (0,0) and a
		// FilterEditor from column 1 to the last column. For solutions the editor is bound to
		// solutionsBook with NAME and DESCRIPTION as its full-text columns.
		FilterEditor solutionsFilterEditor = new FilterEditor();
		solutionsFilterEditor.setDataRow(solutionsBook);
		solutionsFilterEditor.setFullTextFilterColumnNames(new String[]{"NAME", "DESCRIPTION"});

		UIFormLayout filterLayout = new UIFormLayout();
		filterLayout.setMargins(0, 5, 10, 0);

		UIPanel topPanel = new UIPanel(filterLayout);		
		topPanel.add(new UILabel("Search"), filterLayout.getConstraints(0, 0));
		topPanel.add(solutionsFilterEditor, filterLayout.getConstraints(1, 0, -1, 0));

		solutionsListPanel.setLayout(solutionsListLayout);
		solutionsListPanel.add(topPanel, UIBorderLayout.NORTH);
		solutionsListPanel.add(solutionsTable, UIBorderLayout.CENTER);

		FilterEditor groupsFilterEditor = new FilterEditor();
		groupsFilterEditor.setDataRow(groupsBook);
		groupsFilterEditor.setFullTextFilterColumnNames(new String[]{"NAME"});
		
		// New layout and panel instances are needed because the previous topPanel is already
		// placed in the solutions list; the same pattern repeats for licenses and the master-data
		// lists.
		filterLayout = new UIFormLayout();		
		filterLayout.setMargins(0, 5, 10, 0);
		
		topPanel = new UIPanel(filterLayout);		 
		topPanel.add(new UILabel("Search"), filterLayout.getConstraints(0, 0));
		topPanel.add(groupsFilterEditor, filterLayout.getConstraints(1, 0, -1, 0));

		groupsListPanel.setLayout(groupsListLayout);
		groupsListPanel.add(topPanel, UIBorderLayout.NORTH);
		groupsListPanel.add(groupsTable, UIBorderLayout.CENTER);

		groupSolutionsPanel.setLayout(groupSolutionsLayout);
		groupSolutionsPanel.add(groupSolutionsTable, UIBorderLayout.CENTER);

		// Solution form: labels in column 0 and editors in column 1 across rows 0 to 9. Name,
		// types and tags stretch to a later column, and the description editor ends at column and
		// row -1, so it fills the remaining space to the right and bottom.
		solutionDetailsPanel.setLayout(solutionFormLayout);
		solutionDetailsPanel.setFont(titleFont);
		solutionDetailsPanel.add(solutionLabel, solutionFormLayout.getConstraints(0, 0));
		solutionDetailsPanel.add(solutionNameEditor, solutionFormLayout.getConstraints(1, 0, -2, 0));
		solutionDetailsPanel.add(categoryLabel, solutionFormLayout.getConstraints(0, 1));
		solutionDetailsPanel.add(solutionCategoryEditor, solutionFormLayout.getConstraints(1, 1));
		solutionDetailsPanel.add(publicLabel, solutionFormLayout.getConstraints(0, 2));
		solutionDetailsPanel.add(solutionFreeEditor, solutionFormLayout.getConstraints(1, 2));
		solutionDetailsPanel.add(downloadLabel, solutionFormLayout.getConstraints(0, 3));
		solutionDetailsPanel.add(solutionDownloadEditor, solutionFormLayout.getConstraints(1, 3));
		solutionDetailsPanel.add(integrateLabel, solutionFormLayout.getConstraints(0, 4));
		solutionDetailsPanel.add(solutionIntegrateEditor, solutionFormLayout.getConstraints(1, 4));
		solutionDetailsPanel.add(featureLabel, solutionFormLayout.getConstraints(0, 5));
		solutionDetailsPanel.add(solutionFeatureEditor, solutionFormLayout.getConstraints(1, 5));
		solutionDetailsPanel.add(typesLabel, solutionFormLayout.getConstraints(0, 6));
		solutionDetailsPanel.add(solutionTypesEditor, solutionFormLayout.getConstraints(1, 6, -1, 6));
		solutionDetailsPanel.add(sortLabel, solutionFormLayout.getConstraints(0, 7));
		solutionDetailsPanel.add(solutionSortEditor, solutionFormLayout.getLeftAlignedConstraints(1, 7));
		solutionDetailsPanel.add(tagsLabel, solutionFormLayout.getConstraints(0, 8));
		solutionDetailsPanel.add(solutionTagsEditor, solutionFormLayout.getConstraints(1, 8, -1, 8));
		solutionDetailsPanel.add(descriptionLabel, solutionFormLayout.getConstraints(0, 9));
		solutionDetailsPanel.add(solutionDescriptionEditor, solutionFormLayout.getConstraints(1, 9, -1, -1));

		// Thumbnail block: the framed editor in row 0, the Scaling checkbox centered in row 1, and
		// the change and clear buttons at the left and right of row 2.
		UIFormLayout thumbnailPanelLayout = new UIFormLayout();
		thumbnailPanelLayout.setMargins(0, 0, 0, 0);
		thumbnailPanelLayout.setVerticalGap(2);

		UIPanel thumbnailPanel = new UIPanel(thumbnailPanelLayout);
		thumbnailPanel.setBackground(null);

		// Menu items call their handler methods by name on this screen.
		copyThumbnailItem = new UIMenuItem("Copy", UIImage.getImage("COPY_SMALL"), this, "doCopySolutionsThumbnail");
		pasteThumbnailItem = new UIMenuItem("Paste", UIImage.getImage("PASTE_SMALL"), this, "doPasteSolutionsThumbnail");

		UIPopupMenu thumbnailPopup = new UIPopupMenu();

		thumbnailPopup.add(copyThumbnailItem);
		thumbnailPopup.add(pasteThumbnailItem);
		// Right before the popup shows, doConfigureSolutionsThumbnailPopup enables Paste only when
		// something has been copied.
		thumbnailPopup.eventPopupMenuWillBecomeVisible().addListener(this, "doConfigureSolutionsThumbnailPopup");

		// The field is replaced by an editor bound to THUMBNAIL of solutionVersionsBook, which
		// uses the image viewer set in initModel.
		thumbnailEditor = new UIEditor(solutionVersionsBook, "THUMBNAIL");
		thumbnailEditor.setPreferredSize(78, 78);
		// Takes the background of licensesPanel so the thumbnail editor matches the panel color.
		thumbnailEditor.setBackground(licensesPanel.getBackground());
		thumbnailEditor.setPopupMenu(thumbnailPopup);

		UIBorderLayout editorHolderLayout = new UIBorderLayout();
		editorHolderLayout.setMargins(1, 1, 1, 1);

		// The holder's 1-pixel margins over its own background color form a thin frame around the
		// thumbnail editor.
		UIPanel thumbnailHolder = new UIPanel(editorHolderLayout);
		thumbnailHolder.setBackground(new UIColor(151,167,177));
		thumbnailHolder.add(thumbnailEditor, UIBorderLayout.CENTER);

		changeThumbnailButton.setMargins(2, 2, 1, 1);
		changeThumbnailButton.setToolTipText("Change");
		changeThumbnailButton.setImage(UIImage.getImage("ADD_SMALL"));
		changeThumbnailButton.setFocusable(false);
		changeThumbnailButton.setBackground(null);		
		changeThumbnailButton.setBorderOnMouseEntered(true);
		// Change opens a file chooser that leads to processChooseThumbnail; Clear below calls
		// doRemoveThumbnail.
		changeThumbnailButton.eventAction().addListener(this, "doChooseThumbnail");

		clearThumbnailButton.setMargins(2, 2, 1, 1);
		clearThumbnailButton.setToolTipText("Clear");
		clearThumbnailButton.setImage(UIImage.getImage("REMOVE_SMALL"));
		clearThumbnailButton.setFocusable(false);
		clearThumbnailButton.setBackground(null);
		clearThumbnailButton.setBorderOnMouseEntered(true);
		clearThumbnailButton.eventAction().addListener(this, "doRemoveThumbnail");

		scalingCheckBox.setText("Scaling");
		scalingCheckBox.setFocusable(false);

		// Row 0 spans all columns, the checkbox is horizontally centered in row 1, and the two
		// buttons sit left and right in row 2.
		thumbnailPanel.add(thumbnailHolder, thumbnailPanelLayout.getConstraints(0, 0, -1, 0));
		thumbnailPanel.add(scalingCheckBox, thumbnailPanelLayout.getHCenterConstraints(0, 1, -1, 1));
		thumbnailPanel.add(changeThumbnailButton, thumbnailPanelLayout.getLeftAlignedConstraints(0, 2));
		thumbnailPanel.add(clearThumbnailButton, thumbnailPanelLayout.getRightAlignedConstraints(-1, 2));

		// Version details form; the thumbnail block sits top-aligned in the last column, while the
		// filename, version, download count and min/max version rows use columns 0 to 5.
		UIFormLayout detailsLayout = new UIFormLayout();
		detailsLayout.setMargins(10, 5, 0, 5);
		detailsLayout.setAnchorConfiguration("r1=60,r2=20,r3=80");

		UIGroupPanel detailsGroup = new UIGroupPanel("Details");
		detailsGroup.setLayout(detailsLayout);
		detailsGroup.setForeground(coreColor);
		detailsGroup.setFont(titleFont);
		detailsGroup.add(thumbnailPanel, detailsLayout.getTopAlignedConstraints(-1, 0));
		detailsGroup.add(filenameLabel, detailsLayout.getConstraints(0, 1));
		detailsGroup.add(solutionFilenameEditor, detailsLayout.getConstraints(1, 1, 3, 1));
		// Upload and download buttons sit beside the filename editor, vertically centered in row
		// 1.
		detailsGroup.add(uploadVersionButton, detailsLayout.getVCenterConstraints(4, 1));
		detailsGroup.add(downloadVersionButton, detailsLayout.getVCenterConstraints(5, 1));
		detailsGroup.add(versionLabel, detailsLayout.getConstraints(0, 2));
		detailsGroup.add(solutionVersionEditor, detailsLayout.getConstraints(1, 2));
		detailsGroup.add(downloadsLabel, detailsLayout.getConstraints(0, 3));
		detailsGroup.add(solutionDownloadsEditor, detailsLayout.getConstraints(1, 3));
		detailsGroup.add(minVersionLabel, detailsLayout.getConstraints(0, 4));
		detailsGroup.add(solutionVersionsMinVersionsEditor, detailsLayout.getConstraints(1, 4, 2, 4));
		detailsGroup.add(maxVersionLabel, detailsLayout.getConstraints(0, 5));
		detailsGroup.add(solutionVersionsMaxVersionsEditor, detailsLayout.getConstraints(1, 5, 2, 5));

		solutionVersionsLayout.setMargins(10, 5, 0, 5);
		solutionVersionsLayout.setVerticalGap(10);

		// Versions table in the center with the details group below it.
		solutionVersionsPanel.setLayout(solutionVersionsLayout);
		solutionVersionsPanel.setFont(titleFont);
		solutionVersionsPanel.add(solutionVersionsTable, UIBorderLayout.CENTER);
		solutionVersionsPanel.add(detailsGroup, UIBorderLayout.SOUTH);

		// The right side of the solutions split shows two tabs: solution details and the versions
		// of that solution.
		UITabsetPanel solutionsTabs = new UITabsetPanel();		
		solutionsTabs.add(solutionDetailsPanel, "Details");		
		solutionsTabs.add(solutionVersionsPanel, "Versions");
		
		
		UIBorderLayout tabsHolderLayout = new UIBorderLayout();
		tabsHolderLayout.setMargins(4, 5, 5, 4);
		UIPanel tabsHolder = new UIPanel(tabsHolderLayout);
		tabsHolder.add(solutionsTabs, UIBorderLayout.CENTER);
		
		
		
		// List with search on the left, detail tabs on the right.
		solutionsSplit.add(solutionsListPanel, "FIRST_COMPONENT");
		solutionsSplit.add(tabsHolder, "SECOND_COMPONENT");

		groupsSplit.add(groupsListPanel, "FIRST_COMPONENT");
		groupsSplit.add(groupSolutionsPanel, "SECOND_COMPONENT");

		solutionsPanel.setLayout(solutionsLayout);
		solutionsPanel.add(solutionsSplit, UIBorderLayout.CENTER);

		groupsPanel.setLayout(groupsLayout);
		groupsPanel.add(groupsSplit, UIBorderLayout.CENTER);
		
		
		// Labels in column 0 and editors in column 1. The XML editor stretches to the last column
		// and the second-to-last row, leaving the bottom-right cell at (-1,-1) for the upload
		// button.
		licenseDetailsPanel.setText("Details");
		licenseDetailsPanel.setLayout(licenseDetailsLayout);
		licenseDetailsPanel.setForeground(coreColor);
		licenseDetailsPanel.setFont(titleFont);
		licenseDetailsPanel.add(companyLabel, licenseDetailsLayout.getConstraints(
				0, 0));
		licenseDetailsPanel.add(licenseCompanyEditor,
				licenseDetailsLayout.getConstraints(1, 0));
		licenseDetailsPanel.add(uuidLabel, licenseDetailsLayout.getConstraints(
				0, 1));
		licenseDetailsPanel.add(licenseUuidEditor, licenseDetailsLayout
				.getConstraints(1, 1));
		licenseDetailsPanel.add(licenseLabel, licenseDetailsLayout
				.getConstraints(0, 2));
		licenseDetailsPanel.add(licenseXmlEditor, licenseDetailsLayout
				.getConstraints(1, 2, -1, -2));
		licenseDetailsPanel.add(uploadLicenseButton, licenseDetailsLayout
				.getConstraints(-1, -1, -1, -1));

		licenseDetailsContainer.setLayout(licenseLayout);
		licenseDetailsContainer.add(licenseDetailsPanel, UIBorderLayout.CENTER);

		licenseSolutionsPanel.setLayout(licenseSolutionsLayout);
		licenseSolutionsPanel.add(licenseSolutionsTable, UIBorderLayout.CENTER);

		licenseGroupsPanel.setLayout(licenseGroupsLayout);
		licenseGroupsPanel.add(licenseGroupsTable, UIBorderLayout.CENTER);

		// Groups is added first (index 0) and Solutions second (index 1), the indexes
		// doAfterLicensesRowSelected uses.
		licenseTabs.add(licenseGroupsPanel, "Groups");
		licenseTabs.add(licenseSolutionsPanel, "Solutions");

		licenseSplit.add(licenseDetailsContainer, "FIRST_COMPONENT");
		licenseSplit.add(licenseTabs, "SECOND_COMPONENT");

		// License search row bound to licensesBook with COMPANY and UUID as its full-text columns.
		FilterEditor licenseFilterEditor = new FilterEditor();
		licenseFilterEditor.setDataRow(licensesBook);
		licenseFilterEditor.setFullTextFilterColumnNames(new String[]
				{"COMPANY", "UUID"});
		
		filterLayout = new UIFormLayout();		
		filterLayout.setMargins(0, 5, 10, 0);
		
		topPanel = new UIPanel(filterLayout);		 
		topPanel.add(new UILabel("Search"), filterLayout.getConstraints(0, 0));
		topPanel.add(licenseFilterEditor, filterLayout.getConstraints(1, 0, -1, 0));

		licensesListPanel.setLayout(licensesListLayout);
		licensesListPanel.add(topPanel, UIBorderLayout.NORTH);
		licensesListPanel.add(licensesTable, UIBorderLayout.CENTER);

		licenseContentPanel.setLayout(licensesTabLayout);
		licenseContentPanel.add(licenseSplit, UIBorderLayout.CENTER);

		licensesSplit.add(licensesListPanel, "FIRST_COMPONENT");
		licensesSplit.add(licenseContentPanel, "SECOND_COMPONENT");		
		
		licensesPanel.setLayout(licensesLayout);
		licensesPanel.add(licensesSplit, UIBorderLayout.CENTER);

		// Drag-and-drop targets are registered only when the application is a VisionX instance.
		// Dropped files with the listed extensions reach the same process methods as the file
		// choosers, so dropping a zip on the versions panel or the filename editor works like
		// Choose....
		ProjX app = getApplication();
		if (app instanceof VisionX)
		{
			DropManager dropManager = ((VisionX)app).getDropManager();
			dropManager.addTarget(solutionVersionsPanel, this, "processUploadSolutionVersion", "zip");
			dropManager.addTarget(solutionFilenameEditor, this, "processUploadSolutionVersion", "zip");
			dropManager.addTarget(licenseDetailsContainer, this, "processUploadLicense", "xml");
			dropManager.addTarget(licenseXmlEditor, this, "processUploadLicense", "xml");
			dropManager.addTarget(licenseCompanyEditor, this, "processUploadLicense", "xml");
			dropManager.addTarget(licenseUuidEditor, this, "processUploadLicense", "xml");
			// The thumbnail panel accepts jpg, png and gif, the same set that
			// processChooseThumbnail checks.
			dropManager.addTarget(thumbnailPanel, this, "processChooseThumbnail", "jpg", "png", "gif");
		}

		// Master-data panels, filters and tabs are built only in store-manager mode.
		if (storeManagerMode)
		{
			FilterEditor originalTextFilterEditor = new FilterEditor();
			originalTextFilterEditor.setDataRow(originalTextBook);
			originalTextFilterEditor.setFullTextFilterColumnNames(new String[]
					{"TEXT"});

			filterLayout= new UIFormLayout();		
			filterLayout.setMargins(0, 5, 10, 0);
			
			topPanel = new UIPanel(filterLayout);		 		
			topPanel.add(new UILabel("Search"), filterLayout.getConstraints(0, 0));
			topPanel.add(originalTextFilterEditor, filterLayout.getConstraints(1, 0, -1, 0));

			originalTextListPanel.setLayout(originalTextListLayout);
			originalTextListPanel.add(topPanel, UIBorderLayout.NORTH);
			originalTextListPanel.add(originalTextTable, UIBorderLayout.CENTER);
			
			originalTextDetailsPanel.setLayout(originalTextDetailsLayout);
			originalTextDetailsPanel.add(originalTextEditor, UIBorderLayout.CENTER);
			
			originalTextSplit.add(originalTextListPanel, "FIRST_COMPONENT");
			originalTextSplit.add(originalTextDetailsPanel, "SECOND_COMPONENT");

			languageListPanel.setLayout(languageListLayout);
			languageListPanel.add(languagesTable, UIBorderLayout.CENTER);

			languageDetailsGroup.setText("Details");
			languageDetailsGroup.setLayout(languageDetailsLayout);
			languageDetailsGroup.setForeground(coreColor);
			languageDetailsGroup.setFont(titleFont);
			languageDetailsGroup.add(languageLabel, languageDetailsLayout.getConstraints(0, 0));
			languageDetailsGroup.add(languageNameEditor, languageDetailsLayout.getConstraints(1, 0));
			languageDetailsGroup.add(codeLabel, languageDetailsLayout.getConstraints(0, 1));
			languageDetailsGroup.add(languageCodeEditor, languageDetailsLayout.getConstraints(1, 1));

			languageDetailsPanel.setLayout(languageDetailsHolderLayout);
			languageDetailsPanel.add(languageDetailsGroup, UIBorderLayout.CENTER);

			languageSplit.add(languageListPanel, "FIRST_COMPONENT");
			languageSplit.add(languageDetailsPanel, "SECOND_COMPONENT");

			categoryDetailsGroup.setText("Details");
			categoryDetailsGroup.setLayout(categoryLayout);
			categoryDetailsGroup.setForeground(coreColor);
			categoryDetailsGroup.setFont(titleFont);
			categoryDetailsGroup.add(categoryNameLabel, categoryLayout.getConstraints(0, 0));
			categoryDetailsGroup.add(categoryNameEditor, categoryLayout.getConstraints(1, 0));
			categoryDetailsGroup.add(categoryTypeLabel, categoryLayout.getConstraints(0, 1));
			categoryDetailsGroup.add(categoryTypeEditor, categoryLayout.getConstraints(1, 1));
			categoryDetailsGroup.add(imageLabel, categoryLayout.getConstraints(0, 2));
			categoryDetailsGroup.add(categoryImageEditor, categoryLayout.getLeftAlignedConstraints(1, 2));
			categoryDetailsGroup.add(categoryDownloadLabel, categoryLayout.getConstraints(0, 3));
			categoryDetailsGroup.add(categoryDownloadEditor, categoryLayout.getLeftAlignedConstraints(1, 3));
			categoryDetailsGroup.add(categoryIntegrateLabel, categoryLayout.getConstraints(0, 4));
			categoryDetailsGroup.add(categoryIntegrateEditor, categoryLayout.getLeftAlignedConstraints(1, 4));
			categoryDetailsGroup.add(categorySortLabel, categoryLayout.getConstraints(0, 5));
			categoryDetailsGroup.add(categorySortEditor, categoryLayout.getLeftAlignedConstraints(1, 5));

			categoryTypesListPanel.setLayout(categoryTypesLayout);
			categoryTypesListPanel.add(categoryTypesTable, UIBorderLayout.CENTER);

			categoryTypeDetailsGroup.setText("Details");
			categoryTypeDetailsGroup.setLayout(categoryTypeDetailsLayout);
			categoryTypeDetailsGroup.setForeground(coreColor);
			categoryTypeDetailsGroup.setFont(titleFont);
			categoryTypeDetailsGroup.add(nameLabel, categoryTypeDetailsLayout.getConstraints(0, 0));
			categoryTypeDetailsGroup.add(categoryTypeNameEditor, categoryTypeDetailsLayout.getConstraints(1, 0));
			categoryTypeDetailsGroup.add(shortNameLabel, categoryTypeDetailsLayout.getConstraints(0, 1));
			categoryTypeDetailsGroup.add(categoryTypeShortNameEditor, categoryTypeDetailsLayout.getConstraints(1, 1));

			categoryTypeDetailsPanel.setLayout(categoryTypeDetailsHolderLayout);
			categoryTypeDetailsPanel.add(categoryTypeDetailsGroup, UIBorderLayout.CENTER);

			categoryTypeSplit.add(categoryTypesListPanel, "FIRST_COMPONENT");
			categoryTypeSplit.add(categoryTypeDetailsPanel, "SECOND_COMPONENT");

			categoryTypePanel.setLayout(categoryTypeLayout);
			categoryTypePanel.add(categoryTypeSplit, UIBorderLayout.CENTER);

			categoriesListPanel.setLayout(categoriesListLayout);
			categoriesListPanel.add(categoriesTable, UIBorderLayout.CENTER);

			categoryDetailsPanel.setLayout(categoryDetailsHolderLayout);
			categoryDetailsPanel.add(categoryDetailsGroup, UIBorderLayout.CENTER);

			categorySplit.add(categoriesListPanel, "FIRST_COMPONENT");
			categorySplit.add(categoryDetailsPanel, "SECOND_COMPONENT");

			categoryPanel.setLayout(categoryPanelLayout);
			categoryPanel.add(categorySplit, UIBorderLayout.CENTER);

			languagesPanel.setLayout(languagesLayout);
			languagesPanel.add(languageSplit, UIBorderLayout.CENTER);

			originalTextPanel.setLayout(originalTextLayout);
			originalTextPanel.add(originalTextSplit, UIBorderLayout.CENTER);

			FilterEditor translationFilterEditor = new FilterEditor();
			translationFilterEditor.setDataRow(translatedTextBook);
			translationFilterEditor.setFullTextFilterColumnNames(new String[]
					{"ORTE_TEXT"});

			filterLayout= new UIFormLayout();		
			filterLayout.setMargins(0, 5, 10, 0);
			
			topPanel = new UIPanel(filterLayout);		 
			topPanel.add(new UILabel("Search"), filterLayout.getConstraints(0, 0));
			topPanel.add(translationFilterEditor, filterLayout.getConstraints(1, 0, -1, 0));
			
			translatedTextListPanel.setLayout(translatedTextListLayout);
			translatedTextListPanel.add(topPanel, UIBorderLayout.NORTH);
			translatedTextListPanel.add(translatedTextTable, UIBorderLayout.CENTER);

			translatedTextDetailsFormLayout.setMargins(10, 5, 0, 0);
			translatedTextDetailsGroup.setText("Details");
			translatedTextDetailsGroup.setLayout(translatedTextDetailsFormLayout);
			translatedTextDetailsGroup.setForeground(coreColor);
			translatedTextDetailsGroup.setFont(titleFont);
			translatedTextDetailsGroup.add(originalTextLabel,
					translatedTextDetailsFormLayout.getConstraints(0, 0));
			translatedTextDetailsGroup.add(translatedOriginalTextEditor,
					translatedTextDetailsFormLayout.getConstraints(1, 0, -1, 0));
			translatedTextDetailsGroup.add(originalLanguageLabel,
					translatedTextDetailsFormLayout.getConstraints(0, 1));
			translatedTextDetailsGroup.add(translatedLanguageEditor,
					translatedTextDetailsFormLayout.getConstraints(1, 1));
			translatedTextDetailsGroup.add(textLabel, translatedTextDetailsFormLayout
					.getConstraints(0, 2));
			translatedTextDetailsGroup.add(translatedTextEditor,
					translatedTextDetailsFormLayout.getConstraints(1, 2, -1, -1));

			translatedTextDetailsPanel.setLayout(translatedTextDetailsLayout);
			translatedTextDetailsPanel.add(translatedTextDetailsGroup, UIBorderLayout.CENTER);

			translatedTextSplit.add(translatedTextListPanel, "FIRST_COMPONENT");
			translatedTextSplit.add(translatedTextDetailsPanel, "SECOND_COMPONENT");

			translatedTextPanel.setLayout(translatedTextLayout);
			translatedTextPanel.add(translatedTextSplit, UIBorderLayout.CENTER);

			// Master-data tab order: Category, Category type, Translated text, Original text,
			// Languages.
			masterDataTabs.setFont(titleFont);
			masterDataTabs.add(categoryPanel, "Category");
			masterDataTabs.add(categoryTypePanel, "Category type");
			masterDataTabs.add(translatedTextPanel, "Translated text");
			masterDataTabs.add(originalTextPanel, "Original text");
			masterDataTabs.add(languagesPanel, "Languages");

			masterDataPanel.setLayout(masterDataLayout);
			masterDataPanel.add(masterDataTabs, UIBorderLayout.CENTER);

			// In both modes Solutions, Groups and Licenses take indexes 0 to 2; store-manager mode
			// adds Master data as index 3.
			mainTabs.add(solutionsPanel, "Solutions");
			mainTabs.add(groupsPanel, "Groups");
			mainTabs.add(licensesPanel, "Licenses");
			mainTabs.add(masterDataPanel, "Master data");
		}
		else
		{
			mainTabs.add(solutionsPanel, "Solutions");
			mainTabs.add(groupsPanel, "Groups");
			mainTabs.add(licensesPanel, "Licenses");
		}

		// The tab set fills the center of the screen's main layout.
		add(mainTabs, UIBorderLayout.CENTER);
	}

	@Override
	public boolean isModal()
	{
		// The screen is always opened modally.
		return true;
	}

	@Override
	public void onClose() throws Throwable
	{
		// On a normal close both data sources write back their pending changes; on cancel both
		// restore theirs, discarding the edits. Either way the application's doReload is queued
		// with invokeLater, so it runs after this call returns.
		if (!isCancel())
		{
			getDataSource().saveAllDataBooks();
			remoteDataSource.saveAllDataBooks();
		}
		else
		{
			getDataSource().restoreAllDataBooks();
			remoteDataSource.restoreAllDataBooks();
		}

		UIComponent.invokeLater(getApplication(), "doReload");
	}

	@Override
	public void save() throws Throwable
	{
		// Unless manual save and reload is active, the extra data source is saved first, then the
		// inherited save runs.
		if (!isManualSaveAndReload())
		{
			remoteDataSource.saveAllDataBooks();
		}

		super.save();
	}

	@Override
	public void reload() throws Throwable
	{
		// Unless manual save and reload is active, the extra data source reloads all its books
		// first, then the inherited reload runs.
		if (!isManualSaveAndReload())
		{
			remoteDataSource.reloadAllDataBooks();
		}

		super.reload();
	}

	/**
	 * Event handler for change of selected license.
	 * 
	 * @throws ModelException if any error occurs.
	 */
	public void doAfterLicensesRowSelected() throws ModelException
	{
		// getSelectedRow is -1 when no license is selected, which disables the upload button.
		uploadLicenseButton.setEnabled(licensesBook.getSelectedRow() >= 0);

		// Picks the tab by content: Groups (index 0) if the license has any groups, else Solutions
		// (index 1) if it has any solutions, else Groups. For example, 0 groups and 3 solutions
		// opens Solutions, and 2 groups with 5 solutions opens Groups.
		if (licenseGroupsBook.getRowCount() > 0)
		{
			licenseTabs.setSelectedIndex(0);
		}
		else if (licenseSolutionsBook.getRowCount() > 0)
		{
			licenseTabs.setSelectedIndex(1);
		}
		else
		{
			licenseTabs.setSelectedIndex(0);
		}
	}

	/**
	 * Event handler for change of selected solution version.
	 * 
	 * @throws ModelException if any error occurs.
	 */
	public void doAfterSolutionVersionRowSelected() throws ModelException
	{
		// A selected row is index 0 or higher; with no row every version button and the checkbox
		// are disabled.
		boolean selected = solutionVersionsBook.getSelectedRow() >= 0;

		uploadVersionButton.setEnabled(selected);
		// Download needs both a selected row and non-null DATA; a new version row without an
		// uploaded file keeps it disabled.
		downloadVersionButton.setEnabled(selected && solutionVersionsBook.getValue("DATA") != null);
		changeThumbnailButton.setEnabled(selected);
		clearThumbnailButton.setEnabled(selected);
		scalingCheckBox.setEnabled(selected);
	}

	/**
	 * Event handler for solution version data change.
	 * 
	 * @throws ModelException if any error occurs.
	 */
	public void doAfterSolutionVersionDataChanged() throws ModelException
	{
		// Runs on each DATA change, for example after processUploadSolutionVersion stores a file,
		// so the button follows the new value without reselecting the row.
		downloadVersionButton.setEnabled(solutionVersionsBook.getValue("DATA") != null);
	}

	/**
	 * Resets minimum version if minimum is null.
	 * 
	 * @throws ModelException if any error occurs.
	 */
	public void doAfterSolutionVersionMinChanged() throws ModelException
	{
		// Only emptying MIN has an effect here: APPVERSION_MIN is then cleared too, while a
		// non-null MIN leaves it as it is.
		if (solutionVersionsBook.getValue("MIN") == null)
		{
			solutionVersionsBook.setValue("APPVERSION_MIN", null);
		}
	}

	/**
	 * Resets maximum version if maximum is null.
	 * 
	 * @throws ModelException if any error occurs.
	 */
	public void doAfterSolutionVersionMaxChanged() throws ModelException
	{
		// Only emptying MAX has an effect here: APPVERSION_MAX is then cleared too, while a
		// non-null MAX leaves it as it is.
		if (solutionVersionsBook.getValue("MAX") == null)
		{
			solutionVersionsBook.setValue("APPVERSION_MAX", null);
		}
	}

	/**
	 * Called when user wants to upload license.
	 * 
	 * @throws Throwable if any error occurs.
	 */
	public void doUploadLicense() throws Throwable
	{
		// Asks the launcher for a file handle that is passed to processUploadLicense; a dropped
		// xml file reaches the same method.
		getApplication().getLauncher().getFileHandle(this, "processUploadLicense");
	}

	/**
	 * Called when user wants to upload solution version.
	 * 
	 * @throws Throwable if any error occurs.
	 */
	public void doUploadSolutionVersion() throws Throwable
	{
		// Asks the launcher for a file handle that is passed to processUploadSolutionVersion.
		getApplication().getLauncher().getFileHandle(this, "processUploadSolutionVersion");
	}

	/**
	 * Called when user wants to download a solution version.
	 * 
	 * @throws Throwable if any error occurs.
	 */
	public void doDownloadSolutionVersion() throws Throwable
	{
		// Null DATA shows an information message instead of saving. Otherwise the content is
		// turned into bytes by BinaryDataType.getContent and offered under the stored FILENAME.
		Object data = solutionVersionsBook.getValue("DATA");
		if (data == null)
		{
			showInformation(this, "No content available!");
		}
		else
		{
			IFileHandle fileHandle = new FileHandle(solutionVersionsBook.getValueAsString("FILENAME"), BinaryDataType.getContent(data));

			getApplication().getLauncher().saveFileHandle(fileHandle);
		}
	}       

	/**
	 * Processes the parsed license file for upload.
	 * 
	 * @param fileHandle handle to read the file.
	 * @throws Throwable if any error occurs.
	 */
	public void processUploadLicense(IFileHandle fileHandle) throws Throwable
	{
		try
		{
			// Reads the whole license XML and takes its /license/information node. It then writes
			// the full document again into a byte buffer with /license marked as encrypted.
			XmlWorker xmlWorker = new XmlWorker();
			XmlNode node = xmlWorker.read(fileHandle.getInputStream());
			XmlNode info = node.getNode("/license/information");
			xmlWorker.setEncrypted("/license", true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			xmlWorker.write(out, node);
			out.close();
			// The four columns are set in one call: LICENSE gets the rewritten bytes, XML the text
			// of the information node, and COMPANY and UUID the node's /company and /identifier
			// values.
			licensesBook.setValues(new String[]
					{"LICENSE", "XML", "COMPANY", "UUID"}, new Object[]
							{out.toByteArray(), info.toString(), info.getNodeValue("/company"), info.getNodeValue("/identifier")});
		}
		catch (Exception e)
		{
			// Any Exception while reading, rewriting or storing, including a missing information
			// node, ends in one generic error message; throwables that are not Exceptions
			// propagate.
			getApplication().showError(this, "Invalid license information!");
		}
	}

	/**
	 * Processes the parsed version file for upload.
	 * 
	 * @param fileHandle handle to read the file.
	 * @throws Throwable if any error occurs.
	 */
	public void processUploadSolutionVersion(IFileHandle fileHandle) throws Throwable
	{
		// The extension check ignores case, so Solution.ZIP is accepted; any other extension shows
		// an error and leaves the row unchanged.
		if ("zip".equalsIgnoreCase(FileUtil.getExtension(fileHandle.getFileName())))
		{
			// The limit is 100 * 1024 * 1024 = 104,857,600 bytes; a file of exactly that length
			// passes because the check is strictly greater.
			if (fileHandle.getLength() > 100 * 1024 * 1024)
			{
				getApplication().showError(this, "Solution file size is limited to 100 MB!");
			}
			else
			{		
				// The whole file is read into memory and stored with its name in one setValues
				// call; the DATA change then enables the download button through
				// doAfterSolutionVersionDataChanged.
				solutionVersionsBook.setValues(new String[]{"DATA", "FILENAME"}, new Object[]{FileUtil.getContent(fileHandle.getInputStream()), fileHandle.getFileName()});
			}
		}
		else
		{
			getApplication().showError(this, "Please use a valid (zip) solution file!");
		}
	}
	
	/**
	 * Change the thumbnail image of the solution version.
	 * 
	 * @throws Throwable if any error occurs.
	 */
	public void doChooseThumbnail() throws Throwable
	{
		// Asks the launcher for a file handle that is passed to processChooseThumbnail.
		getApplication().getLauncher().getFileHandle(this, "processChooseThumbnail");
	}

	/**
	 * Processes the parsed image file and sets it as thumbnail.
	 * 
	 * @param fileHandle handle to read the file.
	 * @throws Throwable if any error occurs.
	 */
	public void processChooseThumbnail(IFileHandle fileHandle) throws Throwable
	{
		// The name is lower-cased before the extension is taken, so photo.PNG gives png; a .jpeg
		// file gives jpeg and is rejected below.
		String sExt = FileUtil.getExtension(fileHandle.getFileName().toLowerCase());
		
		if (!"png".equals(sExt) && !"jpg".equals(sExt) && !"gif".equals(sExt))
		{
			// The IOException leaves the thumbnail unchanged and propagates to the caller with the
			// offending extension in its message.
			throw new IOException("Image format '" + sExt + "' not supported. Use 'png', 'jpg' or 'gif'!");			
		}
		
		if (scalingCheckBox.isSelected())
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// With scaling on, the image is rescaled to 80 by 80 and written again in its own
			// format, and the resulting byte array is stored.
			ImageUtil.createScaledImage(fileHandle.getInputStream(), 80, 80, true, bout, sExt);		
			bout.close();
			solutionVersionsBook.setValue("THUMBNAIL", bout.toByteArray());
		}
		else
		{
			// Without scaling, the input stream itself is passed to setValue, so the file keeps
			// its original size.
			solutionVersionsBook.setValue("THUMBNAIL", fileHandle.getInputStream());	
		}
	}

	/**
	 * Removes the thumbnail image of the solution version.
	 * 
	 * @throws ModelException if any error occurs.
	 */
	public void doRemoveThumbnail() throws ModelException
	{
		// Setting null clears the thumbnail, after which the viewer shows its placeholder image.
		solutionVersionsBook.setValue("THUMBNAIL", null);
	}

	/**
	 * Save and reloads data.
	 * 
	 * @throws Throwable if any error occurs.
	 */
	public void doSaveAndReload() throws Throwable
	{
		// Save comes first, so pending edits are written before reload replaces the rows with
		// stored data.
		save();
		reload();
	}

	/**
	 * Enables/disables the menu items.
	 */
	public void doConfigureSolutionsThumbnailPopup()
	{
		// Paste is enabled only after Copy has stored a value. Copying a version that has no
		// thumbnail stores null and so keeps Paste disabled.
		pasteThumbnailItem.setEnabled(copyThumbnailItem.getObject("value") != null);		
	}

	/**
	 * Copies the selected solution version thumbnail.
	 * 
	 * @throws Throwable if any error occurs.
	 */
	public void doCopySolutionsThumbnail() throws Throwable
	{
		// Copies the current version's thumbnail into the menu item, replacing any earlier copy;
		// selecting another version and choosing Paste puts it there.
		Object data = solutionVersionsBook.getValue("THUMBNAIL");
		
		copyThumbnailItem.putObject("value", data);
	}

	/**
	 * Pastes the image stored in the menu item to the thumbnail.
	 * 
	 * @throws Throwable if any error occurs.
	 */
	public void doPasteSolutionsThumbnail() throws Throwable
	{
		// Writes the copied value into the current version's THUMBNAIL; the popup handler keeps
		// this item disabled while nothing is stored.
		solutionVersionsBook.setValue("THUMBNAIL", copyThumbnailItem.getObject("value"));
	}
}
