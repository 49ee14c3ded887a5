package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.AbstractAssignmentControl;
import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.AssignmentBoxes;
import com.obnodor.apps.components.AssignmentField;
import com.obnodor.apps.components.AssignmentMatrix;
import com.obnodor.apps.components.AssignmentTable;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Container;
import java.util.Arrays;
import java.util.HashMap;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.SilentAbortException;

/**
 * The <code>AssignmentCustomizer</code> helps to offer layout options for the table extenders 
 *  
 */
public class AssignmentCustomizer extends AbstractCustomizer implements ICellFormatter
{
	/**
	 * Used to mark a column entry, if the mapped column is not existing.
	 */
	public static final UICellFormat INVALID_EDITOR_CELL =
			new UICellFormat(UIColor.invalidEditorBackground);
	
	private UIBorderLayout borderLayout = new UIBorderLayout();
	
	private UIPanel bottomPanel;
	
	private UIToggleButton simpleTableButton = new UIToggleButton();

	private UIToggleButton assignTableButton = new UIToggleButton();
	
	private UIToggleButton assignFieldButton = new UIToggleButton();

	private UIToggleButton assignBoxesButton = new UIToggleButton();
	
	private UIToggleButton assignMatrixButton = new UIToggleButton();
	
	private UICheckBox columnVisibilityBox = new UICheckBox();
	
	private UIButton moveUpButton = new UIButton();
	
	private UIButton moveDownButton = new UIButton();
	
	private UIButton moveTopButton = new UIButton();
	
	private UIButton moveBottomButton = new UIButton();
	
	private UIButton editColumnButton = new UIButton();
	
	private UIButton restoreColumnButton = new UIButton();
	
	private UITable columnTable = new UITable();
	
	private ActionGroup layoutGroup = new ActionGroup();
	
	private IComponent originalComponent;
	
	private IContainer parentContainer;
	
	private ColumnView originalColumnView = null;
	
	private IDataBook referencedDataBook = null;
	
	private HashMap<String, String> originalLabels = new HashMap<String, String>();
	
	private MemDataBook columnBook = new MemDataBook();
	
	private int originalIndex = -1;
	
	private Object originalConstraints = null;
	
	protected boolean bIgnoreUpdate = false;
	
	/**
	 * Creates a new instance of <code>AssignmentCustomizer</code>.
	 * 
	 * @param pWizardManager the wizard manager to fire component changes.
	 */
	public AssignmentCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		try
		{
			columnBook = createColumnBook("columns");
		}
		catch (ModelException e)
		{
			error(e);
		}
		
		// Row selection and value changes both refresh the buttons. Value changes also write the
		// label and column view back to the component.
		columnBook.eventAfterRowSelected().addListener(this, "doEnableButtons");
		columnBook.eventAfterColumnSelected().addListener(this, "doSelectColumn");
		columnBook.eventValuesChanged().addListener(this, "doSetColumnView");
		columnBook.eventValuesChanged().addListener(this, "doEnableButtons");
		
		configureButton(simpleTableButton, "/com/obnodor/visionx/designer/images/simpletable.png");
		configureButton(assignTableButton, "/com/obnodor/visionx/designer/images/assign_table.png");
		configureButton(assignFieldButton, "/com/obnodor/visionx/designer/images/assign_field.png");
		configureButton(assignBoxesButton, "/com/obnodor/visionx/designer/images/assign_boxes.png");
		configureButton(assignMatrixButton, "/com/obnodor/visionx/designer/images/assign_matrix.png");
		
		layoutGroup.eventAction().addListener(this, "doChangeLayout");
		
		UIFlowLayout flowLayout = new UIFlowLayout();
		flowLayout.setMargins(0, 0, 0, 0);
		// A negative gap lets neighbouring toggle buttons overlap by one pixel so they sit as one
		// bar.
		flowLayout.setHorizontalGap(-1);
		
		UIPanel buttonPanel = new UIPanel();
		buttonPanel.setLayout((ILayout)flowLayout);
		buttonPanel.setBackground(null);
		
		UIFormLayout formLayout = new UIFormLayout();
		formLayout.setMargins(0, 0, 0, 0);
		formLayout.setVerticalGap(0);
		formLayout.setHorizontalGap(2);
		
		columnTable.setDataBook(columnBook);
		columnTable.setTableHeaderVisible(false);
		columnTable.setShowVerticalLines(false);
		// The column table is capped at 180 pixels high and may grow freely in width.
		columnTable.setMaximumSize(Integer.MAX_VALUE, 180);
		columnTable.setCellFormatter(this);
		
		moveUpButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_up.png"));
		moveUpButton.setToolTipText("Move Up");
		moveUpButton.setMargins(0, 0, 0, 0);
		moveUpButton.setBackground(null);
		moveUpButton.setFocusable(false);
		moveUpButton.setBorderOnMouseEntered(true);
		moveUpButton.eventAction().addListener(this, "doMoveUp");
		moveUpButton.setEventSource(columnTable);
		
		moveDownButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_down.png"));
		moveDownButton.setToolTipText("Move Down");
		moveDownButton.setMargins(0, 0, 0, 0);
		moveDownButton.setBackground(null);
		moveDownButton.setFocusable(false);
		moveDownButton.setBorderOnMouseEntered(true);
		moveDownButton.eventAction().addListener(this, "doMoveDown");
		moveDownButton.setEventSource(columnTable);
		
		moveTopButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_top.png"));
		moveTopButton.setToolTipText("Move To Top");
		moveTopButton.setMargins(0, 0, 0, 0);
		moveTopButton.setBackground(null);
		moveTopButton.setFocusable(false);
		moveTopButton.setBorderOnMouseEntered(true);
		moveTopButton.eventAction().addListener(this, "doMoveTop");
		moveTopButton.setEventSource(columnTable);
		
		moveBottomButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_bottom.png"));
		moveBottomButton.setToolTipText("Move To Bottom");
		moveBottomButton.setMargins(0, 0, 0, 0);
		moveBottomButton.setBackground(null);
		moveBottomButton.setFocusable(false);
		moveBottomButton.setBorderOnMouseEntered(true);
		moveBottomButton.eventAction().addListener(this, "doMoveBottom");
		moveBottomButton.setEventSource(columnTable);
		
		editColumnButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/edit.png"));
		editColumnButton.setToolTipText("Edit Column Name");
		editColumnButton.setMargins(0, 0, 0, 0);
		editColumnButton.setBackground(null);
		editColumnButton.setFocusable(false);
		editColumnButton.setBorderOnMouseEntered(true);
		editColumnButton.eventAction().addListener(this, "doStartEditingColumn");
		
		restoreColumnButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/pencil_cancel.png"));
		restoreColumnButton.setToolTipText("Restore Column Name");
		restoreColumnButton.setMargins(0, 0, 0, 0);
		restoreColumnButton.setBackground(null);
		restoreColumnButton.setFocusable(false);
		restoreColumnButton.setBorderOnMouseEntered(true);
		restoreColumnButton.eventAction().addListener(this, "doRestoreColumn");
		
		columnVisibilityBox.setToolTipText("Toggle Column Visiblity");
		columnVisibilityBox.setMargins(6, 3, 0, 0);
		columnVisibilityBox.eventAction().addListener(this, "doToggleColumnSelection");
		columnVisibilityBox.setFocusable(false);
		
		bottomPanel = new UIPanel(formLayout);
		bottomPanel.setBackground(null);
		bottomPanel.add(columnTable, formLayout.getConstraints(0, 0, -2, -1));
		bottomPanel.add(moveTopButton, formLayout.getConstraints(-1, 0));
		bottomPanel.add(moveUpButton, formLayout.getConstraints(-1, 1));
		bottomPanel.add(moveDownButton, formLayout.getConstraints(-1, 2));
		bottomPanel.add(moveBottomButton, formLayout.getConstraints(-1, 3));
		bottomPanel.add(editColumnButton, formLayout.getConstraints(-1, 4));
		bottomPanel.add(restoreColumnButton, formLayout.getConstraints(-1, 5));
		bottomPanel.add(columnVisibilityBox, formLayout.getConstraints(-1, 6));
		
		setLayout((ILayout)borderLayout);
		setBackground(null);
		
		buttonPanel.add(simpleTableButton);
		buttonPanel.add(assignTableButton);
		buttonPanel.add(assignFieldButton);
		buttonPanel.add(assignBoxesButton);
		buttonPanel.add(assignMatrixButton);
		add(buttonPanel, "Center");
		add(bottomPanel, "South");
	}
		
	/**
	 * Gets the cell format for the specified cell and column.
	 * 
	 * @param pDataBook the data book.
	 * @param pPage the data page.
	 * @param pRow the data row.
	 * @param pColumnName the column name.
	 * @param pRowIndex the row index.
	 * @param pColumnIndex the column index.
	 * @return the format for the cell or <code>null</code> it it should be rendered with default values.
	 * @see ICellFormatter
	 */
	public ICellFormat getCellFormat(IDataBook pDataBook, IDataPage pPage, IDataRow pRow, String pColumnName, int pRowIndex, int pColumnIndex)
	{
		try
		{
			// Rows whose COLUMNNAME is not a column of the component's data book are painted with
			// the invalid-editor background. Any exception, for example a missing data book, falls
			// through to the default rendering.
			if (((ITable)getComponent()).getDataBook().getRowDefinition().
					getColumnDefinitionIndex((String)pRow.getValue("COLUMNNAME")) < 0)
			{
				return INVALID_EDITOR_CELL;
			}
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pbToComponent)
	{
		if (!bIgnoreUpdate)
		{
			IComponent component = getComponent();
			
			if (component instanceof NavigationTable
					&& ((NavigationTable)component).getDataBook() != null)
			{
				AssignmentField assignmentField = null;
				
				try
				{
					assignmentField = new AssignmentField();
				}
				catch (Exception e)
				{
					error(e);
				}
				
				assignmentField.setDataBook(((NavigationTable)component).getDataBook());
			}
			else if (getComponent() instanceof AbstractAssignmentControl)
			{
				if (getComponent() instanceof AssignmentMatrix ||
						getComponent() instanceof AssignmentTable ||
						getComponent() instanceof AssignmentField)
				{
					try
					{
						updateColumnBook((AbstractAssignmentControl)getComponent(), pbToComponent);
					}
					catch (Exception e)
					{
						error(e);
					}
				}
			}
			else
			{
				throw new IllegalArgumentException("Component is not an AbstractAssignmentControl or NavigationTable!");
			}
			
			if (pbToComponent)
			{
				originalComponent = component;
				parentContainer = originalComponent.getParent();
				// The position, index and constraints of the component as it was on load are kept.
				// Every later swap and every restore puts a component back into exactly that slot.
				originalIndex = parentContainer.indexOf(originalComponent);
				
				if (parentContainer.getLayout() == null)
				{
					originalConstraints = null;
				}
				else
				{
					originalConstraints = parentContainer.getLayout().getConstraints(originalComponent);
				}
			}
			
			// Layout indices follow the order the toggle buttons were added in the constructor: 0
			// NavigationTable, 1 AssignmentTable, 2 AssignmentField, 3 AssignmentBoxes, 4
			// AssignmentMatrix.
			layoutGroup.setSelectedIndex(getComponentIndex(getComponent()));
			
			bottomPanel.setVisible(
					layoutGroup.getSelectedIndex() == 1 ||
					layoutGroup.getSelectedIndex() == 2 || 
					layoutGroup.getSelectedIndex() == 4);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		// restore component
		IComponent newComponent = getComponent();
		
		if (newComponent != originalComponent)
		{
			// A different component was swapped in. It is replaced by the original, and the labels
			// or column view of both are reset.
			parentContainer.remove(newComponent);
			parentContainer.add(originalComponent, originalConstraints, originalIndex);
			getWizardManager().getDesigner().setSelectedComponent(originalComponent);
			
			// restore column view and labels
			restoreColumnView(originalComponent);
		}
		
		restoreColumnView(newComponent);
	}
	
	/**
	 * Reverts the changes in headline names
	 * 
	 */
	protected void restoreLabels()
	{
		try
		{
			if (referencedDataBook != null)
			{
				IRowDefinition rowDefinition = referencedDataBook.getRowDefinition();
				
				((RowDefinition)rowDefinition).setColumnView(ITableControl.class, originalColumnView);
				
				for (String name : ((RowDefinition)rowDefinition).getColumnNames())
				{
					rowDefinition.getColumnDefinition(name).setLabel(originalLabels.get(name));
				}
			}
		}
		catch (ModelException e)
		{
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		IComponent newComponent = getComponent();
		
		if (newComponent != originalComponent)
		{
			parentContainer.remove(newComponent);
			
			try
			{
				// The original component is saved while it is detached, then the new one is
				// inserted at the same index with the same constraints and saved. Any failure
				// undoes the swap below.
				getWizardManager().getDesigner().saveComponentChangesWithoutBackup(originalComponent);
				parentContainer.add(newComponent, originalConstraints, originalIndex);
				getWizardManager().getDesigner().saveComponentChangesWithoutBackup(newComponent);
			}
			catch (Throwable th)
			{
				parentContainer.remove(newComponent);
				parentContainer.add(originalComponent, originalConstraints, originalIndex);
				// setComponent calls back into updateCustomizer. The flag stops that call from
				// overwriting the remembered original component, parent, index and constraints
				// with the component being put back.
				bIgnoreUpdate = true;
				
				try
				{
					if (getCustomizerListener() instanceof ICustomizer)
					{
						((ICustomizer)getCustomizerListener()).setComponent(originalComponent);
					}
					else
					{
						setComponent(originalComponent);
					}
				}
				finally
				{
					bIgnoreUpdate = false;
				}
				
				getWizardManager().getDesigner().setSelectedComponent(getComponent());
				
				// SilentAbortException ends finishCustomizing without further error display. The
				// original component is back in place and selected, and super.finishCustomizing is
				// not reached.
				throw new SilentAbortException();
			}
		}
		
		super.finishCustomizing();
	}
	
	/**
	 * Configures a layout toggle button and adds it to the layout group.
	 * 
	 * @param pButton the button
	 * @param pImagePath the image resource path
	 */
	protected void configureButton(UIToggleButton pButton, String pImagePath)
	{
		pButton.setImage(UIImage.getImage(pImagePath));
		pButton.setBorderOnMouseEntered(true);
		pButton.setFocusable(false);
		pButton.setMargins(new UIInsets(4, 3, 3, 3));
		layoutGroup.addButton(pButton);
	}
	
	/**
	 * Gets the layout index for the type of the given component.
	 * 
	 * @param pComponent the component
	 * @return the layout index
	 */
	private int getComponentIndex(IComponent pComponent)
	{
		// Exact class comparison, so a subclass of any of these types is rejected with the
		// exception below.
		if (pComponent.getClass() == NavigationTable.class)
		{
			return 0;
		}
		else if (pComponent.getClass() == AssignmentTable.class)
		{
			return 1;
		}
		else if (pComponent.getClass() == AssignmentField.class)
		{
			return 2;
		}
		else if (pComponent.getClass() == AssignmentBoxes.class)
		{
			return 3;
		}
		else if (pComponent.getClass() == AssignmentMatrix.class)
		{
			return 4;
		}

		throw new IllegalArgumentException("Type " + pComponent.getClass() + " not supported!");
	}
	
	/**
	 * Zeigt ein anderes "Layout" - sprich den Tabellentyp an.
	 * 
	 * @throws ModelException falls das neue "Layout" nicht erstellt werden konnte.
	 */
	public void doChangeLayout() throws ModelException
	{
		int selectedIndex = layoutGroup.getSelectedIndex();

		bottomPanel.setVisible(selectedIndex == 1 || selectedIndex == 2 || selectedIndex == 4);
		
		IComponent newComponent = getComponent();
		// createComponent returns originalComponent when the requested type matches its exact
		// class. Switching back to the starting layout therefore restores the very same instance,
		// and the identity check below skips the swap.
		IComponent oldComponent = createComponent(selectedIndex);

		((ITableControl)oldComponent).setDataBook(((ITableControl)newComponent).getDataBook());
		
		if (newComponent != oldComponent)
		{
			parentContainer.remove(newComponent);
			parentContainer.add(oldComponent, originalConstraints, originalIndex);
			// Same as in finishCustomizing: setComponent would re-enter updateCustomizer. The flag
			// keeps the original position data and the column snapshot from being replaced by the
			// temporary component.
			bIgnoreUpdate = true;
			
			try
			{
				((Container)parentContainer.getResource()).validate();
				
				if (getCustomizerListener() instanceof ICustomizer)
				{
					ICustomizer custListener = 
						(ICustomizer)getCustomizerListener();
					
					custListener.setComponent(oldComponent);
				}
				else
				{
					setComponent(oldComponent);
				}
			}
			finally
			{
				bIgnoreUpdate = false;
			}
			
			getWizardManager().getDesigner().setSelectedComponent(getComponent());
		}
		
		notifyComponentChanged();
	}
	
	/**
	 * Gets the component for the given layout index. The original component is
	 * reused if it has the requested type.
	 * 
	 * @param pIndex the layout index
	 * @return the component
	 * @throws ModelException if the component could not be created
	 */
	private IComponent createComponent(int pIndex) throws ModelException
	{
		switch (pIndex)
		{
			case 0:
				NavigationTable n;
				
				if (originalComponent.getClass() == NavigationTable.class)
				{
					n = (NavigationTable)originalComponent;
				}
				else
				{
					n = new NavigationTable();
				}
				
				return n;
				
			case 1:
				AssignmentTable at;
				
				if (originalComponent.getClass() == AssignmentTable.class)
				{
					at = (AssignmentTable)originalComponent;
				}
				else
				{
					at = new AssignmentTable();
				}
				
				return at;
				
			case 2:
				AssignmentField af;
				
				if (originalComponent.getClass() == AssignmentField.class)
				{
					af = (AssignmentField)originalComponent;
				}
				else
				{
					af = new AssignmentField();
				}
				
				return af;
			
			case 3:
				AssignmentBoxes boxes;
				
				if (originalComponent.getClass() == AssignmentBoxes.class)
				{
					boxes = (AssignmentBoxes)originalComponent;
				}
				else
				{
					boxes = new AssignmentBoxes();
				}
				
				return boxes;
				
			default:
				AssignmentMatrix m;
				
				if (originalComponent.getClass() == AssignmentMatrix.class)
				{
					m = (AssignmentMatrix)originalComponent;
				}
				else
				{
					m = new AssignmentMatrix();
				}
				
				return m;
		}
	}
	
	/**
	 * Setzt den passenden Datenbestand in der Tabelle, der anzeigt, welche Spalten angezeigt werden können
	 * oder nicht. 
	 * 
	 * @param pComponent die Komponente, deren Anzeigeart nun geandert wird.
	 * @param pbToComponent true, falls das Model von Komponente geladen wird; false, wenn die Editierung
	 * jetzt abgeschlossen wird.
	 * @throws ModelException falls die Daten nicht geladen werden konnten.
	 */
	private void updateColumnBook(AbstractAssignmentControl pComponent, boolean pbToComponent) throws ModelException
	{
		IDataBook referenced;
		
		if (pComponent instanceof AssignmentTable || pComponent instanceof AssignmentField)
		{
			referenced = pComponent.getSelectionReference() != null ? 
					pComponent.getSelectionReference().getReferencedDataBook() : null;
		}
		else
		{
			referenced = pComponent.getDataBook();
			
			if (referenced != null && referenced.getMasterReference() != null)
			{
				referenced = referenced.getMasterReference().getReferencedDataBook();
			}
		}
		
		// Events are muted while the column book is rebuilt. Otherwise every inserted value would
		// fire doSetColumnView and doEnableButtons and write labels back into the referenced row
		// definition.
		columnBook.eventValuesChanged().setDispatchEventsEnabled(false);
		columnBook.eventAfterRowSelected().setDispatchEventsEnabled(false);
		
		IRowDefinition rowDef = referenced == null 
			? null 
			: referenced.getRowDefinition();
		
		ColumnView temp = fillColumnBook((RowDefinition)rowDef);
		
		if (pbToComponent)
		{
			referencedDataBook = referenced;
			originalColumnView = temp;
			// Labels are snapshotted only when loading from the component. restoreLabels later
			// puts these values back.
			originalLabels.clear();
			
			if (rowDef != null)
			{
				for (String colName : ((RowDefinition)rowDef).getColumnNames())
				{
					originalLabels.put(colName, rowDef.getColumnDefinition(colName).getLabel());
				}
			}
		}
		else if (referencedDataBook != referenced) // another databook was given
		{
			// The referenced data book changed while the component was not being loaded, so the
			// labels of the previous book are restored before the snapshot moves to the new one.
			// The label map is not cleared here, so entries of the old book remain.
			restoreLabels(); // undo changes from the old component
			
			referencedDataBook = referenced; // set new databook & views (for the new component)
			originalColumnView = temp; 
			
			if (rowDef != null)
			{
				for (String colName : ((RowDefinition)rowDef).getColumnNames())
				{
					originalLabels.put(colName, rowDef.getColumnDefinition(colName).getLabel());
				}
			}
		}
		
		if (rowDef != null)
		{
			String[] columns;
			
			// With either license feature all columns of the row definition are offered. Otherwise
			// only the columns of its default column view are offered.
			if (getWizardManager().getVisionX().getLicenseInformation().
					hasFeature(ProductFeature.Development) ||
					getWizardManager().getVisionX().getLicenseInformation().
					hasFeature(ProductFeature.OracleForms)) 
			{
				columns = ((RowDefinition)rowDef).getColumnNames();
			}
			else
			{
				columns = ((RowDefinition)rowDef).getDefaultColumnView().getColumnNames();
			}
			
			columnBook.setInsertEnabled(true);

			boolean bColumnViewContains = false;
			boolean bAllInColumnBook = true;
			ColumnDefinition columnDefinition;

			try
			{
				for (int i = 0; i < columns.length; ++i)
				{
					columnDefinition = ((RowDefinition)rowDef).getColumnDefinition(columns[i]);
					
					// some column names are removed
					if (temp.getColumnNameIndex(columns[i]) < 0)
					{
						if (columnBook.searchNext(new Equals("COLUMNNAME", columnDefinition.getName())) < 0)
						{
							columnBook.insert(false);
							columnBook.setValue("COLUMNNAME", columnDefinition.getName());
							columnBook.setValue("COLUMN", columnDefinition.getLabel());
							columnBook.setValue("SHOW", "N");
		
							bAllInColumnBook = false;
						}
					}
					else
					{
						bColumnViewContains = true;
					}
				}
				
				// The checkbox is ticked only if at least one offered column was in the view and
				// none had to be appended as hidden.
				columnVisibilityBox.setSelected(bColumnViewContains && bAllInColumnBook);
			}
			finally
			{
				columnBook.setInsertEnabled(false);
			}
			
			((StringDataType)columnBook.getRowDefinition().
					getColumnDefinition("COLUMN").getDataType()).setTranslator(columnTable);

		}
		
		columnBook.eventValuesChanged().setDispatchEventsEnabled(true);
		columnBook.eventAfterRowSelected().setDispatchEventsEnabled(true);
		
		columnBook.setSelectedColumn("COLUMN");
		// Selection goes to the first row and the COLUMN cell, the only cell meant to be edited.
		columnBook.setSelectedRow(0);
	}
	
	/**
	 * Füllt die ColumnBook und stellt fest, welche Spalten angezeigt werden.
	 * 
	 * @param pDefinition die Zeilendefinition, deren Spalten angezeigt werden.
	 * @return the old column view - could be <code>null</code>.
	 * @throws ModelException falls die Daten nicht geladen werden konnten.
	 */
	private ColumnView fillColumnBook(IRowDefinition pDefinition) throws ModelException
	{
		columnBook.setInsertEnabled(true);
		columnBook.setDeleteEnabled(true);
		
		try
		{
			// The column book is emptied first, so each call rebuilds it from the given
			// definition. With a null definition it stays empty and null is returned.
			columnBook.deleteAllRows();
			ColumnView temp = null;
			
			if (pDefinition != null)
			{
				temp = pDefinition.getColumnView(ITableControl.class);
				
				String[] columns = temp.getColumnNames();
				
				for (int i = 0; i < columns.length; ++i)
				{
					columnBook.insert(false);

					try
					{
						ColumnDefinition columnDef = 
							pDefinition.getColumnDefinition(columns[i]);
						
						columnBook.setValue("COLUMNNAME", columnDef.getName());
						columnBook.setValue("COLUMN", columnDef.getLabel());
					}
					catch (Exception e)
					{
						// If the view names a column the definition does not have, the name
						// doubles as label. getCellFormat later marks such rows.
						columnBook.setValue("COLUMNNAME", columns[i]);
						columnBook.setValue("COLUMN", columns[i]);
					}
					
					AbstractAssignmentControl component = (AbstractAssignmentControl)getComponent();
					
					String selected = "Y";
					
					if (component instanceof AssignmentTable || component instanceof AssignmentField)
					{
						ColumnView temp2 = temp;
						
						if (component instanceof AssignmentTable)
						{
							// For AssignmentTable and AssignmentField the component's own column
							// view decides SHOW, and temp keeps that view once it is non-null.
							// That view is then the value returned and stored as
							// originalColumnView.
							temp = ((AssignmentTable)component).getColumnView();
						}
						else if (component instanceof AssignmentField)
						{
							temp = ((AssignmentField)component).getColumnView();
						}
						
						// Without its own view the component shows only its selection display
						// column, so only that column gets "Y".
						if (temp == null)
						{
							if (!columns[i].equals(component.getSelectionDisplayColumn()))
							{
								selected = "N";
							}
							
							temp = temp2;
						}
						// if old columnView contains column and column shall be selected => "Y"
						else if (temp.getColumnNameIndex(columns[i]) < 0)
						{
							selected = "N";
						}
						
					}
					
					columnBook.setValue("SHOW", selected);
				}
			}
			
			return temp;
		}
		finally
		{
			columnBook.setInsertEnabled(false);
			columnBook.setDeleteEnabled(false);
		}
	}
	
	/**
	 * Creates and opens the data book which holds the column settings.
	 * 
	 * @param pName the name of the data book
	 * @return the opened data book
	 * @throws ModelException if the data book could not be created
	 */
	private MemDataBook createColumnBook(String pName) throws ModelException
	{
		RowDefinition rd = new RowDefinition();
		rd.addColumnDefinition(new ColumnDefinition("SHOW"));
		rd.addColumnDefinition(new ColumnDefinition("COLUMN"));
		rd.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		// COLUMNNAME is the key and is hidden from the table view, so only SHOW and COLUMN are
		// displayed.
		rd.setPrimaryKeyColumnNames(new String[] {"COLUMNNAME"});
		rd.getColumnView(null).removeColumnNames(new String[] {"COLUMNNAME"});
		
		rd.getColumnDefinition("SHOW").setWidth(18);
		// SHOW holds "Y"/"N", edited through the yes/no editor.
		rd.getColumnDefinition("SHOW").getDataType().setCellEditor(VisionXUtil.YESNO_EDITOR);
		rd.getColumnDefinition("COLUMN").setWidth(110);
		
		MemDataBook m = new MemDataBook(rd);
		m.setName(pName);
		m.open();
		return m;
	}
	
	/**
	 * Sets the label of the selected column and the column view as defined by the customizer.
	 * 
	 * @throws ModelException in case writing of the changes has an error
	 */
	public void doSetColumnView() throws ModelException
	{
		IRowDefinition rowDef = getAssignedRowDefinition();
		
		String colName = (String)columnBook.getValue("COLUMNNAME");
		String label = (String)columnBook.getValue("COLUMN");
		
		// A cleared cell becomes an empty label rather than null.
		if (label == null)
		{
			label = "";
		}
		
		try
		{
			rowDef.getColumnDefinition(colName).setLabel(label);
		}
		catch (Exception e)
		{
			// If the column does not exist in the definition, the cell is reset to the raw column
			// name.
			columnBook.setValue("COLUMN", colName);
		}
		
		saveColumnView(columnBook);
		
		notifyComponentChanged();
	}
	
	/**
	 * Returns the row definition of the assigned data book.
	 * 
	 * @return the row definition
	 */
	private IRowDefinition getAssignedRowDefinition()
	{
		return getAssignedDataBook().getRowDefinition();
	}
	
	/**
	 * Returns the data book which is assigned to this component. Normally
	 * this is the first one (master reference of the first one).
	 * In case of the <code>AssignmentTable</code> or the <code>AssignmentField</code>
	 * it is the data book assigned via 'selectionReference' property.
	 * 
	 * @return the assigned data book or <code>null</code> if no data book is assigned
	 */
	private IDataBook getAssignedDataBook()
	{
		AbstractAssignmentControl component = (AbstractAssignmentControl)getComponent();
		
		IDataBook referenced;
		
		if (component instanceof AssignmentTable || component instanceof AssignmentField)
		{
			referenced = component.getSelectionReference() != null ? 
					component.getSelectionReference().getReferencedDataBook() : null;
		}
		else
		{
			referenced = component.getDataBook();
			
			if (referenced != null && referenced.getMasterReference() != null)
			{
				referenced = referenced.getMasterReference().getReferencedDataBook();
			}
		}
		
		return referenced;
	}

	/**
	 * Sets the column view back to the original one set by {@link #updateColumnBook}.
	 * 
	 * @param pComponent the component
	 */
	private void restoreColumnView(IComponent pComponent)
	{
		if (pComponent instanceof AssignmentMatrix)
		{
			// The matrix keeps its view in the row definition, so restoreLabels resets both the
			// view and the labels. Table and field hold their own view.
			restoreLabels();
		}
		else if (pComponent instanceof AssignmentTable)
		{
			((AssignmentTable)pComponent).setColumnView(originalColumnView);
		}
		else if (pComponent instanceof AssignmentField)
		{
			((AssignmentField)pComponent).setColumnView(originalColumnView);
		}
	}
	
	/**
	 * Sets the column view as defined by the edits to the customizer.
	 * 
	 * @param pDataBook the data book that was edited by the customizer to build the changes
	 * @throws ModelException in case writing of the changes has an error
	 */
	private void saveColumnView(IDataBook pDataBook) throws ModelException
	{
		IRowDefinition rowDef = getAssignedRowDefinition();
		
		// The view collects the columns marked "Y" in row order, so the table order is the display
		// order.
		ColumnView columnView = new ColumnView(new String[0]);
		
		for (int i = 0; i < pDataBook.getRowCount(); i++)
		{
			IDataRow row = pDataBook.getDataRow(i);
			
			if ("Y".equals(row.getValue("SHOW")))
			{
				columnView.addColumnNames(new String[] {(String)row.getValue("COLUMNNAME")});
			}
		}
		
		AbstractAssignmentControl comp = (AbstractAssignmentControl)getComponent();
		
		if (comp instanceof AssignmentTable || comp instanceof AssignmentField)
		{
			// A view equal to the default, which is only the selection display column for table
			// and field or the default column view otherwise, is stored as null. Null means no
			// custom view is kept.
			if (Arrays.equals(columnView.getColumnNames(), 
					new String[] {comp.getSelectionDisplayColumn()}))
			{
				columnView = null;
			}
		}
		else
		{
			if (rowDef instanceof RowDefinition 
					&& Arrays.equals(columnView.getColumnNames(), 
							((RowDefinition)rowDef).getDefaultColumnView().getColumnNames()))
			{
				columnView = null;
			}
		}
		
		// Only edits made on this customizer's column book are applied to the component or row
		// definition.
		if (pDataBook == columnBook)
		{
			if (comp instanceof AssignmentTable)
			{
				((AssignmentTable)comp).setColumnView(columnView);
			}
			else if (comp instanceof AssignmentField)
			{
				((AssignmentField)comp).setColumnView(columnView);
			}
			else
			{
				rowDef.setColumnView(ITableControl.class, columnView);
			}
		}
	}
	
	/**
	 * Bewegt eine Zeile ganz nach oben.
	 * 
	 * @param pEvent das Action-Event.
	 * @throws ModelException wenn ein Fehler auftrat.
	 */
	public void doMoveTop(UIActionEvent pEvent) throws ModelException
	{
		IDataBook temp = ((UITable)pEvent.getSource()).getDataBook();
		
		// Insert and delete are enabled only for the move, and the finally block switches them off
		// again, so the table stays non-editable in structure.
		temp.eventValuesChanged().setDispatchEventsEnabled(false);
		temp.setDeleteEnabled(true);
		temp.setInsertEnabled(true);
	
		try
		{
			// The row is moved by copying its values, deleting it and inserting a copy at the
			// target. Value events are off meanwhile so that doSetColumnView does not run on the
			// half-built row. The new order is then written once through saveColumnView.
			Object[] values = temp.getValues(null);
			temp.delete();
			// Inserting before row 0 makes the copy the first row.
			temp.setSelectedRow(0);
			temp.insert(true);
			temp.setValues(null, values);
			temp.saveSelectedRow();
		
			saveColumnView(temp);
		}
		finally
		{
			temp.eventValuesChanged().setDispatchEventsEnabled(true);
			temp.setDeleteEnabled(false);
			temp.setInsertEnabled(false);
		}
		
		notifyComponentChanged();
	}
	
	/**
	 * Bewegt eine Zeile nach oben.
	 * 
	 * @param pEvent das Action-Event.
	 * @throws ModelException wenn ein Fehler auftrat.
	 */
	public void doMoveUp(UIActionEvent pEvent) throws ModelException
	{
		IDataBook temp = ((UITable)pEvent.getSource()).getDataBook();
		
		temp.eventValuesChanged().setDispatchEventsEnabled(false);
		temp.setDeleteEnabled(true);
		temp.setInsertEnabled(true);
	
		try
		{
			int rowNr = temp.getSelectedRow();
			Object[] values = temp.getValues(null);
			temp.delete();
			// After the delete, rowNr - 1 is the row that preceded the moved one, and insert(true)
			// places the copy before it. For example, A,B,C with C selected (2) becomes A,B;
			// selecting 1 (B) and inserting before gives A,C,B.
			temp.setSelectedRow(rowNr - 1);
			temp.insert(true);
			temp.setValues(null, values);
			temp.saveSelectedRow();
		
			saveColumnView(temp);
		}
		finally
		{
			temp.eventValuesChanged().setDispatchEventsEnabled(true);
			temp.setDeleteEnabled(false);
			temp.setInsertEnabled(false);
		}
		
		notifyComponentChanged();
	}
	
	/**
	 * Bewegt eine Zeile nach unten.
	 * 
	 * @param pEvent das Action-Event.
	 * @throws ModelException wenn ein Fehler auftrat.
	 */
	public void doMoveDown(UIActionEvent pEvent) throws ModelException
	{
		IDataBook temp = ((UITable)pEvent.getSource()).getDataBook();
		temp.eventValuesChanged().setDispatchEventsEnabled(false);
		temp.setDeleteEnabled(true);
		temp.setInsertEnabled(true);
		
		try
		{
			int rowNr = temp.getSelectedRow();
			Object[] values = temp.getValues(null);
			temp.delete();
			// After the delete, rowNr points at the row that followed the moved one, and
			// insert(false) places the copy after it. For example, A,B,C with A selected (0)
			// becomes B,C; selecting 0 (B) and inserting after gives B,A,C.
			temp.setSelectedRow(rowNr);
			temp.insert(false);
			temp.setValues(null, values);
			temp.saveSelectedRow();
			
			saveColumnView(temp);
		}
		finally
		{
			temp.eventValuesChanged().setDispatchEventsEnabled(true);
			temp.setDeleteEnabled(false);
			temp.setInsertEnabled(false);
		}
		
		notifyComponentChanged();
	}
	
	/**
	 * Bewegt eine Zeile ganz nach unten.
	 * 
	 * @param pEvent das Action-Event.
	 * @throws ModelException wenn ein Fehler auftrat.
	 */
	public void doMoveBottom(UIActionEvent pEvent) throws ModelException
	{
		IDataBook temp = ((UITable)pEvent.getSource()).getDataBook();
		
		temp.eventValuesChanged().setDispatchEventsEnabled(false);
		temp.setDeleteEnabled(true);
		temp.setInsertEnabled(true);
		
		try
		{
			Object[] values = temp.getValues(null);
			temp.delete();
			// The row count is read after the delete, so this selects the last remaining row and
			// the copy is appended after it.
			temp.setSelectedRow(temp.getRowCount() - 1);
			temp.insert(false);
			temp.setValues(null, values);
			temp.saveSelectedRow();
			
			saveColumnView(temp);
		}
		finally
		{
			temp.eventValuesChanged().setDispatchEventsEnabled(true);
			temp.setDeleteEnabled(false);
			temp.setInsertEnabled(false);
		}
		
		notifyComponentChanged();
	}
	
	/**
	 * Startet die Bearbeitung des Spaltennames.
	 */
	public void doStartEditingColumn()
	{
		columnTable.startEditing();
	}
	
	/**
	 * Richtet sich nach der aktuellen Selektion.
	 * 
	 * @throws ModelException wenn die Selektion nicht stimmt.
	 */
	public void doEnableButtons() throws ModelException
	{
		int iRow = columnBook.getSelectedRow();
		boolean bSelected = iRow >= 0;
		boolean bDefaultLabel;
		
		try
		{
			IRowDefinition rowDef = 
					((ITable)getComponent()).getDataBook().getRowDefinition();
			
			String colName = (String)columnBook.getValue("COLUMNNAME");
			String label = (String)columnBook.getValue("COLUMN");
			
			ColumnDefinition columnDef = rowDef.
					getColumnDefinition(colName);
			
			// Any failure while comparing counts as the default label, which keeps the restore
			// button disabled.
			bDefaultLabel = columnDef.getDefaultLabel().equals(label);
		}
		catch (Exception e)
		{
			bDefaultLabel = true;
		}
		
		// Move up and top need a row above, move down and bottom need a row below. With no
		// selection (-1) all four stay disabled.
		moveUpButton.setEnabled(bSelected && iRow > 0);
		moveDownButton.setEnabled(bSelected && iRow < columnBook.getRowCount() - 1);
		moveTopButton.setEnabled(moveUpButton.isEnabled());
		moveBottomButton.setEnabled(moveDownButton.isEnabled());
		editColumnButton.setEnabled(bSelected && "COLUMN".equals(
				columnBook.getSelectedColumn())
				&& !(getComponent() instanceof AssignmentTable)
				&& !(getComponent() instanceof AssignmentField));
		restoreColumnButton.setEnabled(bSelected && "COLUMN".equals(
				columnBook.getSelectedColumn()) && !bDefaultLabel);
	}
	
	/**
	 * Nur in der Spalte COLUMN soll selektiert werden.
	 * 
	 * @param pEvent das DataBook-Event.
	 * @throws ModelException wenn die Selektion nicht gesetzt werden konnte.
	 */
	public void doSelectColumn(DataBookEvent pEvent) throws ModelException
	{
		// Whatever cell is clicked, the selection is forced back to COLUMN, the only cell meant to
		// be edited.
		pEvent.getChangedDataBook().setSelectedColumn("COLUMN");
	}
	
	/**
	 * Setzt den Text der Spalte auf den ursprünglich erzeugten Wert.
	 * 
	 * @throws ModelException wenn die Selektion nicht stimmt.
	 */
	public void doRestoreColumn() throws ModelException
	{
		IRowDefinition rowDef = ((ITable)getComponent()).getDataBook().getRowDefinition();
		
		String colName = (String)columnBook.getValue("COLUMNNAME");
	
		try
		{
			// The label is reset to null and read back, so the cell shows whatever label the
			// definition reports after the reset.
			rowDef.getColumnDefinition(colName).setLabel(null);
			String label = rowDef.getColumnDefinition(colName).getLabel();
			
			columnBook.setValue("COLUMN", label);
		}
		catch (Exception e)
		{
			columnBook.setValue("COLUMN", colName);
		}
		
		saveColumnView(columnBook);
	
		notifyComponentChanged();
	}
	
	/**
	 * Setzt SHOW aller Spalten auf den Zustand der Sichtbarkeits-Checkbox.
	 * 
	 * @throws ModelException wenn die Selektion nicht stimmt.
	 */
	public void doToggleColumnSelection() throws ModelException
	{
		// The current selection is saved because the loop moves it over every row.
		// restoreSelection puts it back even if setting a value fails.
		DataBookUtil.storeSelection(columnBook);
		
		try
		{
			for (int i = 0, cnt = columnBook.getRowCount(); i < cnt; ++i)
			{
				columnBook.setSelectedRow(i);
				// Every row, including columns missing from the definition, gets the checkbox
				// state. Each change fires doSetColumnView.
				columnBook.setValue("SHOW", columnVisibilityBox.isSelected() ? "Y" : "N");
			}
		}
		finally
		{
			DataBookUtil.restoreSelection(columnBook);
		}
	}
}
