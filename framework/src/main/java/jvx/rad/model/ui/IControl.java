package jvx.rad.model.ui;

import jvx.rad.model.ModelException;

/**
 * A control that shows model data. The model notifies its registered controls when they have to repaint,
 * save or cancel their editing.
 */
public interface IControl
{
	/**
	 * Tells the control that the model changed and it has to repaint itself.
	 */
	public void notifyRepaint();

	/**
	 * Tells the control to write its pending edit into the model.
	 * 
	 * @throws ModelException if the value can not be written
	 */
	public void saveEditing() throws ModelException;

	/**
	 * Tells the control to drop its pending edit.
	 */
	public void cancelEditing();

}	// IControl
