package com.obnodor.visionx.designer.customizer.component;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * A simple spinner: an editor with two buttons
 * for increase and decrease.
 *
 */
public class Spinner extends UIPanel
{
	/**
	 * The editor.
	 */
	private UIEditor editor;
	
	/**
	 * The button for increasing a value.
	 */
	private UIButton increaseButton;
	
	/**
	 * The button for decreasing a value.
	 */
	private UIButton decreaseButton;

	/**
	 * Constructs a spinner with a {@link UIEditor} used for editing purposes
	 * and buttons for triggering the decreasing/increasing of values.
	 * 
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 * @param pListener the {@link Object} with callback methods needed {@link ISpinnerListener}
	 * @throws ModelException when something went wrong with the data row
	 */
	public Spinner(IDataRow pDataRow, String pColumnName, ISpinnerListener pListener) throws ModelException
	{
		editor = new UIEditor();
		editor.setDataRow(pDataRow);
		editor.setColumnName(pColumnName);
		editor.setMaximumSize(28, Integer.MAX_VALUE);

		increaseButton = new UIButton();
		// Both buttons report the spinner as the event source and the column name as the action
		// command. This lets one listener serve several spinners.
		increaseButton.setEventSource(this);
		increaseButton.setMargins(0, 0,0, 0);
		increaseButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/spin_up.png"));
		increaseButton.setBackground(null);
		increaseButton.setFocusable(false);
		increaseButton.setActionCommand(pColumnName);
		increaseButton.setPreferredSize(13, 11);
		// Handlers are bound by method name. pListener must provide doIncrease and doDecrease,
		// which ISpinnerListener guarantees.
		increaseButton.eventAction().addListener(pListener, "doIncrease");

		decreaseButton = new UIButton();
		decreaseButton.setEventSource(this);
		decreaseButton.setMargins(0, 0, 0, 0);
		decreaseButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/spin_down.png"));
		decreaseButton.setBackground(null);
		decreaseButton.setFocusable(false);
		decreaseButton.setActionCommand(pColumnName);
		decreaseButton.setPreferredSize(13, 11);
		decreaseButton.eventAction().addListener(pListener, "doDecrease");

		UIPanel topBorder = new UIPanel();
		topBorder.setBackground(UIColor.lightGray);
		topBorder.setPreferredSize(1, 1);

		UIPanel bottomBorder = new UIPanel();
		bottomBorder.setBackground(UIColor.lightGray);
		bottomBorder.setPreferredSize(1, 1);

		UIFormLayout formLayout = new UIFormLayout();
		formLayout.setMargins(0, 0, 0, 0);
		// A horizontal gap of -1 makes the editor and the buttons overlap by one pixel, so their
		// borders merge.
		formLayout.setHorizontalGap(-1);

		setBackground(null);
		setLayout(formLayout);
		add(topBorder, formLayout.getTopAlignedConstraints(-1, 0, -1, 0));
		add(bottomBorder, formLayout.getBottomAlignedConstraints(-1, 0, -1, 0));
		add(editor, formLayout.getConstraints(0, 0, -2, 0));
		add(increaseButton, formLayout.getTopAlignedConstraints(-1, 0));
		add(decreaseButton, formLayout.getBottomAlignedConstraints(-1, 0));

		IConstraints topConstraints = formLayout.getConstraints(topBorder);
		IConstraints bottomConstraints = formLayout.getConstraints(bottomBorder);

		// The 1-pixel lines are stretched from the button column's left anchor to 5 pixels right
		// of it. The bottom line shares the same right anchor, so both lines stay equal in length.
		topConstraints.setRightAnchor(formLayout.createAnchor(topConstraints.getLeftAnchor(), 5));
		bottomConstraints.setRightAnchor(topConstraints.getRightAnchor());
	}

	@Override
	public void setEnabled(boolean pEnabled)
	{
		super.setEnabled(pEnabled);
		increaseButton.setEnabled(pEnabled);
		decreaseButton.setEnabled(pEnabled);
		editor.setEnabled(pEnabled);
	}

	public UIEditor getEditor() {
		return editor;
	}

	public UIButton getIncreaseButton() {
		return increaseButton;
	}

	public UIButton getDecreaseButton() {
		return decreaseButton;
	}
}
