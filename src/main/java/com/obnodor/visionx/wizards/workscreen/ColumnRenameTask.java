/*
 * Updates the components of a designed screen, the data book's column label and its table column
 * view after a column has been renamed or removed, where a null new name means removal. For each
 * named component, `run` looks up the field value in the Java source. Matching editors are rebound
 * or detached, and matching labels are retitled or removed, with each change saved through the
 * designer. The caller reads the outcome from one-element arrays: whether anything changed, and
 * any ModelException that stopped the task.
 */
package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;

import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.control.IEditor;

/**
 * Updates editors, labels and the table column view to a renamed or removed column.
 */
class ColumnRenameTask implements Runnable
{

  final String newName;
  
  final String oldName;
  
  final String[] componentNames;
  
  final SimpleJavaSource source;
  
  final IDataBook dataBook;
  
  final UIDesigner designer;
  
  /**
   * Only element 0 is written, and only ever set to true when an editor or label is changed; it is
   * never reset here, so the caller sees whether anything changed.
   */
  final boolean[] changed;
  
  final String oldLabelText;
  
  final String newLabelText;
  
  /**
   * Element 0 receives the ModelException that aborted the task.
   */
  final ModelException[] errors;
  
  final WorkScreenDataPage page;
  
  ColumnRenameTask(WorkScreenDataPage page, String newName, String oldName, String[] componentNames, SimpleJavaSource source, 
      IDataBook dataBook, UIDesigner designer, boolean[] changed, String oldLabelText, String newLabelText, ModelException[] errors)
  {
    this.page = page;
    this.newName = newName;
    this.oldName = oldName;
    this.componentNames = componentNames;
    this.source = source;
    this.dataBook = dataBook;
    this.designer = designer;
    this.changed = changed;
    this.oldLabelText = oldLabelText;
    this.newLabelText = newLabelText;
    this.errors = errors;
  }

  public void run()
  {
    try
    {
      
      String stringNewName = newName;
      // Names are compared in upper case, so an old name "city" matches an editor bound to "CITY";
      // a null new name stays null and selects removal.
      String stringOldName = oldName.toUpperCase();
      
      if (stringNewName != null)
      {
        stringNewName = stringNewName.toUpperCase();
      }
      
      for (int i = 0; i < componentNames.length; i++)
      {
        
        // Values that are neither editors nor labels fall through both type checks and are left
        // alone.
        Object currentComponent = source.getFieldValue(componentNames[i]);
        
        if (currentComponent instanceof IEditor)
        {
          IEditor editorComponen = (IEditor)currentComponent;
          String columnName = editorComponen.getColumnName();
          
          // Only editors bound to this exact data book instance are touched, matching either the
          // old column itself or the column that page.findLinkedColumn returns for it.
          if (editorComponen.getDataRow() == dataBook && columnName != null && 
              (columnName.equals(stringOldName) || columnName.equals(page.findLinkedColumn(dataBook, stringOldName))))
          {
            IContainer parent = editorComponen.getParent();
            // A component without a parent is skipped and does not set the changed flag.
            if (parent != null)
            {
              if (stringNewName != null)
              {
                editorComponen.setColumnName(stringNewName);
              }
              else
              {
                editorComponen.setDataRow(null);
                parent.remove(editorComponen);
              }

              // A failed save is ignored so the remaining components are still processed, and the
              // change still counts.
              try
              {
                designer.saveComponentChanges(editorComponen);
              }
              catch (Exception ex)
              {
                // ignore
              }
              changed[0] = true;
            }
          }
        }
        
        if (currentComponent instanceof ILabel)
        {
          ILabel labelComp = (ILabel)currentComponent;
          
          // Labels are matched by exact text, not by column binding, so every listed label showing
          // the old text is changed.
          if (oldLabelText.equals(labelComp.getText()))
          {
            IContainer parent = labelComp.getParent();
            if (parent != null)
            {
              if (newLabelText != null)
              {
                labelComp.setText(newLabelText);
              }
              else
              {
                parent.remove(labelComp);
              }
              
              try
              {
                designer.saveComponentChanges(labelComp);
              }
              catch (Exception ex)
              {
                // ignore
              }
              changed[0] = true;
            }
          }
        }
      }
      
      if (stringNewName != null)
      {
        // After a rename, the new column's definition takes the new label text.
        dataBook.getRowDefinition().getColumnDefinition(stringNewName).setLabel(newLabelText);
      }
      
      try
      {
        // Errors while updating the table view are swallowed here and never reach the errors
        // array.
        ColumnView tableColView = dataBook.getRowDefinition().getColumnView(ITableControl.class);

        if (tableColView != null && stringOldName != null)
        {

          String[] oldColNames = tableColView.getColumnNames();
          int oldIndex = ArrayUtil.indexOf(oldColNames, stringOldName);
          if (oldIndex >= 0)
          {
            if (stringNewName != null)
            {
              // The name is replaced in place, keeping its position: view [ID, NAME, CITY] with
              // NAME renamed to FULLNAME becomes [ID, FULLNAME, CITY]; on removal it becomes [ID,
              // CITY].
              oldColNames[oldIndex] = stringNewName;
              tableColView.setColumnNames(oldColNames);
            }
            else
            {
              tableColView.removeColumnName(oldIndex);
            }
          }
        }
      }
      catch (Exception ex)
      {
        //nop
      }
    }
    catch (ModelException e)
    {
      errors[0] = e;
    }
  }
}
