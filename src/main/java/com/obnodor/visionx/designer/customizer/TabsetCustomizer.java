package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.util.List;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Customizer for a tabset panel: each tab is mirrored by one row of tabBook, and a deleted row
 * stays in the book marked as deleting until saved, so table row indexes and panel tab indexes
 * differ by the number of deleting rows in front of them.
 */
public class TabsetCustomizer extends AbstractCustomizer
{
	/** the left align image. */
	public static final String TAB_ALIGN_LEFT = "/com/obnodor/visionx/designer/images/tab_left.png";
	
	/** the right align image. */
	public static final String TAB_ALIGN_RIGHT = "/com/obnodor/visionx/designer/images/tab_right.png";
	
	/** the top align image. */
	public static final String TAB_ALIGN_TOP = "/com/obnodor/visionx/designer/images/tab_top.png";
	
	/** the bottom align image. */
	public static final String TAB_ALIGN_BOTTOM = "/com/obnodor/visionx/designer/images/tab_bottom.png";
	
	/** the datasource holding the tablabels. */
	private MemDataBook tabBook = new MemDataBook();
	
	/** the layout. */
	private UIFormLayout mainLayout = new UIFormLayout();
	
	/** the table which contains the label-texts. */
	private UITable tabTable = new UITable();
	
	/** moves the selected column left. */
	private UIButton moveLeftButton = new UIButton();
	
	/** moves the selected column right. */
	private UIButton moveRightButton = new UIButton();
	
	/** opens a little editor to edit label-text. */
	private UIButton editButton = new UIButton();
	
	/** marks the selected row for deletion. */
	private UIButton deleteButton = new UIButton();
	
	/** unmarks the selected row for deletion. */
	private UIButton resetButton = new UIButton();
	
	/** align left button. */
	private UIToggleButton alignLeftButton = new UIToggleButton();
	
	/** align right button. */
	private UIToggleButton alignRightButton = new UIToggleButton();
	
	/** align top button. */
	private UIToggleButton alignTopButton = new UIToggleButton();
	
	/** align bottom button. */
	private UIToggleButton alignBottomButton = new UIToggleButton();
	
	/** the action group containing the alignment buttons. */
	private ActionGroup alignGroup = new ActionGroup();
	
	/** holds the titles, images and components of the tabs when customizing starts. */
	private List<ComponentHolder> savedTabs = new ArrayUtil();
	
    /** last component alignment. */
    private int savedTabPlacement;
    
	/** stores the sheet which were deleted while editing. */
	private List<IComponent> removedTabSheets;
	
	/**
	 * Creates a new instance of <code>TabsetCustomizer</code>.
	 * 
	 * @param pWizardManager the reference to the WizardManager
	 */
	public TabsetCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
	
		try
		{
			initDataBook();
			
			tabTable.setDataBook(tabBook);
			tabTable.setTableHeaderVisible(false);
			tabTable.setShowVerticalLines(false);
			// The table height is capped at 140 so a tabset with many tabs scrolls instead of
			// pushing the alignment buttons down.
			tabTable.setMaximumSize(Integer.MAX_VALUE, 140);
			
			moveLeftButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_up.png"));
			moveLeftButton.setMargins(0, 0, 0, 0);
			moveLeftButton.setBackground(null);
			moveLeftButton.setFocusable(false);
			moveLeftButton.setBorderOnMouseEntered(true);
			moveLeftButton.eventAction().addListener(this, "doMoveLeft");
			// The table is set as the event source so doMoveLeft and doMoveRight can cast
			// getSource() to UITable.
			moveLeftButton.setEventSource(tabTable);
			moveLeftButton.setToolTipText("Move left");
			
			moveRightButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_down.png"));
			moveRightButton.setMargins(0, 0, 0, 0);
			moveRightButton.setBackground(null);
			moveRightButton.setFocusable(false);
			moveRightButton.setBorderOnMouseEntered(true);
			moveRightButton.eventAction().addListener(this, "doMoveRight");
			moveRightButton.setEventSource(tabTable);
			moveRightButton.setToolTipText("Move right");
			
			editButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/edit.png"));
			editButton.setMargins(0, 0, 0, 0);
			editButton.setBackground(null);
			editButton.setFocusable(false);
			editButton.setBorderOnMouseEntered(true);
			editButton.eventAction().addListener(this, "doStartEditingColumn");
			editButton.setToolTipText("Edit");
			
			deleteButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/delete.png"));
			deleteButton.setMargins(0, 0, 0, 0);
			deleteButton.setBackground(null);
			deleteButton.setFocusable(false);
			deleteButton.setBorderOnMouseEntered(true);
			deleteButton.eventAction().addListener(this, "doDeleteTab");
			deleteButton.setToolTipText("Remove");
			
			resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/reset.png"));
			resetButton.setMargins(0, 0, 0, 0);
			resetButton.setBackground(null);
			resetButton.setFocusable(false);
			resetButton.setBorderOnMouseEntered(true);
			resetButton.eventAction().addListener(this, "doUnDeleteTab");
			resetButton.setVisible(false);
			resetButton.setToolTipText("Reset");
			
			UIFormLayout panelLayout = new UIFormLayout();
			panelLayout.setMargins(0, 0, 0, 0);
			panelLayout.setVerticalGap(0);
			panelLayout.setHorizontalGap(2);
			
			UIPanel panel = new UIPanel(panelLayout);
			panel.setBackground(null);
			panel.add(tabTable, panelLayout.getConstraints(0, 0, -2, -1));
			panel.add(moveLeftButton, panelLayout.getConstraints(-1, 0));
			panel.add(moveRightButton, panelLayout.getConstraints(-1, 1));
			panel.add(editButton, panelLayout.getConstraints(-1, 2));
			panel.add(deleteButton, panelLayout.getConstraints(-1, 3));
			// The reset button shares the delete button's cell; doSelectionChanged keeps exactly
			// one of the two visible.
			panel.add(resetButton, panelLayout.getConstraints(-1, 3));
			
	        configureButton(alignLeftButton, "Left", TAB_ALIGN_LEFT);
	        configureButton(alignRightButton, "Right", TAB_ALIGN_RIGHT);
	        configureButton(alignTopButton, "Top", TAB_ALIGN_TOP);
	        configureButton(alignBottomButton, "Bottom", TAB_ALIGN_BOTTOM);
			
			// The order top, left, bottom, right matters: doAlignComponent uses group index + 1 as
			// the tab placement, and updateCustomizer selects placement - 1.
			alignGroup.addButtons(new IToggleActionComponent[] {alignTopButton, alignLeftButton, 
					alignBottomButton, alignRightButton});
			alignGroup.eventAction().addListener(this, "doAlignComponent");
			
			UIFlowLayout alignPanelLayout = new UIFlowLayout();
			alignPanelLayout.setMargins(0, 0, 0, 0);
			
			UIPanel alignPanel = new UIPanel();
			alignPanel.setBackground(null);
			alignPanel.setLayout(alignPanelLayout);
			alignPanel.add(alignTopButton);
			alignPanel.add(alignLeftButton);
			alignPanel.add(alignBottomButton);
			alignPanel.add(alignRightButton);
			
			setLayout(mainLayout);
			setBackground(null);
		
			mainLayout.setMargins(0, 0, 0, 0);
			add(panel, mainLayout.getConstraints(0, 0, -1, 0));
			add(alignPanel, mainLayout.getConstraints(0, 1, -1, 1));
			
		}
		catch (ModelException modelException)
		{
			error(modelException);
		}
	}
	
	/**
	 * Restores the component to the original state and ignores the changes.
	 */
	protected void restoreComponent()
	{
		// Rebuilds the panel from the tabs saved when customizing started, so moves, renames and
		// deletions made since are dropped.
		ITabsetPanel tabpanel = (ITabsetPanel)getComponent();
		tabpanel.removeAll();
		
		int tabIndex = 0;
		int count = savedTabs.size();
		
		for (int i = 0; i < count; i++)
		{
		    ComponentHolder holder = savedTabs.get(i);
			tabpanel.add(holder.component, holder.title);
			// Tabs are appended in order, so the running tabIndex is the index of the tab just
			// added.
			tabpanel.setIconAt(tabIndex++, holder.image);
		}
		
		tabpanel.setTabPlacement(savedTabPlacement);
		
		savedTabs.clear();
	}
	
	/**
	 * Notifies the <code>Customizer</code> to update its model and setup 
	 * the <code>IComponent</code> to manipulate.
	 * 
	 * @param pStore <code>true</code> if the opening (not the changes) of a 
	 * <code>Customizer</code> has to be stored; <code>false</code> otherwise
	 */
	protected void updateCustomizer(boolean pStore)
	{
	    if (pStore)
	    {
	        // Only a store request reloads the table from the panel; other calls leave the working
	        // state as it is.
	        ITabsetPanel tabpanel = (ITabsetPanel)getComponent();
	        
	        // Disable for multiple selection row and values changed event.
	        tabBook.eventValuesChanged().setDispatchEventsEnabled(false);
	        // Dispatch is off while the book is refilled so inserts and selection changes do not
	        // call back into doUpdateTitle, doSelectionChanged or doDeleteTabSheet and alter the
	        // panel.
	        tabBook.eventAfterRowSelected().setDispatchEventsEnabled(false);
	        tabBook.eventAfterDeleting().setDispatchEventsEnabled(false);
	        alignGroup.eventAction().setDispatchEventsEnabled(false);
	        
	        tabBook.setInsertEnabled(true);
	        
	        try
	        {
	            removedTabSheets = null;
	            savedTabs.clear();
	            
	            // Clears rows from any earlier session before reading the panel again.
	            tabBook.deleteAllRows();
                
	            int idx = 0;
	            int cnt = tabpanel.getComponentCount();
	            
	            for (; idx < cnt; idx++)
	            {
	                ComponentHolder holder = new ComponentHolder();
	                holder.title = tabpanel.getTextAt(idx);
	                holder.component = tabpanel.getComponent(idx);
	                holder.image = tabpanel.getIconAt(idx);
	                
	                tabBook.insert(false);
	                // Rows are keyed by the holder's uuid, which doUnDeleteTab and
	                // doDeleteTabSheet later use to find the saved tab for a row.
	                tabBook.setValues(new String[] {"ID", "TITLE"}, 
	                		          new Object[] {holder.uuid, holder.title});
	                
	                savedTabs.add(holder);
	            }
	            
	            // Saving makes the loaded rows the unchanged state, so later deletes only mark
	            // rows as deleting.
	            tabBook.saveAllRows();
	            tabBook.setSelectedRow(tabpanel.getSelectedIndex());
	            
                doSelectionChanged();
                
                savedTabPlacement = tabpanel.getTabPlacement();
                // Tab placement values start at 1, group indexes at 0: placement 1 selects group
                // index 0.
                alignGroup.setSelectedIndex(savedTabPlacement - 1);
	        }
	        catch (ModelException e)
	        {
	            error(e);
	        }
	        finally
	        {
                // Enable for multiple selection row and values changed event.
    	        tabBook.setInsertEnabled(false);
    	        tabBook.eventValuesChanged().setDispatchEventsEnabled(true);
    	        tabBook.eventAfterRowSelected().setDispatchEventsEnabled(true);
    	        tabBook.eventAfterDeleting().setDispatchEventsEnabled(true);
    	        alignGroup.eventAction().setDispatchEventsEnabled(true);
	        }
	    }
	}
	
	/**
	 * Saves the changes of the removed tab sheets and clears all saved components.
	 */
	public void finishCustomizing()
	{
	    // If a component was deleted, then delete it now.
	    
	    if (removedTabSheets != null)
	    {
	        // Sheets removed during customizing are only committed here, when customizing
	        // finishes.
	        for (int i = 0, size = removedTabSheets.size(); i < size; i++)
	        {
    	        getWizardManager().getDesigner().saveComponentChangesWithoutBackup(removedTabSheets.get(i));
	        }
	    }
	    
	    // Clear all saved components.
	    
	    if (savedTabs != null)
	    {
	        for (ComponentHolder holder : savedTabs)
	        {
	            // Drops the references to the tab components before clearing the list.
	            holder.component = null;
	        }
	        savedTabs.clear();
	    }
	    
	    super.finishCustomizing();
	}
	
    /**
     * Configures alignment UIButtons.
     * 
     * @param pButton button to be configured
     * @param pText the text
     * @param pImage the image url
     */
    protected void configureButton(IButton pButton, String pText, String pImage)
    {
        pButton.setBorderOnMouseEntered(true);
        pButton.setToolTipText(pText);
        pButton.setMargins(new UIInsets(2, 2, 2, 2));
        pButton.setImage(UIImage.getImage(pImage));
        pButton.setFocusable(false);
        
        pButton.eventAction().addListener(this, "doAlignComponent");
    }	
	
	/**
	 * Creates the <code>Databook</code> which holds the tab-label-data.
	 * 
	 * @throws ModelException If an error occurred
	 */
	private void initDataBook() throws ModelException
	{
	    tabBook = createTabBook("tablabels");
		tabBook.eventAfterRowSelected().addListener(this, "doSelectionChanged");
		tabBook.eventValuesChanged().addListener(this, "doUpdateTitle");
		
		tabBook.eventAfterDeleting().addListener(this, "doDeleteTabSheet");
		// With DATASOURCE isolation deletes stay marked as deleting until an explicit save, which
		// is what lets the reset button restore them.
		tabBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
	}
	
    /**
     * Creates the <code>Databook</code> which holds the tab labels.
     * @param pName The name of the databook
     * @return A <code>MemDataBook</code> instance
     * @throws ModelException if an error occurred
     */
    private MemDataBook createTabBook(String pName) throws ModelException
    {
        RowDefinition rowDef = new RowDefinition();
        
        rowDef.addColumnDefinition(new ColumnDefinition("ID"));
        rowDef.addColumnDefinition(new ColumnDefinition("TITLE"));
        
        MemDataBook book = new MemDataBook(rowDef);
        book.setName(pName);
        book.open();

        return book;
    }
	
	/**
	 * Moves the currently selected row one position, skipping rows marked for deletion. 
	 * 
	 * @param pTable the table which contains the selected row
	 * @param pMoveRight <code>true</code> if the row should be swapped with the right neighbor,
	 *                   <code>false</code> if it should be swapped with the left neighbor
	 * @throws ModelException If this change is not possible
	 */
	private void moveTab(UITable pTable, boolean pMoveRight) throws ModelException
	{
		// A move is done as delete plus reinsert of the same values next to the neighbour; events
		// are muted so the temporary delete does not remove the tab sheet from the panel.
		IDataBook book = pTable.getDataBook();
		book.eventValuesChanged().setDispatchEventsEnabled(false);
		book.eventAfterDeleting().setDispatchEventsEnabled(false);
		book.setInsertEnabled(true);
		
		try
		{
			int selPos = book.getSelectedRow();
			// Taken before the delete, because the panel index is based on the deleting rows in
			// front of the original row.
			int visiblePosition = getSelectedVisibleIndex();
			Object[] oData = book.getValues(null);
			book.delete();
			book.saveSelectedRow();
			
			if (pMoveRight)
			{
				// After the removal the former right neighbour sits at selPos; inserting after it
				// moves the row one place right.
				book.setSelectedRow(selPos);
				
				// Ignore delete rows.
				
				int rowCount = book.getRowCount();
				
				// Deleting neighbours are stepped over, so a move always jumps past hidden rows to
				// the next visible row.
				for (int i = selPos; i < rowCount - 1; i++)
				{
				    if (book.getDataRow(i).isDeleting())
				    {
				        book.setSelectedRow(i + 1);
				    }
				    else
				    {
				        i = rowCount;       // Stop.
				    }
				}
			}
			else
			{
				book.setSelectedRow(selPos - 1);
				
				// Ignore delete rows.
				
				for (int i = selPos - 1; i > 0; i--)
				{
                    // The loop stops at index 1 and never checks row 0; row 0 is only reached by
                    // stepping over a deleting row 1.
                    if (book.getDataRow(i).isDeleting())
                    {
                        book.setSelectedRow(i - 1);
                    }
                    else
                    {
                        i = -1;     // Stop.
                    }
				}
			}
			
			// insert(true) puts the row before the selected one (move left), insert(false) after
			// it (move right).
			book.insert(!pMoveRight);
			book.setValues(null, oData);
			book.saveSelectedRow();
			
			if (pMoveRight)
			{
				// The panel holds only visible tabs, so it moves by exactly one position whatever
				// number of deleting rows was skipped.
				swapTabSheet(visiblePosition, 1);
			}
			else
			{
				swapTabSheet(visiblePosition, -1);
			}
		}
		finally
		{
			book.eventValuesChanged().setDispatchEventsEnabled(true);
			book.eventAfterDeleting().setDispatchEventsEnabled(true);
			book.setInsertEnabled(false);
		}
		
		notifyComponentChanged();
	}
	
	/**
	 * When a column was swapped, the label titles and its components needs to be
	 * swapped too.
	 * 
	 * @param pSelectedIndex The current selected index
	 * @param pSwapToIndexDifference A int that describes whether to swap left (-1) or right (1)
	 * @throws ModelException If this change is not possible
	 */
	private void swapTabSheet(int pSelectedIndex, int pSwapToIndexDifference) throws ModelException
	{
		ITabsetPanel tabpanel = (ITabsetPanel)getComponent();
		IComponent oldTab = tabpanel.getComponent(pSelectedIndex);
		String oldTitle = tabpanel.getTextAt(pSelectedIndex);
		IImage oldImage = tabpanel.getIconAt(pSelectedIndex);
		
		tabpanel.remove(oldTab);
		// After the removal, inserting at index + difference places the tab one slot further: tab
		// 2 moved right is removed and added back at index 3.
		tabpanel.add(oldTab, oldTitle, pSelectedIndex + pSwapToIndexDifference);
		tabpanel.setIconAt(pSelectedIndex + pSwapToIndexDifference, oldImage);
		tabpanel.setSelectedIndex(pSelectedIndex + pSwapToIndexDifference);
		
		doSelectionChanged();
	}
	
	/**
	 * Moves the selected tab to the right.
	 */
	public void doMoveRight(UIActionEvent pUIActionEvent) throws ModelException
	{
		UITable tbl = (UITable)pUIActionEvent.getSource();
		moveTab(tbl, true);
	}
	
	/**
	 * Moves the selected tab to the left.
	 */
	public void doMoveLeft(UIActionEvent pUIActionEvent) throws ModelException
	{
        UITable tbl = (UITable)pUIActionEvent.getSource();
		moveTab(tbl, false);
	}
	
	/**
	 * Performs a button action.
	 */
	public void doStartEditingColumn()
	{
	    tabTable.startEditing();
	}

	/**
	 * Performs a button action.
	 */
    public void doDeleteTab() throws ModelException
    {
        // Mark this row for deletion. 
        
        tabBook.delete();
        
        // With DATA_ROW isolation the delete is committed at once; with DATASOURCE it stays marked
        // and only the buttons change.
        if (tabBook.getWritebackIsolationLevel() == IDataBook.WriteBackIsolationLevel.DATA_ROW)
        {
            // Write it back instantly.
            
            tabBook.saveAllRows();
        }
        else
        {
            doSelectionChanged();
        }
    }

    /**
     * Performs a action.
     */
    public void doUnDeleteTab() throws ModelException
    {
        // Reset the delete mark.
        
        tabBook.restoreSelectedRow();
        
        // Finds the saved tab for the restored row by its uuid so the sheet can be returned to the
        // panel.
        String uuid = tabBook.getValueAsString("ID"); 
        ComponentHolder holder;
        int cnt = savedTabs.size();
        
        for (int i = 0; i < cnt; i++)
        {
            holder = savedTabs.get(i);
            
            if (uuid.equals(holder.uuid))
            {
                ITabsetPanel tabpanel = (ITabsetPanel)getComponent();
                IComponent tabSheet = holder.component;
                
                if (tabSheet != null)
                {
                    int selPos = tabBook.getSelectedRow();
                    
                    // This counts the restored row itself unless it is still deleting; selPos
                    // becomes the panel index in front of which the sheet is re-added.
                    for (int j = selPos; j >= 0; j--)
                    {
                        if (tabBook.getDataRow(j).isDeleting())
                        {
                            selPos--;
                        }
                    }
                    
                    tabpanel.add(tabSheet, holder.title, selPos);
                    tabpanel.setIconAt(selPos, holder.image);
                    tabpanel.setSelectedIndex(selPos);
                    // The sheet is taken off the pending list so finishCustomizing does not commit
                    // its removal.
                    removedTabSheets.remove(tabSheet);
                }
                
                i = cnt;    // Stop.
            }
        }

        notifyComponentChanged();
        doSelectionChanged();
    }
	
	/**
	 * Updates the enabled state of the move buttons.
	 * If a row is marked for deletion, the delete button
	 * changes to reset-button.
	 * 
	 * @throws ModelException If a error occurrs
	 */
	public void doSelectionChanged() throws ModelException
	{
        // A selected deleting row can only be reset, so every other action is disabled.
        if (tabBook.isDeleting())
        {
            // Update gui to deletion mode.
            
            moveLeftButton.setEnabled(false);
            moveRightButton.setEnabled(false);
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);

            deleteButton.setVisible(false);
            resetButton.setVisible(true);
        }
        else
        {
    		int selPos = tabBook.getSelectedRow();
    		
            // Search min and max (ignore deleting).
            int start = -1;
            int end = -1;
            
            // start and end are the first and last non-deleting rows; moves are only allowed
            // between them.
            for (int i = 0, cnt = tabBook.getRowCount(); i < cnt; i++)
            {
                // Is the row marked for deletion; ignore it.
                
                if (!tabBook.getDataRow(i).isDeleting())
                {
                    if (start < 0)
                    {
                        start = i;
                    }
                    end = i;
                }
            }
    
    		// No row is selected when selPos is -1, for example after the last visible tab was
    		// deleted.
    		boolean b = (selPos >= 0);
    		
    		moveLeftButton.setEnabled(b && (selPos > start));
    		moveRightButton.setEnabled(b && (selPos < end));
    		editButton.setEnabled(b);
    		deleteButton.setEnabled(b);
    
            deleteButton.setVisible(true);
            resetButton.setVisible(false);
    		
    		if (b)
    		{
    			// Count delete rows to calculate panel index.
    			
                for (int i = selPos; i >= 0; i--)
                {
                    if (tabBook.getDataRow(i).isDeleting())
                    {
                        selPos--;
                    }
                }
                
    			ITabsetPanel tabpanel = (ITabsetPanel)getComponent();
    			tabpanel.setSelectedIndex(selPos);
    		}
        }
	}
	
	/**
	 * Updates the actual opend page.
	 * @throws ModelException If a error occurrs
	 */
	public void doUpdateTitle() throws ModelException
	{
		ITabsetPanel tabpanel = (ITabsetPanel)getComponent();
		
		// Renames the panel tab at the visible index, not the table row index.
		tabpanel.setTextAt(getSelectedVisibleIndex(),
				tabBook.getValueAsString("TITLE"));
		
		notifyComponentChanged();
	}
	
	/**
	 * Deletes the current selected tabsheet from tabpanel if a dataRow was deleted.
	 * @throws ModelException If a error occurrs
	 */
	public void doDeleteTabSheet() throws ModelException
	{
		// Created lazily; updateCustomizer sets it back to null when a session starts.
		if (removedTabSheets == null)
		{
			removedTabSheets = new ArrayUtil();
		}
		
		ITabsetPanel tabpanel = (ITabsetPanel)getComponent();
		
		int selIndex = getSelectedVisibleIndex();
		IComponent removed = tabpanel.getComponent(selIndex);
		
		tabpanel.remove(removed);
		
		// After the removal the panel selects another tab; the table selection follows it by uuid
		// so both stay in step.
		if (tabpanel.getComponentCount() > 0 && tabpanel.getSelectedIndex() >= 0)
		{
			IComponent comp = tabpanel.getComponent(tabpanel.getSelectedIndex());
			
			ComponentHolder holder;
            int cnt = savedTabs.size();
            
            for (int i = 0; i < cnt; i++)
            {
                holder = savedTabs.get(i);
                
                if (holder.component == comp)
                {
                    // Selecting the row here runs doSelectionChanged, which sets the panel
                    // selection back from the row.
                    tabBook.setSelectedRow(tabBook.searchNext(new Equals("ID", holder.uuid)));
                    i = cnt;        // Stop.
                }
            }
		}
		else
		{
			tabBook.setSelectedRow(-1);
		}
		
		removedTabSheets.add(removed);
		
		notifyComponentChanged();
	}
	
    /**
     * Sets the tab placement depending on the selected alignment button.
     */
    public void doAlignComponent(UIActionEvent pEvent)
    {
        try
        {
            ITabsetPanel tabpanel = (ITabsetPanel)getComponent();
            
            // Group index 0..3 is turned into placement 1..4; exceptions, such as no selected
            // button giving placement 0, are ignored.
            tabpanel.setTabPlacement(alignGroup.getSelectedIndex() + 1);
            
            notifyComponentChanged();
        }
        catch (Exception e)
        {
        	// Ignore.
        }
    }	
	
	/**
	 * Searches for the visible index.
	 * Because the selected index counts the deleted row too.
	 * 
	 * @return Returns the visible index
	 * @throws ModelException If a error occurrs
	 */
	private int getSelectedVisibleIndex() throws ModelException
	{
		// Example: rows 0..3 where row 1 is deleting and row 3 is selected gives visible index 2.
		int selPos = tabBook.getSelectedRow();
		
        // Count delete rows to calculate panel index.
        
        for (int i = selPos - 1; i >= 0; i--)
        {
            if (tabBook.getDataRow(i).isDeleting())
            {
                selPos--;
            }
        }
		
		return selPos;
	}
}
