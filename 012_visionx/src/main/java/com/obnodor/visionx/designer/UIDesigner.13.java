package com.obnodor.visionx.designer;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.event.DesignerHandler;
import com.obnodor.visionx.designer.generator.IDataControlGenerator;
import com.obnodor.visionx.designer.layout.FreeFormLayoutAssistant;
import com.obnodor.visionx.wizard.WizardManager;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.datatype.TimestampDataType;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.layout.IFormLayout;

/**
 * @see UIPanel
 * @see IDesignPanelListener
 * @see ICustomizerListener
 * @see IWorkScreenLoader
 */
public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{
	private static final String[] propertyNames = { "name", "title", "class", "generator", "text", "label", "" };

	private static final String nullString = null;

	private static final UIColor darkGrayColor = UIColor.darkGray;

	private static final UIColor transparentColor = new UIColor(0, true);

	private static final UIColor panelGrayDarkerColor = VisionXUtil.COLOR_PANELGRAY_DARKER;

	private static final String[] internalPropertyNames = { "fieldName", "TRIGGERS", "DESIGN_TIME", "dividerPosition",
			"additionalLayoutSize", "preferredLayoutSize", "minimumLayoutSize", "ignorerecreate", "ignoreMinimumSize",
			"ignoreBackground", "replacedEditor", "recreate", "ignoreMouseEvents", "temporary" };

	private DesignerHandler designerHandler;

	private static HashMap<String, String> nameMapping = new HashMap<>();

	private static FreeFormLayoutAssistant layoutAssistant = new FreeFormLayoutAssistant();

	private UIBorderLayout borderLayout = new UIBorderLayout();

	private StackPanel stackPanel = new StackPanel();

	private UIButton editButton = new UIButton();

	private UIButton deleteButton = new UIButton();

	private UIPanel errorHintPanel = new UIPanel();

	UITabsetPanel tabsetPanel = new UITabsetPanel();

	WizardManager wizardManager = null;

	private UndoRedoManager undoRedoManager = new UndoRedoManager();

	private IDataBook screenDataBook = null;

	private int buttonSize;

	IWorkScreen activeWorkScreen = null;

	private XmlNode designerXml = null;

	/**
	 * Keys are matched by identity, so components that are equal but distinct never share an
	 * entry.
	 */
	private Map<IComponent, IComponent> componentReplacements = new IdentityHashMap<>();

	private IComponent replacedComponent = null;

	private IComponent lastSelectedComponent = null;

	private IWorkScreen overviewWorkScreen = null;

	/**
	 * Recreates the data control tabs for all data books of the given source.
	 * 
	 * @param source the source code object or {@code null} if no work screen is active.
	 */
	public void updateDataControls(SimpleJavaSource source)
	{
		// Saved before the tabs are rebuilt so it can be restored when the same work screen is
		// shown again. The index may then point at a different data book if the books changed.
		int currentTabIndex = tabsetPanel.getSelectedIndex();

		// Select the last tab before removing the others, because the loop below keeps only that
		// last component.
		tabsetPanel.setSelectedIndex(tabsetPanel.getComponentCount() - 1);

		// delete all buttons. That has to occur every time because the tables can change.
		while (tabsetPanel.getComponentCount() > 1)
		{
			// Always remove index 0, so every tab except the last is dropped and the kept tab ends
			// up at index 0.
			tabsetPanel.remove(0);
		}

		// forget componentReplacements from the last dataControl generation.
		componentReplacements.clear();
		// Hidden here and shown again only if some data book below has errors or is not open.
		errorHintPanel.setVisible(false);

		try
		{
			if (source != null)
			{
				boolean lockEditing = false;

				try
				{
					// Any failure while reading LOCK, including a missing screenDataBook, counts
					// as locked. Editing is disabled rather than allowed.
					lockEditing = screenDataBook.getValue("LOCK") != null;
				}
				catch (Exception e)
				{
					lockEditing = true;
				}

				editButton.setEnabled(!lockEditing);
				deleteButton.setEnabled(!lockEditing);

				DataSourceWorkScreen workScreen = (DataSourceWorkScreen) source.getFieldValue("this");

				workScreen.eventComponentResized().addListener(new WorkScreenResizeHandler(this, workScreen));

				IDataBook[] dataBooks = getAllDataBooks(source);
				int buttonCount = 0;

				// Vertical gap between the stacked table buttons, which is 2 pixels and 0 under
				// the Mac look and feel.
				int dist = 2;

				if (SwingFactory.isMacLaF())
				{
					dist = 0;
				}

				for (int i = 0; i < dataBooks.length; i++)
				{
					IDataBook dataBook = dataBooks[i];

					String tableName = source.getFieldName(dataBook);

					// Skips fields the source has no name for, unnamed data books, and data books
					// of sub storages.
					if ((tableName != null) && dataBook.getName() != null && !dataBook.getName().contains(".subStorages."))
					{
						doSynchronizeServerModel(dataBook);

						IDataBook serverObjects = wizardManager.getDataBook("serverObjects");

						Class editWizardClass = getEditWizardClass(serverObjects.getValueAsString("TYPE"));

						UIButton editTableButton = new UIButton();
						editTableButton.setToolTipText("Edit table");
						editTableButton.eventAction().addListener(this, "doEditTable");
						editTableButton.setActionCommand(tableName);
						editTableButton.setName(getClass().getSimpleName() + ".Control");
						editTableButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/pencil.png"));
						editTableButton.setPreferredSize(buttonSize, buttonSize);
						editTableButton.setMinimumSize(0, 0);
						editTableButton.setBorderOnMouseEntered(true);
						editTableButton.setFocusable(false);
						// Enabled only when editing is not locked and a wizard class exists for
						// the TYPE of the server object.
						editTableButton.setEnabled(!lockEditing && editWizardClass != null);

						UIButton descriptionButton = null;

						// The documentation button exists only for DB storage types. The delete
						// button anchors to whichever button is lowest.
						if (isDBStorage(serverObjects.getValueAsString("TYPE")))
						{
							descriptionButton = new UIButton();
							descriptionButton.setToolTipText("Edit documentation");
							descriptionButton.eventAction().addListener(this, "doEditTableDocumentation");
							descriptionButton.setActionCommand(tableName);
							descriptionButton.setName(getClass().getSimpleName() + ".Control");
							descriptionButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/docu.png"));
							descriptionButton.setPreferredSize(buttonSize, buttonSize);
							descriptionButton.setMinimumSize(0, 0);
							descriptionButton.setBorderOnMouseEntered(true);
							descriptionButton.setFocusable(false);
							descriptionButton.setEnabled(!lockEditing);
						}

						Class deleteWizardClass = getDeleteWizardClass(serverObjects.getValueAsString("TYPE"));

						UIButton deleteTableButton = new UIButton();
						deleteTableButton.setToolTipText("Delete table");
						deleteTableButton.eventAction().addListener(this, "doDeleteTable");
						deleteTableButton.setActionCommand(tableName);
						deleteTableButton.setName(getClass().getSimpleName() + ".Control");
						deleteTableButton.setImage(UIImage.getImage("REMOVE_SMALL"));
						deleteTableButton.setPreferredSize(buttonSize, buttonSize);
						deleteTableButton.setMinimumSize(0, 0);
						deleteTableButton.setBorderOnMouseEntered(true);
						deleteTableButton.setFocusable(false);
						deleteTableButton.setEnabled(!lockEditing && deleteWizardClass != null);

						UIFormLayout buttonPanelLayout = new UIFormLayout();
						buttonPanelLayout.setMargins(0, 0, 0, 0);
						buttonPanelLayout.setVerticalGap(0);

						UIPanel buttonPanel = new UIPanel(buttonPanelLayout);
						buttonPanel.setBackground(null);
						buttonPanel.putObject("DATABOOK", dataBook);

						if (getDataBookErrorList(source, tableName) != null || !dataBook.isOpen())
						{
							buttonPanel.setForeground(UIColor.red);
							buttonPanel.setFont(UIFont.getDefaultFont().deriveFont(1));
							errorHintPanel.setVisible(true);
						}

						UIFormLayout controlLayout = new UIFormLayout();
						controlLayout.setMargins(3, 1, 3, 9);
						controlLayout.setHorizontalGap(0);

						UIPanel controlPanel = new UIPanel();
						controlPanel.setLayout(controlLayout);
						controlPanel.setBackground(null);

						// The edit button sits 4 pixels below the top. Each following button is
						// anchored to the bottom of the previous one with the gap dist.
						buttonPanel
							.add(editTableButton,
									buttonPanelLayout.getConstraints(
											buttonPanelLayout.createAnchor(buttonPanelLayout.getTopAnchor(), 4),
											buttonPanelLayout.createAnchor(buttonPanelLayout.getLeftAnchor()), null, null));

						if (descriptionButton != null)
						{
							buttonPanel
								.add(descriptionButton,
										buttonPanelLayout
											.getConstraints(
													buttonPanelLayout.createAnchor(
															((IFormLayout.IConstraints) buttonPanelLayout.getConstraints(editTableButton)).getBottomAnchor(),
															dist),
													buttonPanelLayout.createAnchor(buttonPanelLayout.getLeftAnchor()), null, null));
						}

						buttonPanel
							.add(deleteTableButton,
									buttonPanelLayout.getConstraints(
											buttonPanelLayout
												.createAnchor(
														((IFormLayout.IConstraints) buttonPanelLayout.getConstraints(
																descriptionButton != null ? descriptionButton : editTableButton)).getBottomAnchor(),
														dist),
											buttonPanelLayout.createAnchor(buttonPanelLayout.getLeftAnchor()), null, null));

						// The background icon fills column 0 over the full height, and the
						// generated controls fill from column 1 to the right edge.
						buttonPanel.add(createBackgroundIcon(2), buttonPanelLayout.getConstraints(0, 0, 0, -1));
						buttonPanel.add(controlPanel, buttonPanelLayout.getConstraints(1, 0, -1, -1));

						List<XmlNode> controlElements = designerXml.getNodes("/designer/datacontrol/element");
						int controlIndex = 0;

						if (controlElements != null)
						{
							ClassLoader cl = wizardManager.getApplicationClassLoader();

							for (int j = 0, size = controlElements.size(); j < size; j++)
							{
								XmlNode element = controlElements.get(j);
								String elementText = element.getNodeValue("text");
								String elementImageName = element.getNodeValue("image");
								String generator = element.getNodeValue("generator");

								try
								{
									// Each generator class is loaded through the application class
									// loader and needs a public no-argument constructor.
									IDataControlGenerator generatorInstance = (IDataControlGenerator) Class.forName(generator, true, cl)
										.getConstructor()
										.newInstance();

									IComponent c = generatorInstance.generate(this, source, dataBook, lockEditing,
											componentReplacements, elementText, elementImageName);

									if (c != null)
									{
										// Every control but the last takes exactly one column. The
										// last one stretches to the right edge (-1). If the last
										// generator returns null or fails, none of the added
										// controls stretches.
										if (j < size - 1)
										{
											controlPanel.add(c, controlLayout.getConstraints(controlIndex, 0, controlIndex, -1));
										}
										else
										{
											controlPanel.add(c, controlLayout.getConstraints(controlIndex, 0, -1, -1));
										}

										// Only advances for added controls, so a generator that
										// returns nothing leaves no empty column.
										controlIndex++;
									}
								}
								catch (Throwable th)
								{
									// A failing generator is reported and skipped, and the
									// remaining generators still run for this data book.
									error(new Object[] { th });
								}
							}
						}

						// Inserted at buttonCount, so tabs follow the data book order and stay in
						// front of the tab kept from before.
						tabsetPanel.add(buttonPanel, getDisplayLabelForObject(dataBook), buttonCount);

						// Data books without a master reference get the table icon; detail data
						// books get the detail icon.
						if (dataBook.getMasterReference() == null)
						{
							tabsetPanel.setIconAt(buttonCount, UIImage.getImage("/com/obnodor/visionx/designer/images/table.png"));
						}
						else
						{
							tabsetPanel.setIconAt(buttonCount, UIImage.getImage("/com/obnodor/visionx/designer/images/table_detail.png"));
						}

						buttonCount++;
					}
				}

				// The same work screen keeps its tab unless the current data control can be
				// selected. A different screen falls back to the first tab and fires a change
				// event.
				if (activeWorkScreen == workScreen)
				{
					// restore previous tab.
					if (!selectCurrentDataControl())
					{
						tabsetPanel.setSelectedIndex(currentTabIndex);
					}
				}
				else
				{
					if (!selectCurrentDataControl())
					{
						// reset to main tab
						tabsetPanel.setSelectedIndex(0);
					}

					activeWorkScreen = workScreen;

					fireWorkScreenChanged(screenDataBook.getValueAsString("CLASSNAME"), activeWorkScreen);
				}
			}
			else if (activeWorkScreen != null)
			{
				activeWorkScreen = null;

				fireWorkScreenChanged((String) null, (IWorkScreen) null);
			}

			// The guide is queued only when the requested screen became the active one during this
			// call.
			if (overviewWorkScreen != null && activeWorkScreen == overviewWorkScreen)
			{
				UIComponent.invokeLater(new OverviewGuideRunnable(this));
			}
		}
		catch (Throwable th)
		{
			// Every error is reported here and never propagated to the caller.
			error(new Object[] { th });
		}
		finally
		{
			// Runs even on failure, so a guide requested through showOverviewGuide applies only to
			// this one refresh.
			overviewWorkScreen = null;
		}
	}

	/**
	 * Updates the undo/redo state and notifies the designer handler about the changed work screen.
	 * 
	 * @param workScreenClass the class name of the work screen.
	 * @param newWorkScreen the new work screen.
	 * @throws Throwable if the notification fails.
	 */
	private void fireWorkScreenChanged(String workScreenClass, IWorkScreen newWorkScreen) throws Throwable
	{
		// The undo/redo state is updated before listeners hear about the new screen. The handler
		// is optional.
		undoRedoManager.setUndoRedoEnabled();

		if (designerHandler != null)
		{
			designerHandler.dispatchEvent(new Object[] { workScreenClass, newWorkScreen });
		}
	}

	/**
	 * Returns the active work screen.
	 * 
	 * @return the active work screen.
	 */
	public IWorkScreen getActiveWorkScreen()
	{
		return activeWorkScreen;
	}

	/**
	 * deselects a selected component.<br/>
	 * e.g. for CopyAction, cut action, etc.
	 */
	protected void deselectReplacedComponent()
	{
		// Does nothing when no component was replaced. Otherwise selecting the parent moves the
		// selection off the replaced component.
		if (replacedComponent != null)
		{
			doSelectComponent(replacedComponent.getParent());
		}
	}

	/**
	 * Cancels all editing components.
	 * 
	 * @param source the source code object.
	 */
	private void cancelAllEditing(SimpleJavaSource source)
	{
		String[] fields = source.getFieldNames();

		for (int i = 0; i < fields.length; i++)
		{
			Object obj = source.getFieldValue(fields[i]);

			if (obj instanceof IDataBook)
			{
				IControl[] controls = ((IDataBook) obj).getControls();

				for (int o = 0; o < controls.length; o++)
				{
					IControl control = controls[o];

					// Only controls that are both editor controls and Runnable are run; all other
					// controls are left alone.
					if (control instanceof IEditorControl && control instanceof Runnable)
					{
						((Runnable) control).run();
					}
				}
			}
		}

		if (lastSelectedComponent instanceof IEditorControl)
		{
			((IEditorControl) lastSelectedComponent).cancelEditing();
		}
	}

	/**
	 * Checks if the table is already added.
	 * 
	 * @param source the source code object.
	 * @param dataBook the databook.
	 * 
	 * @return {@code true} if the dataBook exists, {@code false} otherwise.
	 */
	public boolean existsTable(SimpleJavaSource source, IDataBook dataBook)
	{
		String[] fields = source.getFieldNames();

		for (int i = 0; i < fields.length; i++)
		{
			Object obj = source.getFieldValue(fields[i]);

			// Data books are compared by identity, and only UITable fields count.
			if (obj instanceof UITable && ((UITable) obj).getDataBook() == dataBook)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets all editable column names.
	 * 
	 * @param rowDefinition the row definition.
	 * @return all column names that are visible.
	 * @throws ModelException if the column names cannot be determined.
	 */
	public String[] getEditorColumnNames(IRowDefinition rowDefinition) throws ModelException
	{
		// The cast requires a RowDefinition, and any other IRowDefinition implementation throws
		// ClassCastException.
		String[] names = ((RowDefinition) rowDefinition).getDefaultColumnView().getColumnNames();
		String[] allColumnNames = rowDefinition.getColumnNames();
		ArrayList<String> list = new ArrayList<String>();

		for (int i = 0; i < allColumnNames.length; i++)
		{
			// A column counts if it is in the default view, or if it is binary and has a cell
			// editor even when not in the view. The result follows the row definition order.
			if (ArrayUtil.contains(names, allColumnNames[i])
				|| (rowDefinition.getColumnDefinition(allColumnNames[i]).getDataType() instanceof BinaryDataType
					&& rowDefinition.getColumnDefinition(allColumnNames[i]).getDataType().getCellEditor() != null))
			{
				list.add(allColumnNames[i]);
			}
		}

		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Checks if the editor for this dataRow already exist. This function also needs to be called if
	 * contains a masterReference value, because the id of the row can be changed. That is relevant
	 * for editors.
	 * 
	 * @param source the source code object.
	 * @param dataRow the dataRow.
	 * @param columnName the column name of the editor or {@code null} for none
	 * 
	 * @return {@code true} if the editor exists, {@code false} otherwise.
	 */
	public boolean existsEditor(SimpleJavaSource source, IDataRow dataRow, String columnName)
	{
		String[] fields = source.getFieldNames();

		for (int i = 0; i < fields.length; i++)
		{
			Object obj = source.getFieldValue(fields[i]);

			// Counts only UIComponent editors that are notified or are the last selected
			// component. FilterEditors never count and the data row must be the same instance.
			if (obj instanceof IEditorControl
				&& !(obj instanceof FilterEditor)
				&& !(!(obj instanceof UIComponent)
						|| (!((UIComponent) obj).isNotified() && obj != lastSelectedComponent))
				&& ((IEditorControl) obj).getDataRow() == dataRow)
			{
				// A null column name matches an editor for any column of the row.
				if (columnName == null || columnName.equals(((IEditorControl) obj).getColumnName()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks if the filter editor (FilterEditor) for this dataRow already exist.
	 * 
	 * @param source the source code object.
	 * @param dataRow the dataRow.
	 * 
	 * @return {@code true} if the filter editor exists, {@code false} otherwise.
	 */
	public boolean existsSearch(SimpleJavaSource source, IDataRow dataRow)
	{
		String[] fields = source.getFieldNames();

		for (int i = 0; i < fields.length; i++)
		{
			Object obj = source.getFieldValue(fields[i]);

			if (obj instanceof FilterEditor)
			{
				if (((FilterEditor) obj).getDataRow() == dataRow)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns a background icon to symbolize the size of the next edit controls.
	 * 
	 * @param alignment the horizontal alignment of the icon.
	 * @return the background icon.
	 */
	public IComponent createBackgroundIcon(int alignment)
	{
		UIIcon grid = new UIIcon(UIImage.getImage("/com/obnodor/visionx/designer/images/dot.png"));
		grid.setBackground(new UIPanel().getBackground());
		grid.setHorizontalAlignment(alignment);
		grid.setVerticalAlignment(3);
		// Two pixels wider than a table button and one pixel high, so it only reserves width.
		grid.setPreferredSize(buttonSize + 2, 1);
		return grid;
	}

	/**
	 * Returns the correct label of a column.
	 * 
	 * @param cd the column definition.
	 * @return the column label or the column name if no label is specified.
	 */
	public static String getColumnLabel(ColumnDefinition cd)
	{
		String columnLabel = cd.getLabel();

		// A null or empty label falls back to the column name.
		if (StringUtil.isEmpty(columnLabel))
		{
			return cd.getName();
		}

		return columnLabel;
	}

	/**
	 * Creates a panel to symbolize the editor for design time.
	 * 
	 * @param editor the editor controller.
	 * @return the symbolic editor panel.
	 * @throws ModelException if the {@link IRowDefinition} or the {@link ColumnDefinition} can't
	 *           be obtained.
	 */
	public IComponent createSymbolicEditor(IEditor editor) throws ModelException
	{
		IDataRow dataRow = editor.getDataRow();
		String columnName = editor.getColumnName();

		UIBorderLayout layout = new UIBorderLayout();
		layout.setMargins(0, 2, 0, 2);
		layout.setHorizontalGap(2);

		ColumnDefinition cd = null;

		try
		{
			// A failed lookup leaves cd null, which is shown below as a missing column with a
			// warning icon and the raw name in black.
			cd = dataRow.getRowDefinition().getColumnDefinition(columnName);
		}
		catch (Exception ex)
		{
			// maybe not found.
		}

		UIPanel headPanel = new UIPanel(layout);

		UIColor panelColor = UIColor.white;

		// Filter editors may have no column, so only other editors get the invalid background.
		if ((cd == null || columnName == null) && !(editor instanceof FilterEditor))
		{
			panelColor = UIColor.invalidEditorBackground;
		}

		UIBorderLayout panelLayout = new UIBorderLayout();
		panelLayout.setMargins(1, 1, 1, 1);

		UIPanel panel = new SymbolicEditorPanel(this, panelLayout, headPanel, panelColor);

		// The symbolic panel keeps a link to the editor it stands for under this key.
		panel.putObject("replacedEditor", editor);
		panel.setBackground(null);
		panel.setMinimumSize(45, 0);

		UIIcon imageLabel = new UIIcon();

		// select the image for the editor symbol.
		if (editor instanceof FilterEditor)
		{
			// search field
			imageLabel.setImage(UIImage.getImage("SEARCH_SMALL"));
		}
		else if (cd == null)
		{
			// missing column definition
			imageLabel.setImage(UIImage.getImage("MESSAGE_WARNING_SMALL"));
		}
		else if (cd.getDataType().getCellEditor() instanceof ICheckBoxCellEditor
					|| cd.getDataType().getCellEditor() instanceof IChoiceCellEditor)
		{
			// check box and choice editors
			imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/checkbox.png"));
		}
		else if (cd.getDataType() instanceof StringDataType)
		{
			// String types
			if (cd.getDataType().getCellEditor() instanceof ITextCellEditor)
			{
				ITextCellEditor textCellEditor = (ITextCellEditor) cd.getDataType().getCellEditor();

				if ("text/plain;password".equals(textCellEditor.getContentType()))
				{
					imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/password.png"));
				}
				else if ("text/plain;singleline".equals(textCellEditor.getContentType()))
				{
					// Short single-line strings (size below 64) get the text icon; longer ones get
					// the long text icon.
					if (((StringDataType) cd.getDataType()).getSize() < 64)
					{
						imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/text.png"));
					}
					else
					{
						imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/text_long.png"));
					}
				}
				else if (((StringDataType) cd.getDataType()).getSize() > 2000)
				{
					imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/textarea_big.png"));
				}
				else
				{
					imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/textarea.png"));
				}
			}
			else if (((StringDataType) cd.getDataType()).getSize() < 64)
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/text.png"));
			}
			else
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/text_long.png"));
			}
		}
		else if (cd.getDataType() instanceof BigDecimalDataType)
		{
			// number types
			imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/number.png"));
		}
		else if (cd.getDataType() instanceof TimestampDataType)
		{
			// date/time types
			if (cd.getDataType().getCellEditor() instanceof IDateCellEditor)
			{
				String datePattern = ((IDateCellEditor) cd.getDataType().getCellEditor()).getDateFormat();

				// Case matters: "M" is month and "m" is minute. "dd.MM.yyyy HH:mm" gives date and
				// time, "dd.MM.yyyy" only date, "HH:mm" only time.
				if (datePattern.contains("y") || datePattern.contains("M") || datePattern.contains("d"))
				{
					if (datePattern.contains("H") || datePattern.contains("h") || datePattern.contains("m") || datePattern.contains("s"))
					{
						imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/date_time.png"));
					}
					else
					{
						imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/date.png"));
					}
				}
				else
				{
					imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/time.png"));
				}
			}
			else
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/date.png"));
			}
		}
		else if (cd.getDataType() instanceof BinaryDataType)
		{
			// binary types
			if (cd.getDataType().getCellEditor() instanceof IImageViewer)
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/image.png"));
			}
			else
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/binary.png"));
			}
		}

		UILabel label = new UILabel();
		// The label height is capped at 17 so the symbol stays one line high.
		label.setMaximumSize(Integer.MAX_VALUE, 17);
		label.setVerticalAlignment(1);

		if (cd == null && columnName != null)
		{
			// no column definition exists.
			label.setForeground(UIColor.black);
			label.setText(columnName);
		}
		else
		{
			label.setForeground(UIColor.gray);

			String text = null;

			if (editor instanceof FilterEditor)
			{
				String tableLabel = getDisplayLabelForObject(dataRow);

				if (cd == null)
				{
					text = tableLabel + ".*";
				}
				else
				{
					text = tableLabel + "." + cd.getLabel();
				}
			}
			else if (cd != null)
			{
				text = getColumnLabel(cd);
			}

			label.setText(text);
		}

		// The tooltip repeats the label so a truncated text can still be read.
		panel.setToolTipText(label.getText());

		UIIcon imageLabel1 = new UIIcon();
		imageLabel1.setMaximumSize(20, 16);

		// Linked editors and timestamp columns get a drop-down arrow to look like their runtime
		// editor.
		if (cd != null
				&& (cd.getDataType().getCellEditor() instanceof ILinkedCellEditor || (cd.getDataType() instanceof TimestampDataType)))
		{
			// a combobox or date editor is selected.
			imageLabel1.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/combobox_arrow.png"));
		}
		else
		{
			// no combobox or date editor is selected.
			imageLabel1.setImage(UIImage.getImage(nullString));
		}

		headPanel.add(imageLabel, BorderLayout.WEST);
		headPanel.add(label, BorderLayout.CENTER);
		headPanel.add(imageLabel1, BorderLayout.EAST);

		panel.add(headPanel, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Opens the designer overview guide.
	 */
	final void openDesignerOverview()
	{
		// The guide starts only when a wizard manager exists and it belongs to a VisionX instance.
		if (wizardManager != null && wizardManager.getVisionX() instanceof VisionX)
		{
			new DesignerGuide(this, (VisionX) wizardManager.getVisionX(), "designerOverview").start();
		}
	}

	/**
	 * Sets the work screen for which the overview guide should be shown.
	 * 
	 * @param workScreen the workScreen.
	 */
	public void showOverviewGuide(IWorkScreen workScreen)
	{
		// Used only by the next updateDataControls call, which clears it again.
		overviewWorkScreen = workScreen;
	}

}
