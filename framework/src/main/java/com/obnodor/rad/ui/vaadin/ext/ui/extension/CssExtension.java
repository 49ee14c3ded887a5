/*
 * Keeps an ordered list of CssExtensionAttribute objects on the server and mirrors it into the
 * shared state as JSON strings, so the client side receives the full list after every change.
 * Adding and removing both call updateState, which rebuilds the state list from scratch. The
 * attributes field is the only source for that list, and nothing else in this class edits the
 * state list. The constructor attaches the extension to its target at once.
 */
package com.obnodor.rad.ui.vaadin.ext.ui.extension;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.ui.vaadin.ext.ui.client.CssExtensionAttribute;
import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.shared.JavaScriptExtensionState;

import elemental.json.Json;
import elemental.json.JsonObject;

/**
 * The <code>CssExtension</code> applies {@link CssExtensionAttribute}s in the browser: style
 * properties or style class names on the extended component's element or on an element found
 * from it. Removing an attribute takes its setting away again.
 */
@JavaScript("cssextension.js")
public class CssExtension extends AbstractJavaScriptExtension
{
	/** the added attributes. */
	private final List<CssExtensionAttribute> attributes = new ArrayList<CssExtensionAttribute>();

	/**
	 * Creates a new extension for the given component.
	 *
	 * @param pTarget the extended component or UI
	 */
	public CssExtension(AbstractClientConnector pTarget)
	{
		extend(pTarget);
	}

	/**
	 * Adds an attribute. An attribute that was already added is applied again with its current values.
	 *
	 * @param pAttribute the attribute
	 */
	public void addAttribute(CssExtensionAttribute pAttribute)
	{
		if (pAttribute != null)
		{
			// Removing first, by identity since the attribute defines no equals, keeps one entry
			// per object and moves a re-added attribute to the end of the order.
			attributes.remove(pAttribute);
			attributes.add(pAttribute);

			// Rewrites the whole state even when the same attribute is re-added, so values changed
			// through its setters are picked up.
			updateState();
		}
	}

	/**
	 * Removes an attribute.
	 *
	 * @param pAttribute the attribute
	 */
	public void removeAttribute(CssExtensionAttribute pAttribute)
	{
		// A null or unknown attribute changes nothing and leaves the state untouched.
		if (pAttribute != null && attributes.remove(pAttribute))
		{
			updateState();
		}
	}

	/**
	 * Gets the added attributes.
	 *
	 * @return the attributes, in the order of adding
	 */
	public List<CssExtensionAttribute> getAttributes()
	{
		// Returns a copy, so callers cannot change the list without the state being rewritten.
		return new ArrayList<CssExtensionAttribute>(attributes);
	}

	/**
	 * Writes the attributes, as JSON objects, to the shared state.
	 */
	private void updateState()
	{
		// getState() also marks the state dirty, so the rebuilt list is sent to the browser.
		List<String> list = getState().attributes;
		list.clear();

		for (CssExtensionAttribute att : attributes)
		{
			JsonObject obj = Json.createObject();
			// Nulls become empty strings, so every object has the same five keys. Example: new
			// CssExtensionAttribute("color", "red") gives
			// {"attribute":"color","value":"red","elementClassName":"","searchDirection":0,"classAttribute":false}.
			obj.put("attribute", att.getAttribute() == null ? "" : att.getAttribute());
			obj.put("value", att.getValue() == null ? "" : att.getValue());
			obj.put("elementClassName", att.getElementClassName() == null ? "" : att.getElementClassName());
			obj.put("searchDirection", att.getSearchDirection());
			obj.put("classAttribute", att.isClassAttribute());

			list.add(obj.toJson());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CssExtensionState getState()
	{
		return (CssExtensionState)super.getState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CssExtensionState getState(boolean pMarkAsDirty)
	{
		return (CssExtensionState)super.getState(pMarkAsDirty);
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * The shared state of the {@link CssExtension}.
	 */
	public static class CssExtensionState extends JavaScriptExtensionState
	{
		/** the attributes as JSON objects. */
		public List<String> attributes = new ArrayList<String>();

	}	// CssExtensionState

}	// CssExtension
