package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.apps.components.web.DeleteButton;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.components.web.TableMenuButton;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.Style;

public class WebTableFormUIPreviewCols3TopComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
    private DeleteButton deleteButton = new DeleteButton();
    
    private ComponentTable componentTable = new ComponentTable();
    
    private UIEditor firstNameEditor = new UIEditor();
    
    private UIEditor lastNameEditor = new UIEditor();
    
    private UIEditor birthdayEditor = new UIEditor();
    
    private UIEditor todoEditor = new UIEditor();
    
    private UIGroupPanel detailsPanel = new UIGroupPanel();
    
    private UIGroupPanel todosPanel = new UIGroupPanel();
    
    private UIFormLayout overviewLayout = new UIFormLayout();
    
    private UIFormLayout todosLayout = new UIFormLayout();
    
    /**
     * Lays out the editor and delete-button row inside componentTable and is marked
     * non-responsive.
     */
    private UIFormLayout componentTableLayout = new UIFormLayout();
    
    private NavigationTable mainTable = new NavigationTable();
    
    private InsertButton insertButton = new InsertButton();
    
    /**
     * A second InsertButton that is bound to dataBookDetail instead of dataBook and, unlike
     * insertButton, gets no tabset panel.
     */
    private InsertButton addTodosButton = new InsertButton();
    
    private TableMenuButton tableMenuButton = new TableMenuButton();
    
    private FilterEditor filterEditor = new FilterEditor();
    
    private AdvancedFormLayout toolbarLayout = new AdvancedFormLayout();
    
    private AdvancedFormLayout detailsLayout = new AdvancedFormLayout();
    
    private UIPanel overviewPanel = new UIPanel();
    
    private UIPanel toolbarPanel = new UIPanel();
    
    private UIPanel detailsPage = new UIPanel();
    
    private UIPanel formPanel = new UIPanel();
    
    private MorphPanel morphPanel = new MorphPanel();
    
    private UIBorderLayout rootLayout = new UIBorderLayout();
    
    private UIBorderLayout overviewBorderLayout = new UIBorderLayout();
    
    private UIBorderLayout detailsBorderLayout = new UIBorderLayout();
    
    public WebTableFormUIPreviewCols3TopComponentTableWorkScreen(IWorkScreenApplication pApplication,
                                                                 AbstractConnection pConnection,
                                                                 Map<String, Object> pWorkScreenParameter) throws Throwable
    {
        // Field initializers run after this call returns, so all components exist before
        // buildLayout touches them.
        super(pApplication, pConnection, pWorkScreenParameter);
        
        initSampleData();
        
        // buildLayout uses dataBook and dataBookDetail, which are not declared in this class, so
        // it runs only after the superclass constructor.
        buildLayout();
    }
    
    private void initSampleData() throws Throwable
    {
    }
    
    private void buildLayout() throws Throwable
    {
        overviewBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));
        detailsBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));
        
        formPanel.setLayout(overviewLayout);
        // JVx constraints are (beginColumn, beginRow, endColumn, endRow), and a negative index
        // counts from the right or bottom edge, so -1 here means the full width.
        formPanel.add(detailsPanel, overviewLayout.getConstraints(0, 0, -1, 0));
        formPanel.add(todosPanel, overviewLayout.getConstraints(0, 1, -1, 1));
        
        /*
         * Toolbar
         */
        
        toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
        // Sets anchor r-3, the right edge of column -3 where filterEditor ends, to -20 instead of
        // a computed value.
        toolbarLayout.setAnchorConfiguration("r-3=-20");
        
        /*
         * Details
         */
        detailsLayout.setLabelPosition(LabelPosition.Top);
        
        
        /*
         * Toolbar controls
         */
        filterEditor.setDataRow(dataBook);
        
        tableMenuButton.setTabsetPanel(morphPanel);
        tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
        // Style 0 is plain and 11 is the point size.
        tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
        tableMenuButton.setDataBook(dataBook);
        
        insertButton.setText("New");
        insertButton.setTabsetPanel(morphPanel);
        insertButton.setImage(UIImage.getImage("ADD_SMALL"));
        insertButton.setDataBook(dataBook);
        
        addTodosButton.setText("Add Todos");
        // Turning off border painting while enabling the mouse-entered border shows the border
        // only while the pointer is over the button. deleteButton uses the same pair of settings.
        addTodosButton.setMargins(new UIInsets(2, 2, 2, 2));
        addTodosButton.setImage(UIImage.getImage("ADD_SMALL"));
        addTodosButton.setHorizontalAlignment(0);
        addTodosButton.setDataBook(dataBookDetail);
        addTodosButton.setBorderPainted(false);
        addTodosButton.setBorderOnMouseEntered(true);
        
        /*
         * Master table
         */
        mainTable.setToolBarVisible(false);
        // Caps the master table at 450 by 350 pixels.
        mainTable.setMaximumSize(new UIDimension(450, 350));
        mainTable.setDataBook(dataBook);
        
        /*
         * Form panel layout
         */
        
        overviewLayout.setMargins(new UIInsets(0, 0, 0, 0));
        
        
        /*
         * Todos panel
         */
        componentTableLayout.setResponsive(Boolean.FALSE);
        // UIInsets take top, left, bottom and right, so this gives 2 pixels above and 3 below each
        // row, with no side margins.
        componentTableLayout.setMargins(new UIInsets(2, 0, 3, 0));
        
        componentTable.setLayout(componentTableLayout);
        componentTable.setDataBook(dataBookDetail);
        // The editor sits in column 0, and the delete button is vertically centred in column 1 of
        // the same row.
        componentTable.add(todoEditor, componentTableLayout.getConstraints(0, 0));
        componentTable.add(deleteButton, componentTableLayout.getVCenterConstraints(1, 0));
        
        todosPanel.setText("Todos");
        todosPanel.setLayout(todosLayout);
        // componentTable spans the full width of row 0, and addTodosButton sits alone in column 0
        // of row 1 beneath it.
        todosPanel.add(componentTable, todosLayout.getConstraints(0, 0, -1, 0));
        todosPanel.add(addTodosButton, todosLayout.getConstraints(0, 1));
        
        /*
         * Details panel
         */
        firstNameEditor.setDataRow(dataBook);
        firstNameEditor.setColumnName("FIRST_NAME");
        
        lastNameEditor.setDataRow(dataBook);
        lastNameEditor.setColumnName("LAST_NAME");
        
        birthdayEditor.setDataRow(dataBook);
        birthdayEditor.setColumnName("BIRTHDAY");
        
        /*
         * Todo row controls
         */
        todoEditor.setDataRow(dataBookDetail);
        todoEditor.setColumnName("TODO");
        
        deleteButton.setText("");
        deleteButton.setMargins(new UIInsets(2, 2, 2, 2));
        deleteButton.setImage(UIImage.getImage("MESSAGE_ERROR_SMALL"));
        deleteButton.setDataBook(dataBookDetail);
        deleteButton.setBorderPainted(false);
        deleteButton.setBorderOnMouseEntered(true);
        
        detailsPanel.setText("Details");
        detailsPanel.setLayout(detailsLayout);
        // Columns 0, 1 and 2 of row 0 put the three editors side by side.
        detailsPanel.add(firstNameEditor, detailsLayout.getConstraints(0, 0));
        detailsPanel.add(lastNameEditor, detailsLayout.getConstraints(1, 0));
        detailsPanel.add(birthdayEditor, detailsLayout.getConstraints(2, 0));
        
        
        /*
         * Toolbar panel
         */
        toolbarPanel.setLayout(toolbarLayout);
        // The filter runs from column 0 to column -3, and the two buttons are vertically centred
        // in the last two columns, so they stay right-aligned at any width.
        toolbarPanel.add(filterEditor, toolbarLayout.getConstraints(0, 0, -3, 0));
        toolbarPanel.add(tableMenuButton, toolbarLayout.getVCenterConstraints(-2, 0));
        toolbarPanel.add(insertButton, toolbarLayout.getVCenterConstraints(-1, 0));
        
        /*
         * Overview page
         */
        overviewPanel.setLayout(overviewBorderLayout);
        // The toolbar takes the top strip, and mainTable fills the remaining space.
        overviewPanel.add(toolbarPanel, "North");
        overviewPanel.add(mainTable, "Center");
        
        /*
         * Details page
         */
        detailsPage.setLayout(detailsBorderLayout);
        detailsPage.add(formPanel, "Center");
        
        /*
         * Morph panel
         */
        
        morphPanel.setTabHeaderVisible(false);
        morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
        morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
        morphPanel.setDisplayMode(DisplayMode.Inline);
        morphPanel.setButtonPanelVisible(true);
        morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
        
        // Overview is added before Details, so it comes first in the panel's page order.
        morphPanel.add(overviewPanel, "Overview");
        morphPanel.add(detailsPage, "Details");
        
        /*
         * Root layout
         */
        setLayout(rootLayout);
        setStyle(new Style("nopadding"));
        
        // morphPanel is the screen's only direct child and fills the centre of rootLayout.
        add(morphPanel, "Center");
    }
    
}
