package jvx.rad.application;

import java.util.Locale;
import java.util.TimeZone;

import jvx.rad.io.IFileHandle;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.container.IFrame;
import jvx.rad.util.TranslationMap;
import jvx.rad.util.event.IExceptionListener;

/**
 * A launcher: the frame that starts an application, gives it its parameters and registry, and handles
 * documents, files and exceptions for it.
 */
public interface ILauncher extends IFrame, IExceptionListener
{
	/**
	 * Gets a launcher parameter, e.g. <code>Application.serverbase</code>.
	 *
	 * @param pName the name
	 * @return the value or <code>null</code>
	 */
	public String getParameter(String pName);

	/**
	 * Sets a launcher parameter.
	 *
	 * @param pName the name
	 * @param pValue the value, <code>null</code> to remove it
	 */
	public void setParameter(String pName, String pValue);

	/**
	 * Gets a value from the user's registry.
	 *
	 * @param pKey the key
	 * @return the value or <code>null</code>
	 */
	public String getRegistryKey(String pKey);

	/**
	 * Stores a value in the user's registry.
	 *
	 * @param pKey the key
	 * @param pValue the value, <code>null</code> to remove it
	 */
	public void setRegistryKey(String pKey, String pValue);

	/**
	 * Gets the name of the environment the launcher runs in (e.g. desktop).
	 *
	 * @return the environment name
	 */
	public String getEnvironmentName();

	/**
	 * Gets the application.
	 *
	 * @return the application
	 */
	public IApplication getApplication();

	/**
	 * Gets the translation of the application.
	 *
	 * @return the translation or <code>null</code>
	 */
	public TranslationMap getTranslation();

	/**
	 * Gets the locale.
	 *
	 * @return the locale
	 */
	public Locale getLocale();

	/**
	 * Sets the locale.
	 *
	 * @param pLocale the locale
	 */
	public void setLocale(Locale pLocale);

	/**
	 * Gets the time zone.
	 *
	 * @return the time zone
	 */
	public TimeZone getTimeZone();

	/**
	 * Sets the time zone.
	 *
	 * @param pTimeZone the time zone
	 */
	public void setTimeZone(TimeZone pTimeZone);

	/**
	 * Cancels threads the launcher started and that are still running.
	 */
	public void cancelPendingThreads();

	/**
	 * Gets a file handle, e.g. by letting the user choose a file, and hands it to the receiver.
	 *
	 * @param pReceiver the receiver
	 * @param pConfig the configuration (e.g. a file filter)
	 * @throws Throwable if getting the file fails
	 */
	public void getFileHandle(IFileHandleReceiver pReceiver, String pConfig) throws Throwable;

	/**
	 * Shows a document.
	 *
	 * @param pDocumentName the document URL
	 * @param pBounds the bounds or <code>null</code>
	 * @param pTarget the target or configuration
	 * @throws Throwable if the document can not be shown
	 */
	public void showDocument(String pDocumentName, IRectangle pBounds, String pTarget) throws Throwable;

	/**
	 * Shows the content of a file handle.
	 *
	 * @param pFileHandle the file handle
	 * @param pBounds the bounds or <code>null</code>
	 * @param pTarget the target or configuration
	 * @throws Throwable if the file can not be shown
	 */
	public void showFileHandle(IFileHandle pFileHandle, IRectangle pBounds, String pTarget) throws Throwable;

	/**
	 * Shows the content of a file handle.
	 *
	 * @param pFileHandle the file handle
	 * @throws Throwable if the file can not be shown
	 */
	public void showFileHandle(IFileHandle pFileHandle) throws Throwable;

	/**
	 * Saves the content of a file handle, e.g. after asking the user for the location.
	 *
	 * @param pFileHandle the file handle
	 * @param pFileName the proposed file name
	 * @throws Throwable if saving fails
	 */
	public void saveFileHandle(IFileHandle pFileHandle, String pFileName) throws Throwable;

	/**
	 * Handles an exception of the application, e.g. by showing it.
	 *
	 * @param pThrowable the exception
	 */
	public void handleException(Throwable pThrowable);
}
