package com.obnodor.apps.vaadin.web.screens;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.apps.vaadin.web.IExpandableView;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

/**
 * Extended work screen with support for {@link IExpandableView}.
 * 
 */
public class ExpandableDataSourceWorkScreen extends DataSourceWorkScreen implements IExpandableView
{
	
	/** current view state. */
	private ExpandableViewState viewState = ExpandableViewState.Default;
	
	/**
	 * Creates a new instance of <code>ExpandableDataSourceWorkScreen</code>.
	 *
	 * @param pApplication the application
	 * @param pConnection the connection to a datasource
	 * @throws Exception in case of an error
	 * 
	 * @see DataSourceWorkScreen#DataSourceWorkScreen(IWorkScreenApplication, AbstractConnection)
	 */
	public ExpandableDataSourceWorkScreen(
			IWorkScreenApplication pApplication, 
			AbstractConnection pConnection)
					throws Exception
	{
		super(pApplication, pConnection);
	}

	/**
	 * Creates a new instance of <code>ExpandableDataSourceWorkScreen</code>.
	 *
	 * @param pApplication the application
	 * @param pConnection the connection to a datasource
	 * @param pParameter parameters
	 * @throws Exception in case of an error
	 * 
	 * @see DataSourceWorkScreen#DataSourceWorkScreen(IWorkScreenApplication, AbstractConnection, Map)
	 */
	public ExpandableDataSourceWorkScreen(
			IWorkScreenApplication pApplication, 
			AbstractConnection pConnection,
			Map<String, Object> pParameter)
					throws Exception
	{
		super(pApplication, pConnection, pParameter);
	}

	/* (non-Javadoc)
	 * @see com.obnodor.apps.vaadin.web.IExpandableView#setViewState(com.obnodor.apps.vaadin.web.IExpandableView.ExpandableViewState)
	 */
	@Override
	public void setViewState(ExpandableViewState pState) 
	{
		// Kept so the callback can be given the state that was active before this call.
		ExpandableViewState viewStateOld = viewState;
		
		// A null state resets to Default, so getViewState never returns null.
		if (pState == null)
		{
			viewState = ExpandableViewState.Default;
		}
		else
		{
			viewState = pState;
		}
		
		// Called on every set, even when the state is unchanged. pNew is the argument as passed,
		// so it may be null while the stored state is Default.
		doViewStateChanged(viewStateOld, pState);
	}
	
	/**
	 * Called if view state was changed.
	 * Overwrite to handle this event in this class.
	 *
	 * @param pCurrent the current state
	 * @param pNew the new state
	 */
	public void doViewStateChanged(ExpandableViewState pCurrent, ExpandableViewState pNew)
	{
	}

	/* (non-Javadoc)
	 * @see com.obnodor.apps.vaadin.web.IExpandableView#getViewState()
	 */
	@Override
	public ExpandableViewState getViewState() 
	{
		// Never null: starts as Default and setViewState maps null to Default.
		return viewState;
	}

}
