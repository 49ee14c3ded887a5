/*
 * Holds a screen's link to its application, its parameters, its naming and its modal flag, and
 * drives the data controls inside the screen. save and reload both walk the component tree
 * depth-first from the screen itself: save ends pending edits on every IControl it meets, reload
 * cancels them and then repaints. notifyActivate only repaints, so the controls show the current
 * data.
 */
package jvx.rad.application.genui;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;

/**
 * The <code>WorkScreen</code> is a content of a {@link IWorkScreenApplication}: a screen with
 * parameters that is opened modal or not. Saving ends the editing of its data controls, reloading
 * cancels it.
 */
public class WorkScreen extends ControllerContent implements IWorkScreen
{
	/** The application. */
	private transient IWorkScreenApplication application;

	/** The parameters. */
	private transient Map<String, Object> parameters = new HashMap<String, Object>();

	/** Whether the screen is shown modal. */
	private boolean modal;

	/** The name that the screen had by default, or <code>null</code>. */
	private String defaultName;

	/** The root name of the screen: the base of the names in the screen. */
	private String rootName;

	/**
	 * Creates a new <code>WorkScreen</code> without application.
	 */
	public WorkScreen()
	{
		super();
	}

	/**
	 * Creates a new <code>WorkScreen</code> for an application.
	 *
	 * @param pApplication the application
	 * @param pParameter the parameters or <code>null</code>
	 */
	public WorkScreen(IWorkScreenApplication pApplication, Map<String, Object> pParameter)
	{
		super();

		application = pApplication;

		// The parameters are copied, so later changes to the caller's map do not reach the screen;
		// the constructor without arguments leaves the application null and the parameters empty.
		if (pParameter != null)
		{
			parameters.putAll(pParameter);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IWorkScreenApplication getApplication()
	{
		return application;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isModal()
	{
		return modal;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setModal(boolean pModal)
	{
		modal = pModal;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object setParameter(String pName, Object pValue)
	{
		// A null value removes the parameter, so isParameterSet is false afterwards and no null is
		// ever stored; the previous value is returned in both cases.
		if (pValue == null)
		{
			return parameters.remove(pName);
		}

		return parameters.put(pName, pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getParameter(String pName)
	{
		return parameters.get(pName);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isParameterSet(String pName)
	{
		return parameters.containsKey(pName);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object removeParameter(String pName)
	{
		return parameters.remove(pName);
	}

	/**
	 * Creates a component name from a name: characters that are no letters, digits, <code>_</code>
	 * or <code>-</code> become <code>_</code>, and a number is appended if a component of the
	 * screen's hierarchy has the name already.
	 *
	 * @param pName the name, e.g. a title
	 * @return the component name
	 */
	protected String createName(String pName)
	{
		// Null or blank names fall back to the automatic component name.
		if (pName == null || pName.trim().length() == 0)
		{
			return createComponentName();
		}

		StringBuilder name = new StringBuilder();

		// Each character other than a letter, a digit, '_' or '-' becomes '_', with Unicode
		// letters kept as letters: "Order list #1" becomes "Order_list__1".
		for (char ch : pName.trim().toCharArray())
		{
			name.append(Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' ? ch : '_');
		}

		Set<String> names = getExistingNames();

		// The screen's own name is taken out of the existing names, so naming the screen after its
		// current name does not clash with itself.
		if (getName() != null)
		{
			names.remove(getName());
		}

		return incrementNameIfExists(name.toString(), names, false);
	}

	/**
	 * Sets the name that the screen has by default, i.e. as long as nobody renamed it.
	 *
	 * @param pDefaultName the default name
	 */
	public void setDefaultName(String pDefaultName)
	{
		defaultName = pDefaultName;
	}

	/**
	 * Gets the name that the screen has by default.
	 *
	 * @return the default name, or the automatic name if none was set
	 */
	@Override
	public String getDefaultName()
	{
		return defaultName != null ? defaultName : super.getDefaultName();
	}

	/**
	 * Sets the root name of the screen: the base of the names in the screen.
	 *
	 * @param pRootName the root name
	 */
	public void setRootName(String pRootName)
	{
		rootName = pRootName;
	}

	/**
	 * Gets the root name of the screen.
	 *
	 * @return the root name, or the name of the screen if none was set
	 */
	public String getRootName()
	{
		// Without a root name set, the root follows the current screen name, including later
		// renames.
		return rootName != null ? rootName : getName();
	}

	/**
	 * Saves the screen: the editing of all data controls is ended and their values are taken.
	 *
	 * @throws Throwable if saving fails
	 */
	public void save() throws Throwable
	{
		// A ModelException from one control stops the walk, so the controls after it keep their
		// pending edits.
		saveEditing(this);
	}

	/**
	 * Reloads the screen: the editing of all data controls is cancelled and they are repainted.
	 *
	 * @throws Throwable if reloading fails
	 */
	public void reload() throws Throwable
	{
		// Edits are cancelled before the repaint so the controls show the stored data, not the
		// dropped input.
		cancelEditing(this);

		notifyRepaint();
	}

	/**
	 * Notifies the screen that it became the active screen; its controls show the current data.
	 */
	public void notifyActivate()
	{
		notifyRepaint();
	}

	/**
	 * Ends the editing of the data controls of a container and its sub containers.
	 *
	 * @param pContainer the container
	 * @throws ModelException if a value can not be taken
	 */
	private static void saveEditing(IContainer pContainer) throws ModelException
	{
		// The count is read once at the start of each container.
		for (int i = 0, count = pContainer.getComponentCount(); i < count; i++)
		{
			IComponent comp = pContainer.getComponent(i);

			// The IControl check comes first, so a component that is both a control and a
			// container is only saved and its children are not visited.
			if (comp instanceof IControl)
			{
				((IControl)comp).saveEditing();
			}
			else if (comp instanceof IContainer)
			{
				saveEditing((IContainer)comp);
			}
		}
	}

	/**
	 * Cancels the editing of the data controls of a container and its sub containers.
	 *
	 * @param pContainer the container
	 */
	private static void cancelEditing(IContainer pContainer)
	{
		for (int i = 0, count = pContainer.getComponentCount(); i < count; i++)
		{
			IComponent comp = pContainer.getComponent(i);

			// As with saving, controls are not descended into; no checked exception can stop the
			// walk, so every control found is reached.
			if (comp instanceof IControl)
			{
				((IControl)comp).cancelEditing();
			}
			else if (comp instanceof IContainer)
			{
				cancelEditing((IContainer)comp);
			}
		}
	}
}
