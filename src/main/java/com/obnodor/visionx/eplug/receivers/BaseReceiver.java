/*
 * Base for receivers of Object[] requests whose element 0 names the command. The final
 * receive(Request) filters by command, marks the request handled, and runs the abstract
 * receive(Object[]) on the UI thread through ReceiveTask, waiting for it and returning its result.
 * Subclasses also get helpers that read array elements as strings, find the current application
 * name, and map an application name to its spelling in the wizard data book.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.net.IReceiver;
import com.obnodor.util.net.Request;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionX;

import jvx.rad.genui.UIComponent;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;

/**
 * The {@link BaseReceiver} is the base for receivers that handle requests of the form 
 * <code>Object[]</code>, where the first element is the command.
 * The command data will be handled with {@link #receive(Object[])} in the UI thread.
 */
abstract class BaseReceiver implements IReceiver {
	
    /** the Logger */
    private static final ILogger log = LoggerFactory.getInstance(BaseReceiver.class);
    
	/** The instance of VisionX that represents the connected application. */
	protected VisionX visionx;
	
	/** The command that is handled by this receiver. */
	private String command;
	
	/**
	 * Constructor.
	 * 
	 * @param visionX the instance of VisionX.
	 * @param command the command.
	 */
	protected BaseReceiver(VisionX visionX, String command) {
		this.visionx = visionX;
		this.command = command;
	}	
	
	/**
	 * Handles the received command data.
	 * 
	 * @param data all data that was returned from {@link Request#getObject()}.
	 * @return the response
	 */
	abstract protected Object receive(Object[] data);
	
	/**
    * {@inheritDoc}
    */
	@Override
	public final Object receive(Request request) {
		Object o = request.getObject();
		// Requests that are not arrays, such as plain PING, STOP or VERSION strings, are left
		// unhandled here and answered with null.
		if (o != null && o instanceof Object[]) {
			Object[] data = (Object[])o;
			
			// tryGet guards against an empty array and converts element 0 to a string.
			String receivedCommand = tryGet(data, 0);
			if (receivedCommand != null && receivedCommand.equals(command)) {
				// The request is marked handled before the work runs, so even a handler that fails
				// has claimed it.
				request.handle();
				// The one-element array lets ReceiveTask pass the result out of the Runnable. It
				// stays null if invokeAndWait throws, which is only logged.
				final Object[] result = new Object[1];
				try {
					UIComponent.invokeAndWait(new ReceiveTask(this, result, data));
				} catch (Exception e) {
					log.debug(e);
				}
				
				return result[0];
			}
		}
		
		return null;
	}
	
	/**
	 * Returns, in case of differences, an application name found in the Wizard data book.
	 * 
	 * @param applicationName the class name of the application
	 * @return the corrected class name
	 */
	protected String correctApplicationName(String applicationName) {
		// Null or empty names are returned unchanged, without touching the data book.
		if (StringUtil.isEmpty(applicationName)) {
			return applicationName;
		}

		// use Wizard data book
		IDataBook wizApplications = visionx.getWizardManager().getDataBook("applications");
		try {
			// Linear, case-insensitive search: input myapp matching a row with ID MyApp returns
			// MyApp. Without a match, or on a ModelException, the input comes back unchanged.
			for (int i = 0; i < wizApplications.getRowCount(); i++) {
				IDataRow row = wizApplications.getDataRow(i);
				if (applicationName.equalsIgnoreCase(row.getValueAsString("ID"))) {
					return row.getValueAsString("ID");
				}
			}
		} catch (ModelException e) {
			log.error(e);
		}
		
		return applicationName;
	}
	
	/**
	 * Gets the name of the application that is currently running.
	 * 
	 * @return application name 
	 */
	protected String getCurrentApplicationName() {
		EmbeddedApplication app = visionx.getCurrentApplication();
		
		if (app != null) {
			return app.getApplicationName();
		}
		return null;
	}	
	
	/**
	 * Gets the element at the given index as string.
	 * 
	 * @param o the received data.
	 * @param idx the index of the element
	 * @return the element as {@link String string} if the index is valid and the element is not 
	 *         <code>null</code>, {@code null} otherwise
	 */
	protected String tryGet(Object[] o, int idx) {
		// Out-of-range indexes and null elements both yield null. For example, index 3 on a
		// two-element array returns null instead of throwing.
		if (o.length > idx) {
			if (o[idx] != null) {
				return StringUtil.toString(o[idx]);
			}
		}
		return null;
	}
	
}	// BaseReceiver
