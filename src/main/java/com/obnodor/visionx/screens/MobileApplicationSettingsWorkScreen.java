/*
 * Edits the mobile style and image mappings of the application selected in the wizard manager's
 * "applications" book. The constructor opens four remote data books tied to that book. It then
 * builds a Design tab and an Images tab whose editors, color selectors and spinners bind to those
 * books. The opacity spinners step their column in tenths between 0 and 1, and doValuesChanged
 * keeps the spinner buttons enabled to match. On close the books are either saved or restored
 * together, depending on whether the screen was cancelled.
 */
package com.obnodor.visionx.screens;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.ColorSelector;
import com.obnodor.visionx.components.ImageMapPanel;
import com.obnodor.visionx.components.ImageSelectorGroup;
import com.obnodor.visionx.components.VisionXWorkScreen;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.ColorChooserWizard;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingConstants;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IColor;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IFormLayout;

/**
 * Work screen that also receives the clicks of its three opacity spinners; doIncrease and
 * doDecrease treat the event's action command as the mobileStyleBook column to change.
 */
public class MobileApplicationSettingsWorkScreen extends VisionXWorkScreen implements ISpinnerListener
{
	/**
	 * Shown on the theme color icon whenever UIColor.createColor returns null for the THEME_COLOR
	 * value.
	 */
	private static final UIColor defaultThemeColor = new UIColor(0xff, 0xa6, 0x00);
	
	private WizardManager			wizardManager;
	private UIEditor				titleEditor = new UIEditor();
	private ImageMapPanel			imageMappingPanel;
	private ColorSelector			loginTopColorSelector;
	private ColorSelector			loginBottomColorSelector;
	private ImageSelectorGroup		logoSelector;
	private ImageSelectorGroup		backgroundSelector;
	private ImageSelectorGroup		topMenuImageSelector;
	private UILabel					titleLabel = new UILabel("Title");
	/**
	 * Detail books of the wizard's applications book; all four are opened in createDataBooks and
	 * are written back or restored together in onClose.
	 */
	private IDataBook				imageMappingAndroidBook;
	private IDataBook				imageMappingGeneralBook;
	private IDataBook				imageMappingIOSBook;
	private IDataBook				mobileStyleBook;
	private UIPanel					designPanel;
	private UIPanel					imagesPanel;
	private UIIcon					themeColorIcon = new UIIcon();
	private Spinner					menuOpacitySpinner;
	private Spinner					sideMenuOpacitySpinner;
	private Spinner					controlsOpacitySpinner;
	
	/**
	 * createDataBooks must run before buildUI, because the editors and selectors built there bind
	 * to mobileStyleBook and the image panel binds to imageMappingGeneralBook.
	 */
	public MobileApplicationSettingsWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Throwable
	{
		super(pApplication, pConnection, pParameter);

		wizardManager = getWizardManager();
		
		createDataBooks();
		
		buildUI();
	}
	
	@Override
	public void onClose() throws Throwable
	{
		// A confirmed close writes all pending rows of the image books but only the selected row
		// of mobileStyleBook, the row every control on the Design tab edits; a cancel reverts the
		// same rows.
		if (!isCancel())
		{
			imageMappingAndroidBook.saveAllRows();
			imageMappingGeneralBook.saveAllRows();
			imageMappingIOSBook.saveAllRows();
			mobileStyleBook.saveSelectedRow();
		}
		else
		{
			imageMappingAndroidBook.restoreAllRows();
			imageMappingGeneralBook.restoreAllRows();
			imageMappingIOSBook.restoreAllRows();
			mobileStyleBook.restoreSelectedRow();
		}
		
		super.onClose();
	}

	/**
	 * Builds designPanel: a title editor above a tabset with a General tab (modes, theme color,
	 * opacity, login colors, background) and a Browser tab (top and side menu colors). Everything
	 * is bound to mobileStyleBook, so that book must already be open and have a row.
	 */
	private void initDebugControls() throws ModelException
	{
		titleLabel = new UILabel("Title");

		titleEditor.setDataRow(mobileStyleBook);
		titleEditor.setColumnName("LOGIN_TITLE");
		
		logoSelector			 = new ImageSelectorGroup(wizardManager, "Logo", 80, mobileStyleBook, "LOGIN_LOGO", null);
		logoSelector.setGroupVisible(false);
		// The background selector takes both an image column and a color column, unlike the logo
		// and top menu selectors, which pass null for the color.
		backgroundSelector		 = new ImageSelectorGroup(wizardManager, "Application Background", 160, mobileStyleBook, "DESKTOP_ICON", "DESKTOP_COLOR");
		loginTopColorSelector 	 = new ColorSelector(wizardManager, mobileStyleBook, "LOGIN_TOPCOLOR");
		loginBottomColorSelector = new ColorSelector(wizardManager, mobileStyleBook, "LOGIN_BOTTOMCOLOR");
		
		topMenuImageSelector = new ImageSelectorGroup(wizardManager, null, 80, mobileStyleBook, "WEB_TOPMENU_IMAGE", null);
		topMenuImageSelector.setGroupVisible(false);
		
		UIEditor menuModeEditor = new UIEditor(mobileStyleBook, "MENU_MODE");
		UIEditor loginLayoutEditor = new UIEditor(mobileStyleBook, "LOGIN_LAYOUT");

		UIBorderLayout lBorderLayout = new UIBorderLayout();
		lBorderLayout.setMargins(1, 1, 1, 1);
		
		// The gray background shows through the 1-pixel border layout margins and frames the icon
		// inside the 26x26 panel.
		UIPanel themeColorIconPanel = new UIPanel(lBorderLayout);
		themeColorIconPanel.setBackground(UIColor.gray);
		themeColorIconPanel.setPreferredSize(26, 26);
		
		// The icon and the button below both call doChooseThemeColor, so clicking the color swatch
		// opens the same chooser as the button.
		themeColorIcon.eventMouseClicked().addListener(this, "doChooseThemeColor");
		VisionXUtil.setShowHandCursorOnMouseOver(themeColorIcon);
		themeColorIconPanel.add(themeColorIcon, BorderLayout.CENTER);
		
		final UIButton themeColorButton = new UIButton("Choose color...");
		themeColorButton.setBackground(null);
		themeColorButton.setMargins(1, 5, 1, 5);
		themeColorButton.setHorizontalAlignment(SwingConstants.CENTER);
		themeColorButton.setBorderOnMouseEntered(true);
		themeColorButton.setFocusable(false);
		themeColorButton.eventAction().addListener(this, "doChooseThemeColor");
		
		UIFormLayout lGeneralLayout = new UIFormLayout();
		lGeneralLayout.setMargins(0, 0, 10, 0);
		lGeneralLayout.setAnchorConfiguration("l3=40");
		
		UIPanel generalLayoutPanel = new UIPanel(lGeneralLayout);

		generalLayoutPanel.add(new UILabel("Login mode"), 			lGeneralLayout.getConstraints(0, 0));
		generalLayoutPanel.add(loginLayoutEditor,			 		lGeneralLayout.getConstraints(1, 0, 3, 0));

		generalLayoutPanel.add(new UILabel("Menu mode"), 			lGeneralLayout.getConstraints(0, 1));
		generalLayoutPanel.add(menuModeEditor, 						lGeneralLayout.getConstraints(1, 1, 3, 1));

		generalLayoutPanel.add(alignLabelTop(new UILabel("Theme color")), 	lGeneralLayout.getConstraints(0, 2));
		generalLayoutPanel.add(themeColorIconPanel, 				lGeneralLayout.getConstraints(1, 2));
		generalLayoutPanel.add(themeColorButton, 					lGeneralLayout.getConstraints(2, 2));

		// Each spinner is bound to one opacity column and reports its clicks back to this screen
		// as its ISpinnerListener.
		menuOpacitySpinner 		= new Spinner(mobileStyleBook, "OPACITY_MENU", this);
		sideMenuOpacitySpinner 	= new Spinner(mobileStyleBook, "OPACITY_SIDEMENU", this);
		controlsOpacitySpinner 	= new Spinner(mobileStyleBook, "OPACITY_CONTROLS", this);
		
		UIFormLayout opacityLayout = new UIFormLayout();
		opacityLayout.setAnchorConfiguration("r1=55,l2=15,r3=55,l4=15,r5=55");
		UIGroupPanel opacityPanel = new UIGroupPanel("Opacity");
		opacityPanel.setLayout(opacityLayout);
		opacityPanel.add(new UILabel("Menu"), 			 opacityLayout.getConstraints(0, 0));
		opacityPanel.add(menuOpacitySpinner, 			 opacityLayout.getConstraints(1, 0));
		opacityPanel.add(new UILabel("Fade-in menu"),  	 opacityLayout.getConstraints(2, 0));
		opacityPanel.add(sideMenuOpacitySpinner, 		 opacityLayout.getConstraints(3, 0));
		opacityPanel.add(new UILabel("Elements"), 		 opacityLayout.getConstraints(4, 0));
		opacityPanel.add(controlsOpacitySpinner,		 opacityLayout.getConstraints(5, 0));

		UIFormLayout loginColorsLayout = new UIFormLayout();
		loginColorsLayout.setAnchorConfiguration("l1=20");
		
		UIEditor loginInverseColorEditor = new UIEditor(mobileStyleBook, "LOGIN_INVERSECOLOR");
		loginInverseColorEditor.setHorizontalAlignment(SwingConstants.CENTER);
		
		UIEditor loginColorGradientEditor = new UIEditor(mobileStyleBook, "LOGIN_COLORGRADIENT");
		loginColorGradientEditor.setHorizontalAlignment(SwingConstants.CENTER);
		

		UIGroupPanel loginColorsPanel = new UIGroupPanel("Login");
		loginColorsPanel.setLayout(loginColorsLayout);
		// The logo spans rows 0 to 4 of column 0, so the Top and Bottom color rows and the two
		// checkbox editors stack beside it in columns 1 and 2.
		loginColorsPanel.add(logoSelector, 						loginColorsLayout.getConstraints(0, 0, 0, 4));

		loginColorsPanel.add(alignLabelTop(new UILabel("Top")), loginColorsLayout.getConstraints(1, 0));
		loginColorsPanel.add(loginTopColorSelector, 			loginColorsLayout.getConstraints(2, 0));

		loginColorsPanel.add(alignLabelTop(new UILabel("Bottom")), loginColorsLayout.getConstraints(1, 1));
		loginColorsPanel.add(loginBottomColorSelector, 			   loginColorsLayout.getConstraints(2, 1));
		
		loginColorsPanel.add(loginInverseColorEditor,  loginColorsLayout.getConstraints(2, 2, 2, 2));
		loginColorsPanel.add(loginColorGradientEditor, loginColorsLayout.getConstraints(2, 3, 2, 3));
		
		UIFormLayout generalLayout = new UIFormLayout();

		UIScrollPanel generalPanel = new UIScrollPanel(generalLayout);
		// An end column of -1 stretches each section to the right edge of the scroll panel, and
		// the sections stack in rows 0 to 3.
		generalPanel.add(generalLayoutPanel, generalLayout.getConstraints(0, 0, -1, 0));
		generalPanel.add(opacityPanel, generalLayout.getConstraints(0, 1, -1, 1));
		generalPanel.add(loginColorsPanel, generalLayout.getConstraints(0, 2, -1, 2));
		generalPanel.add(backgroundSelector, generalLayout.getConstraints(0, 3, -1, 3));
		
		// browser panel

		ColorSelector webTopMenuColorSelector = new ColorSelector(wizardManager, mobileStyleBook, "WEB_TOPMENU_COLOR");
		webTopMenuColorSelector.setButtonText("Choose color...");

		ColorSelector webTopMenuIconColorSelector = new ColorSelector(wizardManager, mobileStyleBook, "WEB_TOPMENU_ICONCOLOR");
		webTopMenuIconColorSelector.setButtonText("Choose color...");
		
		ColorSelector webSideMenuColorSelector = new ColorSelector(wizardManager, mobileStyleBook, "WEB_SIDEMENU_COLOR");
		webSideMenuColorSelector.setButtonText("Choose color...");

		ColorSelector webSideMenuGroupColorSelector = new ColorSelector(wizardManager, mobileStyleBook, "WEB_SIDEMENU_GROUPCOLOR");
		webSideMenuGroupColorSelector.setButtonText("Choose color...");

		ColorSelector webSideMenuTextColorSelector = new ColorSelector(wizardManager, mobileStyleBook, "WEB_SIDEMENU_TEXTCOLOR");
		webSideMenuTextColorSelector.setButtonText("Choose color...");
		
		ColorSelector webSideMenuSelectionColorSelector = new ColorSelector(wizardManager, mobileStyleBook, "WEB_SIDEMENU_SELECTIONCOLOR");
		webSideMenuSelectionColorSelector.setButtonText("Choose color...");
		
		UIFormLayout topMenuLayout = new UIFormLayout();
		topMenuLayout.setVerticalGap(8);
		UIGroupPanel topMenuPanel = new UIGroupPanel(topMenuLayout, "Top menu");
		topMenuPanel.add(alignLabelTop(new UILabel("Background")), topMenuLayout.getConstraints(0, 0));
		topMenuPanel.add(webTopMenuColorSelector, topMenuLayout.getConstraints(1, 0));
		topMenuPanel.add(alignLabelTop(new UILabel("Bars")), topMenuLayout.getConstraints(0, 1));
		topMenuPanel.add(webTopMenuIconColorSelector, topMenuLayout.getConstraints(1, 1));
		topMenuPanel.add(new UILabel("Image"), topMenuLayout.getConstraints(0, 2));
		topMenuPanel.add(topMenuImageSelector, topMenuLayout.getConstraints(1, 2, -1, 2));
		
		UIFormLayout sideMenuLayout = new UIFormLayout();
		sideMenuLayout.setVerticalGap(8);
		UIGroupPanel sideMenuPanel = new UIGroupPanel(sideMenuLayout, "Side menu");
		
		sideMenuPanel.add(alignLabelTop(new UILabel("Background")), sideMenuLayout.getConstraints(0, 0));
		sideMenuPanel.add(webSideMenuColorSelector, sideMenuLayout.getConstraints(1, 0));
		sideMenuPanel.add(alignLabelTop(new UILabel("Group")), sideMenuLayout.getConstraints(0, 1));
		sideMenuPanel.add(webSideMenuGroupColorSelector, sideMenuLayout.getConstraints(1, 1));
		sideMenuPanel.add(alignLabelTop(new UILabel("Text")), sideMenuLayout.getConstraints(0, 2));
		sideMenuPanel.add(webSideMenuTextColorSelector, sideMenuLayout.getConstraints(1, 2, -1, 2));
		sideMenuPanel.add(alignLabelTop(new UILabel("Selection")), sideMenuLayout.getConstraints(0, 3));
		sideMenuPanel.add(webSideMenuSelectionColorSelector, sideMenuLayout.getConstraints(1, 3, -1, 3));
		
		UIFormLayout browserMenuLayout = new UIFormLayout();
		browserMenuLayout.setMargins(15, 0, 0, 0);
		
		UIScrollPanel browserPanel = new UIScrollPanel(browserMenuLayout);
		// An invisible 5-pixel label, centered horizontally, splits the Browser tab. The top menu
		// group fills from the left margin to the label's left edge, and the side menu group fills
		// from its right edge to the right margin. Both groups share the label's top and bottom
		// anchors.
		IFormLayout.IConstraints browserMenuAnchor = browserMenuLayout.getHCenterConstraints(0, 0, -1, 0);
		UILabel browserMiddleLabel = new UILabel();
		browserMiddleLabel.setPreferredSize(5, 0);
		browserPanel.add(browserMiddleLabel, browserMenuAnchor);
		browserPanel.add(topMenuPanel, 
						 browserMenuLayout.getConstraints(browserMenuAnchor.getTopAnchor(), 
						 								  browserMenuLayout.createAnchor(browserMenuLayout.getLeftMarginAnchor(), 0),
						 								  browserMenuAnchor.getBottomAnchor(),
						 								  browserMenuLayout.createAnchor(browserMenuAnchor.getLeftAnchor(), 0)));
		browserPanel.add(sideMenuPanel, 
						 browserMenuLayout.getConstraints(browserMenuAnchor.getTopAnchor(), 
								  						  browserMenuLayout.createAnchor(browserMenuAnchor.getRightAnchor(), 0),
								  						  browserMenuAnchor.getBottomAnchor(),
								  						  browserMenuLayout.createAnchor(browserMenuLayout.getRightMarginAnchor(), 0)));
		
		UITabsetPanel settingsTabsetPanel = new UITabsetPanel();
		settingsTabsetPanel.add(generalPanel, "General");
		settingsTabsetPanel.add(browserPanel, "Browser");
		
		UIFormLayout lDesignLayout = new UIFormLayout();
		lDesignLayout.setMargins(10, 10, 0, 10);
		lDesignLayout.setAnchorConfiguration("t1=15");
		designPanel = new UIPanel(lDesignLayout);

		designPanel.add(titleLabel, lDesignLayout.getConstraints(0, 0));
		designPanel.add(titleEditor, lDesignLayout.getConstraints(1, 0, -1, 0));
		
		// The tabset spans all columns and runs from row 1 to the bottom edge, below the title
		// row.
		designPanel.add(settingsTabsetPanel, lDesignLayout.getConstraints(0, 1, -1, -1));
	}
	
	/**
	 * Attaches imageMappingGeneralBook to the image map panel under the "<All>" entry, with
	 * RESOURCENAME, MAPPING and FILENAME as its columns, and fills imagesPanel with that panel.
	 */
	private void createImagesTab() throws ModelException
	{
		imageMappingPanel = new ImageMapPanel(wizardManager);
		imageMappingPanel.addMapping("<All>", imageMappingGeneralBook, "RESOURCENAME", "MAPPING", "FILENAME");
		
		UIFormLayout lImagesLayout = new UIFormLayout();
		imagesPanel = new UIPanel();
		imagesPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		imagesPanel.setLayout(lImagesLayout);
		
		imagesPanel.add(imageMappingPanel, 		 lImagesLayout.getConstraints(0, 0, -1, -1));
		
	}
	
	private void createDataBooks() throws ModelException
	{
		// One master reference links each book's APPL_ID to ID of the wizard's applications book,
		// so all four books load and save rows for the application selected there.
		ReferenceDefinition lMasterReference = new ReferenceDefinition(new String[] { "APPL_ID" }, wizardManager.getDataBook("applications"), new String[] { "ID" });
		
		imageMappingAndroidBook = new RemoteDataBook();
		imageMappingAndroidBook.setMasterReference(lMasterReference);
		imageMappingAndroidBook.setDataSource(getDataSource());
		imageMappingAndroidBook.setName("imageMappingAndroid");
		// DATASOURCE isolation defers write-back until an explicit save, which lets onClose choose
		// between saving and restoring the rows.
		imageMappingAndroidBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		imageMappingAndroidBook.open();

		imageMappingGeneralBook = new RemoteDataBook();
		imageMappingGeneralBook.setMasterReference(lMasterReference);
		imageMappingGeneralBook.setDataSource(getDataSource());
		imageMappingGeneralBook.setName("imageMappingGeneral");
		imageMappingGeneralBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		imageMappingGeneralBook.open();
		
		imageMappingIOSBook = new RemoteDataBook();
		imageMappingIOSBook.setMasterReference(lMasterReference);
		imageMappingIOSBook.setDataSource(getDataSource());
		imageMappingIOSBook.setName("imageMappingIOS");
		imageMappingIOSBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		imageMappingIOSBook.open();
		
		mobileStyleBook = new RemoteDataBook();
		mobileStyleBook.setMasterReference(lMasterReference);
		mobileStyleBook.setDataSource(getDataSource());
		mobileStyleBook.setName("mobileStyle");
		mobileStyleBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		mobileStyleBook.open();
		
		// An application without a style row gets an empty inserted row, so the Design tab editors
		// have a selected row to edit; that row is stored only if onClose saves.
		if (mobileStyleBook.getRowCount() == 0)
		{
			mobileStyleBook.insert(false);
		}
		
		ProjX app = getApplication();
		
		// The display names are matched to the column's allowed values by position, so their order
		// must follow the order of those values: six names for MENU_MODE and two for LOGIN_LAYOUT.
		UIEnumCellEditor menuModeCellEditor = new UIEnumCellEditor(mobileStyleBook.getRowDefinition().getColumnDefinition("MENU_MODE").getAllowedValues(), 
				new String[] {app.translate("List"), app.translate("Grid"), app.translate("Grid with groups"), app.translate("Overlay"), app.translate("Carousel"), app.translate("Tabset")});
		
		UIEnumCellEditor loginLayoutCellEditor = new UIEnumCellEditor(mobileStyleBook.getRowDefinition().getColumnDefinition("LOGIN_LAYOUT").getAllowedValues(), 
				new String[] {app.translate("Default"), app.translate("Modern")});

		mobileStyleBook.getRowDefinition().getColumnDefinition("MENU_MODE").getDataType().setCellEditor(menuModeCellEditor);
		mobileStyleBook.getRowDefinition().getColumnDefinition("LOGIN_LAYOUT").getDataType().setCellEditor(loginLayoutCellEditor);
		
		mobileStyleBook.getRowDefinition().getColumnDefinition("LOGIN_INVERSECOLOR").setLabel("Show colors swapped");
		mobileStyleBook.getRowDefinition().getColumnDefinition("LOGIN_COLORGRADIENT").setLabel("Color gradient");
		
		mobileStyleBook.getRowDefinition().getColumnDefinition("LOGIN_INVERSECOLOR").getDataType().setCellEditor(ProjXUtil.TRUEFALSE_CHECKBOX);
		mobileStyleBook.getRowDefinition().getColumnDefinition("LOGIN_COLORGRADIENT").getDataType().setCellEditor(ProjXUtil.TRUEFALSE_CHECKBOX);
		
		// The listener is registered after the possible insert above. Its handler uses the spinner
		// fields, which are set only later when buildUI runs initDebugControls.
		mobileStyleBook.eventValuesChanged().addListener(this, "doValuesChanged");
	}
	
	/**
	 * Both panel builders run first because the tabset adds designPanel and imagesPanel. The icon
	 * and spinner updates run last, once those controls exist, so they match the loaded row.
	 */
	private void buildUI() throws ModelException
	{
		initDebugControls();

		createImagesTab();
		
		UITabsetPanel resourcesTabs = new UITabsetPanel();
		resourcesTabs.setBackground(VisionXUtil.COLOR_PANELGRAY);
		resourcesTabs.add(designPanel, "Design");
		resourcesTabs.add(imagesPanel, "Images");
		
		setLayout(new UIBorderLayout());
		add(resourcesTabs, BorderLayout.CENTER);
		
		setPreferredSize(780, 760);
		
		updateThemeColorIcon();
		updateOpacitySpinners();
	}

	/**
	 * Steps the column named by the action command up by one tenth, treating null as 0. The value
	 * is scaled by 10, incremented, truncated by intValue and divided by 10 again: "0.5" gives
	 * 6.0, then 6, then 0.6. A result above 1 is dropped, so "1.0", which would give 1.1, stays
	 * unchanged.
	 */
	@Override
	public void doIncrease(UIActionEvent pEvent) throws Exception
	{
		String action = pEvent.getActionCommand();
		
		try
		{
			Object value = mobileStyleBook.getValue(action);
			
			BigDecimal decimalVal = null;
			
			if (value == null)
			{
				decimalVal = BigDecimal.valueOf(0);
			}
			else
			{
				// The stored value is cast to String and parsed, so a non-String or non-numeric
				// value throws and ends in the catch below.
				decimalVal = new BigDecimal((String)value);
				
			}
			
			BigDecimal increaseBy = BigDecimal.valueOf(decimalVal.floatValue()*10 + 1);
			BigDecimal result = BigDecimal.valueOf(increaseBy.intValue() / 10.0);
			
			if (result.floatValue() <= 1)
			{
				mobileStyleBook.setValue(action, result);
			}
		}
		catch (Exception e)
		{
			// On any failure the stack trace is printed and the column keeps its value.
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of doIncrease, one tenth downwards: "0.3" gives 2.0, then 2, then 0.2. A null value
	 * gives -0.1, which fails the check below, so an empty column stays empty. Any exception is
	 * swallowed without output.
	 */
	@Override
	public void doDecrease(UIActionEvent pEvent) throws Exception
	{
		String action = pEvent.getActionCommand();
		
		try
		{
			Object value = mobileStyleBook.getValue(action);
			
			BigDecimal decimalVal = null;
			
			if (value == null)
			{
				decimalVal = BigDecimal.valueOf(0);
			}
			else
			{
				decimalVal = new BigDecimal((String)value);
				
			}
			
			BigDecimal increaseBy = BigDecimal.valueOf(decimalVal.floatValue()*10 - 1);
			BigDecimal result = BigDecimal.valueOf(increaseBy.intValue() / 10.0);
			
			if (result.floatValue() >= 0)
			{
				mobileStyleBook.setValue(action, result);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Paints the icon with the color parsed from THEME_COLOR and falls back to defaultThemeColor
	 * when createColor returns null; a ModelException from reading the row is only logged.
	 */
	private void updateThemeColorIcon()
	{
		try
		{
			UIColor themeColor = UIColor.createColor(mobileStyleBook.getValueAsString("THEME_COLOR"));
			
			if (themeColor != null)
			{
				themeColorIcon.setBackground(themeColor);
			}
			else
			{
				themeColorIcon.setBackground(defaultThemeColor);
			}
		}
		catch (ModelException e)
		{
			debug(e);
		}
	}

	/**
	 * Seeds the color chooser wizard with the icon's current color and lets doStoreThemeColor pick
	 * up the result once the wizard frame closes.
	 */
	public void doChooseThemeColor() throws Throwable
	{
		Map<String, Object> startupValues = new HashMap<String, Object>();
		startupValues.put("COLORCHOOSER_COLOR", themeColorIcon.getBackground());
		
		WizardFrame wizardFrame = wizardManager.showWizard(ColorChooserWizard.class, startupValues);
		wizardFrame.setIgnoreRestoreOnClose(true);
		
		// The listener is added to each newly opened frame, so the chosen color is read only after
		// that chooser window has closed.
		wizardFrame.eventWizardFrameClosed().addListener(this, "doStoreThemeColor");
	}
	
	/**
	 * Writes the chosen color into THEME_COLOR as a hex string and leaves the column as it is when
	 * the wizard data holds no color. The icon is refreshed in both cases, so it reflects the
	 * stored value.
	 */
	public void doStoreThemeColor() throws Exception
	{
		IColor color = (IColor)wizardManager.getWizardData("COLORCHOOSER_COLOR");
		
		if (color != null)
		{
			mobileStyleBook.setValue("THEME_COLOR", UIColor.toHex(color));
		}
		
		updateThemeColorIcon();
	}

	/**
	 * Handles every value change in mobileStyleBook, whether from the spinners or from other
	 * editors, and refreshes only the spinner whose column changed.
	 */
	public void doValuesChanged(DataRowEvent event) throws ModelException
	{
		if (event.isChangedColumnName("OPACITY_MENU"))
		{
			updateSpinnerButtons(menuOpacitySpinner, mobileStyleBook.getValueAsString("OPACITY_MENU"));
		}
		
		if (event.isChangedColumnName("OPACITY_SIDEMENU"))
		{
			updateSpinnerButtons(sideMenuOpacitySpinner, mobileStyleBook.getValueAsString("OPACITY_SIDEMENU"));
		}
		
		if (event.isChangedColumnName("OPACITY_CONTROLS"))
		{
			updateSpinnerButtons(controlsOpacitySpinner, mobileStyleBook.getValueAsString("OPACITY_CONTROLS"));
		}
	}
	
	/**
	 * Sets the buttons of all three spinners from the loaded row; buildUI calls it once at the
	 * end.
	 */
	private void updateOpacitySpinners() throws ModelException
	{
		updateSpinnerButtons(menuOpacitySpinner, mobileStyleBook.getValueAsString("OPACITY_MENU"));
		updateSpinnerButtons(sideMenuOpacitySpinner, mobileStyleBook.getValueAsString("OPACITY_SIDEMENU"));
		updateSpinnerButtons(controlsOpacitySpinner, mobileStyleBook.getValueAsString("OPACITY_CONTROLS"));
	}
	
	/**
	 * Enables increase below 1 and decrease above 0, treating null as 0. For example, "1.0"
	 * disables increase, and "0" or null disables decrease, matching the limits that doIncrease
	 * and doDecrease enforce.
	 */
	private void updateSpinnerButtons(Spinner spinner, String value)
	{
		BigDecimal valueD;
		
		if (value == null)
		{
			valueD = BigDecimal.valueOf(0);
		}
		else
		{
			valueD = new BigDecimal(value);
		}
		
		spinner.getIncreaseButton().setEnabled(valueD.floatValue() < 1);
		spinner.getDecreaseButton().setEnabled(valueD.floatValue() > 0);
	}
	
	/**
	 * Returns the same label so it can be top-aligned inline inside an add call; it is used for
	 * the captions next to the color and image selectors.
	 */
	private ILabel alignLabelTop(ILabel pLabel)
	{
		pLabel.setVerticalAlignment(SwingConstants.TOP);
		return pLabel;
	}
}
