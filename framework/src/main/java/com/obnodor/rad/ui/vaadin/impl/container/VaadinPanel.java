/*
 * Wraps a SimplePanel as a container and controls its CSS overflow through one attribute on the
 * component's CSS extension. The constructor sets overflow to hidden, so a new panel clips its
 * content. setOverflow keeps the field and the attribute in step by removing the previous
 * attribute before adding a new one, so at most one overflow attribute is registered at a time.
 * Subclasses pass their own SimplePanel through the protected constructor and may change the
 * overflow afterwards.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import com.obnodor.rad.ui.vaadin.ext.ui.SimplePanel;
import com.obnodor.rad.ui.vaadin.ext.ui.client.CssExtensionAttribute;
import com.obnodor.rad.ui.vaadin.impl.VaadinContainer;

import jvx.rad.ui.container.IPanel;

/**
 * The web implementation of {@link IPanel}: a {@link SimplePanel}. A panel hides content that does
 * not fit (CSS <code>overflow: hidden</code>) unless another overflow is set.
 */
public class VaadinPanel extends VaadinContainer<SimplePanel> implements IPanel
{
	/** the default overflow. */
	public static final String OVERFLOW_HIDDEN = "hidden";

	/** the overflow attribute. */
	private CssExtensionAttribute overflowAttribute;

	/** the overflow. */
	private String overflow;

	/**
	 * Creates a new panel.
	 */
	public VaadinPanel()
	{
		this(new SimplePanel());
	}

	/**
	 * Creates a new panel for the given simple panel.
	 *
	 * @param pPanel the simple panel
	 */
	protected VaadinPanel(SimplePanel pPanel)
	{
		super(pPanel);

		// Every panel starts out clipped; a subclass such as the scroll panel calls setOverflow
		// again, which replaces this attribute.
		setOverflow(OVERFLOW_HIDDEN);
	}

	/**
	 * Gets the CSS overflow of the panel.
	 *
	 * @return the overflow or <code>null</code> if the style sheets decide
	 */
	public String getOverflow()
	{
		return overflow;
	}

	/**
	 * Sets the CSS overflow of the panel, e.g. <code>hidden</code>, <code>auto</code> or
	 * <code>visible</code>.
	 *
	 * @param pOverflow the overflow or <code>null</code> to let the style sheets decide
	 */
	public void setOverflow(String pOverflow)
	{
		overflow = pOverflow;

		if (overflowAttribute != null)
		{
			// The old attribute is removed first; without this step, switching from hidden to auto
			// would leave two overflow attributes on the extension.
			getCssExtension().removeAttribute(overflowAttribute);
			overflowAttribute = null;
		}

		// A null overflow leaves no attribute at all, so only the style sheets decide.
		if (pOverflow != null)
		{
			overflowAttribute = new CssExtensionAttribute("overflow", pOverflow);
			getCssExtension().addAttribute(overflowAttribute);
		}
	}

}	// VaadinPanel
