package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.NavigationTable;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;

public class DesktopTableUIPreviewGroupWorkScreen extends AbstractPreviewWorkScreen
{
	private UIGroupPanel todosGroup = new UIGroupPanel();

	private UIFormLayout wrapperFormLayout = new UIFormLayout();

	private UIFormLayout todosFormLayout = new UIFormLayout();

	private NavigationTable masterTable = new NavigationTable();

	private NavigationTable detailTable = new NavigationTable();

	private UIPanel overviewPanel = new UIPanel();

	private UIPanel detailsPanel = new UIPanel();

	private UIPanel detailsWrapperPanel = new UIPanel();

	private MorphPanel morphPanel = new MorphPanel();

	private UIBorderLayout rootLayout = new UIBorderLayout();

	private UIBorderLayout overviewLayout = new UIBorderLayout();

	private UIBorderLayout detailsLayout = new UIBorderLayout();

	public DesktopTableUIPreviewGroupWorkScreen(IWorkScreenApplication application, AbstractConnection connection,
		Map<String, Object> map) throws Throwable
	{
		// Java runs the superclass constructor first, so the inherited data books are available;
		// initSampleData has an empty body, so buildLayout does all of the work.
		super(application, connection, map);

		initSampleData();
		buildLayout();
	}

	private void initSampleData() throws Throwable
	{
	}

	private void buildLayout() throws Throwable
	{
		// The master table is capped at 450 by 350 and the detail table at 600 by 300; each reads
		// its own data book.
		masterTable.setMaximumSize(new UIDimension(450, 350));
		masterTable.setDataBook(dataBook);

		detailTable.setMaximumSize(new UIDimension(600, 300));
		detailTable.setDataBook(dataBookDetail);

		overviewPanel.setLayout(overviewLayout  );
		overviewPanel.add(masterTable,"Center"  );

		todosGroup.setText("Todos"  );
		todosGroup.setLayout(todosFormLayout  );
		todosGroup.add(detailTable,todosFormLayout.getConstraints(0,0,-1,-1  )  );

		detailsWrapperPanel.setLayout(wrapperFormLayout  );
		detailsWrapperPanel.add(todosGroup,wrapperFormLayout.getConstraints(0,0,-1,-1  )  );

		detailsPanel.setLayout(detailsLayout  );
		detailsPanel.add(detailsWrapperPanel,"Center"  );

		// The MorphPanel is set to Split mode with its tab header hidden and its button panel
		// shown, and then receives the overview panel before the details panel.
		morphPanel.setTabHeaderVisible(false );
		morphPanel.setDisplayMode(DisplayMode.Split  );
		morphPanel.setButtonPanelVisible(true );
		morphPanel.add(overviewPanel,"Overview"  );
		morphPanel.add(detailsPanel,"Details"  );

		// The MorphPanel goes in the center of the screen's border layout, so it fills the screen.
		setLayout(rootLayout  );
		add(morphPanel,"Center"  );
	}
}
