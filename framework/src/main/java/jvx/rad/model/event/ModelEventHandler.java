/*
 * Wraps the generic event handler so that model listeners, whose methods may throw any Throwable,
 * report failures as ModelException. The constructors only pass the listener type, and the method
 * name if given, to the base class. dispatchEvent lets unchecked throwables and ModelException
 * pass unchanged and wraps every other checked throwable.
 */
package jvx.rad.model.event;

import jvx.rad.model.ModelException;
import jvx.rad.util.EventHandler;

/**
 * An event handler of the model: dispatching throws a {@link ModelException} when a listener fails.
 * 
 * @param <L> the listener type
 */
public class ModelEventHandler<L> extends EventHandler<L>
{
	/**
	 * Creates a handler for a listener type with one method.
	 * 
	 * @param pListenerType the listener type
	 */
	public ModelEventHandler(Class<L> pListenerType)
	{
		super(pListenerType);
	}

	/**
	 * Creates a handler for a listener type with several methods.
	 * 
	 * @param pListenerType the listener type
	 * @param pMethodName the listener method to call
	 */
	public ModelEventHandler(Class<L> pListenerType, String pMethodName)
	{
		super(pListenerType, pMethodName);
	}

	/**
	 * Calls every listener; a failing listener ends the dispatch with a ModelException.
	 * 
	 * @param pEventParameter the event parameters
	 * @return the last non-null result of a listener
	 * @throws ModelException if a listener fails
	 */
	@Override
	public Object dispatchEvent(Object... pEventParameter) throws ModelException
	{
		// ModelException is caught before Throwable so it is rethrown as is rather than wrapped a
		// second time. RuntimeException and Error also pass through unchanged.
		try
		{
			return super.dispatchEvent(pEventParameter);
		}
		catch (ModelException me)
		{
			throw me;
		}
		catch (RuntimeException re)
		{
			throw re;
		}
		catch (Error er)
		{
			throw er;
		}
		catch (Throwable th)
		{
			// A Throwable without a message gets its toString() as the message, so the message of
			// the new ModelException is never null on this path.
			throw new ModelException(th.getMessage() == null ? th.toString() : th.getMessage(), th);
		}
	}

}	// ModelEventHandler
