/*
 * Keeps a set of toggle components mutually exclusive and turns their clicks into one group action
 * event. Each added button gets doButtonAction registered by name as its action listener; that
 * handler finds the clicked member, updates selectedButton through select, which corrects every
 * member's selected flag, and then forwards the event to the listeners of eventAction.
 * setSelectedButton and setSelectedIndex change the selection from code and fire the group event
 * only when autoDispatchActionEventOnSetSelect is on. allowDeselect and repeatEvents decide what a
 * click on the already selected button does.
 */
package com.obnodor.apps.components;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * An <code>ActionGroup</code> groups toggle buttons (e.g. radio or toggle buttons), so that only
 * one of them is selected. A click on a button selects it and calls the listeners of
 * {@link #eventAction()}.
 */
public class ActionGroup
{
	//****************************************************************
	// Members
	//****************************************************************

	/** The buttons. */
	private List<IToggleActionComponent> buttons = new ArrayList<IToggleActionComponent>();

	/** The action event. */
	private ActionHandler eventAction;

	/** The selected button. */
	private IToggleActionComponent selectedButton;

	/** Whether a click on the selected button deselects it. */
	private boolean allowDeselect = false;

	/** Whether setting the selection calls the action listeners. */
	private boolean autoDispatchActionEventOnSetSelect = false;

	/** Whether a click on the selected button calls the action listeners again. */
	private boolean repeatEvents = true;

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Creates a new instance of <code>ActionGroup</code> with the given buttons.
	 *
	 * @param pButtons the buttons
	 */
	public ActionGroup(IToggleActionComponent... pButtons)
	{
		// Null and duplicate buttons in the array are skipped by addButtons and addButton.
		addButtons(pButtons);
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Adds a button. A selected button becomes the selected button of the group.
	 *
	 * @param pButton the button
	 */
	public void addButton(IToggleActionComponent pButton)
	{
		// Null and duplicate buttons are ignored, so the listener is registered at most once per
		// button.
		if (pButton != null && !buttons.contains(pButton))
		{
			buttons.add(pButton);

			// The listener is found by method name, so doButtonAction must keep its name and stay
			// public.
			pButton.eventAction().addListener(this, "doButtonAction");

			// When several added buttons are already selected, the last one added wins and the
			// earlier ones are deselected.
			if (pButton.isSelected())
			{
				select(pButton);
			}
		}
	}

	/**
	 * Adds buttons.
	 *
	 * @param pButtons the buttons
	 */
	public void addButtons(IToggleActionComponent... pButtons)
	{
		if (pButtons != null)
		{
			for (IToggleActionComponent button : pButtons)
			{
				addButton(button);
			}
		}
	}

	/**
	 * Removes a button.
	 *
	 * @param pButton the button
	 */
	public void removeButton(IToggleActionComponent pButton)
	{
		// Only a member has its listener removed; the removed button keeps its own selected flag.
		if (buttons.remove(pButton))
		{
			pButton.eventAction().removeListener(this, "doButtonAction");

			if (selectedButton == pButton)
			{
				selectedButton = null;
			}
		}
	}

	/**
	 * Handles the click on a button of the group.
	 *
	 * @param pEvent the action event of the button
	 * @throws Throwable if a listener fails
	 */
	public void doButtonAction(UIActionEvent pEvent) throws Throwable
	{
		IToggleActionComponent button = findButton(pEvent.getSource());

		if (button == null)
		{
			return;
		}

		// A click on the selected button: if the click cleared its flag and deselection is
		// allowed, the group ends with no selection; otherwise the flag is set again, and the
		// listeners are skipped when repeatEvents is off. Example: A selected, allowDeselect
		// false, repeatEvents false, click on A: A stays selected and no group event fires.
		if (button == selectedButton)
		{
			if (allowDeselect && !button.isSelected())
			{
				select(null);
			}
			else
			{
				button.setSelected(true);

				if (!repeatEvents)
				{
					return;
				}
			}
		}
		else
		{
			// A click on another member makes it the only selected one before the listeners run.
			select(button);
		}

		dispatchAction(pEvent);
	}

	/**
	 * Finds the button of the group that is the given event source.
	 *
	 * @param pSource the event source
	 * @return the button or <code>null</code>
	 */
	private IToggleActionComponent findButton(Object pSource)
	{
		for (IToggleActionComponent button : buttons)
		{
			// The event source may be the button itself or the object it reports from
			// getEventSource, so both are compared.
			if (button == pSource || button.getEventSource() == pSource)
			{
				return button;
			}
		}

		return null;
	}

	/**
	 * Selects the button and deselects all other buttons.
	 *
	 * @param pButton the button or <code>null</code> to deselect all
	 */
	private void select(IToggleActionComponent pButton)
	{
		selectedButton = pButton;

		for (IToggleActionComponent button : buttons)
		{
			// Only buttons whose flag differs are changed, so setSelected is not called on buttons
			// already in the right state; null deselects all.
			boolean bSelected = button == pButton;

			if (button.isSelected() != bSelected)
			{
				button.setSelected(bSelected);
			}
		}
	}

	/**
	 * Calls the action listeners.
	 *
	 * @param pEvent the action event
	 * @throws Throwable if a listener fails
	 */
	private void dispatchAction(UIActionEvent pEvent) throws Throwable
	{
		// No handler is created just to dispatch; without any registered listeners the event is
		// dropped.
		if (eventAction != null)
		{
			eventAction.dispatchEvent(pEvent);
		}
	}

	/**
	 * Gets the action event, called after a button of the group was selected.
	 *
	 * @return the event
	 */
	public ActionHandler eventAction()
	{
		if (eventAction == null)
		{
			eventAction = new ActionHandler();
		}

		return eventAction;
	}

	/**
	 * Gets the selected button.
	 *
	 * @return the selected button or <code>null</code>
	 */
	public IToggleActionComponent getSelectedButton()
	{
		return selectedButton;
	}

	/**
	 * Selects a button. With auto dispatch, the action listeners are called.
	 *
	 * @param pButton the button or <code>null</code> to deselect all
	 */
	public void setSelectedButton(IToggleActionComponent pButton)
	{
		// Buttons outside the group are rejected; null is allowed and clears the selection.
		if (pButton != null && !buttons.contains(pButton))
		{
			throw new IllegalArgumentException("The button is not part of the group!");
		}

		// Computed before select, which overwrites selectedButton.
		boolean bChanged = pButton != selectedButton;

		select(pButton);

		// Fires only with auto dispatch, a non-null button and either a real change or
		// repeatEvents; e.g. setting the already selected button with repeatEvents false fires
		// nothing.
		if (autoDispatchActionEventOnSetSelect && pButton != null && (bChanged || repeatEvents))
		{
			try
			{
				dispatchAction(new UIActionEvent(pButton, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, pButton.getActionCommand()));
			}
			catch (Throwable th)
			{
				// This method declares no exception, so listener failures are passed to
				// ExceptionHandler.raise.
				ExceptionHandler.raise(th);
			}
		}
	}

	/**
	 * Gets the index of the selected button.
	 *
	 * @return the index or -1 if no button is selected
	 */
	public int getSelectedIndex()
	{
		// No button in the list is null, so indexOf(null) yields -1 when nothing is selected.
		return buttons.indexOf(selectedButton);
	}

	/**
	 * Selects the button at the index.
	 *
	 * @param pIndex the index or -1 to deselect all
	 */
	public void setSelectedIndex(int pIndex)
	{
		// Any negative index deselects all; an index past the end throws from List.get.
		setSelectedButton(pIndex < 0 ? null : buttons.get(pIndex));
	}

	/**
	 * Gets the number of buttons.
	 *
	 * @return the number of buttons
	 */
	public int getButtonCount()
	{
		return buttons.size();
	}

	/**
	 * Gets the button at the index.
	 *
	 * @param pIndex the index
	 * @return the button
	 */
	public IToggleActionComponent getButton(int pIndex)
	{
		return buttons.get(pIndex);
	}

	/**
	 * Sets whether a click on the selected button deselects it.
	 *
	 * @param pAllowDeselect <code>true</code> to allow deselection
	 */
	public void setAllowDeselect(boolean pAllowDeselect)
	{
		allowDeselect = pAllowDeselect;
	}

	/**
	 * Gets whether a click on the selected button deselects it.
	 *
	 * @return <code>true</code> if deselection is allowed
	 */
	public boolean isAllowDeselect()
	{
		return allowDeselect;
	}

	/**
	 * Sets whether setting the selection calls the action listeners.
	 *
	 * @param pAutoDispatch <code>true</code> to call the listeners
	 */
	public void setAutoDispatchActionEventOnSetSelect(boolean pAutoDispatch)
	{
		autoDispatchActionEventOnSetSelect = pAutoDispatch;
	}

	/**
	 * Gets whether setting the selection calls the action listeners.
	 *
	 * @return <code>true</code> if the listeners are called
	 */
	public boolean isAutoDispatchActionEventOnSetSelect()
	{
		return autoDispatchActionEventOnSetSelect;
	}

	/**
	 * Sets whether a click on the selected button calls the action listeners again.
	 *
	 * @param pRepeatEvents <code>true</code> to call the listeners again
	 */
	public void setRepeatEvents(boolean pRepeatEvents)
	{
		repeatEvents = pRepeatEvents;
	}

	/**
	 * Gets whether a click on the selected button calls the action listeners again.
	 *
	 * @return <code>true</code> if the listeners are called again
	 */
	public boolean isRepeatEvents()
	{
		return repeatEvents;
	}
}
