package com.obnodor.visionx.designer;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.LabelControl;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.RowCounter;
import com.obnodor.apps.components.Validator;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.wizard.WizardManager;
import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.container.IGroupPanel;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.ITable;

public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{

	/** Suggested label attributes. */
	private static final String[] labelAttributeNames = new String[] { "name", "title", "class", "generator", "text", "label", "" };

	/** The BorderLayout */
	private UIBorderLayout borderLayout = new UIBorderLayout();
	
	/** The wizard manager, gives access to the VisionX translation. */
	WizardManager wizardManager = null;
	
	
	/**
	 * Creates a field name for the given object. Enumerates the type name, eg. 'UITextField' to
	 * 'textField' to 'textField1'.
	 * 
	 * @param pObj
	 *            Object to retrieve field name.
	 * @param pSource
	 *            class to add field.
	 * @return Name of added field.
	 */
	public String createFieldName(Object pObj, SimpleJavaSource pSource) throws ModelException
	{
		String name = null;
		String nameBase;

		int num = 1;
		boolean forceNumber = false;
		boolean valid = false;

		name = getFieldName(getCompleteName(pObj));

		if (name == null)
		{
			if (pObj instanceof IComponent)
			{
				try
				{
					if (pObj instanceof IValidator)
					{
						name = StringUtil.convertToMethodName("validate", ((Validator)pObj).getColumnName());
					}
					else if (pObj instanceof IEditorControl)
					{
						String prefix;
						if (pObj.getClass().getSimpleName().toLowerCase().contains("filter"))
						{
							prefix = "filter";
						}
						else
						{
							prefix = "edit";
						}
						IEditorControl editor = (IEditorControl)pObj;
						name = StringUtil.convertToMethodName(prefix, ((IDataBook)editor.getDataRow()).getName());
						if (editor.getColumnName() != null)
						{
							name = StringUtil.convertToMethodName(name, editor.getColumnName());
						}
					}
					else if (pObj instanceof ITableControl)
					{
						String prefix;
						String cn = pObj.getClass().getSimpleName().toLowerCase();
						if (cn.contains("chart"))
						{
							prefix = "chart";
						}
						else if (cn.contains("filter"))
						{
							prefix = "filter";
						}
						else
						{
							prefix = "table";
						}
						name = StringUtil.convertToMethodName(prefix, ((ITableControl)pObj).getDataBook().getName());
					}
				}
				catch (Exception e1)
				{
					// exception -> no column name
				}
			}
			else if (pObj instanceof IDataBook)
			{
				name = StringUtil.convertToMethodName(pObj instanceof RemoteDataBook ? "rdb" : "mdb", ((IDataBook)pObj).getName());
			}
		}

		// Any exception while deriving a name leaves it null, so this class-name fallback also
		// covers unbound editors and tables.
		if (name == null)
		{
			name = pObj.getClass().getSimpleName();

			if (pObj instanceof IComponent && ((IComponent)pObj).getParent() instanceof IWorkScreen)
			{
				// The component placed directly on the work screen is named e.g. "panelMain" and
				// is not numbered.
				name += "Main";
			}
			else if (pObj instanceof ILabel && !StringUtil.isEmpty(((ILabel)pObj).getText()))
			{
				name = StringUtil.convertToMethodName(name, ((ILabel)pObj).getText());
			}
			else
			{
				// A bare class name always gets a number, e.g. "UIButton" becomes "button1" and
				// never plain "button".
				forceNumber = true;
			}
		}

		//is 'UIButtonPanel' & co
		if (name.startsWith("UI"))
		{
			nameBase = StringUtil.formatMemberName(name.substring(2));
		}
		else
		{
			nameBase = StringUtil.formatMemberName(name);
		}

		nameBase = StringUtil.convertToName(nameBase);
		name = nameBase;

		Object fieldObj = pSource.getFieldValue(name);

		// A field holding pObj itself is no clash; numbering starts only for another object or a
		// forced number.
		if (forceNumber || (fieldObj != null && fieldObj != pObj))
		{
			//field exists => increase number
			valid = false;

			// Trailing digits are stripped before numbering, so a clash on "edit2" tries "edit1",
			// "edit2", … instead of "edit21", "edit22".
			int nameBaseLength = nameBase.length();
			while (nameBaseLength > 0)
			{
				if (Character.isDigit(nameBase.charAt(nameBaseLength - 1)))
				{
					nameBaseLength--;
				}
				else
				{
					break;
				}
			}
			nameBase = nameBase.substring(0, nameBaseLength);

			while (!valid)
			{
				name = nameBase + (num++);
				fieldObj = pSource.getFieldValue(name);
				// A field that already holds this same object counts as free, so renaming an
				// existing component can keep its current name.
				valid = fieldObj == null || fieldObj == pObj;
			}
		}
		return name;
	}
	
	/**
	 * Returns a nice label for the given object.
	 * 
	 * @param pObj
	 *            Object to get label for.
	 * @return the label.
	 */
	public String getDisplayLabelForObject(Object pObj)
	{
		String label = null;
		try
		{
			if (pObj instanceof ILabel)
			{
				String str = ((ILabel)pObj).getText();
				// 6 and 7 are the lengths of "<html>" and "</html>".
				if (str.startsWith("<html>"))
				{
					str = str.substring(6);
				}
				if (str.endsWith("</html>"))
				{
					str = str.substring(0, str.length() - 7);
				}
				// Texts over 30 chars keep the first 30, then "...", then the tail from max(33,
				// length - 6): a 40-char text keeps chars 34..39, a 35-char text only chars
				// 33..34.
				if (str.length() > 30)
				{
					str = str.substring(0, 30).trim()
								+ "..." + str.substring(Math.min(str.length(), Math.max(33, str.length() - 6))).trim();
				}
				if (!StringUtil.isEmpty(str))
				{
					return str;
				}
			}

			if (pObj instanceof IDataBook)
			{
				IDataBook dbk = (IDataBook)pObj;

				label = dbk.getName();
				// Same-named data books are counted in getAllDataBooks order up to this one; the
				// first keeps the plain label, the second gets "(2)". A book missing from that
				// list counts every same-named book.
				int num = 1;
				IDataBook[] allDAtaBooks = getAllDataBooks();
				for (int i = 0; i < allDAtaBooks.length; i++)
				{
					if (allDAtaBooks[i] != pObj)
					{
						if (label.equals(allDAtaBooks[i].getName()))
						{
							num++;
						}
					}
					else
					{
						break;
					}
				}

				label = label.replace(".subStorages.", " - ");
				label = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(label));
				if (num > 1)
				{
					label += "(" + num + ")";
				}
				return label;
			}
			else if (pObj instanceof IEditorControl && !(pObj instanceof IValidator))
			{
				IEditorControl editor = (IEditorControl)pObj;

				label = getDisplayLabelForObject(editor.getDataRow()); 

				if (editor.getColumnName() == null)
				{
					// Without a column only a FilterEditor gets a label, e.g. "Customer.*"; other
					// editors yield null.
					if (pObj instanceof FilterEditor)
					{
						return label + ".*";
					}
					return null;
				}
				else
				{
					try
					{
						return label + "." + editor.getDataRow().getRowDefinition().getColumnDefinition(editor.getColumnName()).getLabel();
					}
					catch (ModelException e1)
					{
						// If the column definition cannot be read, the raw column name stands in
						// for its label.
						return label + "." + editor.getColumnName();
					}
				}
			}
			else if (pObj instanceof ITableControl)
			{
				return getDisplayLabelForObject(((ITable)pObj).getDataBook());
			}
			else if (pObj instanceof ITreeControl)
			{
				IDataBook[] dbs = ((ITreeControl)pObj).getDataBooks();
				if (dbs != null && dbs.length > 0)
				{
					label = getDisplayLabelForObject(dbs[0]);
					for (int i = 1; i < dbs.length; i++)
					{
						label += '|'+ getDisplayLabelForObject(dbs[i]);
					}
				}
				return label;
			}
			else if (pObj instanceof ILayout)
			{
				// A layout is labelled by the name of the field whose container uses it; with no
				// match the null label is returned.
				SimpleJavaSource source = getWorkScreenInstances();
				String[] fieldNames = source.getFieldNames();
				for (String name : fieldNames)
				{
					Object fieldValue = source.getFieldValue(name);
					if (fieldValue instanceof IContainer && ((IContainer)fieldValue).getLayout() == pObj )
					{
						return name;
					}
				}
			}
			else
			{
				return label;
			}
		}
		catch (Exception e)
		{
			//no dispLabel e.g. chart.setDataBook(null)
		}
		return label;
	}
	
	/**
	 * Returns a nice full label for the given field name.
	 * 
	 * @param pFieldName The field name
	 * @return the nice label
	 */
	public String getFullDisplayLabelForField(String pFieldName) throws ModelException
	{
		Object pObj = getWorkScreenInstances().getFieldValue(pFieldName);
		
		if (pObj == null)
		{
			// Unknown field names are rejected rather than given an empty label.
			throw new IllegalArgumentException("Field " + pFieldName + " does not exist!");
		}
		
		String label = pObj.getClass().getSimpleName();

		if (label.startsWith("UI"))
		{
			label = label.substring(2);
		}

		label = StringUtil.convertMethodNameToText(label);
		String lbl = getDisplayLabelForObject(pObj);
		
		if (lbl == null)
		{
			// Objects without a display label fall back to their field name.
			lbl = pFieldName;
		}
		try
		{
			// FilterEditor is checked before IEditor so it reads "Search" and not "Editor";
			// validators keep their class-derived text.
			if (pObj instanceof FilterEditor)
			{
				label = "Search";
			}
			else if (pObj instanceof IEditor)
			{
				if (pObj instanceof LabelControl)
				{
					label = "Label Control";
				}
				else if (pObj instanceof RowCounter)
				{
					label = "Record Counter";
				}
				else if (!(pObj instanceof IValidator))
				{
					label = "Editor";
				}
			}
			else if (pObj instanceof ITable)
			{
				label = "TableView";
			}
			else if (pObj instanceof IGroupPanel)
			{
				label = "Group Panel";
			}
			else if (pObj instanceof ITabsetPanel)
			{
				if (pObj instanceof MorphPanel)
				{
					label = "Editing Panel";
				}
				else
				{
					label = "Tabset";
				}
			}
			else if (pObj instanceof ISplitPanel)
			{
				label = "Split";
			}
			else if (pObj instanceof IDataBook)
			{
				label = "Table"; 
			}
		}
		catch (Exception e1)
		{
		}
			
		// The type is translated alone first, then the whole bracketed text, e.g. "[Editor:
		// Customer.Name]".
		label = "[" + translate(label) + ": " + lbl + "]";

		return wizardManager.getVisionX().translate(label);
	}
	
	/**
	 * Merges a components properties into a source.
	 * 
	 * @param pObject Component to eval properties.
	 * @param pSource Java source to update.
	 * @throws ModelException If an error occurs.
	 */
	public void mergeProperties(Object pObject, SimpleJavaSource pSource) throws ModelException
	{
		updateDesignSource(pObject, pSource, null);
	}
	
	/**
	 * Removes all whitespaces in the statement besides the whitespaces in quotes.
	 * 
	 * @param pStatement The statement
	 * @return the formatted statement
	 */
	public static String removeWhiteSpaceInStatement(String pStatement)
	{
		if (pStatement == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder(pStatement.length());
		// Boundaries come in start/end pairs; text between pairs loses its whitespace, quoted
		// parts are copied unchanged, so a = "x y" ; becomes a="x y";.
		int[] bndry = StringUtil.getQuotedBoundaries(pStatement);
		int offset = 0;
		
		for (int i = 0; i < bndry.length; i+=2)
		{
			sb.append(StringUtil.removeWhitespaces(pStatement.substring(offset, bndry[i])));
			sb.append(pStatement.substring(bndry[i], bndry[i + 1]));
			offset = bndry[i + 1];
		}
		
		sb.append(StringUtil.removeWhitespaces(pStatement.substring(offset)));
		
		return sb.toString();
	}
}
