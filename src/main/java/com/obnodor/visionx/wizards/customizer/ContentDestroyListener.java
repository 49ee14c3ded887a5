package com.obnodor.visionx.wizards.customizer;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.TableContent;

import jvx.rad.application.IContent;
import jvx.rad.application.genui.event.type.content.INotifyDestroyListener;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.ICondition;
import jvx.rad.util.ExceptionHandler;

/**
 * Cleans up the chooser content by removing all dependent listeners and restoring the previous {@link IDataBook#getFilter() filter}.
 */
class ContentDestroyListener implements INotifyDestroyListener
{
	final  IDataBook			    dataBook;
	final TableContent				content;
	final FilterEditor				editor;
	final ICondition				condition;
	final EditActionsPage.Action	action;

	ContentDestroyListener(EditActionsPage.Action action, IDataBook aDataBook, TableContent content, FilterEditor group, ICondition filter)
	{
		this.action = action;
		this.dataBook = aDataBook;
		this.content = content;
		this.editor = group;
		this.condition = filter;
	}


	public void notifyContentDestroy(IContent responseContent)
	{
		try
		{
			//clean up: remove listeners, set to null and restore filter
			dataBook.eventAfterRowSelected().removeListener(0);
			this.content.setDataBook(null);
			editor.setDataRow(null);
			content.setAdditionalCondition(null);
			
			// The filter is compared by identity and only restored if it was replaced; a null old
			// filter clears the filter.
			if (condition != dataBook.getFilter())
			{
				dataBook.setFilter(condition);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.show(ex);
		}
	}
}
