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

public class WebTableFormUIPreviewCols3TopTableWorkScreen extends AbstractPreviewWorkScreen
{
    /**
     * All three editors are bound to dataBook in buildLayout, so they follow the same row source
     * as mainTable.
     */
    private UIEditor firstNameEditor = new UIEditor();
    
    private UIEditor lastNameEditor = new UIEditor();
    
    private UIEditor birthdayEditor = new UIEditor();
    
    private UIGroupPanel detailsPanel = new UIGroupPanel();
    
    private UIGroupPanel todosPanel = new UIGroupPanel();
    
    /**
     * Despite its name, overviewLayout arranges formPanel on the details page; overviewPanel uses
     * overviewBorderLayout.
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
     * Holds both pages, is handed to both toolbar buttons through setTabsetPanel, and is the only
     * component added to the screen itself.
     */
    private MorphPanel morphPanel = new MorphPanel();
    
    private UIBorderLayout rootLayout = new UIBorderLayout();
    
    private UIBorderLayout overviewBorderLayout = new UIBorderLayout();
    
    private UIBorderLayout detailsBorderLayout = new UIBorderLayout();
    
    public WebTableFormUIPreviewCols3TopTableWorkScreen(IWorkScreenApplication pApplication,
                                                        AbstractConnection pConnection,
                                                        Map<String, Object> pWorkScreenParameter) throws Throwable
    {
        // Field initializers run after this call returns, so each component exists before
        // buildLayout.
        super(pApplication, pConnection, pWorkScreenParameter);
        
        initSampleData();
        
        // buildLayout reads dataBook and dataBookDetail, which are not declared in this class, so
        // it has to follow the superclass constructor.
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
        // In JVx constraints (beginColumn, beginRow, endColumn, endRow), negative indices count
        // from the right or bottom edge, so detailsPanel spans the full width of row 0.
        formPanel.add(detailsPanel, overviewLayout.getConstraints(0, 0, -1, 0));
        formPanel.add(todosPanel, overviewLayout.getConstraints(0, 1, -1, -1));
        
        /*
         * Toolbar
         */
        
        toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
        // Sets anchor r-3, the right edge of column -3 where filterEditor ends, to -20 instead of
        // a computed position.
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
        
        /*
         * Master table
         */
        mainTable.setToolBarVisible(false);
        // Caps the master table at 450 by 350 pixels, the same cap used for detailTable.
        mainTable.setMaximumSize(new UIDimension(450, 350));
        mainTable.setDataBook(dataBook);
        
        /*
         * Detail table
         */
        detailTable.setMaximumSize(new UIDimension(450, 350));
        detailTable.setDataBook(dataBookDetail);
        // Auto-resize is turned off only for the detail table; its toolbar visibility is left at
        // the default.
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
        todosPanel.add(detailTable, todosLayout.getConstraints(0, 0, -1, -1));
        
        /*
         * Details panel
         */
        firstNameEditor.setDataRow(dataBook);
        firstNameEditor.setColumnName("FIRST_NAME");
        
        lastNameEditor.setDataRow(dataBook);
        lastNameEditor.setColumnName("LAST_NAME");
        
        birthdayEditor.setDataRow(dataBook);
        birthdayEditor.setColumnName("BIRTHDAY");
        
        detailsPanel.setText("Details");
        detailsPanel.setLayout(detailsLayout);
        // Columns 0, 1 and 2 of row 0 place the three editors side by side.
        detailsPanel.add(firstNameEditor, detailsLayout.getConstraints(0, 0));
        detailsPanel.add(lastNameEditor, detailsLayout.getConstraints(1, 0));
        detailsPanel.add(birthdayEditor, detailsLayout.getConstraints(2, 0));
        
        
        /*
         * Toolbar panel
         */
        toolbarPanel.setLayout(toolbarLayout);
        // The filter spans column 0 to column -3, and the two buttons sit vertically centred in
        // the last two columns at the right edge.
        toolbarPanel.add(filterEditor, toolbarLayout.getConstraints(0, 0, -3, 0));
        toolbarPanel.add(tableMenuButton, toolbarLayout.getVCenterConstraints(-2, 0));
        toolbarPanel.add(insertButton, toolbarLayout.getVCenterConstraints(-1, 0));
        
        /*
         * Overview page
         */
        overviewPanel.setLayout(overviewBorderLayout);
        // The toolbar takes the top strip, and mainTable fills the rest.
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
        
        // Overview is added first and Details second, which sets the page order.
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
