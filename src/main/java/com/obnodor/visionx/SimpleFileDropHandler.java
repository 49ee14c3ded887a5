package com.obnodor.visionx;

import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.FileUtil;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.io.FileHandle;
import jvx.rad.util.ExceptionHandler;

/**
 * Simple {@link TransferHandler} supporting file dropping and optional file extension filtering.
 * 
 */
public class SimpleFileDropHandler extends TransferHandler
{

	/**
	 * The target {@link IFileHandleReceiver file receiver}.
	 */
	private IFileHandleReceiver fileReceiver;

	/**
	 * The file extensions this {@link SimpleFileDropHandler drop handler} should filter the dropped files after.
	 */
	private String[] extensions;

	/**
	 * The {@link TransferHandler} of the component to delegate for import/export if no file drop/import was found.
	 */
	private TransferHandler componentHandler;

	/**
	 * Create a new {@link SimpleFileDropHandler file drop handler} with the target {@link IFileHandleReceiver file receiver} and a
	 * list of accepted file extensions.
	 * 
	 * @param pFileReceiver
	 *          the target {@link IFileHandleReceiver file receiver} to notify.
	 * @param pExtensions
	 *          the list of accepted file extensions (without the period sign), empty to allow every extension.
	 */
	public SimpleFileDropHandler(IFileHandleReceiver pFileReceiver, String... pExtensions)
	{
		fileReceiver = pFileReceiver;

		// An empty list leaves extensions null, so every extension is accepted. Null entries stay
		// null in the array.
		if (pExtensions.length > 0)
		{
			extensions = new String[pExtensions.length];
			for (int idx = 0; idx < pExtensions.length; idx++)
			{
				if (pExtensions[idx] != null)
				{
					// Stored in lower case so matching with the lower-cased file extension ignores
					// case.
					extensions[idx] = pExtensions[idx].toLowerCase();
				}
			}
		}
	}

	@Override
	public boolean canImport(JComponent pComponent, DataFlavor[] pTransferFlavors)
	{
		if (componentHandler != null && componentHandler.canImport(pComponent, pTransferFlavors))
		{
			return true;
		}
		else
		{
			return super.canImport(pComponent, pTransferFlavors);
		}
	}

	@Override
	public void exportToClipboard(JComponent pComp, Clipboard pClip, int pAction) throws IllegalStateException
	{
		if (componentHandler != null)
		{
			componentHandler.exportToClipboard(pComp, pClip, pAction);
		}
		else
		{
			super.exportToClipboard(pComp, pClip, pAction);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean canImport(TransferSupport pSupport)
	{
		// Pastes are never handled as file drops; they go only to the component handler, if there
		// is one.
		if (!pSupport.isDrop())
		{
			//this is a paste, not drop... relay to other handlers
			if (componentHandler == null)
			{
				return false;
			}
			else
			{
				return componentHandler.canImport(pSupport);
			}
		}

		//Check if there is a file dropped

		if (!pSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			if (componentHandler != null && componentHandler.canImport(pSupport))
			{
				return true;
			}
			return false;
		}

		try
		{
			List<File> files = (List<File>)pSupport.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

			// On macOS the list can be null during dragging, so the drop is accepted here and
			// checked again in importData.
			if (LauncherUtil.isMacOS() && files == null)
			{
				//on macOS, the file list may be null while dragging; accept the drop
				return true;
			}

			// Only a single dropped file is accepted; an empty list passes this check but fails
			// with an exception in the extension check.
			if (files == null || files.size() > 1)
			{
				return false;
			}

			//Check the file extension, if we care

			if (extensions != null && extensions.length > 0)
			{
				String extension = FileUtil.getExtension(files.get(0).getName());
				if (extension != null)
				{
					extension = extension.toLowerCase();
				}
				
				// A file without an extension gives null, which matches only if a null entry was
				// passed to the constructor.
				if (!ArrayUtil.contains(extensions, extension))
				{
					return false;
				}
			}
		}
		catch (UnsupportedFlavorException error)
		{
			return false;
		}
		catch (IOException error)
		{
			return false;
		}
		catch (InvalidDnDOperationException error)
		{
			// While dragging, the data cannot be read yet, so this exception is treated as
			// acceptable; other DnD errors are rethrown.
			if (error.toString().indexOf("No drop current") >= 0)
			{
				//this is the case when using dragAndDrop... the exception is thrown,
				//we are not sure the flavour supported.

				return true;
			}
			else
			{
				//Unknown InvalidDnDOperation!
				throw error;
			}
		}

		// Only copy drops are accepted, and the drop action is forced to COPY.
		if ((COPY & pSupport.getSourceDropActions()) == COPY)
		{
			pSupport.setDropAction(COPY);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean importData(TransferSupport pSupport)
	{
		if (!pSupport.isDrop())
		{
			//this is a paste, not drop... relay to other handlers
			if (componentHandler == null)
			{
				return false;
			}
			else
			{
				return componentHandler.importData(pSupport);
			}
		}

		//Check if there is a file dropped

		if (!pSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			if (componentHandler != null && componentHandler.importData(pSupport))
			{
				return true;
			}
			return false;
		}

		try
		{
			List<File> files = (List<File>)pSupport.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

			// Same single-file and extension checks as canImport, since a drop on macOS may have
			// passed canImport without them.
			if (files == null || files.size() > 1)
			{
				return false;
			}

			//Check the file extension, if we care

			if (extensions != null && extensions.length > 0)
			{
				String extension = FileUtil.getExtension(files.get(0).getName());
				if (extension != null)
				{
					extension = extension.toLowerCase();
				}
				
				if (!ArrayUtil.contains(extensions, extension))
				{
					return false;
				}
			}

			if (fileReceiver != null)
			{
				FileHandle fileHandle;
				// Each receiver failure is raised on its own, and the drop still returns true.
				for (File file : files)
				{
					try
					{
						fileHandle = new FileHandle(file);
						fileReceiver.receiveFileHandle(fileHandle);
					}
					catch (Throwable e)
					{
						ExceptionHandler.raise(e);
					}
				}
			}

			return true;
		}
		catch (UnsupportedFlavorException error)
		{
			return false;
		}
		catch (IOException error)
		{
			return false;
		}
	}


	/**
	 * Sets the {@link TransferHandler} of the component, in order to allow delegate, if no file was dropped or the file extension does
	 * not match the filter. Leave unset to just relay to the default {@link TransferHandler} implementation.
	 * 
	 * @param pValue
	 *          the {@link TransferHandler} of the component to delegate to, {@code null} to relay to the default implementation.
	 * 
	 * @see #getComponentTransferHandler()
	 */
	public void setComponentTransferHandler(TransferHandler pValue)
	{
		componentHandler = pValue;
	}

	/**
	 * Returns the {@link TransferHandler} of the component.
	 * 
	 * @return {@link TransferHandler} of the component.
	 * 
	 * @see #setComponentTransferHandler(TransferHandler)
	 */
	public TransferHandler getComponentTransferHandler()
	{
		return componentHandler;
	}
}
