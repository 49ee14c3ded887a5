/*
 * Shows the hex color stored in one data book column as a 21×21 swatch with a button that opens
 * the color chooser wizard. The flow is: doChooseColor opens the wizard with the current color,
 * the wizard's close event calls doStoreColor, and that writes the chosen color back as hex. The
 * data book's change event then calls doValuesChanged to repaint the swatch. Listeners are
 * registered by method name, so doChooseColor, doStoreColor and doValuesChanged must keep their
 * names and stay public.
 */
package com.obnodor.visionx.components;

import java.util.HashMap;
import java.util.Map;

import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.ColorChooserWizard;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IColor;

/**
 * The {@link ColorSelector} shows the color of a data book column (stored as hex string) and lets
 * the user choose another one with the color chooser wizard.
 */
public class ColorSelector extends UIPanel
{
	/** the wizard data key of the chosen color. */
	private static final String KEY_COLOR = "COLORCHOOSER_COLOR";
	
	/** the wizard manager. */
	private WizardManager wizardManager;
	
	/** the data book. */
	private IDataBook dataBook;
	
	/** the color column. */
	private String columnName;
	
	/** the color preview. */
	private UIIcon colorIcon;
	
	/** the choose button. */
	private UIButton chooseButton;
	
	/**
	 * Creates a new {@link ColorSelector}.
	 * 
	 * @param pWizardManager the wizard manager to show the color chooser
	 * @param pDataBook the data book
	 * @param pColumnName the column with the color as hex string
	 */
	public ColorSelector(WizardManager pWizardManager, IDataBook pDataBook, String pColumnName)
	{
		wizardManager = pWizardManager;
		dataBook = pDataBook;
		columnName = pColumnName;
		
		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);
		
		setLayout(layout);
		
		colorIcon = new UIIcon();
		// Equal preferred, minimum and maximum sizes keep the swatch at 21×21 in any layout.
		colorIcon.setPreferredSize(21, 21);
		colorIcon.setMinimumSize(21, 21);
		colorIcon.setMaximumSize(21, 21);
		
		chooseButton = new UIButton("...");
		chooseButton.eventAction().addListener(this, "doChooseColor");
		
		add(colorIcon, layout.getConstraints(0, 0));
		add(chooseButton, layout.getConstraints(1, 0));
		
		// Listens only to changes of this column, so edits to other columns don't repaint the
		// swatch.
		dataBook.eventValuesChanged(columnName).addListener(this, "doValuesChanged");
		
		// Shows the stored color right away, before any change event has arrived.
		updateColor();
	}
	
	/**
	 * Sets the text of the choose button.
	 * 
	 * @param pText the text
	 */
	public void setButtonText(String pText)
	{
		chooseButton.setText(pText);
	}
	
	/**
	 * Sets whether the color can be changed.
	 * 
	 * @param pEditable <code>true</code> if the color can be chosen
	 */
	public void setEditable(boolean pEditable)
	{
		chooseButton.setEnabled(pEditable);
	}
	
	/**
	 * Shows the new color after a change of the column.
	 * 
	 * @param pEvent the event
	 */
	public void doValuesChanged(DataRowEvent pEvent)
	{
		updateColor();
	}
	
	/**
	 * Opens the color chooser with the current color.
	 * 
	 * @throws Throwable if the wizard can not be shown
	 */
	public void doChooseColor() throws Throwable
	{
		Map<String, Object> startupValues = new HashMap<String, Object>();
		// The value may be null when the column is empty or not a valid color, and then the wizard
		// gets no start color.
		startupValues.put(KEY_COLOR, getColor());
		
		WizardFrame frame = wizardManager.showWizard(ColorChooserWizard.class, startupValues);
		// Set before the close listener is added, so the close handling already applies when the
		// wizard is closed.
		frame.setIgnoreRestoreOnClose(true);
		frame.eventWizardFrameClosed().addListener(this, "doStoreColor");
	}
	
	/**
	 * Stores the chosen color in the column, after the color chooser was closed.
	 * 
	 * @throws ModelException if the value can not be set
	 */
	public void doStoreColor() throws ModelException
	{
		// The wizard hands its result back through the same key that carried the start color in.
		IColor color = (IColor)wizardManager.getWizardData(KEY_COLOR);
		
		// A null result leaves the column as it is; the swatch is still refreshed.
		if (color != null)
		{
			// Stored as hex so that getColor can read it back with UIColor.createColor.
			dataBook.setValue(columnName, UIColor.toHex(color));
		}
		
		updateColor();
	}
	
	/**
	 * Gets the color of the column.
	 * 
	 * @return the color or <code>null</code> if no valid color is set
	 */
	private IColor getColor()
	{
		// Any failure, whether reading the column or parsing the text, is treated as "no color"
		// rather than thrown.
		try
		{
			String sColor = dataBook.getValueAsString(columnName);
			
			// An empty value means no color, so the swatch gets a null background instead of a
			// parse attempt.
			if (!StringUtil.isEmpty(sColor))
			{
				return UIColor.createColor(sColor);
			}
		}
		catch (Exception e)
		{
			// no valid color
		}
		
		return null;
	}
	
	/**
	 * Shows the color of the column in the preview.
	 */
	private void updateColor()
	{
		colorIcon.setBackground(getColor());
	}
	
}	// ColorSelector
