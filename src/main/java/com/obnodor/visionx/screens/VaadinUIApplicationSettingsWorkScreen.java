/*
 * Edits one application's web client settings in a screen with three tabs. Design edits display
 * options and the favicon. Images edits image mappings. Styles edits the CSS text and the
 * application theme, and it exists only when the CSS value is not null when the screen is built.
 * The constructor opens three remote data books tied to the selected application's ID, and then
 * builds the UI. The editors, the value-change listener and the favicon logic all share the single
 * selected row of the web settings book. Changes to that row enable or disable dependent controls
 * and rewrite the theme import line inside the CSS text. On close, both editable books are saved,
 * or restored if the screen was cancelled. When the launcher window is activated again, the screen
 * asks the server whether the CSS was changed elsewhere and offers to reload it.
 */
package com.obnodor.visionx.screens;

import com.obnodor.apps.components.ExternalEditor;
import com.obnodor.apps.components.ExternalEditor.TextEditorComponent;
import com.obnodor.rad.application.ClientException;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.ui.swing.impl.SwingImage;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.ImageMapPanel;
import com.obnodor.visionx.components.SyntaxTextArea;
import com.obnodor.visionx.components.VisionXWorkScreen;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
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
import jvx.rad.model.ColumnView;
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
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.util.ExceptionHandler;

import org.apache.commons.imaging.ImageReadException;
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
 * Implements SearchListener so that the find and replace dialogs and tool bars created in
 * initializeUI report every search request back to searchEvent.
 */
public class VaadinUIApplicationSettingsWorkScreen extends VisionXWorkScreen implements SearchListener
{
    /**
     * Package-visible rather than private, like replaceDialog and cssTextArea, so code in the same
     * package that holds this screen can reach it; it stays null when no Styles tab is built.
     */
    FindDialog findDialog;

    ReplaceDialog replaceDialog;

    /**
     * Both tool bars get the find dialog's SearchContext, so match case, regex and similar options
     * stay the same across dialogs and bars.
     */
    private FindToolBar findToolBar;

    private ReplaceToolBar replaceToolBar;

    private WizardManager wizardManager;

    /**
     * Rows mapping image resource names to files for the "Web" mapping in imageMapPanel; saved or
     * restored as a whole in onClose.
     */
    private IDataBook imageMappingBook;

    /**
     * Only its selected row is used: every settings editor, the favicon and the CSS text read and
     * write that one row, which initDataBooks creates when none exists.
     */
    private IDataBook webSettingsBook;

    /**
     * Rows with the THEME and FILE columns; they feed the APPLICATION_THEME link editor, and the
     * theme row on the Styles tab is only shown when this book has rows.
     */
    private RemoteDataBook themesBook;

    private ImageMapPanel imageMapPanel;

    private UIPanel designPanel;

    private UIPanel imagesPanel;

    /**
     * Each editor is bound to the webSettingsBook column of the same meaning; the update...State
     * methods enable or disable some of them.
     */
    private UIEditor modeEditor, menuPositionEditor, preserveUiEditor, smartphoneEditor,
            smartphoneScaleEditor, navigationEditor, navigationTabEditor, themeEditor;

    private UIEditor responsiveModeEditor, responsiveMiniEditor, responsiveSmallEditor;

    /**
     * Stays null when the CSS value was null at build time; searchEvent, getSelectedText and
     * clearMarkAll all dereference it, so they assume the Styles tab exists.
     */
    RSyntaxTextArea cssTextArea;

    private RTextScrollPane scrollPane;

    private UILabel zoomEnabledLabel, tabsetNavigationLabel, zoomOpenLabel, navOpenLabel,
            zoomCloseLabel, navCloseLabel, miniWidthLabel, miniPxLabel, smallWidthLabel,
            smallPxLabel, themeLabel;

    /**
     * Created only together with the Styles tab, which is why doTabChanged checks it for null.
     */
    private UIButton applyButton;

    /**
     * Created at field initialisation rather than in initializeUI because updateFavicon already
     * sets its image during initDataBooks, before the UI is built.
     */
    private UIIcon faviconImage = new UIIcon();
    // ----------------------------------------------------
    // Constructors
    // ----------------------------------------------------

    public VaadinUIApplicationSettingsWorkScreen(IWorkScreenApplication applicationP,
            AbstractConnection connectionP, Map<String, Object> parameterP) throws Throwable
    {
        // The books must be opened before initializeUI, because the editors bind to their columns
        // and the layout code reads CSS, SMARTPHONE, NAVIGATION and RESPONSIVEMODE from the
        // selected row.
        super(applicationP, connectionP, parameterP);
        wizardManager = getWizardManager();

        initDataBooks();
        initializeUI();
    }

    /**
     * Finds search text.
     * 
     * @param searchEvent
     *            The search event.
     */
    @Override
    public void searchEvent(final SearchEvent searchEvent)
    {
        SearchEvent.Type type = searchEvent.getType();
        SearchContext context = searchEvent.getSearchContext();
        SearchResult result = null;

        // Any type that no case names falls into the MARK_ALL branch through the default label
        // placed above it.
        switch (type)
        {
            default:
            case MARK_ALL:
                result = SearchEngine.markAll(cssTextArea, context);
                break;

            case FIND:
                result = SearchEngine.find(cssTextArea, context);
                // Find and replace give only the look and feel's error feedback when nothing
                // matched; the caret and selection are left to SearchEngine.
                if (!result.wasFound())
                {
                    UIManager.getLookAndFeel().provideErrorFeedback(cssTextArea);
                }
                break;

            case REPLACE:
                result = SearchEngine.replace(cssTextArea, context);
                if (!result.wasFound())
                {
                    UIManager.getLookAndFeel().provideErrorFeedback(cssTextArea);
                }
                break;

            case REPLACE_ALL:
                result = SearchEngine.replaceAll(cssTextArea, context);
                // Shows the count of replacements with a null parent, so the message box is not
                // owned by the launcher frame.
                JOptionPane.showMessageDialog(null, result.getCount() + " occurrences replaced.");
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSelectedText()
    {
        return cssTextArea.getSelectedText();
    }

    /**
     * Registers doLauncherActivated on the launcher's window activation event; onClose removes
     * this listener again, so the two calls must stay paired.
     */
    @Override
    public void onLoad() throws Throwable
    {
        super.onLoad();
        getApplication().getLauncher().eventWindowActivated().addListener(this,
                "doLauncherActivated");
    }

    @Override
    public void onClose() throws Throwable
    {
        // A normal close saves pending image mappings and the settings row; a cancelled close
        // restores them, which discards edits that were not yet saved.
        if (!isCancel())
        {
            imageMappingBook.saveAllRows();
            webSettingsBook.saveSelectedRow();
        }
        else
        {
            imageMappingBook.restoreAllRows();
            webSettingsBook.restoreSelectedRow();
        }

        super.onClose();

        // The listener is removed only after super.onClose has run; if that call throws, the
        // activation listener stays registered.
        getApplication().getLauncher().eventWindowActivated().removeListener(this);
    }

    private void initDataBooks() throws Exception
    {
        // Links APPL_ID in each child book to ID of the applications book, so all three books
        // follow the application selected in the wizard.
        final ReferenceDefinition applIdReference =
                new ReferenceDefinition(new String[] { "APPL_ID" }, wizardManager
                        .getDataBook("applications"), new String[] { "ID" });

        themesBook = new RemoteDataBook();
        themesBook.setDataSource(getDataSource());
        themesBook.setMasterReference(applIdReference);
        themesBook.setName("applicationThemes");
        // Sorting and filtering of the themes happen in memory on the client.
        themesBook.setMemSort(true);
        themesBook.setMemFilter(true);
        themesBook.open();
        // Shows only the THEME column when themes are listed, for example in the drop-down of the
        // APPLICATION_THEME link editor.
        themesBook.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "THEME" }));
        ((StringDataType)themesBook.getRowDefinition().getColumnDefinition("THEME").getDataType()).setTranslator(getLauncher().getTranslation());

        imageMappingBook = new RemoteDataBook();
        imageMappingBook.setMasterReference(applIdReference);
        imageMappingBook.setDataSource(getDataSource());
        imageMappingBook.setName("imageMapping");
        // Write-back isolation is set to DATASOURCE; this book and webSettingsBook are the two
        // books saved and restored in onClose.
        imageMappingBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
        imageMappingBook.open();

        webSettingsBook = new RemoteDataBook();
        webSettingsBook.setDataSource(getDataSource());
        webSettingsBook.setMasterReference(applIdReference);
        webSettingsBook.setName("webSettings");
        webSettingsBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);

        // FAVICON_IMAGE is added as an object-typed column to the row definition before open(),
        // next to the columns the server supplies.
        webSettingsBook.getRowDefinition().addColumnDefinition(
                new ColumnDefinition("FAVICON_IMAGE", new ObjectDataType()));
        webSettingsBook.open();
        // The translated labels pair with the column's allowed values by position: the first
        // allowed value shows as Standard, the second as Corporation and the third as Desktop; the
        // two arrays must have the same order and length.
        UIEnumCellEditor modeCellEditor = new UIEnumCellEditor(webSettingsBook.getRowDefinition()
                .getColumnDefinition("MODE").getAllowedValues(), new String[] {
                getApplication().translate("Standard"),
                getApplication().translate("Corporation"), getApplication().translate("Desktop") });
        webSettingsBook.getRowDefinition().getColumnDefinition("MODE").getDataType()
                .setCellEditor(modeCellEditor);

        UIEnumCellEditor menuPositionCellEditor = new UIEnumCellEditor(webSettingsBook
                .getRowDefinition().getColumnDefinition("MENU_POSITION").getAllowedValues(),
                new String[] { getApplication().translate("Left"),
                        getApplication().translate("Right") });
        webSettingsBook.getRowDefinition().getColumnDefinition("MENU_POSITION").getDataType()
                .setCellEditor(menuPositionCellEditor);

        // Five labels for THEME, again matched by position to the allowed values of the THEME
        // column.
        UIEnumCellEditor themeCellEditor = new UIEnumCellEditor(webSettingsBook.getRowDefinition()
                .getColumnDefinition("THEME").getAllowedValues(), new String[] {
                getApplication().translate("Standard"), getApplication().translate("Valo"),
                getApplication().translate("Valo (small)"), getApplication().translate("Mobile"),
                getApplication().translate("Custom") });
        webSettingsBook.getRowDefinition().getColumnDefinition("THEME").getDataType()
                .setCellEditor(themeCellEditor);

        ((StringDataType)webSettingsBook.getRowDefinition().getColumnDefinition("THEME").getDataType()).setTranslator(this);

        ((StringDataType)webSettingsBook.getRowDefinition().getColumnDefinition("CSS").getDataType()).setAutoTrimEnd(false);
        
        // When a theme is picked, THEME and FILE of the chosen themesBook row are copied into
        // APPLICATION_THEME and APPLICATION_THEME_FILE; that change then reaches doValueChanged
        // and updateThemeImport.
        UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
        linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[] {"APPLICATION_THEME", "APPLICATION_THEME_FILE"}, themesBook, new String[] { "THEME", "FILE" }));
        webSettingsBook.getRowDefinition().getColumnDefinition("APPLICATION_THEME").getDataType().setCellEditor(linkedCellEditor);
        
        // Guarantees a selected row for the editors: an application without settings gets a new
        // row, otherwise the first row is selected.
        if (webSettingsBook.getRowCount() == 0)
        {
            webSettingsBook.insert(false);
        }
        else
        {
            webSettingsBook.setSelectedRow(0);
        }

        // doValueChanged keeps dependent controls and the CSS import in step with edits, and
        // updateFavicon redraws the icon after each update of the row.
        webSettingsBook.eventValuesChanged().addListener(this, "doValueChanged");
        webSettingsBook.eventAfterUpdated().addListener(this, "updateFavicon");

        // Shows the stored favicon at once; faviconImage already exists because it is a field
        // initializer.
        updateFavicon();
    }

    /**
     * Initializes the panel.
     * 
     * @throws ModelException
     *             if the setup of the child fails.
     */
    private void initializeUI() throws ModelException
    {
        /*
         * Main Panel
         */
        setTitle("Web Application Settings");

        UILabel favIconLabel = new UILabel("Favicon");
        favIconLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

        modeEditor = new UIEditor(webSettingsBook, "MODE");
        menuPositionEditor = new UIEditor(webSettingsBook, "MENU_POSITION");
        preserveUiEditor = new UIEditor(webSettingsBook, "PRESERVE_UI");
        smartphoneEditor = new UIEditor(webSettingsBook, "SMARTPHONE");
        smartphoneScaleEditor = new UIEditor(webSettingsBook, "SMARTPHONE_SCALE");
        navigationEditor = new UIEditor(webSettingsBook, "NAVIGATION");
        navigationTabEditor = new UIEditor(webSettingsBook, "NAVIGATION_TAB");
        themeEditor = new UIEditor(webSettingsBook, "THEME");
        responsiveModeEditor = new UIEditor(webSettingsBook, "RESPONSIVEMODE");
        responsiveMiniEditor = new UIEditor(webSettingsBook, "RESPONSIVE_MINI");
        responsiveSmallEditor = new UIEditor(webSettingsBook, "RESPONSIVE_SMALL");

        // A small form layout: the icon sits in column 0 with the change and reset buttons to its
        // right, and the "Use as Application icon" button in the last row.
        UIFormLayout faviconLayout = new UIFormLayout();
        faviconLayout.setHorizontalGap(15);
        faviconLayout.setMargins(0, 0, 0, 0);

        UIPanel faviconPanel = new UIPanel(faviconLayout);
        faviconPanel.setBackground(null);

        UIButton iconChangeButton = new UIButton();
        iconChangeButton.setMargins(2, 1, 1, 1);
        iconChangeButton.setToolTipText("Change icon");
        iconChangeButton.setImage(UIImage
                .getImage("/com/obnodor/visionx/designer/images/customizer/edit.png"));
        iconChangeButton.setFocusable(false);
        iconChangeButton.setBackground(null);
        iconChangeButton.setBorderOnMouseEntered(true);
        iconChangeButton.eventAction().addListener(this, "doChooseFavicon");

        UIButton iconResetButton = new UIButton();
        iconResetButton.setMargins(2, 1, 1, 1);
        iconResetButton.setToolTipText("Reset");
        iconResetButton.setImage(UIImage
                .getImage("/com/obnodor/visionx/designer/images/reset.png"));
        iconResetButton.setFocusable(false);
        iconResetButton.setBackground(null);
        iconResetButton.setBorderOnMouseEntered(true);
        iconResetButton.eventAction().addListener(this, "doResetFavicon");

        UIButton applicationIcon = new UIButton("Use as Application icon");
        IInsets currentMargin = applicationIcon.getMargins();
        applicationIcon.setMargins(currentMargin.getTop(), 5, currentMargin.getBottom(), 5);
        applicationIcon.setFocusable(false);
        applicationIcon.eventAction().addListener(this, "doSetFrameIcon");

        faviconImage.setMinimumSize(48, 48);
        faviconImage.setMaximumSize(96, 96);
        faviconImage.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
        faviconImage.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);

        faviconPanel.setMinimumSize(42, 42);
        // Column 0, from row 0 down to the second-to-last row (-2), so the image spans the rows
        // beside the change and reset buttons.
        faviconPanel.add(faviconImage, faviconLayout.getConstraints(0, 0, 0, -2));
        faviconPanel.add(iconChangeButton, faviconLayout.getTopAlignedConstraints(1, 0));
        faviconPanel.add(iconResetButton, faviconLayout.getBottomAlignedConstraints(1, -2));
        // The vertical gap is raised to 12 only while the application icon button's constraints
        // are created and is set back to 5 right after, to leave more room above that button.
        faviconLayout.setVerticalGap(12);
        faviconPanel.add(applicationIcon, faviconLayout.getLeftAlignedConstraints(0, -1));
        faviconLayout.setVerticalGap(5);

        // Holds the mini and small width editors with their px labels; updateResponsiveState
        // enables or disables all of them.
        UIFormLayout responsiveLayout = new UIFormLayout();
        responsiveLayout.setMargins(0, 0, 0, 0);
        UIPanel responsivePanel = new UIPanel(responsiveLayout);

        miniWidthLabel = new UILabel("Mini width");
        miniPxLabel = new UILabel("px");
        smallWidthLabel = new UILabel("Small width");
        smallPxLabel = new UILabel("px");

        // Two rows of label, editor and unit: mini width in row 0 and small width in row 1.
        responsivePanel.add(miniWidthLabel, responsiveLayout.getConstraints(0, 0));
        responsivePanel.add(responsiveMiniEditor, responsiveLayout.getConstraints(1, 0));
        responsivePanel.add(miniPxLabel, responsiveLayout.getConstraints(2, 0));
        responsivePanel.add(smallWidthLabel, responsiveLayout.getConstraints(0, 1));
        responsivePanel.add(responsiveSmallEditor, responsiveLayout.getConstraints(1, 1));
        responsivePanel.add(smallPxLabel, responsiveLayout.getConstraints(2, 1));

        UIFormLayout optionsLayout = new UIFormLayout();
        UIGroupPanel optionsPanel = new UIGroupPanel("Options");
        optionsPanel.setBackground(null);
        optionsPanel.setLayout(optionsLayout);

        optionsPanel.add(new UILabel("Display mode"), optionsLayout.getConstraints(0, 0));
        optionsPanel.add(modeEditor, optionsLayout.getConstraints(1, 0));

        optionsPanel.add(new UILabel("Menu position"), optionsLayout.getConstraints(0, 1));
        optionsPanel.add(menuPositionEditor, optionsLayout.getConstraints(1, 1));

        optionsPanel.add(new UILabel("Reuse after reload"), optionsLayout.getConstraints(0, 2));
        optionsPanel.add(preserveUiEditor, optionsLayout.getLeftAlignedConstraints(1, 2));

        optionsPanel.add(new UILabel("Smartphone"), optionsLayout.getConstraints(0, 3));
        optionsPanel.add(smartphoneEditor, optionsLayout.getLeftAlignedConstraints(1, 3));

        optionsPanel.add(new UILabel("Back/Forward navigation"), optionsLayout.getConstraints(0, 4));
        optionsPanel.add(navigationEditor, optionsLayout.getLeftAlignedConstraints(1, 4));

        optionsPanel.add(new UILabel("Theme"), optionsLayout.getConstraints(0, 5));
        optionsPanel.add(themeEditor, optionsLayout.getLeftAlignedConstraints(1, 5));

        optionsPanel.add(new UILabel("Responsive mode"), optionsLayout.getConstraints(0, 6));
        optionsPanel.add(responsiveModeEditor, optionsLayout.getLeftAlignedConstraints(1, 6));
        optionsPanel.add(responsivePanel, optionsLayout.getLeftAlignedConstraints(1, 7));

        // Same gap technique as in the favicon panel: the favicon row (row 8) gets a 15 pixel gap
        // above it, and later rows use 5 again.
        optionsLayout.setVerticalGap(15);

        optionsPanel.add(favIconLabel, optionsLayout.getConstraints(0, 8));
        optionsPanel.add(faviconPanel, optionsLayout.getLeftAlignedConstraints(1, 8));

        optionsLayout.setVerticalGap(5);

        zoomEnabledLabel = new UILabel("Zoom enabled");
        zoomOpenLabel = new UILabel("(");
        zoomCloseLabel = new UILabel(")");

        // Builds "( scale Zoom enabled )" to the right of the smartphone check box: 20 px after
        // the box, 3 px after the opening bracket, the layout's horizontal gap (distance -1)
        // before the label, and 1 px before the closing bracket.
        addRightOf(optionsPanel, optionsLayout, smartphoneEditor, zoomOpenLabel, 20);
        addRightOf(optionsPanel, optionsLayout, zoomOpenLabel, smartphoneScaleEditor, 3);
        addRightOf(optionsPanel, optionsLayout, smartphoneScaleEditor, zoomEnabledLabel, -1);
        addRightOf(optionsPanel, optionsLayout, zoomEnabledLabel, zoomCloseLabel, 1);

        tabsetNavigationLabel = new UILabel("Tabset Navigation");
        navOpenLabel = new UILabel("(");
        navCloseLabel = new UILabel(")");

        // Builds "( tab Tabset Navigation )" after the navigation editor with the same spacing as
        // the zoom group.
        addRightOf(optionsPanel, optionsLayout, navigationEditor, navOpenLabel, 20);
        addRightOf(optionsPanel, optionsLayout, navOpenLabel, navigationTabEditor, 3);
        addRightOf(optionsPanel, optionsLayout, navigationTabEditor, tabsetNavigationLabel, -1);
        addRightOf(optionsPanel, optionsLayout, tabsetNavigationLabel, navCloseLabel, 1);

        UIFormLayout designPanelLayout = new UIFormLayout();
        designPanel = new UIPanel();
        designPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
        designPanel.setLayout(designPanelLayout);

        designPanel.add(optionsPanel, designPanelLayout.getConstraints(0, 0, -1, 0));

        imageMapPanel = new ImageMapPanel(wizardManager);
        // Binds the imageMapping rows to the image map panel under the name "Web", using
        // RESOURCENAME, MAPPING and FILENAME as the column names.
        imageMapPanel.addMapping("Web", imageMappingBook, "RESOURCENAME", "MAPPING", "FILENAME");

        UIFormLayout imagesPanelLayout = new UIFormLayout();
        imagesPanel = new UIPanel();
        imagesPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
        imagesPanel.setLayout(imagesPanelLayout);

        imagesPanel.add(imageMapPanel, imagesPanelLayout.getConstraints(0, 0, -1, -1));

        UIPanel stylesPanel = null;
        // The Styles tab, the CSS editor, the search menu and the Apply button are created only
        // when the settings row already holds CSS text; a null CSS means none of them exist.
        if (webSettingsBook.getValue("CSS") != null)
        {
            UIBorderLayout stylesPanelLayout = new UIBorderLayout();
            stylesPanelLayout.setMargins(0, 0, 0, 0);

            stylesPanel = new UIPanel(stylesPanelLayout);

            CollapsibleSectionPanel findCollapsibleSectionPanel = new CollapsibleSectionPanel();

            // A 20 row by 60 column CSS editor. Trailing whitespace is kept on lines because the
            // CSS column was set not to trim its end in initDataBooks.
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

            // Each document change is passed to a listener that gets this screen.
            cssTextArea.getDocument()
                    .addDocumentListener(new VaadinSettingsDocumentListener(this));

            // If the bundled theme XML cannot be loaded or applied, the error is only debug-logged
            // and the editor keeps its default colours.
            try
            {
                Theme cssTheme = Theme.load(ResourceUtil
                        .getResourceAsStream("/com/obnodor/visionx/screens/css_theme.xml"));
                cssTheme.apply(cssTextArea);
            }
            catch (Exception e)
            {
                debug(e);
            }

            cssTextArea.setTabSize(4);
            cssTextArea.setWhitespaceVisible(false);

            // The second argument turns on the line number gutter.
            scrollPane = new RTextScrollPane(cssTextArea, true);
            scrollPane.setBorder(null);

            findCollapsibleSectionPanel.add(scrollPane);

            // Installs CSS code completion in the editor.
            CssCompletionProvider provider = new CssCompletionProvider();
            AutoCompletion ac = new AutoCompletion(provider);
            ac.install(cssTextArea);

            // Both dialogs are owned by the launcher's Swing frame; the cast assumes the launcher
            // resource is a JFrame.
            findDialog = new FindDialog((JFrame)getApplication().getLauncher().getResource(), this);
            replaceDialog =
                    new ReplaceDialog((JFrame)getApplication().getLauncher().getResource(), this);

            // This ties the properties of the two dialogs together (match
            // case, regex, etc.).
            SearchContext context = findDialog.getSearchContext();
            replaceDialog.setSearchContext(context);

            // The search menu bar sits at the top of the styles area, above the editor.
            UIBorderLayout menuPanelLayout = new UIBorderLayout();
            menuPanelLayout.setMargins(0, 0, 0, 0);

            UIPanel menuPanel = new UIPanel(menuPanelLayout);

            /*
             * MenuBar
             */
            UIMenuItem findMenuItem = new UIMenuItem("Find...");
            ((JMenuItem)findMenuItem.getResource()).setAction(new VaadinFindAction(this));
            UIMenuItem replaceMenuItem = new UIMenuItem("Replace...");
            ((JMenuItem)replaceMenuItem.getResource()).setAction(new VaadinReplaceAction(this));
            UIMenuItem jumpMenuItem = new UIMenuItem("Go To Line...");
            ((JMenuItem)jumpMenuItem.getResource()).setAction(new VaadinGoToLineAction(this));
            UIMenuItem showFindBarMenuItem = new UIMenuItem("Show Find Search Bar");
            UIMenuItem showReplaceBarMenuItem = new UIMenuItem("Show Replace Search Bar");
            UIMenuItem clearMenuItem = new UIMenuItem("Clear");
            clearMenuItem.eventAction().addListener(this, "doClearCssSearch");

            UIMenu editMenu = new UIMenu("Search");
            editMenu.add(findMenuItem);
            editMenu.add(replaceMenuItem);
            editMenu.add(jumpMenuItem);
            editMenu.addSeparator();
            editMenu.add(showFindBarMenuItem);
            editMenu.add(showReplaceBarMenuItem);
            editMenu.addSeparator();
            editMenu.add(clearMenuItem);

            UIMenuBar menuBar = new UIMenuBar();
            menuBar.add(editMenu);

            // Each tool bar reports its searches to this screen and uses the same context as the
            // dialogs.
            findToolBar = new FindToolBar(this);
            findToolBar.setSearchContext(context);
            replaceToolBar = new ReplaceToolBar(this);
            replaceToolBar.setSearchContext(context);

            // Uses the platform's menu shortcut key; with Shift, F toggles the find bar and H
            // toggles the replace bar. The actions that addBottomComponent returns are put on the
            // menu items, so the menu and the key do the same thing.
            int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            ((JMenuItem)showFindBarMenuItem.getResource()).setAction(findCollapsibleSectionPanel
                    .addBottomComponent(
                            KeyStroke.getKeyStroke(KeyEvent.VK_F, mask | InputEvent.SHIFT_MASK),
                            findToolBar));
            ((JMenuItem)showReplaceBarMenuItem.getResource()).setAction(findCollapsibleSectionPanel
                    .addBottomComponent(
                            KeyStroke.getKeyStroke(KeyEvent.VK_H, mask | InputEvent.SHIFT_MASK),
                            replaceToolBar));
            // The Swing menu bar is wrapped as a custom component. Its parent is set to the
            // launcher and addNotify is called so it is set up outside the usual window menu.
            menuPanel.add(new UICustomComponent((JMenuBar)menuBar.getResource()), IBorderLayout.NORTH);
            menuBar.setParent(getApplication().getLauncher());
            menuBar.addNotify();

            /*
             * Layout
             */
            UIBorderLayout buttonStylesPanelLayout = new UIBorderLayout();
            buttonStylesPanelLayout.setMargins(0, 0, 0, 0);

            UIPanel buttonStylesPanel = new UIPanel(buttonStylesPanelLayout);
            buttonStylesPanel.add(menuPanel, IBorderLayout.NORTH);
            // The CSS editor and its collapsible search bars are bound to the CSS column through
            // the external editor component.
            final ExternalEditor externalEditor = new ExternalEditor(
                    new TextEditorComponent(findCollapsibleSectionPanel, cssTextArea),
                    webSettingsBook, "CSS");
            buttonStylesPanel.add(externalEditor, IBorderLayout.CENTER);

            // Loads every theme first, so the row count below is complete; the Theme row is added
            // only when at least one theme exists. The local themeEditor hides the field of the
            // same name.
            themesBook.fetchAll();
            if (themesBook.getRowCount() > 0)
            {
                themeLabel = new UILabel("Theme");
                UIEditor themeEditor = new UIEditor(webSettingsBook, "APPLICATION_THEME");

                UIFormLayout themePanelLayout = new UIFormLayout();
                themePanelLayout.setMargins(10, 5, 10, 5);

                UIPanel themePanel = new UIPanel(themePanelLayout);
                themePanel.add(themeLabel, themePanelLayout.getConstraints(0, 0));
                themePanel.add(themeEditor, themePanelLayout.getConstraints(1, 0));

                stylesPanel.add(themePanel, IBorderLayout.NORTH);
            }

            stylesPanel.add(buttonStylesPanel, IBorderLayout.CENTER);

            applyButton = new UIButton("Apply");
            applyButton.setFocusable(false);
            applyButton.setMargins(4, 15, 3, 15);
            applyButton.setImageTextGap(10);
            applyButton.setBackground(null);
            applyButton.setImage(UIImage.getImage("SAVE_SMALL"));
            // Apply calls saveSelectedRow on webSettingsBook directly. The button starts hidden
            // and is shown only while the Styles tab is active.
            applyButton.eventAction().addListener(webSettingsBook, "saveSelectedRow");
            applyButton.setVisible(false);
        }

        // Tabs are added in the order Design (index 0), Images (1) and Styles (2); doTabChanged
        // relies on Styles being index 2.
        UITabsetPanel tabset = new UITabsetPanel();
        tabset.setBackground(VisionXUtil.COLOR_PANELGRAY);
        tabset.add(designPanel, "Design");
        tabset.add(imagesPanel, "Images");
        tabset.eventTabActivated().addListener(this, "doTabChanged");

        if (stylesPanel != null)
        {
            tabset.add(stylesPanel, "Styles");
            IFormLayout footerPanelLayout = (IFormLayout)getFooterPanel().getLayout();
            // Puts the Apply button in the first cell of the footer panel, which is assumed to use
            // a form layout.
            getFooterPanel().add(applyButton, footerPanelLayout.getConstraints(0, 0));
        }

        setLayout(new UIBorderLayout());
        add(tabset, IBorderLayout.CENTER);

        // Preferred size of 710 by 650 pixels.
        setPreferredSize(710, 650);

        /*
         * Status of smartphone
         */
        updateSmartphoneState();

        /*
         * Status of navigation
         */
        updateNavigationState();

        /*
         * Status of responsive mode
         */
        updateResponsiveState();
    }

    /**
     * Adds a component right of another one, separated by the given distance
     * or by the layout's horizontal gap if the distance is negative.
     */
    private void addRightOf(UIContainer container, UIFormLayout formLayout, UIComponent component,
            UIComponent comp, int distance)
    {
        // The new component shares the reference component's top and bottom anchors, so it stays
        // on the same row.
        IFormLayout.IConstraints cnst =
                formLayout.getConstraints(component);
        if (distance < 0)
        {
            // A negative distance means the layout's own horizontal gap; for example, -1 with a
            // gap of 5 puts comp 5 pixels right of the reference.
            distance = formLayout.getHorizontalGap();
        }

        // The left edge is a new anchor placed distance pixels from the reference's right anchor.
        // The right anchor is left null, so only the left edge is fixed.
        container.add(comp, formLayout.getConstraints(cnst.getTopAnchor(),
                formLayout.createAnchor(cnst.getRightAnchor(), distance), cnst.getBottomAnchor(),
                null));
    }

    private void updateSmartphoneState() throws ModelException
    {
        // Assumes SMARTPHONE holds a Boolean. The scale editor, the brackets and the label follow
        // the check box's state.
        boolean blnSmartPhone = ((Boolean)webSettingsBook.getValue("SMARTPHONE")).booleanValue();
        zoomOpenLabel.setEnabled(blnSmartPhone);
        smartphoneScaleEditor.setEnabled(blnSmartPhone);
        zoomEnabledLabel.setEnabled(blnSmartPhone);
        zoomCloseLabel.setEnabled(blnSmartPhone);
    }

    private void updateNavigationState() throws ModelException
    {
        // Same pattern for NAVIGATION: the tabset navigation editor and its labels are usable only
        // while navigation is switched on.
        boolean blnNavigation = ((Boolean)webSettingsBook.getValue("NAVIGATION")).booleanValue();
        navOpenLabel.setEnabled(blnNavigation);
        navigationTabEditor.setEnabled(blnNavigation);
        tabsetNavigationLabel.setEnabled(blnNavigation);
        navCloseLabel.setEnabled(blnNavigation);
    }

    private void updateResponsiveState() throws ModelException
    {
        // RESPONSIVEMODE enables both width rows and their labels together.
        boolean blnEnabled = ((Boolean)webSettingsBook.getValue("RESPONSIVEMODE")).booleanValue();
        miniWidthLabel.setEnabled(blnEnabled);
        responsiveMiniEditor.setEnabled(blnEnabled);
        miniPxLabel.setEnabled(blnEnabled);

        smallWidthLabel.setEnabled(blnEnabled);
        responsiveSmallEditor.setEnabled(blnEnabled);
        smallPxLabel.setEnabled(blnEnabled);
    }

    public void updateFavicon() throws Exception
    {
        // Does nothing while the screen is cancelling or finishing, so the afterUpdated listener
        // does not touch the UI during close.
        if (!isCancel() && !isFinish())
        {
            byte[] fileContent = BinaryDataType.getContent(webSettingsBook.getValue("FAVICON"));
            if (fileContent != null)
            {
                try
                {
                    // Parses the stored bytes into icon entries; a parse error ends in the catch
                    // below and is shown to the user.
                    List<ReactUIApplicationSettingsWorkScreen.IconData> iconList = readIconData(fileContent);

                    BufferedImage bufferedImage = null;
                    ReactUIApplicationSettingsWorkScreen.IconInfo iconInfo = null;
                    int size = iconList.size();

                    // Example with entries 16px/32bit, 32px/24bit, 48px/32bit and 64px/8bit. The
                    // 16px entry is skipped, 32px/24bit is picked, then 48px/32bit replaces it,
                    // and 64px/8bit is skipped for depth, so the 48px image is shown.
                    for (int i = 0; i < size; i++)
                    {
                        ReactUIApplicationSettingsWorkScreen.IconInfo currentIconInfo = iconList.get(i).iconInfo;
                        // Only images at least 24 px wide with at least 24 bits per pixel count. A
                        // later entry replaces the current pick only if it is wider and not less
                        // deep.
                        if (currentIconInfo.width >= 24 && currentIconInfo.bitCount >= 24)
                        {
                            if (iconInfo == null
                                    || (iconInfo != null && currentIconInfo.width > iconInfo.width && currentIconInfo.bitCount >= iconInfo.bitCount))
                            {
                                iconInfo = currentIconInfo;
                                bufferedImage = iconList.get(i).readBufferedImage();
                            }
                        }
                    }

                    // If no entry is at least 24 px wide and 24 bits deep, the first entry is
                    // used, so any ICO with entries shows something.
                    if (bufferedImage == null && iconList.size() > 0)
                    {
                        bufferedImage = iconList.get(0).readBufferedImage();
                    }

                    if (bufferedImage != null)
                    {
                        faviconImage.setImage(new SwingImage(new ImageIcon(bufferedImage)));
                    }
                }
                catch (Exception e)
                {
                    ExceptionHandler.show(e);
                }
            }
            else
            {
                // A null or empty FAVICON clears the shown image, for example after
                // doResetFavicon.
                faviconImage.setImage(null);
            }
        }
    }

    /**
     * Only reached through the Search menu's Clear item, which exists only when cssTextArea was
     * created.
     */
    final void clearMarkAll()
    {
        // Mark all false and ignore return.
        SearchEngine.markAll(cssTextArea, new SearchContext());
    }

    /**
     * Thin wrapper around parseIcons. doChangeFavicon calls it only to check the file, and
     * updateFavicon uses the result.
     */
    private List<ReactUIApplicationSettingsWorkScreen.IconData> readIconData(byte[] pbytFileContent) throws Exception
    {
        return ReactUIApplicationSettingsWorkScreen.parseIcons(pbytFileContent);
    }

    /**
     * Keeps one active theme import line in the CSS in step with APPLICATION_THEME_FILE; it is
     * called from doValueChanged when APPLICATION_THEME changes.
     */
    private void updateThemeImport() throws ModelException
    {
        String stylesFileName = webSettingsBook.getValueAsString("APPLICATION_THEME_FILE");
        // stylesEmpty is true when APPLICATION_THEME_FILE has text, not when it is empty; every
        // branch below uses it in that sense.
        boolean stylesEmpty = !StringUtil.isEmpty(stylesFileName);
    
        String css = webSettingsBook.getValueAsString("CSS");
        // With no CSS yet, text is created only when a theme file is set. For example,
        // "theme-a.css" gives "@import url('./theme-a.css');" followed by a blank line.
        if (css == null)
        {
            if (stylesEmpty)
            {
                css = "@import url('./" + stylesFileName + "');\n\n";
                webSettingsBook.setValue("CSS", css);
            }
        }
        else
        {
            String originalCss = css;
            boolean importEmpty = false;
            int counter = 0;
            String importLine = null;
            // Two passes over the same text: the first counts the theme import lines, the second
            // rewrites them based on that count.
            BufferedReader reader = null;
            StringReader stringreader = null;

            try
            {
                stringreader = new StringReader(css);
                // The mark is set at position 0 before reading, so reset later rewinds to the
                // start of the text.
                stringreader.mark(0);
                reader = new BufferedReader(stringreader);
                StringBuilder text = new StringBuilder();
    
                // search number of import url <- important!
                while ((importLine = reader.readLine()) != null)
                {
                    // A theme import is any line containing "@import url('./theme-" or "@import
                    // url('theme-", whether commented out or not.
                    if (importLine.indexOf("@import url('./theme-") >= 0 || importLine.indexOf("@import url('theme-") >= 0)
                    {
                        counter++;
                    }
                }
                
                // Rewinds the StringReader; the BufferedReader hit end of input in the first loop,
                // so it has nothing buffered and reads the text again from the start.
                stringreader.reset();
                
                String oldImportLine = null;
                while ((importLine = reader.readLine()) != null)
                {
                    boolean write = true;
                    
                    if (importLine.indexOf("@import url('./theme-") >= 0 || importLine.indexOf("@import url('theme-") >= 0)
                    {
                        // what filename?
                        int idx = importLine.indexOf("url('");
                        // idx + 5 skips the five characters of "url('". For "@import
                        // url('./theme-a.css');", idx is 8, the name runs from 13 to the closing
                        // quote, and the leading "./" is then stripped to give "theme-a.css".
                        int idx2 = importLine.indexOf("'", idx + 5);
                        if (idx2 > idx)
                        {
                            String importURL = importLine.substring(idx + 5, idx2);
                            
                            if (importURL.startsWith("./"))
                            {
                                importURL = importURL.substring(2);
                            }
                            
                            // With exactly one theme import, that line is replaced by the import
                            // of the current file; if no file is set, the line is dropped.
                            if (counter == 1)
                            {
                                // normal update
                                importEmpty = true;
    
                                if (stylesEmpty)
                                {
                                    importLine = "@import url('./" + stylesFileName + "');";
                                }
                                else
                                {
                                    write = false;
                                }
                            }
                            else
                            {
                                // With several theme imports, the one that matches the current
                                // file is uncommented and all others are wrapped in a block
                                // comment; with no file set, all are commented out.
                                if (stylesEmpty)
                                {
                                    if (stylesFileName.equals(importURL))
                                    {
                                        // remove comment
                                        importLine = importLine
                                                .replace("/*", "").replace("*/", "").trim();
                                        importEmpty = true;
                                    }
                                    else
                                    {
                                        // set import comment
                                        importLine = "/* "
                                                + importLine.replace("/*", "").replace("*/", "").trim() + "*/";
                                    }
                                }
                                else
                                {
                                    // set import comment
                                    importLine = "/* "
                                            + importLine.replace("/*", "").replace("*/", "").trim() + "*/";
                                }
                            }
                        }
                    }
    
                    if (write)
                    {
                        // Drops a blank line that directly follows another written blank line, so
                        // removing an import never leaves a run of empty lines. Dropped import
                        // lines do not update oldImportLine.
                        if ("".equals(oldImportLine) && "".equals(importLine))
                        {
                            write = false;
                        }
                        
                        if (write)
                        {
                            if (text.length() > 0)
                            {
                                text.append("\n");
                            }
                            text.append(importLine);
                            
                            oldImportLine = importLine;
                        }
                    }
                }
    
                // The rebuilt text always ends with one line break when it is not empty.
                if (text.length() > 0)
                {
                    text.append("\n");
                }
                    
                css = text.toString();
                
                // Runs when a theme file is set but no existing line became its import, so a new
                // import is added at the top.
                if (stylesEmpty && !importEmpty)
                {
                    // always add css file on top
                    String content = StringUtil.ltrim(css);
                    
                    int idx = 0;
                    if (content.startsWith("/*"))
                    {
                        idx = content.indexOf("*/", 2);
                        if (idx >= 0)
                        {
                            idx = idx + 2;
                        }
                    }
                    
                    // Empty text, or text that is only the leading comment, gets the import
                    // appended at the end, after two line breaks when a comment precedes it.
                    if (content.trim().length() == 0 || idx == content.length())
                    {
                        text.trimToSize();
                        
                        // set top
                        if (idx > 0)
                        {
                            text.append("\n\n");
                        }
                        
                        text.append("@import url('./");
                        text.append(stylesFileName);
                        text.append("');\n\n");
                    }
                    else
                    {
                        // insert top
                        if (idx > 0)
                        {
                            text.insert(idx, "\n\n");
                            idx = idx + 2;
                        }
                        
                        importLine = "@import url('./" + stylesFileName + "');";
                         
                        text.insert(idx, importLine);
                        
                        // Makes sure the inserted import line is followed by a line break before
                        // the text that was there.
                        if (text.charAt(idx + importLine.length()) != '\n')
                        {
                            text.insert(idx + importLine.length(), "\n");
                        }
                    }
                    
                    css = text.toString();
                }
                
                // The CSS column is written only when the rebuilt text differs from what was read.
                if (!css.equals(originalCss))
                {
                    webSettingsBook.setValue("CSS", css);
                }
            }
            catch (Exception e)
            {
                // Any failure while rewriting is reported as a ModelException carrying the cause.
                throw new ModelException("Failed to set theme in css file!", e);
            }
            finally
            {
                // Both readers are closed whether or not the rewrite succeeded.
                CommonUtil.close(reader, stringreader);
            }
        }
    }

    public void doClearCssSearch()
    {
        clearMarkAll();
    }

    /**
     * Only the first matching column in this else-if chain is handled per event, checked in the
     * order SMARTPHONE, NAVIGATION, RESPONSIVEMODE, APPLICATION_THEME.
     */
    public void doValueChanged(DataRowEvent valuesChanged) throws Throwable
    {
        // Smartphone what if status has changed
        if (valuesChanged.isChangedColumnName("SMARTPHONE"))
        {
            updateSmartphoneState();
        }
        // Navigation what if status has changed
        else if (valuesChanged.isChangedColumnName("NAVIGATION"))
        {
            updateNavigationState();
        }
        else if (valuesChanged.isChangedColumnName("RESPONSIVEMODE"))
        {
            updateResponsiveState();
        }
        else if (valuesChanged.isChangedColumnName("APPLICATION_THEME"))
        {
            updateThemeImport();
        }
    }

    // ----------------------------------------------------
    // User interface event methods
    // ----------------------------------------------------

    public void doTabChanged(UITabsetEvent tabsetEvent)
    {
        // The Apply button exists only with the Styles tab and is visible only while tab index 2,
        // Styles, is active.
        if (applyButton != null)
        {
            applyButton.setVisible(tabsetEvent.getNewIndex() == 2);
        }
    }

    public void doChooseFavicon() throws Throwable
    {
        // Opens the launcher's file chooser; the chosen file comes back through doChangeFavicon.
        getApplication().getLauncher().getFileHandle(this, "doChangeFavicon");
    }

    public void doChangeFavicon(IFileHandle file) throws Exception
    {
        try
        {
            // Parses the file first and throws away the result, so a file that is not a readable
            // ICO is refused before anything is stored.
            readIconData(FileUtil.getContent(file.getInputStream()));
            // The file handle itself is stored in FAVICON and the row is saved at once, not at
            // screen close.
            webSettingsBook.setValue("FAVICON", file);
            webSettingsBook.saveSelectedRow();
        }
        catch (ImageReadException e)
        {
            throw new ClientException("Not a valid ICO file!", e);
        }
    }

    public void doResetFavicon() throws Throwable
    {
        // Clears and saves FAVICON, then redraws directly; updateFavicon then finds no content and
        // clears the image.
        webSettingsBook.setValue("FAVICON", null);
        webSettingsBook.saveSelectedRow();
        updateFavicon();
    }

    public void doSetFrameIcon() throws Throwable
    {
        byte[] fileContent = BinaryDataType.getContent(webSettingsBook.getValue("FAVICON"));
        if (fileContent != null)
        {
            try
            {
                // Picks an entry by the same width and depth rule as updateFavicon, but with no
                // fallback to the first entry: if nothing qualifies, no frame icon is sent.
                List<ReactUIApplicationSettingsWorkScreen.IconData> iconList = null;

                iconList = ReactUIApplicationSettingsWorkScreen.parseIcons(fileContent);

                BufferedImage bufferedImage = null;
                ReactUIApplicationSettingsWorkScreen.IconInfo iconInfo = null;
                int size = iconList.size();

                for (int i = 0; i < size; i++)
                {
                    ReactUIApplicationSettingsWorkScreen.IconInfo currentIconInfo = iconList.get(i).iconInfo;
                    if (currentIconInfo.width >= 24 && currentIconInfo.bitCount >= 24)
                    {
                        if (iconInfo == null
                                || (iconInfo != null && currentIconInfo.width > iconInfo.width && currentIconInfo.bitCount >= iconInfo.bitCount))
                        {
                            iconInfo = currentIconInfo;
                            bufferedImage = iconList.get(i).readBufferedImage();
                        }
                    }
                }

                if (bufferedImage != null)
                {
                    // The chosen image is encoded as PNG into memory before it is sent.
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    new SwingImage(new ImageIcon(bufferedImage)).saveAs(outStream,
                            IImage.ImageType.PNG);

                    IDataBook applicationBook = wizardManager.getDataBook("applications");
                    String resourceName = applicationBook.getValueAsString("FRAME_IMAGE");

                    // The cached image under the FRAME_IMAGE resource name is cleared first. Then
                    // the server's resourceAccess object gets the application ID, that name and
                    // the PNG bytes.
                    UIImage.clearImage(resourceName);
                    wizardManager.getVisionX().getConnection().call("resourceAccess",
                            "updateClientResource",
                            new Object[] {
                                applicationBook.getValue("ID"),
                                resourceName,
                                outStream.toByteArray()
                            });
                }
            }
            catch (Exception e)
            {
                // Any parse, encode or call error is shown to the user and not thrown on.
                ExceptionHandler.show(e);
            }
        }
    }

    public void doLauncherActivated() throws Throwable
    {
        // Asks the server object named like webSettingsBook whether the CSS of this application
        // was changed outside the screen; the reply is cast to Boolean.
        if ((Boolean)getConnection().call(webSettingsBook.getName(), "isCssModified",
                new Object[] {
                    webSettingsBook.getValue("APPL_ID")
                }))
        {
            // Asks first; doReloadCss runs only if the user agrees.
            getApplication().showQuestion(this,
                    "The style file was changed by an external tool.\n\nDo you want to reload the file?", "doReloadCss");
        }
    }

    public void doReloadCss() throws ModelException
    {
        // Reloads webSettingsBook from the server to pick up the changed CSS.
        webSettingsBook.reload();
    }
}
