package com.obnodor.visionx;

import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Triggered on each format invocation.
 * 
 * @see IActionListener
 */
class JsonFormatActionListener implements IActionListener
{
	
	/**
	 * Placeholder for the {@link RSyntaxTextArea} to format.
	 */
	final RSyntaxTextArea area;
	
	/**
	 * Placeholder for the {@link VisionX}.
	 */
	final VisionX visionX;

	/**
	 * Creates a new instance of <code>JsonFormatActionListener</code>.
	 *  
	 * @param visionX the {@link VisionX} to manipulate.
	 * @param area   the {@link RSyntaxTextArea} to format.
	 */
	JsonFormatActionListener(VisionX visionX, RSyntaxTextArea area)
	{
		this.visionX = visionX;
		this.area = area;
	}

	/**
	 * Requests the server to format the JSON of the {@link #area}, sets the formatted text and moves the caret to the start.
	 */
	public void action(UIActionEvent e) throws Throwable 
	{
		// The server does the formatting; an empty result or a failed call is not handled here.
		String formatted = (String) this.visionX.getConnection().call("resourceAccess", "formatJson", new Object[] {this.area.getText()});
		
		this.area.setText(formatted);
		// After replacing the text, the view goes back to the beginning of the text.
		this.area.setCaretPosition(0);
	}

}
