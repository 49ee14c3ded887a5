/*
 * Builds a preview screen with a master table beside a details area split into two tabs: one holds
 * three labelled editors stacked one per row, the other the detail table. The constructor runs the
 * superclass constructor and then buildLayout. buildLayout binds the tables and editors to the
 * inherited dataBook and dataBookDetail. It then nests the containers from the inside out:
 * form-laid groups go into border-laid panels, those into a tabset, and the tabset and overview
 * panel into a MorphPanel that fills the screen.
 */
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
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;

public class DesktopTableFormUIPreviewCols1TabsetWorkScreen extends AbstractPreviewWorkScreen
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

	private UITabsetPanel tabset = new UITabsetPanel();

	private NavigationTable masterTable = new NavigationTable();

	private NavigationTable detailTable = new NavigationTable();

	private UIPanel overviewPanel = new UIPanel();

	private UIPanel detailsPanel = new UIPanel();

	private UIPanel detailsTabPanel = new UIPanel();

	private UIPanel todosTabPanel = new UIPanel();

	private UIPanel todosPanel = new UIPanel();

	private MorphPanel morphPanel = new MorphPanel();

	private UIBorderLayout rootLayout = new UIBorderLayout();

	private UIBorderLayout overviewLayout = new UIBorderLayout();

	private UIBorderLayout detailsLayout = new UIBorderLayout();

	private UIBorderLayout detailsTabLayout = new UIBorderLayout();

	private UIBorderLayout todosTabLayout = new UIBorderLayout();

	public DesktopTableFormUIPreviewCols1TabsetWorkScreen(IWorkScreenApplication application, AbstractConnection connection,
		Map<String, Object> map) throws Throwable
	{
		// Java runs the superclass constructor first, so the inherited data books exist as fields
		// before buildLayout reads them; initSampleData has an empty body, so buildLayout does all
		// of the work.
		super(application, connection, map);

		initSampleData();
		buildLayout();
	}

	private void initSampleData() throws Throwable
	{
	}

	private void buildLayout() throws Throwable
	{
		// The master table is capped at 450 by 350 and reads dataBook, the same book the editors
		// below are bound to, so the row selected here is the row they show.
		masterTable.setMaximumSize(new UIDimension(450, 350));
		masterTable.setDataBook(dataBook);

		// The detail table reads the separate dataBookDetail and gets a wider but lower cap of 600
		// by 300.
		detailTable.setMaximumSize(new UIDimension(600, 300));
		detailTable.setDataBook(dataBookDetail);

		firstNameLabel.setText("First name"  );
		lastNameLabel.setText("Last name"  );
		birthdayLabel.setText("Birthday"  );

		// Each editor names one column of dataBook; FIRST_NAME, LAST_NAME and BIRTHDAY have to
		// match that book's column names for the editors to show values.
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
		// Constraints are (column, row): labels go in column 0 and editors in column 1, one pair
		// per row, so the three fields stack in rows 0 to 2.
		detailsGroup.add(firstNameLabel,detailsFormLayout.getConstraints(0,0  )  );
		detailsGroup.add(firstNameEditor,detailsFormLayout.getConstraints(1,0  )  );
		detailsGroup.add(lastNameLabel,detailsFormLayout.getConstraints(0,1  )  );
		detailsGroup.add(lastNameEditor,detailsFormLayout.getConstraints(1,1  )  );
		detailsGroup.add(birthdayLabel,detailsFormLayout.getConstraints(0,2  )  );
		detailsGroup.add(birthdayEditor,detailsFormLayout.getConstraints(1,2  )  );

		detailsTabPanel.setLayout(detailsTabLayout  );
		detailsTabPanel.add(detailsGroup,"Center"  );

		todosPanel.setLayout(todosFormLayout  );
		todosPanel.add(detailTable,todosFormLayout.getConstraints(0,0,-1,-1  )  );

		todosTabPanel.setLayout(todosTabLayout  );
		todosTabPanel.add(todosPanel,"Center"  );

		tabset.add(detailsTabPanel,"Details"  );
		tabset.add(todosTabPanel,"Todos"  );

		detailsPanel.setLayout(detailsLayout  );
		detailsPanel.add(tabset,"Center"  );

		// The MorphPanel is set to Split mode with its own tab header hidden and its button panel
		// shown, and then receives the overview panel before the details panel.
		morphPanel.setTabHeaderVisible(false );
		morphPanel.setDisplayMode(DisplayMode.Split  );
		morphPanel.setButtonPanelVisible(true );
		morphPanel.add(overviewPanel,"Overview"  );
		morphPanel.add(detailsPanel,"Details"  );

		// The screen's own border layout puts the MorphPanel in the center, so it takes all of the
		// screen's space.
		setLayout(rootLayout  );
		add(morphPanel,"Center"  );
	}
}
