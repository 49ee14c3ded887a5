package com.obnodor.visionx.wizard;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.task.Task;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import jvx.rad.application.genui.ControllerContent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.layout.IFormLayout.IAnchor;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * Base class for one page of a Wizard; it forwards repaint, frame, databook, data and task calls
 * to the owning wizard, which must not be null.
 */
public abstract class WizardPage extends ControllerContent implements IControl
{
	/** the wizard that holds the page */
	private Wizard wizard;

	/** another wizard that can be specified as the next wizard */
	private Wizard nextWizard;
	
	/** activation flag */
	private boolean activated = false;

	/** an option panel for displaying option controls on the button panel of the wizard frame */
	private UIPanel optionPanel;
	
	/** a discrimination flag whether the option panel should span the full width of the button panel */
	private boolean optionPanelFullWidth = false;
	
	/** the error message */
	private String errorMessage;

	/** the warning message */
	private String warningMessage;
	
	/** whether finish is allowed */
	private boolean finishAllowed = true;

	/** list of key-value pairs */
	private Map<String, Object> properties = new HashMap<String, Object>();
	
	/**
	 * Constructs the WizardPage with the given Wizard.
	 * 
	 * @param pWizard the wizard
	 */
	public WizardPage(Wizard pWizard)
	{
		wizard = pWizard;
		setBackground(VisionXUtil.COLOR_PANELGRAY);
		setMinimumSize(new UIDimension(400, 250));
	}

	/**
	 * Does a repaint of the underlying wizard.
	 */
	@Override
	public void notifyRepaint()
	{
		wizard.notifyRepaint();
	}

	/**
	 * Cancels editing on the wizard frame, if there is one.
	 */
	public void cancelEditing()
	{
		WizardFrame wizardFrame = wizard.getWizardFrame();
		if (wizardFrame != null)
		{
			wizardFrame.cancelEditing();
		}
	}
	
	/**
	 * Saves editing on the wizard frame, if there is one.
	 * 
	 * @throws ModelException if there is an error during saving
	 */
	public void saveEditing() throws ModelException
	{
		WizardFrame wizardFrame = wizard.getWizardFrame();
		if (wizardFrame != null)
		{
			wizardFrame.saveEditing();
		}
	}

	/**
	 * Translates the given text. If this page has no parent, the wizard frame
	 * is used for the translation.
	 * 
	 * @param sResourceKey the text to translate
	 * @return the translation
	 */
	@Override
	public String translate(String sResourceKey)
	{
		// Without a parent, the wizard frame translates; if there is no frame either, the key is
		// returned unchanged.
		if (getParent() == null)
		{
			if (getWizardFrame() == null)
			{
				//not parented so don't bother
				return sResourceKey;
			}
			
			return getWizardFrame().translate(sResourceKey);
		}
		else
		{
			return super.translate(sResourceKey);
		}
	}
	
	/**
	 * Returns the error message. This method can be overwritten to return a specific
	 * error message depending on the current state of the wizard page.
	 * 
	 * @return the error message
	 * @throws Throwable if an exception occured
	 */
	public String getErrorMessage() throws Throwable
	{
		return errorMessage;
	}
	
	/**
	 * Sets the error message.
	 * 
	 * @param sMessage the error message
	 */
	public void setErrorMessage(String sMessage)
	{
		// Each setter repaints the wizard so the frame can refresh its buttons and messages.
		this.errorMessage = sMessage;
		
		notifyRepaint();
	}
	
	/**
	 * Returns the warning message. This method can be overwritten to return a specific
	 * warning message depending on the current state of the wizard page.
	 * 
	 * @return the warning message
	 * @throws Throwable if an exception occured
	 */
	public String getWarningMessage() throws Throwable
	{
		return warningMessage;
	}
	
	/**
	 * Sets the warning message.
	 * 
	 * @param sMessage the warning message
	 */
	public void setWarningMessage(String sMessage)
	{
		this.warningMessage = sMessage;
		
		notifyRepaint();		
	}
	
	/**
	 * Activates this page and shows the option panel.
	 * If this method will be overwritten the method <code>cancelPage</code> must be overwritten too.
	 * 
	 * @throws Throwable if any exception occured
	 */
	public void activatePage() throws Throwable
	{
		// activatePage and cancelPage form a pair, and an override of one must override the other
		// so the flag and option panel stay consistent.
		activated = true;
		
		setOptionPanelVisible(true);
	}

	/**
	 * This method is called when the wizard was canceled.
	 * It deactivates this page and hides the option panel.
	 * If this method is overwritten the method <code>activatePage</code> must be overwritten too.
	 * 
	 * @throws Throwable if any exception occured
	 */
	public void cancelPage() throws Throwable
	{
		activated = false;
		
		setOptionPanelVisible(false);
	}

	/**
	 * This method is called when the wizard is finished.
	 * It deactivates this page and hides the option panel.
	 * 
	 * @throws Throwable if any exception occured
	 */
	public void finishPage() throws Throwable
	{
		activated = false;
		
		setOptionPanelVisible(false);
	}

	/**
	 * Returns the wizard to which this page belongs to.
	 * 
	 * @return the wizard to which this page belongs to
	 */
	public Wizard getWizard()
	{
		return wizard;
	}
	
	/**
	 * Returns if a wizard back-step should be allowed.
	 * Can be overwritten; returns <code>true</code> by default.
	 * 
	 * @return <code>true</code> if a back-step should be allowed
	 * @throws Throwable in case of any exception.
	 */
	public boolean isBackAllowed() throws Throwable
	{
		return true;
	}

	/**
	 * Returns if a wizard-step forward should be allowed.
	 * Can be overwritten; returns <code>true</code> by default.
	 * 
	 * @return <code>true</code> if a forward-step should be allowed
	 * @throws Throwable any exception on override
	 */
	public boolean isForwardAllowed() throws Throwable
	{
		return true;
	}

	/**
	 * Can be overwritten to decide whether a finish is allowed or not.
	 * @return true if finish is allowed.
	 * @throws Throwable if any exception occured
	 */
	public boolean isFinishAllowed() throws Throwable
	{
		return finishAllowed;
	}

	/**
	 * Sets whether a finish is allowed or not.
	 * @param bAllowed determines whether the finish button
	 * on the page should be enabled or not
	 */
	public void setFinishAllowed(boolean bAllowed)
	{
		this.finishAllowed = bAllowed;
		
		notifyRepaint();
	}
	
	/**
	 * Returns whether this WizardPage is activated or not.
	 * @return true if this WizardPage is activated.
	 */
	public boolean isActivated()
	{
	    return activated;
	}
	
	/**
	 * Sets the next wizard.
	 * 
	 * @param nextWizard the next wizard to start
	 */
	public void setNextWizard(Wizard nextWizard)
	{
		this.nextWizard = nextWizard;
		
		notifyRepaint();		
	}
	
	/**
	 * Returns the next wizard to start after this wizard.
	 * @return another wizard instance to be started after this wizard; 
	 * <code>null</code> if there's no other wizard.
	 * @throws Throwable if any exception occurs
	 */
	public Wizard getNextWizard() throws Throwable
	{
		// Only the explicitly set wizard is returned; subclasses may override to compute one.
		if (nextWizard != null)
		{
			return nextWizard;
		}
		
		return null;
	}
	
	/**
	 * Returns the WizardFrame of the wizard this page belongs to.
	 * 
	 * @return the WizardFrame of the wizard
	 */
	public WizardFrame getWizardFrame()
	{
		return wizard.getWizardFrame();
	}
	
	/**
	 * Returns the relating {@link WizardManager}.
	 * @return the relating {@link WizardManager}.
	 */
	public WizardManager getWizardManager()
	{
		return wizard.getWizardManager();
	}
	
	/**
	 * Returns the desired databook.
	 * 
	 * @param bookName the name of the desired databook
	 * @return the desired databook
	 */
	public IDataBook getDataBook(String bookName)
	{
		return wizard.getDataBook(bookName);
	}

	/**
	 * Returns the wizard-data identified by the given key.
	 * @param <T> the desired type of the data
	 * @param key the key of the data to identify it
	 * @return the wizard-data
	 */
	@SuppressWarnings("unchecked")
	public <T> T getWizardData(String key)
	{
		return (T)wizard.getWizardData(key);
	}
	
	/**
	 * Puts the given data into the wizard's registry under
	 * the given key. This can be read out later again by calling 
	 * {@link #getWizardData(String)}.
	 * 
	 * @param sKey the key to identify the data.
	 * @param dData the data to put under the key.
	 */
	public void setWizardData(String sKey, Object dData)
	{
		wizard.setWizardData(sKey, dData);
	}
	
	/**
	 * Creates a new, opened databook with the same data source, name and
	 * master reference as the given databook.
	 * 
	 * @param pBookToCopy the databook to duplicate
	 * @return a new databook
	 * @throws ModelException in case of an exception
	 */
	public RemoteDataBook duplicateDataBook(RemoteDataBook pBookToCopy) throws ModelException
	{
		// Only data source, name and master reference are carried over; filter, sort and read-only
		// state are not.
		RemoteDataBook retDataBook = new RemoteDataBook();
	
		retDataBook.setDataSource(pBookToCopy.getDataSource());
		retDataBook.setName(pBookToCopy.getName());
		retDataBook.setMasterReference(pBookToCopy.getMasterReference());
	
		// Read data
		retDataBook.open();
		
		return retDataBook;
	}
	
	/**
	 * Returns a copy of the given databook.
	 * 
	 * @param pDbToCopy the databook to copy
	 * @param pColDefs optional column definition to be added to the copy
	 * @return a copy of the given databook
	 * @throws ModelException if an exception occurred
	 */
	public MemDataBook copyDataBook(IDataBook pDbToCopy, ColumnDefinition...pColDefs) throws ModelException
	{
		// Create the new column definition based on the given databook
		IRowDefinition rdf = pDbToCopy.getRowDefinition();
		RowDefinition copiedRowDefinition = new RowDefinition(); 
		
		int rCount = rdf.getColumnCount();
		for (int ind = 0; ind < rCount; ind++)
		{
			// Column definitions are cloned so changes to the copy do not affect the source
			// definitions.
			copiedRowDefinition.addColumnDefinition(rdf.getColumnDefinition(ind).clone());
		}

		if (pColDefs != null)
		{
			for (int ind = 0; ind < pColDefs.length; ind++)
			{
				// Extra columns whose name already exists are skipped, so a duplicate never
				// replaces a source column.
				if (copiedRowDefinition.getColumnDefinitionIndex(pColDefs[ind].getName()) < 0)
				{
					copiedRowDefinition.addColumnDefinition(pColDefs[ind]);
				}
			}
		}
	
		// Add the column view so the data can be filled in the databook
		copiedRowDefinition.setColumnView(null, new ColumnView(rdf.getColumnView(null).getColumnNames()));
		
		// Create the new databook
		MemDataBook returnDb = new MemDataBook(copiedRowDefinition);
		// For example, a source named "users" gives a copy named "copyOfusers".
		returnDb.setName("copyOf" + pDbToCopy.getName());
		returnDb.open();
	
		// Get the data from the original databook and set the values on the new databook
		pDbToCopy.fetchAll();
		
		String[] sColNames = pDbToCopy.getRowDefinition().getColumnNames();
		int iRowCount = pDbToCopy.getRowCount();

		for (int ind = 0; ind < iRowCount; ind++)
		{
			returnDb.insert(false);
			
			// Only the source's own columns are copied; extra columns stay null in every row.
			returnDb.setValues(sColNames, pDbToCopy.getDataRow(ind).getValues(sColNames));
		}
		
		// Finally save the record
		returnDb.saveAllRows();
		// The copy starts with no row selected, and the selection mode keeps it that way.
		returnDb.setSelectedRow(-1);
		returnDb.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
		
		return returnDb;
	}
	
	/**
	 * Copies the data of the first databook to the second one.
	 * 
	 * @param pDbSource the source databook to copy the values from.
	 * @param pDbDest the destination databook to copy the values into.
	 * @throws ModelException if an exception occurred
	 */
	public void copyDataBookData(IDataBook pDbSource, IDataBook pDbDest) throws ModelException
	{
		// Store the origin read-only state and make the destination book writable
		boolean originReadOnly = pDbDest.isReadOnly();
		// The destination must be writable to delete and insert; its old read-only state is
		// restored at the end.
		pDbDest.setReadOnly(false);
		
		// Make sure to clear/copy to a cleared databook filter
		pDbDest.setFilter(null);
		
		// Existing rows are deleted and saved before inserting, so the destination ends up holding
		// only the source rows.
		pDbDest.deleteAllRows();
		pDbDest.saveAllRows();
		
		// Get the data from the original databook and set the values on the new databook
		pDbSource.fetchAll();
		
		String[] sColNames = pDbSource.getRowDefinition().getColumnNames();
		int iRowCount = pDbSource.getRowCount();

		for (int ind = 0; ind < iRowCount; ind++)
		{
			pDbDest.insert(false);
			
			pDbDest.setValues(sColNames, pDbSource.getDataRow(ind).getValues(sColNames));
		}
		
		// Finally save the record
		pDbDest.saveAllRows();
		
		// Deselecting modes get no selection; all others select the first row.
		if ((pDbDest.getSelectionMode() == IDataBook.SelectionMode.DESELECTED) || 
			(pDbDest.getSelectionMode() == IDataBook.SelectionMode.CURRENT_ROW_DESELECTED) ||
			(pDbDest.getSelectionMode() == IDataBook.SelectionMode.CURRENT_ROW_DESELECTED_SETFILTER))
		{
			pDbDest.setSelectedRow(-1);
		}
		else 
		{
			pDbDest.setSelectedRow(0);
		}
		
		if (originReadOnly)
		{
			// This is not in a finally block, so an exception above leaves the destination
			// writable.
			pDbDest.setReadOnly(true);
		}
	}
	
	/**
	 * Installs a double-click listener that will operate the forward button when double-clicked and if a row is selected.
	 * 
	 * @param pTable the table to use
	 */
	public void setForwardOnDoubleClicked(ITable pTable)
	{
		// The listener is bound by method name, so doForwardDoubleClick must keep its name and
		// signature.
		pTable.eventMouseClicked().addListener(this, "doForwardDoubleClick");
	}

	/**
	 * Installs a double-click listener that will operate the finish button when double-clicked and if a row is selected.
	 * 
	 * @param pTable the table to use
	 */
	public void setFinishOnDoubleClicked(ITable pTable)
	{
		pTable.eventMouseClicked().addListener(this, "doFinishDoubleClick");
	}
	
	/**
	 * Translates the values of the given columns in all rows of the given databook
	 * and writes the translations back into the same columns.
	 * <p>
	 * Keep in mind that during the process, read-only gets removed temporarily in the given databook.
	 * 
	 * @param pBook the databook that holds the values to translate
	 * @param pColNames the columns to translate; if none are given, all visible string columns without cell editor are used
	 * @throws ModelException if an error occurs during writing or reading into the databook
	 */
	public void translate(IDataBook pBook, String... pColNames) throws ModelException
	{
		// The same array is passed as source and receivers, so translations overwrite the
		// originals.
		translate(pBook, pColNames, pColNames);
	}
	
	/**
	 * Translates the values of the given columns in all rows of the given databook
	 * and writes the translations into the receiver columns.
	 * <p>
	 * Keep in mind that during the process, read-only gets removed temporarily in the given databook.
	 * 
	 * @param pBook the databook that holds the values to translate
	 * @param pColNames the columns to translate; if none are given, all visible string columns without cell editor are used
	 * @param pReceiverColNames the columns that will hold the translated values, can always be equal to the source columns
	 * @throws ModelException if an error occurs during writing or reading into the databook
	 */
	public void translate(IDataBook pBook, String[] pColNames, String[] pReceiverColNames) throws ModelException
	{
		String[] colnames = null;
		String[] receivernames = null;
		
		// If by any chance this method get's a different array as receiver names 
		// than the colnames, the number of columns HAVE to equal
		IRowDefinition rd = pBook.getRowDefinition();
		
		// With no columns given, every VARCHAR column without a cell editor that is in the default
		// column view is translated.
		if (pColNames == null || pColNames.length == 0)
		{
			ArrayUtil arutil = new ArrayUtil();
			String[] sViewColNames = rd.getColumnView(null).getColumnNames(); 
			
			int iRowCount = rd.getColumnCount();
			for (int ind = 0; ind < iRowCount; ind++)
			{
				ColumnDefinition cd = rd.getColumnDefinition(ind);
				String sColname = cd.getName();
				
				if ((cd.getDataType().getTypeIdentifier() == Types.VARCHAR) && 
					(cd.getDataType().getCellEditor() == null) &&
					ArrayUtil.indexOf(sViewColNames, sColname) >= 0)
				{
					arutil.add(sColname);
				}
			}
			
			// If no column qualifies, colnames stays null and the method does nothing.
			if (arutil.size() > 0)
			{
				colnames = (String[])arutil.toArray(new String[arutil.size()]);
				receivernames = colnames;
			}
		}
		else
		{
			colnames = pColNames;
			if (pReceiverColNames != null)
			{
				receivernames = pReceiverColNames;
			}
			else
			{
				// Without receivers, values are written back into the source columns; explicit
				// receivers must match colnames in length.
				receivernames = colnames;
			}
		}
		
		if (colnames != null && colnames.length > 0)
		{
			Boolean baseReceiverWrite = null;
			
			// Captured before the try so the finally block can restore the original state.
			boolean originReadOnly = pBook.isReadOnly();
			
			try
			{
				// Disable writeback, since it should be only mem
				if (pBook instanceof RemoteDataBook)
				{
					// Writeback is switched off so translated values are kept only in memory and
					// are not sent to the server.
					baseReceiverWrite = ((RemoteDataBook)pBook).isWritebackEnabled();
					((RemoteDataBook)pBook).setWritebackEnabled(false);
				}
				
				// Disable read-only on the book
				if (originReadOnly)
				{
					pBook.setReadOnly(false);
				}
				
				// Read all data to reach all rows
				pBook.fetchAll();
				
				// Remember the selected row so the book can point back to it later
				int iMasterRow = pBook.getSelectedRow();
				
				// Iterate all rows and populate the needed data
				for (int row = 0; row < pBook.getRowCount();row++)
				{
					// getValuesAsString and setValues act on the selected row, so each row has to
					// be selected in turn.
					pBook.setSelectedRow(row);
					
					String[] austausch = pBook.getValuesAsString(colnames);
					for (int colstring = 0;colstring < colnames.length;colstring++)
					{
						austausch[colstring] = translate(austausch[colstring]);
					}
					
					pBook.setValues(receivernames, austausch);
				}
				pBook.saveAllRows();
				
				// And let's reset the old row so things won't break.
				pBook.setSelectedRow(iMasterRow);
			}
			finally
			{
				// Restore writeback on the book
				if (baseReceiverWrite != null && pBook instanceof RemoteDataBook)
				{
					((RemoteDataBook)pBook).setWritebackEnabled(baseReceiverWrite);
				}
				
				// Restore read-only on the book
				if (originReadOnly)
				{
					// This runs in finally, so read-only is restored even if translating or saving
					// fails.
					pBook.setReadOnly(true);
				}
			}
		}
	}

	/**
	 * Adds a task to the wizard.
	 * 
	 * @param pTask the task
	 */
	public void addTask(Task pTask)
	{
		wizard.addTask(pTask);
	}
	
	/**
	 * Adds a post-task to the wizard.
	 * 
	 * @param pTask the post-task
	 */
	public void addPostTask(Task pTask)
	{
		wizard.addPostTask(pTask);
	}
	
	/**
	 * Gets the option panel for displaying option controls on the button panel of the wizard frame.
	 * The panel is created and shown on first access.
	 * 
	 * @return the option panel
	 * @throws Throwable if an error occurs
	 */
	protected UIPanel getOptionPanel() throws Throwable
	{
		// The panel is created lazily; its first access also adds it to the button panel.
		if (optionPanel == null)
		{
			UIFormLayout layout = new UIFormLayout();
			layout.setMargins(0, 0, 0, 0);
			optionPanel = new UIPanel(layout);
			optionPanel.setBackground(null);
			
			setOptionPanelVisible(true);
		}
		
		return optionPanel;
	}
	
	/**
	 * Sets the visiblity of the option panel.
	 * 
	 * @param visible the visiblity indicator
	 * @throws Throwable if an error occurs
	 */
	protected void setOptionPanelVisible(boolean visible) throws Throwable
	{
		if (optionPanel != null)
		{
			// The wizard frame is required here; the panel is only added or removed when its
			// presence differs from the requested state.
			UIPanel buttonPanel = getWizardFrame().getButtonPanel();
			
			if ((buttonPanel.indexOf(optionPanel) >= 0 && visible) ||
				(buttonPanel.indexOf(optionPanel) < 0 && !visible))
			{
				return;
			}
			
			UIFormLayout layout = (UIFormLayout)buttonPanel.getLayout();
			
			if (getWizardFrame().isNavigationVisible())
			{
				IAnchor topAnchor;
				
				if (visible)
				{
					buttonPanel.add(optionPanel, 
							optionPanelFullWidth ? layout.getConstraints(0, 0, -1, 0) : layout.getConstraints(0, 0, 1, 0));
					// With navigation visible, the panel takes the top row and the other buttons
					// are anchored 5 pixels below it.
					topAnchor = layout.createAnchor(layout.getConstraints(optionPanel).getBottomAnchor(), 5);
				}
				else
				{
					buttonPanel.remove(optionPanel);
					// When hidden, the other buttons move back up to the top margin.
					topAnchor = layout.getTopMarginAnchor();
				}
				
				IAnchor bottomAnchor = layout.createAnchor(topAnchor);
				
				int componentCount = buttonPanel.getComponentCount();
				for (int i = 0; i < componentCount; i++)
				{
					IConstraints constraints = layout.getConstraints(buttonPanel.getComponent(i));
					
					// The option panel itself keeps its own constraints; only the other components
					// are re-anchored.
					if (buttonPanel.getComponent(i) != optionPanel)
					{
						constraints.setTopAnchor(topAnchor);
						constraints.setBottomAnchor(bottomAnchor);
					}
				}
			}
			else
			{
				if (visible)
				{
					buttonPanel.add(optionPanel, 
							optionPanelFullWidth ? layout.getLeftAlignedConstraints(0, 0, -1, 0) : layout.getLeftAlignedConstraints(0, 0));
				}
				else
				{
					buttonPanel.remove(optionPanel);
				}
			}
			
			optionPanel.setVisible(visible);
		}
	}

	/**
	 * Sets the discrimination flag whether the option panel should span full width.
	 * 
	 * @param value true to span full width
	 */
	protected void setOptionPanelFullWidth(boolean value)
	{
		optionPanelFullWidth = value;
	}
	
	/**
	 * Gets the discrimination flag whether the option panel spans full width.
	 * 
	 * @return true if the option panel spans full width
	 */
	protected boolean isOptionPanelFullWidth()
	{
		return optionPanelFullWidth;
	}
	
	/**
	 * Does the the forward double click.
	 * 
	 * @param pMouseEvent the mouse event
	 * @throws Throwable if an error occurs
	 */
	public void doForwardDoubleClick(UIMouseEvent pMouseEvent) throws Throwable
	{
		if (pMouseEvent.getClickCount() == 2)
		{
			// Double-clicks act only when the table has a selected row, so a click on empty space
			// does nothing.
			if (((ITable)pMouseEvent.getSource()).getDataBook().getSelectedRow() >= 0)
			{
				getWizardManager().getCurrentWizardFrame().nextWizardPage();
			}
		}
	}

	/**
	 * Does a finish double click.
	 * 
	 * @param pMouseEvent the mouse event
	 * @throws Throwable if an error occurs
	 */
	public void doFinishDoubleClick(UIMouseEvent pMouseEvent) throws Throwable
	{
		if (pMouseEvent.getClickCount() == 2)
		{
			if (((ITable)pMouseEvent.getSource()).getDataBook().getSelectedRow() >= 0)
			{
				getWizardManager().getCurrentWizardFrame().finishWizard();
			}
		}
	}
	
	/**
	 * Gets the wizard page's property related to the given name.
	 * 
	 * @param <T> the desired type of the property value
	 * @param sKey the key of the property
	 * @return the property value or null if the key does not exist
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String sKey)
	{
		return (T)properties.get(sKey);
	}

	/**
	 * Sets a key-value pair as wizard page's property to the specified key.
	 * 
	 * @param sKey the key for the property
	 * @param dValue the value of the key
	 */
	public void setProperty(String sKey, Object dValue)
	{
		properties.put(sKey, dValue);
	}
	
	/**
	 * Gets the names of all registered properties.
	 * 
	 * @return the names of all regisered properties
	 */
	public String[] getPropertyNames()
	{
		// Returns a snapshot array; later property changes do not alter it.
		return properties.keySet().toArray(new String[properties.size()]);
	}
}
