package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.NavigationTable;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;

public class DesktopTableUIPreviewTabsetWorkScreen extends AbstractPreviewWorkScreen
{
	/* ********************************************************************* */
	/* ************************* START Component Definition **************** */
	/* ********************************************************************* */

	private UIFormLayout formLayout = new UIFormLayout();
	private UITabsetPanel tabsetPanel = new UITabsetPanel();

	private NavigationTable masterTable = new NavigationTable();
	private NavigationTable detailTable = new NavigationTable();

	private UIPanel overviewPanel = new UIPanel();
	private UIPanel detailsPanel = new UIPanel();
	private UIPanel todosPanel = new UIPanel();
	private UIPanel detailTablePanel = new UIPanel();

	private MorphPanel morphPanel = new MorphPanel();

	private UIBorderLayout rootLayout = new UIBorderLayout();
	private UIBorderLayout overviewLayout = new UIBorderLayout();
	private UIBorderLayout detailsLayout = new UIBorderLayout();
	private UIBorderLayout todosLayout = new UIBorderLayout();
	
	/* ********************************************************************* */
	/* ************************** END Component Definition ***************** */
	/* ********************************************************************* */

	public DesktopTableUIPreviewTabsetWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pInitData) throws Throwable
	{
		// Java runs field initializers only after this super call returns, so every component
		// field exists by the time buildUi uses it. dataBook and dataBookDetail are not declared
		// here and come from the base class.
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
		
		// Each table gets a maximum size: 450 by 350 for the master table and 600 by 300 for the
		// detail table. This caps how far they grow inside their panels.
		masterTable.setMaximumSize(new UIDimension(450, 350));
		masterTable.setDataBook(dataBook);

		detailTable.setMaximumSize(new UIDimension(600, 300));
		detailTable.setDataBook(dataBookDetail);

		overviewPanel.setLayout(overviewLayout);
		overviewPanel.add(masterTable, "Center");

		detailTablePanel.setLayout(formLayout);
		// Constraints from cell 0,0 to -1,-1 run to the last column and the last row, so the
		// detail table fills the whole form layout area of its panel.
		detailTablePanel.add(detailTable, formLayout.getConstraints(0, 0, -1, -1));

		todosPanel.setLayout(todosLayout);
		todosPanel.add(detailTablePanel, "Center");

		// The string passed with the panel is the tab caption. The tabset has only this one tab.
		tabsetPanel.add(todosPanel, "Todos");

		detailsPanel.setLayout(detailsLayout);
		detailsPanel.add(tabsetPanel, "Center");

		// The tab header is hidden and the display mode is set before the pages are added. The add
		// constraints Overview and Details name the two pages.
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setDisplayMode(DisplayMode.Split);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsPanel, "Details");

		setLayout(rootLayout);
		// The morph panel takes the Center of the root border layout, which is the only area used,
		// so it fills the screen.
		add(morphPanel, "Center");
	}
	
}
