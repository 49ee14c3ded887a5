/*
 * Screen that edits the "keystore" remote book through a KeystorePanel, with writeback at data
 * source level. Value changes, inserts and restores are handled by listeners on the application,
 * which must be an AbstractVisionX; the screen itself only locks the row named VisionX. Closing
 * saves, or on cancel restores every row.
 */
package com.obnodor.visionx.screens;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.components.VisionXWorkScreen;
import com.obnodor.visionx.screens.components.KeystorePanel;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.remote.AbstractConnection;

public class KeystoreWorkScreen extends VisionXWorkScreen {

	private RemoteDataBook dataBook;
	
	public KeystoreWorkScreen(final IWorkScreenApplication pApp, 
			   final AbstractConnection pConnection, 
			   final Map<String, Object> pParams) throws Throwable {
		super(pApp, pConnection, pParams);

		initDebugControls();

		buildUI();
	}

	private void initDebugControls() throws Throwable {
		getDataSource().setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		dataBook = new RemoteDataBook();
		dataBook.setDataSource(getDataSource());
		dataBook.setName("keystore");
		dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("OLD_DEFAULT_ID"));
		dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("OLD_DEFAULT_NAME"));
		dataBook.open();
		
		AbstractVisionX app = (AbstractVisionX)getApplication();
		
		dataBook.eventValuesChanged().addListener(app, "doValueChangedKeystore");
		dataBook.eventAfterInserting().addListener(app, "doCancelInsertKeystore");
		dataBook.eventAfterInserting().addListener(app, "doInsertKeystore");
		dataBook.eventAfterRestore().addListener(app, "doRestoreKeystore");
		dataBook.eventAfterRowSelected().addListener(this, "doCheckVisionX");
	}

	private void buildUI() throws Throwable {
		KeystorePanel panel = new KeystorePanel(getApplication(), dataBook);
		
		setLayout(new UIBorderLayout());
		add(panel, UIBorderLayout.CENTER);
	}
	
    @Override
	public void onClose() throws Throwable
    {
    	super.onClose();
    	
    	if (isCancel() == false) 
	    {
            saveForced();
        }
	    else
	    {
	    	// Cancelling discards the unsaved changes of all rows.
	    	dataBook.restoreAllRows();
	    }
    }
    
	/**
	 * Runs on each row selection: the row whose NAME is exactly "VisionX" gets NAME, ALIAS and
	 * STOREPASS read-only and cannot be deleted, while any other row lifts both locks. The flags
	 * sit on the row definition and the book, not on a row, so they must be recomputed whenever
	 * the selection moves.
	 */
	public void doCheckVisionX() throws ModelException
	{
		boolean isVisionX = "VisionX".equals(dataBook.getValue("NAME"));
		
		IRowDefinition rdef = dataBook.getRowDefinition();

		rdef.getColumnDefinition("NAME")     .setReadOnly(isVisionX);
		rdef.getColumnDefinition("ALIAS")    .setReadOnly(isVisionX);
		rdef.getColumnDefinition("STOREPASS").setReadOnly(isVisionX);
		dataBook.setDeleteEnabled(!isVisionX);
	}
}
