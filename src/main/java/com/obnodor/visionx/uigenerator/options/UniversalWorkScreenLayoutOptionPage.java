/*
 * Gathers the layout options for a generated work screen: a form column count, a label position,
 * and a choice between component tables and plain tables for detail tables. The count and the
 * label position sit in a private two-column DataRow that is bound to editors. The table choice is
 * the selected index of an embedded DecisionWizardPage. The constructor flags only control which
 * parts are shown, and every value exists either way, so init must set defaults before the getters
 * are used. getSettingsAsString combines the three values into one key, and getErrorMessage
 * refuses an empty column count.
 */
package com.obnodor.visionx.uigenerator.options;

import com.obnodor.apps.components.RadioButtonGroupEditor;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.uigenerator.AbstractUIGeneratorWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.Wizard;

import java.math.BigDecimal;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;

public class UniversalWorkScreenLayoutOptionPage extends AbstractUIGeneratorWizardPage 
{

	/**
	 * Index values for detailTablesPage: 0 matches the first entry added ("Component tables") and
	 * 1 matches the second ("Tables").
	 */
	public static final int TABLE_IN_GROUP = 0;
	public static final int TABLE_IN_TABSET = 1;
	
	/**
	 * Static, so the images are loaded once per class and shared by all instances.
	 */
	private static final UIImage componentTableImage = UIImage.getImage("/com/obnodor/visionx/designer/images/componenttable.png");
	private static final UIImage simpleTableImage = UIImage.getImage("/com/obnodor/visionx/designer/images/simpletable.png");

	private UIFormLayout formLayout = new UIFormLayout();
	private UILabel columnCountLabel = new UILabel();
	private UIEditor columnCountEditor = new UIEditor();
	private RadioButtonGroupEditor labelPositionEditor = new RadioButtonGroupEditor();
	private UIPanel detailTablesPanel = new UIPanel();

	/**
	 * A DecisionWizardPage used as an embedded two-choice picker in detailTablesPanel, not as a
	 * step of its own; its selected index is the detail table setting.
	 */
	private DecisionWizardPage detailTablesPage;

	/**
	 * Private row behind the column count and label position editors; init, the getters and
	 * getSettingsAsString all go through it.
	 */
	private DataRow dataRow;	
	
	/**
	 * Creates a new UniversalWorkScreenLayoutOptionPage.
	 * 
	 * @param pWizard the associated wizard
	 * @param pShowDetailTablesPanel whether the detail tables choice is shown
	 * @param pShowColumnCount whether the column count editor is shown
	 * @param pShowLabelPosition whether the label position editor is shown
	 * @throws Exception if the page can't be created
	 */
	public UniversalWorkScreenLayoutOptionPage(Wizard pWizard, boolean pShowDetailTablesPanel, boolean pShowColumnCount, boolean pShowLabelPosition) throws Exception
	{
		super(pWizard);
		
		RowDefinition rowDefinition = new RowDefinition();
		rowDefinition.addColumnDefinition(new ColumnDefinition("COLUMN_COUNT", new BigDecimalDataType()));
		// Restricts LABEL_POSITION to Left or Top, displayed as "Labels left" and "Labels top".
		rowDefinition.addColumnDefinition(new ColumnDefinition("LABEL_POSITION", new ObjectDataType(new UIEnumCellEditor(new Object[]{LabelPosition.Left, LabelPosition.Top}, new String[]{"Labels left", "Labels top"}))));
		dataRow = new DataRow(rowDefinition);
		dataRow.addControl(this);
		
		setName("Layout options");
		
		columnCountLabel.setText("Number of columns in form");
		columnCountEditor.setDataRow(dataRow);
		columnCountEditor.setColumnName("COLUMN_COUNT");
		// Each edit is stored in dataRow immediately, so validation and getFormColumnCount see the
		// value as typed.
		columnCountEditor.setSavingImmediate(true);
		
		labelPositionEditor.setDataRow(dataRow);
		labelPositionEditor.setColumnName("LABEL_POSITION");
		
		detailTablesPage = new DecisionWizardPage(pWizard); 
		detailTablesPage.setBackground(null);
		detailTablesPage.addDecisionEntry(new DecisionWizardPage.DecisionEntry(componentTableImage, "Component tables"));
		detailTablesPage.addDecisionEntry(new DecisionWizardPage.DecisionEntry(simpleTableImage, "Tables"));
		
		
		// Clears the embedded page's minimum size and margins, after its background was cleared,
		// so it fits under the "View detail tables as" caption.
		detailTablesPage.setMinimumSize(null);
		detailTablesPage.getLayout().setMargins(new UIInsets());
		detailTablesPanel.setLayout(new UIBorderLayout());
		detailTablesPanel.setBackground(null);
		detailTablesPanel.add(new UILabel("View detail tables as"), UIBorderLayout.NORTH);
		detailTablesPanel.add(detailTablesPage, UIBorderLayout.CENTER);

		formLayout.setVerticalGap(8);
		setLayout(formLayout);
		
		// Rows 0, 1 and 2 are fixed per part, so turning a part off leaves a gap instead of moving
		// the others up. Hidden parts still hold values and are still encoded by
		// getSettingsAsString.
		if(pShowColumnCount == true)
		{
			add(columnCountLabel, formLayout.getConstraints(0, 0, 0, 0));
			add(columnCountEditor, formLayout.getConstraints(1, 0, 1, 0));
		}
		if (pShowLabelPosition == true)
		{
			add(labelPositionEditor, formLayout.getConstraints(0, 1, -1, 1));
		}
		if(pShowDetailTablesPanel == true)
		{
			add(detailTablesPanel, formLayout.getConstraints(0, 2, -1, 2));
		}		

	}	

	/**
	 * @see com.obnodor.visionx.uigenerator.AbstractUIGeneratorWizardPage#getSettingsAsString()
	 */
	public String getSettingsAsString()
	{
		try
		{
			// The key is count, then label side, then table kind. For example, 2, Left and index 1
			// give "Cols2LeftTable"; an empty count, Top and index 0 give
			// "Cols0TopComponentTable".
			LabelPosition labelPosition = (LabelPosition) dataRow.getValue("LABEL_POSITION");
			StringBuilder builder = new StringBuilder();
			String valueAsString = dataRow.getValueAsString("COLUMN_COUNT");

			if (valueAsString == null)
			{
				builder.append("Cols0");
			}
			else
			{
				builder.append("Cols");
				builder.append(valueAsString);
			}

			// Null or Top both produce "Top"; only Left is tested.
			if (labelPosition == LabelPosition.Left)
			{
				builder.append("Left");
			}
			else
			{
				builder.append("Top");
			}

			// Compares against 0, the TABLE_IN_GROUP index; every other index maps to "Table".
			if (detailTablesPage.getSelectedIndex() == 0)
			{
				builder.append("ComponentTable");
			}
			else
			{
				builder.append("Table");
			}

			return builder.toString();
		}
		catch (ModelException e)
		{
			// The row's checked ModelException is rethrown unchecked, because this method's
			// signature has no throws clause.
			throw new RuntimeException("Can't get settings as string!", e);
		}
	}	

	public String getErrorMessage() throws Throwable
	{
		// Only COLUMN_COUNT is validated; the label text is quoted into the message, giving
		// "Number of columns in form" may not be empty!
		if (dataRow.getValue("COLUMN_COUNT") == null)
		{
			return "\"" + columnCountLabel.getText() + "\" may not be empty!";
		}		
		return null;
	}

	/**
	 * Sets the default layout options.
	 */
	public void init() throws ModelException
	{
		// Universal defaults: labels left, two form columns, and plain tables (index 1) for detail
		// tables.
		dataRow.setValue("LABEL_POSITION", LabelPosition.Left);
		dataRow.setValue("COLUMN_COUNT", new BigDecimal(2));
		detailTablesPage.setSelectedIndex(TABLE_IN_TABSET);
	}
	
	/**
	 * @return the selected way of showing detail tables
	 */
	public int getDetailTablesEnclosed()
	{
		return detailTablesPage.getSelectedIndex();
	}
	
	/**
	 * @return the number of columns in the form
	 */
	public int getFormColumnCount() throws ModelException
	{
    	// Precondition: COLUMN_COUNT is not null, as after init. The BigDecimal is truncated by
    	// intValue, so 3.9 becomes 3.
    	return ((BigDecimal)dataRow.getValue("COLUMN_COUNT")).intValue();
	}
	
	/**
	 * @return returns label position
	 */
	public LabelPosition getLabelPosition() throws ModelException
	{
    	// Returns the row's current value; the editor choices are Left and Top.
    	return ((LabelPosition)dataRow.getValue("LABEL_POSITION"));
	}

}
