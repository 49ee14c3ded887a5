/*
 * Wraps a platform text field and turns edits into action events. One listener watches key
 * releases and focus loss, and on ENTER or leaving the field it compares the current text with the
 * value of the last action. Only a real change fires the action handler, and empty text counts as
 * null in that comparison. setValue resets the remembered value, so values set by code never fire
 * an action.
 */
package com.obnodor.rad.genui.component;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.component.UITextField;
import jvx.rad.ui.component.ITextField;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIFocusEvent;
import jvx.rad.ui.event.UIKeyEvent;
import jvx.rad.ui.event.type.focus.IFocusLostListener;
import jvx.rad.ui.event.type.key.IKeyReleasedListener;

/**
 * The <code>UIStringField</code> is a text field for a string value. Its action listeners are called when
 * the user confirms a changed value with ENTER or leaves the field after a change.
 */
public class UIStringField extends UITextField<ITextField>
{
	/** The key code of ENTER. */
	private static final int VK_ENTER = 10;

	/** The action handler. */
	private transient ActionHandler eventAction;

	/** The value of the last action. */
	private String lastValue;

	/**
	 * Creates a new <code>UIStringField</code>.
	 */
	public UIStringField()
	{
		// The key and focus events come from the platform text field made here.
		super(UIFactoryManager.getFactory().createTextField());

		EditListener listener = new EditListener();

		// The same listener object serves both events, so ENTER and focus loss share one change
		// check.
		eventKeyReleased().addListener(listener);
		eventFocusLost().addListener(listener);
	}

	/**
	 * Gets the handler of the action event, that is fired when a changed value is confirmed.
	 *
	 * @return the action handler
	 */
	public ActionHandler eventAction()
	{
		// The handler is created on first request; until then changes are tracked but nothing is
		// dispatched.
		if (eventAction == null)
		{
			eventAction = new ActionHandler();
		}

		return eventAction;
	}

	/**
	 * Sets the value. It is shown as text.
	 *
	 * @param pValue the value or <code>null</code>
	 */
	public void setValue(Object pValue)
	{
		String value = pValue == null ? null : pValue.toString();

		setText(value);

		// Remembering the value just shown means a later focus loss without user edits does not
		// fire an action for a value set by code.
		lastValue = getValueAsString();
	}

	/**
	 * Gets the value as string.
	 *
	 * @return the text, or <code>null</code> if the field is empty
	 */
	public String getValueAsString()
	{
		String text = getText();

		// Empty text is treated as null, so clearing a field that held null is not a change.
		if (text == null || text.length() == 0)
		{
			return null;
		}

		return text;
	}

	/**
	 * Fires the action event if the value changed since the last action.
	 */
	private void fireActionIfChanged()
	{
		String value = getValueAsString();

		// Null-safe comparison: null to null is no change, null to "x" or "x" to null is.
		if (value == null ? lastValue != null : !value.equals(lastValue))
		{
			// The remembered value is updated even when there is no handler, so a handler added
			// later only sees later changes.
			lastValue = value;

			if (eventAction != null)
			{
				// The event carries the current time, no modifier keys and the field name as its
				// action command.
				eventAction.dispatchEvent(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, getName()));
			}
		}
	}

	/**
	 * The <code>EditListener</code> confirms the value on ENTER and when the focus is lost.
	 */
	private final class EditListener implements IKeyReleasedListener, IFocusLostListener
	{
		/**
		 * {@inheritDoc}
		 */
		public void keyReleased(UIKeyEvent pKeyEvent)
		{
			if (pKeyEvent.getKeyCode() == VK_ENTER)
			{
				fireActionIfChanged();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void focusLost(UIFocusEvent pFocusEvent)
		{
			fireActionIfChanged();
		}
	}
}
