package jvx.rad.model.event;

/**
 * Gets told about changes of a data book (row selection, insert, update, delete, reload, ...).
 */
public interface IDataBookListener
{
	/**
	 * Tells that the data book changed.
	 * 
	 * @param pDataBookEvent the event
	 * @throws Throwable if the listener fails
	 */
	public void dataBookChanged(DataBookEvent pDataBookEvent) throws Throwable;

}	// IDataBookListener
