/*
 * Turns field declarations and local variable declarations from a Java syntax tree into rows of
 * the source's field table. It also keeps related property and event rows in step when a field row
 * is inserted, updated or deleted. parse registers declarations, and the two locate methods pick
 * the row after which new code is placed. afterInsert adds the parent's add, addColumnDefinition
 * or layout property and an open call. The before/after update and delete hooks remove and rebuild
 * those rows without undo logging. The saved* fields carry snapshots from beforeUpdate to
 * afterUpdate, so the two must run as a pair on one instance. The selected row of the fields book
 * serves as a shared cursor throughout.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.ChangeableDataRow;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.persist.ast.FindFields;
import com.obnodor.visionx.persist.ast.JavaSource;
import com.obnodor.visionx.persist.ast.WorkScreenSource;
import com.obnodor.visionx.persist.ast.util.JavadocInfo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.persist.DataSourceException;
import jvx.rad.ui.ILayout;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class StandardFieldAdapter implements IFieldAdapter
{
  /**
   * Column name lists for DataRow.setValues; the value arrays passed with them must follow the
   * same order.
   */
  private static final String[] nameAndMethodColumns = new String[] {"NAME", "METHOD"};
  /**
   * Key of a field property plus SORT, used for the parent's add and addColumnDefinition rows.
   */
  private static final String[] sortPropertyColumns = new String[] {"PROPERTY_NAME", "PROPERTY_VALUE1", "PROPERTY_VALUE2", "NAME", "METHOD", "SORT"};
  /**
   * The five columns that identify a single field property row when it is deleted.
   */
  private static final String[] propertyKeyColumns = new String[] {"PROPERTY_NAME", "PROPERTY_VALUE1", "PROPERTY_VALUE2", "NAME", "METHOD"};
  private static final String[] simplePropertyColumns = new String[] {"PROPERTY_NAME", "PROPERTY_VALUE1", "NAME", "METHOD"};
  /**
   * Like sortPropertyColumns, but with PROPERTY_METHOD in place of PROPERTY_VALUE2, for updating
   * an existing add row in place.
   */
  private static final String[] methodPropertyColumns = new String[] {"PROPERTY_NAME", "PROPERTY_VALUE1", "PROPERTY_METHOD", "NAME", "METHOD", "SORT"};
  /**
   * Written onto a pseudo field so that it takes its parent's FIELD_TYPE and records the parent's
   * name and method.
   */
  private static final String[] pseudoFieldColumns = new String[] {"FIELD_TYPE", "PARENT_NAME", "PARENT_METHOD"};

  /**
   * Cache shared by all instances, keyed by the original row definition and filled lazily by
   * getExtendedRowDefinition.
   */
  private static HashMap<IRowDefinition, IRowDefinition> extendedRowDefinitions = new HashMap<IRowDefinition, IRowDefinition>();

  /**
   * Snapshot of the field's properties, taken by beforeUpdate on a rename or parent change,
   * replayed by afterUpdate and then cleared.
   */
  private MemDataBook savedFieldProperties;
  private MemDataBook savedEvents;
  /**
   * SORT of the field at the moment beforeUpdate removed its add property. afterUpdate uses it in
   * place of the field's current SORT unless the old row carries its own SORT.
   */
  private BigDecimal savedSort;

  /**
   * Returns true once a declaration has been registered and false for any other node kind. Only
   * the first fragment counts, so `int a, b;` registers `a` alone.
   */
  public boolean parse(ASTNode node, JavaSource source) throws Exception
  {
    if (node instanceof FieldDeclaration)
    {
      FieldDeclaration fieldDec = (FieldDeclaration)node;

      List fragments = fieldDec.fragments();
      if (fragments != null)
      {
        VariableDeclarationFragment fragment = (VariableDeclarationFragment)fragments.get(0);
        if (fragment != null)
        {
          String name = fragment.getName().getFullyQualifiedName();

          // Only class-level declarations get their Javadoc looked up; local variables are
          // registered with null.
          JavadocInfo info = source.getJavadoc(fieldDec);

          String initializer = null;
          if (fragment.getInitializer() != null)
          {
            // The initializer is kept as source text, not as a node.
            initializer = fragment.getInitializer().toString();
          }

          // A null method name marks the field as class-level.
          source.addField(null, name, fieldDec.getType().toString(), fieldDec, info, -1, null, initializer);

          return true;
        }
      }
    }
    else if (node instanceof VariableDeclarationStatement)
    {
      VariableDeclarationStatement statement = (VariableDeclarationStatement)node;
      List fragments = statement.fragments();
      if (fragments != null)
      {
        VariableDeclarationFragment fragment = (VariableDeclarationFragment)fragments.get(0);
        if (fragment != null)
        {
          String name = fragment.getName().getFullyQualifiedName();

          // Climbs to the nearest enclosing method declaration. A local in an initializer block
          // has no such ancestor and keeps a null method name. A local inside an anonymous class's
          // method gets that inner method's name.
          ASTNode parent = fragment;
          while (parent != null && !(parent instanceof MethodDeclaration))
          {
            parent = parent.getParent();
          }

          String methodName = null;
          if (parent instanceof MethodDeclaration)
          {
            methodName = ((MethodDeclaration)parent).getName().toString();
          }

          String initializer = null;
          if (fragment.getInitializer() != null)
          {
            initializer = fragment.getInitializer().toString();
          }

          // Locals are registered with their method name and no Javadoc.
          source.addField(methodName, name, statement.getType().toString(), statement, null, -1, null, initializer);

          return true;
        }
      }
    }

    return false;
  }

  /**
   * Picks the row after which a new field of the same TYPE goes: the last field with that type, or
   * else the last field row. Example: five rows and no type match gives index 4.
   */
  public DataRow locateInsert(DataRow row, JavaSource source) throws Exception
  {
    MemDataBook fields = source.getFields();

    String type = (String)row.getValue("TYPE");
    int index = source.findLastFieldWithSameType(type);
    if (index < 0)
    {
      // With a single field row and no type match, no position is returned.
      if (fields.getRowCount() == 1)
      {
        return null;
      }

      index = fields.getRowCount() -1;
    }

    return (ChangeableDataRow)fields.getDataRow(index);
  }

  /**
   * Finds where an initializer assignment "NAME = INITIALIZER" belongs so that it follows the
   * latest statement touching any field the right-hand side uses. Three stages run in order: the
   * used fields' last property statements, then the used locals' declarations or initializers,
   * then the field-property adapter as fallback.
   */
  public DataRow locateInsertInitializer(DataRow row, JavaSource source) throws Exception
  {
    String name = (String)row.getValue("NAME");

    // Only the right-hand side is scanned, so the assigned field itself is never counted as used.
    Expression expression = source.newAssignment(name, (String)row.getValue("INITIALIZER")).getRightHandSide();

    MemDataBook fields = source.getFields();
    FindFields find = new FindFields(fields);
    expression.accept(find);
    List usedFields = find.getFoundFields();

    // we use the field that is last used
    DataRow topDataRow = null;
    int lastIndexOfFound = -1;
    MemDataBook props = source.getFieldProperties();
    // First pass. For each used field, select it, then rank the statement of the last
    // field-property row by its index inside its block.
    for (int i = 0; i < usedFields.size(); i++)
    {
      IChangeableDataRow usedRow = (IChangeableDataRow)usedFields.get(i);

      int foundFieldIndex = source.getFieldIndex((String)usedRow.getValue("METHOD"), (String)usedRow.getValue("NAME"), (String)usedRow.getValue("PARENT_NAME"));
      fields.setSelectedRow(foundFieldIndex);

      if (props.getRowCount() > 0)
      {
        IChangeableDataRow lastPropertie = props.getDataRow(props.getRowCount()-1);
        ASTNode lastAccessedNode = (ASTNode)lastPropertie.getValue("ASTNODE");

        // The property's node must sit directly in a Block, or this cast fails.
        Block b = ((Block)lastAccessedNode.getParent());
        int statementIndex = b.statements().indexOf(lastAccessedNode);
        // A higher index means a later statement. Example: property statements at indexes 3 and 7
        // keep the row of the one at 7, with RELATIVE set to 1.
        if (statementIndex > lastIndexOfFound)
        {
          lastIndexOfFound = statementIndex;
          topDataRow = copyRowWithRelative((DataRow)lastPropertie, null, 1);
        }
      }
    }

    // Second pass, run only if no property row gave a position. Only local variable declarations
    // are ranked; class-level FieldDeclarations are skipped.
    if (topDataRow == null && usedFields.size() > 0)
    {
      for (int i = 0; i < usedFields.size(); i++)
      {
        IChangeableDataRow usedRow = (IChangeableDataRow)usedFields.get(i);

        int foundFieldIndex = source.getFieldIndex((String)usedRow.getValue("METHOD"), (String)usedRow.getValue("NAME"), (String)usedRow.getValue("PARENT_NAME"));
        fields.setSelectedRow(foundFieldIndex);

        ASTNode usedByFieldNode = (ASTNode)fields.getValue("ASTNODE");
        if (usedByFieldNode instanceof VariableDeclarationStatement)
        {
          // A recorded separate initializer statement is ranked in place of the declaration, so
          // the insert lands after the assignment.
          ASTNode initializernode = (ASTNode)fields.getValue("ASTNODE_INITIALIZER");
          if (initializernode != null)
          {
            usedByFieldNode = initializernode;
          }

          Block b = ((Block)usedByFieldNode.getParent());
          int statementIndex = b.statements().indexOf(usedByFieldNode);
          if (statementIndex > lastIndexOfFound)
          {
            lastIndexOfFound = statementIndex;
            // Copies the selected field row and replaces its ASTNODE with the statement that was
            // ranked.
            topDataRow = copyRowWithRelative(fields, usedByFieldNode, 1);
          }
        }
      }
    }
    // Fallback when nothing was ranked: the field-property adapter locates a row holding only
    // NAME, with a null METHOD.
    if (topDataRow == null)
    {
      DataRow rdataRow = new DataRow(props.getRowDefinition());
      rdataRow.setValues(nameAndMethodColumns, new Object[]{name, null});
      topDataRow = source.getFieldPropertyAdapter().locateInsert(rdataRow, source);
    }
    return topDataRow;
  }

  public void beforeInsert(DataRow row, ASTNode newNode, JavaSource source) throws Exception
  {
  }

  /**
   * Links a newly inserted field to its parent and opens data books. With a PARENT_NAME, the
   * parent is selected, or created as a pseudo field if unknown. What follows depends on the
   * parent's FIELD_TYPE and the bean. A DATA parent without a bean gets addColumnDefinition. A
   * layout bean gets a layout property. Another bean under a UI parent gets add with constraints
   * and a sort value.
   */
  public void afterInsert(DataRow row, JavaSource source) throws Exception
  {
    String name = (String)row.getValue("NAME");
    String parentName = (String)row.getValue("PARENT_NAME");
    String parentMethod = (String)row.getValue("PARENT_METHOD");
    String bean = (String)row.getValue("TYPE");

    MemDataBook fields = source.getFields();

    if (parentName != null)
    {
      // Holds the selection on entry and is restored at the end, so the later open check reads the
      // field row.
      int fieldIndexOfParent = fields.getSelectedRow();
      int parentFieldIndex = source.getFieldIndex(parentMethod, parentName, null);
      if (parentFieldIndex == -1)
      {
        // create pseudo data, so that the parent field can be found
        parentFieldIndex = addPseudoField(source, parentMethod, parentName, (ExpressionStatement)source.newBlock(parentName + ";").statements().get(0));
      }

      fields.setSelectedRow(parentFieldIndex);
      String parentType = (String)fields.getValue("FIELD_TYPE");
      if ("UI".equals(parentType) || "DATA".equals(parentType))
      {
        if (bean == null)
        {
          // The parent's SORT_COUNT grows by one per child and must be non-null. Example: 2
          // becomes 3, and a row without SORT gets sort 3.
          BigDecimal sortCount = (BigDecimal)fields.getValue("SORT_COUNT");
          sortCount = sortCount.add(new BigDecimal(1));
          fields.setValue("SORT_COUNT", sortCount);

          BigDecimal sort = (BigDecimal)row.getValue("SORT");
          if (sort == null)
          {
            // intValue drops any fractional part of the counter.
            sort = new BigDecimal(sortCount.intValue());
          }

          DataRow aProperty = new DataRow(source.getFieldProperties().getRowDefinition());
          // For a UI parent with no bean, only the counter moves and no property is inserted.
          if ("DATA".equals(parentType))
          {
            aProperty.setValues(sortPropertyColumns, new Object[]{"addColumnDefinition",
                                                                  name,
                                                                  null,
                                                                  parentName,
                                                                  row.getValue("PARENT_METHOD"),
                                                                  sort});
            source.insertFieldPropertyInternal(aProperty.getValues(aProperty.getRowDefinition().getColumnView(null).getColumnNames()), null);
            // Points the restore at the field named NAME under this parent once its column
            // definition exists.
            fieldIndexOfParent = source.getFieldIndex(parentMethod, name, parentName);
          }
        }
        else if (ILayout.class.isAssignableFrom(source.getClass(bean)))
        {
          DataRow aProperty = new DataRow(source.getFieldProperties().getRowDefinition());
          aProperty.setValues(simplePropertyColumns, new Object[]{"layout",
                                                                  name,
                                                                  parentName,
                                                                  row.getValue("PARENT_METHOD")});
          source.insertFieldPropertyInternal(aProperty.getValues(aProperty.getRowDefinition().getColumnView(null).getColumnNames()), null);
        }
        else
        {
          BigDecimal sortCount = (BigDecimal)fields.getValue("SORT_COUNT");
          sortCount = sortCount.add(new BigDecimal(1));
          fields.setValue("SORT_COUNT", sortCount);

          BigDecimal sort = (BigDecimal)row.getValue("SORT");
          if (sort == null)
          {
            sort = new BigDecimal(sortCount.intValue());
          }

          DataRow aProperty = new DataRow(source.getFieldProperties().getRowDefinition());
          if ("UI".equals(parentType))
          {
            aProperty.setValues(sortPropertyColumns, new Object[]{"add",
                                                                  name,
                                                                  row.getValue("CONSTRAINTS"),
                                                                  parentName,
                                                                  row.getValue("PARENT_METHOD"),
                                                                  sort});
            // The constraints go both into PROPERTY_VALUE2 and as a separate argument.
            source.insertFieldPropertyInternal(aProperty.getValues(aProperty.getRowDefinition().getColumnView(null).getColumnNames()), (String)row.getValue("CONSTRAINTS"));
          }
        }
      }

      // Restores the selection so that the checks below read the inserted field's row.
      fields.setSelectedRow(fieldIndexOfParent);
    }

    // && binds tighter than ||. A DATA field needs an IDataBook type to get an open call, while a
    // DATASOURCE field always gets one.
    String ftype = fields.getValueAsString("FIELD_TYPE");
    String fdefault = fields.getValueAsString("TYPE");
    if (ftype.equals("DATA") && fdefault != null && IDataBook.class.isAssignableFrom(source.getClass(fdefault)) ||
        ftype.equals("DATASOURCE"))
    {
      int myselectedFieldIndex = fields.getSelectedRow();
      DataRow aProperty = new DataRow(source.getFieldProperties().getRowDefinition());
      aProperty.setValues(simplePropertyColumns, new Object[]{"open",
                                                              "", // no value
                                                              name,
                                                              fields.getValue("METHOD")});
      source.insertFieldPropertyInternal(aProperty.getValues(aProperty.getRowDefinition().getColumnView(null).getColumnNames()), null);
      // The insert above may move the selection, so it is put back.
      fields.setSelectedRow(myselectedFieldIndex);
    }
  }

  /**
   * Refuses updates of ColumnDefinition rows. On a rename or parent change, snapshots and removes
   * the field's properties and events and the parent's add row for it, saving its SORT. On a
   * SORT-only change, removes just the add row. afterUpdate rebuilds these.
   */
  public void beforeUpdate(DataRow oldRow, DataRow newRow, ASTNode node, JavaSource source) throws Exception
  {
    if ("ColumnDefinition".equals(oldRow.getValue("TYPE")))
    {
      throw new DataSourceException("ColumnDefinition's can't updated!");
    }
    // Clears saved state so that a snapshot from an earlier update is never replayed.
    savedFieldProperties = null;
    savedEvents = null;
    savedSort = null;

    String name = (String)oldRow.getValue("NAME");
    String constraints = (String)oldRow.getValue("CONSTRAINTS");
    String methodOfProperties = (String)oldRow.getValue("METHOD");
    String newname = (String)newRow.getValue("NAME");
    String parentName = (String)oldRow.getValue("PARENT_NAME");
    String parentNameMethod = (String)oldRow.getValue("PARENT_METHOD");
    String newParentName = (String)newRow.getValue("PARENT_NAME");
    BigDecimal oldSort = (BigDecimal)oldRow.getValue("SORT");
    BigDecimal newSort = (BigDecimal)newRow.getValue("SORT");

    // Null-aware comparison of the parent name, plus a rename check. NAME must be non-null here.
    // Example: parent "panel1" becoming null counts as a change.
    if (parentName != null && newParentName == null ||
        parentName == null && newParentName != null ||
        (parentName != null && newParentName != null && !parentName.equals(newParentName))  ||
        !name.equals(newname))
    {
      MemDataBook fields = source.getFields();
      // The field row is selected before the field-property and event snapshots are taken.
      fields.setSelectedRow(source.getFieldIndex(methodOfProperties, name, parentName));

      savedFieldProperties = cloneFieldProperties(source);
      savedEvents = copyEvents(source);

      // Deletions run without undo entries, because afterUpdate restores the rows itself.
      deleteProperties(savedFieldProperties, (WorkScreenSource)source); // No undo log is written, because we undo ourself !!!
      deleteEventsNoSave(savedEvents, (WorkScreenSource)source);

      // Looks for the parent's add row naming this field with the old constraints.
      IChangeableDataRow sortProperty = source.getFieldProperty(parentNameMethod, parentName, "add", name, constraints);
      if (sortProperty != null)
      {
        String sortPropertyMethod = (String)sortProperty.getValue("PROPERTY_METHOD");
        // Reselects the field before reading SORT, since deletions ran in between.
        fields.setSelectedRow(source.getFieldIndex(methodOfProperties, name, parentName));
        savedSort = (BigDecimal)fields.getValue("SORT");
        deleteFieldProperty(source, sortPropertyMethod, parentName, "add", name, constraints);
      }
    }
    else if ((oldSort == null && newSort != null) || (oldSort != null && newSort != null && !oldSort.equals(newSort)))
    {
      IChangeableDataRow sortProperty = source.getFieldProperty(parentNameMethod, parentName, "add", name, constraints);
      if (sortProperty != null)
      {
        String sortPropertyMethod = (String)sortProperty.getValue("PROPERTY_METHOD");
        deleteFieldProperty(source, sortPropertyMethod, parentName, "add", name, constraints);
      }
    }
  }

  /**
   * Rebuilds what beforeUpdate removed and then clears the saved state. The field is found by its
   * old name and old parent. A constraints-only change updates the add row in place. A parent,
   * name or sort change reinserts the add row for the old name and replays the saved non-add
   * properties and the events under the old name.
   */
  public void afterUpdate(DataRow newRow, DataRow oldRow, JavaSource source) throws Exception
  {
    String name = (String)newRow.getValue("NAME");
    String methodOfProperties = (String)newRow.getValue("METHOD");

    String oldname = (String)oldRow.getValue("NAME");
    String constraints = (String)newRow.getValue("CONSTRAINTS");
    String parentName = (String)newRow.getValue("PARENT_NAME");
    String parentNameMethod = (String)newRow.getValue("PARENT_METHOD");
    String oldConstraints = (String)oldRow.getValue("CONSTRAINTS");
    String oldParentName = (String)oldRow.getValue("PARENT_NAME");
    String oldParentNameMethod = (String)oldRow.getValue("PARENT_METHOD");
    BigDecimal newSort = (BigDecimal)newRow.getValue("SORT");
    BigDecimal oldSort = (BigDecimal)oldRow.getValue("SORT");

    WorkScreenSource wsource = (WorkScreenSource)source;
    MemDataBook fields = source.getFields();

    // Lookup is by the old name and old parent.
    int fieldIndex = source.getFieldIndex(methodOfProperties, oldname, oldParentName);
    fields.setSelectedRow(fieldIndex);
    BigDecimal fieldSort = (BigDecimal)fields.getValue("SORT");
    BigDecimal sort = fieldSort;

    if (savedSort != null)
    {
      sort = savedSort;
    }

    // Precedence is the old row's SORT, then savedSort, then the field's SORT. Example: field 4,
    // saved 2, old row 5 gives 5.
    if(oldRow.getValue("SORT") != null)
    {
    	sort = (BigDecimal)oldRow.getValue("SORT");
    }

    // Same parent and name, constraints changed, and SORT unchanged (both null or equal).
    if (parentName != null && oldParentName != null && parentName.equals(oldParentName) && name.equals(oldname) &&
        ((constraints != null && oldConstraints == null  || constraints == null && oldConstraints != null || constraints != null && oldConstraints != null && !constraints.equals(oldConstraints))) &&
        ((newSort == null && oldSort == null) || (newSort != null && oldSort != null && newSort.equals(oldSort))))
    {
      IChangeableDataRow sortProperty = wsource.getFieldProperty(oldParentNameMethod, oldParentName, "add", name, constraints);
      String sortPropertyMethod = (String)sortProperty.getValue("PROPERTY_METHOD");

      DataRow aProperty = new DataRow(source.getFieldProperties().getRowDefinition());
      // The new add row carries the field's current SORT, while the old key row carries the sort
      // computed above.
      aProperty.setValues(methodPropertyColumns, new Object[]{"add",
                                                              name,
                                                              sortPropertyMethod,
                                                              oldParentName,
                                                              oldParentNameMethod,
                                                              fieldSort});

      DataRow oldProperty = new DataRow(source.getFieldProperties().getRowDefinition());
      oldProperty.setValues(methodPropertyColumns, new Object[]{"add",
                                                                oldname,
                                                                sortPropertyMethod,
                                                                oldParentName,
                                                                oldParentNameMethod,
                                                                sort});
      wsource.updateFieldPropertyNoReparse(aProperty.getValues(aProperty.getRowDefinition().getColumnView(null).getColumnNames()),
                                           constraints,
                                           oldProperty.getValues(oldProperty.getRowDefinition().getColumnView(null).getColumnNames()),
                                           oldConstraints);
    }

    // Mirrors the change test of beforeUpdate, but a sort change counts here when the new SORT is
    // null or differs from a non-null old SORT.
    if (parentName != null && oldParentName == null ||
        parentName == null && oldParentName != null ||
        (parentName != null && oldParentName != null && !parentName.equals(oldParentName))  ||
        !name.equals(oldname) ||
        (newSort == null && oldSort != null) || (newSort != null && oldSort != null && !newSort.equals(oldSort)))
    {
      if (oldParentName != null)
      {
        // The add row is reinserted under the old parent with the old name and constraints.
        DataRow oldProperty = new DataRow(source.getFieldProperties().getRowDefinition());
        oldProperty.setValues(sortPropertyColumns, new Object[]{"add",
                                                                oldname,
                                                                oldConstraints,
                                                                oldParentName,
                                                                oldParentNameMethod,
                                                                sort});
        wsource.insertFieldPropertyInternal(oldProperty.getValues(oldProperty.getRowDefinition().getColumnView(null).getColumnNames()), oldConstraints);
      }
      else if (parentName != null && oldParentName == null && name.equals(oldname))
      {
        IChangeableDataRow sortProperty = wsource.getFieldProperty(parentNameMethod, parentName, "add", name, constraints);
        String sortPropertyMethod = (String)sortProperty.getValue("PROPERTY_METHOD");
        deleteFieldProperty(wsource, sortPropertyMethod, parentName, "add", name, constraints);
      }

      if (savedFieldProperties != null && savedFieldProperties.getRowCount() > 0)
      {
        for (int i = 0, cnt = savedFieldProperties.getRowCount(); i < cnt; i++)
        {
          savedFieldProperties.setSelectedRow(i);
          // Rows whose PROPERTY_METHOD is "add" are skipped. Each other row is reinserted with
          // NAME set to the old name.
          if (!savedFieldProperties.getValue("PROPERTY_METHOD").equals("add"))
          {
            savedFieldProperties.setValue("NAME", oldname);
            wsource.insertFieldPropertyNoSave(savedFieldProperties);
          }
        }
      }

      if (savedEvents != null && savedEvents.getRowCount() > 0)
      {
        for (int i = 0, cnt = savedEvents.getRowCount(); i < cnt; i++)
        {
          savedEvents.setSelectedRow(i);
          savedEvents.setValue("NAME", oldname);
          // Values are read in the events book's column order, so they line up with its row
          // definition.
          wsource.insertEventNoSave(savedEvents.getValues(source.getEvents().getRowDefinition().getColumnView(null).getColumnNames()));
        }
      }
    }
    savedFieldProperties = null;
    savedEvents = null;
    savedSort = null;
  }

  /**
   * Refuses deletion of ColumnDefinition rows. Removes the field's own properties and events
   * without undo. For a child field, also removes those of the parent's properties that refer to
   * the field: add-style, layout and addColumnDefinition entries whose first value is the field's
   * name.
   */
  public void beforeDelete(DataRow row, ASTNode node, JavaSource source) throws Exception
  {
    String methodOfProperties = (String)row.getValue("METHOD");
    String name = (String)row.getValue("NAME");
    String parentName = (String)row.getValue("PARENT_NAME");
    if ("ColumnDefinition".equals(row.getValue("TYPE")))
    {
      throw new DataSourceException("ColumnDefinition's can't deleted!");
    }
    WorkScreenSource wsource = (WorkScreenSource)source;

    MemDataBook fields = source.getFields();
    fields.setSelectedRow(source.getFieldIndex(methodOfProperties, name, parentName));
    MemDataBook p = cloneFieldProperties(source); // Copy own properties

    deleteProperties(p, wsource);

    // The field row is reselected after each deletion batch, before the next snapshot reads it.
    fields.setSelectedRow(source.getFieldIndex(methodOfProperties, name, parentName));

    deleteEventsNoSave(copyEvents(source), wsource); // delete all events of that field which is not saved in the undo log

    fields.setSelectedRow(source.getFieldIndex(methodOfProperties, name, parentName));

    if (parentName != null)
    {
      String parentNameMethod = (String)row.getValue("PARENT_METHOD");

      // Switches to the parent row and snapshots the parent's properties.
      fields.setSelectedRow(source.getFieldIndex(parentNameMethod, parentName, null));
      p = cloneFieldProperties(source);

      // delete all sort informations
      for (int i = p.getRowCount()-1; i >= 0;i--)
      {
        p.setSelectedRow(i);

        String propertyName = (String)p.getValue("PROPERTY_NAME");
        String propertyValue1 = (String)p.getValue("PROPERTY_VALUE1");
        String propertyValue2 = (String)p.getValue("PROPERTY_VALUE2");
        // "add", or "add" followed by an uppercase letter, counts as an add call. Example:
        // "addItem" matches, but "addressLabel" does not. A PROPERTY_VALUE1 equal to the field
        // name is also required.
        if ((propertyName.startsWith("add") && (propertyName.length() <= 3 || Character.isUpperCase(propertyName.charAt(3)))||
             propertyName.equals("layout") || propertyName.equals("addColumnDefinition")
            ) && propertyValue1.equals(name))
        {
          deleteFieldProperty(wsource, parentNameMethod, parentName, propertyName, propertyValue1, propertyValue2);
        }
      }
    }
  }

  public void afterDelete(DataRow row, JavaSource source) throws Exception
  {
  }

  /**
   * Returns a row definition with an extra BigDecimal RELATIVE column, built once per source
   * definition and cached. A definition that already has RELATIVE is cached as itself.
   */
  public static IRowDefinition getExtendedRowDefinition(IRowDefinition source) throws ModelException
  {
    IRowDefinition extendedRowDefinition = extendedRowDefinitions.get(source);

    if (extendedRowDefinition == null)
    {
      if (source.getColumnDefinitionIndex("RELATIVE") < 0)
      {
        // Builds from the source's column names, then appends RELATIVE.
        extendedRowDefinition = source.createRowDefinition(source.getColumnNames());
        extendedRowDefinition.addColumnDefinition(new ColumnDefinition("RELATIVE", new BigDecimalDataType()));
      }
      else
      {
        extendedRowDefinition = source;
      }

      extendedRowDefinitions.put(source, extendedRowDefinition);
    }
    return extendedRowDefinition;
  }

  /**
   * Adds a field row holding only method and name, so that code using an undeclared field can
   * still be linked. The statement's expression is followed through casts, parentheses and call
   * receivers to a simple name. Example: "((Panel)form.getPanel()).add(x);" yields "form". If that
   * name is a field of the same method, its FIELD_TYPE and METHOD are written with the parent name
   * into the fields book's selected row.
   */
  protected static int addPseudoField(JavaSource source, String fieldMethod, String fieldName, ExpressionStatement fieldPartExpressionStatement) throws Exception
  {
    MemDataBook fields = source.getFields();

    int fieldIndex = source.addField(fieldMethod, fieldName, null, null, null, -1, null, null);
    if (fieldPartExpressionStatement != null)
    {
      String parentName = null;

      Expression expression = fieldPartExpressionStatement.getExpression();
      while (expression != null && parentName == null)
      {
        if (expression instanceof CastExpression)
        {
          expression = ((CastExpression)expression).getExpression();
        }
        else if (expression instanceof ParenthesizedExpression)
        {
          expression = ((ParenthesizedExpression)expression).getExpression();
        }
        else if (expression instanceof MethodInvocation)
        {
          // A call with no receiver gives null, which ends the walk with no parent.
          expression = ((MethodInvocation)expression).getExpression();
        }
        else if (expression instanceof SimpleName)
        {
          parentName = expression.toString();
        }
        else
        {
          // Any other expression kind is logged at debug level, and the walk stops with no parent.
          source.getLogger().debug(new Object[] { "addPseudoField::parent not recognized !!!!! = ", expression});
          expression = null;
          parentName = null;
        }
      }

      int parentFieldIndex = source.getFieldIndex(fieldMethod, parentName, null);
      if (parentFieldIndex >= 0)
      {
        IChangeableDataRow row = fields.getDataRow(parentFieldIndex);
        String type = row.getValueAsString("FIELD_TYPE");
        String method = row.getValueAsString("METHOD");
        fields.setValues(pseudoFieldColumns, new Object[] {type, parentName, method});
      }
    }
    return fieldIndex;
  }

  /**
   * Deletes each event row last to first, passing its values in the book's column order.
   */
  private void deleteEventsNoSave(MemDataBook values, WorkScreenSource wsource) throws Exception
  {
    int cnt = values.getRowCount();
    for (int i = cnt-1; i >= 0;i--)
    {
      values.setSelectedRow(i);
      wsource.deleteEventNoSave(values.getValues(values.getRowDefinition().getColumnView(null).getColumnNames()));
    }
  }

  /**
   * Each row's METHOD, NAME and the three property columns identify one field property to delete,
   * taken from last to first.
   */
  public static void deleteProperties(MemDataBook values, WorkScreenSource wsource) throws Exception
  {
    for (int i = values.getRowCount()-1; i >= 0; i--)
    {
      values.setSelectedRow(i);
      deleteFieldProperty(wsource,
                          (String)values.getValue("METHOD"),
                          (String)values.getValue("NAME"),
                          (String)values.getValue("PROPERTY_NAME"),
                          (String)values.getValue("PROPERTY_VALUE1"),
                          (String)values.getValue("PROPERTY_VALUE2"));
    }
  }

  /**
   * Builds a key row with only the five key columns set and the rest null, then passes it in the
   * field-property book's full column order.
   */
  public static void deleteFieldProperty(JavaSource source, String method, String name, String propertyName, String propertyValue1, String propertyValue2) throws Exception
  {
    MemDataBook fproperties = source.getFieldProperties();
    DataRow pdataRow = new DataRow(fproperties.getRowDefinition());
    pdataRow.setValues(propertyKeyColumns, new Object[]{propertyName, propertyValue1, propertyValue2, name, method});
    source.deleteFieldPropertyNoSave(pdataRow.getValues(fproperties.getRowDefinition().getColumnView(null).getColumnNames()));
  }

  /**
   * Copies the row's values by position into the extended definition, sets RELATIVE, and replaces
   * ASTNODE when a node is given.
   */
  private DataRow copyRowWithRelative(DataRow row, ASTNode astnode, int relativeValue) throws ModelException
  {
    DataRow copy = new DataRow(getExtendedRowDefinition(row.getRowDefinition()));
    copy.setValues(null, row.getValues(null));
    copy.setValue("RELATIVE", new BigDecimal(relativeValue));
    if (astnode != null)
      copy.setValue("ASTNODE", astnode);

    return copy;
  }

  /**
   * Copies every row of the field-property book into a new open MemDataBook with the same row
   * definition and name. For add-style properties, SORT is filled from the child field found by
   * PROPERTY_METHOD and PROPERTY_VALUE1, so that field must exist.
   */
  public static MemDataBook cloneFieldProperties(JavaSource source) throws Exception
  {
    MemDataBook fproperties = new MemDataBook();
    fproperties.setRowDefinition(source.getFieldProperties().getRowDefinition());
    fproperties.setName(source.getFieldProperties().getName());
    fproperties.open();

    String[] columns = source.getFieldProperties().getRowDefinition().getColumnNames();
    MemDataBook p = source.getFieldProperties();
    MemDataBook sourceFields = source.getFields();

    for (int i = 0, cnt = p.getRowCount(); i < cnt; i++)
    {
      p.setSelectedRow(i);
      fproperties.insert(false);
      fproperties.setValues(columns, p.getValues(columns));

      String propertyName = p.getValueAsString("PROPERTY_NAME");
      // Same add-call test as in beforeDelete: "add" alone, or "add" followed by an uppercase
      // letter.
      if (propertyName.startsWith("add") && (propertyName.length() <= 3 || Character.isUpperCase(propertyName.charAt(3))))
      {
        String name = p.getValueAsString("PROPERTY_VALUE1");
        // is a copy of a sort property
        int fieldIndex = source.getFieldIndex(p.getValueAsString("PROPERTY_METHOD"), name, null);
        Object sort = sourceFields.getDataRow(fieldIndex).getValue("SORT");

        fproperties.setValue("SORT", sort);
      }
    }
    return fproperties;
  }

  /**
   * Copies every event row into a new open MemDataBook with the same definition and name, with no
   * value changes.
   */
  private MemDataBook copyEvents(JavaSource source) throws Exception
  {
    MemDataBook events = new MemDataBook();
    events.setRowDefinition(source.getEvents().getRowDefinition());
    events.setName(source.getEvents().getName());
    events.open();

    String[] columns = source.getEvents().getRowDefinition().getColumnNames();
    MemDataBook e = source.getEvents();
    for (int i = 0, cnt = e.getRowCount(); i < cnt; i++)
    {
      e.setSelectedRow(i);
      events.insert(false);
      events.setValues(columns, e.getValues(columns));
    }
    return events;
  }
}
