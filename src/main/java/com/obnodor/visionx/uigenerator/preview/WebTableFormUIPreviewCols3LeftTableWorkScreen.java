package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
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

public class WebTableFormUIPreviewCols3LeftTableWorkScreen extends AbstractPreviewWorkScreen
{
    /**
     * The three editors are bound to dataBook in buildLayout, the same row source as mainTable and
     * filterEditor.
     */
    private UIEditor firstNameEditor = new UIEditor();
    
    private UIEditor lastNameEditor = new UIEditor();
    
    private UIEditor birthdayEditor = new UIEditor();
    
    private UIGroupPanel detailsPanel = new UIGroupPanel();
    
    private UIGroupPanel todosPanel = new UIGroupPanel();
    
    /**
     * Despite its name, overviewLayout lays out formPanel on the details page; overviewPanel uses
     * overviewBorderLayout instead.
     */
    private UIFormLayout overviewLayout = new UIFormLayout();
    
    private UIFormLayout todosLayout = new UIFormLayout();
    
    private NavigationTable mainTable = new NavigationTable();
    
    private NavigationTable detailTable = new NavigationTable();
    
    private InsertButton insertButton = new InsertButton();
    
    private TableMenuButton tableMenuButton = new TableMenuButton();
    
    private FilterEditor filterEditor = new FilterEditor();
    
    private AdvancedFormLayout toolbarLayout = new AdvancedFormLayout();
    
    private AdvancedFormLayout detailsLayout = new AdvancedFormLayout();
    
    private UIPanel overviewPanel = new UIPanel();
    
    private UIPanel toolbarPanel = new UIPanel();
    
    private UIPanel detailsPage = new UIPanel();
    
    private UIPanel formPanel = new UIPanel();
    
    /**
     * Holds both pages. insertButton and tableMenuButton receive it through setTabsetPanel, and it
     * is the only component added to the screen itself.
     */
    private MorphPanel morphPanel = new MorphPanel();
    
    private UIBorderLayout rootLayout = new UIBorderLayout();
    
    private UIBorderLayout overviewBorderLayout = new UIBorderLayout();
    
    private UIBorderLayout detailsBorderLayout = new UIBorderLayout();
    
    public WebTableFormUIPreviewCols3LeftTableWorkScreen(IWorkScreenApplication pApplication,
                                                         AbstractConnection pConnection,
                                                         Map<String, Object> pWorkScreenParameter) throws Throwable
    {
        // Field initializers run after this call returns, so every component field exists before
        // buildLayout uses it.
        super(pApplication, pConnection, pWorkScreenParameter);
        
        initSampleData();
        
        // buildLayout reads dataBook and dataBookDetail, which are not declared in this class, so
        // it has to run after the superclass constructor.
        buildLayout();
    }
    
    private void initSampleData() throws Throwable
    {
    }
    
    /**
     * Some containers receive children before those children are configured; for example,
     * detailsPanel goes into formPanel before its layout and editors are set. Because every step
     * works on the same field objects, the later setup still applies.
     */
    private void buildLayout() throws Throwable
    {
        overviewBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));
        detailsBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));
        
        formPanel.setLayout(overviewLayout);
        // In JVx form constraints (beginColumn, beginRow, endColumn, endRow), a negative index
        // counts from the right or bottom edge, so (0, 0, -1, 0) spans detailsPanel across the
        // full width of row 0 only.
        formPanel.add(detailsPanel, overviewLayout.getConstraints(0, 0, -1, 0));
        formPanel.add(todosPanel, overviewLayout.getConstraints(0, 1, -1, -1));
        
        /*
         * Toolbar
         */
        
        toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
        // Sets anchor r-3 to -20 instead of letting the layout compute it; r-3 is the right edge
        // of column -3, where filterEditor ends.
        toolbarLayout.setAnchorConfiguration("r-3=-20");
        
        /*
         * Details
         */
        detailsLayout.setLabelPositionMini(LabelPosition.Top);
        
        
        /*
         * Toolbar controls
         */
        filterEditor.setDataRow(dataBook);
        
        // Both toolbar buttons get the same morphPanel and dataBook, which pairs them with the
        // table on the overview page.
        tableMenuButton.setTabsetPanel(morphPanel);
        tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
        // Style 0 is plain and 11 is the point size.
        tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
        tableMenuButton.setDataBook(dataBook);
        
        insertButton.setText("New");
        insertButton.setTabsetPanel(morphPanel);
        insertButton.setImage(UIImage.getImage("ADD_SMALL"));
        insertButton.setDataBook(dataBook);
        
        /*
         * Master table
         */
        mainTable.setToolBarVisible(false);
        // Caps the table at 450 by 350 pixels; detailTable uses the same cap.
        mainTable.setMaximumSize(new UIDimension(450, 350));
        mainTable.setDataBook(dataBook);
        
        /*
         * Detail table
         */
        detailTable.setMaximumSize(new UIDimension(450, 350));
        detailTable.setDataBook(dataBookDetail);
        // detailTable leaves its toolbar setting at the default, unlike mainTable, and turns
        // auto-resize off.
        detailTable.setAutoResize(false);
        
        /*
         * Form panel layout
         */
        
        overviewLayout.setMargins(new UIInsets(0, 0, 0, 0));
        
        
        /*
         * Todos panel
         */
        todosLayout.setMargins(new UIInsets(10, 0, 0, 0));
        
        todosPanel.setText("Todos");
        todosPanel.setLayout(todosLayout);
        // The constraints (0, 0, -1, -1) make the table fill the whole group.
        todosPanel.add(detailTable, todosLayout.getConstraints(0, 0, -1, -1));
        
        /*
         * Details panel
         */
        firstNameEditor.setDataRow(dataBook);
        // The FIRST_NAME, LAST_NAME and BIRTHDAY columns are all read from dataBook's current row.
        firstNameEditor.setColumnName("FIRST_NAME");
        
        lastNameEditor.setDataRow(dataBook);
        lastNameEditor.setColumnName("LAST_NAME");
        
        birthdayEditor.setDataRow(dataBook);
        birthdayEditor.setColumnName("BIRTHDAY");
        
        detailsPanel.setText("Details");
        detailsPanel.setLayout(detailsLayout);
        // Columns 0, 1 and 2 of row 0 put the three editors side by side in a single row.
        detailsPanel.add(firstNameEditor, detailsLayout.getConstraints(0, 0));
        detailsPanel.add(lastNameEditor, detailsLayout.getConstraints(1, 0));
        detailsPanel.add(birthdayEditor, detailsLayout.getConstraints(2, 0));
        
        
        /*
         * Toolbar panel
         */
        toolbarPanel.setLayout(toolbarLayout);
        // The filter spans column 0 to column -3, and the two buttons sit vertically centred in
        // the last two columns, -2 and -1, so they stay at the right edge at any width.
        toolbarPanel.add(filterEditor, toolbarLayout.getConstraints(0, 0, -3, 0));
        toolbarPanel.add(tableMenuButton, toolbarLayout.getVCenterConstraints(-2, 0));
        toolbarPanel.add(insertButton, toolbarLayout.getVCenterConstraints(-1, 0));
        
        /*
         * Overview page
         */
        overviewPanel.setLayout(overviewBorderLayout);
        // The toolbar takes the top strip, and mainTable fills the rest of the page.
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
