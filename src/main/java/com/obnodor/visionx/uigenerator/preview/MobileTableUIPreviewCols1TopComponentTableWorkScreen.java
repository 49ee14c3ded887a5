/*
 * Builds a single-page mobile list preview: a toolbar with filter editor, menu button and New
 * button sits above a navigation table, all bound to the inherited dataBook. There is no details
 * page and no morph panel. The constructor runs the base constructor, initSampleData and buildUi
 * in that order.
 */
package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.components.web.TableMenuButton;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.remote.AbstractConnection;

public class MobileTableUIPreviewCols1TopComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
	/* ********************************************************************* */
	/* ************************* START Component Definition **************** */
	/* ********************************************************************* */

	private NavigationTable navigationTable = new NavigationTable();

	private InsertButton insertButton = new InsertButton();

	private TableMenuButton tableMenuButton = new TableMenuButton();

	private FilterEditor filterEditor = new FilterEditor();

	private AdvancedFormLayout formLayout = new AdvancedFormLayout();

	private UIPanel toolbarPanel = new UIPanel();

	private UIBorderLayout rootLayout = new UIBorderLayout();
	
	/* ********************************************************************* */
	/* ************************** END Component Definition ***************** */
	/* ********************************************************************* */

	public MobileTableUIPreviewCols1TopComponentTableWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pInitData) throws Throwable
	{
		super(pApp, pConnection, pInitData);

		initSampleData();
		buildUi();
	}
	
	private void initSampleData() throws Throwable
	{
		//Please implement your sample data here
	}

	private void buildUi() throws Throwable
	{
		
		// Margins of 5 on the root border layout inset both the toolbar and the table from the
		// screen edge.
		rootLayout.setMargins(new UIInsets(5,5,5,5));

		// Column -3 here is where the filter editor's span ends in the toolbar, so this anchor
		// configuration and the toolbar constraints must stay in step.
		formLayout.setAnchorConfiguration("r-3=-20");
		formLayout.setMargins(new UIInsets(5,2,10,2));

		filterEditor.setDataRow(dataBook);

		// Neither button is handed a tabset panel, since this screen has no morph panel to give
		// them.
		tableMenuButton.setDataBook(dataBook);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));

		insertButton.setDataBook(dataBook);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setText("New");

		navigationTable.setDataBook(dataBook);
		navigationTable.setMaximumSize(new UIDimension(450, 350));
		// The table's own toolbar is hidden. Filtering, the menu and inserting go through
		// toolbarPanel.
		navigationTable.setToolBarVisible(false);

		toolbarPanel.setLayout(formLayout);
		// The filter editor spans columns 0 to -3, leaving -2 for the menu button and the last
		// column, -1, for New.
		toolbarPanel.add(filterEditor, formLayout.getConstraints(0, 0, -3, 0));
		toolbarPanel.add(tableMenuButton, formLayout.getVCenterConstraints(-2, 0));
		toolbarPanel.add(insertButton, formLayout.getVCenterConstraints(-1, 0));

		setLayout(rootLayout);
		add(toolbarPanel, "North");
		// With the toolbar North and the table Center, the table gets all height below the
		// toolbar.
		add(navigationTable, "Center");
	}
	
}
