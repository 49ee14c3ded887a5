/*
 * Tracks two lists in the shared state of a UI extension. The first holds the names of style
 * sheets served as connector resources under the key "css_" plus the name. The second holds the
 * paths of style sheets to take off the page. Adding, clearing and deleting edit the lists and the
 * resources together, and getState() marks the state dirty, so every change is sent on the next
 * round trip.
 */
package com.obnodor.rad.ui.vaadin.ext.ui.extension;

import java.util.ArrayList;
import java.util.List;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.server.Resource;
import com.vaadin.shared.JavaScriptExtensionState;
import com.vaadin.ui.UI;

/**
 * The <code>UIExtension</code> manages the style sheets of a UI in the browser: it adds
 * <code>link</code> elements for style sheets that the server offers as resources, removes them
 * again and removes style sheets of the host page. The list lives in the shared state, so a page
 * reload shows the same style sheets.
 */
@JavaScript("uiextension.js")
public class UIExtension extends AbstractJavaScriptExtension
{
	/** the prefix of the resource keys of style sheets. */
	private static final String RESOURCE_PREFIX = "css_";

	/**
	 * Creates a new extension for the given UI.
	 *
	 * @param pUI the UI
	 */
	public UIExtension(UI pUI)
	{
		extend(pUI);
	}

	/**
	 * Adds a style sheet. A style sheet with the same name is replaced.
	 *
	 * @param pName the name of the style sheet
	 * @param pResource the style sheet content
	 */
	public void addStylesheet(String pName, Resource pResource)
	{
		UIExtensionState state = getState();

		// Registering under the same key replaces any earlier resource of this name. Example: the
		// name theme.css is stored under css_theme.css.
		setResource(RESOURCE_PREFIX + pName, pResource);

		// Removing before adding keeps each name once and moves it to the end. Dropping it from
		// the deleted list stops an earlier deleteStylesheet of the same name from still taking it
		// away.
		state.stylesheets.remove(pName);
		state.stylesheets.add(pName);
		state.deletedStylesheets.remove(pName);
	}

	/**
	 * Removes all style sheets that were added with {@link #addStylesheet(String, Resource)}.
	 */
	public void clearStylesheets()
	{
		UIExtensionState state = getState();

		// Only the added sheets are dropped. The deleted list stays as it is, so page style sheets
		// removed before stay removed.
		for (String name : state.stylesheets)
		{
			setResource(RESOURCE_PREFIX + name, null);
		}

		state.stylesheets.clear();
	}

	/**
	 * Removes a style sheet of the page: every style sheet link whose address ends with the given
	 * path, or the style sheet added with this name.
	 *
	 * @param pPath the path or name of the style sheet
	 */
	public void deleteStylesheet(String pPath)
	{
		UIExtensionState state = getState();

		// The argument is tried as an added name first. Whether or not it was one, it is also
		// recorded once as a deleted path.
		if (state.stylesheets.remove(pPath))
		{
			setResource(RESOURCE_PREFIX + pPath, null);
		}

		if (!state.deletedStylesheets.contains(pPath))
		{
			state.deletedStylesheets.add(pPath);
		}
	}

	/**
	 * Gets the names of the added style sheets.
	 *
	 * @return the names, in the order of adding
	 */
	public List<String> getStylesheets()
	{
		// getState(false) reads without marking the state dirty, so a plain query sends nothing to
		// the browser.
		return new ArrayList<String>(getState(false).stylesheets);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected UIExtensionState getState()
	{
		return (UIExtensionState)super.getState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected UIExtensionState getState(boolean pMarkAsDirty)
	{
		return (UIExtensionState)super.getState(pMarkAsDirty);
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * The shared state of the {@link UIExtension}.
	 */
	public static class UIExtensionState extends JavaScriptExtensionState
	{
		/** the names of the added style sheets (resource key = "css_" + name). */
		public List<String> stylesheets = new ArrayList<String>();

		/** the paths of the removed page style sheets. */
		public List<String> deletedStylesheets = new ArrayList<String>();

	}	// UIExtensionState

}	// UIExtension
