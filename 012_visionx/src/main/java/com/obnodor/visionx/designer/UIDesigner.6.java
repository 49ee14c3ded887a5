package com.obnodor.visionx.designer;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.WizardManager;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook.SelectionMode;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;

/**
 * <code>UIDesigner</code> is the visual designer panel. It builds the work screens from their
 * source models and keeps the tree paths of the designed components.
 */
public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{

	/** Attribute names used for labels. */
	private static final String[] labelAttributeNames = new String[] {"name", "title", "class", "generator", "text", "label", ""};
	
	private static final String[] elementKeys = new String[] {"element"};
	
	/** Dark gray color. */
	private static final UIColor darkGrayColor = UIColor.darkGray;

	/** Fully transparent color. */
	private static final UIColor transparentColor = new UIColor(0, true);

	/** Background applied to empty components in design mode. */
	private static final UIColor panelGrayDarkerColor = VisionXUtil.COLOR_PANELGRAY_DARKER;

	// instance attributes ----------------------
	
	/** The border layout of this UIDesigner */
	private UIBorderLayout borderLayout = new UIBorderLayout();
	
	/** The wizard manager. */
	WizardManager wizardManager = null;

	/** Screen dataBook */
	private IDataBook screenDataBook = null;

	/** Component dataBook */
	private IDataBook componentBook = null;

	/** Action dataBook */
	private IDataBook actionBook = null;

	/** The treePaths of all UIComponents */
	private IdentityHashMap<Object, TreePathFinder> treePaths = new IdentityHashMap<Object, TreePathFinder>();

	/** All WorkScreen instances */	
	private List<IWorkScreen> workScreens = new ArrayList<IWorkScreen>();

	// ------------------------------------------
	// static internal utils
	// ------------------------------------------

	/**
	 * Removes the given identifier from the Java source's error list.
	 * @param source the Java source containing the data source or data book.
	 * @param fieldName the data source or data book field name.
	 * @param value the identifier, or null to clear the whole list.
	 */
	protected void removeFieldFromDataBookErrorList(SimpleJavaSource source, String fieldName, Object value)
	{
		// The error list is stored in the source as a field named after the book with a leading
		// dash, e.g. "orders" -> "-orders". The field is removed once the list is empty, so an
		// empty list is never kept.
		String errorListName = "-" + fieldName;
		List errorList = (List)source.getFieldValue(errorListName);
		if (errorList != null)
		{
			if (value == null)
				errorList.clear();
			else
				errorList.remove(value);

			if (errorList.size() == 0)
				source.removeField(errorListName);
		}
	}

	/**
	 * Gets the error list of the Java source for the given {@link IDataSource} field name.
	 * @param source the Java source containing the data source or data book.
	 * @param fieldName the data source or data book field name.
	 * @return the current error list.
	 */
	protected List<Object> getDataBookErrorList(SimpleJavaSource source, String fieldName)
	{
		// Returns null when nothing was recorded, because an emptied list is removed rather than
		// kept.
		return (List<Object>)source.getFieldValue("-" + fieldName);
	}

	/**
	 * "ignoreBackground" holds {design color, original background}. The original is null when no
	 * background was set, and index 1 is what gets restored. While the entry exists, further
	 * design calls do nothing, so the original is never overwritten by the design color.
	 */
	private void applyDesignBackground(UIComponent component, boolean design)
	{
		IColor[] ignoreBackground = (IColor[])component.getObject("ignoreBackground");
		if (design)
		{
			if (ignoreBackground == null)
			{
				// To become visible on screen a default background is applied in design mode. 
				// Store original background.
				// Ignore component background changed by user.
				IColor background = component.isBackgroundSet() ? component.getBackground() : null;
				// Only an unset background, or one equal to a fresh UIPanel's default, is
				// replaced; a color chosen by the user stays visible.
				if (background == null || new UIPanel().getBackground().equals(background))
				{
					component.setBackground(panelGrayDarkerColor);
					component.putObject("ignoreBackground", new IColor[] {panelGrayDarkerColor, background});
				}
			}
		}
		else if (ignoreBackground != null)
		{
			// Restores the stored original, which may be null, i.e. back to no background.
			component.setBackground(ignoreBackground[1]);
			component.putObject("ignoreBackground", null);
		}
	}
	
	/**
	 * Applies design defaults (background and minimum size) so that empty components stay visible.
	 * @param component the component.
	 */
	private void applyDesignDefaults(IComponent component)
	{
		// Tabset panels get neither a design background nor a minimum size.
		if (component instanceof UITabsetPanel)
		{
			// do nothing
		}
		else if (component instanceof UIContainer)
		{
			UIContainer container = (UIContainer)component;
			
			// The design background applies only while the container is empty. A later call with
			// children restores the original background.
			applyDesignBackground(container, container.getComponentCount() == 0);

			if (!container.isMinimumSizeSet())
			{
				// A 20x20 minimum is set only when none is set. It is kept under
				// "ignoreMinimumSize" so it can be told apart from a size set by the user.
				UIDimension minimumSize = new UIDimension(20, 20);
				container.setMinimumSize(minimumSize);
				container.putObject("ignoreMinimumSize", minimumSize);
			}
		}
		else if (component instanceof UIComponent)
		{
			UIComponent uiComponent = (UIComponent)component;
			
			if (component instanceof UILabel)
			{
				applyDesignBackground(uiComponent, StringUtil.isEmpty(((UILabel)component).getText()));
			}
			else if (component instanceof UIIcon)
			{
				applyDesignBackground(uiComponent, ((UIIcon)component).getImage() == null);
			}
			
			if (!uiComponent.isMinimumSizeSet())
			{
				// Plain components get a smaller 16x16 minimum under the same rule and key.
				UIDimension minimumSize = new UIDimension(16, 16);
				uiComponent.setMinimumSize(minimumSize);
				uiComponent.putObject("ignoreMinimumSize", minimumSize);
			}
		}
	}

	/**
	 * Adds the newly created child components into the given container.
	 * @param container the current container.
	 * @param componentsPage the child components.
	 * @param source the source code model.
	 * @throws Exception if the child components can't be read.
	 */
	private void addChildComponents(IContainer container, IDataPage componentsPage, SimpleJavaSource source) throws Exception
	{
		int componentCount = componentsPage.getRowCount();
		for (int componentIndex = 0; componentIndex < componentCount; componentIndex++)
		{
			IDataRow componentAction = componentsPage.getDataRow(componentIndex);
			String componentName = componentAction.getValueAsString("NAME");
			String parentName = componentAction.getValueAsString("PARENT_NAME");
			String constraints = componentAction.getValueAsString("CONSTRAINTS");
			String sbFieldName = componentName;

			// Anonymous components ("new ...") are stored under their parent's name
			if (sbFieldName.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').startsWith("new "))
			{
				sbFieldName = componentAction.getValueAsString("PARENT_NAME") + "." + sbFieldName;
			}

			Object componentOrTag = source.getFieldValue(sbFieldName);
			// Rows whose field value is not a component, including null, are skipped together with
			// their whole subtree.
			if (componentOrTag instanceof IComponent)
			{
				IComponent item = (IComponent)componentOrTag;
				if (item instanceof IContainer)
				{
					IDataPage childPage = componentBook.getDataPage(componentAction);

					// Children are added to the item before the item gets its design defaults and
					// is added itself. This lets getComponentCount() in applyDesignDefaults see
					// the real children, so a filled container is not painted as empty.
					addChildComponents((IContainer)item, childPage, source);
				}
				
				// Correct some component attributes for visibility
				applyDesignDefaults(item);
				
				try
				{
					// The constraints text is evaluated as an expression in the source. If
					// evaluation or add fails, the error is logged, the item stays out of the
					// container, and the remaining siblings are still added.
					container.add(item, source.execute(constraints));
				}
				catch (Throwable e1)
				{
					error(parentName, ".add(", componentName, ", ", constraints, ")\n", e1);
				}
			}
		}
	}

	/**
	 * Opens IDataBook and checks the current sort definition.
	 * @param dataBook the IDataBook.
	 * @param source the source code model.
	 * @throws Exception if opening is not possible.
	 */
	private void openBookWithReferences(IDataBook dataBook, SimpleJavaSource source) throws Exception
	{
		// The master chain is opened first, depth first, so a detail book never opens before its
		// master. The masterBook != dataBook check stops a book that references itself from
		// recursing.
		ReferenceDefinition reference = dataBook.getMasterReference();
		if (reference != null)
		{
			IDataBook masterBook = reference.getReferencedDataBook();
			if (masterBook != null && masterBook != dataBook && !masterBook.isOpen())
			{
				openBookWithReferences(masterBook, source);
				debug("---------- implicit ", source.getFieldName(masterBook), ".open()");
			}
		}
		SortDefinition sortDefinition = dataBook.getSort();
		SelectionMode selectionMode = dataBook.getSelectionMode();
		// The book is opened without its sort and with FIRST_ROW selection, so a sort the model
		// can no longer apply cannot stop the open itself. The sort is then set again, and
		// getDataRow(0) forces a fetch with it. If that fails, the sort is dropped and recorded in
		// the error list. The saved selection mode is restored on both paths.
		dataBook.setSort(null);
		dataBook.setSelectionMode(SelectionMode.FIRST_ROW);
		dataBook.open();
		if (sortDefinition != null)
		{
			try
			{
				dataBook.setSort(sortDefinition);
				dataBook.getDataRow(0);
			}
			catch (Throwable e)
			{
				dataBook.setSort(null);
				addFieldToDataBookErrorList(source, source.getFieldName(dataBook), sortDefinition);
				error(e);
			}
		}
		dataBook.setSelectionMode(selectionMode);
	}
	
	// ------------------------------------------
	// DataBook opening
	// ------------------------------------------

	/**
	 * Opens DataSources and DataBooks.
	 * @param componentsPage the child components.
	 * @param source the source code model.
	 * @throws Exception if the components can't be read.
	 */
	private void openDataSourcesAndBooks(IDataPage componentsPage, SimpleJavaSource source) throws Exception
	{
		int componentCount = componentsPage.getRowCount();
		for (int componentIndex = 0; componentIndex < componentCount; componentIndex++)
		{
			IDataRow componentAction = componentsPage.getDataRow(componentIndex);
			String componentName = componentAction.getValueAsString("NAME");

			Object dataSourceOrBook = source.getFieldValue(componentName);

			try
			{
				if (dataSourceOrBook instanceof IDataSource)
				{
					IDataSource dataSource = (IDataSource)dataSourceOrBook;
					if (!dataSource.isOpen())
					{
						dataSource.open();
					}

					debug("---------- ", componentName, ".open()");
				}
				else if (dataSourceOrBook instanceof IDataBook)
				{
					IDataBook dataBook = (IDataBook)dataSourceOrBook;
					if (!dataBook.isOpen())
					{
						IDataSource dataSource = dataBook.getDataSource();
						if (dataSource != null)
						{
							// Open the data source of the book first.
							if (!dataSource.isOpen())
							{
								dataSource.open();
								debug("---------- implicit ", source.getFieldName(dataSource), ".open()");
							}
						}
						// Also open master dataBook, if any.
						openBookWithReferences(dataBook, source);
					}
					debug("---------- ", componentName, ".open()");
				}
			}
			catch (Throwable e)
			{
				error(componentName, "  ", componentAction.getValue("CONSTRUCTOR"), "  ", e);
			}

			IDataPage childPage = componentBook.getDataPage(componentAction);
			// Children are processed even when opening this component failed, because the error is
			// caught per row above.
			openDataSourcesAndBooks(childPage, source);
		}
	}
	
	// ------------------------------------------
	// TreePaths
	// ------------------------------------------

	/**
	 * Puts a new TreePath. See {@link IdentityHashMap#put(Object, Object)}.
	 * @param key any container or component instance. 
	 * @param path the representing TreePath.
	 * @return the previous TreePath or null.
	 */
	public TreePathFinder putTreePath(Object key, TreePathFinder path)
	{
		return treePaths.put(key, path);
	}

	/**
	 * Removes an existing TreePath. See {@link IdentityHashMap#remove(Object)}.
	 * @param key any container or component instance. 
	 * @return the previous TreePath or null.
	 */
	public TreePathFinder removeTreePath(Object key)
	{
		return treePaths.remove(key);
	}

	/**
	 * Gets an existing TreePath. See {@link IdentityHashMap#get(Object)}.
	 * @param key any container or component instance. 
	 * @return the existing TreePath or null.
	 */
	public TreePathFinder getTreePath(Object key)
	{
		return treePaths.get(key);
	}

	/**
	 * Checks, if a TreePath exists for that key. See {@link IdentityHashMap#containsKey(Object)}.
	 * @param key any container or component instance. 
	 * @return true if the key has a representing TreePath.
	 */
	public boolean containsTreePath(Object key)
	{
		return treePaths.containsKey(key);
	}

	/**
	 * Rebuilds the TreePaths so that only the containers and field instances of the current
	 * work screens keep their TreePaths.
	 */
	private void remapTreePaths()
	{
		// Clone, then clear, so only the containers and field values of the work screens still in
		// workScreens keep their paths. Entries of closed screens are dropped. A key with no old
		// path is stored with a null value, so containsTreePath is true for it while getTreePath
		// returns null.
		IdentityHashMap<Object, TreePathFinder> oldTreePaths = (IdentityHashMap<Object, TreePathFinder>)treePaths.clone();
		treePaths.clear();

		ProjX context = (ProjX)wizardManager.getVisionX().getCurrentApplication().getApplication();
		IWorkScreen workScreen;
		for (int workScreenIndex = 0; workScreenIndex < workScreens.size(); workScreenIndex++)
		{
			workScreen = workScreens.get(workScreenIndex);

			try
			{
				String className = context.getClassName(workScreen);
				if (className != null)
				{
					IDataRow screenAction = screenDataBook.getDataRow(screenDataBook.searchNext(new Equals("CLASSNAME", className)));
					SimpleJavaSource source = (SimpleJavaSource)screenAction.getValue("INSTANCES");
					if (source != null)
					{
						IContainer container = context.getContainer(workScreen);
						putTreePath(container, oldTreePaths.get(container));

						String[] fieldNames = source.getFieldNames();
						for (String fieldName : fieldNames)
						{
							Object fieldValue = source.getFieldValue(fieldName);
							putTreePath(fieldValue, oldTreePaths.get(fieldValue));
						}
					}
				}
			}
			catch (Exception e)
			{
				error(e);
			}
		}
	}

	/**
	 * Selects the ModelTree element representing the given view object.
	 * @param view the container or component.
	 * @param selectChild true to select the child path returned by {@link TreePathFinder#getChild(Object)} with null.
	 * @return the TreePath of the view, or null if nothing was selected.
	 */
	public TreePathFinder doSynchronizeModelSelection(Object view, boolean selectChild)
	{
		// A null view, a view without a path, or an exception gives null; exceptions are only
		// logged.
		if (view != null)
		{
			try
			{
				// Lookup is by identity, so two equal but distinct components each have their own
				// path.
				TreePathFinder finder = getTreePath(view);
				if (finder == null)
				{
					// Can't select the Model element.
					return null;
				}
				else if (selectChild)
				{
					// On success the view's own path is returned, not the child path that was
					// selected.
					TreePathFinder child = finder.getChild(null);
					if (child.selectTreePath())
						return finder;
					return null;
				}
				else
				{
					if (!finder.selectTreePath())
						return null;
					return finder;
				}
			}
			catch (Exception e)
			{
				error("#### Do synchronize Modelselection\n", e);
			}
		}
		return null;
	}

	/**
	 * Selects the life cycle object of the currently selected work screen.
	 * @throws ModelException if something went wrong during selection.
	 */
	public void doSynchronizeServer() throws ModelException
	{
		doSynchronizeServer(false);
	}

	/**
	 * Selects the life cycle object of the currently selected work screen.
	 * The data source selection is not changed.
	 * @param dataSourceSelection not used.
	 * @throws ModelException if something went wrong during selection.
	 */
	public void doSynchronizeServer(boolean dataSourceSelection) throws ModelException
	{
		doSynchronizeServer(screenDataBook.getValueAsString("CLASSNAME"), false);
	}

	/**
	 * Selects the life cycle object of the work screen with the given className.
	 * @param className the work screen class name.
	 * @throws ModelException if something went wrong during selection.
	 */
	public void doSynchronizeServer(String className) throws ModelException
	{
		doSynchronizeServer(className, false);
	}

	/**
	 * Selects the life cycle object of the work screen with the given className and optionally
	 * selects the security manager's data source.
	 * @param className the work screen class name.
	 * @param dataSourceSelection true to select the security manager's data source.
	 * @throws ModelException if something went wrong during selection.
	 */
	public void doSynchronizeServer(String className, boolean dataSourceSelection) throws ModelException
	{
		IDataBook dataSourcesBook = wizardManager.getDataBook("dataSources");
		IDataBook dbWorkScreensBook = wizardManager.getDataBook("dBWorkScreens");
		IDataBook lifeCycleObjectsBook = wizardManager.getDataBook("lifeCycleObjects");
		
		// The security manager's data source row is always the one searched below; it is only made
		// the selected row when dataSourceSelection is true.
		int recentDSSelection = dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
		if (dataSourceSelection && recentDSSelection != dataSourcesBook.getSelectedRow())
		{
			dataSourcesBook.setSelectedRow(recentDSSelection);
		}

		// Search the work screen of the security manager's data source for the className.
		IDataRow lifeCycleAction = dbWorkScreensBook.getDataRow(dbWorkScreensBook.getDataPage(dataSourcesBook.getDataRow(recentDSSelection)).searchNext(new Equals("CLASSNAME", className)));
		String lifeCycleClassName;
		if (lifeCycleAction == null)
		{
			lifeCycleClassName = null;
		}
		else
		{
			// Set the LifeCycleClass name from the workScreen metadata.
			lifeCycleClassName = lifeCycleAction.getValueAsString("LIFECYCLENAME");
		}
		if (lifeCycleClassName == null)
		{
			// Falls back to the class name without its work screen suffix when no metadata row
			// exists or LIFECYCLENAME is null.
			lifeCycleClassName = VisionXUtil.removeWorkScreenSuffix(className);
		}
		// A miss gives -1 from searchNext, which leaves no life cycle object selected.
		lifeCycleObjectsBook.setSelectedRow(lifeCycleObjectsBook.searchNext(new Equals("CLASSNAME", lifeCycleClassName)));
	}

	/**
	 * Selects the server object with the given name and the data source of its dBAccess property.
	 * @param dataBook the data book whose name is the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if a serverobject could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModel(IDataBook dataBook) throws ModelException
	{
		return doSynchronizeServerModel(dataBook.getName());
	}

	/**
	 * Selects the server object with the given name and the data source of its dBAccess property.
	 * @param memberName the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if a serverobject could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModel(String memberName) throws ModelException
	{
		return doSynchronizeServerModel(screenDataBook.getValueAsString("CLASSNAME"), memberName);
	}

	/**
	 * Selects the server object with the given name and the data source of its dBAccess property.
	 * @param className the work screen class name.
	 * @param dataBook the data book whose name is the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if a serverobject could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModel(String className, IDataBook dataBook) throws ModelException
	{
		return doSynchronizeServerModel(className, dataBook.getName());
	}

	/**
	 * Selects the server object with the given name and the data source of its dBAccess property.
	 * @param className the work screen class name.
	 * @param memberName the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if a serverobject could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModel(String className, String memberName) throws ModelException
	{
		IDataBook databooksBook = wizardManager.getDataBook("serverObjects");
		IDataBook propertiesBook = wizardManager.getDataBook("serverObjectProperties");
		IDataBook dataSourcesBook = wizardManager.getDataBook("dataSources");
		doSynchronizeServer(className);
		// Fetches all rows first, so getRowCount covers every server object and not only the
		// loaded ones.
		databooksBook.fetchAll();
		String property;

		// Reset dataBook selection for multiple selection changes.
		databooksBook.setSelectedRow(-1);
		// Walks from the last row backwards, so with duplicate names the row with the highest
		// index is selected.
		for (int databookIndex = databooksBook.getRowCount() - 1; databookIndex >= 0; databookIndex--)
		{
			if (memberName != null && memberName.equals(databooksBook.getDataRow(databookIndex).getValue("NAME")))
			{
				databooksBook.setSelectedRow(databookIndex);
				property = null;
				int propertyCount = propertiesBook.getRowCount();
				for (int propertyIndex = 0; property == null && propertyIndex < propertyCount; propertyIndex++)
				{
					IDataRow propertyAction = propertiesBook.getDataRow(propertyIndex);
					Object name = propertyAction.getValue("PROPERTY_NAME");
					String value = propertyAction.getValueAsString("PROPERTY_VALUE1");
					if ("dBAccess".equals(name))
					{
						// Stops at the first dBAccess property whose data source resolves to
						// non-null.
						property = VisionXUtil.getDataSource(getWizardManager(), value.trim());
					}
				}
				// An empty data source name selects the security manager's data source. With no
				// dBAccess property, the lookup runs with a null NAME.
				if ("".equals(property))
				{
					dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
				}
				else
				{
					dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("NAME", property)));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects the server object with the given name, its data source and the table of its
	 * writebackTable property.
	 * @param dataBook the data book whose name is the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if the serverobject and the table could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModelAndTable(IDataBook dataBook) throws ModelException
	{
		return doSynchronizeServerModelAndTable(dataBook.getName());
	}

	/**
	 * Selects the server object with the given name, its data source and the table of its
	 * writebackTable property.
	 * @param memberName the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if the serverobject and the table could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModelAndTable(String memberName) throws ModelException
	{
		return doSynchronizeServerModelAndTable(screenDataBook.getValueAsString("CLASSNAME"), memberName);
	}

	/**
	 * Selects the server object with the given name, its data source and the table of its
	 * writebackTable property.
	 * @param className the work screen class name.
	 * @param dataBook the data book whose name is the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if the serverobject and the table could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModelAndTable(String className, IDataBook dataBook) throws ModelException
	{
		return doSynchronizeServerModelAndTable(className, dataBook.getName());
	}

	/**
	 * Selects the server object with the given name, its data source and the table of its
	 * writebackTable property.
	 * @param className the work screen class name.
	 * @param memberName the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if the serverobject and the table could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModelAndTable(String className, String memberName) throws ModelException
	{
		IDataBook propertiesBook = wizardManager.getDataBook("serverObjectProperties");
		IDataBook dataSourcesBook = wizardManager.getDataBook("dataSources");
		IDataBook tablesBook = wizardManager.getDataBook("tables");
		if (doSynchronizeServerModel(className, memberName))
		{
			propertiesBook.fetchAll();
			String property = null;
			int propertyCount = propertiesBook.getRowCount();
			for (int propertyIndex = 0; property == null && propertyIndex < propertyCount; propertyIndex++)
			{
				IDataRow propertyAction = propertiesBook.getDataRow(propertyIndex);
				Object name = propertyAction.getValue("PROPERTY_NAME");
				String value = propertyAction.getValueAsString("PROPERTY_VALUE1");
				if ("writebackTable".equals(name))
				{
					// Surrounding quotes are stripped, e.g. "\"hr.employees\"" -> hr.employees.
					property = value.trim();
					if (property.startsWith("\"") && property.endsWith("\""))
					{
						property = property.substring(1, property.length() - 1);
					}
				}
			}
			// A table is searched only when the server object has a writebackTable property and a
			// data source is selected.
			if (property != null && dataSourcesBook.getSelectedRow() >= 0)
			{
				// split an optional schema prefix from the table name
				int dot = property.indexOf('.');
				String schema;
				if (dot < 0)
				{
					schema = null; // use the default schema
				}
				else
				{
					schema = property.substring(0, dot);
					property = property.substring(dot + 1);
				}

				if (schema == null)
				{
					// An exact match is tried first; the case-insensitive match below is used only
					// if that selects nothing.
					tablesBook.setSelectedRow(tablesBook.searchNext(new Equals("NAME", property).and(new Equals("ISDEFAULTSCHEMA", "Y"))));
				}
				else
				{
					tablesBook.setSelectedRow(tablesBook.searchNext(new Equals("NAME", property).and(new Equals("SCHEMA", schema))));
				}
				if (tablesBook.getSelectedRow() < 0)
				{
					if (schema == null)
					{
						tablesBook.setSelectedRow(tablesBook.searchNext(new LikeIgnoreCase("NAME", property).and(new Equals("ISDEFAULTSCHEMA", "Y"))));
					}
					else
					{
						tablesBook.setSelectedRow(tablesBook.searchNext(new LikeIgnoreCase("NAME", property).and(new LikeIgnoreCase("SCHEMA", schema))));
					}
				}
				// True only when a table row ended up selected, not just the server object.
				return tablesBook.getSelectedRow() >= 0;
			}
		}
		return false;
	}
	
	/**
	 * Gets the names of all parameters created with <code>new Parameter(</code> in the
	 * non-init methods of all work screens.
	 * @return a List of all distinct parameter names.
	 * @throws ModelException if something went wrong while reading the work screens.
	 */
	public List<String> getAvailableParameter() throws ModelException
	{
		// Retrieve class instances of all workScreens in IDataBook
		SimpleJavaSource screenInstances = getWorkScreenInstances();
		
		List<String> availableParameter = new ArrayList<String>();
		// For each anchor, the text from after "new Parameter(" up to the next comma is evaluated
		// against the screen instances. For example, new Parameter("id", x) evaluates "id" to id.
		// Names are kept once each, in order of first appearance. An expression that fails, or
		// returns a non-String, is only logged.
		String paramAnchor = "new Parameter(";
		screenDataBook.fetchAll();
		for (int workScreenIndex = 0, count = screenDataBook.getRowCount(); workScreenIndex < count; workScreenIndex++)
		{
			IDataPage actionPage = this.actionBook.getDataPage(screenDataBook.getDataRow(workScreenIndex));
			actionPage.fetchAll();
			for (int methodIndex = 0, methodCount = actionPage.getRowCount(); methodIndex < methodCount; methodIndex++)
			{
				// Only methods other than the init method are scanned
				IDataRow actionData = actionPage.getDataRow(methodIndex);
				// Only rows whose INIT_METHOD is exactly "N" are scanned.
				if ("N".equals(actionData.getValue("INIT_METHOD")))
				{
					String sourceCode = actionData.getValueAsString("SOURCE");

					int anchor = indexOfKeyword(sourceCode, paramAnchor);
					while (anchor >= 0)
					{
						anchor += paramAnchor.length();

						int endIdx = sourceCode.indexOf(',', anchor);
						// otherwise the parameter is incomplete
						if (endIdx >= 0)
						{
							String name;
							try
							{
								// Evaluate the parameter name expression.
								name = (String)screenInstances.execute(sourceCode.substring(anchor, endIdx));
								if (!availableParameter.contains(name))
								{
									// Add the new available parameter
									availableParameter.add(name);
								}
							}
							catch (Exception failure)
							{
								// Invalid parameter name expression, only logged for debugging.
								debug(failure);
							}
						}
						// The search resumes after the previous anchor, even when that anchor had
						// no comma, so the loop always moves forward.
						anchor = indexOfKeyword(sourceCode, paramAnchor, anchor);
					}
				}
			}
		}

		return availableParameter;
	}

}
