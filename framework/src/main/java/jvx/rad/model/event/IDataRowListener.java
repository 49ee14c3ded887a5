package jvx.rad.model.event;

/**
 * Gets told about value changes of a data row.
 */
public interface IDataRowListener
{
	/**
	 * Tells that values of the data row changed.
	 * 
	 * @param pDataRowEvent the event
	 * @throws Throwable if the listener fails
	 */
	public void valuesChanged(DataRowEvent pDataRowEvent) throws Throwable;

}	// IDataRowListener
