/*
 * Builds the wizard editor for a formula parameter and converts in both directions between a
 * readable formula script and the Java source expression that the parameter stores.
 * createParameterEditor fills an in-memory chooser book whose rows pair a script token (NAME) with
 * a Java expression (SOURCE) for parameters, variables, data book columns, search fields and
 * calculated fields. It then binds a NotificationEditor to the PARAMLABEL_ column of the wizard
 * row. The editor turns the stored PARAMSOURCE_ expression into script once at creation, and on
 * each edit of the script it writes the converted source back to PARAMSOURCE_. Both converters
 * look up tokens in the same chooser rows, and number or date parameters use Calc-based text while
 * other types use string concatenation with Text helpers.
 */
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
import com.obnodor.visionx.wizards.customizer.EditActionsPage;
import com.obnodor.visionx.wizards.customizer.EditActionsPage.Variable;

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
import jvx.rad.model.IDataBook.SelectionMode;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.ui.IComponent;
import com.obnodor.apps.components.TableContent;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.Dialog.ButtonMode;
import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.rad.ui.swing.ext.JVxScrollPane;
import java.awt.Color;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataRowListener;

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
		// The screen's source object comes from the INSTANCES column of the current workScreens
		// row, and every data book it declares becomes a source of column entries for the chooser.
		UIDesigner designer = pWiz.getDesigner();
		IDataBook workScreens = pWiz.getDataBook("workScreens");
		SimpleJavaSource source = (SimpleJavaSource)workScreens.getValue("INSTANCES");
		IDataBook[] allDataBooks = designer.getAllDataBooks(source);
		// In-memory chooser rows: DISPLAYNAME is the HTML label shown in the list, NAME is the
		// token written into the script, and SOURCE is the Java expression that token stands for.
		MemDataBook values = new MemDataBook();
		values.setName("linked"+workScreens.getName());
		values.getRowDefinition().addColumnDefinition(new ColumnDefinition("DISPLAYNAME"));
		values.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		values.getRowDefinition().addColumnDefinition(new ColumnDefinition("SOURCE"));
		values.open();
		// The column view is set after open, so the chooser table shows only DISPLAYNAME.
		values.getRowDefinition().setColumnView(null, new ColumnView(new String[] {"DISPLAYNAME"}));
		values.getRowDefinition().getColumnDefinition("DISPLAYNAME").setLabel("Name");
		
		// PARAMCLASS_n holds the accepted types, and the filters below check each candidate
		// against this list with isAssignableFrom.
		List<Class<?>> types = getClassesList(pDataRow.getValueAsString("PARAMCLASS_"+piSeq), pWiz.getApplicationClassLoader());
		String paramExpression = pDataRow.getValueAsString("PARAMSOURCE_"+piSeq);
		int i = 0;
		int j = 0;
		String f;
		
		// The generic {PARAMETER} row is inserted whatever the accepted types are, mapping to
		// getParameter("PARAMETER").
		values.insert(false);
		values.setValue("DISPLAYNAME", "<html><span style=\"white-space: nowrap;\">{<span style=\"color:gray;\">PARAMETER</span>}</span></html>");
		values.setValue("NAME", "{PARAMETER}");
		values.setValue("SOURCE", "getParameter(\"PARAMETER\")");
		
		
		// One row per parameter the designer reports, with the token {name} mapping to
		// getParameter("name").
		for (String s : designer.getAvailableParameter())
		{
			values.insert(false);
			values.setValue("DISPLAYNAME", "{"+s+"}");
			values.setValue("NAME", "{"+s+"}");
			values.setValue("SOURCE", "getParameter(\""+s+"\")");
		}
		
		// VARS may be null when no variables are declared. Only variables whose type fits are
		// offered, as [name] mapping to the bare variable name.
		EditActionsPage.Variable[] vars = (EditActionsPage.Variable[])pDataRow.getValue("VARS");
		if (vars != null)
		{
			for (EditActionsPage.Variable v : vars)
			{
				if (isAssignableFrom(types, v.getType()))
				{
					values.insert(false);
					values.setValue("DISPLAYNAME", "<html><span style=\"white-space: nowrap;\"><span style=\"color:gray;\">"+designer.translate("Variable: ")+"</span>"+v.getName()+"</span></html>");
					values.setValue("NAME", "["+v.getName()+"]");
					values.setValue("SOURCE", v.getName());
				}
			}
		}
		
		// Each column of each screen data book is offered when its type fits or the parameter
		// accepts String. The token is [bookLabel.columnLabel], and the expression pairs the field
		// name with the quoted column name. For field book1 and column AGE this gives book1,"AGE",
		// wrapped as new Var(book1,"AGE") in number mode or as Text.val(new Var(book1,"AGE"))
		// otherwise.
		for (i=0;i<allDataBooks.length; i++)
		{
			IDataBook book = allDataBooks[i];
			f = source.getFieldName(book);
			String name = designer.getDisplayLabelForObject(book);
			String[] names = book.getRowDefinition().getColumnNames();
			for (j=0;j<names.length;j++)
			{
				ColumnDefinition cd = book.getRowDefinition().getColumnDefinition(names[j]);
				if (isAssignableFrom(types, cd.getDataType()) || isAssignableFrom(String.class, types))
				{
					values.insert(false);
					
					String label = "["+name+"."+UIDesigner.getColumnLabel(cd)+"]";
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
		
		// FilterEditor fields whose SEARCH column type fits are offered as name.getValue(). A null
		// column name is shown as * in the label.
		String[] sourceNames = source.getFieldNames();
		String name;
		String value;
		for (i=0;i<sourceNames.length;i++)
		{
			Object cmp = source.getFieldValue(sourceNames[i]);
			if (cmp instanceof FilterEditor && 
					isAssignableFrom(types, ((FilterEditor)cmp).getUIResource().getDataRow().getRowDefinition().getColumnDefinition("SEARCH").getDataType().getTypeClass()))
			{
				f = designer.getDisplayLabelForObject(((FilterEditor)cmp).getDataRow());
				name = ((FilterEditor)cmp).getColumnName();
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
		
		// Calculated fields are offered only when BigDecimal fits. The gray suffix naming the
		// bound column and formula is added only when the field has both a data row and a column
		// name.
		for (i=0;i<sourceNames.length;i++)
		{
			Object cmp = source.getFieldValue(sourceNames[i]);
			if (cmp instanceof CalculatedField && 
					isAssignableFrom(types, BigDecimal.class))
			{
				IDataRow dataRow = ((CalculatedField)cmp).getDataRow();
				String dataColumn = ((CalculatedField)cmp).getColumnName();
				name = "";
				
				if (dataRow != null && dataColumn != null)
				{
					f = designer.getDisplayLabelForObject(dataRow);
					RowDefinition r = (RowDefinition)dataRow.getRowDefinition();
					// The formula label is HTML-escaped because getFormulaLabel can return
					// <Custom>, whose angle brackets would otherwise be read as markup inside the
					// html label.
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
		
		
		// Stores the last inserted row, then locks the book so that the chooser dialog can only
		// select rows and cannot edit them.
		values.saveSelectedRow();
		values.setReadOnly(true);

		// With no row selected at the start, picking any row in the chooser counts as a change of
		// selection.
		values.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

		// The multiline cell editor is required, because addNotify casts its component to a scroll
		// pane holding a JTextArea.
		FormulaParameter.NotificationEditor numEditor = new FormulaParameter.NotificationEditor(pWiz, values, types);
		numEditor.setCellEditor(ProjXUtil.MULTILINE_EDITOR);
		
		numEditor.setDataRow(pDataRow);
		numEditor.setColumnName("PARAMLABEL_"+piSeq);
		// Immediate saving pushes each edit into the data row. That fires valuesChanged once the
		// editor is attached, which rewrites PARAMSOURCE_n.
		numEditor.setSavingImmediate(true);
		numEditor.setMinimumSize(250, 0);
		
		// Converts the stored expression to script using the rows built above. The values null,
		// (String)null and Double.NaN come back as null, which gives an empty script.
		String convertedSourceExpression = numEditor.convertToScript(paramExpression);
		
		pDataRow.setValue("PARAMLABEL_"+piSeq, convertedSourceExpression);
		
		// A number or date parameter without a stored expression is seeded with Double.NaN. This
		// is the value convertToSource emits for an empty script, apart from its (int) cast.
		if (isNumberMode(types))
		{
			if (paramExpression == null)
			{
				pDataRow.setValue("PARAMSOURCE_"+piSeq, "Double.NaN");
			}
			// The generated source refers to Calc, Var and the condition classes in number mode,
			// and to Text and Var otherwise, so their imports are merged into the row.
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
		// The button opens the chooser through the no-argument doFillInField of the editor.
		button.eventAction().addListener(numEditor, "doFillInField");
		
		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);
		layout.setHorizontalGap(1);
		
		UIPanel panel = new UIPanel(layout);
		
		panel.setBackground(null);
		// The editor fills column 0. The button is top-aligned in column 1 so that it stays at the
		// first line as the multiline editor grows.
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
		// Date counts as number mode, so the Calc date functions such as addDays and daysBetween
		// go through the same conversion path as numbers.
		return isAssignableFrom(Number.class, pClasses) || isAssignableFrom(Date.class, pClasses);
	}
	
	
	/**
	 * Checks if a string position is inside a double quoted string literal.
	 */
	static boolean isInsideString(String pText, int piPos)
	{
		// Scans from the start up to piPos. The double-quote state toggles only outside char
		// literals, the single-quote state toggles only outside strings, and a quote right after a
		// backslash does not toggle either. For "a(" + x, position 2 lies inside the string and
		// position 6 does not.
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
		// Only the double-quote state decides the result, so a position inside a char literal
		// counts as outside.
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
		// The depth starts at 1 because piPos is expected just past an opening paren, and parens
		// inside string or char literals are ignored. For lpad(a(b),3) with piPos 5, the depth
		// becomes 2 at index 6, 1 at index 8 and 0 at index 11, which is returned.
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
		// Returns -1 when the text ends before the paren is closed, and callers then stop scanning
		// for that function.
		return -1;
	}
	
	/**
	 * Gets the formula label for display.
	 * @param pFormula the formula
	 * @return the label for display
	 */
	public static String getLabel(IFormula pFormula)
	{
		// A null formula is passed on as a null class, which yields the <Custom> label.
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
			return "<Custom>";
		}
		
		// Strips every occurrence of Formula from the simple class name and converts the rest with
		// convertMemberNameToText. The result is lowercased and only its first character is
		// capitalised, so a class SumFormula is shown as Sum.
		return StringUtil.firstCharUpper(StringUtil.lowerCase(StringUtil.convertMemberNameToText(pFormulaClass.getSimpleName().replace("Formula", ""))));
	}

	/**
	 * Editor that converts between the formula script and the generated source.
	 */
	public static class NotificationEditor extends UIEditor implements IDataRowListener
	{
	
		/**
		 * Chooser rows shared with the dialog. Their NAME and SOURCE columns drive both
		 * conversions, and the filter is cleared before each use because the chooser's search
		 * field filters this book.
		 */
		private MemDataBook book;

		/**
		 * Accepted parameter types. The first entry alone decides the (int) cast and the cast
		 * prefix, so the list must not be empty.
		 */
		private List<Class<?>> classes;
	
		private WizardManager manager;
	
		/**
		 * Text component of the multiline editor, looked up in addNotify. The caret is read from
		 * it and restored to it.
		 */
		private JTextArea textArea;
	
		/**
		 * Insertion point for the chosen token. It is captured when the chooser opens and advanced
		 * past each inserted token.
		 */
		private int caretPosition;
	
		/**
		 * The chooser dialog currently open, which doCloseContent closes.
		 */
		private Dialog dialog;
	
		public NotificationEditor(WizardManager pWiz, MemDataBook pMemData, List<Class<?>> pClasses)
		{
			book = pMemData;
			classes = pClasses;
			manager = pWiz;
		}
	
		@Override
		public void addNotify()
		{
			super.addNotify();
			if (getDataRow() != null)
			{
				// Listens only to this editor's own PARAMLABEL_ column, so edits to other columns
				// of the row do not trigger a conversion.
				getDataRow().eventValuesChanged(getColumnName()).addListener(this);
			}
			// Relies on the multiline cell editor, whose component is a scroll pane with a
			// JTextArea as its viewport view. With any other cell editor these casts fail.
			textArea = (JTextArea)((JVxScrollPane)((JVxEditor)getResource()).getCellEditorHandler().getCellEditorComponent()).getViewportView();
		}
	
		@Override
		public void removeNotify()
		{
			super.removeNotify();
			if (getDataRow() != null)
			{
				// Detaching mirrors addNotify, so a removed editor no longer rewrites the row.
				getDataRow().eventValuesChanged(getColumnName()).removeListener(this);
			}
		}

		@Override
		public void valuesChanged(DataRowEvent pEvent) throws ModelException
		{
			// Each script change is converted to source. If the result still contains a square
			// bracket, such as a [name] token that number mode could not resolve and left as is,
			// the text turns red and PARAMSOURCE_ keeps its previous value. Otherwise the colour
			// is reset and the source is stored.
			String source = convertToSource(getDataRow().getValueAsString(getColumnName()));
			JVxEditor editor = (JVxEditor)getResource();
			if (source != null && (source.indexOf("[") >= 0 || source.indexOf("]") >= 0))
			{
				((JComponent)editor.getCellEditorHandler().getCellEditorComponent()).setForeground(Color.red);
			}
			else
			{
				((JComponent)editor.getCellEditorHandler().getCellEditorComponent()).setForeground(null);
				// The target column is derived from the bound column name, so PARAMLABEL_3 becomes
				// PARAMSOURCE_3.
				getDataRow().setValue(getColumnName().replace("PARAMLABEL_", "PARAMSOURCE_"), source);
			}
		}
	
		/**
		 * Fills the parameter value to field.
		 */
		public void doFillInField() throws Throwable
		{
			// The caret must be captured before the dialog takes focus, because the selection
			// handler inserts the token at this position.
			caretPosition = textArea.getCaretPosition();
			TableContent content = new TableContent();
			content.setButtonBarVisible(false);
			content.setDataBook(book);
			content.setMaximumSize(500, 350);
			content.setMinimumSize(200, 150);
		
			// Reaches the search field by its fixed position in the TableContent component tree:
			// the second child of the first panel inside the first panel. Immediate saving applies
			// the typed search text without a separate commit.
			FilterEditor editor = (FilterEditor)((UIPanel)((UIPanel)content.getComponent(0)).getComponent(0)).getComponent(1);
			editor.setSavingImmediate(true);
			// Clears any filter and selection left over from a previous use, so all rows are shown
			// and picking any row is a change of selection.
			book.setFilter(null);
			book.setSelectedRow(-1);		
			// Removing before adding keeps a single selection listener, even when the chooser is
			// opened many times.
			book.eventAfterRowSelected().removeListener(this);
			book.eventAfterRowSelected().addListener(this, "doFillInField");
		
			dialog = new Dialog(content);
			// Only a Cancel button is offered, because a value is taken simply by selecting a row.
			dialog.setButtonMode(Dialog.ButtonMode.Cancel);
			dialog.setPreferredSize(null);
			manager.getVisionX().openContent(this, "Choose Value!", true, dialog);
		}
	 
		/**
		 * Fills the parameter value to field.
		 */
		public void doFillInField(DataBookEvent pEvent) throws Throwable
		{
			// Events where no row is selected (index -1) are ignored.
			if (book.getSelectedRow() >= 0)
			{
				String value = book.getValueAsString("NAME");
				String sVal = getDataRow().getValueAsString(getColumnName());
				// An empty script is replaced by the token and the caret moves to its end.
				// Otherwise the token is spliced in at the saved caret: script a + b with caret 4
				// and token {X} gives a + {X}b with caret 7. Writing the value fires
				// valuesChanged, which regenerates the source.
				if (sVal == null)
				{
					getDataRow().setValue(getColumnName(), value);
					caretPosition = value.length();
				}
				else
				{
					getDataRow().setValue(getColumnName(), sVal.substring(0, caretPosition)+value+sVal.substring(caretPosition));
					caretPosition += value.length();
				}
			
				// Closing is deferred so that it runs after the current selection event has
				// finished.
				invokeLater(this, "doCloseContent");
			
				requestFocus();
			}
		}
	
		/**
		 * Closes the value chooser and restores the caret position.
		 */
		public void doCloseContent() throws Throwable
		{
			Thread.sleep(50);
			manager.getVisionX().close(dialog);
			// Restores the caret that was advanced past the inserted token. Focus is requested in
			// a later call, after the dialog has been closed.
			textArea.setCaretPosition(caretPosition);
			invokeLater(this, "requestFocus");
		}
	
		/**
		 * Searches the editor for parameters and converts to script.
		 * @param pSource source code
		 * @return the script
		 * @throws ModelException if problems occur
		 */
		public String convertToScript(String pSource) throws ModelException
		{  
			// These values denote an empty parameter and give no script.
			if ("null".equals(pSource) || "(String)null".equals(pSource))
			{
				return null;
			}
			if ("Double.NaN".equals(pSource))
			{
				return null;
			}
		
			String source = pSource; 
			if (source != null)
			{
				//Reset the filter
				book.setFilter(null);
				if (FormulaParameter.isNumberMode(classes))
				{
					// For Integer parameters, the (int) casts that convertToSource adds are
					// removed.
					if (classes.get(0) == Integer.class)
					{
						source = source.replace("(int)", "");
					}
				
					// Date and time helpers lose their Calc. prefix to become script functions, so
					// Calc.addDays( becomes addDays(.
					source = source.replace("Calc.addYears(", "addYears(").replace("Calc.addMonths(", "addMonths(").replace("Calc.addDays(", "addDays(");
					source = source.replace("Calc.addHours(", "addHours(").replace("Calc.addMinutes(", "addMinutes(").replace("Calc.addSeconds(", "addSeconds(");
					source = source.replace("Calc.yearsBetween(", "yearsBetween(").replace("Calc.monthsBetween(", "monthsBetween(").replace("Calc.daysBetween(", "daysBetween(");
					source = source.replace("Calc.hoursBetween(", "hoursBetween(").replace("Calc.minutesBetween(", "minutesBetween(").replace("Calc.secondsBetween(", "secondsBetween(");
					source = source.replace("Calc.truncYear(", "truncYear(").replace("Calc.truncMonth(", "truncMonth(").replace("Calc.truncDay(", "truncDay(");
					source = source.replace("Calc.truncHour(", "truncHour(").replace("Calc.truncMinute(", "truncMinute(").replace("Calc.truncSecond(", "truncSecond(");
					source = source.replace("Calc.now(", "now(");
				
					int i;
					int e;
					IDataRow row;
					String valueName;
					String calcExpression;
				
					// For each chooser row, Calc aggregates over the row's SOURCE become script
					// functions over its NAME, so Calc.sum(new Var(book1,"AGE") becomes
					// sum([Book.Age]. The plain Calc.val(SOURCE) form is replaced last and needs
					// its closing paren, so only complete value references turn into bare tokens.
					for (e=0; e < book.getRowCount(); e++)
					{
						row = book.getDataRow(e);
						valueName = row.getValueAsString("NAME");
						calcExpression = row.getValueAsString("SOURCE");
					
						source = source.replace("Calc.firstNull("+calcExpression, "firstNoValue("+valueName).replace("Calc.lastNull("+calcExpression, "lastNoValue("+valueName);
						source = source.replace("Calc.minNull("+calcExpression, "minNoValue("+valueName).replace("Calc.maxNull("+calcExpression, "maxNoValue("+valueName);
						source = source.replace("Calc.avgNull("+calcExpression, "avgNoValue("+valueName).replace("Calc.sumToCurrentNull("+calcExpression, "sumToSelectedNoValue("+valueName);
						source = source.replace("Calc.sumFromCurrentNull("+calcExpression, "sumFromSelectedNoValue("+valueName).replace("Calc.sumNull("+calcExpression, "sumNoValue("+valueName);
						source = source.replace("Calc.valNull("+calcExpression, "noValue("+valueName);
					
						source = source.replace("Calc.first("+calcExpression, "first("+valueName).replace("Calc.last("+calcExpression, "last("+valueName);
						source = source.replace("Calc.min("+calcExpression, "min("+valueName).replace("Calc.max("+calcExpression, "max("+valueName);
						source = source.replace("Calc.avg("+calcExpression, "avg("+valueName).replace("Calc.sumToCurrent("+calcExpression, "sumToSelected("+valueName);
						source = source.replace("Calc.sumFromCurrent("+calcExpression, "sumFromSelected("+valueName).replace("Calc.sum("+calcExpression, "sum("+valueName);
						source = source.replace("Calc.count("+calcExpression, "count("+valueName).replace("Calc.countAll("+calcExpression, "countAll("+valueName);
						source = source.replace("Calc.row("+calcExpression, "row("+valueName);
					
						source = source.replace("Calc.val("+calcExpression+")", valueName);
					}    
				
					// Parameters without a chooser row are still recognised:
					// Calc.val(getParameter("X")) becomes {X}. Here 23 is the length of the prefix
					// Calc.val(getParameter(" and 3 is the length of the closing quote and parens,
					// so Calc.val(getParameter("AGE")) * 2 becomes {AGE} * 2. An unclosed
					// occurrence ends the scan and the rest is copied as is.
					StringBuffer sb = new StringBuffer();
					i = 0;
					e = source.indexOf("Calc.val(getParameter(\"");
					int sc;
					while (e >= 0)
					{
						sc = source.indexOf("\"))", e+23);
						if (sc >= 0)
						{
							sb.append(source.substring(i, e));
							sb.append("{");
							sb.append(source.substring(e+23, sc));
							sb.append("}");
							i = sc+3;
							e = source.indexOf("Calc.val(getParameter(\"", i);
						}
						else
						{
							e = -1;
						}
					}
					sb.append(source.substring(i));
				
					source = sb.toString();
				}
				else
				{
					//Search for Java function calls with parenthesis
					//and replace them with the script functions
					String[] FKT = new String[] {
							"Text.lpad(",
							"Text.rpad(",
							"Text.ltrim(",
							"Text.rtrim(",
							"Text.trim(",
							"Text.substring(",
							"Text.length(",
							"getConnection().getUserName("
					};
					// FKT, FKTSUB and FKTTYPE are parallel arrays holding the Java call, the
					// script function and the argument kind. Kind 0 means no arguments, 1 a single
					// argument, and 2 an expression followed by trailing literal arguments.
					String[] FKTSUB = new String[] {
							"lpad(",
							"rpad(",
							"ltrim(",
							"rtrim(",
							"trim(",
							"substring(",
							"length(",
							"user("
					};
					int FKTTYPE[] = new int[] {
							2, 2, 1, 1, 1, 2, 1, 0
					};
					int i;
					int e;
					int sc;
					int ec;
					int ab;
					int nf;
					String s;
					String lastArg;
					// Each Java call found outside a string literal is rewritten into concatenated
					// text, with its expression argument kept as code and the rest turned into
					// quoted text. Text.lpad(v, 10, ' ') becomes "lpad(" + v + ", 10, ' ')" + .
					// The scan for a function stops at its first occurrence inside a string
					// literal.
					for (i = 0; i < FKT.length;i++)
					{
						s = FKT[i];
						e = source.indexOf(s);
						while (e >= 0 && !FormulaParameter.isInsideString(source, e))
						{
							sc = e+s.length();
							ec = FormulaParameter.findClosingParen(source, sc);
							if (ec >= 0)
							{
								// When the argument contains a closing paren, such as a nested
								// call, everything up to the last inner ) is kept as the
								// expression, and the remainder up to the matching ) becomes text.
								ab = source.lastIndexOf(")", ec-1);
								if (ab > sc)
								{
									source = source.substring(0,e)+(e == 0 ? "\"" : " + \"")+FKTSUB[i]+"\" + "+source.substring(sc, ab+1)+" + \""+source.substring(ab+1, ec+1)+"\" + "+source.substring(ec+1);
								}
								else
								{
									// A no-argument call such as getConnection().getUserName()
									// becomes the text user() only when nothing stands between its
									// parens.
									if (FKTTYPE[i] == 0)
									{
										if (StringUtil.isEmpty(source.substring(sc, ec)))
										{
											source = source.substring(0,e)+(e == 0 ? "\"" : " + \"")+FKTSUB[i]+source.substring(ec, ec+1)+"\" + "+source.substring(ec+1);
										}
									}
									else if (FKTTYPE[i] == 1)
									{
										source = source.substring(0,e)+(e == 0 ? "\"" : " + \"")+FKTSUB[i]+"\" + "+source.substring(sc, ec)+" + \""+source.substring(ec, ec+1)+"\" + "+source.substring(ec+1);
									}
									else
									{
										// For multi-argument calls, the split point is the comma
										// before the trailing literal arguments. A ',' char
										// literal is skipped, and a last argument in single quotes
										// moves the split one comma further left.
										nf = source.lastIndexOf(",", ec-1);
										if (nf > sc && source.charAt(nf-1) == '\'' && source.charAt(nf+1) == '\'')
										{
											nf = source.lastIndexOf(",", nf-1);
										}
										if (nf > sc)
										{
											lastArg = source.substring(nf+1, ec).trim();
											if (lastArg.startsWith("'") && lastArg.endsWith("'"))
											{
												nf = source.lastIndexOf(",", nf-1);
											}
											if (nf > sc)
											{
												source = source.substring(0,e)+(e == 0 ? "\"" : " + \"")+FKTSUB[i]+"\" + "+source.substring(sc, nf)+" + \""+source.substring(nf, ec+1)+"\" + "+source.substring(ec+1);
											}
										}
									}
								}
								// The search resumes near the end of the rewritten call, offset by
								// how much shorter the script name is than the Java call.
								e = source.indexOf(s, ec+FKTSUB[i].length()-s.length());
							}
							else
							{
								e = -1;
							}
						}
					}
				
					// Cast prefix of the first accepted type, so that a cast getParameter(...)
					// call is still recognised as a parameter.
					String sFormat = AbstractParameter.getCastForParamClass(classes.get(0));
					StringBuilder sTemp = new StringBuilder();
					// Normalises the spacing around + and merges adjacent literals, so "a" + "b"
					// turns into "ab". After this the source alternates between quoted text parts
					// and expression parts.
					source = source.replace("\" +", "\"+").replace("+ \"", "+\"").replace("\"+\"", "");
					int eStart = 0;
					int eEnd = 0;
					int eRes;
					int eLast = source.length();
					// A source that does not start with a quote begins with an expression part,
					// which runs to the first +" or to the end.
					if (!source.startsWith("\""))
					{
						eEnd = source.indexOf("+\"");
						if (eEnd < 0)
						{
							eEnd = eLast;
						}
					}
					while (eEnd >= 0)
					{
						//expression part between the text parts
						if (eEnd > eStart)
						{
							s = source.substring(eStart, eEnd).trim();
							if (s.length() > 0)
							{
								// Each +-separated piece of an expression part becomes one token.
								// A chooser row with that SOURCE gives its NAME, getParameter("X")
								// gives {X}, and a parameter call with a non-literal argument
								// gives {[arg]}. So "Hello "+Text.val(new Var(book1,"N")) yields
								// Hello followed by that row's NAME.
								String[] ss = s.split("\\+");
								for (int m = 0; m < ss.length; m++)
								{
									s = ss[m].trim();
									eRes = book.searchNext(new Equals("SOURCE", s));
									if (eRes >= 0)
									{
										sTemp.append(book.getDataRow(eRes).getValueAsString("NAME"));
									}
									else
									{
										// A piece is kept verbatim in brackets unless it starts
										// with getParameter(, with or without the cast prefix, and
										// also ends with ).
										if (!s.startsWith("getParameter(") && !s.startsWith(sFormat+"getParameter(") || !s.endsWith(")"))
										{
											sTemp.append("[");
											sTemp.append(s);
											sTemp.append("]");
										}
										else
										{
											s = s.substring(s.indexOf("getParameter(")+13, s.length()-1).trim();
											if (s.startsWith("\"") && s.endsWith("\""))
											{
												sTemp.append("{");
												sTemp.append(s.substring(1, s.length()-1));
												sTemp.append("}");
											}
											else
											{
												sTemp.append("{[");
												sTemp.append(s);
												sTemp.append("]}");
											}
										}
									}
								}
							}
						}
						//quoted text part
						if (eEnd < eLast)
						{
							// A text part starts one character after the opening quote at position
							// 0, or two characters after the +" separator otherwise. It runs to
							// the next "+ or to the end, dropping a final quote. Brackets are
							// escaped so they are not read as tokens, and escaped quotes, newlines
							// and tabs become the plain characters.
							eStart = (eEnd == 0 ? eEnd+1 : eEnd+2);
							eEnd = source.indexOf("\"+", eStart);
							if (eEnd < 0)
							{
								eEnd = (eLast-1);
								if (source.charAt(eEnd) != '"')
								{
									eEnd++;
								}
							}
							sTemp.append(source.substring(eStart, eEnd).replace("[", "\\[").replace("]", "\\]").replace("\\\"", "\"").replace("\\n", "\n").replace("\\t", "\t"));
							// Skips the closing quote and the + before looking for the next
							// expression. When no further +" follows, the rest is an expression
							// part unless the text already reached the end.
							eStart = (eEnd < eLast-1 ? eEnd+2 : eEnd);
							eEnd = source.indexOf("+\"", eStart);
							if (eEnd < 0)
							{
								if (eStart < eLast-1)
								{
									eEnd = eLast;
								}
								else
								{
									eEnd = -1;
								}
							}
						}
						else
						{
							eEnd = -1;
						}
					}
					source = sTemp.toString();
				}          
			}
		
			return source;	
		}
	
		/**
		 * Converts a script to source code.
		 * @param pSource the script
		 * @return the source code
		 * @throws ModelException if problems occur
		 */
		public String convertToSource(String pSource) throws ModelException
		{
			String source = pSource;
			// Every chooser row must be visible to the lookups, as in convertToScript.
			book.setFilter(null);

			if (FormulaParameter.isNumberMode(classes))
			{
				//cast prefix for primitive types
				String s = "";
				int i = 0;
				int sc = -1;
				int e;
				String valueName;
				String calcExpression;
			
				// The cast prefix s is (int) for Integer and empty otherwise, and it is put before
				// every generated Calc call.
				if (classes.get(0) == Integer.class)
				{
					s = "(int)";
				}
			
				if (source == null)
				{
					// An empty script yields the cast followed by Double.NaN, for example
					// (int)Double.NaN for Integer.
					source = s+"Double.NaN";
				}
				else
				{
					// Script date functions gain the Calc. prefix and the cast, reversing the
					// stripping done in convertToScript.
					source = source.replace("addYears(", s+"Calc.addYears(").replace("addMonths(", s+"Calc.addMonths(").replace("addDays(", s+"Calc.addDays(");
					source = source.replace("addHours(", s+"Calc.addHours(").replace("addMinutes(", s+"Calc.addMinutes(").replace("addSeconds(", s+"Calc.addSeconds(");
					source = source.replace("yearsBetween(", s+"Calc.yearsBetween(").replace("monthsBetween(", s+"Calc.monthsBetween(").replace("daysBetween(", s+"Calc.daysBetween(");
					source = source.replace("hoursBetween(", s+"Calc.hoursBetween(").replace("minutesBetween(", s+"Calc.minutesBetween(").replace("secondsBetween(", s+"Calc.secondsBetween(");
					source = source.replace("truncYear(", s+"Calc.truncYear(").replace("truncMonth(", s+"Calc.truncMonth(").replace("truncDay(", s+"Calc.truncDay(");
					source = source.replace("truncHour(", s+"Calc.truncHour(").replace("truncMinute(", s+"Calc.truncMinute(").replace("truncSecond(", s+"Calc.truncSecond(");
					source = source.replace("now(", s+"Calc.now(");
					IDataRow row;
				
					// For each chooser row, aggregate functions over NAME become Calc calls over
					// SOURCE, so sum([Book.Age]) with Integer becomes (int)Calc.sum(new
					// Var(book1,"AGE")). The bare NAME is replaced only after all function forms
					// of that row. Otherwise sum([Book.Age] would first turn into
					// sum(Calc.val(...)).
					for (i=0;i < book.getRowCount(); i++)
					{
						row = book.getDataRow(i);
						valueName = row.getValueAsString("NAME");
						calcExpression = row.getValueAsString("SOURCE");
					
						source = source.replace("firstNoValue("+valueName, s+"Calc.firstNull("+calcExpression).replace("lastNoValue("+valueName, s+"Calc.lastNull("+calcExpression);
						source = source.replace("minNoValue("+valueName, s+"Calc.minNull("+calcExpression).replace("maxNoValue("+valueName, s+"Calc.maxNull("+calcExpression);
						source = source.replace("avgNoValue("+valueName, s+"Calc.avgNull("+calcExpression).replace("sumToSelectedNoValue("+valueName, s+"Calc.sumToCurrentNull("+calcExpression);
						source = source.replace("sumFromSelectedNoValue("+valueName, s+"Calc.sumFromCurrentNull("+calcExpression).replace("sumNoValue("+valueName, s+"Calc.sumNull("+calcExpression);
						source = source.replace("noValue("+valueName, s+"Calc.valNull("+calcExpression);
					
						source = source.replace("first("+valueName, s+"Calc.first("+calcExpression).replace("last("+valueName, s+"Calc.last("+calcExpression);
						source = source.replace("min("+valueName, s+"Calc.min("+calcExpression).replace("max("+valueName, s+"Calc.max("+calcExpression);
						source = source.replace("avg("+valueName, s+"Calc.avg("+calcExpression).replace("sumToSelected("+valueName, s+"Calc.sumToCurrent("+calcExpression);
						source = source.replace("sumFromSelected("+valueName, s+"Calc.sumFromCurrent("+calcExpression).replace("sum("+valueName, s+"Calc.sum("+calcExpression);
						source = source.replace("count("+valueName, s+"Calc.count("+calcExpression).replace("countAll("+valueName, s+"Calc.countAll("+calcExpression);
						source = source.replace("row("+valueName, s+"Calc.row("+calcExpression);
					
						source = source.replace(valueName, s+"Calc.val("+calcExpression+")");
					}    
				
					// Braced parameters without a chooser row become Calc.val(getParameter("X"))
					// with the cast, so {AGE} becomes Calc.val(getParameter("AGE")). An unclosed {
					// stops the scan and the rest is copied unchanged.
					StringBuffer sb = new StringBuffer();
					i = 0;
					e = source.indexOf('{');
					while (e >= 0)
					{
						sc = source.indexOf('}', e+1);
						if (sc >= 0)
						{
							sb.append(source.substring(i, e));
							sb.append(s+"Calc.val(getParameter(\"");
							sb.append(source.substring(e+1, sc));
							sb.append("\"))");
							i = sc+1;
							e = source.indexOf('{', i);
						}
						else
						{
							e = -1;
						}
					}
					sb.append(source.substring(i));
				
					source = sb.toString();
				}
			}
			else
			{
				// In text mode the script is cut into plain text and [..] or {..} tokens, and a
				// bracket preceded by a backslash counts as plain text.
				if (source != null)
				{
					StringBuffer sb = new StringBuffer();
					char sn = ' ';
					int i = 0;
					char mode = ' ';

					char ca;
					String sp;
					int iLength = source.length();
					boolean bLast;
					boolean bOpen;
					int eRes;
					for (int j=0;j<iLength; j++)
					{
						ca = source.charAt(j);  
						bLast = j == iLength-1;
						bOpen = sn != '\\' && (ca == '[' || ca == '{');
						// Starting a token, or reaching the last character, closes the pending
						// text. That text is emitted as a Java string literal with escaped
						// brackets restored and with quotes, newlines and tabs escaped. At the
						// last character j is advanced so that this character is included.
						if (mode == ' ' && (bLast || bOpen))
						{
							if (!bOpen)
							{
								j++;
							}
							sp = source.substring(i, j);
							mode = ca;
							i = j;
							if (sp.length() > 0)
							{
								if (sb.length() > 0)
								{
									sb.append(" + ");
								}
								sb.append('"');
								sb.append(sp.replace("\\[", "[").replace("\\]", "]").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t"));
								sb.append('"');
							}    
						}
						else if (sn != '\\' && (mode == '{' && (bLast || ca == '}') || mode == '[' && (bLast || ca == ']')))
						{
							sp = source.substring(i, j+1);
							i = j+1;
							mode = ' ';

							if (sb.length() == 0)
							{
								sb.append("\"\"");
							}
							sb.append(" + ");
						
							eRes = book.searchNext(new Equals("NAME", sp));
							if (eRes >= 0)
							{
								sb.append(book.getDataRow(eRes).getValueAsString("SOURCE"));
							}
							else
							{
								sb.append(AbstractParameter.getSourceFromScript(sp, classes.get(0)));
							}
						}
						sn = ca;
					}
				
					source = sb.toString();
				
					//Search for functions with parenthesis for replacing these parameters
					//get standard Java statements instead
					String[] FKT = new String[] {
							"Text.lpad(",
							"Text.rpad(",
							"Text.ltrim(",
							"Text.rtrim(",
							"Text.trim(",
							"Text.substring(",
							"Text.length(",
							"getConnection().getUserName("
					};

					String[] FKTSUB = new String[] {
							"lpad(",
							"rpad(",
							"ltrim(",
							"rtrim(",
							"trim(",
							"substring(",
							"length(",
							"user("
					};
				
					int FKTTYPE[] = new int[] {
							2, 2, 1, 1, 1, 2, 1, 0
					};
				
					int e; 
					int sc;
					int ec;
					int nf;
					String s;
					String lastArg;
					// Script functions that ended up inside quoted text are turned back into Java
					// calls by closing the literal before the call and reopening it after. The
					// text trim(abc) gives "trim(abc)", which the kind 1 rule rewrites to "" +
					// Text.trim("abc") + "".
					for (i = 0; i < FKTSUB.length;i++)
					{
						s = FKTSUB[i];
						e = source.indexOf(s);
						while (e >= 0)
						{
							sc = e+s.length();
							ec = FormulaParameter.findClosingParen(source, sc);
							if (ec >= 0)
							{
								// When a + " separator lies between the function name and its
								// matching ), the call is rebuilt from its arguments with that
								// four-character separator removed.
								nf = source.lastIndexOf(" + \"", ec-1);
								if (nf >= sc)
								{
									source = source.substring(0, e)+"\" + "+FKT[i]+"\""+source.substring(sc, nf)+source.substring(nf+4, ec+1)+" + \""+source.substring(ec+1);
								}
								else
								{
									if (FKTTYPE[i] == 0)
									{
										if (StringUtil.isEmpty(source.substring(sc, ec)))
										{
											source = source.substring(0,e)+"\" + "+FKT[i]+source.substring(ec, ec+1)+" + \""+source.substring(ec+1);
										}
									}
									else if (FKTTYPE[i] == 1)
									{
										source = source.substring(0, e)+"\" + "+FKT[i]+"\""+source.substring(sc, ec)+"\""+source.substring(ec, ec+1)+" + \""+source.substring(ec+1);
									}
									else
									{
										nf = source.lastIndexOf(",", ec-1);
										if (nf >= sc && source.charAt(nf-1) == '\'' && source.charAt(nf+1) == '\'')
										{
											nf = source.lastIndexOf(",", nf-1);
										}
										if (nf >= sc)
										{
											lastArg = source.substring(nf+1, ec).trim();
											if (lastArg.startsWith("'") && lastArg.endsWith("'"))
											{
												nf = source.lastIndexOf(",", nf-1);
											}
											if (nf >= sc)
											{
												source = source.substring(0, e)+"\" + "+FKT[i]+"\""+source.substring(sc, nf)+"\""+source.substring(nf, ec+1)+" + \""+source.substring(ec+1);
											}
										}
									}
								}
								// The search resumes near the end of the rewritten call, offset by
								// how much longer the Java call is than the script name.
								e = source.indexOf(s, ec+FKT[i].length()-s.length());
							}
							else
							{
								e = -1;
							}
						}
					}
				
					// A leading "" + is kept only when String is accepted. Otherwise the
					// five-character prefix is dropped, so the expression is not forced into a
					// String.
					if (!AbstractClassListParameter.isAssignableFrom(String.class, classes) && source.startsWith("\"\" + "))
					{
						source = source.substring(5);
					}
				}
				else if (AbstractClassListParameter.isAssignableFrom(String.class, classes))
				{
					// An empty script for a String parameter becomes (String)null, which
					// convertToScript maps back to null. For other types the source stays null.
					source = "(String)null";
				}
			}
		
			return source;
		}
	}

}
