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
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.Style;

public class UniversalTableFormUIPreviewCols3TopTableWorkScreen extends AbstractPreviewWorkScreen {

    /**
     * All three editors bind to dataBook. They sit side by side in row 0 of detailsFormLayout, at
     * columns 0, 1 and 2, which gives the three-column details form.
     */
    private UIEditor firstNameEditor = new UIEditor();
    private UIEditor lastNameEditor = new UIEditor();
    private UIEditor birthdayEditor = new UIEditor();
    private UIGroupPanel detailsGroup = new UIGroupPanel();
    private UIGroupPanel todosGroup = new UIGroupPanel();
    private UIFormLayout pageFormLayout = new UIFormLayout();
    private UIFormLayout todosLayout = new UIFormLayout();
    private NavigationTable masterTable = new NavigationTable();
    private NavigationTable detailTable = new NavigationTable();
    private InsertButton insertButton = new InsertButton();
    private TableMenuButton tableMenuButton = new TableMenuButton();
    private FilterEditor filterEditor = new FilterEditor();
    private AdvancedFormLayout toolbarLayout = new AdvancedFormLayout();
    private AdvancedFormLayout detailsFormLayout = new AdvancedFormLayout();
    private UIPanel overviewPanel = new UIPanel();
    private UIPanel toolbarPanel = new UIPanel();
    private UIPanel detailsPanel = new UIPanel();
    private UIPanel detailsContentPanel = new UIPanel();
    private MorphPanel morphPanel = new MorphPanel();
    private UIBorderLayout screenLayout = new UIBorderLayout();
    private UIBorderLayout overviewLayout = new UIBorderLayout();
    private UIBorderLayout detailsBorderLayout = new UIBorderLayout();

    public UniversalTableFormUIPreviewCols3TopTableWorkScreen(IWorkScreenApplication pApp,
                                                              AbstractConnection pConnection,
                                                              Map<String, Object> pPreferences) throws Throwable {
        super(pApp, pConnection, pPreferences);
        initSampleData();
        buildUI();
    }

    private void initSampleData() throws Throwable {

    }

    /**
     * Configures the leaf controls first, then places them in group panels, then in the overview
     * and details panels, and finally adds the morph panel to the screen.
     */
    private void buildUI() throws Throwable {
        overviewLayout.setMargins(new UIInsets(5, 5, 5, 5));
        detailsBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));
        detailsContentPanel.setLayout(pageFormLayout);
        detailsContentPanel.add(detailsGroup, pageFormLayout.getConstraints(0,0,-1,0));
        detailsContentPanel.add(todosGroup, pageFormLayout.getConstraints(0,1,-1,-1));
        toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
        toolbarLayout.setAnchorConfiguration("r-3=-20");
        // Puts each editor's label above its field.
        detailsFormLayout.setLabelPosition(AdvancedFormLayout.LabelPosition.Top);
        filterEditor.setDataRow(dataBook);
        tableMenuButton.setTabsetPanel(morphPanel);
        tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
        tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
        tableMenuButton.setDataBook(dataBook);
        insertButton.setText("New");
        // Like the menu button, the insert button gets the morph panel as its tabset panel and
        // dataBook as its data book, so both work on the records shown in the master table.
        insertButton.setTabsetPanel(morphPanel);
        insertButton.setImage(UIImage.getImage("ADD_SMALL"));
        insertButton.setDataBook(dataBook);
        masterTable.setToolBarVisible(false);
        // The master table's built-in toolbar is hidden because the filter editor and buttons in
        // toolbarPanel sit above it. Its size is capped at 450 by 350.
        masterTable.setMaximumSize(new UIDimension(450, 350));
        masterTable.setDataBook(dataBook);
        detailTable.setMaximumSize(new UIDimension(450, 350));
        detailTable.setDataBook(dataBookDetail);
        detailTable.setAutoResize(false);
        pageFormLayout.setMargins(new UIInsets(0, 0, 0, 0));
        todosLayout.setMargins(new UIInsets(10, 0, 0, 0));
        todosGroup.setText("Todos");
        todosGroup.setLayout(todosLayout);
        todosGroup.add(detailTable, todosLayout.getConstraints(0,0,-1,-1));
        firstNameEditor.setDataRow(dataBook);
        firstNameEditor.setColumnName("FIRST_NAME");
        lastNameEditor.setDataRow(dataBook);
        lastNameEditor.setColumnName("LAST_NAME");
        birthdayEditor.setDataRow(dataBook);
        birthdayEditor.setColumnName("BIRTHDAY");
        detailsGroup.setText("Details");
        detailsGroup.setLayout(detailsFormLayout);
        detailsGroup.add(firstNameEditor, detailsFormLayout.getConstraints(0,0));
        detailsGroup.add(lastNameEditor, detailsFormLayout.getConstraints(1,0));
        detailsGroup.add(birthdayEditor, detailsFormLayout.getConstraints(2,0));
        toolbarPanel.setLayout(toolbarLayout);
        // The filter editor stretches from column 0 to -3. That leaves columns -2 and -1 at the
        // right edge for the menu button and the insert button, each centered vertically.
        toolbarPanel.add(filterEditor, toolbarLayout.getConstraints(0,0,-3,0));
        toolbarPanel.add(tableMenuButton, toolbarLayout.getVCenterConstraints(-2,0));
        toolbarPanel.add(insertButton, toolbarLayout.getVCenterConstraints(-1,0));
        overviewPanel.setLayout(overviewLayout);
        overviewPanel.add(toolbarPanel, "North");
        overviewPanel.add(masterTable, "Center");
        detailsPanel.setLayout(detailsBorderLayout);
        detailsPanel.add(detailsContentPanel, "Center");
        morphPanel.setTabHeaderVisible(false);
        morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
        morphPanel.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
        // The morph panel hides its tab header, uses split display, single-click navigation for
        // inline and popup use, and a visible button panel. All of this is set before the overview
        // and details pages are added.
        morphPanel.setDisplayMode(MorphPanel.DisplayMode.Split);
        morphPanel.setButtonPanelVisible(true);
        morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
        morphPanel.add(overviewPanel, "Overview");
        morphPanel.add(detailsPanel, "Details");
        setLayout(screenLayout);
        // The screen uses a border layout with the "nopadding" style, and the morph panel fills
        // its center.
        setStyle(new Style("nopadding"));
        add(morphPanel, "Center");
    }
}
