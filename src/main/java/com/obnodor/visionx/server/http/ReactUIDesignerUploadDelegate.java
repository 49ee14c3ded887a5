/*
 * Handles a POST from the React UI designer that stores one file for an application. It first
 * opens a session with the posted credentials. It then checks the required inputs and the file
 * name, and checks access to the target application. Next it writes the bytes into that
 * application's UI directory and finally makes the previews reload their stylesheets. Any failed
 * step throws before the write, so nothing is stored.
 */
package com.obnodor.visionx.server.http;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.obnodor.rad.server.http.rest.service.AbstractCustomService;
import com.obnodor.rad.server.http.rest.service.ICustomServicePostDelegate;
import com.obnodor.visionx.persist.ReactUISettingsStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.http.rest.PreviewResourcePhaseController;

import jvx.rad.server.ISession;

/**
 * The {@link ReactUIDesignerUploadDelegate} receives a file of the React UI designer (e.g. the
 * designed stylesheet) for an application. The caller is authenticated with the posted user name
 * and password; the file is written into the UI directory of the application and the previews
 * reload their stylesheets.
 */
public class ReactUIDesignerUploadDelegate implements ICustomServicePostDelegate
{
	/** the input key of the user name. */
	private static final String KEY_USERNAME = "username";
	
	/** the input key of the password. */
	private static final String KEY_PASSWORD = "password";
	
	/** the input key of the application of the file. */
	private static final String KEY_APPLICATION = "application";
	
	/** the input key of the file name. */
	private static final String KEY_FILENAME = "fileName";
	
	/** the input key of the file content. */
	private static final String KEY_CONTENT = "content";
	
	/**
	 * Creates a new {@link ReactUIDesignerUploadDelegate}.
	 */
	public ReactUIDesignerUploadDelegate()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object call(AbstractCustomService pService, String pApplicationName, String pAction, String pParameter, Map<String, Object> pInput) throws Throwable
	{
		// Authentication comes before any other input is read. A missing user name or password is
		// passed on as null.
		ISession session = pService.createSession(pApplicationName, (String)pInput.get(KEY_USERNAME), (String)pInput.get(KEY_PASSWORD));
		
		if (session == null)
		{
			throw new SecurityException("Access denied!");
		}
		
		String sApplication = (String)pInput.get(KEY_APPLICATION);
		String sFileName = (String)pInput.get(KEY_FILENAME);
		Object oContent = pInput.get(KEY_CONTENT);
		
		if (sApplication == null || sFileName == null || oContent == null)
		{
			throw new IllegalArgumentException("Application, file name and content are required!");
		}
		
		// getName drops any directory part, so a name that differs from its getName carried a
		// path. "css/app.css" becomes "app.css" and is rejected, and so is a name starting with a
		// dot, such as ".hidden".
		String sName = new File(sFileName).getName();
		
		if (!sName.equals(sFileName) || sName.startsWith("."))
		{
			throw new SecurityException("Invalid file name: " + sFileName);
		}
		
		// Access to the named target application is checked on its own, apart from the session,
		// which was opened for the service's application name.
		AppManager.checkAccess(sApplication);
		
		File dirUI = ReactUISettingsStorage.getUIDirectory(AppManager.getInstance(sApplication));
		
		if (dirUI == null)
		{
			throw new IllegalStateException("Application '" + sApplication + "' has no UI directory!");
		}
		
		// The result of mkdirs is ignored; if the directory can't be created, the write below
		// throws.
		dirUI.mkdirs();
		
		// A byte array is stored as sent. Any other value, such as a string, is stored as its
		// UTF-8 text.
		byte[] byContent = oContent instanceof byte[] ? (byte[])oContent : oContent.toString().getBytes(StandardCharsets.UTF_8);
		
		// Writes with the default options, so an existing file of that name is replaced.
		Files.write(new File(dirUI, sName).toPath(), byContent);
		
		// Reached only after a successful write, so previews never reload for a failed upload.
		PreviewResourcePhaseController.reloadCss(sApplication);
		
		return null;
	}
	
}	// ReactUIDesignerUploadDelegate
