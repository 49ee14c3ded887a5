/*
 * Routes data row events to IDataRowListener instances; ModelEventHandler, given the listener
 * class here, does all the listener keeping and dispatch.
 */
package jvx.rad.model.event;

/**
 * Dispatches {@link DataRowEvent}s to {@link IDataRowListener}s.
 */
public class DataRowHandler extends ModelEventHandler<IDataRowListener>
{
	/**
	 * Creates a new DataRowHandler.
	 */
	public DataRowHandler()
	{
		super(IDataRowListener.class);
	}

}	// DataRowHandler
