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

/**
 * Test work screen for web table form (1 column, top table)
 */
public class WebTableFormUIPreviewCols1TopTableWorkScreen extends AbstractPreviewWorkScreen
{
	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();

	private UIGroupPanel detailsPanel = new UIGroupPanel();
	private UIGroupPanel todosPanel = new UIGroupPanel();

	private UIFormLayout outerFormLayout = new UIFormLayout();
	private UIFormLayout todosLayout = new UIFormLayout();

	private NavigationTable navigationTable = new NavigationTable();

	private NavigationTable detailTable = new NavigationTable();

	private InsertButton insertButton = new InsertButton();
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
* Creates a new instance of <code>WebTableFormUIPreviewCols1TopTableWorkScreen</code>.
*
* @param pWorkScreenApplication    the parent application
* @param pConnection               the connection used in the application
* @param pWorkScreenParameter      the parameters to initialize work screen
* @throws Throwable if initialization fails
*/
	public WebTableFormUIPreviewCols1TopTableWorkScreen(
		IWorkScreenApplication pWorkScreenApplication,
		AbstractConnection pConnection,
		Map<String, Object> pWorkScreenParameter) throws Throwable
	{
		// The superclass constructor must run first, because the build steps read dataBook and
		// dataBookDetail and only the superclass provides them.
		super(pWorkScreenApplication, 
			pConnection, 
			pWorkScreenParameter);
		// Sample data is set up before buildLayout, so the components bind to data books that are
		// already prepared; the method is empty here, so the call order only matters once it gains
		// a body.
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
	
		// outerFormLayout - main layout manager of formPanel
		// row index (vertical)
		// grid column index (horizontal)
		// row spanning (vertical)
		// colum spanning (horizontal)
		formPanel.add(detailsPanel, outerFormLayout.getConstraints(0, 0, -1, 0));
		formPanel.add(todosPanel, outerFormLayout.getConstraints(0, 1, -1, -1));
	
		// toolBarLayout (manager of toolBarPanel)
		// layout anchors "r-3=-20" means: Get x position of anchor r-3. Add -20px.
		// And they ensure that the editor always stops before the menu button.
		toolBarLayout.setMargins(new UIInsets(5, 2, 10, 2));
		// The filter editor spans up to column -3, so this anchor stops its right edge 20 pixels
		// before the menu button in column -2, leaving a gap.
		toolBarLayout.setAnchorConfiguration("r-3=-20");
		
		// detailsLayout (manager of detailsPanel)
		detailsLayout.setLabelPosition(AdvancedFormLayout.LabelPosition.Top);
	
		//**********************************************************************
		// Components
		//**********************************************************************
	
		// filterEditor in toolBarPanel
		filterEditor.setDataRow(dataBook);
	
		// morphPanelMenu in toolBarPanel
		tableMenuButton.setTabsetPanel(morphPanel);
		// The image is a FontAwesome glyph, so the font set next controls how large the bars icon
		// is drawn.
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		tableMenuButton.setDataBook(dataBook);
	
		// insertButton in toolBarPanel
		insertButton.setText("New");
		// The insert button gets the same morph panel as the menu button, so a new row can move
		// the view to the details page.
		insertButton.setTabsetPanel(morphPanel);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setDataBook(dataBook);
	
		// navigationTable in overviewPanel
		navigationTable.setToolBarVisible(false);
		// Both tables are capped at 450 by 350; if the cap is removed, the layout may stretch them
		// to any size it likes.
		navigationTable.setMaximumSize(new UIDimension(450,350));
		navigationTable.setDataBook(dataBook);
	
		detailTable.setMaximumSize(new UIDimension(450,350));
		detailTable.setDataBook(dataBookDetail);
		// Auto resize is off, so the columns keep their own widths inside the 450-pixel cap.
		detailTable.setAutoResize(false);

		// - root
		outerFormLayout.setMargins(new UIInsets(0, 0, 0, 0));

		// - todo
		todosLayout.setMargins(new UIInsets(10, 0, 0, 0));
		
		todosPanel.setText("Todos");
		todosPanel.setLayout(todosLayout);
		todosPanel.add(detailTable, todosLayout.getConstraints(0, 0, -1, -1));

		// firstNameEditor in detailsPanel
		firstNameEditor.setDataRow(dataBook);
		// All three editors share the dataBook row, so they follow whichever record is selected in
		// the navigation table.
		firstNameEditor.setColumnName("FIRST_NAME");
	
		// lastNameEditor in detailsPanel
		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");
		
		// birthdayEditor in detailsPanel
		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");

		// Label position Top applies to every editor in this panel, so labels sit above the
		// fields.
		detailsPanel.setText("Details");
		
		detailsPanel.setLayout(detailsLayout);
		// Each editor takes its own row and spans every column (0 to -1), giving one stacked
		// column of fields.
		detailsPanel.add(firstNameEditor,detailsLayout.getConstraints(0,0,-1,0));
		detailsPanel.add(lastNameEditor, detailsLayout.getConstraints(0,1,-1,1));
		detailsPanel.add(birthdayEditor, detailsLayout.getConstraints(0, 2, -1, 2));
	
		// - toolBarPanel
		toolBarPanel.setLayout(toolBarLayout);
		// Negative columns count from the right edge: the filter grows up to -3, then the menu
		// button (-2) and insert button (-1) stay at the right.
		toolBarPanel.add(filterEditor, toolBarLayout.getConstraints(0, 0, -3, 0));
		toolBarPanel.add(tableMenuButton, toolBarLayout.getVCenterConstraints(-2, 0));
		toolBarPanel.add(insertButton, toolBarLayout.getVCenterConstraints(-1, 0));
	
		// - overviewPanel
		overviewPanel.setLayout(overviewLayout);
		// The tool bar sits at the top of the overview and the navigation table fills the rest.
		overviewPanel.add(toolBarPanel, UIBorderLayout.NORTH);
		overviewPanel.add(navigationTable, UIBorderLayout.CENTER);
	
		// - detailsTabPanel
		detailsTabPanel.setLayout(detailsBorderLayout);
		detailsTabPanel.add(formPanel, UIBorderLayout.CENTER);
		
		// - morphPanel
		morphPanel.setTabHeaderVisible(false);
		// The morph panel hides its tab header, so users reach the Details page only through the
		// table menu and insert buttons.
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
		morphPanel.setDisplayMode(MorphPanel.DisplayMode.Inline);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		// Pages are added in this order, so Overview is the first page shown.
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsTabPanel, "Details");
	
		// - myRoot
		super.setLayout(mainLayout);
		// The nopadding style removes outer spacing, so only the inner margins set above show.
		super.setStyle(new Style("nopadding"));
		super.add(morphPanel, UIBorderLayout.CENTER);
	}

} // WebTableFormUIPreviewCols1TopTableWorkScreen
