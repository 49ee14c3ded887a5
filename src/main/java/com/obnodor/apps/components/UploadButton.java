package com.obnodor.apps.components;

import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.apps.util.Var;
import com.obnodor.util.Reflective;

import com.obnodor.rad.application.ApplicationUtil;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.component.UIButton;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.IEditable;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.EventHandler;

/**
 * A button for uploading a file into a data row.
 * 
 *
 * @see		EventHandler
 * @see		IUploadEditorControl
 * @see		IEditable
 */
public class UploadButton extends UIButton implements IUploadEditorControl, IEditable {
    
    /** the selected data row */
    private transient IDataRow rowBinary;
    
    /** the selected data row */
    private transient IDataRow rowFileName;
    
    /** the binary column name */
    private transient String sBinaryColumn;
    
    /** the file name column */
    private transient String sFileNameColumn;
    
    /** whether a new row will be inserted when uploading a file */
    private transient boolean insertOnUpload = false;
    
    /** the event action performed */
    private transient ActionHandler eventActionPerformed = null;

    /**
     * Last file handle passed to doUploadFile; getFileHandle returns it. It stays null until the
     * first upload.
     */
    private transient IFileHandle fhLastUpload;
    
    /**
     * Set only when the factory's class name starts with "Vaadin" and reflective construction
     * succeeds; otherwise it stays null.
     */
    private transient UIComponent compButton;
    
    /**
     * Enabled status requested by the caller. The button's actual enabled state also depends on
     * the row and column checks in cancelEditing.
     */
    private transient boolean enabled = true;
    
    /**
     * Collapses repeated notifyRepaint calls into one deferred cancelEditing. cancelEditing sets
     * it back to true.
     */
    private transient boolean firstNotifyRepaint = true;
    
    /**
     * Creates a new UploadButton for uploading files. This constructor creates an
     * untitled UIUploadButton without an icon.
     */
    public UploadButton() {
        this(null, null);
    }
    
    /**
     * Creates a new UploadButton for uploading files. This constructor creates a
     * UIUploadButton with the specified text and without an icon.
     * 
     * @param pText The button text.
     */
    public UploadButton(String pText) {
        this(pText, null);
    }
    
    /**
     * Creates a new UploadButton for uploading files. This constructor creates an
     * untitled UIUploadButton with the specified icon.
     * 
     * @param pImage The button icon.
     */
    public UploadButton(IImage pImage) {
        this(null, pImage);
    }
        
    /**
     * Creates a new UploadButton for uploading files. This constructor creates a
     * UIUploadButton with the specified text and icon.
     * 
     * @param pText The button text.
     * @param pImage The button icon.
     */
    public UploadButton(String pText, IImage pImage) {
        // With a Vaadin factory, the file arrives through the component's eventFileUploaded, which
        // is routed to doUploadFile. Otherwise the button action opens the launcher's file chooser
        // through doGetFile. If construction fails, the error goes to debug, the constructor
        // continues, and neither listener is set.
        if (UIFactoryManager.getFactory().getClass().getSimpleName().startsWith("Vaadin"))
        {
          try
          {
            compButton = (UIComponent)Reflective.construct("com.obnodor.apps.vaadin.components.UploadButton");
            compButton.setTranslationEnabled(false);
            EventHandler<?> eventFileUploaded = (EventHandler<?>)Reflective.call(compButton, "eventFileUploaded");
            eventFileUploaded.addListener(this, "doUploadFile");
            setUIComponent(compButton);
            // The resource is replaced before setText and setImage below, so text and icon land on
            // the resource actually shown.
            uiResource = (IButton)compButton.getUIResource();
          }
          catch (Throwable th)
          {
            debug(th);
          }
        }
        else
        {
          // non vaadin:
          uiResource.eventAction().setDefaultListener(this, "doGetFile");
        }
        
        // Runs after the resource is chosen, for the reason given above.
        setText(pText);
        setImage(pImage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNotify() {
        super.addNotify();
        
        // Registration with the row happens only while notified. cancelEditing brings the enabled
        // state in line with the row straight away.
        if (rowBinary != null) {
            rowBinary.addControl(this);
            
            cancelEditing();
        }        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNotify() {
        // Unregisters before the parent tears down, mirroring addNotify.
        if (rowBinary != null) {
            rowBinary.removeControl(this);
        }
        
        super.removeNotify();
    }

    /**
     * {@inheritDoc}
     */
    public void notifyRepaint()
    {
      // Only the first call schedules a check. Later calls are dropped until cancelEditing runs
      // and resets the flag.
      if (firstNotifyRepaint)
      {
        // first repaint: setup enabled status
        firstNotifyRepaint = false;

        // enable / disable upload button with invokeLater!:
        invokeLater(this, "cancelEditing");
      }
    }
    
    /**
     * {@inheritDoc}
     */
    public void saveEditing() {
        // nothing to do        
    }
    
    /**
     * {@inheritDoc}
     */
    public void cancelEditing()
    {
      // Reset first, so any later notifyRepaint schedules a fresh check.
      firstNotifyRepaint = true;
      
      boolean uploadEnabled = enabled;
      // With no row or no binary column, the button simply follows the enabled flag.
      if (uploadEnabled && rowBinary != null && sBinaryColumn != null)
      {
        try
        {
          ColumnDefinition columnDef = rowBinary.getRowDefinition().getColumnDefinition(sBinaryColumn);
          
          if (rowBinary instanceof IDataBook)
          {
              IDataBook dataBook = (IDataBook)rowBinary;
              
              // Upload needs update rights, or insertOnUpload together with insert rights, and a
              // writable column. Example: insertOnUpload true, update denied, insert allowed gives
              // enabled.
              uploadEnabled = uploadEnabled && (dataBook.isUpdateAllowed() || insertOnUpload && dataBook.isInsertAllowed()) && !columnDef.isReadOnly();
              if (uploadEnabled && dataBook.getReadOnlyChecker() != null)
              {
                try
                {
                  // The checker's answer replaces the result. If the checker throws, the value
                  // computed above is kept.
                  uploadEnabled = !dataBook.getReadOnlyChecker().isReadOnly(dataBook, dataBook.getDataPage(), dataBook, sBinaryColumn, dataBook.getSelectedRow(), -1);
                }
                catch (Throwable th)
                {
                  // errors of the read only checker are ignored
                }
              }              
          }
          else
          {
              uploadEnabled = uploadEnabled && !columnDef.isReadOnly();
          }
        } 
        catch (ModelException ex)
        {
          // A column that cannot be resolved disables the button.
          uploadEnabled = false;
        }
      }
      
      getUIResource().setEnabled(uploadEnabled);
    }

    /**
     * Gets the data row for uploading binary data.
     * 
     * @return the data row.
     */
    public IDataRow getDataRow() {
        return rowBinary;
    }
    
    /**
     * Sets the data row for the binary column and (if defined) for the file name column.
     * 
     * @param pDataRow the data row.
     * @throws ModelException if modifying the rows is not allowed.
     * @see IDataBook
     */
    public void setDataRow(IDataRow pDataRow) throws ModelException {
        // Controls are only registered while notified. addNotify registers later if the row is set
        // before that.
        if (rowBinary != null && isNotified()) {
            rowBinary.removeControl(this);
        }
        
        rowBinary = pDataRow;

        if (rowBinary != null && isNotified()) {
            rowBinary.addControl(this);

            cancelEditing();
        }        
    }
    
    /**
     * Gets the column name which represents the binary data column.
     * 
     * @return column name representing the column for binary data.
     */
    public String getColumnName() {
        return sBinaryColumn;
    }

    /**
     * Sets the column name which represents the binary data column.
     * 
     * @param pColumnName column name representing the column for binary data.
     * @throws ModelException if modifying the columnname is not allowed.
     * @see IDataBook
     */
    public void setColumnName(String pColumnName) throws ModelException {
        // Does not recheck the enabled state; the new column takes effect on the next
        // cancelEditing.
        sBinaryColumn = pColumnName;
    }

    /**
     * Gets the data row for file name information.
     * 
     * @return the data row.
     */
    public IDataRow getFileNameDataRow() {
        return rowFileName;
    }
    
    /**
     * Sets the data row for file name information.
     * 
     * @param pDataRow the data row.
     * @throws ModelException if modifying the rows is not allowed.
     * @see IDataBook
     */
    public void setFileNameDataRow(IDataRow pDataRow) throws ModelException {
        rowFileName = pDataRow;
    }
    
    /**
     * Gets the column name which represents the column of file name.
     * 
     * @return the column name representing the file name column.
     */
    public String getFileNameColumnName() {
        return sFileNameColumn;
    }

    /**
     * Sets the column name which represents the column of file name.
     * 
     * @param pColumnName column name representing the column of file name.
     * @throws ModelException if modifying the columnname is not allowed.
     * @see IDataBook
     */
    public void setFileNameColumnName(String pColumnName) throws ModelException {
        sFileNameColumn = pColumnName;
    }
    
    /**
     * Returns the enabled status.
     * 
     * @return true if upload is enabled.
     */
    public boolean isEnabled()
    {
      return enabled;
    }

    /**
     * Sets the enabled status.
     * 
     * @param pEnabled true to enable file upload editor.
     */
    public void setEnabled(boolean pEnabled)
    {
      enabled = pEnabled;
      
      notifyRepaint();
    }

    /**
     * Returns true if this control represents an enabled status.
     * 
     * @return <code>isEnabled</code>.
     */
    public boolean isEditable()
    {
      return isEnabled();
    }

    /**
     * Sets the enabled status.
     * 
     * @param pEnabled true to enable file upload editor.
     */
    public void setEditable(boolean pEnabled)
    {
      setEnabled(pEnabled);
    }

    /**
     * @see UIComponent#eventAction()
     */
    public ActionHandler eventAction()
    {
      if (eventActionPerformed == null)
      {
        eventActionPerformed = new ActionHandler();
      }
      
      return eventActionPerformed;
    }

    /**
     * Gets the insertOnUpload flag.
     * 
     * @return true if upload will insert new row.
     */
    public boolean isInsertOnUpload()
    {
      return insertOnUpload;
    }

    /**
     * Sets the insertOnUpload flag.
     * 
     * @param pInsertOnUpload true if upload should insert a new row.
     */
    public void setInsertOnUpload(boolean pInsertOnUpload)
    {
      insertOnUpload = pInsertOnUpload;
    }
    
    /**
    * Fires the upload file chooser.
    * 
    * @throws Throwable if the file chooser can not be opened.
    */
    public void doGetFile() throws Throwable
    {
      ((UILauncher)ApplicationUtil.getLauncher(this)).getFileHandle(this, "doUploadFile");       
    }

    /**
     * Gets called with the uploaded file.
     *
     * @param pSource      the uploaded file, either an IFileHandle or an object which provides <code>getFileHandle()</code>.
     * @throws Throwable if upload object can not handle file chooser results
     */
    public void doUploadFile(Object pSource) throws Throwable
    {
      IFileHandle fhandle;
      // The source is either a handle itself or an object whose getFileHandle is called
      // reflectively. Checked exceptions are wrapped in RuntimeException; runtime exceptions pass
      // through unchanged.
      if (pSource instanceof IFileHandle)
      {
        fhandle = (IFileHandle)pSource;
      }
      else
      {
        try
        {
          fhandle = (IFileHandle)Reflective.call(pSource, "getFileHandle");
        }
        catch (Throwable th)
        {
          if (th instanceof RuntimeException)
          {
            throw (RuntimeException)th;
          }
          
          throw new RuntimeException(th); 
        }
      }

      // Stored before writing, so getFileHandle returns it even if the write below fails.
      fhLastUpload = fhandle;
      
      Var vName = null;
      Var vData = null;
      
      // Each column falls back to the other row. The file name goes to rowFileName, or to
      // rowBinary if that is null. A Var stays null when its column name is null or both rows are
      // null.
      if (sFileNameColumn != null && (rowFileName != null || rowBinary != null))
      {
        vName = new Var(rowFileName != null ? rowFileName : rowBinary, sFileNameColumn);
      }
      
      if (sBinaryColumn != null && (rowBinary != null || rowFileName != null))
      {
        vData = new Var(rowBinary != null ? rowBinary : rowFileName, sBinaryColumn);
      }
      
      // The insert comes before the values are set, so they land in the new row. Only rowBinary is
      // inserted into, and only when it is a data book.
      if (insertOnUpload && rowBinary instanceof IDataBook)
      {
        ((IDataBook)rowBinary).insert(false);
      }
      
      DataBookUtil.set(vName, vData, fhandle);
      
      if (eventActionPerformed != null)
      {
        // Fired only if a listener source was requested via eventAction, and only after the values
        // have been written.
        eventActionPerformed.dispatchEvent(new Object[] {new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, getActionCommand()) });
      }
    }

    /**
     * @see com.obnodor.apps.components.IUploadEditorControl#getFileHandle()
     */
    public IFileHandle getFileHandle()
    {
      return fhLastUpload;
    }
}	// UploadButton
