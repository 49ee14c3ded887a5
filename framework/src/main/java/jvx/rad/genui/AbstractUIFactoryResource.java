/*
 * Wraps a platform resource that is built lazily from the factory UIFactoryManager reports as
 * current, and rebuilt whenever that factory instance changes, so a constant such as a color can
 * be declared before any factory exists. Subclasses supply only createUIResource; the getters here
 * decide when to call it.
 */
package jvx.rad.genui;

import jvx.rad.ui.IFactory;

/**
 * The <code>AbstractUIFactoryResource</code> is the base for generic resources that can live before
 * or across factories, e.g. colors and fonts used as constants. The platform resource is created on
 * first use and created again when the current factory of {@link UIFactoryManager} changes.
 *
 * @param <UI> the type of the wrapped resource
 */
public abstract class AbstractUIFactoryResource<UI> extends UIResource<UI>
{
	/** The factory that created the current platform resource. */
	private transient IFactory factory;

	/**
	 * Creates a new <code>AbstractUIFactoryResource</code>. The platform resource is created lazily.
	 */
	protected AbstractUIFactoryResource()
	{
		super(null);
	}

	/**
	 * Creates the platform resource with the given factory.
	 *
	 * @param pFactory the factory
	 * @return the platform resource
	 */
	protected abstract UI createUIResource(IFactory pFactory);

	/**
	 * Gets the platform resource for the current factory. It is created if it does not exist or if
	 * the factory changed.
	 *
	 * @return the platform resource
	 */
	@Override
	public UI getUIResource()
	{
		IFactory current = UIFactoryManager.getFactory();

		// Factories are compared by identity. With no current factory nothing is created, and the
		// cached resource, possibly null, is returned.
		if (current != null && (uiResource == null || current != factory))
		{
			uiResource = createUIResource(current);
			factory = current;
		}

		return uiResource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getResource()
	{
		// Refreshes the resource for the current factory before the inherited getter reads it.
		getUIResource();

		return super.getResource();
	}
}
