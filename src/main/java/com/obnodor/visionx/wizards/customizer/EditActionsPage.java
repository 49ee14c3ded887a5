package com.obnodor.visionx.wizards.customizer;

import com.obnodor.apps.components.ExternalEditor;
import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.calculate.CalculatedField;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.ext.JVxScrollPane;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.action.IParameter;
import com.obnodor.visionx.action.VarArgParameter;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.components.SyntaxTextArea;
import com.obnodor.visionx.designer.DesigntimeListenerInfo;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.eplug.EPlugConnector;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizard.WizardPage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIFontAwesome;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.celleditor.UITextCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook.WriteBackIsolationLevel;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.LongDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IControllable;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UITabsetEvent;
import jvx.rad.util.SilentAbortException;

import org.fife.rsta.ac.java.JavaCompletionProvider;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.TableContent;
import com.obnodor.rad.application.Application;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.model.Filter;
import com.obnodor.rad.application.ApplicationUtil;
import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.layout.IFormLayout;
import java.util.Objects;

/**
 * The <code>EditActionsPage</code> is a <code>WizardPage</code> which can visually
 * edit action source code.
 */
public class EditActionsPage extends WizardPage implements MouseListener, MouseMotionListener
{
    /** maximum of parameters. */
    public static final int MAX_PARAMETERS = 100;

    /** the column names linked by the action cell editor. */
    static String[] linkColumnNames;
    
    /** the parameter types. */
    HashMap<String, IParameter> parameterTypes = new HashMap<String, IParameter>();

    // Images
    /** the eye icon. */
    final static IImage eyeIcon = UIFontAwesome.getImage("FontAwesome.eye");
    /** the eye slash icon. */
    final static IImage eyeSlashIcon = UIFontAwesome.getImage("FontAwesome.eye-slash");

    /** the text cell editor. */
    final static UITextCellEditor textCellEditor = new UITextCellEditor();

    /**
     * Mapping of each statement type to the type of the block it belongs to.
     */
    private static final Map<String, String> keywordBlockTypes = new HashMap<String, String>();

    /** action type cell editor. */
    private static final UIChoiceCellEditor typeCellEditor = new UIChoiceCellEditor();

    /** references to the images used to represent the different types. */
    static final HashMap<Object, IImage> typeImages = new HashMap<Object,IImage>();

    /** the highlight color. */
    static final UIColor highlightColor = new UIColor(0x244061);

    /** colors for the vertical compartments. */
    static final UIColor[] stripeColors = { UIColor.white,
        UIColor.controlReadOnlyBackground};

    /** the drop indicator color. */
    static final UIColor dropIndicatorColor = new UIColor(0xc84a3d);

    /** reference for the lifecycle objects book. */
    private IDataBook lifeCycleObjectsBook;

    /** reference for the lifecycle object imports book. */
    private IDataBook lifeCycleImportsBook;

    /** reference for the lifecycle object actions book. */
    private IDataBook lifeCycleActionsBook;

    /** reference for the server objects book. */
    private IDataBook serverObjectsBook;

    /** reference for the work screens book. */
    private IDataBook workScreensBook;

    /** reference for the workscreen members book. */
    private IDataBook workScreenMembersBook;

    /** reference for the member properties book. */
    private IDataBook memberPropertiesBook;

    /** reference for the member events book. */
    private IDataBook memberEventsBook;

    /** reference for the work screen actions book. */
    private IDataBook workScreenActionsBook;

    /** empty row which shows the name of the current action. */
    private IDataRow emptyActionRow;

    /** the actions databook. */
    private MemDataBook actionsBook;

    /** cell editor for the group column. */
    private UILinkedCellEditor groupCellEditor = new UILinkedCellEditor();

    /** the server session actions databook.*/
    private MemDataBook sessionActionsBook = new MemDataBook();

    /** main page layout. */
    private UIFormLayout mainLayout = new UIFormLayout();

    /** name editor. */
    private UIEditor nameEditor = new UIEditor();

    /** description editor. */
    private UIEditor descriptionEditor = new UIEditor();

    /** main action panel. */
    private UIPanel actionsPanel = new UIPanel();

    /** base panel between the depth indicator icons. */
    private UIPanel spacerPanel = new UIPanel();

    /** base panel for the drop marker between the depth indicator icons. */
    private UIPanel dropPanel = new UIPanel();

    /** depth indicator icons for the depth marker. */
    private UIPanel stripePanel = new UIPanel();

    /** marker when dropping or moving a statement. */
    private UIPanel dropMarkerPanel = new UIPanel();

    /** validate the current action. */
    UIButton validateButton = new UIButton();

    /** show code in eclipse. */
    private UIButton showSourceButton = new UIButton();

    /** the source code editor. */
    ExternalEditor sourceEditor;

    /** source code text area.*/
    private RSyntaxTextArea sourceTextArea;

    /** tab panel for showing description and action. */
    private UITabsetPanel tabPanel = new UITabsetPanel();

    /** layout for the action panel. */
    private UIFlowLayout actionsLayout = new UIFlowLayout();

    /** scroll panel for the action panel. */
    UIScrollPanel actionsScrollPanel = new UIScrollPanel();

    /** list with parse errors. */
    private ArrayUtil<String> parseErrors = new ArrayUtil<String>();

    /** holds the list or parameter when dragging. */
    private List<EditActionsPage.Action> draggedActions = null;

    /** whether a drag cycle is started. */
    private boolean dragStarted = false;

    /** the index of the dragged actions, -1 if not dragging. */
    private int dragIndex = -1;

    /** the level for the dragged actions. */
    private int dragLevel = 0;

    /** the currently selected model object.*/
    private Object selectedObject = null;

    /** background of the highlighted components. */
    private HashMap<IComponent, IColor> highlightedBackgrounds = new HashMap<IComponent, IColor>();

    /** remember the source for which the event section has been initialized. */
    private Object eventSource = null;

    /** type of the current event. */
    private String eventType = null;

    /** calculated method name of the current event. */
    private String eventMethodName = null;

    /** prefix for the event description management. */
    private String eventDescriptionPrefix = null;

    /** the timer to use for auto scrolling. */
    private Timer scrollTimer = new Timer();

    /** the direction of scrolling. */
    int scrollDirection = 0;

    /** signal for skipping the scroll reset caused by rebuilding the model. */
    boolean skipScrollReset = false;

    /** protect from event reprocessing (used in event initialization). */
    boolean initializingEvents = false;

    /** path of the delete image. */
    public static final String IMAGE_DELETE = "/com/obnodor/visionx/action/images/delete.png";

    /** path of the delete image when hovered. */
    public static final String IMAGE_DELETE_OVER = "/com/obnodor/visionx/action/images/delete_over.png";

    /**
     * Maps each statement keyword to the keyword that opens its block, used to group sections such
     * as else or catch with their opening statement.
     */
    static
    {
        keywordBlockTypes.put("if", "if");
        keywordBlockTypes.put("else if", "if");
        keywordBlockTypes.put("else", "if");
        keywordBlockTypes.put("while", "while");
        keywordBlockTypes.put("for", "for");
        keywordBlockTypes.put("try", "try");
        keywordBlockTypes.put("catch", "try");
        keywordBlockTypes.put("finally", "try");
        keywordBlockTypes.put("do", "do");
        keywordBlockTypes.put("User defined code", "User defined code");

        // Allowed values and image names must stay in the same order; the loop below pairs them by
        // index.
        typeCellEditor.setAllowedValues(new Object[] {"do", "if", "else if", "else", "while", "for", "try", "catch", "finally"});
        typeCellEditor.setImageNames(new String[] {"/com/obnodor/visionx/action/images/action.png",
                   "/com/obnodor/visionx/action/images/if.png",
                   "/com/obnodor/visionx/action/images/elseif.png",
                   "/com/obnodor/visionx/action/images/else.png",
                   "/com/obnodor/visionx/action/images/while.png",
                   "/com/obnodor/visionx/action/images/for.png",
                   "/com/obnodor/visionx/action/images/try.png",
                   "/com/obnodor/visionx/action/images/catch.png",
                   "/com/obnodor/visionx/action/images/finally.png"});

        final int typeCount = typeCellEditor.getAllowedValues().length;
        for (int i = 0; i < typeCount; i++)
        {
            IImage icon = UIImage.getImage(typeCellEditor.getImageNames()[i]);
            typeImages.put(typeCellEditor.getAllowedValues()[i], icon);
        }
    }

    /**
     * Creates a new instance of <code>EditActionsPage</code>.
     *
     * @param pParent the parent wizard
     * @throws ModelException if the page cannot be initialized.
     */
    public EditActionsPage(Wizard pParent) throws ModelException
    {
        super(pParent);

        setName("Edit Action");

        validateButton.setText("Validate");
        validateButton.setImage(UIImage.getImage("IMAGE_TEST"));
        validateButton.setImageTextGap(10);
        validateButton.setBackground(null);
        validateButton.setFocusable(false);
        validateButton.eventAction().addListener(this, "doValidateAction");

        showSourceButton.setText("Show source code");
        showSourceButton.setImageTextGap(10);
        showSourceButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/eclipse.png"));
        showSourceButton.setBackground(null);
        showSourceButton.eventAction().addListener(this, "doShowActionInEclipse");

        // Trims two pixels on each side of the validate button.
        IInsets margins = validateButton.getMargins();
        margins.setLeft(margins.getLeft() - 2);
        margins.setRight(margins.getRight() - 2);
        validateButton.setMargins(margins);

        WizardManager manager = getWizardManager();
        lifeCycleObjectsBook = manager.getDataBook("lifeCycleObjects");
        lifeCycleImportsBook = manager.getDataBook("lifeCycleObjectImports");
        lifeCycleActionsBook = manager.getDataBook("lifeCycleObjectActions");
        serverObjectsBook = manager.getDataBook("serverObjects");
        workScreensBook = manager.getDataBook("workScreens");
        workScreenMembersBook = manager.getDataBook("workScreenMembers");
        memberPropertiesBook = manager.getDataBook("workScreenMemberProperties");
        memberEventsBook = manager.getDataBook("workScreenMemberEvents");
        workScreenActionsBook = manager.getDataBook("workScreenActions");
        // Holds only the action name shown in the disabled name editor.
        emptyActionRow = workScreenActionsBook.createEmptyDataRow(null);
        actionsBook = createActionsDataBook();
        // The group column uses a linked editor whose reference is set when the actions are
        // loaded.
        actionsBook.getRowDefinition().getColumnDefinition("GROUP").getDataType().setCellEditor(groupCellEditor);
        sessionActionsBook = createSessionActionsDataBook();

        nameEditor.setDataRow(emptyActionRow);
        nameEditor.setColumnName("NAME");
        nameEditor.setEnabled(false);
        descriptionEditor.setDataRow(workScreenActionsBook);
        descriptionEditor.setColumnName("DESCRIPTION");
        descriptionEditor.setCellEditor(VisionXUtil.MULTILINE_EDITOR);

        sourceTextArea = new SyntaxTextArea(20, 60);
        sourceTextArea.setSyntaxEditingStyle("text/java");
        sourceTextArea.setAutoIndentEnabled(true);
        sourceTextArea.setBracketMatchingEnabled(true);
        sourceTextArea.setCodeFoldingEnabled(true);
        sourceTextArea.setCaretPosition(0);
        sourceTextArea.setClearWhitespaceLinesEnabled(false);
        sourceTextArea.setCloseCurlyBraces(true);
        sourceTextArea.setLineWrap(false);
        sourceTextArea.setEditable(true);
        sourceTextArea.setMarkOccurrences(true);
        sourceTextArea.getDocument().addDocumentListener(new ModelSavingDocumentListener(this));
        try
        {
            Theme theme = Theme.load(ResourceUtil.getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/eclipse.xml"));
            theme.apply(sourceTextArea);
        }
        catch (Exception ex)
        {
            debug(ex);
        }
        sourceTextArea.setTabSize(4);
        sourceTextArea.setWhitespaceVisible(false);

        RTextScrollPane sp = new RTextScrollPane(sourceTextArea, true);
        sp.setBorder(null);

        JavaCompletionProvider provider = new JavaCompletionProvider();
        new AutoCompletion(provider).install(sourceTextArea);

        sourceEditor = new ExternalEditor(new ExternalEditor.TextEditorComponent(sp, sourceTextArea));
        sourceEditor.setDataRow(workScreenActionsBook);
        sourceEditor.setColumnName("SOURCE");

        UIPanel sourcePanel = new UIPanel();
        sourcePanel.setLayout(new UIBorderLayout());
        sourcePanel.add(sourceEditor, UIBorderLayout.CENTER);

        actionsLayout.setMargins(5, 2, 17, 2);
        actionsLayout.setOrientation(UIFlowLayout.VERTICAL);
        actionsLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_STRETCH);
        actionsLayout.setComponentAlignment(UIFlowLayout.ALIGN_STRETCH);
        actionsLayout.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
        actionsLayout.setVerticalGap(0);
        actionsScrollPanel.setLayout(actionsLayout);
        actionsScrollPanel.setBackground(UIColor.white);

        UIFlowLayout buttonsLayout = new UIFlowLayout();
        buttonsLayout.setMargins(0, 0, 0, 0);
        buttonsLayout.setOrientation(UIFlowLayout.VERTICAL);
        buttonsLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_STRETCH);
        buttonsLayout.setComponentAlignment(UIFlowLayout.ALIGN_STRETCH);
        buttonsLayout.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
        buttonsLayout.setVerticalGap(0);

        UIButton treelabel = new UIButton();
        treelabel.setBackground(null);
        treelabel.setImageTextGap(10);
        treelabel.setMargins(2, 7, 2, 10);
        treelabel.setText("Statements");
        treelabel.setImage(UIImage.getImage("/com/obnodor/visionx/action/images/statement.png"));
        treelabel.setHorizontalAlignment(UIButton.ALIGN_LEFT);
        treelabel.setImageTextGap(5);
        treelabel.setFocusable(false);
        treelabel.setFont(new UIFont(treelabel.getFont().getName(), 1,
                treelabel.getFont().getSize()));

        UILabel spacer = new UILabel();
        spacer.setPreferredSize(0, 5);

        UIPanel buttonsPanel = new UIPanel();
        buttonsPanel.setBackground(UIColor.white);
        buttonsPanel.setLayout(buttonsLayout);
        buttonsPanel.add(treelabel);
        buttonsPanel.add(spacer);
        buttonsPanel.add(createActionButton("do", "/com/obnodor/visionx/action/images/action.png", "Command"));
        buttonsPanel.add(createActionButton("if", "/com/obnodor/visionx/action/images/if.png", "Condition"));
        buttonsPanel.add(createActionButton("for", "/com/obnodor/visionx/action/images/for.png", "Repeat"));

        UIIcon dragIcon = new UIIcon();
        dragIcon.setImage(UIImage.getImage("/com/obnodor/visionx/action/images/separator_left.png"));
        dragIcon.setVerticalAlignment(UIIcon.ALIGN_STRETCH);

        UIFormLayout actionLayout = new UIFormLayout();
        actionLayout.setMargins(0, 0, 0, 0);
        actionLayout.setHorizontalGap(0);

        actionsPanel.setLayout(actionLayout);
        actionsPanel.setBackground(UIColor.white);
        actionsPanel.add(actionsScrollPanel, actionLayout.getConstraints(0, 0, -3, -1));
        actionsPanel.add(dragIcon, actionLayout.getConstraints(-2, 0, -2, -1));
        actionsPanel.add(buttonsPanel, actionLayout.getConstraints(-1, 0, -1, -1));

        ((Container)actionsPanel.getResource()).addMouseListener(this);
        ((Container)actionsPanel.getResource()).addMouseMotionListener(this);
        ((Container)actionsScrollPanel.getResource()).addMouseListener(this);
        ((Container)actionsScrollPanel.getResource()).addMouseMotionListener(this);

        tabPanel.add(descriptionEditor, "Description");
        tabPanel.add(actionsPanel, "Action");

        if (manager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.Development))
        {
            tabPanel.add(sourcePanel, "Source code");
        }

        mainLayout.setVerticalGap(15);
        setLayout(mainLayout);

        add(new UILabel("Name"), mainLayout.getConstraints(0, 0));
        add(nameEditor, mainLayout.getConstraints(1, 0, -1, 0));
        add(tabPanel, mainLayout.getConstraints(0, 1, -1, -1));

        tabPanel.eventTabActivated().addListener(new TabActivationListener(this));
        setPreferredSize(1024, 480);

        spacerPanel.setPreferredSize(5, 5);
        UIBorderLayout dropLayout = new UIBorderLayout();
        dropLayout.setMargins(5, 5, 5, 5);
        dropPanel.setLayout(dropLayout);
        dropPanel.add(spacerPanel, UIBorderLayout.CENTER);

        UIFlowLayout stripeLayout = new UIFlowLayout();
        stripeLayout.setMargins(0, 0, 0, 0);
        stripeLayout.setHorizontalGap(0);
        stripeLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
        stripeLayout.setVerticalAlignment(UIFlowLayout.ALIGN_STRETCH);

        stripePanel.setLayout(stripeLayout);
        stripePanel.setBackground(null);
        // Stripes alternate colours, 26 pixels each, and indicate the drop level; 15 stripes are
        // prepared.
        for (int i = 0; i < 15; i++)
        {
            UIPanel colorPanel = new UIPanel();
            colorPanel.setPreferredSize(26, 1);
            colorPanel.setBackground(stripeColors[i % stripeColors.length]);
            stripePanel.add(colorPanel);
        }
        dropMarkerPanel.setLayout(new UIBorderLayout());
        dropMarkerPanel.setBackground(null);
        dropMarkerPanel.add(dropPanel, UIBorderLayout.CENTER);
        dropMarkerPanel.add(stripePanel, UIBorderLayout.WEST);

        debug("Initialized!");
    }

    /**
     * Creates the databook for the actions.
     *
     * @return  the actions databook
     * @throws ModelException if the object cannot be initialized correctly.
     */
    public static MemDataBook createActionsDataBook() throws ModelException
    {
        MemDataBook actionsBook = new MemDataBook();
        IRowDefinition rowDefinition = actionsBook.getRowDefinition();

        rowDefinition.addColumnDefinition(new ColumnDefinition("TYPE"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("IMPORTS"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("COMMANDDEFINITION"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("DEPRECATED"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("PARSEORDER", new LongDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("SESSIONACTION"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("GROUP"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("DESCRIPTION"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMCOUNT", new LongDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("SOURCE"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("VARTYPE"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("VARNAME"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("VARS", new ObjectDataType()));

        // Each action row has fixed column sets for up to MAX_PARAMETERS parameters.
        for (int i = 0; i < MAX_PARAMETERS; i++)
        {
            rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMTITLE_" + i));
            rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMDESCRIPTION_" + i));
            rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMTYPE_" + i));
            rowDefinition.getColumnDefinition("PARAMTYPE_" + i).setFilterable(false);
            rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMCLASS_" + i));
            rowDefinition.getColumnDefinition("PARAMCLASS_" + i).setFilterable(false);
            rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMMANDATORY_" + i, new BooleanDataType()));
            rowDefinition.getColumnDefinition("PARAMMANDATORY_" + i).setFilterable(false);
            rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMLABEL_" + i));
            rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMSOURCE_" + i));
        }

        rowDefinition.setColumnView(null, new ColumnView(new String[] {"LABEL" }));
        // The action editor copies every column except type, source and variables from the chosen
        // definition.
        linkColumnNames = ArrayUtil.removeAll(rowDefinition.getColumnNames(), new String[] {"TYPE", "SOURCE", "VARS"});

        UILinkedCellEditor actionEditor = new UILinkedCellEditor(new ReferenceDefinition(linkColumnNames, actionsBook, linkColumnNames));
        actionEditor.setSearchColumnMapping(new ColumnMapping(new String[] {"TYPE"}));
        // Deprecated definitions are excluded from the selection.
        actionEditor.setAdditionalCondition(new Equals("DEPRECATED", null));
        actionEditor.setSortByColumnName(true);
        rowDefinition.getColumnDefinition("LABEL").getDataType().setCellEditor(actionEditor);
        rowDefinition.getColumnDefinition("TYPE").getDataType().setCellEditor(typeCellEditor);

        actionsBook.setName("actions");
        actionsBook.open();
        actionsBook.setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);

        return actionsBook;
    }

    /**
     * Creates a server actions databook.
     * use this data model to store all available server session actions.
     *
     * @return the actions databook
     * @throws ModelException in case the databook cannot be initialized correctly.
     */
    public static MemDataBook createSessionActionsDataBook() throws ModelException
    {
        MemDataBook sessionActionBook = new MemDataBook();
        IRowDefinition rowDefinition = sessionActionBook.getRowDefinition();
        rowDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("NAME"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMETERS"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("RETURN"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("EXCEPTION"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("IMPORTS"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("DESCRIPTION"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("TAGS"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("SOURCE"));

        sessionActionBook.setName("serverActions");
        sessionActionBook.open();
        return sessionActionBook;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activatePage() throws Throwable
    {
        super.activatePage();

        // Actions are loaded before events are initialized, since parsing the source looks up the
        // action definitions.
        loadActions();

        setErrorMessage(null);

        initializeEvents();

        tabPanel.setSelectedIndex(0);

        setValidateActionVisible(true);
        validateButton.setEnabled(false);
        // Each edit of the current action enables the validate button again.
        workScreenActionsBook.eventValuesChanged().addListener(this, "invalidateAction");

        IPanel optionPanel = getOptionPanel();

        UIFormLayout formLayout = (UIFormLayout)optionPanel.getLayout();

        LicenseInfo licenseInformation = getWizardManager().getVisionX().getLicenseInformation();
        if (licenseInformation.hasFeature(ProductFeature.Development) && licenseInformation.hasFeature(ProductFeature.EPlug))
        {
            optionPanel.add(showSourceButton, formLayout.getConstraints(1, 0));
        }

        showSourceButton.setEnabled(!workScreenActionsBook.isInserting());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelPage() throws Throwable
    {
        workScreenActionsBook.eventValuesChanged().removeListener(this);
        super.cancelPage();

        getWizardManager().restoreAllDataBooks();
        getWizardManager().getDesigner().doSynchronizeModelSelection(selectedObject, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishPage() throws Throwable
    {
        validateAction(true);
        // A failed validation aborts finishing silently; the message is already shown.
        if (getErrorMessage() != null)
        {
            throw new SilentAbortException("Finish failed!");
        }

        workScreenActionsBook.eventValuesChanged().removeListener(this);
        super.finishPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinishAllowed() throws Throwable
    {
        return super.isFinishAllowed();
    }

    /**
     * Scrolls the panel to reach the component which is currently edited.
     *
     * @throws Throwable on any kind of exception.
     */
    public void doActiveControlChanged() throws Throwable
    {
        IControllable control = getActiveControl();

        if (control instanceof IComponent)
        {
            JVxScrollPane scrollPane = (JVxScrollPane) actionsScrollPanel.getResource();
            Component view = (Component) ((IComponent) control).getResource();

            Rectangle bounds = view.getBounds();
            Container parent = view.getParent();

            // Bounds are converted into the coordinates of the scroll view by adding each parent's
            // offset.
            while (parent != null && parent != scrollPane.getViewportView())
            {
                bounds.x += parent.getLocation().x;
                bounds.y += parent.getLocation().y;
                parent = parent.getParent();
            }

            Rectangle visibleRect = scrollPane.getViewport().getViewRect();

            // Keeps a 5 pixel margin on the far side and 2 pixels on the near side when scrolling
            // the edited control into view.
            if (bounds.x + bounds.width > visibleRect.x + visibleRect.width - 5)
            {
                // component is beyond the right edge
                visibleRect.x = bounds.x + bounds.width - visibleRect.width + 5;
            }
            if (bounds.x < visibleRect.x + 2)
            {
                // ensure that the component is really visible
                visibleRect.x = bounds.x - 2;
            }

            if (bounds.y + bounds.height > visibleRect.y + visibleRect.height - 5)
            {
                // component is beyond bottom edge
                visibleRect.y = bounds.y + bounds.height - visibleRect.height + 5;
            }

            if (bounds.y < visibleRect.y + 2)
            {
                // ensure that the component is really visible
                visibleRect.y = bounds.y - 2;
            }

            // do the scrolling
            scrollPane.getHorizontalScrollBar().setValue(visibleRect.x);
            scrollPane.getVerticalScrollBar().setValue(visibleRect.y);
        }
    }

    /**
     * Scans for all available actions.
     * <p>
     * The designer provides an action.xml file which contains all supported action types.
     * The actions are stored in databooks and can be used as choice editor.
     * </p>
     *
     * @throws ModelException on exception.
     */
    private void loadActions() throws ModelException
    {
        actionsBook.setReadOnly(false);
        actionsBook.setSort(null);
        actionsBook.setFilter(null);
        actionsBook.deleteAllRows();
        actionsBook.saveAllRows();

        AbstractVisionX visionX = getWizardManager().getVisionX();
        EmbeddedApplication application = visionX.getCurrentApplication();
        UIDesigner designer = application.getDesigner();
        LicenseInfo licenseInfo = visionX.getLicenseInformation();

        XmlNode xmlNode = designer.loadXml("/com/obnodor/visionx/action/action.xml");
        List<XmlNode> typeNodes = xmlNode.getNodes("/actions/parametertypes/parameter");
        this.parameterTypes.clear();
        for (XmlNode type : typeNodes)
        {
            String typeName = type.getNodeValue("name");
            String className = type.getNodeValue("class");
            try
            {
                IParameter actionType = (IParameter)Class.forName(
                        className, true, application.getApplicationClassLoader()).getConstructor().newInstance();
                parameterTypes.put(typeName, actionType);
            }
            catch (Exception ex)
            {
                error(ex);
            }
        }

        List<XmlNode> actionNodes = xmlNode.getNodes("/actions/action");
        LinkedHashSet<String> groups = new LinkedHashSet<String>();
        LinkedHashSet<String> types = new LinkedHashSet<String>();
        HashMap<String, String> groupType = new HashMap<String, String>();

        // Load available actions and remember available groups
        for (XmlNode curr : actionNodes)
        {
            List<XmlNode> parameterNodes = curr.getNodes("/parameter");

            if (curr.getNodeValue("commanddefinition") != null)
            {
                // A definition that uses a licensed capability is only loaded when the matching
                // product feature is licensed.
                if ((!curr.getNodeValue("commanddefinition").contains("importFile") ||
                        (licenseInfo.hasFeature(ProductFeature.XlsImport) || licenseInfo.hasFeature(ProductFeature.XmlImport))) &&
                    (!curr.getNodeValue("commanddefinition").contains("isMobileEnvironment") || licenseInfo.hasFeature(ProductFeature.Mobile)) &&
                    (!curr.getNodeValue("commanddefinition").contains("isWebEnvironment") || licenseInfo.hasFeature(ProductFeature.Html5)) &&
                    (!curr.getNodeValue("commanddefinition").contains("\"APPSERVICES\"") || licenseInfo.hasFeature(ProductFeature.WebServices)) &&
                    (!curr.getNodeValue("commanddefinition").contains("isDesktopEnvironment") ||
                            (licenseInfo.hasFeature(ProductFeature.Mobile) || licenseInfo.hasFeature(ProductFeature.Html5) || licenseInfo.hasFeature(ProductFeature.WebServices))))
                {
                    String type = curr.getNodeValue("type");
                    String commandDefinition = compactSource(curr.getNodeValue("commanddefinition"));
                    String deprecated = curr.getNodeValue("deprecated");
                    String varType = curr.getNodeValue("vartype");
                    String varName = curr.getNodeValue("varname");

                    actionsBook.insert(false);

                    actionsBook.setValue("TYPE", type);
                    actionsBook.setValue("IMPORTS", curr.getNodeValue("imports"));
                    actionsBook.setValue("COMMANDDEFINITION", commandDefinition);
                    actionsBook.setValue("DEPRECATED", translate(deprecated));
                    actionsBook.setValue("VARTYPE", varType);
                    actionsBook.setValue("VARNAME", varName);
                    // The negative length of the definition without placeholders is stored, so an
                    // ascending sort on PARSEORDER tries the longest, most specific definitions
                    // first.
                    actionsBook.setValue("PARSEORDER", (long)-commandDefinition.replace("*", "").length());
                    actionsBook.setValue("SESSIONACTION", curr.getNodeValue("sessionaction"));
                    actionsBook.setValue("LABEL", translate(curr.getNodeValue("label")));
                    actionsBook.setValue("DESCRIPTION", translate(curr.getNodeValue("description")));
                    // Parameter count is zero when the action declares no parameter nodes.
                    actionsBook.setValue("PARAMCOUNT", parameterNodes == null ? 0 : Long.valueOf(parameterNodes.size()));
                    String group = curr.getNodeValue("group");
                    if (!StringUtil.isEmpty(group))
                    {
                        group = translate(group);
                        groups.add(group);
                        types.add(type);
                        groupType.put(group, type);
                        actionsBook.setValue("GROUP", group);
                    }

                    if (parameterNodes != null)
                    {
                        for (int i = 0; i < parameterNodes.size(); i++)
                        {
                            XmlNode parameter = parameterNodes.get(i);
                            actionsBook.setValue("PARAMTITLE_" + i, translate(parameter.getNodeValue("title")));
                            actionsBook.setValue("PARAMDESCRIPTION_" + i, translate(parameter.getNodeValue("description")));
                            actionsBook.setValue("PARAMTYPE_" + i, parameter.getNodeValue("type"));
                            actionsBook.setValue("PARAMCLASS_" + i, parameter.getNodeValue("class"));
                            actionsBook.setValue("PARAMMANDATORY_" + i, Boolean.valueOf(parameter.getNodeValue("mandatory")));
                            actionsBook.setValue("PARAMSOURCE_" + i, parameter.getNodeValue("defaultsource"));
                            actionsBook.setValue("PARAMLABEL_" + i, parameter.getNodeValue("defaultlabel"));
                        }
                    }

                    actionsBook.saveSelectedRow();

                    // Deprecated actions are saved first and then deleted, so they are not offered
                    // for selection.
                    if (deprecated != null)
                    {
                        actionsBook.delete();
                    }
                }
            }
        }

        // Add action 'Else if' if action 'If' is enabled
        int rowCount = actionsBook.getRowCount();
        for (int i = 0; i < rowCount; i++)
        {
            IDataRow curr = actionsBook.getDataRow(i);
            if ("if".equals(curr.getValue("TYPE")))
            {
                actionsBook.insert(false);
                actionsBook.setValues(null, curr.getValues(null));
                actionsBook.setValue("TYPE", "else if");
                actionsBook.saveSelectedRow();
            }
        }
        // The actions book is read only after loading; it serves as a lookup for the action cell
        // editor.
        actionsBook.setReadOnly(true);

        // Remember available groups
        String[] sortedGroups = groups.toArray(new String[groups.size()]);
        // Groups are shown alphabetically after the "<All>" entries.
        Arrays.sort(sortedGroups);
        MemDataBook actionGroups = new MemDataBook();
        actionGroups.setName("actionGroups");
        actionGroups.getRowDefinition().addColumnDefinition(new ColumnDefinition("TYPE"));
        actionGroups.getRowDefinition().addColumnDefinition(new ColumnDefinition("GROUP"));
        actionGroups.getRowDefinition().addColumnDefinition(new ColumnDefinition("DISPLAY"));
        actionGroups.open();
        actionGroups.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[] {"DISPLAY"}));

        String all = translate("<All>");
        // One "<All>" entry per type lets the group editor clear the group filter for that type.
        for (String type : types)
        {
            actionGroups.insert(false);
            actionGroups.setValue("TYPE", type);
            actionGroups.setValue("DISPLAY", all);
        }

        for (String group : sortedGroups)
        {
            actionGroups.insert(false);
            actionGroups.setValue("TYPE", groupType.get(group));
            actionGroups.setValue("GROUP", group);
            actionGroups.setValue("DISPLAY", group);
        }
        actionGroups.saveSelectedRow();

        groupCellEditor.setLinkReference(new ReferenceDefinition(new String[] {"GROUP"}, actionGroups, new String[] {"GROUP"}));
        groupCellEditor.setDisplayReferencedColumnName("DISPLAY");

        // Load available server session actions
        sessionActionsBook.setReadOnly(false);
        sessionActionsBook.setFilter(null);
        sessionActionsBook.deleteAllRows();

        xmlNode = designer.loadXml("/com/obnodor/visionx/action/serveraction.xml");
        List<XmlNode> sessionActionNodes = xmlNode.getNodes("/serveractions/sessionaction");

        for (XmlNode curr : sessionActionNodes)
        {
            sessionActionsBook.insert(false);
            sessionActionsBook.setValue("LABEL", curr.getNodeValue("label"));
            sessionActionsBook.setValue("NAME", curr.getNodeValue("name"));
            sessionActionsBook.setValue("PARAMETERS", curr.getNodeValue("parameters"));
            sessionActionsBook.setValue("RETURN", curr.getNodeValue("return"));
            sessionActionsBook.setValue("EXCEPTION", curr.getNodeValue("exception"));
            sessionActionsBook.setValue("IMPORTS", curr.getNodeValue("imports"));
            sessionActionsBook.setValue("DESCRIPTION", curr.getNodeValue("description"));
            sessionActionsBook.setValue("TAGS", curr.getNodeValue("tags"));
            sessionActionsBook.setValue("SOURCE", curr.getNodeValue("source"));
        }

        sessionActionsBook.saveSelectedRow();
        sessionActionsBook.setReadOnly(true);
    }

    /**
     * creates a {@link UIPanel} which contains a label and an icon.
     *
     * @param name the name of the command, this is used e.g. for the variable name
     * @param iconImage the icon image path
     * @param label the label for the component, could be localized.
     *
     * @return the created component
     */
    private IComponent createActionButton(String name, String iconImage, String label)
    {
        if (label == null)
        {
            label = name;
        }

        UILabel l = new UILabel(label);

        UIBorderLayout layout = new UIBorderLayout();
        layout.setMargins(3, 9, 3, 5);
        layout.setHorizontalGap(8);

        UIPanel panel = new UIPanel(layout);
        panel.setBackground(null);

        panel.add(new UIIcon(iconImage), UIBorderLayout.WEST);
        panel.add(l, UIBorderLayout.CENTER);

        actionTypeByComponent.put(panel, name);
        actionTypeByComponent.put(panel.getComponent(0), name);
        actionTypeByComponent.put(panel.getComponent(1), name);

        return panel;
    }

    /**
     * this is used for dragging actions.
     */
    private HashMap<IComponent, String> actionTypeByComponent = new HashMap<IComponent, String>();

    /**
     * Retrieves the number of commands.
     *
     * @return the number of commands.
     */
    public int getActionCount()
    {
        return actionsScrollPanel.getComponentCount();
    }

    /**
     * Retrieves the Action at the specified index.
     *
     * @param pIndex the index of the action to find.
     * @return  the action at the specified index.
     */
    public Action getAction(int pIndex)
    {
        return (Action)actionsScrollPanel.getComponent(pIndex);
    }

    /**
     * Generates the required java imports for the associated commands.
     *
     * @throws ModelException on exception.
     */
    public void generateImports() throws ModelException
    {
        SimpleJavaSource model = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");

        int componentListCount = getActionCount();
        for (int i = 0; i < componentListCount; i++)
        {
            Action currentCommand = getAction(i);

            if (!currentCommand.isUserDefinedCode())
            {
                String importList = currentCommand.dataRow.getValueAsString("IMPORTS");
                if (importList != null)
                {
                    String[] imports = importList.split(",");
                    for (int i1 = 0; i1 < imports.length; i1++)
                    {
                        model.addImport(imports[i1]);
                    }
                }
            }
        }
    }

    /**
     * Generates the body of the current method for the source code editor.
     * @return the generated source code.
     * @throws ModelException on exception.
     */
    public String generateSource() throws ModelException
    {
        SimpleJavaSource model = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
        StringBuilder sourceCode = new StringBuilder();

        String errorText = null;
        int level = 0;

        int componentListCount = getActionCount();
        for (int i = 0; i < componentListCount; i++)
        {
            try
            {
                Action currentCommand = getAction(i);
                Object currentCommandType = currentCommand.getType();

                // Close open levels
                while (level > currentCommand.getLevel())
                {
                    level--;
                    for (int i1 = 0; i1 <= level; i1++)
                    {
                        sourceCode.append("  ");
                    }
                    sourceCode.append("}\n");
                }

                level = currentCommand.getLevel();
                // Every statement except a plain command opens a block, so following actions are
                // at least one level deeper.
                if (!"do".equals(currentCommandType))
                {
                    level++;
                }

                // the empty action that each level keeps as drop target is left out
                if (currentCommand.isEmpty())
                {
                    continue;
                }

                String command;

                if (!currentCommand.isUserDefinedCode())
                {
                    String importList = currentCommand.dataRow.getValueAsString("IMPORTS");
                    if (importList != null)
                    {
                        // this does not add them to the table but to the java source code model
                        String[] imports = importList.split(",");
                        for (int i1 = 0; i1 < imports.length; i1++)
                        {
                            model.addImport(imports[i1]);
                        }
                    }

                    final String copyParameter = "COPY";

                    for (int parameterIndex = 0; parameterIndex < MAX_PARAMETERS; parameterIndex++)
                    {
                        String paramClass = currentCommand.dataRow.getValueAsString("PARAMCLASS_" + parameterIndex);
                        if (!copyParameter.equals(currentCommand.dataRow.getValueAsString("PARAMTYPE_" + parameterIndex)) &&
                                paramClass != null)
                        {
                            String[] clazz = paramClass.split(",");
                            for (String c : clazz)
                            {
                                model.addImport(c);
                            }
                        }

                        // Only the first empty mandatory parameter is reported, and its editor
                        // gets focus.
                        if (errorText == null && Boolean.TRUE == currentCommand.dataRow.getValue("PARAMMANDATORY_" + parameterIndex))
                        {
                            Object value = model.execute(currentCommand.dataRow.getValueAsString("PARAMSOURCE_" + parameterIndex));

                            // A mandatory parameter whose evaluated source is null or empty makes
                            // the action invalid.
                            if (value == null || "".equals(value))
                            {
                                errorText = "\"" + currentCommand.dataRow.getValue("PARAMTITLE_" + parameterIndex) + "\" may not be empty!";
                                currentCommand.parameterEditors[parameterIndex].requestFocus();
                            }
                        }
                    }
                    command = buildCommand(currentCommand.dataRow);

                }
                else
                {
                    command = currentCommand.getSource();
                }

                // Do indent
                for (int i1 = 0; i1 <= currentCommand.getLevel(); i1++)
                {
                    sourceCode.append("  ");
                }

                // Generate action
                if ("do".equals(currentCommandType))
                {
                    sourceCode.append(command);
                    sourceCode.append(";");
                }
                else if ("if".equals(currentCommandType))
                {
                    sourceCode.append("if ");
                    sourceCode.append(command);
                    sourceCode.append(" {");
                }
                else if ("else if".equals(currentCommandType))
                {
                    sourceCode.append("else if ");
                    sourceCode.append(command);
                    sourceCode.append(" {");
                }
                else if ("else".equals(currentCommandType))
                {
                    sourceCode.append("else {");
                }
                else if ("while".equals(currentCommandType))
                {
                    sourceCode.append("while ");
                    sourceCode.append(command);
                    sourceCode.append(" {");
                }
                else if ("for".equals(currentCommandType))
                {
                    sourceCode.append("for ");
                    sourceCode.append(command);
                    sourceCode.append(" {");
                }
                else if ("try".equals(currentCommandType))
                {
                    sourceCode.append("try {");
                }
                else if ("catch".equals(currentCommandType))
                {
                    sourceCode.append("catch ");
                    sourceCode.append(command);
                    sourceCode.append(" {");
                }
                else if ("finally".equals(currentCommandType))
                {
                    sourceCode.append("finally {");
                }

                sourceCode.append("\n");
            }
            catch (Exception e)
            {
                // the faulty action makes the generated source invalid, so it is reported
                error(e);
                if (errorText == null)
                {
                    errorText = "The Action is incomplete or faulty and can not be used!";
                }
            }

        }

        // Close open levels
        while (level > 0)
        {
            level--;
            for (int i = 1; i <= level; i++)
            {
                sourceCode.append("  ");
            }
            sourceCode.append("}\n");
        }

        // Null clears a previous error.
        setErrorMessage(errorText);
        return "{\n" + sourceCode.toString() + "}\n";
    }

    /**
     * invalidates the current action.
     * needs to be validated.
     */
    public void invalidateAction()
    {
        // Only the Action and Source code tabs count as edits that need validation.
        if (tabPanel.getSelectedIndex() > 0)
        {
            initVariables();
            validateButton.setEnabled(true);
            notifyRepaint();
        }
    }

    /**
     * Validates the current action.<br>
     * The action is saved and all lifecyle objects and methods are created.
     * @throws Throwable on exception.
     */
    public void doValidateAction() throws Throwable
    {
        skipScrollReset = true;

        validateAction(false);
    }

    /**
     * Validates the current action.
     * Updates the source code with the generated actions if needed and restores the selection.
     * @param pFinishing flag for finishing.
     * @throws Throwable on exception.
     */
    public void validateAction(boolean pFinishing) throws Throwable
    {
        UIDesigner designer = getWizardManager().getDesigner();
        SimpleJavaSource instancesModel = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
        boolean customizing = designer.isCustomizing();

        boolean result = updateSource(pFinishing);

        if (!pFinishing)
        {
            if (result)
            {
                try
                {
                    // The flag marks re-initialization during validation so value-change events
                    // can ignore it.
                    initializingEvents = true;
                    initializeEvents(eventType);
                }
                finally
                {
                    initializingEvents = false;
                }

                // Names are kept because undo and the rebuild below replace the model objects; the
                // objects are looked up again by name.
                String selectedName = instancesModel.getFieldName(selectedObject);
                String sourceName = instancesModel.getFieldName(eventSource);
                IDataRow eventRow = memberEventsBook.createDataRow(null);
                IDataRow eventsRow = workScreenActionsBook.createDataRow(null);

                // Undoing the backup just written returns the designer to a model that matches the
                // saved sources.
                designer.getUndoRedoManager().doUndo();
                designer.getUndoRedoManager().clearRedo();

                // refresh the parameters of all actions, faulty actions become user defined code
                int count = getActionCount();
                for (int i = 0; i < count; i++)
                {
                    Action action = getAction(i);
                    try
                    {
                        action.refreshParameters(action.dataBook);
                    }
                    catch (Exception e)
                    {
                        debug(e);
                        // Actions whose parameters no longer resolve lose their definition and
                        // keep their text as user defined code.
                        action.dataRow.setValues(linkColumnNames, null);
                        action.configureUserDefinedCode();
                    }
                }

                instancesModel = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
                selectedObject = instancesModel.getFieldValue(selectedName);

                // restore selected event and row
                if (eventSource != null)
                {
                    eventSource = instancesModel.getFieldValue(sourceName);
                    designer.doSynchronizeModelSelection(eventSource, false);
                    memberEventsBook.setSelectedRow(memberEventsBook.searchNext(new Equals("EVENT", eventRow.getValue("EVENT"))));
                    // The row is re-created if the search found nothing after the rebuild.
                    if (memberEventsBook.getSelectedRow() < 0)
                    {
                        memberEventsBook.insert(false);
                    }
                    memberEventsBook.setValues(null, eventRow.getValues(null));
                }
                workScreenActionsBook.setSelectedRow(workScreenActionsBook.searchNext(new Equals("NAME", eventsRow.getValue("NAME"))));
                if (workScreenActionsBook.getSelectedRow() < 0)
                {
                    workScreenActionsBook.insert(false);
                }
                workScreenActionsBook.setValues(null, eventsRow.getValues(null));
            }

            if (customizing)
            {
                designer.openCustomizer();
            }

            // After a failed validation the button stays enabled to allow another try.
            validateButton.setEnabled(getErrorMessage() != null);
            showSourceButton.setEnabled(!workScreenActionsBook.isInserting());

            notifyRepaint();
        }
    }

    /**
     * Verifies and saves the action as source.
     *
     * @param pFinishing flag for whether the page is finishing.
     * @return {@code false} if validation is canceled.
     * @throws Throwable on exception.
     */
    private boolean updateSource(boolean pFinishing) throws Throwable
    {
        setErrorMessage(null);

        // On the Source code tab, or without notification, the typed source is saved directly;
        // otherwise the source is generated from the action list.
        if (tabPanel.getSelectedIndex() > 1 || !isNotified())
        {
            ((MemDataBook)workScreenActionsBook).saveEditingControls();
            generateImports();

            return saveAndBackup(pFinishing);
        }

        // Pending editor input of each action is committed before the source is generated.
        for (int i = getActionCount() - 1; i >= 0; i--)
        {
            getAction(i).saveEditingControls();
        }

        workScreenActionsBook.setValue("SOURCE", generateSource());
        if (getErrorMessage() == null)
        {
            return saveAndBackup(pFinishing);
        }

        return false;
    }

    /**
     * saves the current action.
     * @return true if the action could be saved.
     * @throws Exception if the action cannot be saved.
     */
    public boolean saveAction() throws Exception
    {
        return saveAndBackup(true);
    }

    /**
     * Saves the source and event information of the current action and creates a backup.
     * @param pFinishing finishing action
     * @return {@code false} if the source could not be saved.
     * @throws Exception if the action cannot be saved.
     */
    private boolean saveAndBackup(boolean pFinishing) throws Exception
    {
        UIDesigner designer = getWizardManager().getDesigner();
        SimpleJavaSource instancesModel = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");

        parseErrors.clear();
        String oldSource = null;
        try
        {
            oldSource = workScreenActionsBook.getValueAsString("SOURCE");

            // Only the body between the outer braces is stored.
            String source = DesigntimeListenerInfo.getSourceInsideBlock(oldSource);
            workScreenActionsBook.setValue("SOURCE", source);

            debug("[", source, "]");

            String oldDescription = workScreenActionsBook.getValueAsString("DESCRIPTION");
            String paramList = workScreenActionsBook.getValueAsString("PARAMETERS");
            String throwsList = workScreenActionsBook.getValueAsString("EXCEPTION");

            if (pFinishing)
            {
                if (eventSource != null)
                {
                    DesigntimeListenerInfo.detachAllEvents(eventSource, eventType);
                }
                // An event is kept while it has source or a description other than the default
                // prefix; otherwise the event and its action are deleted.
                if ((source != null && source.length() != 0) ||
                    (oldDescription != null && !eventDescriptionPrefix.equals(oldDescription)))
                {
                    if (eventSource != null)
                    {
                        DesigntimeListenerInfo.attachEvent(eventSource, eventType, eventMethodName,
                                                           oldDescription, paramList, source, throwsList,
                                                           instancesModel.getImports());
                    }
                    Class<?> listenerInfo = DesigntimeListenerInfo.getEventClass(eventType);
                    if (listenerInfo != null)
                    {
                        instancesModel.addImport(listenerInfo.getName());
                    }
                }
                else
                {
                    // Remove the event
                    memberEventsBook.delete();
                    workScreenActionsBook.delete();
                }
            }

            try
            {
                designer.mergeImports(instancesModel);
                // Save modified events and event actions
                memberEventsBook.saveAllRows();
                workScreenActionsBook.saveAllRows();

                syncSessionActions();

                lifeCycleImportsBook.saveAllRows();
                lifeCycleActionsBook.saveAllRows();

                boolean result = designer.getUndoRedoManager().backup(designer.getSelectedComponent());
                designer.doSynchronizeModelSelection(selectedObject, false);

                return result;
            }
            catch (Throwable ex)
            {
                designer.getUndoRedoManager().restore(null);

                if (tabPanel.getSelectedIndex() == 1)
                {
                    if (ex.getCause() != null)
                    {
                        if (ex.getCause().getMessage() != null)
                        {
                            // Find failed commands and mark them in the list.
                            parseErrors.addAll(ex.getCause().getMessage().split("\n"));

                            int count = getActionCount();
                            for (int i = 0; i < count; i++)
                            {
                                Action action = getAction(i);
                                try
                                {
                                    String cmd;
                                    if (action.isUserDefinedCode())
                                    {
                                        // user defined block is stored as source code
                                        cmd = action.getSource();
                                    }
                                    else
                                    {
                                        // Generate simple action
                                        cmd = buildCommand(action.dataRow);
                                    }

                                    action.showError(containsErrorText(cmd));
                                }
                                catch (Exception ignore)
                                {
                                    // Action is invalid: Don't remove it directly to keep the source code
                                    action.showError("if".equals(action.getType()) ||
                                                     "else if".equals(action.getType()) ||
                                                     "while".equals(action.getType()) ||
                                                     "for".equals(action.getType()));
                                }
                            }
                        }
                    }
                }

                // Rethrown so the outer handler restores the designer state.
                throw ex;
            }
        }
        catch (Throwable pThrowable)
        {
            error(pThrowable);
            try
            {
                // The original source with braces is put back for the retry.
                if (oldSource != null)
                {
                    workScreenActionsBook.setValue("SOURCE", oldSource);
                }
                String componentName = instancesModel.getFieldName(designer.getSelectedComponent());
                String name = instancesModel.getFieldName(selectedObject);
                String sourceName = instancesModel.getFieldName(eventSource);
                IDataRow eventRow = memberEventsBook.createDataRow(null);
                IDataRow eventsRow = workScreenActionsBook.createDataRow(null);

                // The designer is reloaded, so selection, event row and action row are searched
                // again by name.
                designer.getUndoRedoManager().reloadDesigner(true);

                instancesModel = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
                Object selectedObj = instancesModel.getFieldValue(componentName);
                selectedObject = instancesModel.getFieldValue(name);

                if (selectedObj instanceof IComponent)
                {
                    designer.doSelectComponent((IComponent)selectedObj);
                }
                designer.doSynchronizeModelSelection(selectedObject, false);
                if (eventSource != null)
                {
                    eventSource = instancesModel.getFieldValue(sourceName);
                    designer.doSynchronizeModelSelection(eventSource, false);
                    memberEventsBook.setSelectedRow(memberEventsBook.searchNext(new Equals("EVENT", eventRow.getValue("EVENT"))));
                    if (memberEventsBook.getSelectedRow() < 0)
                    {
                        memberEventsBook.insert(false);
                    }
                    memberEventsBook.setValues(null, eventRow.getValues(null));
                }
                workScreenActionsBook.setSelectedRow(workScreenActionsBook.searchNext(new Equals("NAME", eventsRow.getValue("NAME"))));
                if (workScreenActionsBook.getSelectedRow() < 0)
                {
                    workScreenActionsBook.insert(false);
                }
                workScreenActionsBook.setValues(null, eventsRow.getValues(null));
            }
            catch (Throwable ex)
            {
                error("!!!!!!!!!!!!!!!!!!!!!!!!!!! Restore failed !!!!!!!!!!!!!!!!!!!!!!!!!!!", ex);
            }
            // Any failure on save ends here with an error message and false.
            setErrorMessage("The Action is incomplete or faulty and can not be used!");
            return false;
        }
    }

    /**
     * Tests if the command is listed as errorneous command.
     * @param command the command to test
     * @return {@code true} if the command is listed as errorneous command.
     */
    private boolean containsErrorText(String command)
    {
        for (String err : parseErrors)
        {
            // Whitespace is ignored on both sides, so formatting differences do not hide a match.
            if (UIDesigner.removeWhiteSpaceInStatement(err).contains(UIDesigner.removeWhiteSpaceInStatement(command)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the comma separated type list from the parameter list.
     *
     * @param parameterTypes comma separated parameter list
     * @return the comma separated types.
     */
    private String getParameterNames(String parameterTypes)
    {
        StringBuilder argumentNameList = new StringBuilder();
        if (parameterTypes != null)
        {
            // Each entry is "Type name"; only the first token, the type, is kept, e.g. "String a,
            // int b" gives "String,int".
            String [] params = parameterTypes.split(",");
            for (String aParam : params)
            {
                String[] paramNames = aParam.trim().split(" ");
                if (argumentNameList.length() > 0)
                {
                    argumentNameList.append(",");
                }
                argumentNameList.append(paramNames[0]);
            }
        }

        return argumentNameList.toString();
    }

    /**
     * Synchronizes the server session actions to the lifecycle object declaration.
     * Therefore it inspects the actions for server commands and sets up required actions
     * within the lifecycle object if the action is not already existing.
     *
     * @throws Exception on exception
     */
    private void syncSessionActions() throws Exception
    {
        // Clearing the selection forces the search for the server lifecycle object below.
        lifeCycleObjectsBook.setSelectedRow(-1);

        int count = getActionCount();
        for (int i = 0; i < count; i++)
        {
            Action action = getAction(i);

            String sessionAction = action.dataRow.getValueAsString("SESSIONACTION");
            if (sessionAction != null)
            {
                int row = sessionActionsBook.searchNext(new Equals("LABEL", sessionAction));
                if (row >= 0)
                {
                    sessionActionsBook.setSelectedRow(row);
                    lifeCycleObjectsBook.setSelectedRow(lifeCycleObjectsBook.searchNext(new Equals("TYPE", "S")));

                    String argumentNameList = getParameterNames(sessionActionsBook.getValueAsString("PARAMETERS"));

                    row = lifeCycleActionsBook.searchNext(new Equals(sessionActionsBook, "NAME"));
                    // Overloads are told apart by their parameter types; the search continues
                    // until the same signature is found.
                    while (row >= 0 && !argumentNameList.equals(
                            getParameterNames(lifeCycleActionsBook.getDataRow(row).getValueAsString("PARAMETERS"))))
                    {
                        row = lifeCycleActionsBook.searchNext(new Equals(sessionActionsBook, "NAME"), row + 1);
                    }

                    if (row < 0)
                    {
                        // if it is a simple getter, look if we already have a server object with this name.
                        if (!StringUtil.isEmpty(sessionActionsBook.getValueAsString("RETURN")))
                        {
                            String methodName = sessionActionsBook.getValueAsString("NAME");
                            // A getter "getXyz" counts as existing when a server object "xyz"
                            // exists.
                            if (methodName.startsWith("get"))
                            {
                                String checkName = StringUtil.firstCharLower(methodName.substring(3));
                                row = serverObjectsBook.searchNext(new Equals("NAME", checkName));
                            }
                        }

                        if (row < 0)
                        {
                            String imports = sessionActionsBook.getValueAsString("IMPORTS");
                            if (imports != null)
                            {
                                String[] importList = imports.split(",");
                                for (int i1 = 0; i1 < importList.length; i1++)
                                {
                                    // Imports already present are not added twice.
                                    if (lifeCycleImportsBook.searchNext(new Equals("IMPORT", importList[i1])) < 0)
                                    {
                                        lifeCycleImportsBook.insert(false);
                                        lifeCycleImportsBook.setValue("IMPORT", importList[i1]);
                                    }
                                }
                            }

                            lifeCycleActionsBook.insert(false);
                            lifeCycleActionsBook.setValue("NAME", sessionActionsBook.getValue("NAME"));
                            lifeCycleActionsBook.setValue("PARAMETERS", sessionActionsBook.getValue("PARAMETERS"));
                            lifeCycleActionsBook.setValue("RETURN", sessionActionsBook.getValue("RETURN"));
                            lifeCycleActionsBook.setValue("EXCEPTION", sessionActionsBook.getValue("EXCEPTION"));
                            lifeCycleActionsBook.setValue("DESCRIPTION", sessionActionsBook.getValue("DESCRIPTION"));
                            lifeCycleActionsBook.setValue("TAGS", sessionActionsBook.getValue("TAGS"));
                            lifeCycleActionsBook.setValue("SOURCE", sessionActionsBook.getValue("SOURCE"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieves and sets all available variables in scope of the current process position.<br>
     * This only works when we have already parsed source code into the process list.
     */
    public void initVariables()
    {
        try
        {
            SimpleJavaSource model = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");

            List<List<Variable>> vars = new ArrayList<List<Variable>>();

            IComponent [] components = actionsScrollPanel.getComponents();
            int componentLength = components.length;
            for (int i = 0; i < componentLength; i++)
            {
                Action action = (Action)components[i];

                int level = action.getLevel();
                // Variables declared in deeper blocks go out of scope when the list returns to a
                // lower level.
                while (vars.size() > level + 1)
                {
                    vars.remove(level + 1);
                }

                if (!"do".equals(action.getType()))
                {
                    level++;
                }

                List<Variable> levelList = null;

                // A new level starts with a copy of the variables of the enclosing level.
                while (vars.size() <= level)
                {
                    levelList = new ArrayList<Variable>();
                    if (vars.size() > 0)
                    {
                        levelList.addAll(vars.get(vars.size() - 1));
                    }
                    vars.add(levelList);
                }

                if (levelList == null)
                {
                    levelList = vars.get(level);
                }

                Variable variable;

                String varType = action.dataRow.getValueAsString("VARTYPE");
                String varName = action.dataRow.getValueAsString("VARNAME");

                if ("[AUTO]".equalsIgnoreCase(varName))
                {
                    // An [AUTO] name takes the first free letter from 'i' onwards among the
                    // visible variables.
                    char cur = 'i';
                    String curName = String.valueOf(cur);
                    variable = new Variable(this, Integer.class, curName);
                    while (levelList.contains(variable))
                    {
                        cur++;
                        curName = String.valueOf(cur);
                        variable = new Variable(this, Integer.class, curName);
                    }

                    for (int i1 = 0; i1 < MAX_PARAMETERS; i1++)
                    {
                        if ("VARNAME".equals(action.dataRow.getValueAsString("PARAMTYPE_" + i1)))
                        {
                            // Events are muted while writing the generated name so the change does
                            // not trigger another refresh.
                            action.dataRow.eventValuesChanged().setDispatchEventsEnabled(false);
                            try
                            {
                                action.dataRow.setValue("PARAMSOURCE_" + i1, curName);
                            }
                            catch (Exception ignore)
                            {
                            }
                            finally
                            {
                                action.dataRow.eventValuesChanged().setDispatchEventsEnabled(true);
                            }
                        }
                    }

                    levelList.add(variable);
                }
                else
                {
                    if (varName == null)
                    {
                        for (int i1 = 0; i1 < MAX_PARAMETERS; i1++)
                        {
                            if ("VARNAME".equals(action.dataRow.getValueAsString("PARAMTYPE_" + i1)))
                            {
                                try
                                {
                                    varName = action.dataRow.getValueAsString("PARAMSOURCE_" + i1);
                                }
                                catch (Exception ignore)
                                {
                                }
                            }
                        }
                    }

                    if (varName != null)
                    {
                        variable = new Variable(this, model.getClassByName(varType), varName);
                        levelList.add(variable);

                    }
                }

                Variable[] currentVarList = (Variable[])action.dataRow.getValue("VARS");
                Variable[] newVarList = levelList.toArray(new Variable[levelList.size()]);

                // Parameters are only refreshed when the visible variables changed.
                if (!CommonUtil.equals(currentVarList, newVarList))
                {
                    action.dataRow.eventValuesChanged().setDispatchEventsEnabled(false);
                    try
                    {
                        action.dataRow.setValue("VARS", newVarList);
                        action.refreshParameters(action.dataBook);
                    }
                    catch (Exception ex)
                    {
                        error(ex);
                    }
                    finally
                    {
                        action.dataRow.eventValuesChanged().setDispatchEventsEnabled(true);
                    }
                }
            }
        }
        catch (ModelException me)
        {
            error(me);
        }
    }

    /**
     * Parses source code and adds objects to process.
     *
     * @param pSourceCode The source code
     * @throws ModelException in case no parsing was possible
     */
    public void parseSource(String pSourceCode) throws ModelException
    {
        actionsScrollPanel.removeAll();

        // A reparse after validation keeps the scroll position; otherwise the view returns to the
        // top.
        if (!skipScrollReset)
        {
            JVxScrollPane scrollPane = (JVxScrollPane)actionsScrollPanel.getResource();

            scrollPane.getHorizontalScrollBar().setValue(0);
            scrollPane.getVerticalScrollBar().setValue(0);
        }
        // The skip flag applies to a single reparse.
        skipScrollReset = false;

        parseStatements(pSourceCode, 0);

        initVariables();
    }

    /**
     * Initializes the source code of the specified event for the selected member.
     *
     * @param pEvent the event to find.
     * @throws Exception if the source could not be initialized correctly.
     */
    public void initializeEvents(String pEvent) throws Exception
    {
        SimpleJavaSource model = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
        final String name = workScreenMembersBook.getValueAsString("NAME");

        selectedObject = model.getFieldValue(name);

        // More specific types are tested first; a component matching several interfaces uses the
        // first branch.
        if (selectedObject instanceof CalculatedField)
        {
            initializeCalculatedField(model, name, ((CalculatedField)selectedObject), pEvent);
        }
        else if (selectedObject instanceof DataSourceWorkScreen)
        {
            initializeDataSourceWorkScreen(model, name, ((DataSourceWorkScreen)selectedObject), pEvent);
        }
        else if (selectedObject instanceof ITabsetPanel)
        {
            initializeTabsetPanel(model, name, (ITabsetPanel)selectedObject, pEvent);
        }
        else if (selectedObject instanceof IActionComponent)
        {
            initializeActionComponent(model, name, (IActionComponent)selectedObject, pEvent);
        }
        else if (selectedObject instanceof IValidator)
        {
            initializeValidator(model, name, (IValidator)selectedObject, pEvent);
        }
        else if (selectedObject instanceof IControl)
        {
            initializeControl(model, name, (IControl)selectedObject, pEvent);
        }

        // we always want the usual selection being set.
        emptyActionRow.setValue("NAME", workScreenActionsBook.getValueAsString("NAME"));
        invokeLater(sourceTextArea, "discardAllEdits");
    }

    /**
     * Initializes the events for the event type of the wizard.
     *
     * @throws Exception if the source code cannot be generated.
     * @see EditActionsPage#initializeEvents(String)
     */
    public void initializeEvents() throws Exception
    {

        initializeEvents((String)getWizardData("EVENT_TYPE"));
    }

    /**
     * Initializes an <code>action</code> event for a <code>IActionComponent</code>.
     *
     * @param pSource the java source model.
     * @param pName the name of the source object.
     * @param pActionComponent the action component to search for the action.
     * @param pType the event type.
     * @throws Exception if the source could not be generated.
     */
    public void initializeActionComponent(SimpleJavaSource pSource, String pName, IActionComponent pActionComponent, String pType) throws Exception
    {
        String eventType = pType;
        if (eventType == null)
        {
            eventType = "action";
        }

        memberEventsBook.setSelectedRow(memberEventsBook.searchNext(new Equals("EVENT", eventType)));

        String alias = pName;
        String defaultSource = StringUtil.convertToMethodName("do", alias);

        int propertyRow = memberPropertiesBook.searchNext(new Equals("PROPERTY_NAME", "text"));
        if (propertyRow >= 0)
        {
            String buttonText = (String)pSource.execute(memberPropertiesBook.getDataRow(propertyRow).getValueAsString("PROPERTY_VALUE1"));
            // strip HTML tags
            if (buttonText.startsWith("<html>"))
            {
                buttonText = StringUtil.stripTags(buttonText);
            }

            String textSource = StringUtil.convertToMethodName("do", alias);
            if (!StringUtil.isEmpty(buttonText))
            {
                defaultSource = textSource;
                alias = buttonText;
            }
        }

        String source = pSource.getValueSource(defaultSource);

        // A new row within the list
        int oldActionRow;
        // Without an existing event row a new one is created and the action looked up by its
        // default method name.
        if (memberEventsBook.getSelectedRow() < 0)
        {
            // create defaults.
            memberEventsBook.insert(false);
            memberEventsBook.setValue("EVENT", "action");
            memberEventsBook.setValue("ACTION", source);
            // no attached method known, so we use the default method name.
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", defaultSource));
        }
        else
        {
            // we are able to detect with which method name we were attached.
            String methodName = (String)pSource.execute(memberEventsBook.getValueAsString("ACTION"));
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", methodName));
            // only the source changes, everything other is the same.
            memberEventsBook.setValue("ACTION", source);
        }

        eventSource = pActionComponent;
        this.eventType = "action";
        this.eventMethodName = source;
        this.eventDescriptionPrefix = alias + ".";

        // No matching action row means a new method with an empty body is created.
        if (oldActionRow < 0)
        {
            // new action is needed.
            pSource.addImport(UIActionEvent.class.getName());
            workScreenActionsBook.insert(false);
            workScreenActionsBook.setValue("NAME", defaultSource);
            workScreenActionsBook.setValue("PARAMETERS", "UIActionEvent pEvent");
            workScreenActionsBook.setValue("SOURCE", "{\n}");
            workScreenActionsBook.setValue("DESCRIPTION", eventDescriptionPrefix);
            workScreenActionsBook.setValue("EXCEPTION", "Throwable");
        }
        else
        {
            // action already exists.
            workScreenActionsBook.setSelectedRow(oldActionRow);
            workScreenActionsBook.setValue("NAME", defaultSource);
        }

        // always parse the action source
        parseSource(workScreenActionsBook.getValueAsString("SOURCE"));
    }

    /**
     * Initializes a <code>valueChanged</code> event.
     * This is used to initialize the value changed method source for a
     * calculated field.
     *
     * @param pSource the java source model.
     * @param pName the name of the source object.
     * @param pCalculatedField the calculated field to search for the method
     * @param pType the event type.
     * @throws Exception if the source could not be generated.
     */
    public void initializeCalculatedField(SimpleJavaSource pSource, String pName, CalculatedField pCalculatedField,
                                          String pType) throws Exception
    {
        String eventType = pType;
        if (eventType == null)
        {
            eventType = "valueChanged";
        }

        memberEventsBook.setSelectedRow(memberEventsBook.searchNext(new Equals("EVENT", eventType)));

        String alias = pName;
        String defaultSource = StringUtil.convertToMethodName("do", alias);

        int propertyRow = memberPropertiesBook.searchNext(new Equals("PROPERTY_NAME", "text"));
        if (propertyRow >= 0)
        {
            String buttonText = (String)pSource.execute(memberPropertiesBook.getDataRow(propertyRow).getValueAsString("PROPERTY_VALUE1"));
            // strip HTML tags
            if (buttonText.startsWith("<html>"))
            {
                buttonText = StringUtil.stripTags(buttonText);
            }

            String textSource = StringUtil.convertToMethodName("do", alias);
            if (!StringUtil.isEmpty(buttonText))
            {
                defaultSource = textSource;
                alias = buttonText;
            }
        }

        String source = pSource.getValueSource(defaultSource);

        // A new row within the list
        int oldActionRow;
        if (memberEventsBook.getSelectedRow() < 0)
        {
            // create defaults.
            memberEventsBook.insert(false);
            memberEventsBook.setValue("EVENT", "valueChanged");
            memberEventsBook.setValue("ACTION", source);
            // no attached method known, so we use the default method name.
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", defaultSource));
        }
        else
        {
            // we are able to detect with which method name we were attached.
            String methodName = (String)pSource.execute(memberEventsBook.getValueAsString("ACTION"));
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", methodName));
            // only the source changes, everything other is the same.
            memberEventsBook.setValue("ACTION", source);
        }

        eventSource = pCalculatedField;
        this.eventType = "valueChanged";
        this.eventMethodName = source;
        this.eventDescriptionPrefix = alias + ".";

        if (oldActionRow < 0)
        {
            // new action is needed.
            pSource.addImport(DataRowEvent.class.getName());
            workScreenActionsBook.insert(false);
            workScreenActionsBook.setValue("NAME", defaultSource);
            workScreenActionsBook.setValue("PARAMETERS", "DataRowEvent pEvent");
            workScreenActionsBook.setValue("SOURCE", "{\n}");
            workScreenActionsBook.setValue("DESCRIPTION", eventDescriptionPrefix);
            workScreenActionsBook.setValue("EXCEPTION", "Throwable");
        }
        else
        {
            // action already exists.
            workScreenActionsBook.setSelectedRow(oldActionRow);
            workScreenActionsBook.setValue("NAME", defaultSource);
        }

        // always parse the action source
        parseSource(workScreenActionsBook.getValueAsString("SOURCE"));
    }

    /**
     * Initializes an event of the data book for a <code>IControl</code>.
     *
     * @param pSource the java source model.
     * @param pName the name of the source object.
     * @param pControl the control to search for the method
     * @param pType the event type.
     * @throws Exception if the source could not be generated.
     *
     * @see DesigntimeListenerInfo
     */
    public void initializeControl(SimpleJavaSource pSource, String pName, IControl pControl, String pType) throws Exception
    {
        IDataRow dbk = null;

        if (pControl instanceof IEditorControl)
        {
            dbk = ((IEditorControl)pControl).getDataRow();
        }
        else if (pControl instanceof ITableControl)
        {
            dbk = ((ITableControl)pControl).getDataBook();
        }
        else if (pControl instanceof ITreeControl)
        {
            dbk = (IDataBook)getWizardData("DATABOOK");

            if (dbk == null)
            {
                dbk = ((ITreeControl)pControl).getActiveDataBook();
            }
        }

        getWizardManager().getDesigner().doSynchronizeModelSelection(dbk, false);

        memberEventsBook.setSelectedRow(memberEventsBook.searchNext(new Equals("EVENT", pType)));

        String alias = this.workScreenMembersBook.getValueAsString("NAME");
        // The "rdb" prefix is dropped from the alias so names use the bare data book name.
        if (alias.startsWith("rdb"))
        {
            alias = alias.substring(3);
        }

        Class<?> listenerInfo = DesigntimeListenerInfo.getEventClass(pType);
        // Events without a known listener class cannot generate a method signature.
        if (listenerInfo == null)
        {
            // cannot start with empty information
            throw new IllegalArgumentException("The event type " + pType + " is not supported!");
        }

        String defaultSource = StringUtil.formatMethodName(StringUtil.convertToMethodName("do", alias), pType);

        String parameters = listenerInfo.getSimpleName() + " pEvent";
        String eventClass = listenerInfo.getName();

        String source = pSource.getValueSource(defaultSource);

        // A new row within the list
        int oldActionRow;
        if (memberEventsBook.getSelectedRow() < 0)
        {
            // create defaults.
            memberEventsBook.insert(false);
            memberEventsBook.setValue("EVENT", pType);
            memberEventsBook.setValue("ACTION", source);
            // no attached method known, so we use the default method name.
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", defaultSource));
        }
        else
        {
            // we are able to detect with which method name we were attached.
            String methodName = (String)pSource.execute(memberEventsBook.getValueAsString("ACTION"));
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", methodName));
            // only the source changes, everything other is the same.
            memberEventsBook.setValue("ACTION", source);
        }

        eventSource = dbk;
        this.eventType = pType;
        this.eventMethodName = source;
        this.eventDescriptionPrefix = alias + ".";

        if (oldActionRow < 0)
        {
            // new action is needed.
            pSource.addImport(eventClass);
            workScreenActionsBook.insert(false);
            workScreenActionsBook.setValue("NAME", defaultSource);
            workScreenActionsBook.setValue("PARAMETERS", parameters);
            workScreenActionsBook.setValue("SOURCE", "{\n}");
            workScreenActionsBook.setValue("DESCRIPTION", eventDescriptionPrefix);
            workScreenActionsBook.setValue("EXCEPTION", "Throwable");
        }
        else
        {
            // action already exists.
            workScreenActionsBook.setSelectedRow(oldActionRow);
            workScreenActionsBook.setValue("NAME", defaultSource);
        }

        // always parse the action source
        parseSource(workScreenActionsBook.getValueAsString("SOURCE"));
    }

    /**
     * Creates the <code>validate</code> source method for a <code>IValidator</code>.
     *
     * @param pSource the java source model.
     * @param pName the name of the source object.
     * @param pValidator the validation component to search for the method
     * @param pType the event type.
     * @throws Exception if the method name could not be generated.
     */
    public void initializeValidator(SimpleJavaSource pSource, String pName, IValidator pValidator, String pType) throws Exception
    {
        // The first event row is always used for validators.
        memberEventsBook.setSelectedRow(0);

        String alias = pName;
        String defaultSource = StringUtil.convertToMethodName("do", alias);

        String source = pSource.getValueSource(defaultSource);

        // A new row within the list
        int oldActionRow;
        if (memberEventsBook.getSelectedRow() < 0)
        {
            // create defaults.
            memberEventsBook.insert(false);
            memberEventsBook.setValue("EVENT", "validate");
            memberEventsBook.setValue("ACTION", source);
            // no attached method known, so we use the default method name.
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", defaultSource));
        }
        else
        {
            // we are able to detect with which method name we were attached.
            String methodName = (String)pSource.execute(memberEventsBook.getValueAsString("ACTION"));
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", methodName));
            // only the source changes, everything other is the same.
            memberEventsBook.setValue("ACTION", source);
        }

        eventSource = pValidator;
        this.eventType = "validate";
        eventMethodName = source;
        this.eventDescriptionPrefix = alias + ".";

        if (oldActionRow < 0)
        {
            // new action is needed.
            pSource.addImport(IValidator.class.getName());
            workScreenActionsBook.insert(false);
            workScreenActionsBook.setValue("NAME", defaultSource);
            workScreenActionsBook.setValue("PARAMETERS", "IValidator pValidator");
            workScreenActionsBook.setValue("SOURCE", "{\n}");
            workScreenActionsBook.setValue("DESCRIPTION", eventDescriptionPrefix);
            workScreenActionsBook.setValue("EXCEPTION", "Throwable");
        }
        else
        {
            // action already exists.
            workScreenActionsBook.setSelectedRow(oldActionRow);
            workScreenActionsBook.setValue("NAME", defaultSource);
        }

        // always parse the action source
        parseSource(workScreenActionsBook.getValueAsString("SOURCE"));
    }

    /**
     * Creates an event for a <code>TabsetPanel</code>.
     *
     * @param pSource the java source model.
     * @param pName the name of the source object.
     * @param pTabsetPanel the tabsetpanel to change the method name,
     * @param pType the event type.
     * @throws Exception if the method name could not be generated.
     */
    public void initializeTabsetPanel(SimpleJavaSource pSource, String pName, ITabsetPanel pTabsetPanel, String pType) throws Exception
    {
        // The first event row is always used for tabset panels.
        memberEventsBook.setSelectedRow(0);

        String alias = pName;
        String defaultSource = StringUtil.formatMethodName(StringUtil.convertToMethodName("do", alias), pType);

        String source = pSource.getValueSource(defaultSource);

        // A new row within the list
        int oldActionRow;
        if (memberEventsBook.getSelectedRow() < 0)
        {
            // create defaults.
            memberEventsBook.insert(false);
            memberEventsBook.setValue("EVENT", pType);
            memberEventsBook.setValue("ACTION", source);
            // no attached method known, so we use the default method name.
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", defaultSource));
        }
        else
        {
            // we are able to detect with which method name we were attached.
            String methodName = (String)pSource.execute(memberEventsBook.getValueAsString("ACTION"));
            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", methodName));
            // only the source changes, everything other is the same.
            memberEventsBook.setValue("ACTION", source);
        }

        eventSource = pTabsetPanel;
        eventType = pType;
        eventMethodName = source;
        this.eventDescriptionPrefix = alias + ".";

        if (oldActionRow < 0)
        {
            // new action is needed.
            pSource.addImport(UITabsetEvent.class.getName());
            workScreenActionsBook.insert(false);
            workScreenActionsBook.setValue("NAME", defaultSource);
            workScreenActionsBook.setValue("PARAMETERS", "UITabsetEvent pEvent");
            workScreenActionsBook.setValue("SOURCE", "{\n}");
            workScreenActionsBook.setValue("DESCRIPTION", eventDescriptionPrefix);
            workScreenActionsBook.setValue("EXCEPTION", "Throwable");
        }
        else
        {
            // action already exists.
            workScreenActionsBook.setSelectedRow(oldActionRow);
            workScreenActionsBook.setValue("NAME", defaultSource);
        }

        // always parse the action source
        parseSource(workScreenActionsBook.getValueAsString("SOURCE"));
    }

    /**
     * Initializes an <code>onShow</code>, <code>onClose</code>, <code>onLoad</code> or
     * <code>onActivate</code> event for a <code>DataSourceWorkScreen</code>.
     *
     * @param pSource the java source model.
     * @param pName the name of the source object.
     * @param pDataSourceWorkScreen the datasource worksreen where the event was fired.
     * @param pType the event type.
     * @throws Exception if the method name could not be generated.
     */
    public void initializeDataSourceWorkScreen(SimpleJavaSource pSource, String pName,
                                                  DataSourceWorkScreen pDataSourceWorkScreen,
                                                  String pType) throws Exception
    {
        String source;
        int oldActionRow;

        // Screen lifecycle events use the event name itself as method name and take no parameters.
        if ("onShow".equals(pType) || "onClose".equals(pType) || "onLoad".equals(pType) || "onActivate".equals(pType))
        {
            eventSource = null;
            eventType = pType;
            eventMethodName = pType;

            eventDescriptionPrefix = pType + " " + ((IInternalFrame)pDataSourceWorkScreen.getApplication().getContainer(pDataSourceWorkScreen)).getTitle() + ".";

            source = pType;

            oldActionRow = workScreenActionsBook.searchNext(new Equals("NAME", source));
            if (oldActionRow < 0)
            {
                // new action is needed.
                workScreenActionsBook.insert(false);
                workScreenActionsBook.setValue("NAME", pType);
                workScreenActionsBook.setValue("SOURCE", "{\n}");
                workScreenActionsBook.setValue("DESCRIPTION", eventDescriptionPrefix);
                workScreenActionsBook.setValue("EXCEPTION", "Throwable");
            }
            else
            {
                // action already exists.
                workScreenActionsBook.setSelectedRow(oldActionRow);
                workScreenActionsBook.setValue("PARAMETERS", null);
            }

            // always parse the action source
            parseSource(workScreenActionsBook.getValueAsString("SOURCE"));
        }
        else
        {
            // Other event types are not supported for work screens.
            throw new IllegalArgumentException("Unknown event type");
        }
    }

    /**
     * Deletes a list entry from the clicked button.
     * This is called by the delete button.
     *
     * @param pActionEvent the action event
     * @throws ModelException if the model could not be modified correctly.
     */
    public void doDelete(UIActionEvent pActionEvent) throws ModelException
    {
        // The delete button sits two containers below its action.
        Action listEntry = (Action)pActionEvent.getSource().getParent().getParent();
        deleteAction(listEntry);
    }

    /**
     * Removes the specified action from the model.
     * @param pAction the action to remove
     * @throws ModelException in case of the model is unavailable.
     */
    public void deleteAction(Action pAction) throws ModelException
    {
        Object action = pAction.getType();

        // This indicates the position within the list
        int i = actionsScrollPanel.indexOf(pAction);

        // Level of the current action
        int level = pAction.getLevel();

        // else, catch and finally sections are not removed themselves
        if ("else".equals(action) || "catch".equals(action) || "finally".equals(action))
        {
            i++;
        }
        else
        {
            actionsScrollPanel.remove(pAction);
        }

        // Plain commands own no content; for blocks, all following deeper actions belong to them.
        if (i < getActionCount() && !"do".equals(action))
        {
            // Remove the content of the block
            for (Action curr = getAction(i); curr != null && curr.getLevel() > level;
                 curr = i < getActionCount() ? getAction(i) : null)
            {
                actionsScrollPanel.remove(curr);
            }

            // Remove 'Else' if 'If' is selected
            if (i < getActionCount())
            {
                // Deleting an "if" also removes its "else" section and content; a following "else
                // if" is promoted to "if".
                if ("if".equals(action))
                {
                    Action curr = getAction(i);
                    if ("else".equals(curr.getType()) && level == curr.getLevel())
                    {
                        actionsScrollPanel.remove(curr);

                        // Remove all elements from Else block
                        if (i < getActionCount())
                        {
                            curr = getAction(i);
                            while (curr != null && curr.getLevel() > level)
                            {
                                actionsScrollPanel.remove(curr);
                                curr = (i < getActionCount()) ? getAction(i) : null;
                            }
                        }
                    }
                    else if ("else if".equals(curr.getType()) && level == curr.getLevel() && "if".equals(action))
                    {
                        curr.setType("if");
                    }
                }

                // Remove 'finally' or 'catch' if 'try' is selected
                else if ("try".equals(action))
                {
                    Action curr = getAction(i);
                    while (("catch".equals(curr.getType()) || ("finally".equals(curr.getType())))
                            && level == curr.getLevel())
                    {
                        actionsScrollPanel.remove(curr);

                        // Remove all elements from block
                        if (i < getActionCount())
                        {
                            curr = getAction(i);
                            while (curr != null && curr.getLevel() > level)
                            {
                                actionsScrollPanel.remove(curr);
                                curr = (i < getActionCount()) ? getAction(i) : null;
                            }
                        }
                    }
                }
            }
        }

        // For sections the emptied area is one level deeper than the section itself.
        if ("else".equals(action) || "catch".equals(action) || "finally".equals(action))
        {
            level++;
        }

        try
        {
            updateEmptyAction(i, level);
        }
        catch (Exception pException)
        {
            error(pException);
        }
        ((Container)actionsScrollPanel.getResource()).validate();

        invalidateAction();
    }

    /**
     * Parse a block of statements.
     * This method will invoke the approbriate parse* method until the entire source has been parsed.
     *
     * @param pSource The source
     * @param pLevel Block level
     * @return The remaining source
     */
    private String parseStatements(String pSource, int pLevel)
    {
        // Recursion stops on empty source; every branch consumes a statement before recursing.
        String source = pSource.trim();

        // Quit
        if (source.length() == 0)
        {
            return null;
        }
        // Parse block
        else if (source.startsWith("{"))
        {
            source = parseBlock(source, pLevel);
        }
        // Parse if
        else if (startsWithKeyword(source, "if"))
        {
            source = parseParameterList(source.substring("if".length()), "if", pLevel);
            source = parseBlock(source, pLevel + 1);

            // An "if" without "else" gets an "else" section with an empty placeholder, so the list
            // always shows an else branch to drop into.
            if (!startsWithKeyword(source.trim(), "else"))
            {
                try
                {
                    Action tblsec = new Action(this, actionsBook, pLevel, "else");
                    actionsScrollPanel.add(tblsec);
                    tblsec = new Action(this, actionsBook, pLevel + 1, "do");
                    actionsScrollPanel.add(tblsec);
                }
                catch (Exception pException)
                {
                    error(pException);
                }
            }
        }
        // Parse else
        else if (startsWithKeyword(source, "else"))
        {
            // "else if" is checked after stripping "else", so both forms share this branch.
            source = source.substring("else".length()).trim();

            if (startsWithKeyword(source, "if"))
            {
                source = parseParameterList(source.substring("if".length()), "else if", pLevel);
                source = parseBlock(source, pLevel + 1);
            }
            else
            {
                try
                {
                    Action tblsec = new Action(this, actionsBook, pLevel, "else");
                    actionsScrollPanel.add(tblsec);
                }
                catch (Exception pException)
                {
                    error(pException);
                }
                source = parseBlock(source, pLevel + 1);
            }
        }
        // Parse try
        else if (startsWithKeyword(source, "try"))
        {
            try
            {
                Action tblsec = new Action(this, actionsBook, pLevel, "try");
                actionsScrollPanel.add(tblsec);
            }
            catch (Exception pException)
            {
                error(pException);
            }
            source = source.substring("try".length());
            source = parseBlock(source, pLevel + 1);
        }
        // Parse catch
        else if (startsWithKeyword(source, "catch"))
        {
            source = source.substring("catch".length());
            source = parseParameterList(source, "catch", pLevel);
            source = parseBlock(source, pLevel + 1);
        }
        // Parse finally
        else if (startsWithKeyword(source, "finally"))
        {
            source = source.substring("finally".length()).trim();
            try
            {
                Action tblsec = new Action(this, actionsBook, pLevel, "finally");
                actionsScrollPanel.add(tblsec);
            }
            catch (Exception pException)
            {
                error(pException);
            }
            source = parseBlock(source, pLevel + 1);
        }
        // Parse while
        else if (startsWithKeyword(source, "while"))
        {
            source = parseParameterList(source.substring("while".length()), "while", pLevel);
            source = parseBlock(source, pLevel + 1);
        }
        // Parse for
        else if (startsWithKeyword(source, "for"))
        {
            source = parseParameterList(source.substring("for".length()), "for", pLevel);
            source = parseBlock(source, pLevel + 1);
        }
        // Parse normal statement
        else
        {
            // The untrimmed source is passed; the statement text is trimmed when the action is
            // created.
            source = parseSimpleStatement(pSource, pLevel);
        }

        return parseStatements(source, pLevel);
    }

    /**
     * Tests if the source starts with the given keyword
     *
     * @param pSource The source
     * @param pKeyword The keyword
     * @return Is keyword at start of source
     */
    private boolean startsWithKeyword(String pSource, String pKeyword)
    {
        // The keyword must be followed by a non-identifier character, so "iffy" or "format" are
        // not taken as "if" or "for"; a source that is just the keyword is not matched.
        return pSource.startsWith(pKeyword) &&
              (pSource.length() > pKeyword.length()) &&
              !Character.isJavaIdentifierPart(pSource.charAt(pKeyword.length()));
    }

    /**
     * Parse parameter list
     *
     * @param pSource The source
     * @param pType The type
     * @param pLevel Block level
     * @return The remaining source
     */
    private String parseParameterList(String pSource, String pType, int pLevel)
    {
        String source = pSource.trim();

        if (source.startsWith("("))
        {
            // Parentheses are counted so nested calls inside the condition stay part of it; the
            // action gets the text including the outer parentheses.
            int level = 1;
            int len = source.length();
            for (int i = 1; i < len; i++)
            {
                final char curr = source.charAt(i);
                if (curr == '(')
                {
                    level++;
                }
                else if (curr == ')')
                {
                    level--;
                    if (level == 0)
                    {
                        try {
                            Action tblsec = new Action(this, actionsBook, pLevel, pType, source.substring(0, i + 1).trim());
                            actionsScrollPanel.add(tblsec);
                        }
                        catch (Exception pException)
                        {
                            error(pException);
                        }
                        return source.substring(i + 1);
                    }
                }
            }
        }
        // Reached when the text does not start with "(" or the parentheses never balance.
        throw new IllegalArgumentException("Invalid parameter!");
    }

    /**
     * Parse a block
     *
     * @param pSource The source
     * @param pLevel Block level
     * @return The remaining source
     */
    private String parseBlock(String pSource, int pLevel)
    {
        int actCount = getActionCount();
        String source = pSource.trim();

        if (source.startsWith("{"))
        {
            int level = 1;
            int len = source.length();
            for (int i = 1; i < len; i++)
            {
                final char curr = source.charAt(i);
                if (curr == '{')
                {
                    level++;
                }
                else if (curr == '}')
                {
                    level--;
                    if (level == 0)
                    {
                        String subSection = source.substring(1, i);
                        parseStatements(subSection, pLevel);

                        // An empty "do" placeholder is appended to every block unless the block
                        // already ends with an empty action at this level, so each level keeps one
                        // drop target.
                        if (getActionCount() == actCount || !getAction(getActionCount() - 1).isEmpty() ||
                                getAction(getActionCount() - 1).getLevel() != pLevel)
                        {
                            try {
                                Action tblsec = new Action(this, actionsBook, pLevel, "do");
                                actionsScrollPanel.add(tblsec);
                            }
                            catch (Exception pException)
                            {
                                error(pException);
                            }
                        }
                        return source.substring(i + 1);
                    }
                }
            }
            // Reached when the braces never balance.
            throw new IllegalArgumentException("Invalid block!");
        }
        else
        {
            // A statement without braces is treated as a one-statement body.
            return parseSimpleStatement(pSource, pLevel);
        }
    }

    /**
     * Parses a simple statement.
     *
     * @param pSource the source code to parse
     * @param pLevel level of the other table sections
     * @return the remaining source code
     */
    private String parseSimpleStatement(String pSource, int pLevel)
    {
        // Parse until ; outside of brackets and strings
        int level = 1;
        int quoted = 0;
        int index = -1;

        char prev = ' ';

        int len = pSource.length();
        for (int i = 0; i < len && index == -1; i++)
        {
            char curr = pSource.charAt(i);

            if (level != 0 && "({[".indexOf(curr) >= 0)
            {
                quoted++;
            }
            else if (level != 0 && ")}]".indexOf(curr) >= 0)
            {
                quoted--;
            }
            else if (curr == '"' && prev != '\\')
            {
                if (level != 0)
                {
                    quoted++;
                }
                else
                {
                    quoted--;
                }

                // A quote toggles the in-string state; an escaped quote is skipped via the
                // previous character.
                level = level == 0 ? 1 : 0;
            }
            else if (curr == ';' && quoted == 0)
            {
                index = i;
            }
            prev = curr;
        }

        if (index >= 0)
        {
            try
            {
                Action tblAction = new Action(this, actionsBook, pLevel, "do", pSource.substring(0, index).trim());
                actionsScrollPanel.add(tblAction);

                // If type = METHOD, we have a subsection
                if ("METHOD".equals(tblAction.dataRow.getValue("PARAMTYPE_0")))
                {
                    debug("!!!!!!!!! SubAction !!!!!!!!!");

                    SimpleJavaSource model = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
                    String method = (String)model.execute(
                                          tblAction.dataRow.getValueAsString("PARAMSOURCE_0"));
                    int row = workScreenActionsBook.searchNext(new Equals("NAME", method));
                    if (row >= 0)
                    {
                        parseStatements(workScreenActionsBook.getDataRow(row).getValueAsString("SOURCE"), pLevel + 1);
                    }
                }
            }
            catch (Exception pException)
            {
                error(pException);
            }
            return pSource.substring(index + 1);
        }
        // Reached when no terminating ";" is found outside brackets and strings.
        throw new IllegalArgumentException("Invalid statement!");
    }

    /**
     * Optimizes a String reference having java Syntax. Special cases of whitespaces like the need
     * of a whitespace when having identifiers on both sides or String references are considered.
     *
     * @param pSourceCode optional java source reference which will be compacted
     *
     * @return returns a compacted String or the pSourceCode reference itself if it is <code>null</code> or
     *         empty.
     */
    static String compactSource(String pSourceCode)
    {
        if (StringUtil.isEmpty(pSourceCode))
        {
            // nothing to do here, cannot compact empty source code!
            return pSourceCode;
        }

        StringBuilder sb = new StringBuilder(pSourceCode.length());
        char curr, lastcurr = ' ', prev = ' ';
        // The empty case returned above, so this always reads the first character.
        char next = pSourceCode.length() == 0 ? ' ' : pSourceCode.charAt(0);
        boolean instring = false;

        for (int i = 0, len = pSourceCode.length(); i < len; i++)
        {
            curr = next;

            next = (i + 1 >= len ? ' ' : pSourceCode.charAt(i + 1));

            // is instring?
            if ((curr == '"') && (prev != '\\'))
            {
                instring = !instring;
            }

            // Whitespace is kept inside strings and only where it separates an identifier from a
            // following identifier or "*" placeholder, e.g. "new  Foo ( * )" becomes "new Foo(*)".
            if (instring || (!Character.isWhitespace(curr) ||
                             (Character.isWhitespace(curr) && Character.isJavaIdentifierPart(lastcurr) &&
                              (Character.isJavaIdentifierStart(next) || next == '*'))))
            {
                // if in String or current char not whitespace OR
                // if current char is whitespace AND the previous added char is an identifier part AND
                // the next char is an identifier start or a star
                lastcurr = curr;

                sb.append(curr);
            }

            prev = curr;
        }

        return sb.toString();
    }

    /**
     * Tries to find any visible component in the container at the specified coordinates.
     * The position is relative to the top left corner of the container.
     * <p>
     * This method has to implemented in order to get the component where a drop or a mouse-press (for dragging) was made.
     * </p>
     *
     * @param pContainer the container to inspect.
     * @param pX the mouse coordinates.
     * @param pY the mouse coordinates.
     *
     * @return However, if no component can be found, {@code null} is returned instread.
     */
    private IComponent findComponentAt(IContainer pContainer, int pX, int pY)
    {
        for (int i = 0, len = pContainer.getComponentCount(); i < len; i++)
        {
            IComponent curr = pContainer.getComponent(i);

            if (curr.isVisible())
            {
                IRectangle bounds = curr.getBounds();

                int cx = bounds.getX();
                int cy = bounds.getY();
                int cw = bounds.getWidth();
                int ch = bounds.getHeight();

                // try to find the component
                if ((pX >= cx) && (pX < (cx + cw)) && (pY >= cy) && (pY < (cy + ch)))
                {
                    // The deepest visible component under the point is returned; the coordinates
                    // are made relative to each child.
                    if (curr instanceof IContainer)
                    {
                        // contains inner container, so find the components too
                        IComponent subsub = findComponentAt((IContainer)curr, pX - cx, pY - cy);
                        if (subsub != null)
                        {
                            return subsub;
                        }
                    }

                    return curr;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves the insert level for the passed coordinates.
     *
     * @param pX the x position within the bounds of the action panel
     * @param pY the y position within the bounds of the action panel
     * @return the level of the given position
     * @throws ModelException on exception.
     */
    public int[] getLevelAndPosition(int pX, int pY) throws ModelException
    {
        IRectangle bounds = actionsScrollPanel.getBounds();

        // the action panel is bounded, to avoid visible drag markers outside the panel.
        if (pX >= bounds.getX() && pX < bounds.getX() + bounds.getWidth())
        {
            int level = 0;
            IRectangle compBounds;
            int count = getActionCount();
            // default position: append to end
            int index = count;

            if (count > 0)
            {
                compBounds = getAction(index - 1).getBounds();

                // skip components which are before pY
                while (index > 0 && pY < compBounds.getY() + compBounds.getHeight() / 2)
                {
                    index--;
                    if (index > 0)
                    {
                        compBounds = getAction(index - 1).getBounds();
                    }
                }

                if (index > 0)
                {
                    Action previousAction = getAction(index - 1);
                    level = previousAction.getLevel();

                    // Dropping after a block header puts the action inside that block.
                    if (!"do".equals(previousAction.getType()))
                    {
                        level++;
                    }

                    if (level > 0)
                    {
                        if (index == getActionCount())
                        {
                            // we are already at, or beyond the end of the list
                            if (pY > compBounds.getY() + compBounds.getHeight() + 5)
                            {
                                level--;
                            }
                        }
                        else
                        {
                            Action nextAction = getAction(index);

                            if (pY >= nextAction.getBounds().getY())
                            {
                                if ("else".equals(nextAction.getType()) || "else if".equals(nextAction.getType()) ||
                                    "catch".equals(nextAction.getType()) || "finally".equals(nextAction.getType()))
                                {
                                    // always insert at least one level deeper than the section.
                                    level = nextAction.getLevel() + 1;
                                }
                                else
                                {
                                    // else default case, we insert just as the level as the next action.
                                    level = nextAction.getLevel();
                                }
                            }
                        }
                    }
                }
            }

            return new int[] {level, index};
        }

        // Null when x lies outside the scroll panel, which suppresses the drop marker there.
        return null;
    }

    /**
     * Sets the mandatory background on the passed components.
     * @param pComponents the components to be highlighted.
     */
    private void highlightComponents(List<IComponent> pComponents)
    {
        if (pComponents != null)
        {
            for (IComponent comp : pComponents)
            {
                if (comp.isBackgroundSet())
                {
                    highlightedBackgrounds.put(comp, comp.getBackground());
                }
                else
                {
                    highlightedBackgrounds.put(comp, null);
                }
                comp.setBackground(UIColor.controlMandatoryBackground);
            }
        }
    }

    /**
     * Resets the background of all highlighted components to the default.
     */
    private void restoreBackgrounds()
    {
        for (Map.Entry<IComponent, IColor> elem : highlightedBackgrounds.entrySet())
        {
            elem.getKey().setBackground(elem.getValue());
        }

        highlightedBackgrounds.clear();
    }

    /**
     * Gets a list of actions which belong to the same block inside the action list.
     * The blocks are either enclosed by brackets <code>{ }</code> or represent an
     * if\else\else if branch, try\catch\finally branch starting with the
     * <code>if</code>, <code>else if</code>, <code>else</code> or <code>try</code> branch.
     *
     * @param pFirstAction the first desired action in the selected block inside the actionlist
     * @param pTraverseBackward <code>true</code> if the logical block should be traversed backward beginning with the first action,
     *                          <code>false</code> if the logical block should be traversed starting with the first action.
     *
     * @return a list containing the actions of the block
     */
    private List<Action> getBlockActions(Action pFirstAction, boolean pTraverseBackward)
    {
        List<Action> result = new ArrayList<Action>();

        Object actionType = pFirstAction.getType();
        int actionIndex = actionsScrollPanel.indexOf(pFirstAction);

        int startLevel = pFirstAction.getLevel();

        Object block = keywordBlockTypes.get(actionType);

        // Sections such as else or catch first walk back to the statement that opens their block
        // at the same level; this assumes one exists above.
        if (!block.equals(actionType) && pTraverseBackward)
        {
            // get to the beginning of the current block
            actionIndex--;
            Action curr = getAction(actionIndex);

            while (!(curr.getLevel() == startLevel && block.equals(curr.getType())))
            {
                actionIndex--;
                curr = getAction(actionIndex);
            }

            // already at the beginning of the block
            pFirstAction = curr;
        }

        // we search for forward in any case
        actionIndex++;
        // add action no matter what we do!
        result.add(pFirstAction);

        // A plain "do" is a block of its own.
        if (actionIndex < getActionCount() && !"do".equals(block))
        {
            // traverse forward until we found an action which does not belong to the block
            Action currentAction = getAction(actionIndex);

            // actions which are nested within a block have a higher level
            // OR have another type which is mapped in the block types to the same block
            // (see static block of this class)
            while (currentAction != null && (currentAction.getLevel() > startLevel || !((currentAction.getType() == block) ||
                        (keywordBlockTypes.get(currentAction.getType()) != block))))
            {
                result.add(currentAction);

                actionIndex++;
                if (actionIndex < getActionCount())
                {
                    currentAction = getAction(actionIndex);
                }
                else
                {
                    currentAction = null;
                }
            }
        }

        return result;
    }

    /**
     * Tries to find the components which has to be dragged from the specified coordinates because dragging
     * is only possible when the specified coordinate is over the drag component.<br>
     *
     * @param pMouseX the x component from which an action should be dragged.
     * @param pMouseY the y component from which an action should be dragged.
     *
     * @return the component which must be dragged to the desired position within the action list or
     *         <code>null</code> if the requested drag component cannot be found.
     */
    private List<IComponent> findDragComponents(int pMouseX, int pMouseY)
    {
        IComponent found = findComponentAt(actionsPanel, pMouseX, pMouseY);

        if (found == null)
        {
            return null;
        }

        IComponent selectedAction;
        if (found instanceof UIPanel)
        {
            selectedAction = found;
        }
        else
        {
            selectedAction = found.getParent();
        }

        String moduleName = actionTypeByComponent.get(selectedAction);
        List<IComponent> actionComponents = null;

        if (moduleName != null)
        {
            // new action from the statement list
            actionComponents = new ArrayList<IComponent>();
            actionComponents.add(selectedAction);
        }
        else if (found.getName().endsWith(".Drag"))
        {
            // we have drag-icon
            List<Action> blockActions = getBlockActions((Action)selectedAction.getParent(), true);

            actionComponents = new ArrayList<IComponent>();

            for (Action curr : blockActions)
            {
                actionComponents.add(curr.getEditorPanel());
            }
        }

        return actionComponents;
    }

    /**
     * Inserts the specified draggable actions at the specified index
     * and level into the panel which hold the action list.
     *
     * @param pDraggedActions the action which are added to the action list
     * @param pInsertIndex the position in the action panel where the action has to be inserted
     * @param pInsertLevel the maximum insert level of the action e.g.: which should not be passed
     *        within the current action list.
     * @throws Exception on exception.
     */
    private void moveActions(List<Action> pDraggedActions, int pInsertIndex, int pInsertLevel) throws Exception
    {
        // An empty placeholder just above the drop at the same level is replaced by the dropped
        // actions.
        if (pInsertIndex > 0 && getAction(pInsertIndex - 1).getLevel() == pInsertLevel &&
            getAction(pInsertIndex - 1).isEmpty() && "do".equals(getAction(pInsertIndex - 1).getType()))
        {
            // place action one position above the other empty action and delete empty one!
            pInsertIndex--;
            actionsScrollPanel.remove(pInsertIndex);
        }

        // subsequently insert the dragged actions at new position
        for (Action action : pDraggedActions)
        {
            int relativeLevel = action.getLevel();
            // Levels are shifted by the difference between drop level and original level, keeping
            // the block's internal nesting.
            relativeLevel = relativeLevel + pInsertLevel - dragLevel;
            action.setLevel(relativeLevel);

            actionsScrollPanel.add(action, pInsertIndex);
            pInsertIndex++;
        }

        // An empty placeholder right after the inserted actions at the same level is also dropped.
        if (pInsertIndex < getActionCount() && getAction(pInsertIndex).getLevel() == pInsertLevel &&
            getAction(pInsertIndex).isEmpty() && "do".equals(getAction(pInsertIndex).getType()))
        {
            actionsScrollPanel.remove(pInsertIndex);
        }

        updateEmptyAction(pInsertIndex, pInsertLevel);
        invalidateAction();
    }

    /**
     * Updates the empty action at the specified index for the specified level.
     * Checks for every position in the table if two empty rows for this level
     * are following each other. If this is true the superflous empty action is removed.<br>
     * In case when an empty action is missing as first action inside
     * the indicated level, an empty action is added.
     *
     * @param pInsertIndex the position in the action panel where the action has to be inserted
     * @param pInsertLevel the maximum insert level of the action e.g.: which should not be passed
     *        within the current action list.
     * @throws Exception on exception.
     */
    private void updateEmptyAction(int pInsertIndex, int pInsertLevel) throws Exception
    {
        // Two neighbouring empty actions at one level collapse into one.
        if ((pInsertIndex > 0) && getAction(pInsertIndex - 1).getLevel() == pInsertLevel &&
             getAction(pInsertIndex - 1).isEmpty() && (pInsertIndex < getActionCount()) &&
             getAction(pInsertIndex).getLevel() == pInsertLevel && getAction(pInsertIndex).isEmpty())
        {
            // we have following empty actions and we remove the one which follows the current one.
            actionsScrollPanel.remove(pInsertIndex);
        }
        else if (pInsertIndex >= 0 && (pInsertIndex == 0 || getAction(pInsertIndex - 1).getLevel() != pInsertLevel ||
                             (getAction(pInsertIndex - 1).getLevel() == pInsertLevel && !getAction(pInsertIndex - 1).isEmpty())) &&
                             (pInsertIndex >= getActionCount() || getAction(pInsertIndex).getLevel() < pInsertLevel))
        {
            // no empty action precedes at this level and the level ends here:
            // add an empty action.
            actionsScrollPanel.add(new Action(this, actionsBook, pInsertLevel, "do"), pInsertIndex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mousePressed(MouseEvent pMouseEvent)
    {
        // Left button starts a possible drag; any other button cancels an active drag and restores
        // the original position.
        if ((pMouseEvent.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
        {
            scrollDirection = 0;

            scrollTimer = new Timer();
            // Auto scrolling runs every 10 ms while the button is held and moves according to
            // scrollDirection.
            scrollTimer.schedule(new AutoScrollTask(this), 10, 10);

            // dragged from the statement list
            IComponent selectedAction = findComponentAt(actionsPanel, pMouseEvent.getX(), pMouseEvent.getY());
            String moduleName = actionTypeByComponent.get(selectedAction);

            if (moduleName != null)
            {
                actionsPanel.setCursor(UICursor.getPredefinedCursor(UICursor.MOVE_CURSOR));
                draggedActions = new ArrayList<Action>();

                // a new action is dragged from the statement list
                dragIndex = -1;
                dragLevel = 0;
                dragStarted = false;

                try
                {
                    draggedActions.add(new Action(this, actionsBook, 0, moduleName));

                    // New blocks come with an empty body; a new "if" also gets an "else" section
                    // with an empty body.
                    if (!"do".equals(moduleName))
                    {
                        draggedActions.add(new Action(this, actionsBook, 1, "do"));

                        if ("if".equals(moduleName))
                        {
                            draggedActions.add(new Action(this, actionsBook, 0, "else"));
                            draggedActions.add(new Action(this, actionsBook, 1, "do"));
                        }
                    }
                }
                catch (Exception pException)
                {
                    error(pException);
                }
            }
            else if (selectedAction.getName().endsWith(".Drag"))
            {
                actionsPanel.setCursor(UICursor.getPredefinedCursor(UICursor.MOVE_CURSOR));
                draggedActions = getBlockActions((Action)selectedAction.getParent().getParent(), true);

                // we have drag-icon
                dragIndex = actionsScrollPanel.indexOf(draggedActions.get(0));
                dragLevel = draggedActions.get(0).getLevel();
                dragStarted = false;
            }
        }
        else
        {
            if (scrollTimer != null)
            {
                scrollTimer.cancel();
                scrollTimer.purge();
                scrollTimer = null;
            }

            actionsScrollPanel.remove(dropMarkerPanel);

            if (draggedActions != null)
            {
                // Actions are only restored if the drag actually removed them.
                if (dragIndex >= 0 && dragStarted)
                {
                    // put the dragged actions back to their original place.
                    try
                    {
                        moveActions(draggedActions, dragIndex, dragLevel);
                    }
                    catch (Exception pException)
                    {
                        error(pException);
                    }
                }

                draggedActions = null;
                dragIndex = -1;
                dragLevel = 0;
                dragStarted = false;
            }

            actionsPanel.setCursor(null);
            restoreBackgrounds();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseReleased(MouseEvent pMouseEvent)
    {
        try
        {
            // we should stop any work of scrollTimer when mouse is released (see mousePressed)
            if (scrollTimer != null)
            {
                scrollTimer.cancel();
                scrollTimer.purge();
                scrollTimer = null;
            }

            actionsScrollPanel.remove(dropMarkerPanel);
            if (draggedActions != null)
            {
                if (dragStarted)
                {
                    // Only y counts; x 0 lies within the panel so a drop is always placed.
                    int[] levelAndPos = getLevelAndPosition(0, pMouseEvent.getY());
                    if (levelAndPos != null)
                    {
                        int level = levelAndPos[0];
                        int position = levelAndPos[1];
                        // we have an drag cycle so place the current action to the desired new place.
                        moveActions(draggedActions, position, level);
                    }
                }

                // mouse is released we don't need the dragged actions after the
                // dnd-cycle is finished or canceled.
                draggedActions = null;

                dragIndex = -1;
                dragLevel = 0;
                dragStarted = false;
                restoreBackgrounds();
                // Recomputes hover highlighting now the drag is over.
                mouseMoved(pMouseEvent);
            }

            ((Container)actionsScrollPanel.getResource()).validate();

            actionsPanel.setCursor(null);
        }
        catch (Exception pException)
        {
            error(pException);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseClicked(MouseEvent pMouseEvent)
    {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseEntered(MouseEvent pMouseEvent)
    {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseExited(MouseEvent pMouseEvent)
    {
        if (draggedActions == null)
        {
            actionsPanel.setCursor(null);
            restoreBackgrounds();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseMoved(MouseEvent pMouseEvent)
    {
        // Highlighting is rebuilt on every move; a non-empty highlight means a draggable item is
        // under the mouse.
        restoreBackgrounds();
        if (draggedActions == null)
        {
            List<IComponent> actionComponents = findDragComponents(pMouseEvent.getX(), pMouseEvent.getY());
            highlightComponents(actionComponents);
        }

        if (highlightedBackgrounds.size() == 0)
        {
            actionsPanel.setCursor(null);
        }
        else
        {
            actionsPanel.setCursor(UICursor.getPredefinedCursor(UICursor.MOVE_CURSOR));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseDragged(MouseEvent pMouseEvent)
    {
        try
        {
            if (draggedActions != null)
            {
                // remove the drop marker
                actionsScrollPanel.remove(dropMarkerPanel);
                // Actions are only taken out of the list on the first real move, so a simple click
                // leaves the list unchanged.
                if (!dragStarted)
                {
                    dragStarted = true;

                    for (Action action : draggedActions)
                    {
                        actionsScrollPanel.remove(action);
                    }
                    updateEmptyAction(dragIndex, dragLevel);
                }

                // search level to insert
                int[] levelAndPos = getLevelAndPosition(0, pMouseEvent.getY());

                if (levelAndPos != null)
                {
                    int pos = levelAndPos[1];

                    spacerPanel.setBackground(UIColor.darkGray);
                    // The marker is indented by 26 pixels per level, matching the stripe width.
                    stripePanel.setPreferredSize(levelAndPos[0] * 26, 1);
                    dropPanel.setBackground(stripeColors[levelAndPos[0] % stripeColors.length]);

                    actionsScrollPanel.add(dropMarkerPanel, pos);
                    ((Container)dropMarkerPanel.getResource()).invalidate();
                    ((Container)actionsScrollPanel.getResource()).validate();
                }

                if (pMouseEvent.getY() < actionsLayout.getMargins().getTop())
                {
                    // mouse is above the panel, scroll to the top.
                    scrollDirection = -1;
                    // More than 20 pixels beyond the panel doubles the scroll speed.
                    if (pMouseEvent.getY() < -20)
                    {
                        scrollDirection--;
                    }
                }
                else if (pMouseEvent.getY() > actionsScrollPanel.getSize().getHeight() - actionsLayout.getMargins().getBottom())
                {
                    // mouse is below the panel, scroll down.
                    scrollDirection = 1;
                    if (pMouseEvent.getY() > actionsScrollPanel.getSize().getHeight() + 20)
                    {
                        scrollDirection++;
                    }
                }
                else
                {
                    scrollDirection = 0;
                }
            }
        }
        catch (Exception pException)
        {
            error(pException);
        }
    }

    /**
     * Shows or hides the validate button in the option panel.
     *
     * @param pVisible whether this should be visible.
     *
     * @throws Throwable on any kind of exception.
     */
    protected void setValidateActionVisible(boolean pVisible) throws Throwable
    {
        UIPanel optionPanel = getOptionPanel();

        if (pVisible)
        {
            UIFormLayout layout = (UIFormLayout)optionPanel.getLayout();
            optionPanel.add(validateButton, layout.getConstraints(0, 0, 0, 0));
        }
        else
        {
            optionPanel.remove(validateButton);
        }
    }

    /**
     * Opens Eclipse and shows the source code of the current action.
     *
     * @throws Throwable on any kind of exception.
     */
    public void doShowActionInEclipse() throws Throwable
    {
        if (workScreenActionsBook.getSelectedRow() >= 0 && !workScreenActionsBook.isInserting())
        {
            String applId = workScreensBook.getValueAsString("APPL_ID");
            String classname = workScreensBook.getValueAsString("CLASSNAME");
            String actionname = workScreenActionsBook.getValueAsString("NAME");

            if (getWizardManager().getVisionX() instanceof VisionX)
            {
                EPlugConnector connector = ((VisionX)getWizardManager().getVisionX()).getEPlugConnector();

                if (connector != null)
                {
                    connector.select(applId, classname, "this", actionname);
                }
            }
        }
    }

    /**
     * Tests if the type designates a sourceless item.
     *
     * @param pType the type to test
     * @return {@code true} if the type designates a sourceless item such as an <i>else</i> block.
     */
    public static boolean isSourcelessType(Object pType)
    {
        return "else".equals(pType) || "try".equals(pType) || "finally".equals(pType);
    }

    /**
     * Divides the command pattern into single parts and separates the parameter placeholders.<br>
     * The parameter positions within the command are marked by "*".
     *
     * @param pCommandPattern holds the full command which may contain zero to multiple parameters.
     * @return an array of the separated parameter placeholder and sub string.
     */
    public static String[] tokenize(String pCommandPattern)
    {
        List<String> parameterParts = new ArrayList<String>();
        int oldPosition = 0;
        // Every "*" marks a parameter position; the parts are the text between them, so "*" alone
        // yields two empty strings.
        int newPosition = pCommandPattern.indexOf('*');

        while (newPosition >= 0)
        {
            parameterParts.add(pCommandPattern.substring(oldPosition, newPosition));
            oldPosition = newPosition + 1;
            newPosition = pCommandPattern.indexOf('*', oldPosition);
        }
        // The part after the last "*" is always added, so the result never has fewer than one
        // element.
        parameterParts.add(pCommandPattern.substring(oldPosition));

        return parameterParts.toArray(new String[parameterParts.size()]);
    }

    /**
     * Builds the command from the current row.
     *
     * @param pActionRow the action row to parse.
     * @return the final command.
     * @throws ModelException if a value of the action row cannot be accessed.
     */
    public static String buildCommand(IDataRow pActionRow) throws ModelException
    {
        String copyParameter = "COPY";

        for (int i = 0; i < MAX_PARAMETERS; i++)
        {
            String paramClass = pActionRow.getValueAsString("PARAMCLASS_" + i);

            if (copyParameter.equals(pActionRow.getValueAsString("PARAMTYPE_" + i)))
            {
                try
                {
                    int param = Integer.parseInt(paramClass);

                    // A COPY parameter takes its source from the parameter whose index is stored
                    // in PARAMCLASS; a non-numeric class is ignored and the source stays
                    // unchanged.
                    pActionRow.setValue("PARAMSOURCE_" + i, pActionRow.getValueAsString("PARAMSOURCE_" + param));
                }
                catch (Exception ignore)
                {
                }
            }
        }

        // split command into parts.
        String[] target = tokenize(pActionRow.getValueAsString("COMMANDDEFINITION"));
        StringBuilder actionCommand = new StringBuilder();

        for (int i = 0; i < MAX_PARAMETERS; i++)
        {
            String source = pActionRow.getValueAsString("PARAMSOURCE_" + i);

            // A pattern with n placeholders splits into n+1 parts; part i goes before parameter i,
            // e.g. "a(*,*)" gives "a(", ",", ")".
            if (i < target.length - 1)
            {
                actionCommand.append(target[i]);
                actionCommand.append(source);
            }
            else
            {
                if (source != null)
                {
                    actionCommand.append(",");
                    actionCommand.append(source);
                }
            }
        }

        // The last part closes the command and is appended even when the pattern has no
        // placeholder.
        actionCommand.append(target[target.length - 1]);

        return actionCommand.toString();
    }

    /**
     * Tries to parse the specified command of the action and get the parameters by the given definition.
     *
     * @param pCommand The command
     * @param pDefinition The definition
     * @return The list of parameters
     */
    public static List<String> getParameter(String pCommand, String pDefinition)
    {
        String[] target = tokenize(pDefinition);

        // Look if the command starts with the given command
        if (pCommand.startsWith(target[0]))
        {
            if (target.length == 1)
            {
                // A definition without placeholders matches by prefix alone and yields an empty
                // parameter list.
                return new ArrayList<String>();
            }

            // Look if the command ends with the given command
            int last = target.length - 1;
            if (pCommand.endsWith(target[last]))
            {
                int len = pCommand.length();
                int index = target[0].length();
                StringBuilder param = new StringBuilder();

                for (int i = 1; i < last; i++)
                {
                    // Each inner part is searched from the end of the previous parameter, so
                    // parameters are matched left to right and the first occurrence wins.
                    int nxt = pCommand.indexOf(target[i], index);
                    if (nxt < 0)
                    {
                        return null;
                    }
                    if (i > 1)
                    {
                        param.append(',');
                    }
                    param.append(pCommand.substring(index, nxt));
                    index = nxt + target[i].length();
                }

                if (last > 1)
                {
                    param.append(',');
                }
                // The remainder up to the final part is the last parameter; the joined text is
                // split again so var-arg lists become separate entries.
                param.append(pCommand.substring(index, len - target[last].length()));

                return VarArgParameter.splitParameter(param.toString());
            }
        }

        return null;
    }

	/**
	 * Configuration panel of a single action the user can modify. It is bound to an {@link IDataRow} to hold what the user has set.
	 * An action is either a pre-defined action from the actions data book or user defined code.
	 * <br><br>
	 * Public protocol:
	 * <ul>
	 * <li>{@link #getLevel()} to get the level of the action</li>
	 * <li>{@link #setLevel(int)} to set the level of the action, a level of 0 denotes the root (first) level</li>
	 * <li>{@link #showError(boolean)} to show or hide the error marker of the action</li>
	 * <li>{@link #getSource()} to get the source of the action</li>
	 * <li>{@link #isEmpty()} to check if the the action is empty</li>
	 * </ul>
	 */
	public static class Action extends UIPanel
	{

		/** The data book providing the pre-defined actions the user can use instead of declaring a custom action through scripting code. */
		IDataBook dataBook = null;
	
		/** The data row holding the values of this action. */
		IDataRow dataRow;
	
		/** The border layout of this panel. */
		private UIBorderLayout borderLayout = new UIBorderLayout();

		/** The form layout is set on the inner {@link #editorPanel} to arrange all the visual controls starting at left to right. */
		private UIFormLayout formLayout = new UIFormLayout();
		/** Contains all visual controls which form the visual action. */
		private UIPanel editorPanel = new UIPanel();
		/** Draws the level stripes to the left. */
		private UIPanel levelPanel = new UIPanel();
		/** Marked with the error color if the action is erroneous. */
		private UIPanel leftMarker = new UIPanel();
		/** Marked with the error color if the action is erroneous. */
		private UIPanel rightMarker = new UIPanel();
		/** Shows an icon describing the action type. */
		private UIIcon typeIcon = new UIIcon();
		/** Shows a hint for the action. */
		private UILabel hintLabel = new UILabel();
		/** Edits the label of the action. */
		private UIEditor labelEditor = new UIEditor();
		/** Opens a table content dialog allowing users to select an existing action to embed. */
		private UIButton chooserButton = new UIButton();
		/** Toggles between the label and the action source code, which can be shown for information purpose. */
		private UIButton toggleSourceButton = new UIButton();
		/** Replaces the {@link #labelEditor} for sourceless types and shows the type name. */
		private UILabel userDefinedLabel = new UILabel();
		/** The array of input controls for each parameter, if any. */
		IComponent[] parameterEditors = new IComponent[100];
		/** The array of labels showing the parameter titles. */
		private ILabel[] parameterLabels = new ILabel[100];
		/** Deletes the action. */
		private UIButton deleteButton = new UIButton();
	
		/** Set to <code>true</code> when the action was loaded while events were initializing, so it gets reloaded later. */
		boolean reloadPending = false;

		/** The current nesting level. */
		private int level;

		/** The page that owns this action. */
		final EditActionsPage page;


		/**
		 * Constructs a new action panel initialized with the given values. An action is either an embedded action, a code block or a user-defined action,
		 * depending on the given type.
		 * 
		 * @param page the page that owns the action.
		 * @param dataBook the data book defining the available actions and there parameters.
		 * @param level the nesting level of the action.
		 * @param type the type of the new action.
		 * @throws Exception if the action can't be initialized.
		 */
		public Action(EditActionsPage page, IDataBook dataBook, int level, String type) throws Exception
		{
			// Sourceless types start with an empty source, so the main constructor runs loadFromBook
			// and shows the type name; all other types get null and only load parameter editors.
			this(page, dataBook, level, type, EditActionsPage.isSourcelessType(type) ? "" : null);
		}

		/**
		 * Constructs a new action panel initialized with the given values. An action is either an embedded action, a code block or a user-defined action,
		 * depending on the given type.
		 * 
		 * @param page the page that owns the action.
		 * @param dataBook the data book defining the available actions and there parameters.
		 * @param level the nesting level of the action.
		 * @param type the type of the new action.
		 * @param source the action's source, or <code>null</code>, if none.
		 * @throws Exception if the action can't be initialized.
		 */
		public Action(EditActionsPage page, IDataBook dataBook, int level, String type, String source) throws Exception
		{
			// The page and data book must be set before setType and setLevel run, because the rest of
			// construction reads both.
			this.page = page;
			this.dataBook = dataBook;
		
			//create the data row for this action panel
			dataRow = dataBook.createEmptyDataRow(null);

			UIFlowLayout levelPanelLayout  = new UIFlowLayout();
			levelPanelLayout.setMargins(0, 0, 0, 0);
			levelPanelLayout.setHorizontalGap(0);
			levelPanelLayout.setVerticalAlignment(UIFlowLayout.ALIGN_STRETCH);
		
			levelPanel.setLayout(levelPanelLayout);
			levelPanel.setBackground(null);

			// The type is written before the source, because loadFromBook later reads TYPE to filter
			// the book and to detect sourceless types.
			setType(type);
			setLevel(level);

			// A null source leaves SOURCE empty, which is what routes construction to
			// refreshParameters instead of loadFromBook.
			dataRow.setValue("SOURCE", source); 
		
			//create action type icon, fixed size
			typeIcon.setName(".Drag");
			typeIcon.setMinimumSize(0, 20);

			//create vertical markers
			leftMarker.setBackground(null);
			rightMarker.setBackground(null);
			rightMarker.setPreferredSize(5, 5);
		
			//create hint label
			hintLabel.setForeground(UIColor.gray);
			hintLabel.setPreferredSize(0, 0);
			hintLabel.setVerticalAlignment(UILabel.ALIGN_CENTER);

			labelEditor.setDataRow(dataRow);
			labelEditor.setColumnName("LABEL");
			labelEditor.setMinimumSize(185, 0);
		
			//create 3-dot chooser button
			chooserButton.setMargins(1, 3, 1, 2);
			chooserButton.setFocusable(false);
			chooserButton.setText("...");
			chooserButton.eventAction().addListener(this, "doOpenChooser");
		
			//toggle active source / label over button
			toggleSourceButton.setMargins(0, 2, 0, 2);
			toggleSourceButton.setFocusable(false);
			toggleSourceButton.setImage(EditActionsPage.eyeIcon);
			toggleSourceButton.eventAction().addListener(this, "doToggleShowSource");
			toggleSourceButton.setVisible(false);
				
			//create delete button to remove the action
			deleteButton.setImage(UIImage.getImage("/com/obnodor/visionx/action/images/delete.png"));
			deleteButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/action/images/delete_over.png"));
			deleteButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/action/images/delete_over.png"));
			deleteButton.setFocusable(false);
			deleteButton.setMargins(0, 0, 0, 0);
			deleteButton.setBorderOnMouseEntered(true);
			deleteButton.eventAction().addListener(page, "doDelete");

			formLayout.setMargins(5, 5, 0, 5);
			formLayout.setVerticalGap(2);
			// Anchor l2 is widened to 3 and l3 to 8, which puts fixed gaps around the chooser column;
			// t1=0 pulls the first editor row flush to the top.
			formLayout.setAnchorConfiguration("l2=3,l3=8,t1=0");
		
			editorPanel.setLayout(formLayout);

			//add fixed components to the left
			editorPanel.add(typeIcon, formLayout.getTopAlignedConstraints(0, 1));
			editorPanel.add(hintLabel, formLayout.getConstraints(1, 0));
			editorPanel.add(labelEditor, formLayout.getTopAlignedConstraints(1, 1));
			editorPanel.add(chooserButton, formLayout.getTopAlignedConstraints(2, 1));
			// The toggle button shares column 2 with the chooser button; refreshParameters and
			// configureUserDefinedCode keep at most one of them visible.
			editorPanel.add(toggleSourceButton, formLayout.getTopAlignedConstraints(2, 1));
			editorPanel.add(deleteButton, formLayout.getTopAlignedConstraints(-1, 1));
		
			// Both markers span from row 1 to the bottom edge, forming thin vertical bars beside the
			// controls that showError colours.
			editorPanel.add(leftMarker, formLayout.getConstraints(0, 1, 0, -1));
			editorPanel.add(rightMarker, formLayout.getConstraints(0, -1, -1, -1));
		
			//adjust button layout constraints so they align with the editors borders
			IFormLayout.IConstraints labelEditorConstraints = formLayout.getConstraints(labelEditor); 
		
			IFormLayout.IConstraints chooserButtonConstraints = formLayout.getConstraints(chooserButton); 
			// The chooser button copies the label editor's top and bottom anchors, so it takes exactly
			// the editor's height.
			chooserButtonConstraints.setTopAnchor(formLayout.createAnchor(labelEditorConstraints.getTopAnchor()));
			chooserButtonConstraints.setBottomAnchor(formLayout.createAnchor(labelEditorConstraints.getBottomAnchor()));

			IFormLayout.IConstraints deleteButtonConstraints = formLayout.getConstraints(deleteButton); 
			deleteButtonConstraints.setTopAnchor(formLayout.createAnchor(labelEditorConstraints.getTopAnchor()));
			deleteButtonConstraints.setBottomAnchor(formLayout.createAnchor(labelEditorConstraints.getBottomAnchor()));

			IFormLayout.IConstraints toggleShowButtonConstraints = formLayout.getConstraints(toggleSourceButton); 
			toggleShowButtonConstraints.setTopAnchor(formLayout.createAnchor(labelEditorConstraints.getTopAnchor()));
			toggleShowButtonConstraints.setBottomAnchor(formLayout.createAnchor(labelEditorConstraints.getBottomAnchor()));
		
			//configure layout arrangement
			borderLayout.setMargins(0, 0, 0, 0);
			this.setLayout(borderLayout);
			this.setBackground(null);
		
			this.add(editorPanel, "Center");
		
			//add level panel to the west
			this.add(levelPanel, "West");
		
			//load attributes from given data book
			if (source == null)
			{
				// With no source there is nothing to match against the book, so only the parameter
				// editors are built.
				refreshParameters(dataBook);
			}
			else
			{
				loadFromBook(dataBook);
			}
		
			//register listener
			dataRow.eventValuesChanged().addListener(this, "doValueChanged");
		}


		/**
		 * Switches the editor to show the source code of the action or its label.
		 * 
		 * @throws Exception If the data book fails in any way.
		 */
		public void doToggleShowSource() throws Exception
		{
			// Only the bound column changes; both columns live in the same data row, so nothing is
			// lost when switching back.
			if ("LABEL".equals(labelEditor.getColumnName()))
			{
				labelEditor.setColumnName("SOURCE");
				toggleSourceButton.setImage(EditActionsPage.eyeSlashIcon);
			}
			else
			{
				labelEditor.setColumnName("LABEL");
				toggleSourceButton.setImage(EditActionsPage.eyeIcon);
			}
		}
	

		/**
		 * Retrieves the action's type.
		 * 
		 * @return the value of the <code>TYPE</code> column, or "do" if it can't be read.
		 */
		public Object getType()
		{
			try
			{
				return dataRow.getValue("TYPE");
			}
			catch (ModelException e)
			{
				// A failed read reports "do", the same type that isEmpty treats as a blank action.
				return "do";
			}
		}

		/**
		 * Returns the source of the action.
		 * 
		 * @return the action's source, or <code>null</code> if it can't be read.
		 */
		public String getSource()
		{
			try
			{
				return dataRow.getValueAsString("SOURCE");
			}
			catch (ModelException e)
			{
				return null;
			}
		}
	
		/**
		 * Sets the type of the action.
		 * 
		 * @param type the type of the action.
		 * @throws ModelException If the data row refused to set it.
		 */
		public void setType(Object type) throws ModelException
		{
			dataRow.setValue("TYPE", type);
			// Types with no image in typeImages leave the icon without an image.
			typeIcon.setImage(EditActionsPage.typeImages.get(type));
		}

		/**
		 * Gets the current nesting level of the action, where 0 means the action is a root level action.
		 * 
		 * @return the current 0-based nesting level of the action.
		 */
		public int getLevel()
		{
			return level;
		}

		/**
		 * Sets the level of the action, where 0 means it is on the root level.
		 * 
		 * @param level the new nesting level of the action.
		 */
		public void setLevel(int level)
		{
			this.level = level;

			//set background of this action by level, the stripes should alternate depending on level 
			editorPanel.setBackground(EditActionsPage.stripeColors[this.level % EditActionsPage.stripeColors.length]);

			//remove all panels from the left
			levelPanel.removeAll();

			UIPanel levelStripePanel;
			// One 26 pixel stripe is added per level, so level 0 has no stripes and level 2 is
			// indented by 52 pixels.
			for (int i = 0; i < this.level; i++)
			{
				//create new stripe for a level use the same color as the background of the action

				levelStripePanel = new UIPanel();
				levelStripePanel.setPreferredSize(26, 1);
				levelStripePanel.setBackground(EditActionsPage.stripeColors[i % EditActionsPage.stripeColors.length]);
			
				levelPanel.add(levelStripePanel);
			}
		}

		/**
		 * Marks the actions left / right border to indicate an error or resets it.
		 * 
		 * @param isErroneous <code>true</code> if the action is erroneous and should be marked, <code>false</code> to reset state to normal, no error.
		 */
		public void showError(boolean isErroneous)
		{
			// A null background makes the markers blend into the editor panel again.
			UIColor value = isErroneous ? EditActionsPage.dropIndicatorColor : null;
			leftMarker.setBackground(value);
			rightMarker.setBackground(value);
		}

	
		/**
		 * Updates the action if the label changes and reloads the list of embedded action's parameters for the user to enter.
		 * 
		 * @param valuesChangedEvent the event indicating that a value of the data row has changed.
		 * @throws Exception if the embedded parameters cannot be loaded.
		 */
		public void doValueChanged(DataRowEvent valuesChangedEvent) throws Exception
		{
			// Only a LABEL change rebuilds parameters, but every change still invalidates the action
			// at the end.
			if (valuesChangedEvent.isChangedColumnName("LABEL"))
			{
				//copy current values into array so they can be restored on failure
				Object[] oldValues = dataRow.getValues((String[])null);

				// The original data row carries the values of the action that was picked, and its
				// parameters are merged into this row.
				IDataRow sourceDataRow = valuesChangedEvent.getOriginalDataRow();

				int paramCount = 0;
			
				String typeColumnName = "PARAMTYPE_" + paramCount;
			
				//if the action has the same amount of parameters as the selected one, the param sources shouldn't be destroyed
				boolean isPureFilterContentChange = dataRow.equals(sourceDataRow, new String[] { "PARAMCOUNT" });
			

				//while we have a parameter type reference to a parameter
				while (paramCount < 100 && 
					   page.parameterTypes.get(dataRow.getValue(typeColumnName)) != null) 
				{
					//check on the following parameters too, if they're duplicate
					if (!dataRow.equals(sourceDataRow, new String[] { typeColumnName, "PARAMCLASS_" + paramCount }))
					{
						isPureFilterContentChange = false;
					}
					else 
					{
						//copy parameter attributes from the source data row
						String[] valueColumnName = new String[] {
							"PARAMLABEL_" + paramCount,
							"PARAMSOURCE_" + paramCount 
						};
						// Label and source are copied only for parameters whose type and class match,
						// so entered values survive a compatible change.
						dataRow.setValues(valueColumnName, sourceDataRow.getValues(valueColumnName));
					}

					paramCount++;
				
					typeColumnName = "PARAMTYPE_" + paramCount;				
				}
			
				//all parameters matched, so copy the remaining parameters of the source data row
				if (isPureFilterContentChange)
				{
					// Continues from the first index not yet handled, adding any extra parameters the
					// source row defines beyond the current ones.
					while (paramCount < 100 && 
						   page.parameterTypes.get(sourceDataRow.getValue(typeColumnName)) != null) 
					{
						String[] valueColumnName = new String[] {
							"PARAMTITLE_" + paramCount,
							"PARAMTYPE_" + paramCount,
							"PARAMCLASS_" + paramCount,
							"PARAMMANDATORY_" + paramCount,
							"PARAMLABEL_" + paramCount,
							"PARAMSOURCE_" + paramCount
						};
						dataRow.setValues(valueColumnName, sourceDataRow.getValues(valueColumnName));

						paramCount++;
					
						typeColumnName = "PARAMTYPE_" + paramCount;				
					}
				}
			
				try
				{
					//reload re-built parameter editors
					refreshParameters(dataBook);
				}
				catch (Throwable error)
				{
					//something went wrong, reset the data row back to what it was before with the originally copied values
					dataRow.setValues((String[])null, oldValues);
					refreshParameters(dataBook);
				}

				//notify parent of the change
				page.updateEmptyAction(page.actionsScrollPanel.indexOf(this) + 1, getLevel());
			}
			page.invalidateAction();
		}


		/**
		 * Reloads the parameter editors and layout for the current {@link #dataRow}.
		 * 
		 * @param dataBook the book containing the rows to apply to the active parameters when selecting a new action.
		 * @throws Exception If the given data book fails for some reason.
		 */
		final void refreshParameters(IDataBook dataBook) throws Exception
		{
			// While the page is initializing events nothing is rebuilt; loadFromBook sets
			// reloadPending so the load is done again later.
			if (! page.initializingEvents)
			{
				if (reloadPending)
				{
					//the action was loaded while events were initializing, so load it again
					reloadPending = false;
					loadFromBook(dataBook);
				}
				else
				{
					labelEditor.setToolTipText(dataRow.getValueAsString("DESCRIPTION"));
					// The chooser is hidden for "try" actions and for user defined code, which have no
					// pre-defined action to pick.
					chooserButton.setVisible(!"try".equals(getType()) && !isUserDefinedCode());

					for (int i = 0; i < parameterEditors.length; ++i)
					{
						//look up the parameter type of the column
						IParameter parameter = page.parameterTypes.get(dataRow.getValue("PARAMTYPE_" + i));
		
						// Every slot is removed first, so editors of the previous action do not stay
						// behind when the new one has fewer parameters.
						editorPanel.remove(parameterEditors[i]);

						if (parameter != null)
						{
							//create the parameter editor
							parameterEditors[i] = parameter.createParameterEditor(page.getWizardManager(), dataRow, i);
						
							parameterEditors[i].setToolTipText(dataRow.getValueAsString("PARAMDESCRIPTION_" + i));

							//apply a default minimum size
							if (!parameterEditors[i].isMinimumSizeSet())
							{
								parameterEditors[i].setMinimumSize(new UIDimension(155, 0));
							}
						
							// The check compares by identity, so only the Boolean.TRUE instance marks
							// a parameter as mandatory.
							if (Boolean.TRUE == dataRow.getValue("PARAMMANDATORY_" + i))
							{
								parameterEditors[i].setBackground(UIColor.controlMandatoryBackground);
							}
							else
							{
								parameterEditors[i].setBackground(null);
							}
						
							// Parameter editors start at column 3, after the icon, label editor and
							// button columns; their titles sit in row 0 above them.
							editorPanel.add(parameterEditors[i], formLayout.getTopAlignedConstraints(3 + i, 1));
						
							// Labels are created once for each slot and then reused, so repeated
							// refreshes do not add duplicate labels.
							if (parameterLabels[i] == null)
							{
								//create and add a new label containing the title
								UILabel parameterLabel = new UILabel();
								parameterLabel.setTranslationEnabled(false);
								parameterLabel.setForeground(UIColor.gray);
								parameterLabel.setMaximumSize(Integer.MAX_VALUE, 14);
								parameterLabel.setVerticalAlignment(UILabel.ALIGN_CENTER);
								parameterLabels[i] = parameterLabel; //cache label for later use
								editorPanel.add(parameterLabels[i], formLayout.getConstraints(3 + i, 0));
							}

							//set the title of the parameter
							parameterLabels[i].setText(dataRow.getValueAsString("PARAMTITLE_" + i));
							// A null title collapses the label to zero size but keeps it in the
							// layout, so its slot stays reserved.
							if (parameterLabels[i].getText() == null)
							{
								//no label -> hide it, but keep it
								parameterLabels[i].setPreferredSize(new UIDimension(0, 0));
							}
							else
							{
								//label defined, show it
								parameterLabels[i].setPreferredSize(null);
							}
							parameterLabels[i].setToolTipText(dataRow.getValueAsString("PARAMDESCRIPTION_" + i));
							parameterLabels[i].setVisible(true);
						}
						else
						{
							parameterEditors[i] = null;
							//deactivate unused parameter label but keep it
							if (parameterLabels[i] != null)
							{
								parameterLabels[i].setVisible(false);
							}
						}
					}
				
					//refresh after adding / removing components
					((Container)getResource()).validate();
				}
			}
		}


		/**
		 * Loads the label, parameters and sources to the {@link #dataRow} based on the action's source.
		 * <br><br>
		 * Sourceless types show their type name instead of the label editor. Otherwise the given book is filtered by the current type and
		 * searched for a command definition matching the source. If none matches, the action is configured as user defined code.
		 * 
		 * @param bookOfPreRecordedActions the book defining the pre-defined actions.
		 * @throws Exception If the data book or the data row fails.
		 */
		private void loadFromBook(IDataBook bookOfPreRecordedActions) throws Exception
		{
			if (EditActionsPage.isSourcelessType(getType()))
			{
				// The label editor's constraints are reused, so the type name label takes over its
				// exact cell.
				Object constraints = formLayout.getConstraints(labelEditor);
				editorPanel.remove(labelEditor);
				userDefinedLabel.setText(StringUtil.formatInitCap(getType().toString()));
				editorPanel.add(userDefinedLabel, constraints);

				configureUserDefinedCode();
			}
			else
			{
				if (page.initializingEvents)
				{
					//reload later, when events are initialized
					reloadPending = true;
				}
			
				//search for a parameter match in the available commands of the current type
				ICondition matchingSource = new Equals(dataRow, "TYPE").clone();
				// The filter is only replaced when its text differs, so repeated loads do not refilter
				// the shared book.
				if (bookOfPreRecordedActions.getFilter() == null || 
					!matchingSource.toString().equals(bookOfPreRecordedActions.getFilter().toString())) //filter by current TYPE
				{
					bookOfPreRecordedActions.setFilter(matchingSource);
				}

				//order search by parse order
				if (bookOfPreRecordedActions.getSort() == null || !"PARSEORDER".equals(bookOfPreRecordedActions.getSort().getColumns()[0]))
				{
					bookOfPreRecordedActions.setSort(new SortDefinition(new String[] { "PARSEORDER" }));
				}

				// The source is compacted before matching so that formatting differences do not
				// prevent a match.
				String compactedSource = EditActionsPage.compactSource(getSource());
			
				List parameters = null;
				// The loop stops at the first match; a match that fails to refresh resets parameters
				// to null and scanning goes on.
				for (int i = 0; i < bookOfPreRecordedActions.getRowCount() && 
						parameters == null; i++)
				{
					IDataRow recordedAction = bookOfPreRecordedActions.getDataRow(i);
				
					//try to get the parameters of the source by the command definition
					parameters = EditActionsPage.getParameter(compactedSource, recordedAction.getValueAsString("COMMANDDEFINITION"));

					if (parameters != null)
					{
						//match found: load label into the data row
						dataRow.setValues(EditActionsPage.linkColumnNames, recordedAction.getValues(EditActionsPage.linkColumnNames));
						//load parameter sources, too
						for (int j = 0; j < parameters.size(); j++)
						{
							dataRow.setValue("PARAMSOURCE_" + j, parameters.get(j));
						}
					
						try
						{
							//reload re-built parameter editors
							refreshParameters(dataBook);
						}
						catch (Exception rt)
						{
							debug(rt);
							parameters = null;
							// A failed refresh clears the copied link columns, so the next candidate,
							// or user defined code, starts from empty values.
							dataRow.setValues(EditActionsPage.linkColumnNames, null); //reset to empty values
						}
					}
				}
			
				// No row matched, or every match failed to refresh: the raw source is kept as user
				// defined code.
				if (parameters == null)
				{
					//no pre-defined action matches
					configureUserDefinedCode();
				}
			}
		}

		/**
		 * Sets the label to <code>User defined code</code> and configures the label editor to be readable but not editable.
		 * 
		 * @throws Exception If the data row or the refresh of the parameters fails.
		 */
		public void configureUserDefinedCode() throws Exception
		{
			// isUserDefinedCode compares against this same translated text, so both must use the same
			// key.
			dataRow.setValue("LABEL", page.translate("User defined code"));
		
			labelEditor.setCellEditor(EditActionsPage.textCellEditor);
			labelEditor.setEnabled(false);
			// A null source hides the label editor and its toggle button, as happens for sourceless
			// types.
			labelEditor.setVisible(getSource() != null);
			toggleSourceButton.setVisible(labelEditor.isVisible());

			//refresh parameters and layout
			refreshParameters(dataBook);
		}

		/**
		 * Gets the active or selected action label.
		 * 
		 * @return the label of the displayed action.
		 * @throws ModelException If accessing the data row fails for some reason.
		 */
		public String getLabel() throws ModelException
		{
			return dataRow.getValueAsString("LABEL");
		}

		/**
		 * Compares the current set label of the action with a translation of <code>User defined code</code>
		 * and returns if they are equal.
		 * 
		 * @return <code>true</code>, if the label is equal to user defined code, <code>false</code> if not.
		 * @throws ModelException If accessing the data row fails.
		 */
		public boolean isUserDefinedCode() throws ModelException
		{
			// Detection relies on the label text, so an action whose label equals this translation
			// also counts as user defined code.
			return page.translate("User defined code").equals(getLabel());
		}
	

		/**
		 * Checks if the action is empty, meaning its type is <code>"do"</code> and it has no label.
		 * 
		 * @return <code>true</code> if the action is empty, <code>false</code> otherwise.
		 */
		public boolean isEmpty()
		{
			try
			{
				// A failed read counts as empty, so broken rows are handled like blank slots.
				return "do".equals(getType()) && getLabel() == null;
			}
			catch (ModelException mex)
			{
				//treat as empty on failure
				return true;
			}
		}
	
	
		/**
		 * Gets the editor panel.
		 * 
		 * @return the panel containing all controls of this part of the entire action editor.
		 */
		public UIPanel getEditorPanel()
		{
			return editorPanel;
		}


		/**
		 * Commits pending UI edits to the data row.
		 * 
		 * @throws ModelException If the pending editing can not be saved.
		 */
		public void saveEditingControls() throws ModelException
		{
			dataRow.saveEditingControls();
		}

		/**
		 * Generates an additional {@link ICondition} for the given linked cell editor.
		 * 
		 * @param linkedCellEditor the cell editor containing the search column mapping.
		 * @param localDataRow the local data row providing the values to search for.
		 * @return the search condition if there is one, <code>null</code> if the given editor doesn't provide one.
		 */
		public ICondition getSearchCondition(ILinkedCellEditor linkedCellEditor, IDataRow localDataRow)
		{
			ICondition additionalCondition = null;
			// An editor without a search column mapping adds no restriction and returns null.
			if (linkedCellEditor.getSearchColumnMapping() != null)
			{
				String[] columnNames = linkedCellEditor.getSearchColumnMapping().getColumnNames();
				String[] referencedColumnNames = linkedCellEditor.getSearchColumnMapping().getReferencedColumnNames();
				for (int i = 0; i < columnNames.length; ++i)
				{
					// Each mapped column is matched by equality against the local row, and all matches
					// are joined with AND.
					ICondition condition = new Equals(localDataRow, columnNames[i], referencedColumnNames[i]);
				
					if (additionalCondition == null)
					{
						additionalCondition = condition;
					}
					else
					{
						additionalCondition = additionalCondition.and(condition);
					}
				}
			}
			return additionalCondition;
		}

	
		/**
		 * Opens the chooser dialog later, via {@link #doOpenChooserIntern()}.
		 * 
		 * @throws Throwable If the call can not be scheduled.
		 */
		public void doOpenChooser() throws Throwable
		{
			// Opening is deferred, so the button's action event finishes before the modal dialog is
			// built.
			invokeLater(this, "doOpenChooserIntern");
		}
	
		/**
		 * Opens the chooser to select a pre-defined action to adopt into this action. <br>
		 * <br>
		 * Confirming the dialog copies the referenced column values of the selected row to the local data row.
		 * 
		 * @throws Throwable If the table lookup dialog can not be composed or opened.
		 */
		public void doOpenChooserIntern() throws Throwable
		{
			// The label editor must currently use a linked cell editor; the text cell editor of user
			// defined code would fail this cast.
			ReferenceDefinition selectedChoiceReferenceDefinition = ((ILinkedCellEditor)labelEditor.getCurrentCellEditor()).getLinkReference();
			IDataBook localChoicesDataBook = selectedChoiceReferenceDefinition.getReferencedDataBook();
			// The shared choices book is set read only while browsing, so selections cannot edit it.
			localChoicesDataBook.setReadOnly(true);
			localChoicesDataBook.getRowDefinition().getColumnDefinition("LABEL").setLabel(translate("Action"));

			//keep old filter to be able to restore it on exit
			ICondition localChoicesBookOldFilter = localChoicesDataBook.getFilter();
		
		
			//construct a detail panel we can add to the content as south panel
			UIFormLayout detailPanelLayout = new UIFormLayout();
			detailPanelLayout.setAnchorConfiguration("r0=15,b-1=0");
		
			UIPanel mainPanel = new UIPanel();
			mainPanel.setLayout(detailPanelLayout);
		
			UIScrollPanel detailPane = new UIScrollPanel();
			detailPane.setLayout(new UIBorderLayout());
			detailPane.add(mainPanel, "Center");
			detailPane.setPreferredSize(475, 215);
		
			//create the content
			TableContent content = new TableContent();
			//enlarge fixed gap between inner content panels
			((UIBorderLayout)content.getLayout()).setVerticalGap(5);
		
			//table content display all columns
			content.setPreferredSize(475, 490);
			content.setToolBarVisible(false);
			content.setButtonBarVisible(false);
			content.setDataBook(localChoicesDataBook);
		
			//restrict the shown options by the search column mapping of the editor
			content.setAdditionalCondition(getSearchCondition((ILinkedCellEditor)labelEditor.getCurrentCellEditor(), labelEditor.getDataRow()));

			content.add(detailPane, "South");

			// This relies on TableContent's inner structure: the first child holds the filter panel,
			// and the filter panel's second child is the search editor.
			UIPanel filterPanel = (UIPanel)((UIPanel)content.getComponent(0)).getComponent(0);
			UIFormLayout filterPanelLayout = (UIFormLayout)filterPanel.getLayout();

			FilterEditor searchEditor = (FilterEditor)(Object)filterPanel.getComponent(1);
			searchEditor.setSavingImmediate(true);
			searchEditor.setFullTextFilterColumnNames(Filter.getFilterableColumnNames(localChoicesDataBook, null));

			NavigationTable navigationTable = (NavigationTable)(Object)content.getComponent(1);
		
			//group box
			FilterEditor groupEditor = new FilterEditor();
			groupEditor.setDataRow(localChoicesDataBook);
			groupEditor.setColumnName("GROUP");
			groupEditor.setFilterType(1);
			((ILinkedCellEditor)UICellEditor.getCellEditor(groupEditor.getUIResource())).setAdditionalCondition(new Equals("TYPE", getType()));
		
			filterPanel.add(new UILabel(translate("Category")), filterPanelLayout.getConstraints(0, 1));
			filterPanel.add(groupEditor, filterPanelLayout.getConstraints(1, 1, -1, 1));

			/*
			 * clean up all dependencies after it's closed
			 */
			content.eventNotifyDestroy().addListener(
				new ContentDestroyListener(this, localChoicesDataBook, content, groupEditor, localChoicesBookOldFilter));
			Dialog resultDialog = new Dialog(content);
			resultDialog.setButtonMode(Dialog.ButtonMode.OkCancel);
			resultDialog.eventOk().addListener(new ReferenceValuesRunnable(this, localChoicesDataBook, selectedChoiceReferenceDefinition), "run");
		
			//forward double click to the Ok event
			navigationTable.eventMouseClicked().addListener(
					new DoubleClickOkListener(this, localChoicesDataBook, resultDialog));
		
			// The listener is added at index 0, the same index ContentDestroyListener removes when the
			// dialog closes.
			localChoicesDataBook.eventAfterRowSelected().addListener(
									new ActionDetailsUpdater(this, resultDialog, mainPanel, localChoicesDataBook, detailPanelLayout, detailPane), 
									0);

			//show label ordered
			localChoicesDataBook.setSort(new SortDefinition(new String[] { "LABEL" }));

			//select the row matching the current label
			localChoicesDataBook.setSelectedRow(localChoicesDataBook.searchNext(new Equals(dataRow, "LABEL", false)));
		
			IApplication application = (IApplication)ApplicationUtil.getApplication(this);
			String title = translate("Statements");
			if (application instanceof IWorkScreenApplication)
			{
				((IWorkScreenApplication)application).openContent(this, title, true, resultDialog);
			}
			else if (application instanceof Application)
			{
				Dialog.openInternalFrame((Application)application, title, true, resultDialog);
			}
			else
			{
				// Only work screen and plain applications can host the dialog; any other application
				// type is rejected.
				throw new UnsupportedOperationException("Can't open content without supported application!");
			}
		}
	}

	/**
	 * A variable representation class for all available variables that can
	 * be used inside actions.
	 */
	public static class Variable
	{
		// class members ---------------------------------------------------------
	
		/** the class of the variable. */
		private Class<?> type;
	
		/** the name of the variable. */
		private String name;
	
		/** the page that owns the variable. */
		final EditActionsPage page;
	
	
		// methods ---------------------------------------------------------------
	
		/**
		 * Constructs a new variable.
		 * 
		 * @param page the page that owns the variable.
		 * @param type the class of the variable.
		 * @param name the name of the variable.
		 */
		public Variable(EditActionsPage page, Class<?> type, String name)
		{
			this.page = page;
			this.type = type;
			this.name = name;
		}

		/**
		 * Retrieves the type of the variable.
		 * 
		 * @return the type.
		 */
		public Class<?> getType()
		{
			return type;
		}

		/**
		 * Retrieves the name of the variable.
		 * 
		 * @return the name.
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * Checks whether this object is equal to the given object.
		 * The names are compared.
		 * 
		 * @param o the object, which has to be compared with this
		 *            object
		 * @return <code>true</code> - both are equal
		 *         <br>
		 *         <code>false</code> - both is not equal
		 */
		@Override
		public boolean equals(Object o)
		{
			// Equality uses only the name, so two variables with the same name but different classes
			// are equal.
			if (o instanceof Variable)
			{
				Variable v = (Variable) o;
				return Objects.equals(name, v.name);
			}
	
			return false;
		}
	
		/**
		 * Retrieves the value of the hashcode.
		 * 
		 * @return the value of hashcode.
		 */
		@Override
		public int hashCode()
		{
			// The hash comes from the name alone, matching equals; a null name is allowed.
			return Objects.hashCode(name);
		}
	
		/**
		 * Retrieves a string representation of the variable containing the type and name.
		 * 
		 * @return the string representation to describe the variable uniquely.
		 */
		@Override
		public String toString()
		{
			// A null type gives only the name, for example "name"; otherwise "java.lang.String name".
			return (type == null ? "" : type.getName() + " ") + name;
		}
	}

}
