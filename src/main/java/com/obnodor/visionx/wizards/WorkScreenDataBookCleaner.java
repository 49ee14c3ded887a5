/*
 * Removes from a generated work screen source every component bound to one data book, then the
 * labels and empty group panels left behind, and finally its server object and model once nothing
 * else uses it. Source fields are walked twice: the first pass removes editors, tables and trees
 * and collects the label texts of removed editors, and the second pass removes labels with those
 * texts, so the passes must keep this order. A ModelException is not thrown but stored in the
 * caller's array for the caller to inspect after run returns.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;

/**
 * Cleans the data book.
 */
class WorkScreenDataBookCleaner implements Runnable
{	
	/** The java source which was crated by the wizard tasks. */
	final SimpleJavaSource source;
	
	/** The original databook. */
	final IDataBook dataBook;
	
	/** The designer instance. */
	final UIDesigner designer; 
	
	/** The wizard manager. */
	final WizardManager manager; 
	
	/** The holder object for a possible thrown exception. */
	final ModelException[] exceptions;
	
	/**
	 * Instantiates a new work screen data book cleaner.
	 *
	 * @param pSource the source
	 * @param pDataBook the data book
	 * @param pDesigner the designer
	 * @param pManager the manager
	 * @param pExceptions the exceptions
	 */
	WorkScreenDataBookCleaner(SimpleJavaSource pSource, IDataBook pDataBook, UIDesigner pDesigner, WizardManager pManager, ModelException[] pExceptions)
	{
		source = pSource;
		dataBook = pDataBook;
		designer = pDesigner;
		manager = pManager;
		exceptions = pExceptions;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run()
	{
		try
		{
			String[] sFields = source.getFieldNames();
			
			// Label texts of the removed editors, filled by the first pass and read by the label
			// pass.
			List<String> listColumnNameList = new ArrayList<String>();
			
			//delete all Editors, which belongs to them
			for (int i = 0; i < sFields.length; i++)
			{
				Object value = source.getFieldValue(sFields[i]);

				if (value instanceof IComponent)
				{
					IComponent comp = (IComponent)value;
					IContainer parent = null;
					
					if (value instanceof IEditorControl)
					{
						IEditorControl control = (IEditorControl)value;
						
						// Reference comparison: only controls bound to this exact data book
						// instance are removed.
						if (control.getDataRow() == dataBook)
						{
							String columnName = control.getColumnName();
							if (columnName != null)
							{
								try
								{
									String names = dataBook.getRowDefinition().getColumnDefinition(columnName).getLabel();
									
									listColumnNameList.add(names);
								}
								catch (Exception ex)
								{
									// If the column definition cannot be read, the default label
									// derived from the column name is used so a matching label can
									// still be found.
									listColumnNameList.add(ColumnMetaData.getDefaultLabel(columnName));
								}
							}
							
							parent = comp.getParent();
							parent.remove(comp);
							
							// Each removal is recorded with the designer right away, one component
							// at a time.
							designer.saveComponentChangesWithoutBackup(comp);
						}
					}
					else if (value instanceof ITableControl)
					{
						ITableControl control = (ITableControl)value;
						
						if (control.getDataBook() == dataBook)
						{
							parent = comp.getParent();
							parent.remove(comp);
							
							designer.saveComponentChangesWithoutBackup(comp);
						}
					}
					else if (value instanceof ITreeControl)
					{
						ITreeControl control = (ITreeControl)value;
						
						IDataBook[] dbs = control.getDataBooks();
						
						// Identity check, matching how editors and tables are compared above.
						if (ArrayUtil.containsReference(dbs, dataBook))
						{
							dbs = ArrayUtil.remove(dbs, dataBook);
							
							control.setDataBooks(dbs);
							
							// A tree over several data books keeps its other levels: with books
							// [A, dataBook] it becomes [A] and stays; with [dataBook] it becomes
							// empty and is removed.
							if (dbs.length == 0)
							{
								parent = comp.getParent();
								parent.remove(comp);
							}
							
							// Saved even when the tree stays, because its data book list changed.
							designer.saveComponentChangesWithoutBackup(comp);
						}
					}
					
					// parent is only set when a component was removed from it, so the empty group
					// check runs only after a removal.
					if (parent instanceof UIGroupPanel)
					{
						//check for empty groups
						if (parent.getComponentCount() == 0 && 
							!(parent.getParent() instanceof ISplitPanel) &&
							!(parent.getParent() instanceof ITabsetPanel) &&
							!(parent.getParent() instanceof IWorkScreen))
						{
							// An empty group is removed unless it sits directly in a split panel,
							// a tabset or the work screen; only this one level is checked.
							parent.getParent().remove(parent);
							
							designer.saveComponentChangesWithoutBackup(parent);
						}
					}
				}
			}

			//only remove labels of removed editors
			for (int i = 0; i < sFields.length; i++)
			{
				Object value = source.getFieldValue(sFields[i]);
				
				IContainer parent = null;
				
				if (value instanceof ILabel)
				{
					ILabel label = (ILabel)value;
					
					String sText = label.getText();
					
					// Labels are matched by text alone: an editor removed for a column labelled
					// Name removes every label whose text is exactly Name.
					if (listColumnNameList.contains(sText))
					{
						parent = label.getParent();
						parent.remove(label);
						
						designer.saveComponentChangesWithoutBackup(label);
					}				
				}
				
				if (parent instanceof UIGroupPanel)
				{
					//check for empty groups
					if (parent.getComponentCount() == 0 && 
						!(parent.getParent() instanceof ISplitPanel) &&
						!(parent.getParent() instanceof ITabsetPanel) &&
						!(parent.getParent() instanceof IWorkScreen))
					{
						parent.getParent().remove(parent);
						
						designer.saveComponentChangesWithoutBackup(parent);
					}
				}
			}
			
			//Check if remove server object
			if (!WizardUtil.isServerObjectUsed(dataBook, source))
			{
				// Reached only when WizardUtil reports the data book is no longer used in the
				// source.
				designer.doSynchronizeServerModel(dataBook);
				
				//remove from serverObjects list
				IDataBook dataBookServerObjects = manager.getDataBook("serverObjects");
				IDataBook dataBookServerObjectProperties = manager.getDataBook("serverObjectProperties");
				
				dataBookServerObjectProperties.deleteAllRows();
				//save the deleted properties with writeback disabled
				((RemoteDataBook)dataBookServerObjectProperties).setWritebackEnabled(false);
				// Writeback is switched back on right after the save, so later saves on this book
				// behave normally.
				dataBookServerObjectProperties.saveAllRows();				
				((RemoteDataBook)dataBookServerObjectProperties).setWritebackEnabled(true);
				
				// Deletes whichever serverObjects row is currently selected, after its property
				// rows were deleted above.
				dataBookServerObjects.delete();
				dataBookServerObjects.saveSelectedRow();				
			}
			
			// Runs on every path that got this far, whether or not the server object was removed.
			designer.removeModel(dataBook);
		}
		catch (ModelException me)
		{
			// Only the first ModelException is kept; the cleanup stops at that point.
			exceptions[0] = me;
		}			
	}
}
