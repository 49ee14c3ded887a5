/*
 * Extends the normal web menu by adding the style class corporation to the generated page body
 * once the application is configured, so the style sheets can show the corporate look. The class
 * is attached through the CSS extension of the Vaadin launcher. With any other launcher, nothing
 * changes after the base configuration and the page keeps the normal look.
 */
package com.obnodor.apps.vaadin.web;

import com.obnodor.rad.ui.vaadin.ext.ui.client.CssExtensionAttribute;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.UILauncher;

/**
 * The <code>WebMenuCorporation</code> is the web menu of applications in corporation mode: the
 * web menu with the corporate look, that the style sheets give to pages whose body has the
 * style class <code>corporation</code>.
 */
public class WebMenuCorporation extends WebMenu
{
	/** the style class of the corporate look. */
	public static final String STYLE_CORPORATION = "corporation";

	/**
	 * Creates a new corporation menu for the application.
	 *
	 * @param pApplication the application
	 */
	public WebMenuCorporation(IApplication pApplication)
	{
		super(pApplication);
	}

	/**
	 * Configures the web menu and marks the page body with the corporate style class.
	 */
	@Override
	protected void configureApplication()
	{
		// The base configuration has to run first, because the style class is added on top of a
		// fully configured web menu.
		super.configureApplication();

		ILauncher launcher = getApplication().getLauncher();

		// Only a UILauncher that wraps a Vaadin UI launcher has the CSS extension this depends on;
		// other launchers skip the style class.
		if (launcher instanceof UILauncher && ((UILauncher)launcher).getUIResource() instanceof VaadinUI.VaadinUILauncher)
		{
			CssExtensionAttribute attribute = new CssExtensionAttribute("", STYLE_CORPORATION);
			// The attribute targets the element whose class name is v-generated-body and searches
			// upward from the extended component, and it is marked as a class attribute so the
			// value is set as a style class on that element.
			attribute.setElementClassName("v-generated-body");
			attribute.setSearchDirection(CssExtensionAttribute.SEARCH_UP);
			attribute.setClassAttribute(true);

			((VaadinUI.VaadinUILauncher)((UILauncher)launcher).getUIResource()).getCssExtension().addAttribute(attribute);
		}
	}

}	// WebMenuCorporation
