/*
 * Resolves the factory that creates platform resources: a factory registered for the current
 * thread is used first, otherwise the application wide one. getFactoryInstance creates each
 * factory class once, caches it and makes it the application wide factory. The thread methods
 * affect only the calling thread.
 */
package jvx.rad.genui;

import java.util.HashMap;
import java.util.Map;

import jvx.rad.ui.IFactory;

/**
 * The <code>UIFactoryManager</code> holds the {@link IFactory} that creates the platform resources of
 * all generic UI classes. A factory can be registered for the whole application or only for the
 * current thread; the thread factory wins.
 */
public final class UIFactoryManager
{
	/** The factory instances per factory class. */
	private static final Map<Class<?>, IFactory> FACTORY_INSTANCES = new HashMap<Class<?>, IFactory>();

	/** The factory of the current thread. */
	private static final ThreadLocal<IFactory> THREAD_FACTORY = new ThreadLocal<IFactory>();

	/** The application wide factory. */
	private static IFactory globalFactory;

	/**
	 * Invisible constructor, because the <code>UIFactoryManager</code> is a utility class.
	 */
	private UIFactoryManager()
	{
	}

	/**
	 * Gets the factory of the current thread, or the application wide factory if the thread has none.
	 *
	 * @return the factory or <code>null</code> if no factory is set
	 */
	public static IFactory getFactory()
	{
		// A thread factory, when set, hides the application wide one for this thread only. The
		// method returns null only when neither is set.
		IFactory factory = THREAD_FACTORY.get();

		if (factory != null)
		{
			return factory;
		}

		return globalFactory;
	}

	/**
	 * Gets the single instance of the given factory class and uses it as application wide factory.
	 * The instance is created once per class.
	 *
	 * @param pFactoryClass the factory class
	 * @return the factory instance
	 */
	public static synchronized IFactory getFactoryInstance(Class<? extends IFactory> pFactoryClass)
	{
		IFactory factory = FACTORY_INSTANCES.get(pFactoryClass);

		if (factory == null)
		{
			// The class needs a no-argument constructor. Any failure to create it is rethrown as
			// IllegalArgumentException, and nothing is cached.
			try
			{
				factory = pFactoryClass.getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("Can't create factory " + pFactoryClass.getName(), e);
			}

			FACTORY_INSTANCES.put(pFactoryClass, factory);
		}

		// The factory is set on every call, also for a cached instance, so the last call decides
		// the application wide factory.
		globalFactory = factory;

		return factory;
	}

	/**
	 * Gets the single instance of the factory with the given class name and uses it as application
	 * wide factory.
	 *
	 * @param pFactoryClassName the fully qualified class name of the factory
	 * @return the factory instance
	 * @throws ClassNotFoundException if the class does not exist
	 */
	@SuppressWarnings("unchecked")
	public static IFactory getFactoryInstance(String pFactoryClassName) throws ClassNotFoundException
	{
		// A class name that can't be loaded throws ClassNotFoundException before anything is
		// created or set.
		return getFactoryInstance((Class<? extends IFactory>)Class.forName(pFactoryClassName));
	}


	/**
	 * Registers a factory for the current thread only.
	 *
	 * @param pFactory the factory
	 */
	public static void registerThreadFactoryInstance(IFactory pFactory)
	{
		// The thread keeps this factory until unregisterThreadFactoryInstance is called on it.
		// Setting null makes getFactory fall back to the application wide factory.
		THREAD_FACTORY.set(pFactory);
	}

	/**
	 * Removes the factory of the current thread.
	 */
	public static void unregisterThreadFactoryInstance()
	{
		THREAD_FACTORY.remove();
	}
}
