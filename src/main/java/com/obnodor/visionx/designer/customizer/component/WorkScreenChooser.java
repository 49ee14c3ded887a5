/*
 * Builds a small panel for picking a work screen: a label, a dropdown editor, a reset button and
 * an open button. A one-row DataRow holds the current choice as NAME (display text) and CLASSNAME.
 * A MemDataBook supplies the dropdown list and is filled by loadScreenBook the first time
 * setInitialScreenName or setScreenName is called. When the user picks an entry, NAME changes,
 * which calls doSetWorkScreen; that tells the listener and refreshes which controls are enabled.
 * Reset writes the initial class name back. Open tells the listener and then asks the application
 * to open the chosen class.
 */
package com.obnodor.visionx.designer.customizer.component;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.ILayout;

public class WorkScreenChooser extends UIPanel
{
	private WizardManager wizardManager;
	private IWorkScreenChooserListener listener;
	private UIFormLayout formLayout = new UIFormLayout();	
	private UILabel label = new UILabel();
	private UIEditor editor;
	private UIButton resetButton = new UIButton();
	private UIButton openButton = new UIButton();
	/**
	 * In-memory list of screens to choose from. It is rebuilt on each load and is read-only except
	 * while loadScreenBook refills it.
	 */
	private MemDataBook screenBook;
	/**
	 * Holds the current selection. The editor edits this row and the other methods read CLASSNAME
	 * from it.
	 */
	private DataRow dataRow;
	private String initialScreenName;
	/**
	 * Makes loadScreenBook run at most once, from whichever of setInitialScreenName or
	 * setScreenName is called first.
	 */
	private boolean initialized = false; 

	public WorkScreenChooser(WizardManager pWizardManager, IWorkScreenChooserListener pListener)
	{
		wizardManager = pWizardManager;
		listener = pListener;
		
		try
		{
			label.setText("Edit screen");

			
			openButton.setToolTipText("Open");
			openButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/arrow_right.png"));
			openButton.setMargins(2, 2, 1, 1);
			openButton.setFocusable(false);
			openButton.setBackground(null);
			openButton.setBorderOnMouseEntered(true);
			openButton.eventAction().addListener(this, "doOpenWorkScreen");		
			
			resetButton.setMargins(2, 2, 1, 1);
			resetButton.setToolTipText("Reset");
			resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/reset.png"));
			resetButton.setFocusable(false);
			resetButton.setBackground(null);
			resetButton.setBorderOnMouseEntered(true);
			resetButton.eventAction().addListener(this, "doReset");

			dataRow = new DataRow();
			dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
			dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("CLASSNAME"));
			// Choosing a dropdown entry changes NAME, and this listener then calls
			// doSetWorkScreen.
			dataRow.eventValuesChanged("NAME").addListener(this, "doSetWorkScreen");

			screenBook = new MemDataBook();
			screenBook.setName("workscreens");
			screenBook.setRowDefinition(
					dataRow.getRowDefinition().createRowDefinition(
							new String[] {"NAME", "CLASSNAME"}));
			screenBook.open();
			// The dropdown shows only NAME. The reference below still copies CLASSNAME.
			screenBook.getRowDefinition().setColumnView(null,
					new ColumnView(new String[] {"NAME"} ));
				
			UILinkedCellEditor linkedEditor = new UILinkedCellEditor();
			// Maps both screenBook columns onto the same columns of dataRow, so picking one entry
			// fills NAME and CLASSNAME together.
			linkedEditor.setLinkReference(
					new ReferenceDefinition(new String[] {"NAME", "CLASSNAME"}, screenBook, 
					new String[] {"NAME", "CLASSNAME"}));											
			dataRow.getRowDefinition().getColumnDefinition("NAME").getDataType().setCellEditor(linkedEditor);
			dataRow.getRowDefinition().getColumnDefinition("CLASSNAME").getDataType().setCellEditor(linkedEditor);
			
			editor = new UIEditor(dataRow, "NAME");			
		
			setBackground(null);
			setLayout(formLayout);
			formLayout.setMargins(0, 0, 0, 0);
			// The label takes row 1. The editor takes row 2, from column 0 to -3, which leaves
			// columns -2 and -1 for the reset and open buttons.
			add(label, formLayout.getConstraints(0, 1, -1, 1));
			
			formLayout.setVerticalGap(0);
			add(editor, formLayout.getVCenterConstraints(0, 2, -3, 2));						

			formLayout.setHorizontalGap(2);
			add(resetButton, formLayout.getConstraints(-2, 2));
			add(openButton, formLayout.getConstraints(-1, 2));															 			
		}
		catch (ModelException me)
		{
			// A ModelException skips the rest of the setup, so the layout may be left partly
			// built.
			error(me);
		}
	}
	
	@Override
	public void setEnabled(boolean pEnabled)
	{
		super.setEnabled(pEnabled);
		
		// Child controls are enabled or disabled here, because the open button also depends on the
		// application and the current selection.
		refreshState();
	}
	
	public void setLabelVisible(boolean pVisible)
	{
		label.setVisible(pVisible);
	}
	
	public boolean isLabelVisible()
	{
		return label.isVisible();
	}
	
	public WizardManager getWizardManager()
	{
		return wizardManager;
	}
	
	/**
	 * Only stores the value that doReset restores. It does not write the value into dataRow.
	 */
	public void setInitialScreenName(String pScreenName) throws ModelException
	{
		initialScreenName = pScreenName;
		if (!initialized)
		{
			initialized = true;
			loadScreenBook();
		}
	}
	
	public String getInitialScreenName()
	{
		return initialScreenName;
	}
	
	public void setScreenName(String pScreenName) throws ModelException
	{
		if (!initialized)
		{
			initialized = true;
			loadScreenBook();
		}
		
		// Dispatch is switched on for this write so the listener hears the programmatic change.
		// The finally block leaves it on, even if the write fails, so user changes are dispatched
		// too.
		dataRow.eventValuesChanged().setDispatchEventsEnabled(true);
		try
		{
			DataBookUtil.setValue(dataRow, "CLASSNAME", pScreenName);
		}
		finally
		{
			dataRow.eventValuesChanged().setDispatchEventsEnabled(true);
		}
	}
	
	public String getScreenName() throws ModelException
	{
		// Returns the class name, not the display text that the editor shows.
		return dataRow.getValueAsString("CLASSNAME");
	}	
	
	/**
	 * Fills the selectable screens with all work screens except the selected one.
	 * The display text is taken from the database entry, if available.
	 */
	private void loadScreenBook() throws ModelException
	{
		// workScreens lists the screens. dBWorkScreens gives their display TEXT, looked up by
		// CLASSNAME.
		IDataBook dataBook = wizardManager.getDataBook("workScreens");
		IDataBook dBDataBook = wizardManager.getDataBook("dBWorkScreens");

		wizardManager.getDesigner().doSynchronizeServer(true);
		
		// Read-only is lifted, and the book is closed and reopened to drop the old rows before the
		// list is refilled.
		screenBook.setReadOnly(false);
		screenBook.close();
		screenBook.open();
		dataBook.fetchAll();
		for (int row = 0; row < dataBook.getRowCount(); row ++)
		{
			// Skips the screen that is selected in the source book. For example, with three
			// screens and row 1 selected, only rows 0 and 2 are added.
			if (row != dataBook.getSelectedRow())
			{
				IDataRow workScreenRow = dataBook.getDataRow(row);

				IDataRow dBWorkScreenRow = dBDataBook.getDataRow(
						dBDataBook.searchNext(
								new Equals(workScreenRow, "CLASSNAME")));
				
				String text;
				// When no dBWorkScreens row matches, the screen's own NAME is used as the display
				// text.
				if (dBWorkScreenRow == null)
				{
					text = workScreenRow.getValueAsString("NAME");					
				}
				else
				{
					text = dBWorkScreenRow.getValueAsString("TEXT");
				}
				
				screenBook.insert(false);
				screenBook.setValue("NAME", text);
				screenBook.setValue("CLASSNAME", workScreenRow.getValueAsString("CLASSNAME"));
			}			
		}
		// The rows are saved and the book is locked again, so entries can only be picked, not
		// edited.
		screenBook.saveAllRows();
		screenBook.setReadOnly(true);
	}
	
	private void refreshState()
	{
		boolean isEnabled = isEnabled();
		
		resetButton.setEnabled(isEnabled);		
		
		try
		{
			// Open is enabled only when the panel is enabled, an application exists and a
			// CLASSNAME is set.
			openButton.setEnabled(
					isEnabled 
					&& getWizardManager().getApplication() != null
					&& dataRow.getValue("CLASSNAME") != null);
		}
		catch (Exception e)
		{
			// If the check fails, the error is reported and Open stays disabled.
			error(e);
			openButton.setEnabled(false);
		}
		
		label.setEnabled(isEnabled);
		editor.setEnabled(isEnabled);
	}
	
	public void doSetWorkScreen(DataRowEvent pDataEvent) throws Throwable
	{
		// The event fires for NAME, but the listener is given the row's CLASSNAME.
		notifyScreenChanged(pDataEvent.getChangedDataRow().getValueAsString("CLASSNAME"));
		refreshState();
	}
	
	public void doOpenWorkScreen() throws Throwable
	{
		// The listener is notified before the open attempt. The screen is opened only when the
		// application is a ProjX.
		String className = getScreenName();
		notifyScreenOpen(className);
		IWorkScreenApplication app = getWizardManager().getApplication();
		if (app instanceof ProjX)
		{
			((ProjX)app).openWorkScreen(className);
		}
	}

	public void doReset() throws Throwable
	{
		// Restores the class name given to setInitialScreenName, then reports it through
		// screenReset.
		DataBookUtil.setValue(dataRow, "CLASSNAME", initialScreenName);
		
		notifyScreenReset(initialScreenName);	
		
		refreshState();
	}	
	
	/**
	 * Each notify helper does nothing when no listener was passed to the constructor.
	 */
	protected void notifyScreenChanged(String pScreenName) throws Throwable
	{
		if (listener != null)
		{
			listener.screenChanged(pScreenName);
		}
	}	
	
	protected void notifyScreenReset(String pScreenName) throws Throwable
	{
		if (listener != null)
		{
			listener.screenReset(pScreenName);
		}		
	}
	
	protected void notifyScreenOpen(String pScreenName) throws Throwable
	{
		if (listener != null)
		{
			listener.screenOpen(pScreenName);
		}		
	}	
}
