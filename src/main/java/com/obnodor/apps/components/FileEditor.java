/*
 * Edits a binary column as a file: a read-only text field shows the stored file name, and upload,
 * download and clear buttons change the content. Upload asks the launcher found among the parents
 * for a file, and the launcher hands it back through receiveFileHandle, which stores the bytes in
 * the bound column and the name in an optional file name column on its own row. An inner
 * StateControl registered on the bound row forwards every row repaint to notifyRepaint, which
 * refreshes the name and enables the buttons according to the binding and content.
 */
package com.obnodor.apps.components;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.application.ILauncher;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>FileEditor</code> edits a binary column as file: it shows the file name, uploads a file
 * into the column (and its name into the file name column), downloads and clears it. The editor
 * itself is bound to the binary column; the file name and the buttons are placed next to it.
 */
public class FileEditor extends UIEditor implements IUploadEditorControl, IFileHandleReceiver
{
	/** The data row of the file name column. */
	private transient IDataRow fileNameDataRow;

	/** The file name column. */
	private String fileNameColumnName;

	/** Whether a new row is inserted for every upload. */
	private boolean insertOnUpload = false;

	/** The control that shows the file name when the data row changes. */
	private transient StateControl stateControl = new StateControl();

	/** The last uploaded file. */
	private transient IFileHandle lastUpload;

	/** The file name. */
	private transient UITextField<?> tfFileName = new UITextField();

	/** The upload button. */
	private transient UIButton butUpload = new UIButton();

	/** The download button. */
	private transient UIButton butDownload = new UIButton();

	/** The clear button. */
	private transient UIButton butClear = new UIButton();

	/**
	 * Creates a new instance of <code>FileEditor</code>.
	 */
	public FileEditor()
	{
		super();

		// The name field is display only; names change only through upload or clear.
		tfFileName.setEditable(false);

		butUpload.setImage(UIImage.getImage("UPLOAD_SMALL"));
		butUpload.setToolTipText("Upload");
		butUpload.eventAction().addListener(this, "doUpload");
		butDownload.setImage(UIImage.getImage("DOWNLOAD_SMALL"));
		butDownload.setToolTipText("Download");
		butDownload.eventAction().addListener(this, "doDownload");
		butClear.setImage(UIImage.getImage("REMOVE_SMALL"));
		butClear.setToolTipText("Clear");
		butClear.eventAction().addListener(this, "doClear");

		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);

		// the editor of the binary column is not shown: the file name stands for the content
		UIPanel panMain = new UIPanel(layout);
		// The name field takes the width up to the three buttons, which are anchored to the last
		// three columns.
		panMain.add(tfFileName, layout.getConstraints(0, 0, -4, 0));
		panMain.add(butUpload, layout.getConstraints(-3, 0));
		panMain.add(butDownload, layout.getConstraints(-2, 0));
		panMain.add(butClear, layout.getConstraints(-1, 0));

		setUIComponent(panMain);
	}

	/**
	 * Gets the data row that holds the file name.
	 *
	 * @return the file name data row or the data row of the binary column
	 */
	private IDataRow getNameRow()
	{
		// Without a separate file name row, the name column is read from and written to the binary
		// column's own row.
		return fileNameDataRow != null ? fileNameDataRow : getDataRow();
	}

	/**
	 * Opens the file chooser of the launcher to upload a file.
	 *
	 * @throws Throwable if the file chooser can't be opened
	 */
	public void doUpload() throws Throwable
	{
		ILauncher launcher = findLauncher();

		if (launcher != null)
		{
			// This editor is passed as receiver, so the chosen file comes back through
			// receiveFileHandle; without a launcher among the parents the click does nothing.
			launcher.getFileHandle(this, null);
		}
	}

	/**
	 * Stores the uploaded file: the content in the binary column, the name in the file name column.
	 *
	 * @param pFileHandle the uploaded file
	 * @throws Throwable if the file can't be stored
	 */
	public void receiveFileHandle(IFileHandle pFileHandle) throws Throwable
	{
		// Kept before storing, so getFileHandle returns this file even if storing it fails.
		lastUpload = pFileHandle;

		// With insert on upload, a new row is inserted first so every file lands in its own row of
		// the book.
		if (insertOnUpload && getDataRow() instanceof IDataBook)
		{
			((IDataBook)getDataRow()).insert(false);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The whole file is read into memory before any value is written, so a read error changes
		// no column (a row inserted above stays).
		try (InputStream in = pFileHandle.getInputStream())
		{
			in.transferTo(out);
		}

		// The name is written before the content; without a name column only the content is
		// stored.
		if (fileNameColumnName != null && getNameRow() != null)
		{
			getNameRow().setValue(fileNameColumnName, pFileHandle.getFileName());
		}

		getDataRow().setValue(getColumnName(), out.toByteArray());
	}

	/**
	 * Offers the file of the binary column for saving.
	 *
	 * @throws Throwable if the file can't be saved
	 */
	public void doDownload() throws Throwable
	{
		Object value = getDataRow() == null ? null : getDataRow().getValue(getColumnName());

		// Only byte array values are offered; empty or other kinds of values are ignored.
		if (value instanceof byte[])
		{
			String sName = getFileName();
			ILauncher launcher = findLauncher();

			if (launcher != null)
			{
				// The stored file name serves as the handle name and as the suggested save name.
				launcher.saveFileHandle(new FileHandle(sName, (byte[])value), sName);
			}
		}
	}

	/**
	 * Clears the binary column and the file name.
	 *
	 * @throws ModelException if the values can't be cleared
	 */
	public void doClear() throws ModelException
	{
		// Clears the name first, then the content, in the same order as an upload writes them.
		if (fileNameColumnName != null && getNameRow() != null)
		{
			getNameRow().setValue(fileNameColumnName, null);
		}

		getDataRow().setValue(getColumnName(), null);
	}

	/**
	 * Gets the file name: the value of the file name column, or the column name.
	 *
	 * @return the file name
	 * @throws ModelException if the file name can't be read
	 */
	private String getFileName() throws ModelException
	{
		String sName = null;

		if (fileNameColumnName != null && getNameRow() != null)
		{
			sName = getNameRow().getValueAsString(fileNameColumnName);
		}

		// Falls back to the column name, e.g. an empty name column on binary column DOCUMENT gives
		// the file name DOCUMENT.
		return sName != null ? sName : getColumnName();
	}

	/**
	 * Finds the launcher in the parents of this editor.
	 *
	 * @return the launcher or <code>null</code>
	 */
	private ILauncher findLauncher()
	{
		IComponent comp = getParent();

		while (comp != null && !(comp instanceof ILauncher))
		{
			comp = comp.getParent();
		}

		// Casting null is allowed, so no launcher among the parents returns null.
		return (ILauncher)comp;
	}

	/**
	 * Shows the file name and enables the buttons.
	 */
	@Override
	public void notifyRepaint()
	{
		// The base repaint runs first, then the name and button states are derived from the
		// current value.
		super.notifyRepaint();

		IDataRow dataRow = getDataRow();
		String columnName = getColumnName();

		try
		{
			Object value = dataRow == null || columnName == null ? null : dataRow.getValue(columnName);

			// A name is only shown while content exists, so a stale name beside empty content
			// stays hidden.
			tfFileName.setText(value == null ? null : getFileName());

			// Uploading needs an enabled editor bound to both a row and a column; download and
			// clear also need content.
			boolean bEnabled = isEnabled() && dataRow != null && columnName != null;

			butUpload.setEnabled(bEnabled);
			butDownload.setEnabled(bEnabled && value != null);
			butClear.setEnabled(bEnabled && value != null);
		}
		catch (ModelException me)
		{
			// If reading fails, the name field is emptied, the buttons keep their previous state,
			// and the error is only logged.
			tfFileName.setText(null);
			debug(me);
		}
	}

	/**
	 * Sets the data row of the binary column.
	 *
	 * @param pDataRow the data row
	 */
	@Override
	public void setDataRow(IDataRow pDataRow)
	{
		// The state control is removed from the old row before the base class switches rows,
		// because afterwards getDataRow already returns the new row.
		if (getDataRow() != null)
		{
			getDataRow().removeControl(stateControl);
		}

		super.setDataRow(pDataRow);

		if (pDataRow != null)
		{
			pDataRow.addControl(stateControl);
		}

		// Refreshes the name and buttons for the new row at once instead of waiting for that row's
		// first repaint.
		notifyRepaint();
	}

	/**
	 * Sets the binary column.
	 *
	 * @param pColumnName the column
	 */
	@Override
	public void setColumnName(String pColumnName)
	{
		super.setColumnName(pColumnName);

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getFileNameDataRow()
	{
		return fileNameDataRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFileNameDataRow(IDataRow pDataRow) throws ModelException
	{
		fileNameDataRow = pDataRow;

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getFileNameColumnName()
	{
		return fileNameColumnName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFileNameColumnName(String pColumnName) throws ModelException
	{
		fileNameColumnName = pColumnName;

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInsertOnUpload()
	{
		return insertOnUpload;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setInsertOnUpload(boolean pInsertOnUpload)
	{
		insertOnUpload = pInsertOnUpload;
	}

	/**
	 * {@inheritDoc}
	 */
	public IFileHandle getFileHandle()
	{
		return lastUpload;
	}

	//****************************************************************
	// Inner classes
	//****************************************************************

	/**
	 * The <code>StateControl</code> shows the file name and the button states when the data row
	 * changes.
	 */
	private final class StateControl implements jvx.rad.model.ui.IControl
	{
		/**
		 * {@inheritDoc}
		 */
		public void notifyRepaint()
		{
			// Row repaints go to the outer editor, so the file name and buttons follow every
			// change of the row, including a change of the name row when it is the same row.
			FileEditor.this.notifyRepaint();
		}

		/**
		 * The file is stored on upload.
		 */
		public void saveEditing()
		{
			// the file is stored on upload
		}

		/**
		 * The file is stored on upload.
		 */
		public void cancelEditing()
		{
			// the file is stored on upload
		}
	}
}
