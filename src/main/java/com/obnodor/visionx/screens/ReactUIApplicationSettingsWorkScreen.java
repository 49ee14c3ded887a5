package com.obnodor.visionx.screens;

import com.obnodor.apps.components.ExternalEditor;
import com.obnodor.apps.components.ExternalEditor.TextEditorComponent;
import com.obnodor.rad.application.ClientException;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.ui.swing.impl.SwingImage;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.ImageMapPanel;
import com.obnodor.visionx.components.SyntaxTextArea;
import com.obnodor.visionx.components.VisionXWorkScreen;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.menu.UIMenu;
import jvx.rad.genui.menu.UIMenuBar;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.event.UITabsetEvent;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.util.ExceptionHandler;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.formats.ico.IcoImageParser;
import org.fife.rsta.ac.css.CssCompletionProvider;
import org.fife.rsta.ui.CollapsibleSectionPanel;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.FindToolBar;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.ReplaceToolBar;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

/**
 * Application settings for React UI (web next generation) applications.
 * 
 * @see VisionXWorkScreen
 */
public class ReactUIApplicationSettingsWorkScreen extends VisionXWorkScreen implements SearchListener
{
	/** FindDialog. */
	FindDialog findDialog;

	/** ReplaceDialog. */
	ReplaceDialog replaceDialog;
	
	/** Toolbar for FindDialog. */
	private FindToolBar findToolBar;
	
	/** Toolbar for ReplaceDialog. */
	private ReplaceToolBar replaceToolBar;
	
	/** WizardManager. */
	private WizardManager wizardManager;
	
	/** DataBook for image mapping. */
	private IDataBook imageMappingBook;
	
	/** DataBook for web settings. */
	private IDataBook webSettingsBook;
	
	/** The ImageMapPanel. */
	private ImageMapPanel imageMapPanel;
	
	/** The design settings. */
	private UIPanel designPanel;
	
	/** The image settings. */
	private UIPanel imagesPanel;
	
	/** The layout mode editor. */
	private UIEditor modeEditor;

	/** The preserve UI editor. */
	private UIEditor preserveUiEditor;
	
	/** The theme editor. */
	private UIEditor themeEditor;
	
	/** The color scheme editor. */
	private UIEditor colorSchemeEditor;
	
	/** The responsive UI mode editor. */
	private UIEditor responsiveModeEditor;
	
	/** The responsive mini editor. */
	private UIEditor responsiveMiniEditor;
	
	/** The responsive small editor. */
	private UIEditor responsiveSmallEditor;
	
	/** The CSS text area. */
	RSyntaxTextArea cssTextArea;
	
	/** Scroll pane for the CSS text area. */
	private RTextScrollPane cssScrollPane;
	
	/** Label with mini width text. */
	private UILabel miniWidthLabel;
	
	/** Label with mini unit text. */
	private UILabel miniUnitLabel;
	
	/** Label with small width text. */
	private UILabel smallWidthLabel;
	
	/** Label with small unit text. */
	private UILabel smallUnitLabel;

	/** Button for apply. */
	private UIButton applyButton;
	
	/** Icon for favicon. */
	private UIIcon faviconIcon = new UIIcon();

	/**
	 * Creates a new instance of <code>ReactUIApplicationSettingsWorkScreen</code>.
	 * 
	 * @param pApplication the <code>IWorkScreenApplication</code>
	 * @param pConnection the <code>AbstractConnection</code>
	 * @param pParameter the parameter for this work screen
	 * @throws Throwable if an exception occurs
	 */
	public ReactUIApplicationSettingsWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Throwable
	{
		super(pApplication, pConnection, pParameter);

		wizardManager = getWizardManager();
		
		// The books must exist before initUi, because the editors and the check for CSS read from
		// webSettingsBook.
		initDebugControls();
		initUi();
	}
	
	/**
	 * Fired when an action must take place based on the event.
	 * 
	 * @param pEvent The search event.
	 */
	public void searchEvent(SearchEvent pEvent)
	{
		SearchEvent.Type		type 		= pEvent.getType();
		SearchContext 			context 	= pEvent.getSearchContext();
		SearchResult 			result		= null;

		switch (type)
		{
			// Any other event type, such as a mark-all request, only highlights all matches
			// without moving the caret.
			default :
				SearchEngine.markAll(cssTextArea, context);
				break; 
			
			case FIND :
				result = SearchEngine.find(cssTextArea, context);
				if (!result.wasFound())
				{
					UIManager.getLookAndFeel().provideErrorFeedback(cssTextArea);
				}
				break;
				
			case REPLACE :
				result = SearchEngine.replace(cssTextArea, context);
				if (!result.wasFound())
				{
					UIManager.getLookAndFeel().provideErrorFeedback(cssTextArea);
				}
				break;
			
			case REPLACE_ALL :
				result = SearchEngine.replaceAll(cssTextArea, context);

				// The message dialog has no parent, so it is centered on the screen rather than on
				// the launcher.
				JOptionPane.showMessageDialog(null, result.getCount() + " occurrences replaced.");
				break;
		}
	}
	
	/**
	 * Gets the selected text of the CSS text area.
	 * 
	 * @return The selected text.
	 */
	public String getSelectedText()
	{
		return cssTextArea.getSelectedText();
	}
	
	@Override
	public void onLoad() throws Throwable
	{
		super.onLoad();
		
		getApplication().getLauncher().eventWindowActivated().addListener(this, "doLauncherActivated");
	}
	
	@Override
	public void onClose() throws Throwable
	{
		// On finish both books are saved; on cancel unsaved changes are rolled back. Only the
		// selected settings row is affected, which is the single row set up in initDebugControls.
		if (!isCancel())
		{
			// Write changes to images mapping table
			imageMappingBook.saveAllRows();
			webSettingsBook.saveSelectedRow();
		}
		else
		{
			imageMappingBook.restoreAllRows();
			webSettingsBook.restoreSelectedRow();
		}
		
		super.onClose();
		
		// The listener is removed after super.onClose, so an external CSS check can still run
		// while closing.
		getApplication().getLauncher().eventWindowActivated().removeListener(this);
	}
	
	/**
	 * Creates the databooks.
	 *
	 * @throws Exception if databooks cannot be create
	 */
	private void initDebugControls() throws Exception
	{
		IDataBook applications = wizardManager.getDataBook("applications");

		ReferenceDefinition refDef = new ReferenceDefinition(new String[] {"APPL_ID"}, applications, new String[] {"ID"});
		
		imageMappingBook = new RemoteDataBook();
		// Both books hang on the selected row of the applications book via APPL_ID -> ID, so they
		// only show data of the application currently selected there.
		imageMappingBook.setMasterReference(refDef);
		imageMappingBook.setDataSource(getDataSource());
		imageMappingBook.setName("imageMapping");
		// Both books write back with DATASOURCE isolation, so changes are kept until saveAllRows
		// or saveSelectedRow in onClose or an explicit save, and cancelling can still restore
		// them.
		imageMappingBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		imageMappingBook.open();
		
		webSettingsBook = new RemoteDataBook();
		webSettingsBook.setDataSource(getDataSource());
		webSettingsBook.setMasterReference(refDef);
		webSettingsBook.setName("webSettings");
		webSettingsBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);

		// FAVICON_IMAGE is added as a client-only column before open(), because the row definition
		// can no longer be extended once the book is opened.
		webSettingsBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("FAVICON_IMAGE", new ObjectDataType()));
		
		webSettingsBook.open();
		
		// client mode
        UIEnumCellEditor enumEditor = new UIEnumCellEditor(webSettingsBook.getRowDefinition().getColumnDefinition("MODE").getAllowedValues(), 
                                                           new String[] {getApplication().translate("Standard"), getApplication().translate("Corporation")});
        webSettingsBook.getRowDefinition().getColumnDefinition("MODE").getDataType().setCellEditor(enumEditor);

        // theme
        enumEditor = new UIEnumCellEditor(webSettingsBook.getRowDefinition().getColumnDefinition("THEME").getAllowedValues(), 
                                          new String[] {getApplication().translate("Basti"), 
		                                                getApplication().translate("Basti (small)"), 
		                                                getApplication().translate("Mobile"), 
		                                                getApplication().translate("Custom")});

        webSettingsBook.getRowDefinition().getColumnDefinition("THEME").getDataType().setCellEditor(enumEditor);
        ((StringDataType)webSettingsBook.getRowDefinition().getColumnDefinition("THEME").getDataType()).setTranslator(this);
        
        // color scheme
        enumEditor = new UIEnumCellEditor(webSettingsBook.getRowDefinition().getColumnDefinition("COLORSCHEME").getAllowedValues(), 
                                          new String[] {getApplication().translate("Standard"), 
		                                                getApplication().translate("Dark"), 
		                                                getApplication().translate("Blue"), 
		                                                getApplication().translate("Orange")});

        webSettingsBook.getRowDefinition().getColumnDefinition("COLORSCHEME").getDataType().setCellEditor(enumEditor);
        ((StringDataType)webSettingsBook.getRowDefinition().getColumnDefinition("COLORSCHEME").getDataType()).setTranslator(this);

		// CSS is not auto trimmed
		((StringDataType)webSettingsBook.getRowDefinition().getColumnDefinition("CSS").getDataType()).setAutoTrimEnd(false);
		
		// Guarantees exactly one selected row: an application without stored settings gets a fresh
		// row, otherwise the first row is used. All editors and getValue calls below rely on this
		// selection.
		if (webSettingsBook.getRowCount() == 0)
		{
			// Inserting instead of waiting for the user means onClose has a row to save or restore
			// even when nothing is edited.
			webSettingsBook.insert(false);
		}
		else
		{
			webSettingsBook.setSelectedRow(0);
		}

		// update responsive fields and picture
		webSettingsBook.eventValuesChanged().addListener(this, "doValueChanged");
		webSettingsBook.eventAfterUpdated().addListener(this, "updateFavicon");
		
		updateFavicon();
	}

	/**
	 * Creates the UI.
	 * 
	 * @throws ModelException if anything with the databook goes wrong
	 */
	private void initUi() throws ModelException
	{
		setTitle("Web (next generation) Application Settings");

		UILabel faviconLabel = new UILabel("Favicon");
		faviconLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

		modeEditor = new UIEditor(webSettingsBook, "MODE");
		preserveUiEditor = new UIEditor(webSettingsBook, "PRESERVE_UI");
		themeEditor = new UIEditor(webSettingsBook, "THEME");
		colorSchemeEditor = new UIEditor(webSettingsBook, "COLORSCHEME");
		responsiveModeEditor = new UIEditor(webSettingsBook, "RESPONSIVEMODE");
		responsiveMiniEditor = new UIEditor(webSettingsBook, "RESPONSIVE_MINI");
		responsiveSmallEditor = new UIEditor(webSettingsBook, "RESPONSIVE_SMALL");
		
		UIFormLayout faviconLayout = new UIFormLayout();
		faviconLayout.setHorizontalGap(15);
		faviconLayout.setMargins(0, 0, 0, 0);
		
		UIPanel faviconPanel = new UIPanel(faviconLayout);
		faviconPanel.setBackground(null);
		
		UIButton faviconChangeButton = new UIButton();
		faviconChangeButton.setMargins(2, 1, 1, 1); 
		faviconChangeButton.setToolTipText("Change icon");
		faviconChangeButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/edit.png"));
		faviconChangeButton.setFocusable(false);
		faviconChangeButton.setBackground(null);
		faviconChangeButton.setBorderOnMouseEntered(true);
		faviconChangeButton.eventAction().addListener(this, "doChooseFavicon");

		UIButton faviconDeleteButton = new UIButton();
		faviconDeleteButton.setMargins(2, 1, 1, 1); 
		faviconDeleteButton.setToolTipText("Reset");
		faviconDeleteButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
		faviconDeleteButton.setFocusable(false);
		faviconDeleteButton.setBackground(null);
		faviconDeleteButton.setBorderOnMouseEntered(true);
		faviconDeleteButton.eventAction().addListener(this, "doResetFavicon");
		
		UIButton useAsFrameIcon = new UIButton("Use as Application icon");
		IInsets buttonInset = useAsFrameIcon.getMargins();
		useAsFrameIcon.setMargins(buttonInset.getTop(), 5, buttonInset.getBottom(), 5);
		useAsFrameIcon.setFocusable(false);
		useAsFrameIcon.eventAction().addListener(this, "doSetFrameIcon");
		
		faviconIcon.setMinimumSize(48, 48);
		faviconIcon.setMaximumSize(96, 96);
		faviconIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		faviconIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		
		faviconPanel.setMinimumSize(42, 42);
		
		faviconPanel.add(faviconIcon, faviconLayout.getConstraints(0, 0, 0, -2));
		faviconPanel.add(faviconChangeButton, faviconLayout.getTopAlignedConstraints(1, 0));
		faviconPanel.add(faviconDeleteButton, faviconLayout.getBottomAlignedConstraints(1, -2));

		// The vertical gap is raised only while adding the button row and then set back; the
		// layout applies it to the row being added.
		faviconLayout.setVerticalGap(12);
		faviconPanel.add(useAsFrameIcon, faviconLayout.getLeftAlignedConstraints(0, -1));
		faviconLayout.setVerticalGap(5);
		
		UIFormLayout responsiveLayout = new UIFormLayout();
		responsiveLayout.setMargins(0, 0, 0, 0);
		UIPanel responsivePanel = new UIPanel(responsiveLayout);
		
		miniWidthLabel = new UILabel("Mini width");
		miniUnitLabel = new UILabel("px");
		
		smallWidthLabel = new UILabel("Small width");
		smallUnitLabel = new UILabel("px");

		responsivePanel.add(miniWidthLabel, responsiveLayout.getConstraints(0, 0));
		responsivePanel.add(responsiveMiniEditor, responsiveLayout.getConstraints(1, 0));
		responsivePanel.add(miniUnitLabel, responsiveLayout.getConstraints(2, 0));
		
		responsivePanel.add(smallWidthLabel, responsiveLayout.getConstraints(0, 1));
		responsivePanel.add(responsiveSmallEditor, responsiveLayout.getConstraints(1, 1));
		responsivePanel.add(smallUnitLabel, responsiveLayout.getConstraints(2, 1));
		
		UIFormLayout designSettingsLayout = new UIFormLayout();

		UIGroupPanel optionsPanel = new UIGroupPanel("Options");
		optionsPanel.setBackground(null);
		optionsPanel.setLayout(designSettingsLayout);
		
		optionsPanel.add(new UILabel("Display mode"), designSettingsLayout.getConstraints(0, 0));
		optionsPanel.add(modeEditor, designSettingsLayout.getConstraints(1, 0));

		optionsPanel.add(new UILabel("Reuse after reload"), designSettingsLayout.getConstraints(0, 2));
		optionsPanel.add(preserveUiEditor, designSettingsLayout.getLeftAlignedConstraints(1, 2));

		optionsPanel.add(new UILabel("Theme"), designSettingsLayout.getConstraints(0, 5));
		optionsPanel.add(themeEditor, designSettingsLayout.getLeftAlignedConstraints(1, 5));

		optionsPanel.add(new UILabel("Color scheme"), designSettingsLayout.getConstraints(0, 6));
		optionsPanel.add(colorSchemeEditor, designSettingsLayout.getLeftAlignedConstraints(1, 6));

		optionsPanel.add(new UILabel("Responsive mode"), designSettingsLayout.getConstraints(0, 7));
		optionsPanel.add(responsiveModeEditor, designSettingsLayout.getLeftAlignedConstraints(1, 7));
		
		optionsPanel.add(responsivePanel, designSettingsLayout.getLeftAlignedConstraints(1, 8));

		// Same technique: a wider gap in front of the favicon row only.
		designSettingsLayout.setVerticalGap(15);
		optionsPanel.add(faviconLabel, designSettingsLayout.getConstraints(0, 9));
		optionsPanel.add(faviconPanel, designSettingsLayout.getLeftAlignedConstraints(1, 9));
		designSettingsLayout.setVerticalGap(5);
		
		UIFormLayout designPanelLayout = new UIFormLayout();
		
		designPanel = new UIPanel();
		designPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		designPanel.setLayout(designPanelLayout);
		designPanel.add(optionsPanel, designPanelLayout.getConstraints(0, 0, -1, 0));

		imageMapPanel = new ImageMapPanel(wizardManager);
		imageMapPanel.addMapping("Web", imageMappingBook, "RESOURCENAME", "MAPPING", "FILENAME");		
		
		UIFormLayout imagesPanelLayout = new UIFormLayout();
		
		imagesPanel = new UIPanel();
		imagesPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		imagesPanel.setLayout(imagesPanelLayout);
		imagesPanel.add(imageMapPanel, imagesPanelLayout.getConstraints(0, 0, -1, -1));
		
		UIPanel webStylePanel = null;
		
		// Styles only if CSS is available
		if (webSettingsBook.getValue("CSS") != null)
		{
			UIBorderLayout webStyleLayout = new UIBorderLayout();
			webStyleLayout.setMargins(0, 0, 0, 0);
			
			webStylePanel = new UIPanel(webStyleLayout);			

			// Panel for the editor and the search bars
			CollapsibleSectionPanel collapsibleSectionPanel = new CollapsibleSectionPanel();

			// CSS editor
			cssTextArea = new SyntaxTextArea(20, 60);
			cssTextArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_CSS);
			cssTextArea.setAutoIndentEnabled(true);
			cssTextArea.setBracketMatchingEnabled(true);
			cssTextArea.setCaretPosition(0);
			cssTextArea.setClearWhitespaceLinesEnabled(false);
			cssTextArea.setCloseCurlyBraces(true);
			cssTextArea.setLineWrap(false);
			cssTextArea.setEditable(true);
			cssTextArea.setMarkOccurrences(true);
			cssTextArea.getDocument().addDocumentListener(new SettingsDocumentListener(this));
			try
			{
				Theme theme = Theme.load(ResourceUtil.getResourceAsStream("/com/obnodor/visionx/screens/css_theme.xml"));
				theme.apply(cssTextArea);
			}
			catch (Exception e)
			{
				debug(e);
			}
			cssTextArea.setTabSize(4);
			cssTextArea.setWhitespaceVisible(false);
			
			cssScrollPane = new RTextScrollPane(cssTextArea, true);
			cssScrollPane.setBorder(null);
			
			collapsibleSectionPanel.add(cssScrollPane);
			
			// Add auto completion support
			final CssCompletionProvider completionProvider = new CssCompletionProvider();
			AutoCompletion autoCompletion = new AutoCompletion(completionProvider);
			
			autoCompletion.install(cssTextArea);
			
			// Add Find/Replace dialogs
			findDialog = new FindDialog((JFrame)getApplication().getLauncher().getResource(), this);
			replaceDialog = new ReplaceDialog((JFrame)getApplication().getLauncher().getResource(), this);
			
			SearchContext context = findDialog.getSearchContext();
			// Find dialog, replace dialog and both toolbars share one SearchContext, so options
			// set in one are seen by the others.
			replaceDialog.setSearchContext(context);
			
			// Add a "Search" menu
			UIBorderLayout searchLayout = new UIBorderLayout();
			searchLayout.setMargins(0, 0, 0, 0);

			UIPanel searchPanel = new UIPanel(searchLayout);
			
			// create menu items for the "Search" menu
			UIMenuItem findItem = new UIMenuItem("Find...");
			((JMenuItem)findItem.getResource()).setAction(new ReactFindAction(this));
			
			UIMenuItem replaceItem = new UIMenuItem("Replace...");
			((JMenuItem)replaceItem.getResource()).setAction(new ReactReplaceAction(this));
			
			UIMenuItem goToItem = new UIMenuItem("Go To Line...");
			((JMenuItem)goToItem.getResource()).setAction(new ReactGoToLineAction(this));
			
			UIMenuItem showFindBar = new UIMenuItem("Show Find Search Bar"); 
			UIMenuItem showReplaceBar = new UIMenuItem("Show Replace Search Bar");

			UIMenuItem clearItem = new UIMenuItem("Clear");
			clearItem.eventAction().addListener(this, "doClearCssSearch");
			
			UIMenu searchMenu = new UIMenu("Search");
			searchMenu.add(findItem);
			searchMenu.add(replaceItem);
			searchMenu.add(goToItem);
			
			searchMenu.addSeparator();
			searchMenu.add(showFindBar);
			searchMenu.add(showReplaceBar);
			searchMenu.addSeparator();
			searchMenu.add(clearItem);
			
			UIMenuBar searchMenuBar = new UIMenuBar();
			searchMenuBar.add(searchMenu);
			
			// Set up toolbars to handle the finds and replaces
			findToolBar = new FindToolBar(this);
			findToolBar.setSearchContext(context);
			
			replaceToolBar = new ReplaceToolBar(this);
			replaceToolBar.setSearchContext(context);
			
			// The platform menu shortcut key (Ctrl or Cmd) combined with Shift toggles the find
			// bar (F) and the replace bar (H).
			int c = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			
			((JMenuItem)showFindBar.getResource()).setAction(collapsibleSectionPanel.addBottomComponent(KeyStroke.getKeyStroke(KeyEvent.VK_F, c|KeyEvent.SHIFT_MASK), findToolBar));
			((JMenuItem)showReplaceBar.getResource()).setAction(collapsibleSectionPanel.addBottomComponent(KeyStroke.getKeyStroke(KeyEvent.VK_H, c|KeyEvent.SHIFT_MASK), replaceToolBar));
			
			searchPanel.add(new UICustomComponent((JMenuBar)searchMenuBar.getResource()), "North");
			// The menu bar lives in a custom component rather than a frame, so it gets the
			// launcher as parent and is notified manually, so that its Swing resource is set up.
			searchMenuBar.setParent(getApplication().getLauncher());
			searchMenuBar.addNotify();

			// Editor with CSS TextArea
			UIBorderLayout editorLayout = new UIBorderLayout();
			editorLayout.setMargins(0, 0, 0, 0);
			
			UIPanel editorPanel = new UIPanel(editorLayout);
			editorPanel.add(searchPanel, "North");
			editorPanel.add(new ExternalEditor(new TextEditorComponent(collapsibleSectionPanel, cssTextArea), webSettingsBook, "CSS"), "Center");
			
			webStylePanel.add(editorPanel, "Center");
			
			applyButton = new UIButton("Apply");
			applyButton.setFocusable(false);
			applyButton.setMargins(4, 15, 3, 15);
			applyButton.setImageTextGap(10);
			applyButton.setBackground(null);
			applyButton.setImage(UIImage.getImage("SAVE_SMALL"));
			
			// Apply saves only the settings row; the image mappings are saved in onClose.
			applyButton.eventAction().addListener(webSettingsBook, "saveSelectedRow");
			applyButton.setVisible(false);
		}
		
		UITabsetPanel tabPanel = new UITabsetPanel();
		tabPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		tabPanel.add(designPanel, "Design");
		tabPanel.add(imagesPanel, "Images");
		tabPanel.eventTabActivated().addListener(this, "doTabChanged");
		
		if (webStylePanel != null)
		{
			tabPanel.add(webStylePanel, "Styles");
			
			IFormLayout footerLayout = (IFormLayout)getFooterPanel().getLayout();
			
			getFooterPanel().add(applyButton, footerLayout.getConstraints(0, 0));
		}

		setLayout(new UIBorderLayout());
		add(tabPanel, "Center");

		setPreferredSize(710, 650);
		
		updateResponsiveFields();
	}
	
	/**
	 * Updates the enabled state of responsive fields.
	 * 
	 * @throws ModelException if the responsive mode cannot be read
	 */
	private void updateResponsiveFields() throws ModelException
	{
		// Unboxes RESPONSIVEMODE directly, so the column must hold a non-null Boolean in the
		// selected row; a null value throws NullPointerException here.
		boolean responsiveEnabled = (Boolean)webSettingsBook.getValue("RESPONSIVEMODE");
	    
	    miniWidthLabel.setEnabled(responsiveEnabled);
	    responsiveMiniEditor.setEnabled(responsiveEnabled);
	    miniUnitLabel.setEnabled(responsiveEnabled);
	    
	    smallWidthLabel.setEnabled(responsiveEnabled);
	    responsiveSmallEditor.setEnabled(responsiveEnabled);
	    smallUnitLabel.setEnabled(responsiveEnabled);
	}
	
	// *****************************
	// * Own methods/Help methods. *
	// *****************************

	/**
	 * Updates the {@link #faviconIcon} component. It picks a suitable image from the icon
	 * picture.
	 * 
	 * @throws Exception if parsing goes wrong
	 */
	public void updateFavicon() throws Exception
	{
		// The book listener can fire while the screen is closing (for example through
		// restoreSelectedRow or saveSelectedRow in onClose), so the icon is not touched once the
		// screen is cancelled or finished.
		if (isCancel() || isFinish())
		{
			return;
		}
		
		// An unset FAVICON yields null content and clears the displayed icon in the else branch.
		byte[] iconContent = BinaryDataType.getContent(webSettingsBook.getValue("FAVICON"));

		if (iconContent != null)
		{
			try
			{
				List<IconData> listIconData = parseIcons(iconContent);
				
				// search the biggest icon with at least 24 pixel width and 24 bit
				BufferedImage biggestImage = null;
				IconInfo lastInfo = null;
				
				for (int i = 0, size = listIconData.size(); i < size; i++)
				{
					IconInfo currentInfo = listIconData.get(i).iconInfo;
					// A candidate needs width and bit count of at least 24, and replaces the
					// current pick only if it is larger in width and not lower in bit count. Example:
					// 32x32/32bit followed by 48x48/24bit keeps the 32x32 one, because the bit
					// count is lower.
					if (currentInfo.width >= 24 && currentInfo.bitCount >= 24 && 
						(
								lastInfo == null ||
								lastInfo != null && currentInfo.width > lastInfo.width && currentInfo.bitCount >= lastInfo.bitCount
				         ))
					{
						lastInfo = currentInfo;
						biggestImage = listIconData.get(i).readBufferedImage();
					}
				}
				
				// Falls back to the first entry regardless of size or depth, so any parseable ICO
				// still shows something; an empty list leaves the previous image in place.
				if (biggestImage == null)
				{
					// no suitable icon found, use the first one
					if (listIconData.size() > 0)
					{
						biggestImage = listIconData.get(0).readBufferedImage();
					}
				}
				
				if (biggestImage != null)
				{
					faviconIcon.setImage(new SwingImage(new ImageIcon(biggestImage)));
				}
			}
			catch (Exception e)
			{
				// e.g. image data cannot be read
				ExceptionHandler.show(e);
			}
		}
		else
		{
			faviconIcon.setImage(null);
		}
	}
	
	/**
	 * Removes all search marks from the CSS text area.
	 */
	final void clearSearchMarks()
	{
		// An empty SearchContext matches nothing, so marking all with it removes the existing
		// highlights.
		SearchEngine.markAll(cssTextArea, new SearchContext());
	}
	
	/**
	 * Parses the favicon and gives back a list with the icon data.
	 * 
	 * @param pFaviconContent the favicon file data
	 * @return the list of icon data
	 * @throws Exception if parsing goes wrong
	 */
	static List<IconData> parseIcons(byte[] pFaviconContent) throws Exception
	{
		ByteSourceArray bsaIcon = new ByteSourceArray(pFaviconContent);
		
		IcoImageParser parser = new IcoImageParser();
		List<BufferedImage> listImages = parser.getAllBufferedImages(bsaIcon);
		
		// ICONDIR: reserved, type and count (2 bytes each), then one 16 byte entry per image with
		// width (0 means 256), height, colors, reserved, planes, bit count, size and offset
		ByteBuffer buffer = ByteBuffer.wrap(pFaviconContent).order(ByteOrder.LITTLE_ENDIAN);
		
		int count = Math.min(buffer.getShort(4) & 0xFFFF, listImages.size());
		
		List<IconData> listIconData = new ArrayList<IconData>(count);
		
		for (int i = 0; i < count && 6 + i * 16 + 16 <= pFaviconContent.length; i++)
		{
			int entry = 6 + i * 16;
			int width = buffer.get(entry) & 0xFF;
			
			listIconData.add(new IconData(new IconInfo(width == 0 ? 256 : width, buffer.getShort(entry + 6) & 0xFFFF), listImages.get(i)));
		}
		
		return listIconData;
	}
	
	/**
	 * The directory entry of one image in an ICO file.
	 */
	static final class IconInfo
	{
		/** the width in pixels. */
		final int width;
		
		/** the bits per pixel. */
		final int bitCount;
		
		/**
		 * Creates a new icon info.
		 * 
		 * @param pWidth the width in pixels
		 * @param pBitCount the bits per pixel
		 */
		IconInfo(int pWidth, int pBitCount)
		{
			width = pWidth;
			bitCount = pBitCount;
		}
	}
	
	/**
	 * One image of an ICO file with its directory entry.
	 */
	static final class IconData
	{
		/** the directory entry. */
		final IconInfo iconInfo;
		
		/** the image. */
		private final BufferedImage image;
		
		/**
		 * Creates a new icon data.
		 * 
		 * @param pIconInfo the directory entry
		 * @param pImage the image
		 */
		IconData(IconInfo pIconInfo, BufferedImage pImage)
		{
			iconInfo = pIconInfo;
			image = pImage;
		}
		
		/**
		 * Gets the image.
		 * 
		 * @return the image
		 */
		BufferedImage readBufferedImage()
		{
			return image;
		}
	}
	
	// ***************
	// * Listeners.  *
	// ***************

	public void doClearCssSearch()
	{
		clearSearchMarks();
	}
	
	public void doValueChanged(DataRowEvent event) throws Throwable
	{
		if (event.isChangedColumnName("RESPONSIVEMODE"))
		{
			updateResponsiveFields();
		}
	}
	
	public void doTabChanged(UITabsetEvent pEvent)
	{
		if (applyButton != null)
		{
			// Index 2 is the Styles tab, which is only added when CSS is available; applyButton is
			// null otherwise, so the check above covers screens without that tab.
			applyButton.setVisible(pEvent.getNewIndex() == 2);
		}
	}

	/**
	 * Lets the user choose a favicon file which is handled by {@link #doChangeFavicon(IFileHandle)}.
	 * 
	 * @throws Throwable if the file cannot be chosen
	 */
	public void doChooseFavicon() throws Throwable
	{
		getApplication().getLauncher().getFileHandle(this, "doChangeFavicon");
    }
	
	/**
	 * Sets the icon for the favicon for the application.
	 * 
	 * @param pFile the favicon file
	 * @throws Exception if an error occurs
	 */
	public void doChangeFavicon(IFileHandle pFile) throws Exception
    {
    	try
		{
			// Parses the file first so that a file the ICO parser cannot read is rejected before
			// it is stored. Only ImageReadException is turned into the client message; other
			// exceptions propagate as is.
			parseIcons(FileUtil.getContent(pFile.getInputStream())); // simple test to check whether our code can read this icon
    		
        	webSettingsBook.setValue("FAVICON", pFile);
        	// Saving right away triggers the afterUpdated event, which refreshes the displayed
        	// favicon through updateFavicon.
        	webSettingsBook.saveSelectedRow();
		}
		catch (ImageReadException ire)
		{
			throw new ClientException("Not a valid ICO file!", ire);
		}
    }
	
	/**
	 * Reset the favicon.
	 * 
	 * @throws Throwable if anything goes wrong
	 */
	public void doResetFavicon() throws Throwable
	{
		// Remove favicon
		webSettingsBook.setValue("FAVICON", null);
		webSettingsBook.saveSelectedRow();

		// Called explicitly in addition to the afterUpdated listener, so the icon is cleared even
		// if saving reports no update.
		updateFavicon();
	}
	
	/**
	 * Creates an image for the application frame using the favicon
	 * image of this application.
	 * 
	 * @throws Throwable if anything goes wrong
	 */
	public void doSetFrameIcon() throws Throwable
	{
		byte[] iconContent = BinaryDataType.getContent(webSettingsBook.getValue("FAVICON"));
		if (iconContent != null)
		{
			try
			{
				// read icon for the favicon
				ByteSourceArray bsaIcon = new ByteSourceArray(iconContent);
				IcoImageParser parser = new IcoImageParser();
				List<IconData> listIconData = parseIcons(iconContent);
				
				// search the biggest icon with at least 24 pixel width and 24 bit
				BufferedImage biggestImage = null;
				IconInfo lastInfo = null;
				
				for (int i = 0, size = listIconData.size(); i < size; i++)
				{
					IconInfo currentInfo = listIconData.get(i).iconInfo;
					// Same selection rule as in updateFavicon, but there is no fallback here: if
					// no icon is at least 24 pixel wide with 24 bit, nothing is written to the
					// server.
					if (currentInfo.width >= 24 && currentInfo.bitCount >= 24 && 
						(
								lastInfo == null ||
								lastInfo != null && currentInfo.width > lastInfo.width && currentInfo.bitCount >= lastInfo.bitCount
				         ))
					{
						lastInfo = currentInfo;
						biggestImage = listIconData.get(i).readBufferedImage();
					}
				}

				if (biggestImage != null)
				{
					// store as PNG-Data
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					
					new SwingImage(new ImageIcon(biggestImage)).saveAs(baos, IImage.ImageType.PNG);
					
					// store in client resources
					IDataBook applications = wizardManager.getDataBook("applications");
					
					String imageName = applications.getValueAsString("FRAME_IMAGE");
					
					// remove from cache in case it was already created before
					UIImage.clearImage(imageName);

					// update image on server
					wizardManager.getVisionX().getConnection().call("resourceAccess", "updateClientResource", new Object[] {applications.getValue("ID"), imageName, baos.toByteArray()});
				}
			}
			catch (Exception e)
			{
				ExceptionHandler.show(e);
			}
		}
	}
	
	public void doLauncherActivated() throws Throwable
	{
		// Asks the server on every launcher window activation whether the CSS changed since it was
		// loaded; the cast assumes the remote call returns a non-null Boolean.
		if ((Boolean)getConnection().call(webSettingsBook.getName(), "isCssModified", new Object[] {webSettingsBook.getValue("APPL_ID")}))
		{
			// File was modified externally!
			getApplication().showQuestion(this, "The style file was changed by an external tool.\n\nDo you want to reload the file?", "doReloadCss");
		}
	}
	
	public void doReloadCss() throws ModelException
	{
		// Reloading replaces any unsaved CSS edits in the book with the externally changed file
		// content.
		webSettingsBook.reload();
	}
}
