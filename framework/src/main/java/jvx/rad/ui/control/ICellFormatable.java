package jvx.rad.ui.control;

/**
 * The <code>ICellFormatable</code> is a control whose cells can be formatted with an {@link ICellFormatter}.
 */
public interface ICellFormatable
{
	/**
	 * Gets the cell formatter.
	 * 
	 * @return the cell formatter
	 */
	public ICellFormatter getCellFormatter();

	/**
	 * Sets the cell formatter (<code>null</code> for the default format).
	 * 
	 * @param pCellFormatter the cell formatter
	 */
	public void setCellFormatter(ICellFormatter pCellFormatter);
}
