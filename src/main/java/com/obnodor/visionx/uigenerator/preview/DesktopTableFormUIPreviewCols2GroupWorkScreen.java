package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.NavigationTable;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;

public class DesktopTableFormUIPreviewCols2GroupWorkScreen extends AbstractPreviewWorkScreen
{
	private UIEditor firstNameEditor = new UIEditor();

	private UIEditor lastNameEditor = new UIEditor();

	private UIEditor birthdayEditor = new UIEditor();

	private UILabel firstNameLabel = new UILabel();

	private UILabel lastNameLabel = new UILabel();

	private UILabel birthdayLabel = new UILabel();

	private UIFormLayout detailsFormLayout = new UIFormLayout();

	private UIFormLayout todosFormLayout = new UIFormLayout();

	private UIGroupPanel detailsGroup = new UIGroupPanel();

	private UIGroupPanel todosGroup = new UIGroupPanel();

	private NavigationTable masterTable = new NavigationTable();

	private NavigationTable detailTable = new NavigationTable();

	private UIPanel overviewPanel = new UIPanel();

	private UIPanel detailsPanel = new UIPanel();

	private MorphPanel morphPanel = new MorphPanel();

	private UIBorderLayout rootLayout = new UIBorderLayout();

	private UIBorderLayout overviewLayout = new UIBorderLayout();

	private UIBorderLayout detailsLayout = new UIBorderLayout();

	public DesktopTableFormUIPreviewCols2GroupWorkScreen(IWorkScreenApplication application, AbstractConnection connection,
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
		// The master table reads dataBook, the same book the editors are bound to, so the row
		// selected here is the row they show; its size is capped at 450 by 350.
		masterTable.setMaximumSize(new UIDimension(450, 350));
		masterTable.setDataBook(dataBook);

		// The detail table reads the separate dataBookDetail and is capped at 600 by 300.
		detailTable.setMaximumSize(new UIDimension(600, 300));
		detailTable.setDataBook(dataBookDetail);

		firstNameLabel.setText("First name"  );
		lastNameLabel.setText("Last name"  );
		birthdayLabel.setText("Birthday"  );

		todosGroup.setText("Todos"  );
		todosGroup.setLayout(todosFormLayout  );
		todosGroup.add(detailTable,todosFormLayout.getConstraints(0,0,-1,-1  )  );

		// Each editor names one column of dataBook; the names have to match that book's columns
		// for values to appear.
		firstNameEditor.setDataRow(dataBook  );
		firstNameEditor.setColumnName("FIRST_NAME" );
		lastNameEditor.setDataRow(dataBook  );
		lastNameEditor.setColumnName("LAST_NAME" );
		birthdayEditor.setDataRow(dataBook  );
		birthdayEditor.setColumnName("BIRTHDAY" );

		overviewPanel.setLayout(overviewLayout  );
		overviewPanel.add(masterTable,"Center"  );

		detailsGroup.setText("Details"  );
		detailsGroup.setLayout(detailsFormLayout  );
		// Constraints are (column, row): row 0 holds two pairs in columns 0 to 3, and row 1 holds
		// the birthday pair in columns 0 and 1.
		detailsGroup.add(firstNameLabel,detailsFormLayout.getConstraints(0,0  )  );
		detailsGroup.add(firstNameEditor,detailsFormLayout.getConstraints(1,0  )  );
		detailsGroup.add(lastNameLabel,detailsFormLayout.getConstraints(2,0  )  );
		detailsGroup.add(lastNameEditor,detailsFormLayout.getConstraints(3,0  )  );
		detailsGroup.add(birthdayLabel,detailsFormLayout.getConstraints(0,1  )  );
		detailsGroup.add(birthdayEditor,detailsFormLayout.getConstraints(1,1  )  );
		detailsGroup.add(todosGroup,detailsFormLayout.getConstraints(0,2,-1,-1  )  );

		detailsPanel.setLayout(detailsLayout  );
		detailsPanel.add(detailsGroup,"Center"  );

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
