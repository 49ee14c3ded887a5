package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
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
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.Style;

public class UniversalTableUIPreviewCols2LeftTableWorkScreen extends AbstractPreviewWorkScreen {

    private UIGroupPanel todosGroup = new UIGroupPanel();
    private UIFormLayout outerFormLayout = new UIFormLayout();
    private UIFormLayout todosLayout = new UIFormLayout();
    private NavigationTable masterTable = new NavigationTable();
    /**
     * Both tables share the 450 by 350 size cap but read different books: masterTable uses
     * dataBook and detailTable uses dataBookDetail.
     */
    private NavigationTable detailTable = new NavigationTable();
    private InsertButton newButton = new InsertButton();
    private TableMenuButton tableMenuButton = new TableMenuButton();
    private FilterEditor filterEditor = new FilterEditor();
    private AdvancedFormLayout toolbarLayout = new AdvancedFormLayout();
    private UIPanel overviewPanel = new UIPanel();
    private UIPanel toolbarPanel = new UIPanel();
    private UIPanel detailsPanel = new UIPanel();
    private UIPanel detailsContentPanel = new UIPanel();
    private MorphPanel morphPanel = new MorphPanel();
    private UIBorderLayout screenLayout = new UIBorderLayout();
    private UIBorderLayout overviewLayout = new UIBorderLayout();
    private UIBorderLayout detailsLayout = new UIBorderLayout();

    public UniversalTableUIPreviewCols2LeftTableWorkScreen(IWorkScreenApplication pApp,
                                                           AbstractConnection pConnection,
                                                           Map<String, Object> pPreferences) throws Throwable {
        super(pApp, pConnection, pPreferences);
        initSampleData();
        buildUI();
    }

    private void initSampleData() throws Throwable {

    }

    private void buildUI() throws Throwable {
        overviewLayout.setMargins(new UIInsets(5, 5, 5, 5));
        detailsLayout.setMargins(new UIInsets(5, 5, 5, 5));
        detailsContentPanel.setLayout(outerFormLayout);
        detailsContentPanel.add(todosGroup, outerFormLayout.getConstraints(0,0,-1,-1));
        toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
        toolbarLayout.setAnchorConfiguration("r-3=-20");
        filterEditor.setDataRow(dataBook);
        tableMenuButton.setTabsetPanel(morphPanel);
        tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
        tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
        tableMenuButton.setDataBook(dataBook);
        newButton.setText("New");
        // The New button and the menu button both receive the morph panel and dataBook, tying them
        // to the records in the master table.
        newButton.setTabsetPanel(morphPanel);
        newButton.setImage(UIImage.getImage("ADD_SMALL"));
        newButton.setDataBook(dataBook);
        // The table's own toolbar is hidden because filtering, the menu and inserting live in
        // toolbarPanel above it.
        masterTable.setToolBarVisible(false);
        masterTable.setMaximumSize(new UIDimension(450, 350));
        masterTable.setDataBook(dataBook);
        detailTable.setMaximumSize(new UIDimension(450, 350));
        detailTable.setDataBook(dataBookDetail);
        detailTable.setAutoResize(false);
        outerFormLayout.setMargins(new UIInsets(0, 0, 0, 0));
        todosLayout.setMargins(new UIInsets(10, 0, 0, 0));
        todosGroup.setText("Todos");
        todosGroup.setLayout(todosLayout);
        todosGroup.add(detailTable, todosLayout.getConstraints(0,0,-1,-1));
        toolbarPanel.setLayout(toolbarLayout);
        // The filter editor spans columns 0 to -3. The menu button at -2 and the New button at -1
        // sit vertically centered at the right edge.
        toolbarPanel.add(filterEditor, toolbarLayout.getConstraints(0,0,-3,0));
        toolbarPanel.add(tableMenuButton, toolbarLayout.getVCenterConstraints(-2,0));
        toolbarPanel.add(newButton, toolbarLayout.getVCenterConstraints(-1,0));
        overviewPanel.setLayout(overviewLayout);
        overviewPanel.add(toolbarPanel, "North");
        overviewPanel.add(masterTable, "Center");
        detailsPanel.setLayout(detailsLayout);
        detailsPanel.add(detailsContentPanel, "Center");
        // The morph panel settings are all applied before the overview and details pages are
        // added.
        morphPanel.setTabHeaderVisible(false);
        morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
        morphPanel.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
        morphPanel.setDisplayMode(MorphPanel.DisplayMode.Split);
        morphPanel.setButtonPanelVisible(true);
        morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
        morphPanel.add(overviewPanel, "Overview");
        morphPanel.add(detailsPanel, "Details");
        setLayout(screenLayout);
        setStyle(new Style("nopadding"));
        add(morphPanel, "Center");
    }
}
