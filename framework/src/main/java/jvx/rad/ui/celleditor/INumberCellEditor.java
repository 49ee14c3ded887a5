package jvx.rad.ui.celleditor;

import java.util.Locale;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IAlignmentConstants;

/**
 * The <code>INumberCellEditor</code> edits a number with a text field.
 */
public interface INumberCellEditor extends ICellEditor, IAlignmentConstants
{
	/**
	 * Gets the number pattern, as used by <code>java.text.DecimalFormat</code> (<code>null</code> for the default pattern of the locale).
	 * 
	 * @return the number pattern, as used by <code>java.text.DecimalFormat</code> (<code>null</code> for the default pattern of the locale)
	 */
	public String getNumberFormat();

	/**
	 * Sets the number pattern, as used by <code>java.text.DecimalFormat</code> (<code>null</code> for the default pattern of the locale).
	 * 
	 * @param pNumberFormat the number format
	 */
	public void setNumberFormat(String pNumberFormat);

	/**
	 * Gets the locale (<code>null</code> for the default locale).
	 * 
	 * @return the locale (<code>null</code> for the default locale)
	 */
	public Locale getLocale();

	/**
	 * Sets the locale (<code>null</code> for the default locale).
	 * 
	 * @param pLocale the locale
	 */
	public void setLocale(Locale pLocale);
}
