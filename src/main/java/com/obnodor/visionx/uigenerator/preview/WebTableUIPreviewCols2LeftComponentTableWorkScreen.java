/*
 * Builds a table-only preview: one overview page with a toolbar (filter editor, table menu button
 * and New button) above a master table, all bound to dataBook. That page is the single page of a
 * MorphPanel that fills the screen. The constructor runs the superclass constructor, then
 * initSampleData, then buildLayout. There is no details page, and dataBookDetail is never
 * referenced.
 */
package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.components.web.TableMenuButton;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.Style;

public class WebTableUIPreviewCols2LeftComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
    private NavigationTable mainTable = new NavigationTable();
    
    private InsertButton insertButton = new InsertButton();
    
    private TableMenuButton tableMenuButton = new TableMenuButton();
    
    private FilterEditor filterEditor = new FilterEditor();
    
    private AdvancedFormLayout toolbarLayout = new AdvancedFormLayout();
    
    private UIPanel overviewPanel = new UIPanel();
    
    private UIPanel toolbarPanel = new UIPanel();
    
    /**
     * Holds the single Overview page and is handed to both toolbar buttons through setTabsetPanel.
     */
    private MorphPanel morphPanel = new MorphPanel();
    
    private UIBorderLayout rootLayout = new UIBorderLayout();
    
    private UIBorderLayout overviewBorderLayout = new UIBorderLayout();
    
    public WebTableUIPreviewCols2LeftComponentTableWorkScreen(IWorkScreenApplication pApplication,
                                                              AbstractConnection pConnection,
                                                              Map<String, Object> pWorkScreenParameter) throws Throwable
    {
        // Field initializers run after this call returns, so every component exists before
        // buildLayout.
        super(pApplication, pConnection, pWorkScreenParameter);
        
        initSampleData();
        
        // buildLayout binds controls to dataBook, which is not declared in this class, so it runs
        // after the superclass constructor.
        buildLayout();
    }
    
    private void initSampleData() throws Throwable
    {
    }
    
    private void buildLayout() throws Throwable
    {
        overviewBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));
        
        /*
         * Toolbar
         */
        
        toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
        // Sets anchor r-3, the right edge of column -3 where filterEditor ends, to -20 instead of
        // a computed position.
        toolbarLayout.setAnchorConfiguration("r-3=-20");
        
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
        // The toolbar is hidden and the table is capped at 450 by 350 pixels.
        mainTable.setMaximumSize(new UIDimension(450, 350));
        mainTable.setDataBook(dataBook);
        
        /*
         * Toolbar panel
         */
        toolbarPanel.setLayout(toolbarLayout);
        // JVx constraints take negative indices from the right edge, so the filter runs from
        // column 0 to column -3 while the two buttons sit vertically centred in the last two
        // columns.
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
         * Morph panel
         */
        
        morphPanel.setTabHeaderVisible(false);
        morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
        morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
        morphPanel.setDisplayMode(DisplayMode.Inline);
        morphPanel.setButtonPanelVisible(true);
        morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
        
        // Overview is the only page added, even though the button panel is turned on.
        morphPanel.add(overviewPanel, "Overview");
        
        /*
         * Root layout
         */
        setLayout(rootLayout);
        setStyle(new Style("nopadding"));
        
        // morphPanel is the screen's only direct child and fills the centre of rootLayout.
        add(morphPanel, "Center");
    }
    
    
}
