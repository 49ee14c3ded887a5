package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.IChart;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Customizer for charts.
 */
public class ChartCustomizer extends AbstractCustomizer implements ICellFormatter
{

	/** The format for an invalid editor cell. */
	public static final UICellFormat INVALID_EDITOR_CELL = new UICellFormat(UIColor.invalidEditorBackground);

	/** DataRow for the basic chart settings. */
	private DataRow chartValues;
	/** Contains available columns. */
	private MemDataBook columnNames;
	/** Contains the selected columns for the chart. */
	private MemDataBook yColumnNames;

	/** The customizers UI. */
	private UIFormLayout formLayout;
	/** The style editor. */
	private UIEditor chartStyleEditor;
	/** The title editor. */
	private UIEditor titleEditor;
	/** The x-axis editor. */
	private UIEditor xAxisEditor;
	/** The y-axis editor. */
	private UIEditor yAxisEditor;
	/** The x-column editor. */
	private UIEditor columnEditor;
	/** The table containing the y-columns. */
	private UITable columnTable;
	/** The toggle all columns checkbox. */
	private UICheckBox toggleCheckBox;
	/** The move up button. */
	private UIButton moveUpButton;
	/** The move down button. */
	private UIButton moveDownButton;
	/** The move to top button. */
	private UIButton moveTopButton;
	/** The move to bottom button. */
	private UIButton moveBottomButton;
	/** The edit column button. */
	private UIButton editColumnButton;
	/** The restore column button. */
	private UIButton restoreColumnButton;

	/** Used to store the component's chart-style for restoring it. */
	private int savedChartStyle;

	/** Used to store the component's title for restoring it. */
	private String savedTitle = null;

	/** Used to store the component's xAxisTitle for restoring it. */
	private String savedXAxisTitle = null;

	/** Used to store the component's yAxisTitle for restoring it. */
	private String savedYAxisTitle = null;

	/** Used to store the component's xColumnName for restoring it. */
	private String savedXColumnName = null;

	/** Used to store the component's yColumnNames for restoring them. */
	private String[] savedYColumnNames = null;

	/** Used to store the component's dataBook for detecting a change of the dataBook. */
	private IDataBook savedDataBook = null;

	/** Used to store all label's text for showing the label button. */
	private HashMap<String, String> savedColumnLabels;

	/**
	 * Creates a new instance of <code>ChartCustomizer</code>.
	 * 
	 * @param pWizardManager the {@link WizardManager} to use
	 */
	@SuppressWarnings("qtools-error-handling")
	public ChartCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);

		chartValues = new DataRow();
		columnNames = new MemDataBook();
		yColumnNames = new MemDataBook();

		formLayout = new UIFormLayout();
		chartStyleEditor = new UIEditor();
		titleEditor = new UIEditor();
		xAxisEditor = new UIEditor();
		yAxisEditor = new UIEditor();
		columnEditor = new UIEditor();
		columnTable = new UITable();
		toggleCheckBox = new UICheckBox();
		moveUpButton = new UIButton();
		moveDownButton = new UIButton();
		moveTopButton = new UIButton();
		moveBottomButton = new UIButton();
		editColumnButton = new UIButton();
		restoreColumnButton = new UIButton();
		savedColumnLabels = new HashMap<String, String>();

		try
		{
			initDataBooks();

			UILabel styleLabel;
			UILabel titleLabel;
			UILabel xAxisLabel;
			UILabel yAxisLabel;
			UILabel xColumnLabel;
			UIPanel buttonPanel;

			// the style
			chartStyleEditor.setDataRow(chartValues);
			chartStyleEditor.setColumnName("CHARTSTYLE");
			chartStyleEditor.setMaximumSize(73, Integer.MAX_VALUE);

			// the title
			titleEditor.setDataRow(chartValues);
			titleEditor.setColumnName("TITLE");

			// the x-axis
			xAxisEditor.setDataRow(chartValues);
			xAxisEditor.setColumnName("XAXIS");
			xAxisEditor.setMaximumSize(73, Integer.MAX_VALUE);

			// the y-axis
			yAxisEditor.setDataRow(chartValues);
			yAxisEditor.setColumnName("YAXIS");
			yAxisEditor.setMaximumSize(60, Integer.MAX_VALUE);

			// the x-column
			columnEditor.setDataRow(chartValues);
			columnEditor.setColumnName("COLUMN");
			columnEditor.setCellFormatter(this);

			// the chart data columns table
			columnTable.setDataBook(yColumnNames);
			columnTable.setTableHeaderVisible(false);
			columnTable.setShowVerticalLines(false);
			columnTable.setMaximumSize(Integer.MAX_VALUE, 180);
			columnTable.setCellFormatter(this);

			// the move up button
			moveUpButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_up.png"));
			moveUpButton.setToolTipText("Move Up");
			moveUpButton.setMargins(0, 0, 0, 0);
			moveUpButton.setBackground(null);
			moveUpButton.setFocusable(false);
			moveUpButton.setBorderOnMouseEntered(true);
			moveUpButton.eventAction().addListener(this, "doMoveUp");
			moveUpButton.setEventSource(columnTable);

			// the move down button
			moveDownButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_down.png"));
			moveDownButton.setToolTipText("Move Down");
			moveDownButton.setMargins(0, 0, 0, 0);
			moveDownButton.setBackground(null);
			moveDownButton.setFocusable(false);
			moveDownButton.setBorderOnMouseEntered(true);
			moveDownButton.eventAction().addListener(this, "doMoveDown");
			moveDownButton.setEventSource(columnTable);

			// the move top button
			moveTopButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_top.png"));
			moveTopButton.setToolTipText("Move To Top");
			moveTopButton.setMargins(0, 0, 0, 0);
			moveTopButton.setBackground(null);
			moveTopButton.setFocusable(false);
			moveTopButton.setBorderOnMouseEntered(true);
			moveTopButton.eventAction().addListener(this, "doMoveTop");
			moveTopButton.setEventSource(columnTable);

			// the move bottom button
			moveBottomButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_bottom.png"));
			moveBottomButton.setToolTipText("Move To Bottom");
			moveBottomButton.setMargins(0, 0, 0, 0);
			moveBottomButton.setBackground(null);
			moveBottomButton.setFocusable(false);
			moveBottomButton.setBorderOnMouseEntered(true);
			moveBottomButton.eventAction().addListener(this, "doMoveBottom");
			moveBottomButton.setEventSource(columnTable);

			// the edit column button
			editColumnButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/edit.png"));
			editColumnButton.setToolTipText("Edit Column Name");
			editColumnButton.setMargins(0, 0, 0, 0);
			editColumnButton.setBackground(null);
			editColumnButton.setFocusable(false);
			editColumnButton.setBorderOnMouseEntered(true);
			editColumnButton.eventAction().addListener(this, "doStartEditingColumn");

			// the restore column button
			restoreColumnButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/pencil_cancel.png"));
			restoreColumnButton.setToolTipText("Restore Column Name");
			restoreColumnButton.setMargins(0, 0, 0, 0);
			restoreColumnButton.setBackground(null);
			restoreColumnButton.setFocusable(false);
			restoreColumnButton.setBorderOnMouseEntered(true);
			restoreColumnButton.eventAction().addListener(this, "doRestoreColumn");

			// the toggle column check-box
			toggleCheckBox.setToolTipText("Toggle Column Visiblity");
			toggleCheckBox.setMargins(6, 3, 0, 0);
			toggleCheckBox.eventAction().addListener(this, "doToggleColumnSelection");
			toggleCheckBox.setFocusable(false);

			// now building the Customizer UI

			// the button panel
			UIFormLayout l = new UIFormLayout();
			l.setMargins(0, 0, 0, 0);
			l.setVerticalGap(0);
			l.setHorizontalGap(2);

			buttonPanel = new UIPanel(l);
			buttonPanel.setBackground(null);
			buttonPanel.add(columnTable, l.getConstraints(0, 0, -2, -1));
			buttonPanel.add(moveTopButton, l.getConstraints(-1, 0));
			buttonPanel.add(moveUpButton, l.getConstraints(-1, 1));
			buttonPanel.add(moveDownButton, l.getConstraints(-1, 2));
			buttonPanel.add(moveBottomButton, l.getConstraints(-1, 3));
			buttonPanel.add(editColumnButton, l.getConstraints(-1, 4));
			buttonPanel.add(restoreColumnButton, l.getConstraints(-1, 5));
			buttonPanel.add(toggleCheckBox, l.getConstraints(-1, 6));

			// the customizers's UI
			formLayout.setMargins(0, 0, 0, 0);
			setLayout((ILayout)formLayout);
			setBackground(null);

			styleLabel = new UILabel("Style");
			titleLabel = new UILabel("Title");
			xAxisLabel = new UILabel("X-Axis");
			yAxisLabel = new UILabel("Y-Axis");
			xColumnLabel = new UILabel("X-Column");

			add(styleLabel, formLayout.getConstraints(0, 0));
			add(chartStyleEditor, formLayout.getConstraints(1, 0, -1, 0));

			add(titleLabel, formLayout.getConstraints(0, 1));
			add(titleEditor, formLayout.getConstraints(1, 1, -1, 1));

			add(xAxisLabel, formLayout.getConstraints(0, 2));
			add(xAxisEditor, formLayout.getConstraints(1, 2));

			add(yAxisLabel, formLayout.getConstraints(2, 2));
			add(yAxisEditor, formLayout.getConstraints(3, 2, -1, 2));

			add(xColumnLabel, formLayout.getConstraints(0, 3));
			add(columnEditor, formLayout.getConstraints(1, 3, -1, 3));

			formLayout.setVerticalGap(0);
			add(new UILabel("Y-Columns"), formLayout.getConstraints(0, 4, -1, 4));
			add(buttonPanel, formLayout.getConstraints(0, 5, -1, 5));
		}
		catch (ModelException e)
		{
			error(e);
		}
	}

	/**
	 * Inits the supporting <code>DataBook</code>s and connects them to the UI.
	 * 
	 * @throws ModelException if an error occurs
	 */
	@SuppressWarnings("qtools-private-field")
	private void initDataBooks() throws ModelException
	{
		yColumnNames.setName("yColumnNames");
		yColumnNames.getRowDefinition().addColumnDefinition(new ColumnDefinition("SHOW"));
		yColumnNames.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMN", new StringDataType()));
		yColumnNames.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		yColumnNames.getRowDefinition().setPrimaryKeyColumnNames(new String[] { "COLUMNNAME" });
		yColumnNames.open();
		yColumnNames.eventAfterRowSelected().addListener(this, "doEnableButtons");
		yColumnNames.eventAfterColumnSelected().addListener(this, "doSelectColumn");
		yColumnNames.eventValuesChanged().addListener(this, "doYColumnNameChanged");
		yColumnNames.eventValuesChanged().addListener(this, "doEnableButtons");
		// hide the column name from the user
		yColumnNames.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "SHOW", "COLUMN" }));
		yColumnNames.getRowDefinition().getColumnDefinition("SHOW").setWidth(18);
		yColumnNames.getRowDefinition().getColumnDefinition("SHOW").getDataType().setCellEditor(VisionXUtil.YESNO_EDITOR);
		yColumnNames.getRowDefinition().getColumnDefinition("COLUMN").setWidth(110);

		columnNames.setName("columnNames");
		columnNames.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMN"));
		columnNames.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		columnNames.open();
		// hide the column name from the user
		columnNames.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "COLUMN" }));

		chartValues.getRowDefinition().addColumnDefinition(new ColumnDefinition("CHARTSTYLE", new BigDecimalDataType()));
		chartValues.getRowDefinition().addColumnDefinition(new ColumnDefinition("TITLE"));
		chartValues.getRowDefinition().addColumnDefinition(new ColumnDefinition("XAXIS"));
		chartValues.getRowDefinition().addColumnDefinition(new ColumnDefinition("YAXIS"));
		chartValues.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMN"));
		chartValues.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		UILinkedCellEditor lce = new UILinkedCellEditor();
		// links the label and the column name
		lce.setLinkReference(new ReferenceDefinition(new String[] { "COLUMN", "COLUMNNAME" }, columnNames, new String[] { "COLUMN", "COLUMNNAME" }));
		chartValues.getRowDefinition().getColumnDefinition("COLUMN").getDataType().setCellEditor(lce);
		chartValues.getRowDefinition().getColumnDefinition("COLUMNNAME").getDataType().setCellEditor(lce);
		UIEnumCellEditor editor = new UIEnumCellEditor();

		// TODO: make translations?

		editor.setAllowedValues(new Object[] { BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(1),
				BigDecimal.valueOf(101), BigDecimal.valueOf(201), BigDecimal.valueOf(2), BigDecimal.valueOf(102),
				BigDecimal.valueOf(202), BigDecimal.valueOf(302), BigDecimal.valueOf(1002), BigDecimal.valueOf(1102),
				BigDecimal.valueOf(1202), BigDecimal.valueOf(1302), BigDecimal.valueOf(3), BigDecimal.valueOf(103), });
		editor.setDisplayValues(new String[] { "Lines", "Step Lines", "Area", "Stacked Area", "Stacked Percent Area", "Bars", "Stacked Bars",
				"Stacked Percent Bars", "Overlapped Bars", "H-Bars", "Stacked H-Bars", "Stacked Percent H-Bars", "Overlapped H-Bars", "Pie", "Ring" });

		chartValues.getRowDefinition().getColumnDefinition("CHARTSTYLE").getDataType().setCellEditor(editor);

		chartValues.eventValuesChanged().addListener(this, "doSetChartProperties");
	}

	/**
	 * Restores the <code>IChart</code> using the backup fields in this <code>ChartCustomizer</code>.
	 */
	@Override
	protected void restoreComponent()
	{
		// The x-column and y-columns are set twice, after the other properties and again right
		// after; restoreLabels then runs last.
		IChart chart = (IChart)getComponent();
		chart.setChartStyle(savedChartStyle);
		chart.setTitle(savedTitle);
		chart.setXAxisTitle(savedXAxisTitle);
		chart.setYAxisTitle(savedYAxisTitle);
		chart.setXColumnName(savedXColumnName);
		chart.setYColumnNames(savedYColumnNames);

		chart.setXColumnName(savedXColumnName);
		chart.setYColumnNames(savedYColumnNames);

		restoreLabels();
	}

	/**
	 * Writes the labels captured in savedColumnLabels back into savedDataBook's columns. A column
	 * without an entry gets a null label. A ModelException is ignored, so labels already written
	 * stay changed.
	 */
	protected void restoreLabels()
	{
		try
		{
			if (savedDataBook != null)
			{
				RowDefinition rowDefinition = (RowDefinition)savedDataBook.getRowDefinition();
				for (String columnName : rowDefinition.getColumnNames())
				{
					rowDefinition.getColumnDefinition(columnName).setLabel(savedColumnLabels.get(columnName));
				}
			}
		}
		catch (ModelException e)
		{
		}
	}

	/**
	 * Is called whenever the customizer should update it's data.
	 * 
	 * @param pisComponentChanged Set to <code>true</code> <code>updateCustomizer(...)</code> was called because of a changed component
	 */
	@Override
	@SuppressWarnings("qtools-error-handling")
	protected void updateCustomizer(boolean pisComponentChanged)
	{
		IChart chart = (IChart)getComponent();
		try
		{
			// Value and row-selection events are muted while the helper books are refilled;
			// otherwise every insert and setValue below would fire doSetChartProperties,
			// doYColumnNameChanged or doEnableButtons and push half-built state back into the
			// chart. They are switched back on only at the end of the try, so an exception here
			// leaves them muted.
			chartValues.eventValuesChanged().setDispatchEventsEnabled(false);
			yColumnNames.eventValuesChanged().setDispatchEventsEnabled(false);
			yColumnNames.eventAfterRowSelected().setDispatchEventsEnabled(false);
			IDataBook db = chart.getDataBook();
			RowDefinition rd = db == null ? null : (RowDefinition)db.getRowDefinition();
			String[] yColumnNamesValue = chart.getYColumnNames();

			// Backups are taken only when a different component is being customized, so repeated
			// refreshes of the same chart never overwrite the values restoreComponent goes back
			// to.
			if (pisComponentChanged)
			{
				// backup all fields
				savedChartStyle = chart.getChartStyle();
				savedTitle = chart.getTitle();
				savedXAxisTitle = chart.getXAxisTitle();
				savedYAxisTitle = chart.getYAxisTitle();
				savedXColumnName = chart.getXColumnName();
				savedYColumnNames = yColumnNamesValue;

				// store column labels
				savedDataBook = db;
				savedColumnLabels.clear();
				if (rd != null)
				{
					for (String columnName : rd.getColumnNames())
					{
						savedColumnLabels.put(columnName, rd.getColumnDefinition(columnName).getLabel());
					}
				}
			}
			else if (savedDataBook != db)
			{
				// restore old labels before storing new labels
				restoreLabels();
				savedDataBook = db;
				// store column labels
				if (rd != null)
				{
					for (String columnName : rd.getColumnNames())
					{
						savedColumnLabels.put(columnName, rd.getColumnDefinition(columnName).getLabel());
					}
				}
			}

			// fill the "columnNames" table with the available columns of the referenced DataBook
			String[] columns;
			if (rd == null)
			{
				columns = new String[0];
			}
			else if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Development) ||
					getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.OracleForms))
			{
				columns = rd.getColumnNames();
			}
			else
			{
				// show only columns that are shown in the data book's table
				columns = rd.getDefaultColumnView().getColumnNames();
			}

			// The helper books are locked outside this method (columnNames read-only, yColumnNames
			// without insert/delete), so they are unlocked for the refill and locked again in the
			// finally block even if filling fails.
			columnNames.setReadOnly(false);
			yColumnNames.setInsertEnabled(true);
			yColumnNames.setDeleteEnabled(true);
			try
			{
				// The filter is cleared before deleteAllRows so that rows hidden by a filter are
				// removed as well.
				columnNames.setFilter(null);

				columnNames.deleteAllRows();
				yColumnNames.deleteAllRows();

				// add the chart's current y-columns as shown columns
				if (yColumnNamesValue != null)
				{
					for (String yColumnName : yColumnNamesValue)
					{
						yColumnNames.insert(false);
						yColumnNames.setValue("SHOW", "Y");
						try
						{
							// rd is null when the chart has no data book; the NullPointerException
							// then lands in the catch below just like an unknown column, and the
							// raw name is shown as label and key.
							ColumnDefinition cd = rd.getColumnDefinition(yColumnName);
							yColumnNames.setValue("COLUMN", cd.getLabel());
							yColumnNames.setValue("COLUMNNAME", cd.getName());
						}
						catch (Throwable e)
						{
							// display unknown column name as label
							yColumnNames.setValue("COLUMN", yColumnName);
							yColumnNames.setValue("COLUMNNAME", yColumnName);
						}
					}
				}

				boolean hasSelection = false;
				boolean allSelected = true;

				// Every column goes into columnNames for the x-column choice. Only numeric columns
				// not yet used as y-columns are added to yColumnNames, as "N". Example: y-columns
				// {A}, numeric A, B and text C: A was added above as "Y", B is added as "N", and A
				// and C count toward hasSelection.
				for (String column : columns)
				{
					ColumnDefinition cd = rd.getColumnDefinition(column);
					columnNames.insert(false);
					columnNames.setValue("COLUMN", UIDesigner.getColumnLabel(cd));
					columnNames.setValue("COLUMNNAME", column);

					// is a column's type OK? if yes add it to the available columns and add the column to the list of filtered columns.
					if (!ArrayUtil.contains(yColumnNamesValue, column) && Number.class.isAssignableFrom(cd.getDataType().getTypeClass()))
					{
						// we make a choice only between the numeric type columns (Integer,Long,BigDecimal,Float,Double)
						yColumnNames.insert(false);
						yColumnNames.setValue("SHOW", "N");
						yColumnNames.setValue("COLUMN", cd.getLabel());
						yColumnNames.setValue("COLUMNNAME", column);
						allSelected = false;
					}
					else
					{
						hasSelection = true;
					}
				}

				// The toggle box starts checked only if at least one column was skipped and no
				// numeric column was added as "N"; with no columns at all it stays unchecked.
				toggleCheckBox.setSelected(hasSelection && allSelected);
			}
			finally
			{
				columnNames.setReadOnly(true);
				yColumnNames.setInsertEnabled(false);
				yColumnNames.setDeleteEnabled(false);
			}
			// use the table as translator for the labels
			((StringDataType)yColumnNames.getRowDefinition().getColumnDefinition("COLUMN").getDataType()).setTranslator(columnTable);

			// display the data
			chartValues.setValue("CHARTSTYLE", BigDecimal.valueOf(chart.getChartStyle()));
			chartValues.setValue("TITLE", chart.getTitle());
			chartValues.setValue("XAXIS", chart.getXAxisTitle());
			chartValues.setValue("YAXIS", chart.getYAxisTitle());
			try
			{
				// DataBookUtil.setValue sets COLUMNNAME, and COLUMN is expected to follow through
				// the linked reference to columnNames. If the name cannot be found there, the raw
				// name is written into both columns so the editor still shows it.
				DataBookUtil.setValue(chartValues, "COLUMNNAME", chart.getXColumnName());
			}
			catch (ModelException me)
			{
				// cannot transcode columname: set value to column name
				chartValues.setValue("COLUMN", chart.getXColumnName());
				chartValues.setValue("COLUMNNAME", chart.getXColumnName());
			}

			// Events are switched on before the selection is set, so selecting row 0 fires
			// doEnableButtons and the buttons match the new content.
			chartValues.eventValuesChanged().setDispatchEventsEnabled(true);
			yColumnNames.eventValuesChanged().setDispatchEventsEnabled(true);
			yColumnNames.eventAfterRowSelected().setDispatchEventsEnabled(true);
			yColumnNames.setSelectedColumn("COLUMN");
			yColumnNames.setSelectedRow(0);
		}
		catch (Throwable e)
		{
			error(e);
		}
	}

	/**
	 * Forces this <code>ChartCustomizer</code> to finish customizing.
	 */
	@Override
	public void finishCustomizing()
	{
		final IChart chart = (IChart)getComponent();
		final IDataBook designerBook = getWizardManager().getDataBook("workScreens");
		try
		{
			final SimpleJavaSource jsource = (SimpleJavaSource)designerBook.getValue("INSTANCES");
			// Each changed y-column label is carried over to the screen's own labels. A label
			// counts as belonging to a column when its text equals the column's saved label and
			// the component right after it in the same parent is an editor bound to the chart's
			// data book and that column.
			for (int i = 0; i < yColumnNames.getRowCount(); i++)
			{
				IDataRow row = yColumnNames.getDataRow(i);
				String columnName = row.getValueAsString("COLUMNNAME");
				String label = row.getValueAsString("COLUMN");
				String defaultLabel = savedColumnLabels.get(columnName);

				// labels are equal or one of them is missing ...
				if (label == defaultLabel || label == null || defaultLabel == null || label.equals(defaultLabel))
				{
					// ... nothing changed
					continue;
				}

				String[] fields = jsource.getFieldNames();
				for (String field : fields)
				{
					Object component = jsource.getFieldValue(field);
					if (component instanceof ILabel)
					{
						ILabel l = (ILabel)component;
						IContainer parent = l.getParent();
						if (parent == null)
						{
							// has no parent - never been added to a container
							continue;
						}
						if (defaultLabel.equals(l.getText()))
						{
							int index = parent.indexOf(l);
							if (index < 0 || index >= parent.getComponentCount() - 1)
							{
								// not found in container or the following component does not exist
								continue;
							}
							IComponent next = parent.getComponent(index + 1);
							if (!(next instanceof IEditor))
							{
								// is no IEditor
								continue;
							}
							IEditor editor = (IEditor)next;
							// Comparing the data book by reference keeps editors on other books
							// that happen to share a column name untouched.
							if (chart.getDataBook() == editor.getDataRow() && columnName.equals(editor.getColumnName()))
							{
								// same dataBook and columnName
								l.setText(label);
								// store change, but do not record it
								getWizardManager().getDesigner().saveComponentChangesWithoutBackup(l);
							}
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			error(t);
		}
		// The base class finishes even when relabelling failed; the error is only reported.
		super.finishCustomizing();
	}

	/**
	 * Marks a row red when it has a label but its COLUMNNAME is not a column of the chart's data
	 * book, such as an unknown y-column from updateCustomizer. Any exception, a missing data book
	 * among them, falls back to the default format.
	 */
	public ICellFormat getCellFormat(IDataBook sourceDataBook, IDataPage dataPage, IDataRow dataRow, String columnName, int row, int column)
	{
		try
		{
			IChart chart = (IChart)getComponent();
			IDataBook dataBook = chart.getDataBook();
			String label = dataRow.getValueAsString("COLUMN");
			String rowColumnName = dataRow.getValueAsString("COLUMNNAME");

			if (label != null && dataBook.getRowDefinition().getColumnDefinitionIndex(rowColumnName) < 0)
			{
				return INVALID_EDITOR_CELL;
			}
		}
		catch (Exception ee)
		{
			// ignore
		}

		return null; // use default
	}

	/**
	 * Is called if the label of a column is changed.
	 * 
	 * @throws ModelException if setting the label fails
	 */
	public void doYColumnNameChanged() throws ModelException
	{
		IChart chart = (IChart)getComponent();

		IRowDefinition rd = chart.getDataBook().getRowDefinition();
		String yname = yColumnNames.getValueAsString("COLUMNNAME");
		String label = yColumnNames.getValueAsString("COLUMN");
		if (label == null)
		{
			label = "";
		}
		try
		{
			rd.getColumnDefinition(yname).setLabel(label);
		}
		catch (Exception ex)
		{
			// verify column name 
			yColumnNames.setValue("COLUMN", yname);
		}
		doSetYColumnNames();
	}

	/**
	 * Is called if one of the chart's y-column names is changed.
	 * 
	 * @throws ModelException if setting the y-column names fails
	 */
	public void doSetYColumnNames() throws ModelException
	{
		IChart chart = (IChart)getComponent();

		// transfer currently selected column names to the chart
		ArrayList<String> choosenColumns = new ArrayList<String>();

		int rows = yColumnNames.getRowCount();

		for (int i = 0; i < rows; i++)
		{
			IDataRow row = yColumnNames.getDataRow(i);
			if ("Y".equals(row.getValue("SHOW")))
			{
				// the value of this column
				choosenColumns.add(row.getValueAsString("COLUMNNAME"));
			}
		}

		if (choosenColumns.size() == 0)
		{
			chart.setYColumnNames(null);
		}
		else
		{
			chart.setYColumnNames(choosenColumns.toArray(new String[choosenColumns.size()]));
		}

		notifyComponentChanged();
	}

	/**
	 * Is called if basic chart settings are changed.
	 * 
	 * @throws ModelException if setting the new settings fails
	 */
	public void doSetChartProperties() throws ModelException
	{
		IChart chart = (IChart)getComponent();

		// first the style of the chart
		BigDecimal v = (BigDecimal)chartValues.getValue("CHARTSTYLE");
		if (v == null)
		{
			v = BigDecimal.valueOf(0);
			chartValues.setValue("CHARTSTYLE", v);
		}
		chart.setChartStyle(v.intValue());

		// now title,axis-titles
		chart.setTitle(chartValues.getValueAsString("TITLE"));
		chart.setXAxisTitle(chartValues.getValueAsString("XAXIS"));
		chart.setYAxisTitle(chartValues.getValueAsString("YAXIS"));

		// now the x-column name
		chart.setXColumnName(chartValues.getValueAsString("COLUMNNAME"));

		notifyComponentChanged();
	}

	/**
	 * Is called if another column is selected.
	 * 
	 * @param pevent the send <code>DataBookEvent</code>
	 * @throws ModelException if selecting the new column in the
	 *             <code>DataBook</code> fails
	 */
	public void doSelectColumn(DataBookEvent pevent) throws ModelException
	{
		pevent.getChangedDataBook().setSelectedColumn("COLUMN");
	}

	/**
	 * Is called to move the selected row to the top of the table.
	 * 
	 * @param pevent the send <code>ActionEvent</code>
	 * @throws ModelException if moving fails
	 */
	@SuppressWarnings("qtools-private-field")
	public void doMoveTop(UIActionEvent pevent) throws ModelException
	{
		IDataBook eventBook = ((UITable)pevent.getSource()).getDataBook();
		eventBook.eventValuesChanged().setDispatchEventsEnabled(false);
		eventBook.setDeleteEnabled(true);
		eventBook.setInsertEnabled(true);
		try
		{
			Object[] valuesArray = eventBook.getValues(null);

			eventBook.delete();
			eventBook.setSelectedRow(0);

			eventBook.insert(true);
			eventBook.setValues(null, valuesArray);
			eventBook.saveSelectedRow();

			doSetYColumnNames();
		}
		finally
		{
			eventBook.eventValuesChanged().setDispatchEventsEnabled(true);
			eventBook.setDeleteEnabled(false);
			eventBook.setInsertEnabled(false);
		}
		notifyComponentChanged();
	}

	/**
	 * Is called to move the selected row up one line.
	 * 
	 * @param pevent the send <code>ActionEvent</code>
	 * @throws ModelException if moving fails
	 */
	@SuppressWarnings("qtools-private-field")
	public void doMoveUp(UIActionEvent pevent) throws ModelException
	{
		IDataBook eventBook = ((UITable)pevent.getSource()).getDataBook();
		eventBook.eventValuesChanged().setDispatchEventsEnabled(false);
		eventBook.setDeleteEnabled(true);
		eventBook.setInsertEnabled(true);
		try
		{
			int selectedIndex = eventBook.getSelectedRow();

			Object[] valuesArray = eventBook.getValues(null);

			// After deleting row i, selecting i-1 and inserting before it puts the copy at i-1.
			// Example: moving the row at index 2 puts it at index 1.
			eventBook.delete();
			eventBook.setSelectedRow(selectedIndex - 1);

			eventBook.insert(true);
			eventBook.setValues(null, valuesArray);
			eventBook.saveSelectedRow();

			doSetYColumnNames();
		}
		finally
		{
			eventBook.eventValuesChanged().setDispatchEventsEnabled(true);
			eventBook.setDeleteEnabled(false);
			eventBook.setInsertEnabled(false);
		}
	}

	/**
	 * Is called to move the selected row down one line.
	 * 
	 * @param pevent the send <code>ActionEvent</code>
	 * @throws ModelException if moving fails
	 */
	@SuppressWarnings("qtools-private-field")
	public void doMoveDown(UIActionEvent pevent) throws ModelException
	{
		IDataBook eventBook = ((UITable)pevent.getSource()).getDataBook();
		eventBook.eventValuesChanged().setDispatchEventsEnabled(false);
		eventBook.setDeleteEnabled(true);
		eventBook.setInsertEnabled(true);
		try
		{
			int selectedIndex = eventBook.getSelectedRow();

			Object[] valuesArray = eventBook.getValues(null);

			// After deleting row i, the old row i+1 slides to i; inserting after it puts the copy
			// at i+1.
			eventBook.delete();
			eventBook.setSelectedRow(selectedIndex);

			eventBook.insert(false);
			eventBook.setValues(null, valuesArray);
			eventBook.saveSelectedRow();

			doSetYColumnNames();
		}
		finally
		{
			eventBook.eventValuesChanged().setDispatchEventsEnabled(true);
			eventBook.setDeleteEnabled(false);
			eventBook.setInsertEnabled(false);
		}
	}

	/**
	 * Is called to move the selected row to the bottom of the table.
	 * 
	 * @param pevent the send <code>ActionEvent</code>
	 * @throws ModelException if moving fails
	 */
	@SuppressWarnings("qtools-private-field")
	public void doMoveBottom(UIActionEvent pevent) throws ModelException
	{
		IDataBook eventBook = ((UITable)pevent.getSource()).getDataBook();
		eventBook.eventValuesChanged().setDispatchEventsEnabled(false);
		eventBook.setDeleteEnabled(true);
		eventBook.setInsertEnabled(true);
		try
		{
			Object[] valuesArray = eventBook.getValues(null);

			eventBook.delete();
			// The row count has already dropped by one here, so this selects the last remaining
			// row and the copy is inserted after it.
			eventBook.setSelectedRow(eventBook.getRowCount() - 1);

			eventBook.insert(false);
			eventBook.setValues(null, valuesArray);
			eventBook.saveSelectedRow();

			doSetYColumnNames();
		}
		finally
		{
			eventBook.eventValuesChanged().setDispatchEventsEnabled(true);
			eventBook.setDeleteEnabled(false);
			eventBook.setInsertEnabled(false);
		}
		notifyComponentChanged();
	}

	public void doStartEditingColumn()
	{
		columnTable.startEditing();
	}

	/**
	 * A null label makes the column definition fall back to its default, which is then shown in
	 * the table. If the column is unknown, the raw name is shown.
	 */
	public void doRestoreColumn() throws ModelException
	{
		IChart chart = (IChart)getComponent();

		IRowDefinition rd = chart.getDataBook().getRowDefinition();
		String columnname = (String)yColumnNames.getValue("COLUMNNAME");
		try
		{
			rd.getColumnDefinition(columnname).setLabel(null);
			String defaultlabel = rd.getColumnDefinition(columnname).getLabel();
			yColumnNames.setValue("COLUMN", defaultlabel);
		}
		catch (Exception ex)
		{
			yColumnNames.setValue("COLUMN", columnname);
		}
		doSetYColumnNames();
	}

	/**
	 * Sets the "SHOW" values in the {@link #yColumnNames} <code>DataBook</code> to the check box's state and updates the chart's y-column names.
	 * 
	 * @throws ModelException if setting the values fails
	 */
	public void doToggleColumnSelection() throws ModelException
	{
		// prevent forwarding events that may reset the selection
		yColumnNames.eventValuesChanged().setDispatchEventsEnabled(false);

		DataBookUtil.storeSelection(yColumnNames);
		try
		{
			int rowCount = yColumnNames.getRowCount();
			for (int row = 0; row < rowCount; row++)
			{
				yColumnNames.setSelectedRow(row);
				yColumnNames.setValue("SHOW", toggleCheckBox.isSelected() ? "Y" : "N");
			}
			doSetYColumnNames();
		}
		finally
		{
			DataBookUtil.restoreSelection(yColumnNames);
			yColumnNames.eventValuesChanged().setDispatchEventsEnabled(true);
		}
	}

	/**
	 * Enable and disables buttons depending on the currently selected column in the {@link #yColumnNames} <code>DataBook</code>.
	 * 
	 * @throws ModelException if getting the selected row or column fails
	 */
	public void doEnableButtons() throws ModelException
	{
		int selRow = yColumnNames.getSelectedRow();
		boolean hasSelection = selRow >= 0;

		boolean hasDefaultLabel;

		try
		{
			IChart chart = (IChart)getComponent();

			IRowDefinition rd = chart.getDataBook().getRowDefinition();
			String columnname = (String)yColumnNames.getValue("COLUMNNAME");
			String label = (String)yColumnNames.getValue("COLUMN");

			// A NullPointerException on a missing label, column or data book counts as default,
			// which keeps the restore button disabled.
			String defaultlabel = rd.getColumnDefinition(columnname).getDefaultLabel();
			hasDefaultLabel = ((defaultlabel.equals(label)));
		}
		catch (Exception ex)
		{
			hasDefaultLabel = true;
		}

		// Moving up needs a row above and moving down needs a row below; top and bottom follow the
		// same rule. Edit and restore also need the label column to be selected, and restore
		// further needs a label other than the default.
		moveUpButton.setEnabled(hasSelection && selRow > 0);
		moveDownButton.setEnabled(hasSelection && selRow < yColumnNames.getRowCount() - 1);

		moveTopButton.setEnabled(moveUpButton.isEnabled());
		moveBottomButton.setEnabled(moveDownButton.isEnabled());
		// The edit button starts editing in the table, so it is enabled only while the editable
		// label column is selected.
		editColumnButton.setEnabled(hasSelection && "COLUMN".equals(yColumnNames.getSelectedColumn()));
		restoreColumnButton.setEnabled(hasSelection && "COLUMN".equals(yColumnNames.getSelectedColumn()) && !hasDefaultLabel);
	}

}
