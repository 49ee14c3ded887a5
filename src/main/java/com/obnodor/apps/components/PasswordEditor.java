/*
 * Shows an edited column as masked text and can switch it to plain text. The editor swaps between
 * two single-line text cell editors, one masked and one plain. It places its own resource next to
 * a toggle button in a form-layout panel, and that panel becomes the shown component. A click on
 * the button flips passwordVisible through setPasswordVisible, which changes the cell editor, the
 * icon and the tooltip together. The button starts hidden, and setToggleButtonVisible must be
 * called to offer it.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UITextCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataRow;
import jvx.rad.ui.celleditor.ITextCellEditor;

/**
 * A <code>PasswordEditor</code> edits a column as password: the text is masked. An optional toggle
 * button shows and hides the password.
 */
public class PasswordEditor extends UIEditor
{
	/** The cell editor for the masked password. */
	private transient UITextCellEditor cePassword = new UITextCellEditor(ITextCellEditor.TEXT_PLAIN_PASSWORD);

	/** The cell editor for the visible password. */
	private transient UITextCellEditor cePlain = new UITextCellEditor(ITextCellEditor.TEXT_PLAIN_SINGLELINE);

	/** The panel with the editor and the toggle button. */
	private transient UIPanel panMain;

	/** The toggle button. */
	private transient UIButton butToggle = new UIButton();

	/** Whether the password is shown as plain text. */
	private boolean passwordVisible = false;

	/**
	 * Creates a new instance of <code>PasswordEditor</code>.
	 */
	public PasswordEditor()
	{
		super();

		// The masked editor is set first so that the initial state matches passwordVisible being
		// false.
		setCellEditor(cePassword);

		butToggle.setImage(UIImage.getImage("FontAwesome.eye"));
		butToggle.setToolTipText("Show password");
		// Not focusable, so keyboard focus stays in the text field and tabbing skips the button.
		butToggle.setFocusable(false);
		butToggle.setBorderPainted(false);
		// Hidden by default. The password can still be switched in code through
		// setPasswordVisible.
		butToggle.setVisible(false);
		// The listener is bound by method name, so renaming doTogglePasswordVisible breaks the
		// toggle.
		butToggle.eventAction().addListener(this, "doTogglePasswordVisible");

		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);
		layout.setHorizontalGap(0);

		panMain = new UIPanel(layout);
		// The editor's own resource spans from column 0 to -2 and the button sits at -1, which
		// keeps the button to the right of the text with no gap.
		panMain.getUIResource().add(uiResource, layout.getUIResource().getConstraints(0, 0, -2, 0));
		panMain.add(butToggle, layout.getConstraints(-1, 0));

		// The panel, not the bare editor, becomes the shown component, so both the field and the
		// button appear.
		setUIComponent(panMain);
	}

	/**
	 * Creates a new instance of <code>PasswordEditor</code> for a column of a data row.
	 *
	 * @param pDataRow the data row
	 * @param pColumnName the column
	 */
	public PasswordEditor(IDataRow pDataRow, String pColumnName)
	{
		// The parameterless constructor runs first, so the cell editor and panel exist before the
		// row and column are bound.
		this();

		setDataRow(pDataRow);
		setColumnName(pColumnName);
	}

	/**
	 * Shows or hides the password as plain text.
	 */
	public void doTogglePasswordVisible()
	{
		setPasswordVisible(!passwordVisible);
	}

	/**
	 * Sets whether the password is shown as plain text.
	 *
	 * @param pVisible <code>true</code> to show the password
	 */
	public void setPasswordVisible(boolean pVisible)
	{
		passwordVisible = pVisible;

		// Only the cell editor is swapped; this method does not change the data row and column
		// bound to the editor.
		setCellEditor(pVisible ? cePlain : cePassword);

		// The icon and tooltip describe the next action: eye-slash and "Hide password" while the
		// text is plain.
		butToggle.setImage(UIImage.getImage(pVisible ? "FontAwesome.eye-slash" : "FontAwesome.eye"));
		butToggle.setToolTipText(pVisible ? "Hide password" : "Show password");
	}

	/**
	 * Gets whether the password is shown as plain text.
	 *
	 * @return <code>true</code> if the password is shown
	 */
	public boolean isPasswordVisible()
	{
		return passwordVisible;
	}

	/**
	 * Sets whether the toggle button is shown.
	 *
	 * @param pVisible <code>true</code> to show the toggle button
	 */
	public void setToggleButtonVisible(boolean pVisible)
	{
		butToggle.setVisible(pVisible);
	}

	/**
	 * Gets whether the toggle button is shown.
	 *
	 * @return <code>true</code> if the toggle button is shown
	 */
	public boolean isToggleButtonVisible()
	{
		return butToggle.isVisible();
	}

	/**
	 * Enables or disables the editor and the toggle button.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		super.setEnabled(pEnabled);

		// The button is enabled and disabled together with the editor, so a disabled editor
		// doesn't offer an active toggle.
		butToggle.setEnabled(pEnabled);
	}
}
