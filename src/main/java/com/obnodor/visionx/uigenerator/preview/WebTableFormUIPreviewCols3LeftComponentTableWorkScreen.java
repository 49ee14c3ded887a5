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

public class WebTableFormUIPreviewCols3LeftComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
	/**
	 * These two controls are only the row content of componentTable and are never added to another
	 * container.
	 */
	private DeleteButton deleteButton = new DeleteButton();
	private ComponentTable componentTable = new ComponentTable();
	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();
	private UIEditor todoEditor = new UIEditor();
	private UIGroupPanel detailsGroup = new UIGroupPanel();
	private UIGroupPanel todosGroup = new UIGroupPanel();
	private UIFormLayout groupLayout = new UIFormLayout();
	private UIFormLayout todosLayout = new UIFormLayout();
	private UIFormLayout tableLayout = new UIFormLayout();
	private NavigationTable navigationTable = new NavigationTable();
	private InsertButton newButton = new InsertButton();
	private InsertButton addTodosButton = new InsertButton();
	private TableMenuButton tableMenuButton = new TableMenuButton();
	private FilterEditor filterEditor = new FilterEditor();
	private AdvancedFormLayout topFormLayout = new AdvancedFormLayout();
	private AdvancedFormLayout detailsFormLayout = new AdvancedFormLayout();
	private UIPanel overviewPanel = new UIPanel();
	private UIPanel toolbarPanel = new UIPanel();
	private UIPanel detailsTabPanel = new UIPanel();
	private UIPanel groupsPanel = new UIPanel();
	private MorphPanel morphPanel = new MorphPanel();
	private UIBorderLayout rootLayout = new UIBorderLayout();
	private UIBorderLayout overviewLayout = new UIBorderLayout();
	private UIBorderLayout detailsTabLayout = new UIBorderLayout();

/**
 * The base constructor is called first because buildLayout binds controls to dataBook and
 * dataBookDetail, which this class does not declare.
 */
public WebTableFormUIPreviewCols3LeftComponentTableWorkScreen(IWorkScreenApplication pApplication,
                                                              AbstractConnection pConnection,
                                                              Map<String, Object> pParameter) throws Throwable
	{
		super(pApplication, pConnection, pParameter);
		initSampleData();
		buildLayout();
	}

	private void initSampleData() throws Throwable
	{
	}

	/**
	 * Leaf controls and inner layouts are set up before the outer containers. The morph panel gets
	 * its views last, and is then placed in the screen.
	 */
	private void buildLayout() throws Throwable
	{
		overviewLayout.setMargins(new UIInsets(5, 5, 5, 5));
		detailsTabLayout.setMargins(new UIInsets(5, 5, 5, 5));
		groupsPanel.setLayout(groupLayout);
		groupsPanel.add(detailsGroup, groupLayout.getConstraints(0, 0, -1, 0));
		groupsPanel.add(todosGroup, groupLayout.getConstraints(0, 1, -1, 1));
		topFormLayout.setMargins(new UIInsets(5, 2, 10, 2));
		topFormLayout.setAnchorConfiguration("r-3=-20");
		// Only the Mini variant of the label position is set here; setLabelPosition itself is not
		// called in this screen.
		detailsFormLayout.setLabelPositionMini(LabelPosition.Top);
		filterEditor.setDataRow(dataBook);
		// The menu and New buttons get the morph panel that later holds both views, and the
		// dataBook shared with the list.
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
		// The list's toolbar is hidden because the toolbar panel above it supplies the filter,
		// menu and New controls.
		navigationTable.setToolBarVisible(false);
		navigationTable.setMaximumSize(new UIDimension(450, 350));
		navigationTable.setDataBook(dataBook);
		groupLayout.setMargins(new UIInsets(0, 0, 0, 0));
		tableLayout.setResponsive(Boolean.FALSE);
		tableLayout.setMargins(new UIInsets(2, 0, 3, 0));
		componentTable.setLayout(tableLayout);
		componentTable.setDataBook(dataBookDetail);
		componentTable.add(todoEditor, tableLayout.getConstraints(0, 0));
		componentTable.add(deleteButton, tableLayout.getVCenterConstraints(1, 0));
		todosGroup.setText("Todos");
		todosGroup.setLayout(todosLayout);
		todosGroup.add(componentTable, todosLayout.getConstraints(0, 0, -1, 0));
		todosGroup.add(addTodosButton, todosLayout.getConstraints(0, 1));
		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");
		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");
		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");
		todoEditor.setDataRow(dataBookDetail);
		todoEditor.setColumnName("TODO");
		// The delete button has no text, only the image, and its border is drawn only on
		// mouse-over.
		deleteButton.setText("");
		deleteButton.setMargins(new UIInsets(2, 2, 2, 2));
		deleteButton.setImage(UIImage.getImage("MESSAGE_ERROR_SMALL"));
		deleteButton.setDataBook(dataBookDetail);
		deleteButton.setBorderPainted(false);
		deleteButton.setBorderOnMouseEntered(true);
		detailsGroup.setText("Details");
		detailsGroup.setLayout(detailsFormLayout);
		detailsGroup.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0));
		detailsGroup.add(lastNameEditor, detailsFormLayout.getConstraints(1, 0));
		// All three editors share row 0 in columns 0, 1 and 2, which is what makes this form three
		// columns wide. The two-column screens put the birthday on a second row instead.
		detailsGroup.add(birthdayEditor, detailsFormLayout.getConstraints(2, 0));
		toolbarPanel.setLayout(topFormLayout);
		// The filter editor takes columns 0 to -3; the menu button takes -2 and New takes -1 at
		// the right edge.
		toolbarPanel.add(filterEditor, topFormLayout.getConstraints(0, 0, -3, 0));
		toolbarPanel.add(tableMenuButton, topFormLayout.getVCenterConstraints(-2, 0));
		toolbarPanel.add(newButton, topFormLayout.getVCenterConstraints(-1, 0));
		overviewPanel.setLayout(overviewLayout);
		// The toolbar sits North at its preferred height, and the table fills the Center.
		overviewPanel.add(toolbarPanel, "North");
		overviewPanel.add(navigationTable, "Center");
		detailsTabPanel.setLayout(detailsTabLayout);
		detailsTabPanel.add(groupsPanel, "Center");
		// Tab headers are hidden and single-click inline navigation is chosen before Overview and
		// Details are added, in that order.
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		morphPanel.setDisplayMode(DisplayMode.Inline);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsTabPanel, "Details");
		// The morph panel is placed in the center of the screen's border layout, and the screen
		// uses the nopadding style.
		setLayout(rootLayout);
		setStyle(new Style(new String[] { "nopadding" }));
		add(morphPanel, "Center");
	}

}
