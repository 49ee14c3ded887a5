package com.obnodor.visionx.action;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.calculate.CalculatedField;
import com.obnodor.apps.components.calculate.IFormula;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.HttpUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.customizer.EditActionsPage$Variable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook$SelectionMode;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.control.IEditor;

/**
 * Special implementation for formula parameter editing.
 */
public class FormulaParameter extends AbstractClassListParameter
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IComponent createParameterEditor(WizardManager pWiz, IDataRow pDataRow, int piSeq) throws ModelException
	{
		// Builds the chooser rows (DISPLAYNAME shown, NAME inserted into the script, SOURCE
		// emitted as Java) and returns the script editor beside a button that opens the chooser.
		UIDesigner designer = pWiz.getDesigner();
		IDataBook workScreens = pWiz.getDataBook("workScreens");
		SimpleJavaSource source = (SimpleJavaSource)workScreens.getValue("INSTANCES");
		IDataBook[] allDataBooks = designer.getAllDataBooks(source);
		MemDataBook values = new MemDataBook();
		values.setName("linked"+workScreens.getName());
		values.getRowDefinition().addColumnDefinition(new ColumnDefinition("DISPLAYNAME"));
		values.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		values.getRowDefinition().addColumnDefinition(new ColumnDefinition("SOURCE"));
		values.open();
		// The view shows only DISPLAYNAME, so NAME and SOURCE stay hidden in the chooser table.
		values.getRowDefinition().setColumnView(null, new ColumnView(new String[] {"DISPLAYNAME"}));
		values.getRowDefinition().getColumnDefinition("DISPLAYNAME").setLabel("Name");
		
		List<Class<?>> types = getClassesList(pDataRow.getValueAsString("PARAMCLASS_"+piSeq), pWiz.getApplicationClassLoader());
		String paramExpression = pDataRow.getValueAsString("PARAMSOURCE_"+piSeq);
		int i = 0;
		int j = 0;
		String f;
		
		// The generic {PARAMETER} row always comes first, ahead of the parameters the designer
		// knows about.
		values.insert(false);
		values.setValue("DISPLAYNAME", "<html><span style=\"white-space: nowrap;\">{<span style=\"color:gray;\">PARAMETER</span>}</span></html>");
		values.setValue("NAME", "{PARAMETER}");
		values.setValue("SOURCE", "getParameter(\"PARAMETER\")");
		
		
		for (String s : designer.getAvailableParameter())
		{
			values.insert(false);
			values.setValue("DISPLAYNAME", "{"+s+"}");
			values.setValue("NAME", "{"+s+"}");
			values.setValue("SOURCE", "getParameter(\""+s+"\")");
		}
		
		EditActionsPage$Variable[] vars = (EditActionsPage$Variable[])pDataRow.getValue("VARS");
		if (vars != null)
		{
			for (EditActionsPage$Variable v : vars)
			{
				// Only variables whose type fits one of the parameter classes are offered.
				if (isAssignableFrom(types, v.getType()))
				{
					values.insert(false);
					values.setValue("DISPLAYNAME", "<html><span style=\"white-space: nowrap;\"><span style=\"color:gray;\">"+designer.translate("Variable: ")+"</span>"+v.getName()+"</span></html>");
					values.setValue("NAME", "["+v.getName()+"]");
					values.setValue("SOURCE", v.getName());
				}
			}
		}
		
		for (i=0;i<allDataBooks.length; i++)
		{
			IDataBook book = allDataBooks[i];
			f = source.getFieldName(book);
			String name = designer.getDisplayLabelForObject(book);
			String[] names = book.getRowDefinition().getColumnNames();
			for (j=0;j<names.length;j++)
			{
				ColumnDefinition cd = book.getRowDefinition().getColumnDefinition(names[j]);
				// A String parameter accepts every column, because any value can be shown as text.
				if (isAssignableFrom(types, cd.getDataType()) || isAssignableFrom(String.class, types))
				{
					values.insert(false);
					
					String label = "["+name+"."+UIDesigner.getColumnLabel(cd)+"]";
					// With field "books" and column "ID" the expression is books,"ID", which
					// becomes new Var(books,"ID") in number mode and Text.val(new Var(books,"ID"))
					// otherwise.
					String expression = f+",\""+names[j]+"\"";
					if (isNumberMode(types))
					{
						expression = "new Var("+expression+")";
					}
					else
					{
						expression = "Text.val(new Var("+expression+"))";
					}					
					
					values.setValue("DISPLAYNAME", label);
					values.setValue("NAME", label);
					values.setValue("SOURCE", expression);			
				}
			}
		}
		
		String[] sourceNames = source.getFieldNames();
		String name;
		String value;
		for (i=0;i<sourceNames.length;i++)
		{
			Object cmp = source.getFieldValue(sourceNames[i]);
			// The type check uses the data type of the editor's SEARCH column, so only searches
			// with a fitting value type are listed.
			if (cmp instanceof FilterEditor && 
					isAssignableFrom(types, ((IEditor)((FilterEditor)cmp).getUIResource()).getDataRow().getRowDefinition().getColumnDefinition("SEARCH").getDataType().getTypeClass()))
			{
				f = designer.getDisplayLabelForObject(((FilterEditor)cmp).getDataRow());
				name = ((FilterEditor)cmp).getColumnName();
				// A filter editor without a column name is shown as searching all columns, as "*".
				if (name == null)
				{
					name = "*";
				}
				
				name = "<html><span style=\"white-space: nowrap;\"><span style=\"color:gray;\">"+designer.translate("Search: ")+"</span>"+sourceNames[i]+" <span style=\"color:gray;\">("+f+"."+name+")</span></span></html>";
				value = sourceNames[i]+".getValue()";
				
				values.insert(false);					
				values.setValue("DISPLAYNAME", name);
				values.setValue("NAME", "["+value+"]");
				values.setValue("SOURCE", value);
			}			
		}
		
		for (i=0;i<sourceNames.length;i++)
		{
			Object cmp = source.getFieldValue(sourceNames[i]);
			if (cmp instanceof CalculatedField && 
					isAssignableFrom(types, BigDecimal.class))
			{
				IDataRow dataRow = ((CalculatedField)cmp).getDataRow();
				String dataColumn = ((CalculatedField)cmp).getColumnName();
				name = "";
				
				// Without a data row and column the label carries no detail part, only the field
				// name.
				if (dataRow != null && dataColumn != null)
				{
					f = designer.getDisplayLabelForObject(dataRow);
					RowDefinition r = (RowDefinition)dataRow.getRowDefinition();
					name = " <span style=\"color:gray;\">("+f+"."+UIDesigner.getColumnLabel(r.getColumnDefinition(dataColumn))+", "+HttpUtil.escapeHtml(designer.translate(FormulaParameter.getLabel(((CalculatedField)cmp).getFormula())))+")</span>";
				}
				
				name = "<html><span style=\"white-space: nowrap\"><span style=\"color:gray;\">"+designer.translate("Calculated: ")+"</span>"+sourceNames[i]+name+"</span></html>";
				value = sourceNames[i]+".getValue()";
				
				values.insert(false);					
				values.setValue("DISPLAYNAME", name);
				values.setValue("NAME", "["+value+"]");
				values.setValue("SOURCE", value);
			}			
		}		
		
		
		// Saving and making the book read-only keeps the chooser from editing the offered values.
		values.saveSelectedRow();
		values.setReadOnly(true);

		// Starting deselected means the first row chosen fires a selection event, even if that row
		// is the first one.
		values.setSelectionMode(IDataBook$SelectionMode.DESELECTED);

		FormulaParameter$NotificationEditor numEditor = new FormulaParameter$NotificationEditor(pWiz, values, types);
		numEditor.setCellEditor(ProjXUtil.MULTILINE_EDITOR);
		
		numEditor.setDataRow(pDataRow);
		numEditor.setColumnName("PARAMLABEL_"+piSeq);
		numEditor.setSavingImmediate(true);
		numEditor.setMinimumSize(250, 0);
		
		// The stored Java source is turned back into script form for display, using the rows built
		// above; this has to happen after the book is filled.
		String convertedSourceExpression = numEditor.convertToScript(paramExpression);
		
		pDataRow.setValue("PARAMLABEL_"+piSeq, convertedSourceExpression);
		
		if (isNumberMode(types))
		{
			// A number parameter with no source gets Double.NaN, which convertToScript shows as
			// empty.
			if (paramExpression == null)
			{
				pDataRow.setValue("PARAMSOURCE_"+piSeq, "Double.NaN");
			}
			mergeImports(pDataRow, "com.obnodor.apps.util.Calc", "com.obnodor.apps.util.Var", "jvx.rad.model.condition.*");
		}
		else
		{
			mergeImports(pDataRow, "com.obnodor.apps.util.Text", "com.obnodor.apps.util.Var");
		}
		
		for (Class<?> t : types)
		{
			mergeImports(pDataRow, t.getName());
		}
		
		UIButton button = new UIButton();
		button.setBackground(null);
		button.setMargins(0, 0, 0, 0);
		button.setImage(UIImage.getImage("/com/obnodor/visionx/action/images/calc.png"));
		button.setFocusable(false);
		button.setBorderOnMouseEntered(true);
		button.eventAction().addListener(numEditor, "doFillInField");
		
		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);
		layout.setHorizontalGap(1);
		
		UIPanel panel = new UIPanel(layout);
		
		panel.setBackground(null);
		panel.add(numEditor,  layout.getConstraints(0, 0));
		panel.add(button,     layout.getTopAlignedConstraints(1, 0));
		
		return panel;
	}
	
	/**
	 * Checks whether the given classes are handled as numeric or date formula.
	 * @param pClasses the parameter classes
	 * @return <code>true</code> if a number or date is assignable
	 */
	public static boolean isNumberMode(List<Class<?>> pClasses)
	{
		// Dates count as number mode too, so they go through the Calc date functions.
		return isAssignableFrom(Number.class, pClasses) || isAssignableFrom(Date.class, pClasses);
	}
	
	
	/**
	 * Checks if a string position is inside a double quoted string literal.
	 */
	static boolean isInsideString(String pText, int piPos)
	{
		char ca;
		char ann = ' ';
		char kann = ' ';
		char sn = ' ';
		
		for (int i=0;i<piPos; i++)
		{
			ca = pText.charAt(i);
			if (kann == ' ' && ca == '"' && sn != '\\')
			{
				ann = ann == ' ' ? '"' : ' ';
			}
			else if (ann == ' ' && ca == '\'' && sn != '\\')
			{
				kann = kann == ' ' ? '\'' : ' ';
			}			
			sn = ca;
		}
		return ann != ' ';
	}
	
	/**
	 * Gets the closing position of a sub bracket expression.
	 */
	static int findClosingParen(String pText, int piPos)
	{
		char ca;
		char ann = ' ';
		char kann = ' ';
		int omi = 1;
		char sn = ' ';
		
		int iCount = pText.length();
		
		for (int i=piPos;i<iCount; i++)
		{
			ca = pText.charAt(i);
			if (kann == ' ' && ca == '"' && sn != '\\')
			{
				ann = ann == ' ' ? '"' : ' ';
			}
			else if (ann == ' ' && ca == '\'' && sn != '\\')
			{
				kann = kann == ' ' ? '\'' : ' ';
			}
			else if (ca == '(' && ann == ' ' && kann == ' ')
			{
				omi++;
			}
			else if (ca == ')' && ann == ' ' && kann == ' ')
			{
				omi--;
				if (omi == 0)
				{
					return i;
				}
			}
			sn = ca;
		}
		return -1;
	}
	
	/**
	 * Gets the formula label for display.
	 * @param pFormula the formula
	 * @return the label for display
	 */
	public static String getLabel(IFormula pFormula)
	{
		return getFormulaLabel(pFormula != null ? pFormula.getClass() : null);
	}
	
	/**
	 * Gets the formula label for display.
	 * @param pFormulaClass the formula class
	 * @return the label for display
	 */
	public static String getFormulaLabel(Class<? extends IFormula> pFormulaClass)
	{
		if (pFormulaClass == null)
		{
			// A null formula is shown as a custom formula.
			return "<Custom>";
		}
		
		// With a class named SumFormula, removing "Formula" leaves "Sum", which is then turned
		// into text, lowercased and given an upper first letter.
		return StringUtil.firstCharUpper(StringUtil.lowerCase(StringUtil.convertMemberNameToText(pFormulaClass.getSimpleName().replace("Formula", ""))));
	}
	
}
