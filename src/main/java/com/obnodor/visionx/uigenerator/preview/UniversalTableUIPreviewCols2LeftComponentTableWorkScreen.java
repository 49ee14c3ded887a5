package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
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

public class UniversalTableUIPreviewCols2LeftComponentTableWorkScreen extends AbstractPreviewWorkScreen {

    private DeleteButton deleteButton = new DeleteButton();
    private UIEditor todoEditor = new UIEditor();
    private ComponentTable todosComponentTable = new ComponentTable();
    private UIGroupPanel todosGroup = new UIGroupPanel();
    private UIFormLayout outerFormLayout = new UIFormLayout();
    private UIFormLayout todosLayout = new UIFormLayout();
    private UIFormLayout componentTableLayout = new UIFormLayout();
    private NavigationTable masterTable = new NavigationTable();
    /**
     * The two insert buttons act on different books: newButton on the master dataBook,
     * addTodosButton on dataBookDetail.
     */
    private InsertButton newButton = new InsertButton();
    private InsertButton addTodosButton = new InsertButton();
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

    public UniversalTableUIPreviewCols2LeftComponentTableWorkScreen(IWorkScreenApplication pApp,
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
        detailsContentPanel.add(todosGroup, outerFormLayout.getConstraints(0,0,-1,0));
        toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
        toolbarLayout.setAnchorConfiguration("r-3=-20");
        filterEditor.setDataRow(dataBook);
        tableMenuButton.setTabsetPanel(morphPanel);
        tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
        tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
        tableMenuButton.setDataBook(dataBook);
        newButton.setText("New");
        newButton.setTabsetPanel(morphPanel);
        newButton.setImage(UIImage.getImage("ADD_SMALL"));
        newButton.setDataBook(dataBook);
        addTodosButton.setText("Add Todos");
        addTodosButton.setMargins(new UIInsets(2, 2, 2, 2));
        addTodosButton.setImage(UIImage.getImage("ADD_SMALL"));
        addTodosButton.setHorizontalAlignment(0);
        addTodosButton.setDataBook(dataBookDetail);
        addTodosButton.setBorderPainted(false);
        addTodosButton.setBorderOnMouseEntered(true);
        masterTable.setToolBarVisible(false);
        masterTable.setMaximumSize(new UIDimension(450, 350));
        masterTable.setDataBook(dataBook);
        outerFormLayout.setMargins(new UIInsets(0, 0, 0, 0));
        componentTableLayout.setResponsive(Boolean.FALSE);
        componentTableLayout.setMargins(new UIInsets(2, 0, 3, 0));
        todoEditor.setDataRow(dataBookDetail);
        todoEditor.setColumnName("TODO");
        // Empty text leaves the delete button as an icon only. Like addTodosButton, it draws its
        // border only on mouse-over and acts on dataBookDetail.
        deleteButton.setText("");
        deleteButton.setMargins(new UIInsets(2, 2, 2, 2));
        deleteButton.setImage(UIImage.getImage("MESSAGE_ERROR_SMALL"));
        deleteButton.setDataBook(dataBookDetail);
        deleteButton.setBorderPainted(false);
        deleteButton.setBorderOnMouseEntered(true);
        todosComponentTable.setLayout(componentTableLayout);
        todosComponentTable.setDataBook(dataBookDetail);
        todosComponentTable.add(todoEditor, componentTableLayout.getConstraints(0,0));
        todosComponentTable.add(deleteButton, componentTableLayout.getVCenterConstraints(1,0));
        todosGroup.setText("Todos");
        todosGroup.setLayout(todosLayout);
        todosGroup.add(todosComponentTable, todosLayout.getConstraints(0,0,-1,0));
        todosGroup.add(addTodosButton, todosLayout.getConstraints(0,1));
        toolbarPanel.setLayout(toolbarLayout);
        // The filter editor spans columns 0 to -3, leaving -2 for the menu button and -1 for the
        // New button at the right edge.
        toolbarPanel.add(filterEditor, toolbarLayout.getConstraints(0,0,-3,0));
        toolbarPanel.add(tableMenuButton, toolbarLayout.getVCenterConstraints(-2,0));
        toolbarPanel.add(newButton, toolbarLayout.getVCenterConstraints(-1,0));
        overviewPanel.setLayout(overviewLayout);
        overviewPanel.add(toolbarPanel, "North");
        overviewPanel.add(masterTable, "Center");
        detailsPanel.setLayout(detailsLayout);
        detailsPanel.add(detailsContentPanel, "Center");
        morphPanel.setTabHeaderVisible(false);
        morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
        morphPanel.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
        // The morph panel is set up as in the other previews: hidden tab header, split display,
        // single-click navigation, visible button panel, and the overview added before the
        // details.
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
