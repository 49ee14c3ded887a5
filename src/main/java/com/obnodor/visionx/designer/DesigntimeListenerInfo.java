package com.obnodor.visionx.designer;

import com.obnodor.apps.components.IValidator;
import com.obnodor.util.WeakIdentityHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UITabsetEvent;
import jvx.rad.util.IRunnable;

/**
 * Offers informations about a listener.
 */
public class DesigntimeListenerInfo implements IRunnable
{
	/** the action, called when button gets pressed. */
	public final static String EVENT_ACTION = "action";
	/** the event, called whenever a data row value changes. */
	public final static String EVENT_VALUES_CHANGED = "valuesChanged";
	/** the event, called before a row is selected in a data row. */
	public final static String EVENT_BEFORE_ROW_SELECTED = "beforeRowSelected";
	/** the event, called after a row is selected in a data row. */
	public final static String EVENT_AFTER_ROW_SELECTED = "afterRowSelected";
	/** the event, called before a new row is inserted in a data row, before the insertion happens. */
	public final static String EVENT_BEFORE_INSERTING = "beforeInserting";
	/** the event, called before a new row is inserted in a data row, after the insertion happens. */
	public final static String EVENT_AFTER_INSERTING = "afterInserting";
	/** the event, called before a new row is inserted in a data row, before the AfterInsert events happen. */
	public final static String EVENT_BEFORE_INSERTED = "beforeInserted";
	/** the event, called before a new row is inserted in a data row, after the AfterInsert events happen. */
	public final static String EVENT_AFTER_INSERTED = "afterInserted";
	/** the event, called before a changed row is posted in a data row, before retrieving fields. */
	public final static String EVENT_BEFORE_UPDATING = "beforeUpdating";
	/** the event, called before a changed row is posted in a data row, after retrieving fields. */
	public final static String EVENT_AFTER_UPDATING = "afterUpdating";
	/** the event, called before a changed row is posted in a data row, before the AfterUpdate events happen. */
	public final static String EVENT_BEFORE_UPDATED = "beforeUpdated";
	/** the event, called before a changed row is posted in a data row, after the AfterUpdate events happen. */
	public final static String EVENT_AFTER_UPDATED = "afterUpdated";
	/** the event, called before rows are deleted in a data row, before changing the database. */
	public final static String EVENT_BEFORE_DELETING = "beforeDeleting";
	/** the event, called before rows are deleted in a data row, after changing the database, but before BeforeUpdate. */
	public final static String EVENT_AFTER_DELETING = "afterDeleting";
	/** the event, called before rows are deleted in a data row, before the AfterDelete events happen. */
	public final static String EVENT_BEFORE_DELETED = "beforeDeleted";
	/** the event, called before rows are deleted in a data row, after the AfterDelete events happen. */
	public final static String EVENT_AFTER_DELETED = "afterDeleted";
	/** the event, called before the original data chunk is set in a data row, but after the AfterNavigateTo events. */
	public final static String EVENT_BEFORE_RESTORE = "beforeRestore";
	/** the event, called after the original data chunk is set in a data row. */
	public final static String EVENT_AFTER_RESTORE = "afterRestore";
	/** the event, called before the referenced new data chunk fetched by a reload in a data row is set. */
	public final static String EVENT_BEFORE_RELOAD = "beforeReload";
	/** the event, called after the referenced new data chunk fetched by a reload in a data row is set, but beforeNavigateTo happens. */
	public final static String EVENT_AFTER_RELOAD = "afterReload";
	/** the event, called sometime during validation of a field, either upon User input or just before posting the row. */
	public final static String EVENT_VALIDATE = "validate";
	/** the event, called when active tab changes. */
	public final static String EVENT_TAB_ACTIVATED = "tabActivated";
	/** the event, called when autofield value changes. */
	public final static String EVENT_VALUE_CHANGED = "valueChanged";

	/** the listener-registry. **/
	private static WeakIdentityHashMap<Object, List<DesigntimeListenerInfo>> listenerRegistry = new WeakIdentityHashMap<Object, List<DesigntimeListenerInfo>>();	

	/** the name of the event. */
	private String event = null;
	/** the name of the action. */
	private String action = null;
	/** the description of the action. */
	private String description = null;
	/** the list of parameters of the action. */
	private String parameters = null;
	/** the source of the action. */
	private String source = null;	
	/** the source of the exception-handling of the action. */
	private String exception = null;
	/** the list of imports required by the action. */
	private List<String> imports = null;
	
	/**
	 * Creates an information-object about a listener.
	 * @param pEvent the event-name
	 * @param pAction the action's name
	 * @param pDescription the action's description
	 * @param pParameters the action's list of parameters
	 * @param pSource the action's source
	 * @param pException the source of the exception-handling of the action
	 * @param pImports the list of imports required by the action
	 */
	protected DesigntimeListenerInfo(String pEvent, String pAction, String pDescription, String pParameters, String pSource, String pException, List<String> pImports)
	{
		event = pEvent;
		action = pAction;
		description = pDescription;
		parameters = pParameters;
		source = pSource;
		exception = pException;
		imports = pImports;		
	}

	/**
	 * Empty on purpose: the info is registered as an action listener on an IButton only so it can
	 * be found and removed again, and running it does nothing at design time.
	 */
	public void run() throws Throwable 
	{
		
	}
	
	/**
	 * Renders as "event -> this.action()", for example event "action" with action "\"doSave\""
	 * gives "action -> this.doSave()". Throws a NullPointerException if the action is null.
	 */
	@Override
	public String toString() 
	{
		// The local shadows the field, so stripping one leading and one trailing double quote
		// never changes the stored action.
		String action = this.action;
		if (action.startsWith("\""))
		{
			action = action.substring(1);
		}
		if (action.endsWith("\""))
		{
			action = action.substring(0, action.length() - 1);
		}
		return event + " -> this." + action + "()";
	}
	
	
	// Getter & Setter
	
	/**
	 * Gets the name of the event.
	 * @return the event-name
	 */
	public String getEvent()
	{
		return event;
	}

	/**
	 * Gets the name of the action.
	 * @return the action-name
	 */
	public String getAction()
	{
		return action;
	}

	/**
	 * Sets the action.
	 * @param pAction the action
	 */
	public void setAction(String pAction)
	{
		action = pAction;
	}

	/**
	 * Gets the description of the action.
	 * @return the action's description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description-text of the action.
	 * @param pDescription the action's new description
	 */
	public void setDescription(String pDescription)
	{
		description = pDescription;
	}

	/**
	 * Gets the list of parameters of the action.
	 * @return the action's list of parameters
	 */
	public String getParameters()
	{
		return parameters;
	}

	/**
	 * Sets the list of parameters of the action.
	 * @param pParameters the action's new list of parameters
	 */
	public void setParameters(String pParameters)
	{
		parameters = pParameters;
	}
	
	/**
	 * Gets the source-code of the action.
	 * @return the action's source-code.
	 */
	public String getSource()
	{
		return source;
	}

	/**
	 * Sets the source-code of the action.
	 * @param pSource the new source-code of the action
	 */
	public void setSource(String pSource)
	{
		source = pSource;
	}
	
	/**
	 * Gets the source of the exception-handling of the action.
	 * @return the source of the exception-handling of the action
	 */
	public String getException()
	{
		return exception;
	}

	/**
	 * Sets the source of the exception-handling of the action.
	 * @param pException the new source of the exception-handling of the action
	 */
	public void setException(String pException)
	{
		exception = pException;
	}
	
	/**
	 * Gets the list of imports required by the action.
	 * @return the list of imports required by the action
	 */
	public List<String> getImports()
	{
		return imports;
	}

	/**
	 * Sets the list of imports required by the action.
	 * @param pImports the new list of imports required by the action
	 */
	public void setImports(List<String> pImports)
	{
		imports = pImports;
	}

	
	// Registry

	/**
	 * Gets all registered listeners to an object.
	 * @param pComponent the object to which the listeners are registered
	 * @return the registered listeners for this object
	 */
	private static List<DesigntimeListenerInfo> getListeners(Object pComponent)
	{
		// Lookup is by identity and the key is held weakly, so two equal but distinct components
		// keep separate lists. A component that is no longer referenced elsewhere drops out of the
		// registry.
		return listenerRegistry.get(pComponent);
	}

	/**
	 * Sets all registered listeners to an object.
	 * @param pComponent the object to which the listeners are registered
	 * @param pListeners the listeners to register for this object
	 */
	private static void setListeners(Object pComponent, List<DesigntimeListenerInfo> pListeners)
	{
		listenerRegistry.put(pComponent, pListeners);
	}
	
	/**
	 * Connects the given component with an action, but without any additional
	 * information.
	 * @param pComponent the component on which an event is running
	 * @param pEvent the event-name
	 * @param pAction the action
	 * @return the information connected to the component's event-action-thing
	 */
	public static DesigntimeListenerInfo attachEvent(Object pComponent, String pEvent, String pAction)
	{
		// Passes null for description, parameters, source, exception and imports. If the
		// event-action pair is already registered, those nulls overwrite the values stored on it.
		return attachEvent(pComponent, pEvent, pAction, null, null, null, null, null);
	}

	/**
	 * Connects the given component with an action.
	 * @param pComponent the component on which an event is running
	 * @param pEvent the event-name
	 * @param pAction the action
	 * @param pDescription the action's description-text
	 * @param pParameters the list of parameters for this action
	 * @param pSource the action's source-code
	 * @param pException the source of the exception-handling of the action
	 * @param pImports the list of the action's imports
	 * @return the information connected to the component's event-action-thing
	 */
	public static DesigntimeListenerInfo attachEvent(Object pComponent, String pEvent, String pAction, String pDescription, String pParameters, String pSource, String pException, List<String> pImports)
	{
		// Registers one info per event and action pair per component. Attaching the same pair
		// again returns the existing instance, so IButton never gets the same action listener
		// twice.
		List<DesigntimeListenerInfo> listeners = getListeners(pComponent);
		if (listeners == null) 
		{
			listeners = new ArrayList<DesigntimeListenerInfo>();
			// The new list is stored before it is filled, so later adds go straight into the
			// registry.
			setListeners(pComponent, listeners);
		}
	
		DesigntimeListenerInfo dli = getDesigntimeListenerInfo(listeners, pEvent, pAction);
		if (dli == null) 
		{
			dli = new DesigntimeListenerInfo(pEvent, pAction, pDescription, pParameters, pSource, pException, pImports);
			listeners.add(dli);
			
			//special-handling for IButton and other components that might react upon actions
			if (pComponent instanceof IButton && DesigntimeListenerInfo.EVENT_ACTION.equals(pEvent))
			{
				IButton button = (IButton)pComponent;
				button.eventAction().addListener(dli, "run");
			}
		}
		else 
		{
			// The event and action of an existing info stay as they are, and all other details are
			// replaced, including with null.
			dli.setDescription(pDescription);
			dli.setParameters(pParameters);
			dli.setSource(pSource);
			dli.setException(pException);
			dli.setImports(pImports);
		}
		
		return dli;
	}

	/**
	 * Disconnects an event and a method.
	 * @param pComponent the component on which an event should not run anymore
	 * @param pEvent the event-name
	 * @param pAction the action
	 */
	public static void detachEvent(Object pComponent, String pEvent, String pAction)
	{
		// A null event or null action acts as a wildcard. With both null, every listener of the
		// component is removed.
		List<DesigntimeListenerInfo> listeners = getListeners(pComponent);
		if (listeners != null) 
		{
			DesigntimeListenerInfo dli;
			// Iterates backwards so that removing index i does not shift the elements that are
			// still to be visited.
			for (int i = listeners.size()-1; i >= 0; i--) 
			{
				dli = listeners.get(i);
				if ((pEvent == null || pEvent.equals(dli.getEvent())) && (pAction == null || pAction.equals(dli.getAction())))
				{
					listeners.remove(i);
					
					//special-handling for IButton and other components that might react upon actions
					if (pComponent instanceof IButton && DesigntimeListenerInfo.EVENT_ACTION.equals(dli.getEvent()))
					{
						IButton button = (IButton)pComponent;
						button.eventAction().removeListener(dli);
					}
				}
			}
		}
	}
	
	/**
	 * Gets the event-class used for executing the listener-method that is
	 * connected to this event.
	 * @param pEvent the event-name
	 * @return the listener's event-class
	 */
	public static Class<?> getEventClass(String pEvent)
	{
		// Maps an event name to the argument type of its listener method. "validate" maps to
		// IValidator rather than an event class, and unknown or null names give null.
		if (DesigntimeListenerInfo.EVENT_ACTION.equals(pEvent))
		{
			return UIActionEvent.class;
		}
		else if (DesigntimeListenerInfo.EVENT_VALUES_CHANGED.equals(pEvent) || EVENT_VALUE_CHANGED.equals(pEvent))
		{
			return DataRowEvent.class;
		}
		else if (DesigntimeListenerInfo.EVENT_BEFORE_ROW_SELECTED.equals(pEvent) || 
				 DesigntimeListenerInfo.EVENT_AFTER_ROW_SELECTED.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_BEFORE_INSERTING.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_AFTER_INSERTING.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_BEFORE_INSERTED.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_AFTER_INSERTED.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_BEFORE_UPDATING.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_AFTER_UPDATING.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_BEFORE_UPDATED.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_AFTER_UPDATED.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_BEFORE_DELETING.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_AFTER_DELETING.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_BEFORE_DELETED.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_AFTER_DELETED.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_BEFORE_RESTORE.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_AFTER_RESTORE.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_BEFORE_RELOAD.equals(pEvent) ||
				 DesigntimeListenerInfo.EVENT_AFTER_RELOAD.equals(pEvent))
		{
			return DataBookEvent.class;
		}
		else if (DesigntimeListenerInfo.EVENT_VALIDATE.equals(pEvent))
		{
			return IValidator.class;
		}
		else if (DesigntimeListenerInfo.EVENT_TAB_ACTIVATED.equals(pEvent))
		{
			return UITabsetEvent.class;
		}
		else
		{			
			return null;
		}
	}
	
	/**
	 * Removes all listeners from this component.
	 * @param pComponent the component to remove all listeners from
	 */
	public static void detachAllEvents(Object pComponent)
	{
		detachAllEvents(pComponent, null);
	}
	
	/**
	 * Removes all listeners that listen to a specific event from this component.
	 * @param pComponent the component to remove all listeners from
	 * @param pEvent the name of the event the listener must fit to, if <tt>null</tt>, acts like without the parameter
	 */
	public static void detachAllEvents(Object pComponent, String pEvent)
	{
		// A null event removes every listener of the component. Same backward removal and IButton
		// unhooking as in detachEvent.
		List<DesigntimeListenerInfo> listeners = getListeners(pComponent);
		if (listeners != null) 
		{
			DesigntimeListenerInfo dli;
			for (int i = listeners.size()-1; i >= 0; i--) 
			{
				dli = listeners.get(i);
				if (pEvent == null || pEvent.equals(dli.getEvent()))
				{
					listeners.remove(i);
					
					//special-handling for IButton and other components that might react upon actions
					if (pComponent instanceof IButton && DesigntimeListenerInfo.EVENT_ACTION.equals(dli.getEvent()))
					{
						IButton button = (IButton)pComponent;
						button.eventAction().removeListener(dli);
					}
				}
			}
		}
	}
	
	/**
	 * Gets the source without the surrounding curly braces, if there are any.
	 * @param pSource the source
	 * @return the trimmed source inside the block
	 */
	public static String getSourceInsideBlock(String pSource)
	{
		// Null is returned as null. Only one pair of braces is stripped, so "{ { a } }" becomes "{
		// a }".
		if (pSource != null)
		{
			pSource = pSource.trim();
			// Both ends must match after trimming; "{a" is returned trimmed but otherwise
			// unchanged.
			if (pSource.startsWith("{") && pSource.endsWith("}")) 
			{
				pSource = pSource.substring(1, pSource.length() - 1).trim();
			}
		}
		
		return pSource;
	}
	
	/**
	 * Returns all listener infos of components that are fields of the given source
	 * and whose action equals the given name.
	 * @param pSource the source containing the components
	 * @param pEvent the action name to search for
	 * @return the matching listener infos
	 */
	public static List<DesigntimeListenerInfo> getDesigntimeListenerInfo(SimpleJavaSource pSource, String pEvent)
	{
		// Scans the whole registry. Only components that pSource knows as fields count, and pEvent
		// is compared against the action, not the event name.
		List<DesigntimeListenerInfo> dlis = new ArrayList<DesigntimeListenerInfo>();
		
		for (Map.Entry<Object, List<DesigntimeListenerInfo>> entrySet : listenerRegistry.entrySet()) 
		{
			if (pSource.getFieldName(entrySet.getKey()) != null)
			{
				for (DesigntimeListenerInfo dli : entrySet.getValue()) 
				{
					// Throws a NullPointerException if a registered info has a null action.
					if (dli.getAction().equals(pEvent))
					{
						dlis.add(dli);
					}
				}
			}
		}
		
		return dlis;
	}
	
	/**
	 * Returns a list of all actions that listen to an event as a list of
	 * DesigntimeListenerInfo objects
	 * @param pComponent the component to get the listeners from
	 * @param pEvent the name of the event the listener must fit to, if <tt>null</tt>, acts like without the parameter
	 * @return a list of all actions that listen to an event as a list of DesigntimeListenerInfo objects
	 */
	public static List<DesigntimeListenerInfo> getDesigntimeListenerInfo(Object pComponent, String pEvent)
	{
		// Always returns a new list, which is empty when nothing is registered. Changing it does
		// not touch the registry.
		List<DesigntimeListenerInfo> events = new ArrayList<DesigntimeListenerInfo>();
		DesigntimeListenerInfo dli = null;
		
		List<DesigntimeListenerInfo> listeners = getListeners(pComponent);
		if (listeners != null)
		{
			for (int i = 0, listenerCount = listeners.size(); i < listenerCount; i++) 
			{
				dli = listeners.get(i);
				if (pEvent == null || pEvent.equals(dli.getEvent()))
				{
					events.add(dli);
				}
			}
		}

		return events;
	}
	
	/**
	 * Returns a list of all actions that listen to an event as a list of
	 * DesigntimeListenerInfo objects
	 * @param pComponent the component to get the listeners from
	 * @return a list of all actions that listen to an event as a list of DesigntimeListenerInfo objects
	 */
	public static List<DesigntimeListenerInfo> getDesigntimeListenerInfo(Object pComponent)
	{
		return getDesigntimeListenerInfo(pComponent, null);
	}
	
	/**
	 * Finds the listener info with the given event and action in the given list.
	 * @param pList the list to search
	 * @param pEvent the event-name
	 * @param pAction the action
	 * @return the found listener info or <code>null</code>
	 */
	public static DesigntimeListenerInfo getDesigntimeListenerInfo(List<DesigntimeListenerInfo> pList, String pEvent, String pAction)
	{
		DesigntimeListenerInfo dli = null;
		// Returns the first match. The event and action of each entry must not be null, although
		// pEvent and pAction may be.
		for (int i = 0; i < pList.size(); i++) 
		{
			dli = pList.get(i);
			if (dli.getEvent().equals(pEvent) && dli.getAction().equals(pAction)) 
			{
				break;
			}
			// Cleared on every miss so that null is returned when the loop ends without a break.
			dli = null;
		}
		
		return dli;
	}
}
