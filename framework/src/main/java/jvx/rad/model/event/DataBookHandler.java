/*
 * Routes data book events to IDataBookListener instances; ModelEventHandler, given the listener
 * class here, does all the listener keeping and dispatch.
 */
package jvx.rad.model.event;

/**
 * Dispatches {@link DataBookEvent}s to {@link IDataBookListener}s.
 */
public class DataBookHandler extends ModelEventHandler<IDataBookListener>
{
	/**
	 * Creates a new DataBookHandler.
	 */
	public DataBookHandler()
	{
		super(IDataBookListener.class);
	}

}	// DataBookHandler
