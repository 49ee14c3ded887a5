/*
 * Turns parsed component and data-book statements into field-property rows of a JavaSource, and
 * decides where new property statements are placed. parse classifies a call by its method name and
 * argument count and hands it to applyFieldProperty. applyFieldProperty links fields through
 * PARENT_METHOD and PARENT_NAME, numbers added children by SORT, and records the property.
 * locateInsert picks an anchor row and marks it RELATIVE 0 (before) or 1 (after); the anchor comes
 * from the field's own properties, its events, rows of related fields, or the field's declaration.
 * afterInsert and afterUpdate move a master data book's set and open statements when its open
 * statement comes after a detail's masterReference statement in the same block. Most methods read
 * and move the selected rows of the shared fields and field-properties books.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.persist.ast.JavaSource;
import com.obnodor.visionx.persist.ast.WorkScreenSource;

import java.math.BigDecimal;
import java.util.List;

import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IContainer;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Has no instance state; every method works on the books reached through the JavaSource argument.
 */
public class StandardFieldPropertyAdapter implements IFieldPropertyAdapter
{
	/**
	 * Written together with setValues, so values must come in the same order: method first, then
	 * field name.
	 */
	private static final String[] parentColumnNames = new String[] {"PARENT_METHOD", "PARENT_NAME"};

	/**
	 * Constructor
	 */
	public StandardFieldPropertyAdapter()
	{
	}
	
	@Override
	public boolean parse(ExpressionStatement n, String method, String name, String property, List<Expression> list, JavaSource source) throws Exception
	{
		// A null list counts as zero arguments, so it can only match the zero-argument open
		// branch.
		int size = 0;
				
		if (list != null)
		{
			size = list.size();
		}
		
		String propertyName = null;
		String constraints = null;
		
		// Checked first, so a one-argument setLayout or setDataSource goes here rather than into
		// the general setter branch. The first argument's text names the linked field, and an
		// optional second argument is kept as constraints; e.g. add(panel, cons) stores panel with
		// constraints cons.
		if (size >= 1 && size <= 2 && isFieldAddingMethod(property))
		{
			propertyName = list.get(0).toString();
			
			if (size > 1)
			{
				constraints = list.get(1).toString();
			}
			applyFieldProperty(method, name, property, propertyName, constraints, n, property, source);
			return true;
			
		}
		else if (size == 1 && 
				 (property.startsWith("set") || property.startsWith("getRowDefinition().getColumnDefinition(\"") || 
				  property.startsWith("getRowDefinition().getColumnView(") || property.startsWith("getRowDefinition().addColumnDefinition")))
		{

			// One-argument setters and row-definition call chains; constraints is still null here,
			// so no second value is recorded unless one is set below.
			String propertyName1 = null;
			String propertyName2 = null;
			String propertyValue1 = null;
			propertyValue1 = list.get(0).toString();

			// Split panel setters are stored as "add" calls; propertyName2 holds the
			// constraint text that is passed on with them.
			if (property.equals("setFirstComponent"))
			{
				propertyName1 = "add";
				propertyName2 = "UISplitPanel.FIRST_COMPONENT";
				applyFieldProperty(method, name, propertyName1, propertyValue1, propertyName2, n, propertyName1, source);
				return true;
			}
			else if (property.equals("setSecondComponent"))
			{
				propertyName1 = "add";
				propertyName2 = "UISplitPanel.SECOND_COMPONENT";
				applyFieldProperty(method, name, propertyName1, propertyValue1, propertyName2, n, propertyName1, source);
				return true;
			}
			else
			{
				// Other setters keep their full name here; applyFieldProperty strips the set
				// prefix before storing.
				applyFieldProperty(method, name, property, propertyValue1, constraints, n, property, source);
				return true;
			}
		}
		else if (size == 0 && property.startsWith("open"))
		{
			// Zero-argument open calls are stored without values, which gives locateInsert its
			// open row to position data-book properties around.
			propertyName = property;			
			applyFieldProperty(method, name, propertyName, null, null, n, property, source);
			return true;
		}
		else if (size == 4 && (property.equals("setMargins") || property.equals("setBounds")))
		{
			// The four arguments are folded into one constructor expression; e.g. setBounds(0, 0,
			// 100, 20) is stored as the value new UIRectangle(0, 0, 100, 20).
			StringBuilder sbValue = null;
			if (property.equals("setMargins"))
			{
				sbValue = new StringBuilder("new UIInsets(");
			}
			else if (property.equals("setBounds"))
			{
				sbValue = new StringBuilder("new UIRectangle(");
			}			
			sbValue.append(list.get(0).toString());
			sbValue.append(", ");			
			sbValue.append(list.get(1).toString());
			sbValue.append(", ");			
			sbValue.append(list.get(2).toString());
			sbValue.append(", ");			
			sbValue.append(list.get(3).toString());
			sbValue.append(")");			
			applyFieldProperty(method, name, property, sbValue.toString(), null, n, property, source);			
			return true;
		}			
		else if (size == 2) 
		{
			// The stored name drops the set prefix, so setPreferredSize becomes PreferredSize,
			// while the parsedProperty argument below keeps the full call name.
			propertyName = property;
			if (property.startsWith("set"))
			{
				propertyName = property.substring(3);
			}

			if (property.equals("setPreferredSize") || property.equals("setMaximumSize") || property.equals("setMinimumSize"))
			{
				StringBuilder sbValue = new StringBuilder("new UIDimension(");
				
				sbValue.append(list.get(0).toString());
				sbValue.append(", ");			
				sbValue.append(list.get(1).toString());
				sbValue.append(")");			
				
				applyFieldProperty(method, name, propertyName, sbValue.toString(), null, n, property, source);
				
				return true;
			}
			else if (property.equals("setLocation"))
			{
				StringBuilder sbValue = new StringBuilder("new UIPoint(");
				
				sbValue.append(list.get(0).toString());
				sbValue.append(", ");			
				sbValue.append(list.get(1).toString());
				sbValue.append(")");			
				
				applyFieldProperty(method, name, propertyName, sbValue.toString(), null, n, property, source);
				
				return true;
			}
			else if (property.equals("setColumnView") || property.equals("putObject")  || property.equals("setLabelText") 
					|| property.equals("setLabelToolTipText") || property.equals("setIconAt"))
			{
				// Both argument texts are kept as separate values; e.g. setLabelText(col, text)
				// stores col and text.
				applyFieldProperty(method, name, property, list.get(0).toString(), list.get(1).toString(), n, property, source); 
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a copy of the anchor row for a new property of the field selected in the fields
	 * book, with RELATIVE 0 meaning before and 1 after. The order of preference is the field's own
	 * properties, then its events, then rows of other fields, then its declaration. The result can
	 * be null when nothing fits and the field has no usable declaration node.
	 */
	@Override
	public DataRow locateInsert(DataRow rowFieldProperty, JavaSource source) throws Exception
	{
		long startTime = System.currentTimeMillis();
		String fieldName = (String)rowFieldProperty.getValue("NAME");
		String property = (String)rowFieldProperty.getValue("PROPERTY_NAME");
		String parsedProperty = (String)rowFieldProperty.getValue("PARSED_PROPERTY");
		DataRow ret = null;
		// Values are read from the selected row, and the field-properties and events books are
		// treated as holding that field's rows.
		MemDataBook bFields = source.getFields();		
		String type = (String)bFields.getValue("FIELD_TYPE");		
		String classType = (String )bFields.getValue("TYPE");
		String parentName = (String)bFields.getValue("PARENT_NAME");
		String parentMethod = (String)bFields.getValue("PARENT_METHOD");
		MemDataBook bFieldProperties = source.getFieldProperties();
		MemDataBook bEvents = source.getEvents();
		if (bFieldProperties.getRowCount() > 0)
		{
			// After this row
			ret = copyResult(bFieldProperties.getDataRow(bFieldProperties.getRowCount() - 1), 1);
			
			// For data books, properties starting with set or create go before the open row and
			// all others after it; when there are several open rows, the last one decides.
			if (type.equals("DATASOURCE") || type.equals("DATA"))
			{
				for (int i = 0, cnt = bFieldProperties.getRowCount(); i < cnt; i++)
				{
					IChangeableDataRow rowEvent = bFieldProperties.getDataRow(i);
					if ("open".equals(rowEvent.getValueAsString("PROPERTY_NAME")))
					{
						if (parsedProperty.startsWith("set") || parsedProperty.startsWith("create"))
						{
							ret = copyResult(rowEvent, 0);
						}
						else
						{
							ret = copyResult(rowEvent, 1);
						}
					}
				}
			}
			else if (type.equals("UI"))
			{
				if (property.equals("add"))
				{
					int rowCount = bFieldProperties.getRowCount();
					int pos = rowCount - 1;
					// SORT comes from applyFieldProperty's numbering of added children. A null
					// value, -1, or a value above rowCount keeps the default position, which ends
					// up after the last row.
					BigDecimal sort = (BigDecimal)rowFieldProperty.getValue("SORT");
					if (sort != null && sort.intValue() != -1 && sort.intValue() <= rowCount)
					{
						pos = sort.intValue();
					}
					// Finds the first add row and steps back one. If there is none, i ends at
					// rowCount and the clamp below puts the insert after the last row.
					int i = 0;
					while (i < rowCount)
					{
						if ("add".equals((bFieldProperties.getDataRow(i)).getValueAsString("PROPERTY_NAME")))
						{
							i--;
							break;
						}
						i++;
					}
					// Example: rows setA, setB, add x, add y with SORT 1. The first add is at 2,
					// so i is 1, plus 1 gives 2, and the new add goes after add x. With SORT 0 it
					// goes after setB, ahead of every add.
					i = i + pos;
					if (i >= rowCount)
					{
						i = rowCount - 1;
					}
					// Reached for example with SORT 0 when row 0 itself is an add; the insert then
					// goes before row 0.
					if (i < 0)
					{
						ret = copyResult(bFieldProperties.getDataRow(0), 0);
					}
					else
					{
						ret = copyResult(bFieldProperties.getDataRow(i), 1);
					}
				}
				else
				{
					// Other UI properties go before the first add row, so they land ahead of every
					// add call; without an add row, the default of after the last row stays.
					int rowCount = bFieldProperties.getRowCount();
					int i = 0;					
					while (i < rowCount)
					{
						IChangeableDataRow rowProperty = bFieldProperties.getDataRow(i);
						if ("add".equals(rowProperty.getValueAsString("PROPERTY_NAME")))
						{
							ret = copyResult(rowProperty, 0);
							break;
						}
						i++;
					}
				}			
			}
		}
		else if (bEvents.getRowCount() > 0)
		{
			 // With events but no own properties, the property goes before the first event.
			 ret = copyResult(bEvents.getDataRow(0), 0);				
		}
		else
		{
			// The field has neither properties nor events yet, so the anchor is taken from rows
			// belonging to all fields.
			MemDataBook bAllFieldProperties = source.getAllFieldProperties();
			MemDataBook bAllEvents = source.getAllEvents(); 
			if (type.equals("DATASOURCE"))
			{
				// A later DATASOURCE-typed row replaces any earlier choice and is used as after; a
				// DATA-typed row is used only while nothing has been found yet, and as before.
				int rowCount = bAllFieldProperties.getRowCount();
				int i = 0;
				while (i < rowCount)
				{
					IChangeableDataRow row1 = bAllFieldProperties.getDataRow(i);
					String name = row1.getValueAsString("NAME");
					int index = source.getFieldIndex(row1.getValueAsString("METHOD"), name, null);
					// The index is used without a -1 check, so every row here must belong to an
					// existing field.
					String usePropertyTypeType = bFields.getDataRow(index).getValueAsString("FIELD_TYPE");
					if (usePropertyTypeType.equals("DATASOURCE") || (usePropertyTypeType.equals("DATA") && (ret == null)))
					{
						if (usePropertyTypeType.equals("DATASOURCE"))
						{
							//Set open after DataSource property
							ret = copyResult(row1, 1);
						}
						else if (usePropertyTypeType.equals("DATA"))
						{
							ret = copyResult(row1, 0);
						}
					}
					i++;
				}
			}
			else if (type.equals("DATA") || type.equals("UI"))
			{
				Class< ? >  classTypeClass = source.getClass(classType);
				// Only resolvable types that are neither containers nor data rows use the
				// type-matching search; all others go to the hierarchy search below.
				if (classTypeClass != null && !IContainer.class.isAssignableFrom(classTypeClass) && !IDataRow.class.isAssignableFrom(classTypeClass))
				{
					// An event anchor is preferred. The property anchor is used when no event
					// matches, and for UI the first property row of any UI field is the last
					// resort, placed before it.
					ret = findMatchingRow(bAllEvents, type, classType, bFields, source);
					DataRow retFieldProperty = findMatchingRow(bAllFieldProperties, type, classType, bFields, source);
					if (ret == null)
					{
						ret = retFieldProperty;
						if (ret == null && type.equals("UI"))
						{
							int rowCount = bAllFieldProperties.getRowCount();
							for (int i = 0; i < rowCount && ret == null; i++)
							{
								IChangeableDataRow row1 = bAllFieldProperties.getDataRow(i);
								String name = row1.getValueAsString("NAME");
								int index = source.getFieldIndex(row1.getValueAsString("METHOD"), name, null);
								if (bFields.getDataRow(index).getValueAsString("FIELD_TYPE").equals("UI"))
								{
									ret = copyResult(row1, 0);
								}
							}
						}
					}
					else if (retFieldProperty != null && ret.getValue("EVENT_METHOD").equals(retFieldProperty.getValue("PROPERTY_METHOD")))
					{
						// Both anchors lie in the same method, so whichever statement comes later
						// in the enclosing block wins. The event statement's parent is cast to
						// Block.
						ASTNode retAstNode = (ASTNode)ret.getValue("ASTNODE");
						List list = ((Block)retAstNode.getParent()).statements();
						int retIndex = list.indexOf(retAstNode);
						if (list.indexOf(retFieldProperty.getValue("ASTNODE")) > retIndex)
						{
							// Replace!
							ret = retFieldProperty;
						}
					}
				}
				// containers, data rows and unknown types
				else
				{
					IDataPage allChainData = null;
					// Candidates are the fields under the same parent, or, without a parent, the
					// page the fields book returns for a null master row.
					if (parentName != null)
					{
						allChainData = source.getHierarchyFields(parentName, parentMethod);
					}
					else
					{
						allChainData = bFields.getDataPage((IDataRow)null); 
					}
					// The loop moves the fields-book selection to each candidate so the
					// field-properties book shows that field's rows. The original selection is
					// restored below, because the declaration lookup after this branch reads the
					// selected field.
					int selectedRow = bFields.getSelectedRow();
					int i = allChainData.getRowCount() - 1;
					String fName;
					String fMethod;
					while (i >= 0 && ret == null)
					{
						IChangeableDataRow row = allChainData.getDataRow(i);
						fMethod = (String)row.getValue("METHOD");
						fName = (String)row.getValue("NAME");						
						int index = source.getFieldIndex(fMethod, fName, parentName);
						bFields.setSelectedRow(index);
						String usePropertyTypeType2 = bFields.getValueAsString("FIELD_TYPE");
						if (bFieldProperties.getRowCount() > 0)
						{
							// Walking from the last candidate, the first field of the same
							// FIELD_TYPE that already has properties gives the anchor, after its
							// last property. Under a parent, the field itself is skipped.
							if (type.equals(usePropertyTypeType2) && (parentName == null || (fieldName.equals(fName) != true && parentName != null)))
							{
								ret = copyResult(bFieldProperties.getDataRow(bFieldProperties.getRowCount() - 1), 1);
							}
						}
						i--;
					}
					// Failing that, the property goes before the parent's first property.
					if (parentName != null && ret == null)
					{
						int index = source.getFieldIndex(parentMethod, parentName, null);
						bFields.setSelectedRow(index);
						if (bFieldProperties.getRowCount() > 0)
						{
							ret = copyResult(bFieldProperties.getDataRow(0), 0);
						}					
					}
					bFields.setSelectedRow(selectedRow);
				}
			}
			ASTNode retAstNode = null;
			int retIndex = -1;
			// The declaration is the statement that holds the initializer assignment, or a local
			// variable declaration. A field with neither keeps the anchor found so far.
			ASTNode fieldAstNode = (ASTNode)bFields.getValue("ASTNODE_INITIALIZER");
			if (fieldAstNode == null)
			{
				ASTNode fieldNode = (ASTNode)bFields.getValue("ASTNODE");
				if (fieldNode instanceof VariableDeclarationStatement)
				{
					fieldAstNode = fieldNode;
				}
			}
			else
			{
				fieldAstNode = fieldAstNode.getParent();
			}
			if (fieldAstNode != null)
			{	
				if (ret != null)
				{
					retAstNode = (ASTNode)ret.getValue("ASTNODE");
					List list = ((Block)retAstNode.getParent()).statements();
					retIndex = list.indexOf(retAstNode);
				}
				// If the declaration's position in its block is after the anchor's, or there is no
				// anchor, the property goes right after the declaration. The fields row is copied
				// and its ASTNODE replaced by the declaration statement.
				if (((Block)fieldAstNode.getParent()).statements().indexOf(fieldAstNode) > retIndex || retIndex == -1)
				{
					ret = copyResult(bFields, 1);
					ret.setValue("ASTNODE", fieldAstNode);
				}
			}			
		}
		source.getLogger().debug("Locate Insert field property time=", (System.currentTimeMillis() - startTime));
		return ret;
	}
	
	@Override
	public void beforeInsert(DataRow rowLocateResult, DataRow rowFieldProperty, ExpressionStatement expr, JavaSource source)  throws Exception
	{
	}
	
	/**
	 * Acts only on rows that have a PROPERTY_NAME column whose value starts with masterReference.
	 * If the master book's open statement comes later in the same block than this statement, the
	 * master's set and open properties are deleted and re-inserted. The same check then repeats
	 * for the master's own masterReference, walking up a chain of masters. The locate-result
	 * argument is not read.
	 */
	@Override
	public void afterInsert(DataRow row, DataRow rowLocateResult, JavaSource source) throws Exception
	{
		MemDataBook bFields = source.getFields();
		if (row.getRowDefinition().getColumnDefinitionIndex("PROPERTY_NAME") >= 0)
		{
			String property = (String)row.getValue("PROPERTY_NAME");
			if (property.startsWith("masterReference"))
			{
				String fieldName = (String)row.getValue("NAME");
				String fMethod = (String)row.getValue("METHOD");			
				MemDataBook bFieldProperties = source.getFieldProperties();
				bFieldProperties.setSelectedRow(source.getFieldPropertyIndex(fMethod, fieldName, property, null, null));
				copyResult(bFieldProperties.getDataRow(0), 0);
				ASTNode retAstNode = (ASTNode)bFieldProperties.getValue("ASTNODE");
				List list = ((Block)retAstNode.getParent()).statements();
				int retIndex = list.indexOf(retAstNode);
				// Resolves the master book's name from the value of the masterReference property;
				// see getMasterDataBook.
				String masterFieldName = getMasterDataBook(fMethod, (String)bFieldProperties.getValue("PROPERTY_VALUE1"), (ExpressionStatement)retAstNode, source);				
				String masterFMethod = null;
				if (masterFieldName != null)
				{
					masterFMethod = findFieldMethod(fMethod, masterFieldName, source);
				}
				// Find master field!
				bFieldProperties.setSelectedRow(source.getFieldPropertyIndex(masterFMethod, masterFieldName, "open", null, null));
				ASTNode retFieldPropertyAstStmt = (ASTNode)bFieldProperties.getValue("ASTNODE");				
				// indexOf gives -1 when the master's open statement is not in this block, and then
				// nothing is moved.
				int retFIndex = list.indexOf(retFieldPropertyAstStmt);
				// The name check stops a book that references itself from being moved into itself.
				if (fieldName.equals(masterFieldName) != true && retFIndex > retIndex)
				{
					// move FieldProperty into MasterDataBook
					bFields.setSelectedRow(source.getFieldIndex(masterFMethod, masterFieldName, null));
					// The rows are copied first, so they are still at hand after deleteProperties
					// runs.
					MemDataBook memProperty = copyPropertyBook(source);
					StandardFieldAdapter.deleteProperties(memProperty, (WorkScreenSource)source);
					int cnt = memProperty.getRowCount();
					for (int i = 0; i < cnt; i++)
					{
						memProperty.setSelectedRow(i);
						String fieldNameNew = (String)memProperty.getValue("NAME");
						String methodNew = (String)memProperty.getValue("PARSED_PROPERTY");
						String property1 = (String)memProperty.getValue("PROPERTY_VALUE1");
						String property2 = (String)memProperty.getValue("PROPERTY_VALUE2");
						// Each copied row is rebuilt as a statement from its name, parsed call
						// name and two values. It is then inserted with RELATIVE 0 against row 0
						// of the field-properties book, after this detail's masterReference entry
						// is reselected.
						ExpressionStatement expr = source.newExpressionStatement(fieldNameNew, methodNew, property1, property2);
						bFieldProperties.setSelectedRow(source.getFieldPropertyIndex(fMethod, fieldName, property, null, null));
						source.insertFieldProperty(memProperty, copyResult(bFieldProperties.getDataRow(0), 0), expr);
					}
					// If the master has a masterReference of its own, the book itself is passed as
					// the row, standing for its selected row, so the check runs one level up.
					int index = source.getFieldPropertyIndex(masterFMethod, masterFieldName, "masterReference", null, null);
					if (index >= 0)
					{
						bFieldProperties.setSelectedRow(index);
						// simulate update
						afterInsert(bFieldProperties, null, source);
					}
				}
			}
		}
	}
	
	@Override
	public void beforeUpdate(DataRow rowOld, DataRow rowNew, ExpressionStatement exprOld, ExpressionStatement exprNew, JavaSource source) throws Exception
	{		
	}
	
	@Override
	public void afterUpdate(DataRow rowOld, DataRow rowNew, JavaSource source) throws Exception
	{
		// Reuses the insert handling for the new row; afterInsert never reads its locate-result
		// argument, so the copy only fills the parameter.
		afterInsert(rowNew, copyResult(rowNew, 0), source);
	}
	
	@Override
	public void beforeDelete(DataRow row, ExpressionStatement expr, JavaSource source) throws Exception
	{
	}
	
	@Override
	public void afterDelete(DataRow row, JavaSource source) throws Exception
	{
	}

	@Override
	public boolean isInResult(String property)
	{
		// Excludes open and add-style calls: exactly add, or add followed by an uppercase letter
		// such as addColumnDefinition. A name like address stays in the result.
		if (property.equals("open") || (property.startsWith("add") && (property.length() <= 3 || Character.isUpperCase(property.charAt(3)) == true)))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * These five calls link the calling field with another field named by the first argument;
	 * parse tests them before its other branches.
	 */
	private boolean isFieldAddingMethod(String propertyName)
	{		
		boolean doAdd = false;

		if (propertyName.equals("add") || propertyName.equals("addColumnDefinition") || propertyName.equals("setLayout") 
				|| propertyName.equals("setDataSource") || propertyName.equals("setMasterReference"))
		{
			doAdd = true;
		}
		
		return doAdd;
	}
	
	/**
	 * Copies the given row into a new row with the extended row definition
	 * and sets the <code>RELATIVE</code> column.
	 * @param row Row for result
	 * @param relative <code>RELATIVE</code> tells about sort order. 0 -> before, 1 -> after
	 * @return the copied row
	 */
	protected DataRow copyResult(IDataRow row, int relative) throws ModelException
	{
		DataRow ret = new DataRow(StandardFieldAdapter.getExtendedRowDefinition(row.getRowDefinition()));
		ret.setValues(null, row.getValues(null));
		ret.setValue("RELATIVE", new BigDecimal(relative));		
		return ret;
	}
	
	/**
	 * Looks up masterFieldName starting from the given method and returns the METHOD column of the
	 * field found. The index is not checked for -1, so the field must exist.
	 */
	private String findFieldMethod(String bFieldsMethod, String masterFieldName, JavaSource source) throws Exception
	{
		int index = source.getFieldIndex(bFieldsMethod, masterFieldName, null);
		return source.getFields().getDataRow(index).getValueAsString("METHOD");
	}
	
	/**
	 * propertyName carries the first value's text and constraints the second. The calling field
	 * (method, name) is found or created as a pseudo field, linked fields get their parent
	 * columns, and the property is then recorded for the calling field.
	 */
	private void applyFieldProperty(String method, String name, String property, String propertyName, String constraints, ExpressionStatement n, String parsedProperty, JavaSource source) throws Exception
	{
		MemDataBook bFields = source.getFields();
		String methodNew = null;
		int row = -1;
		int index = source.getFieldIndex(method, name, null);
		if (index == -1)
		{
			index = StandardFieldAdapter.addPseudoField(source, method, name, n);
		}
		if (isFieldAddingMethod(property))
		{
			// For addColumnDefinition the argument is not looked up, so row stays -1 and a new
			// field row is always added below.
			if (!"addColumnDefinition".equals(property))
			{
				row = source.getFieldIndex(method, propertyName, null);
			}
			if (property.startsWith("setMasterReference"))
			{
				// The field named by the argument gets the master data book as its parent, but
				// only when that field already exists.
				String masterFieldName = getMasterDataBook(method, propertyName, n, source);
				if (masterFieldName != null)
				{
					String masterFMethod = findFieldMethod(method, masterFieldName, source);
					if (row >= 0)
					{					
						bFields.setSelectedRow(row);
						bFields.setValues(parentColumnNames, new Object[]{masterFMethod, masterFieldName});
					}
				}
			}
			else if (property.startsWith("setDataSource"))
			{
				// The direction is reversed here: the calling field becomes the child of the data
				// source named by the argument, which is created as a pseudo field when unknown.
				if (row == -1)
				{
					row = StandardFieldAdapter.addPseudoField(source, method, propertyName, null);
				}
				String parentMethod = source.getFields().getDataRow(row).getValueAsString("METHOD");
				bFields.setSelectedRow(index);
				bFields.setValues(parentColumnNames, new Object[]{parentMethod, propertyName});
			}
			else
			{
				// A child that is not yet a field is created, except for setLayout, which never
				// creates one.
				if (row < 0 && property.startsWith("setLayout") != true)
				{
					row = source.addField(method, propertyName, null, null, null, -1, null, null);				
				}
				if (row >= 0)
				{	
					// The linked field becomes a child of the calling field, stored with the
					// calling field's declaring method.
					String parentMethod = source.getFields().getDataRow(index).getValueAsString("METHOD");				
					bFields.setSelectedRow(row);
					bFields.setValues(parentColumnNames, new Object[]{parentMethod, name});
					if (constraints != null)
					{
						// Set constraints, too.
						if (bFields.getSelectedRow() != -1)
						{
							bFields.setValue("CONSTRAINTS", constraints);
						}
						else
						{
							throw new Exception("Field " + propertyName +" doesn't exist! - wrong Java Source!");
						}
					}
				}
			}
		}
		// The stored property drops the set prefix, while parsedProperty keeps the call name.
		if (property.startsWith("set"))
		{
			property = property.substring(3);
		}
		// Reselects the calling field, because the branches above moved the selection and the
		// property is recorded for the current selection.
		bFields.setSelectedRow(index);
		source.addFieldPropertyWithOutSelectField(method, name, property, propertyName, constraints, n, parsedProperty);
		// Add-style names, including the add made from setFirstComponent and addColumnDefinition,
		// raise the calling field's SORT_COUNT and store the new count as the child's SORT. For
		// example, SORT_COUNT 2 becomes 3 and the child gets SORT 3. SORT_COUNT must not be null
		// here.
		if (property.startsWith("add") && (property.length() <= 3 || Character.isUpperCase(property.charAt(3))))
		{
			bFields.setSelectedRow(index);
			BigDecimal sortCount =  ((BigDecimal)bFields.getValue("SORT_COUNT")).add(new BigDecimal(1));
			bFields.setValue("SORT_COUNT", sortCount);
			if (row == -1)
			{
				// When no linked row was found earlier, it is looked up again by the first value's
				// name.
				row = source.getFieldIndex(method, propertyName, null);
			}
			bFields.setSelectedRow(row);
			bFields.setValue("SORT", sortCount);
		}
	}

	/**
	 * Returns the master book name for the field bookName. If the field has properties, it is the
	 * value of its referencedDataBook property. Otherwise it is the second argument of a
	 * three-argument creation expression, when that argument is a plain name; e.g. new X(a,
	 * masterBook, b) gives masterBook. Leaves the fields book on bookName's row.
	 */
	public String getMasterDataBook(String method, String bookName, ExpressionStatement expr, JavaSource source)  throws Exception
	{
		MemDataBook bFields = source.getFields();				
		MemDataBook bFieldProperties = source.getFieldProperties();
		bFields.setSelectedRow(source.getFieldIndex(method, bookName, null));
		String ret = null;
		// If the field has properties but none named referencedDataBook, the result is null.
		if (bFieldProperties.getRowCount() > 0)
		{
			int cnt = bFieldProperties.getRowCount(); 
			for (int i = 0; i < cnt; i++)
			{
				IChangeableDataRow rowProperties = bFieldProperties.getDataRow(i);
				if ("referencedDataBook".equals(rowProperties.getValue("PROPERTY_NAME")))
				{
					return rowProperties.getValueAsString("PROPERTY_VALUE1"); 
				}
			}
		}
		else
		{
			ClassInstanceCreation cic = null;
			// First candidate: a single creation expression passed directly as the call's
			// argument.
			if (expr.getExpression() instanceof MethodInvocation)
			{
				List<Expression> list = ((MethodInvocation)expr.getExpression()).arguments();
				if (list != null && list.size() == 1)
				{
					if (list.get(0) instanceof ClassInstanceCreation)
					{
						cic = (ClassInstanceCreation)list.get(0);
					}
				}  
			}
			//Only in case we have other initialise than in ExpressionStatement.
			if (bFields.getSelectedRow() != -1)
			{
				// A known field's initializer replaces that candidate: the right side of an
				// assignment, or the initializer of a local declaration's first fragment.
				ASTNode retFieldPropertyAstStmt = (ASTNode)bFields.getValue("ASTNODE_INITIALIZER");
				if (retFieldPropertyAstStmt != null && retFieldPropertyAstStmt instanceof Assignment)
				{
					cic = (ClassInstanceCreation)((Assignment)retFieldPropertyAstStmt).getRightHandSide();
				}					
				else
				{
					retFieldPropertyAstStmt = (ASTNode)bFields.getValue("ASTNODE");
					List list = ((VariableDeclarationStatement)retFieldPropertyAstStmt).fragments();
					if (list != null)
					{
						VariableDeclarationFragment vdf = (VariableDeclarationFragment)list.get(0); 
						if (vdf != null && vdf.getInitializer() != null)
						{
							cic = (ClassInstanceCreation)vdf.getInitializer();
						}
					}				
				}
			}
			List list = cic.arguments();
			// Any other argument shape gives null.
			if (list != null && list.size() == 3)
			{					
				if (list.get(1) instanceof SimpleName)
				{
					SimpleName sn = (SimpleName)list.get(1);
					ret = sn.toString();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Scans from the last row to the first for rows whose field has the wanted FIELD_TYPE and a
	 * resolvable non-container TYPE. The last such row whose TYPE equals classType wins; otherwise
	 * it falls back to the last qualifying row of any type. Both are marked after, and null comes
	 * back when no row qualifies.
	 */
	private DataRow findMatchingRow(MemDataBook bAllRows, String type, String classType, MemDataBook bFields,
			JavaSource source) throws Exception
	{
		DataRow rowRet = null;
		DataRow retWrong = null;
		int i = bAllRows.getRowCount() - 1;
		while (i >= 0 && rowRet == null)
		{
			IChangeableDataRow row1 = bAllRows.getDataRow(i);
			String name = row1.getValueAsString("NAME");
			int index = source.getFieldIndex(row1.getValueAsString("METHOD"), name, null);
			IChangeableDataRow rowFields = bFields.getDataRow(index);
			String usePropertyTypeType = rowFields.getValueAsString("FIELD_TYPE");
			String usePropertyTypeTypeClass = rowFields.getValueAsString("TYPE");				
			if (type.equals(usePropertyTypeType) && usePropertyTypeTypeClass != null)
			{
				Class<?> usePropertyTypeTypeClassInst = source.getClass(usePropertyTypeTypeClass);					
				if (usePropertyTypeTypeClassInst != null && IContainer.class.isAssignableFrom(usePropertyTypeTypeClassInst) == false)
				{
					if (classType.equals(usePropertyTypeTypeClass))
					{
						rowRet = copyResult(row1, 1);
					}
					// Keeps the first qualifying row met from the end as the fallback.
					if (retWrong == null)
					{
						retWrong = copyResult(row1, 1);
					}
				}
			}
			i--;
		}
		
		if (rowRet == null)
		{
			rowRet = retWrong;
		}
		return rowRet;
	}
	
	/**
	 * Builds a separate book with the field-properties definition and name, holding copies of the
	 * rows whose PARSED_PROPERTY starts with set or open. It moves the field-properties book's
	 * selected row as a side effect.
	 */
	private MemDataBook copyPropertyBook(JavaSource source) throws Exception
	{
		MemDataBook memProperty = new MemDataBook();
		memProperty.setRowDefinition(source.getFieldProperties().getRowDefinition());
		memProperty.setName(source.getFieldProperties().getName());
		memProperty.open();
		String cols[] = source.getFieldProperties().getRowDefinition().getColumnNames();
		MemDataBook bFieldProperties = source.getFieldProperties();
		int cnt = bFieldProperties.getRowCount(); 
		for (int i = 0; i < cnt; i++)
		{
			bFieldProperties.setSelectedRow(i);
			if (bFieldProperties.getValueAsString("PARSED_PROPERTY").startsWith("set") ||
				bFieldProperties.getValueAsString("PARSED_PROPERTY").startsWith("open"))
			{
				memProperty.insert(false);
				memProperty.setValues(cols, bFieldProperties.getValues(cols));
			}
		}
		return memProperty;
	}
}
