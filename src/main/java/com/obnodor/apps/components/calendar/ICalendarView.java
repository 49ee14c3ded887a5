/*
 * A component that shows one page of a calendar, repaints it, moves a page back or forward and
 * gives that page's title.
 */
package com.obnodor.apps.components.calendar;

import jvx.rad.ui.IComponent;

public interface ICalendarView extends IComponent
{
	public UICalendar getCalendar();
	
	public void repaint();
	
	public void doPreviousPage();
		
	public void doNextPage();

	public String getPageTitle();
}
