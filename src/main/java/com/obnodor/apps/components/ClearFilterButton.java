/*
 * Clears the values of every FilterEditor bound to the button's data book, and can optionally
 * reapply the book's filter afterwards. The button is enabled only while its data book exists and
 * is open.
 */
package com.obnodor.apps.components;

import com.obnodor.apps.components.web.AbstractTableControlButton;

import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IImage;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

public class ClearFilterButton extends AbstractTableControlButton
{
	/**
	 * When true, clearFilter calls FilterEditor.applyFilter on the book after the editors are
	 * emptied; it defaults to false.
	 */
	private transient boolean bAlwaysApplyFilter = false;
	
	public ClearFilterButton()
	{
		this("Clear Search", UIImage.getImage("REMOVE_SMALL"));
	}

	public ClearFilterButton(String pText)
	{
		this(pText, null);
	}
	
	public ClearFilterButton(String pText, IImage pImage)
	{
		super(pText, pImage);
	}
	
	protected void updateState()
	{
		try
		{
			IDataBook book = getDataBook();
			
			// A missing or closed book disables the button.
			if (book != null && book.isOpen())
			{
				setEnabledIntern(true);	
			}
			else
			{
				setEnabledIntern(false);		
			}		
		}
		catch(Exception e)
		{
			ExceptionHandler.raise(e);
		}
	}
	
	
	public void doButtonAction(UIActionEvent pActionEvent) throws Exception
	{
		IDataBook book = getDataBook();
		
		if(book != null)
		{
			clearFilter();
		}
		else
		{
			// With no bound book, the action fails with an exception rather than doing nothing.
			throw new Exception("There is no data book bound to this button!");
		}
	}
	
	// setter and getter
	
	public boolean isAlwaysApplyFilter()
	{
		return bAlwaysApplyFilter;
	}

	public void setAlwaysApplyFilter(boolean pAlwaysApplyFilter)
	{
		this.bAlwaysApplyFilter = pAlwaysApplyFilter;
	}

	public void clearFilter() throws ModelException
	{
		IDataBook book = getDataBook();
		if (book != null)
		{
			IControl[] controls = book.getControls();
			for (int i = 0; i < controls.length; i++)
			{
				// Only FilterEditor controls are reset; other controls on the book keep their
				// values.
				if (controls[i] instanceof FilterEditor)
				{
					((FilterEditor)controls[i]).setAllValues(null);
				}			
			}
			if (bAlwaysApplyFilter)
			{
				FilterEditor.applyFilter(book);
			}			
		}
	}
}
