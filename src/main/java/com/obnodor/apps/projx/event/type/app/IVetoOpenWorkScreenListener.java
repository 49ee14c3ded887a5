package com.obnodor.apps.projx.event.type.app;

/**
 * The <code>IVetoOpenWorkScreenListener</code> is called before a {@link IWorkScreen} is opened by the application.
 * <p>
 * This <code>IVetoOpenWorkScreenListener</code> supports "event veto" if any exception is thrown. If an exception is
 * thrown any call to a controller method of the {@link WorkScreenEvent}'s {@link WorkScreenEvent#getWorkScreen() }
 * will just be ignored.<br>
 * To fully veto an open-screen event it's fine to throw any exception beside an {@link EventInterruptException}.
 * 
 * @see ProjX
 * @see IProjX
 */
public interface IVetoOpenWorkScreenListener
{
	/**
	 * Invoked before a {@link IWorkScreen} is created.
	 * <p>
	 * Throwing an exception will veto the event.
	 * 
	 * @param pEvent the current {@link WorkScreenEvent} with information about the screen which should be opened
	 * @throws Throwable ignored except if it is an {@link EventInterruptException}
	 * 
	 * @see ProjX#open(String, jvx.rad.application.IFrameInitializer, String)
	 * @see ProjX#open(Class, jvx.rad.application.IDialogInitializer, String, jvx.rad.ui.IComponent, String)
	 */
	public void vetoOpenWorkScreen(WorkScreenEvent pEvent) throws Throwable;
}
