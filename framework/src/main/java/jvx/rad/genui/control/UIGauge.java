/*
 * Wraps a platform gauge created by the factory and forwards every getter and setter to it
 * unchanged, keeping no state of its own. The gauge reads its value from a column of a data row,
 * optionally with a label column, and the minimum, maximum, warning and error limits are plain
 * doubles passed straight through. The editing calls are forwarded as well, so saveEditing can
 * throw the platform gauge's ModelException.
 */
package jvx.rad.genui.control;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.IGauge;

/**
 * The <code>UIGauge</code> is a generic gauge that shows the value of a column of a data row between
 * minimum and maximum, with warning and error ranges.
 */
public class UIGauge extends UIComponent<IGauge> implements IGauge
{
	/**
	 * Creates a new <code>UIGauge</code>.
	 */
	public UIGauge()
	{
		// The factory in use at construction time fixes the platform implementation for the
		// lifetime of this gauge.
		super(UIFactoryManager.getFactory().createGauge());
	}

	/**
	 * {@inheritDoc}
	 */
	public int getGaugeStyle()
	{
		return uiResource.getGaugeStyle();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setGaugeStyle(int pGaugeStyle)
	{
		uiResource.setGaugeStyle(pGaugeStyle);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return uiResource.getTitle();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTitle(String pTitle)
	{
		uiResource.setTitle(pTitle);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getDataRow()
	{
		return uiResource.getDataRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataRow(IDataRow pDataRow)
	{
		// Unlike the setters of UIEditor, no ModelException is caught here; the data row goes
		// straight to the platform gauge.
		uiResource.setDataRow(pDataRow);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return uiResource.getColumnName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnName(String pColumnName)
	{
		uiResource.setColumnName(pColumnName);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLabelColumnName(String pLabelColumnName)
	{
		// Only a setter exists for the label column; there is no getter to read it back.
		uiResource.setLabelColumnName(pLabelColumnName);
	}

	/**
	 * {@inheritDoc}
	 */
	public double getMinValue()
	{
		return uiResource.getMinValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMinValue(double pMinValue)
	{
		// Limits are forwarded one at a time, with no check that the minimum stays below the
		// maximum or that the warning and error limits lie between them.
		uiResource.setMinValue(pMinValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public double getMaxValue()
	{
		return uiResource.getMaxValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaxValue(double pMaxValue)
	{
		uiResource.setMaxValue(pMaxValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public double getMinWarningValue()
	{
		return uiResource.getMinWarningValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMinWarningValue(double pMinWarningValue)
	{
		uiResource.setMinWarningValue(pMinWarningValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public double getMaxWarningValue()
	{
		return uiResource.getMaxWarningValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaxWarningValue(double pMaxWarningValue)
	{
		uiResource.setMaxWarningValue(pMaxWarningValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public double getMinErrorValue()
	{
		return uiResource.getMinErrorValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMinErrorValue(double pMinErrorValue)
	{
		uiResource.setMinErrorValue(pMinErrorValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public double getMaxErrorValue()
	{
		return uiResource.getMaxErrorValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaxErrorValue(double pMaxErrorValue)
	{
		uiResource.setMaxErrorValue(pMaxErrorValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		uiResource.notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// The ModelException is not wrapped here; it reaches the caller exactly as the platform
		// gauge throws it.
		uiResource.saveEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		uiResource.cancelEditing();
	}
}
