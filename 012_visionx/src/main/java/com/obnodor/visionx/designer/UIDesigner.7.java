package com.obnodor.visionx.designer;
import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.wizard.WizardManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.type.bean.BeanType;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.util.TranslationMap;

@SuppressWarnings("serial")
public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{

	private static final String[] labelAttributeNames = {
		"name", "title", "class", "generator", "text", "label", ""};

	private static final String[] elementKeys = {"element"};

	private static final UIColor transparentColor = new UIColor(0, true);

	// components

	private UIFlowLayout flowLayout = new UIFlowLayout();
	/** The {@link UIDesignPanel} managed components on the design screen. */
	UIDesignPanel designPanel = new UIDesignPanel();
	private UIBorderLayout borderLayout = new UIBorderLayout();

	WizardManager wizardManager = null;
	/** Manages all undo actions. */
	private UndoRedoManager undoRedoManager = new UndoRedoManager();

	// databooks

	private IDataBook screenDataBook = null;
	private IDataBook actionBook = null;
	/**
	 * When set, rebindDataBooks never replaces databooks that are not yet mapped to a screen
	 * field.
	 */
	private boolean bindingDisabled = false;

	// others

	private SimpleJavaSource javaSource = new SimpleJavaSource();
	/**
	 * Keyed by the component's class name plus "." plus the property name, so every instance of
	 * one class shares an entry.
	 */
	private Map<String, Object> ignoredValues = new HashMap<String, Object>();
	/**
	 * Applies to a single registration only; rebindDataBooks and createOrUpdateModel reset it in
	 * their finally blocks.
	 */
	private boolean reusePending = false;

	/**
	 * Builds an in-memory "reports" book with one row for each lifeCycleObjectActions entry whose
	 * return type ends with FileHandle.
	 */
	public MemDataBook getAvailableReports() throws ModelException
	{
		IDataBook dataBook = wizardManager.getDataBook("lifeCycleObjectActions");

		MemDataBook result = new MemDataBook();
		result.setName("reports");
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("REPORT"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("SERVERMETHOD"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("SERVERPARAMETER"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("CLIENTMETHOD"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("CALLPARAMETER"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("FILENAME"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("EXTENSION"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("STORAGES"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("ACTIONS"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("VALID"));
		result.open();

		doSynchronizeServer();

		SimpleJavaSource constructorInstances = getWorkScreenInstances();

		IDataBook[] allDataBooks = getAllDataBooks(constructorInstances);

		String[] databooks = new String[allDataBooks.length];
		for (int i = 0; i < allDataBooks.length; i++)
		{
			databooks[i] = allDataBooks[i].getName();
		}

		// Fetches all rows so the row count covers the whole book, not just the rows fetched so
		// far.
		dataBook.fetchAll();

		for (int i = 0, cnt = dataBook.getRowCount(); i < cnt; i++)
		{
			IDataRow dataRow = dataBook.getDataRow(i);
			String returnType = dataRow.getValueAsString("RETURN");
			if (returnType != null && returnType.endsWith("FileHandle"))
			{
				result.insert(false);

				String source = dataRow.getValueAsString("SOURCE");
				String servermethod = dataRow.getValueAsString("NAME");
				String serverparameter = dataRow.getValueAsString("PARAMETERS");
				String filename = extractFileName(source);
				String listOfGetter = extractGetterNames(source);
				boolean isPdf = source.indexOf("PdfConverter") >= 0;

				// check databooks
				String srcTxt = "Y";
				List storages = StringUtil.separateList(listOfGetter, ",", true);
				// Stops at the first storage name that is not a databook of the screen. Names
				// starting with "<" are never checked, and an empty list leaves the report valid
				// ("Y").
				for (int j = 0; "Y".equals(srcTxt) && j < storages.size(); j++)
				{
					String current = (String)storages.get(j);
					if (!current.startsWith("<") && !ArrayUtil.contains(databooks, current))
					{
						srcTxt = "N";
					}
				}

				String clientmethod = null;
				String callparameter = null;
				// The server method name in quotes, as it appears in a client call. The call
				// parameter is the text between that name and the next ");" with one leading comma
				// removed, e.g. ..."createList", a, b); gives "a, b".
				String methodCall = "\"" + servermethod + "\"";

				// search method to call data
				actionBook.fetchAll();
				for (int j = 0, cnt2 = actionBook.getRowCount(); j < cnt2; j++)
				{
					IDataRow row = actionBook.getDataRow(j);
					String type = row.getValueAsString("RETURN");
					String line = row.getValueAsString("SOURCE");

					// Only non-init actions returning a FileHandle are matched; the loop does not
					// break, so the last matching row sets the client method.
					if ("N".equals(row.getValue("INIT_METHOD"))
						&& type != null
						&& type.endsWith("FileHandle")
						&& line != null)
					{
						int pos = line.indexOf(methodCall);
						if (pos >= 0)
						{
							clientmethod = row.getValueAsString("NAME");
							int p = line.indexOf(");", pos + methodCall.length());
							if (p >= 0)
							{
								callparameter = line.substring(pos
									+ methodCall.length(), p).trim();
								if (callparameter.startsWith(","))
								{
									callparameter = callparameter.substring(1).trim();
								}
							}
						}
					}
				}

				// search actions
				StringBuilder actions = new StringBuilder();
				if (clientmethod != null)
				{
					// Collects, comma-separated, the names of all non-init actions whose source
					// calls the client method with no arguments.
					for (int j = 0, cnt2 = actionBook.getRowCount(); j < cnt2; j++)
					{
						IDataRow row = actionBook.getDataRow(j);
						String line = row.getValueAsString("SOURCE");
						if ("N".equals(row.getValue("INIT_METHOD"))
							&& line != null
							&& line.contains(clientmethod + "()"))
						{
							if (actions.length() > 0)
							{
								actions.append(",");
							}
							actions.append(row.getValue("NAME"));
						}
					}
				}

				String extension = FileUtil.getExtension(filename);
				if (extension != null)
				{
					extension = extension.toLowerCase();
				}
				if (isPdf)
				{
					extension += "pdf";
				}

				result.setValue("REPORT",
							StringUtil.convertMethodNameToText(translate(servermethod)));
				result.setValue("SERVERMETHOD", servermethod);
				result.setValue("SERVERPARAMETER", serverparameter);
				result.setValue("CLIENTMETHOD", clientmethod);
				result.setValue("CALLPARAMETER", callparameter);
				result.setValue("FILENAME", filename);
				result.setValue("EXTENSION", extension);
				result.setValue("STORAGES", listOfGetter);
				result.setValue("ACTIONS", actions.toString());
				result.setValue("VALID", srcTxt);
			}
		}

		// Clears the selection left on the last inserted row.
		result.setSelectedRow(-1);
		return result;
	}

	private String extractFileName(String source)
	{
		int pos1 = source.indexOf("new FileInputStream(");

		if (pos1 >= 0)
		{
			// Skips the 20 characters of "new FileInputStream(". A name is returned only when a
			// quoted literal opens and closes before the next ';', e.g. new
			// FileInputStream("list.xls"); gives list.xls; anything else gives null.
			int pos2 = source.indexOf(';', pos1 + 20);
			int pos3 = source.indexOf('"', pos1 + 20);
			int pos4 = source.indexOf('"', pos3 + 1);

			if (pos3 >= 0 && pos4 > pos3 && pos4 < pos2)
			{
				return source.substring(pos3 + 1, pos4);
			}
		}

		return null;
	}

	private String extractGetterNames(String source)
	{
		StringBuilder result = new StringBuilder();

		int pos1 = source.indexOf("Node(");
		boolean first = true;
		int pos2;

		while (pos1 >= 0)
		{
			pos2 = source.indexOf(';', pos1);
			// Skips the 5 characters of "Node(". A getter counts only if "get" is followed by at
			// least one character and then "()" before the statement's ';'. Node(getCustomers())
			// gives "customers", with "get" dropped and the first letter lowercased.
			int pos3 = source.indexOf("get", pos1 + 5);
			int pos4 = source.indexOf("()", pos3 + 1);

			if (pos3 >= 0 && pos4 > pos3 + 3 && pos4 < pos2)
			{
				String getter = source.substring(pos3 + 3, pos3 + 4).toLowerCase()
								+ source.substring(pos3 + 4, pos4);

				if (first)
				{
					first = false;
				}
				else
				{
					result.append(',');
				}

				result.append(getter);
			}
			// Resumes after the ';' of the current statement, so each statement contributes at
			// most one getter.
			pos1 = source.indexOf("Node(", pos2 + 1);
		}

		return result.toString();
	}

	/**
	 * Creates a new instance of {@link UIComponent} by xml node.
	 *
	 * @param aComponentNode The component node.
	 * @return The new {@link UIComponent}.
	 * @throws Exception if the component could not be created.
	 */
	public UIComponent<?> createComponent(XmlNode aComponentNode) throws Exception
	{
		// Set before every execution so constructor and property expressions resolve classes
		// through the application's class loader.
		javaSource.setClassLoader(wizardManager.getApplicationClassLoader());
		String constructor = aComponentNode.getNodeValue("constructor");

		debug("Execute: ", constructor);
		UIComponent<?> newComponent = (UIComponent<?>)javaSource.execute(constructor);
		TranslationMap translation = getTranslation();

		try
		{
			// "this" and the translation are bound only while this component's property
			// expressions run; the finally block removes them, even on failure.
			javaSource.setFieldValue("this", newComponent);
			newComponent.setTranslation(translation);

			List<XmlNode> propertyList = aComponentNode.getNodes("property");
			for (int i = 0; propertyList != null && i < propertyList.size(); i++)
			{
				XmlNode node = (XmlNode)propertyList.get(i);
				String name = node.getNodeValue("name");
				// The value is applied and also recorded, and the ignore flag is removed from the
				// node.
				boolean ignore = Boolean.parseBoolean(node.getNodeValue("ignore"));
				String value = node.getValue();
				Object result = javaSource.execute(value);

				debug("Property: ", name, " = ", value);

				BeanType.getBeanType(newComponent).put(newComponent, name, result);
				if (ignore)
				{
					node.removeNode("ignore");
					addIgnoreValue(newComponent, name, result);
				}
			}
		}
		finally
		{
			javaSource.removeField("this");
			newComponent.setTranslation(null);
		}

		if (newComponent instanceof IContainer)
		{
			IContainer ctr = (IContainer)newComponent;
			List<XmlNode> elementList = aComponentNode.getNodes("element");
			for (int i = 0; elementList != null && i < elementList.size(); i++)
			{
				XmlNode node = (XmlNode)elementList.get(i);
				String constraints = node.getNodeValue("constraints");
				// Created before "this" is rebound to the container, because the recursive call
				// binds and then removes "this" itself.
				UIComponent<?> child = createComponent(node);

				try
				{
					debug("Constraints: ", constraints);
					javaSource.setFieldValue("this", ctr);
					newComponent.setTranslation(translation);

					ctr.add(child, javaSource.execute(constraints));
				}
				finally
				{
					javaSource.removeField("this");
					newComponent.setTranslation(null);
				}
			}
		}

		return newComponent;
	}

	public void addIgnoreValue(Object component, String name, Object value)
	{
		ignoredValues.put(component.getClass().getName() + "." + name, value);
	}

	public boolean isIgnoreValue(Object component, String name)
	{
		Object ignoredValue = ignoredValues.get(component.getClass().getName() + "." + name);
		// True only when a value was recorded and it equals the current property value; a null
		// recording never matches.
		if (ignoredValue != null
			&& ignoredValue.equals(BeanType.getBeanType(component).get(component, name)))
		{
			return true;
		}
		return false;
	}

	public void addIgnoreValues(Object component)
	{
		String componentName = component.getClass().getName() + ".";
		BeanType beanType = null;
		String key;

		// Applies every recorded value whose key carries exactly this class name.
		for (Iterator<String> iterator = ignoredValues.keySet().iterator(); iterator.hasNext();)
		{
			key = iterator.next();
			if (key.startsWith(componentName))
			{
				String propertyName = key.substring(componentName.length());

				if (beanType == null)
				{
					beanType = BeanType.getBeanType(component.getClass());
				}

				beanType.put(component, propertyName, ignoredValues.get(key));
			}
		}
	}

	/**
	 * Rebinds the screen and component bindings for databooks which the given component uses.
	 *
	 * @param aComponent the component to rebind
	 */
	private void rebindDataBooks(IComponent aComponent)
	{
		// All databooks used by the component, while componentDatabooks holds only those it is
		// bound to directly.
		ArrayUtil<IDataBook> databooks = new ArrayUtil<IDataBook>();
		collectComponentDataBooks(aComponent, databooks);
		IDataBook[] componentDatabooks;

		// the control to repaint after rebinding
		Object control = null;
		componentDatabooks = null;
		if (aComponent instanceof ITableControl)
		{
			control = (ITableControl)aComponent;
			componentDatabooks = new IDataBook[] {((ITableControl)aComponent).getDataBook()};
		}
		else if (aComponent instanceof IEditorControl)
		{
			Object dataRow = ((IEditorControl)aComponent).getDataRow();
			if (dataRow instanceof IDataBook)
			{
				control = (IEditorControl)aComponent;
				componentDatabooks = new IDataBook[] {(IDataBook)((IEditorControl)aComponent).getDataRow()};

			}
		}
		else if (aComponent instanceof IValidator)
		{
			Object dataRow = ((IValidator)aComponent).getDataRow();
			if (dataRow instanceof IDataBook)
			{
				componentDatabooks = new IDataBook[] {(IDataBook)((IValidator)aComponent).getDataRow()};
			}
		}
		else if (aComponent instanceof ITreeControl)
		{
			control = (ITreeControl)aComponent;
			componentDatabooks = ((ITreeControl)aComponent).getDataBooks();
		}

		try
		{
			restoreServerObjects(aComponent);

			SimpleJavaSource constructor = getWorkScreenInstances();

			if (constructor != null)
			{
				IDataBook newDb;

				for (Iterator<IDataBook> iterator = databooks.iterator(); iterator.hasNext();)
				{
					IDataBook databook = (IDataBook)iterator.next();

					if (databook == null)
					{
						continue;
					}

					// Compared by reference; an index of 0 or more means the component is bound
					// directly to this book.
					int dbIndex = ArrayUtil.indexOfReference(componentDatabooks, databook);

					// Only books not yet mapped to a screen field are replaced: first by a field
					// book of the same name, otherwise by a clone for the screen.
					if (constructor.getFieldName(databook) == null && !bindingDisabled)
					{
						newDb = null;

						// reuse a databook with the same name that is already mapped to a field
						String[] fieldNames = constructor.getFieldNames();
						Object value;

						for (int i = 0; i < fieldNames.length && newDb == null; i++)
						{
							value = constructor.getFieldValue(fieldNames[i]);

							if (value instanceof IDataBook &&
								databook.getName().equals(((IDataBook)value).getName()))
							{
								newDb = (IDataBook)value;
							}
						}

						if (newDb == null)
						{
							newDb = cloneBookForScreen((DataSourceWorkScreen)constructor.getFieldValue("this"), databook);
						}

						if (newDb != null)
						{
							// look for references between the data books and update them if the book was replaced
							for (Iterator<IDataBook> iterator1 = databooks.iterator(); iterator1.hasNext();)
							{
								IDataBook databook2 = (IDataBook)iterator1.next();
								ReferenceDefinition refDef = databook2.getMasterReference();

								if (refDef != null)
								{
									if (refDef.getReferencedDataBook() == databook)
									{
										databook2.close();
										databook2.setMasterReference(new ReferenceDefinition(refDef.getColumnNames(),
																							 newDb,
																							 refDef.getReferencedColumnNames()));
										databook2.open();
									}
								}

								refDef = databook2.getRootReference();

								if (refDef != null)
								{
									if (refDef.getReferencedDataBook() == databook)
									{
										databook2.close();
										databook2.setRootReference(new ReferenceDefinition(refDef.getColumnNames(),
																						   newDb,
																						   refDef.getReferencedColumnNames()));
										databook2.open();
									}
								}
							}

							// replace the databook of the component(s)
							if (dbIndex >= 0)
							{
								componentDatabooks[dbIndex] = newDb;

								if (aComponent instanceof ITableControl)
								{
									((ITableControl)aComponent).setDataBook(componentDatabooks[dbIndex]);
								}
								else if (aComponent instanceof IEditorControl)
								{
									((IEditorControl)aComponent).setDataRow(componentDatabooks[dbIndex]);
								}
								else if (aComponent instanceof IValidator)
								{
									((IValidator)aComponent).setDataRow(componentDatabooks[dbIndex]);
								}
								else if (aComponent instanceof ITreeControl)
								{
									((ITreeControl)aComponent).setDataBooks(componentDatabooks);
								}
							}

							databook = newDb;
						}
					}

					// The reuse flag is passed only for books the component is bound to directly.
					registerDataBook(databook, reusePending && dbIndex >= 0);

					if (control != null)
					{
						((IControl)control).notifyRepaint();
					}
				}
			}
		}
		catch (ModelException e)
		{
			debug(e);
			// Model errors are rethrown unchecked; the finally block still clears the reuse flag.
			throw new RuntimeException("---------------- Source Save Error!!!", e);
		}
		finally
		{
			reusePending = false;
		}
	}

	/**
	 * Registers the given databook with the screen model and backs up the current state for undo,
	 * unless the screen is locked.
	 *
	 * @param aDataBook the databook to create or update the model for
	 */
	public void createOrUpdateModel(IDataBook aDataBook)
	{
		UILauncher uiDesktop = getWizardManager().getVisionX().getLauncher();
		// 3 is the wait cursor
		boolean resetCursor = uiDesktop.getCursor().getType() != 3;
		uiDesktop.setCursor(UICursor.getPredefinedCursor(3));

		try
		{
			//-- create or update the model
			if (screenDataBook.getValue("LOCK") != null)
			{
				// the screen is locked, no model changes are possible
				return;
			}

			registerDataBook(aDataBook, reusePending);

			// backup
			undoRedoManager.backup(designPanel.getSelectedComponent());
		}
		catch (Throwable e)
		{
			// Any failure, including one from the backup, is handed to the undo manager instead of
			// being propagated.
			undoRedoManager.restore(e);
		}
		finally
		{
			reusePending = false;

			if (resetCursor)
			{
				uiDesktop.setCursor(null);
			}
		}
	}

}
