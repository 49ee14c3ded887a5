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

/**
 * Test work screen for web table form (2 columns, left table with component)
 */
public class WebTableFormUIPreviewCols2LeftComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
	private DeleteButton deleteButton = new DeleteButton();
	private ComponentTable componentTable = new ComponentTable();

	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();
	/**
	 * The only editor bound to dataBookDetail; the three editors above all bind to dataBook.
	 */
	private UIEditor todoEditor = new UIEditor();


	private UIGroupPanel detailsPanel = new UIGroupPanel();
	private UIGroupPanel todosPanel = new UIGroupPanel();

	private UIFormLayout outerFormLayout = new UIFormLayout();
	private UIFormLayout todosLayout = new UIFormLayout();
	private UIFormLayout componentTableLayout = new UIFormLayout();

	private NavigationTable navigationTable = new NavigationTable();

	private InsertButton insertButton = new InsertButton();

	/**
	 * A second InsertButton bound to dataBookDetail; unlike insertButton it is given no tabset
	 * panel.
	 */
	private InsertButton addTodosButton = new InsertButton();

	private TableMenuButton tableMenuButton = new TableMenuButton();
	private FilterEditor filterEditor = new FilterEditor();

	private AdvancedFormLayout toolBarLayout = new AdvancedFormLayout();
	private AdvancedFormLayout detailsLayout = new AdvancedFormLayout();

	private UIPanel overviewPanel = new UIPanel();
	private UIPanel toolBarPanel = new UIPanel();
	private UIPanel detailsTabPanel = new UIPanel();
	private UIPanel formPanel = new UIPanel();
	private MorphPanel morphPanel = new MorphPanel();

	private UIBorderLayout mainLayout = new UIBorderLayout();
	private UIBorderLayout overviewLayout = new UIBorderLayout();
	private UIBorderLayout detailsBorderLayout = new UIBorderLayout();

/**
* Creates a new instance of <code>WebTableFormUIPreviewCols2LeftComponentTableWorkScreen</code>.
*
* @param pWorkScreenApplication    the parent application
* @param pConnection               the connection used in the application
* @param pWorkScreenParameter      the parameters to initialize work screen
* @throws Throwable if initialization fails
*/
	public WebTableFormUIPreviewCols2LeftComponentTableWorkScreen(
		IWorkScreenApplication pWorkScreenApplication,
		AbstractConnection pConnection,
		Map<String, Object> pWorkScreenParameter) throws Throwable
	{
		// Must run before buildLayout, which reads the inherited dataBook and dataBookDetail.
		super(pWorkScreenApplication, 
			pConnection, 
			pWorkScreenParameter);
		initSampleData();
		buildLayout();
	}

/**
* Initializes sample data.
*
* @throws Throwable if initialization fails
*/
	private void initSampleData() throws Throwable
	{
	}

/**
* Builds the work screen graphical user interface.
*
* @throws Throwable if initialization fails
*/
	private void buildLayout() throws Throwable
	{
		//**********************************************************************
		// Layout settings
		//**********************************************************************
	
		// - overviewPanel
		overviewLayout.setMargins(new UIInsets(5, 5, 5, 5));
	
		// - detailsPanel
		detailsBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));
	
		// - formPanel
		formPanel.setLayout(outerFormLayout);
	
		// - outerFormLayout
		// row index (vertical)
		// grid column index (horizontal)
		// row spanning (vertical)
		// colum spanning (horizontal)
		formPanel.add(detailsPanel, outerFormLayout.getConstraints(0, 0, -1, 0));
		formPanel.add(todosPanel, outerFormLayout.getConstraints(0, 1, -1, 1));
	
		// - toolBarPanel
		// layout anchors "r-3=-20" means: Get x position of anchor r-3. Add -20px.
		// And they ensure that the editor always stops before the menu button.
		toolBarLayout.setMargins(new UIInsets(5, 2, 10, 2));
		toolBarLayout.setAnchorConfiguration("r-3=-20");
	
		// - detailsPanel
		detailsLayout.setLabelPositionMini(AdvancedFormLayout.LabelPosition.Top);
	
		//**********************************************************************
		// Components
		//**********************************************************************
	
		// - filterEditor
		filterEditor.setDataRow(dataBook);
	
		// - morphPanel menu
		tableMenuButton.setTabsetPanel(morphPanel);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		tableMenuButton.setDataBook(dataBook);
		
		// - insertButton
		insertButton.setText("New");
		insertButton.setTabsetPanel(morphPanel);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setDataBook(dataBook);
	
		// - addTodosButton
		addTodosButton.setText("Add Todos");
		addTodosButton.setMargins(new UIInsets(2, 2, 2, 2));
		addTodosButton.setImage(UIImage.getImage("ADD_SMALL"));
		addTodosButton.setHorizontalAlignment(0);
		addTodosButton.setDataBook(dataBookDetail);
		// No border at rest, with the border turned on for mouse-over; deleteButton gets the same
		// treatment.
		addTodosButton.setBorderPainted(false);
		addTodosButton.setBorderOnMouseEntered(true);
	
		// - navigationTable
		navigationTable.setToolBarVisible(false);
		navigationTable.setMaximumSize(new UIDimension(450,350));
		// navigationTable, filterEditor, tableMenuButton and insertButton all share dataBook, so
		// the whole toolbar acts on the record set this table lists.
		navigationTable.setDataBook(dataBook);
		
		// - outerFormLayout
		outerFormLayout.setMargins(new UIInsets(0, 0, 0, 0));
	
		// - componentTable
		componentTableLayout.setResponsive(Boolean.FALSE);
		componentTableLayout.setMargins(new UIInsets(2, 0, 3, 0));
	
		componentTable.setLayout(componentTableLayout);
		componentTable.setDataBook(dataBookDetail);
		componentTable.add(todoEditor,componentTableLayout.getConstraints(0,0));
		componentTable.add(deleteButton, componentTableLayout.getVCenterConstraints(1, 0));
		
		todosPanel.setText("Todos");
		todosPanel.setLayout(todosLayout);
		// The ComponentTable starts at (0,0) and reaches the -1 anchor; addTodosButton takes the
		// next index with no span given.
		todosPanel.add(componentTable, todosLayout.getConstraints(0, 0, -1, 0));
		todosPanel.add(addTodosButton, todosLayout.getConstraints(0, 1));
	
		// - firstNameEditor
		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");
	
		// - lastNameEditor
		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");
	
		// - birthdayEditor
		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");
		
		// - todoEditor
		todoEditor.setDataRow(dataBookDetail);
		todoEditor.setColumnName("TODO");
	
		// - deleteButton
		deleteButton.setText("");
		// Image only, no text, with the same 2px margins and hover-only border as addTodosButton.
		deleteButton.setMargins(new UIInsets(2, 2, 2, 2));
		deleteButton.setImage(UIImage.getImage("MESSAGE_ERROR_SMALL"));
		deleteButton.setDataBook(dataBookDetail);
		deleteButton.setBorderPainted(false);
		deleteButton.setBorderOnMouseEntered(true);
		
		detailsPanel.setText("Details");
		detailsPanel.setLayout(detailsLayout);
		// With the form layout's column-then-row order, first and last name share row 0 in columns
		// 0 and 1, and birthday goes below in column 0.
		detailsPanel.add(firstNameEditor, detailsLayout.getConstraints(0, 0));
		detailsPanel.add(lastNameEditor, detailsLayout.getConstraints(1, 0));
		detailsPanel.add(birthdayEditor, detailsLayout.getConstraints(0, 1));
		
		// - toolBarPanel
		toolBarPanel.setLayout(toolBarLayout);
		// Negative indices count from the right: the filter runs from 0 to -3, and the menu and
		// New buttons take the last two slots, both vertically centred.
		toolBarPanel.add(filterEditor, toolBarLayout.getConstraints(0, 0, -3, 0));
		toolBarPanel.add(tableMenuButton, toolBarLayout.getVCenterConstraints(-2, 0));
		toolBarPanel.add(insertButton, toolBarLayout.getVCenterConstraints(-1, 0));
	
		// - overviewPanel
		overviewPanel.setLayout(overviewLayout);
		overviewPanel.add(toolBarPanel, UIBorderLayout.NORTH);
		overviewPanel.add(navigationTable, UIBorderLayout.CENTER);
	
		// - detailsTabPanel
		detailsTabPanel.setLayout(detailsBorderLayout);
		// formPanel is the only child, filling the center inside the 5px margins of
		// detailsBorderLayout.
		detailsTabPanel.add(formPanel, UIBorderLayout.CENTER);
		
		// - morphPanel
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
		morphPanel.setDisplayMode(MorphPanel.DisplayMode.Inline);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		// "Overview" is added before "Details"; the tab header is hidden, and tableMenuButton and
		// insertButton are linked to this panel through setTabsetPanel.
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsTabPanel, "Details");
	
		// - myRoot
		super.setLayout(mainLayout);
		// The root gets mainLayout and the nopadding style, with the morph panel as its single
		// center child.
		super.setStyle(new Style("nopadding"));
		super.add(morphPanel, UIBorderLayout.CENTER);
	}
}
