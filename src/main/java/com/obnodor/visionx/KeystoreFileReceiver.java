/*
 * Adds a received keystore file as a new row in the data book that raised the event, making it the
 * new default. The name comes from the file name without its extension; a trailing "_keystore" in
 * any case is cut off and the rest is passed to formatInitCap. Every existing row is set to
 * DEFAULT "N", and the ID and NAME of the former default row are remembered. The new row then
 * stores the name, the file bytes, "Y" and that old default.
 */
package com.obnodor.visionx;

import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;

import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.util.ExceptionHandler;

class KeystoreFileReceiver implements IFileHandleReceiver
{
	final DataBookEvent event;

	final AbstractVisionX visionX;

	KeystoreFileReceiver(AbstractVisionX aVisionX, DataBookEvent aEvent)
	{
		visionX = aVisionX;
		event = aEvent;
	}

	@Override
	public void receiveFileHandle(IFileHandle aFileHandle)
	{
		IDataBook dbkKeystores = event.getChangedDataBook();
		// After-inserting events stay off for the whole method and are switched back on in the
		// outer finally, even on failure.
		dbkKeystores.eventAfterInserting().setDispatchEventsEnabled(false);
		try
		{
			String cName = aFileHandle.getFileName();
			if (cName != null)
			{
				cName = FileUtil.removeExtension(cName);
				if (cName.toLowerCase().endsWith("_keystore"))
				{
					// For example, "server_keystore.jks" becomes "server_keystore" and then
					// "server" before init-capping.
					cName = cName.substring(0, cName.length() - "_keystore".length());
					cName = StringUtil.formatInitCap(cName);
				}
			}
			dbkKeystores.eventValuesChanged().setDispatchEventsEnabled(false);
			int cSelectedRow = dbkKeystores.getSelectedRow();
			String oldId = null;
			String oldName = null;
			try
			{
				int cRowCount = dbkKeystores.getRowCount();
				for (int i = 0; i < cRowCount; i++)
				{
					dbkKeystores.setSelectedRow(i);
					if ("Y".equals(dbkKeystores.getValue("DEFAULT")))
					{
						oldId = dbkKeystores.getValueAsString("ID");
						oldName = dbkKeystores.getValueAsString("NAME");
					}
					dbkKeystores.setValue("DEFAULT", "N");
				}
			}
			finally
			{
				dbkKeystores.eventValuesChanged().setDispatchEventsEnabled(true);
				// The loop moved the selection through every row, so the original selection is
				// restored once value-change events are back on.
				dbkKeystores.setSelectedRow(cSelectedRow);
			}
			dbkKeystores.insert(false);
			dbkKeystores.setValues(
				new String[] {"NAME", "FILE", "DEFAULT", "OLD_DEFAULT_ID", "OLD_DEFAULT_NAME"},
				new Object[]{
					cName,
					FileUtil.getContent(aFileHandle.getInputStream()),
					"Y",
					oldId,
					oldName
				}
			);
		}
		catch (Exception e)
		{
			try
			{
				// The selection is restored on a best-effort basis. Any error from that is ignored
				// so that the original exception is still raised.
				dbkKeystores.restoreSelectedRow();
			}
			catch (Exception ne)
			{
				// Never mind.
			}
			ExceptionHandler.raise(e);
		}
		finally
		{
			dbkKeystores.eventAfterInserting().setDispatchEventsEnabled(true);
		}
	}

}
