package com.obnodor.visionx.designer;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.customizer.EditActionsPage;
import com.obnodor.visionx.wizards.customizer.EditActionsPage.Action;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.IEditor;

public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener {

    //~ Static fields/initializers --------------------------------------------

    private static final String[] labelAttributeNames = new String[] {"name", "title", "class", "generator", "text", "label", ""};

    private static final String[] elementKeys = new String[] {"element"};

    private static final UIColor darkGrayColor = UIColor.darkGray;

    private static final UIColor transparentColor = new UIColor(0, true);

    /**
     * Columns whose change means the component moved or was re-constrained and must be written to
     * the source.
     */
    private static final String[] comparedColumns = new String[] {"PARENT_NAME", "CONSTRAINTS", "SORT"};

    //~ Instance fields -------------------------------------------------------

    private UIBorderLayout borderLayout = new UIBorderLayout();

    private IDataBook componentBook = null;

    private IDataBook propertyBook = null;

    private IDataBook listenerBook = null;

    private IDataBook actionBook = null;

    //~ Methods ---------------------------------------------------------------

    /**
     * Removes a model object from the application builder.
     * 
     * @param aoModelObject
     *            a model object
     * @param releasing
     *            whether the object is removed as part of its parent
     */
    private void removeDesignObject(Object aoModelObject, boolean releasing) {
        try {
            if (aoModelObject instanceof IContainer) {
                IContainer loContainer = (IContainer)aoModelObject;

                for (int i = 0; i < loContainer.getComponentCount(); i++) {
                    IComponent loComponent = loContainer.getComponent(i);

                    // Each child is removed with releasing set, so its parent's layout is not
                    // touched per child.
                    if (doSynchronizeModelSelection(loComponent, false) != null) {
                        removeDesignObject(loComponent, true);
                    }
                }

                // The container's layout field goes with it, after its children.
                ILayout objLayout = loContainer.getLayout();
                if (doSynchronizeModelSelection(objLayout, false) != null) {
                    removeModelObject(objLayout);
                }
            }
            else if (aoModelObject instanceof IDataBook) {
                IDataBook loDataBook = (IDataBook)aoModelObject;

                IDataBook[] loDetails = loDataBook.getDetailDataBooks();
                for (int i = 0; i < loDetails.length; i++) {
                    IDataBook loDetail = loDetails[i];
                    if (doSynchronizeModelSelection(loDetail, false) != null) {
                        removeModelObject(loDetail);
                    }
                }

                // Selects the data book's own node and walks its child rows. Each is deleted with
                // its properties and without writeback, so the source is not rewritten per row.
                // The loop ends when row 0 no longer exists.
                doSynchronizeModelSelection(aoModelObject, true);
                componentBook.setSelectedRow(0);

                // Property rows are deleted and saved before their component row is deleted.
                while (componentBook.getSelectedRow() >= 0) {
                    propertyBook.deleteAllRows();
                    propertyBook.saveAllRows();

                    componentBook.delete();

                    ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                    componentBook.saveSelectedRow();
                    ((RemoteDataBook)componentBook).setWritebackEnabled(true);
                    componentBook.setSelectedRow(0);
                }
            }

            // Re-selects the object's own row, which the loops above moved away from.
            doSynchronizeModelSelection(aoModelObject, false);

            SimpleJavaSource sourceEditor = getWorkScreenInstances();

            String lsName = sourceEditor.getFieldName(aoModelObject);

            listenerBook.fetchAll();
            int sortCount = listenerBook.getRowCount();
            for (int i = 0; i < sortCount; i++) {
                IDataRow loDataRow = (IDataRow)listenerBook.getDataRow(i);
                String lsActionName = loDataRow.getValueAsString("ACTION");
                // The listener's ACTION is resolved through the source editor before it is matched
                // against the action NAME.
                int actionRow = actionBook.searchNext(new Equals("NAME", sourceEditor.execute(lsActionName)));

                if (actionRow >= 0) {
                    List lstUsedListener = DesigntimeListenerInfo.getDesigntimeListenerInfo(sourceEditor, lsActionName);

                    // the action is only removed if no other listener uses it
                    if (lstUsedListener.size() == 1) {
                        actionBook.setSelectedRow(actionRow);
                        actionBook.delete();
                        actionBook.saveSelectedRow();
                    }
                }
            }

            actionBook.fetchAll();
            int actionCount = actionBook.getRowCount();
            for (int i = 0; i < actionCount; i++) {
                IDataRow loDataRow = (IDataRow)actionBook.getDataRow(i);
                String lsSource = loDataRow.getValueAsString("SOURCE");

                // Only non-init actions whose source mentions the removed field are rewritten.
                if ("N".equals(loDataRow.getValue("INIT_METHOD")) && containsKeyword(lsSource, lsName)) {
                    EditActionsPage aoEditActionsPage = new EditActionsPage(new Wizard(getWizardManager()));
                    aoEditActionsPage.parseSource(lsSource);

                    // Backwards, so deleting an action does not shift the ones still to be
                    // checked.
                    for (int j = aoEditActionsPage.getActionCount() - 1; j >= 0; j--) {
                        Action loAction = aoEditActionsPage.getAction(j);
                        if (containsKeyword(loAction.getSource(), lsName)) {
                            aoEditActionsPage.deleteAction(loAction);
                        }
                    }

                    lsSource = aoEditActionsPage.generateSource();

                    actionBook.setSelectedRow(i);
                    actionBook.setValue("SOURCE", lsSource);
                    actionBook.saveSelectedRow();

                    // Listeners bound to this action get the rewritten source as well, so they
                    // match the saved row.
                    List loDesigntimeListenerInfoList = DesigntimeListenerInfo.getDesigntimeListenerInfo(
                        sourceEditor,
                        sourceEditor.getValueSource(loDataRow.getValueAsString("NAME")));

                    for (Iterator iter = loDesigntimeListenerInfoList.iterator(); iter.hasNext();) {
                        DesigntimeListenerInfo info = (DesigntimeListenerInfo)iter.next();
                        info.setSource(lsSource);
                    }

                }
            }

            // Read before the row is deleted; only components have a parent whose layout may hold
            // a label for them.
            String lsParentName = null;
            if (aoModelObject instanceof IComponent) {
                lsParentName = componentBook.getValueAsString("PARENT_NAME");
            }

            int lnSort;
            // A row without SORT has no place in an ordering, so -1 skips the renumbering below.
            if (componentBook.getValue("SORT") != null) {
                lnSort = ((BigDecimal)componentBook.getValue("SORT")).intValue();
            }
            else {
                lnSort = -1;
            }

            // Captured before the delete, because the delete changes the selection.
            int lnSelectedRow = componentBook.getSelectedRow();
            componentBook.delete();
            componentBook.saveSelectedRow();

            if (lnSort >= 0) {
                int lnCurrentRow = componentBook.getSelectedRow();

                ((RemoteDataBook)componentBook).setWritebackEnabled(false);

                // After the delete the following rows moved up one index, so they are renumbered
                // consecutively from the deleted row's SORT. Example: row 2 with SORT 3 deleted
                // and 4 rows left: rows 2 and 3 get SORT 3 and 4.
                int lnLength = componentBook.getRowCount() - lnSelectedRow;
                for (int x = 0; x < lnLength; x++) {
                    componentBook.setSelectedRow(lnSelectedRow + x);
                    componentBook.setValue("SORT", lnSort + x);
                    componentBook.saveSelectedRow();
                }

                ((RemoteDataBook)componentBook).setWritebackEnabled(true);

                componentBook.setSelectedRow(lnCurrentRow);
            }

            removeTreePath(aoModelObject);
            sourceEditor.removeField(lsName);

            // A removed data book is also dropped from the error list and closed. A removed editor
            // drops the error entry for the data row it is bound to, and the data controls are
            // refreshed.
            if (aoModelObject instanceof IDataBook) {
                removeFieldFromDataBookErrorList(sourceEditor, lsName, null);

                ((IDataBook)aoModelObject).close();
            }
            else if (aoModelObject instanceof IEditor) {
                removeFieldFromDataBookErrorList(sourceEditor, sourceEditor.getFieldName(((IEditor)aoModelObject).getDataRow()),
                    aoModelObject);

                doUpdateDataControls();
            }

            // Only for a top-level removal; children removed with their parent (releasing) leave
            // the parent layout alone. The label an AdvancedFormLayout keeps for the component is
            // cleared and the layout rewritten.
            if (!releasing && lsParentName != null) {
                Object objLayout = sourceEditor.getFieldValue(lsParentName);
                if (objLayout instanceof IContainer) {
                    ILayout loParentLayout = ((IContainer)objLayout).getLayout();

                    if (loParentLayout instanceof AdvancedFormLayout) {

                        if (doSynchronizeModelSelection(loParentLayout, false) != null) {
                            ((AdvancedFormLayout)loParentLayout).setLabelText((IComponent)aoModelObject, null);
                            mergeProperties(loParentLayout, sourceEditor);
                        }
                    }
                }
            }
        }
        catch (ModelException leME) {
            // ModelException is rethrown unchecked, so callers need no checked handling.
            throw new RuntimeException("---------------- Source Save Error!!!", leME);
        }
    }

    /**
     * A new field (component, layout) will be inserted into the source.
     * 
     * @param aModelObjectFinder
     *            tree node of the source field, which will be inserted
     * @param aModelObject
     *            the new field, which will be inserted
     */
    private void insertComponent(TreePathFinder aModelObjectFinder, IComponent aModelObject) {
        // Position of the component among its parent's children; it becomes the SORT value.
        IContainer loParent = aModelObject.getParent();
        int lnSort = loParent.indexOf(aModelObject);

        applyDesignDefaults(aModelObject);
        applyDesignDefaults(loParent);

        try {
            SimpleJavaSource sourceEditor = getWorkScreenInstances();
            String lsName;

            ILayout loLayout = loParent.getLayout();

            // If row 0 of the parent is already a layout field, the component rows start at row 1.
            // Selecting row lnSort makes the new row land at lnSort + 1.
            IDataRow dataRow = (IDataRow)componentBook.getDataRow(0);

            if (dataRow != null && sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")) instanceof ILayout) {
                componentBook.setSelectedRow(0);
                mergeProperties(loLayout, sourceEditor);

                componentBook.setSelectedRow(lnSort);
            }
            else if (loLayout == null) {
                componentBook.setSelectedRow(lnSort - 1);
            }
            else {
                boolean exists;

                // The layout has no row yet. With no row selected, the layout row is inserted so
                // that it ends up as row 0, which the layout checks on row 0 rely on.
                componentBook.setSelectedRow(-1);
                componentBook.insert(false);

                lsName = sourceEditor.getFieldName(loLayout);

                if (lsName != null) {
                    debug("-------- Add existing Layout: ", lsName);
                    exists = true;
                }
                else {
                    lsName = createFieldName(loLayout, sourceEditor);
                    debug("-------- New Layout: ", lsName);
                    exists = false;
                }

                componentBook.setValue("NAME", lsName);
                componentBook.setValue("TYPE", loLayout.getClass().getName());
                componentBook.setValue("FIELD_TYPE", "UI");
                componentBook.setValue("CONSTRUCTOR", sourceEditor.getConstructorSource(loLayout));
                componentBook.setValue("DESCRIPTION", lsName + ".");

                mergeImports(sourceEditor);

                // If the layout is already a field in the source, saving must not write it again,
                // so writeback is off for this save only.
                if (exists) {
                    ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                }

                componentBook.saveSelectedRow();

                if (exists) {
                    ((RemoteDataBook)componentBook).setWritebackEnabled(true);
                }

                mergeProperties(loLayout, sourceEditor);

                putTreePath(loLayout, aModelObjectFinder.getChild(componentBook));
                sourceEditor.setFieldValue(lsName, loLayout);

                // With the parent's node selected, the parent's properties are merged so its
                // layout assignment is written. The child node is then selected again.
                if (aModelObjectFinder.selectTreePath()) {
                    mergeProperties(loParent, sourceEditor);

                    aModelObjectFinder.getChild(null).selectTreePath();
                }

                componentBook.setSelectedRow(lnSort);
            }

            // Shifts SORT of every row after the insert position up by one, from the last row
            // down, so SORT values stay unique. Example: current row 2 and 5 rows: rows 4 and 3
            // get lnSort + 2 and lnSort + 1.
            int lnCurrent = componentBook.getSelectedRow();

            ((RemoteDataBook)componentBook).setWritebackEnabled(false);

            int lnLength = componentBook.getRowCount() - lnCurrent;
            for (int x = lnLength - 1; x >= 1; x--) {
                componentBook.setSelectedRow(lnCurrent + x);
                componentBook.setValue("SORT", lnSort + x);
                componentBook.saveSelectedRow();
            }

            ((RemoteDataBook)componentBook).setWritebackEnabled(true);

            componentBook.setSelectedRow(lnCurrent);

            // The new row goes after the selected row, so it takes index lnSort among the
            // component rows.
            componentBook.insert(false);

            lsName = createComponentFieldName(loParent,
                (String)componentBook.getValueAsString("PARENT_NAME"),
                aModelObject,
                sourceEditor);

            String lsConstraint = getComponentConstraintSource(loParent, aModelObject);

            debug("-------- New field: ", lsName, "  ", lsConstraint, "  ", lnSort);

            componentBook.setValue("NAME", lsName);
            componentBook.setValue("TYPE", aModelObject.getClass().getName());
            componentBook.setValue("FIELD_TYPE", "UI");
            componentBook.setValue("CONSTRAINTS", lsConstraint);
            componentBook.setValue("CONSTRUCTOR", sourceEditor.getConstructorSource(aModelObject));
            componentBook.setValue("DESCRIPTION", lsName + ".");
            componentBook.setValue("SORT", lnSort);

            mergeImports(sourceEditor);

            componentBook.saveSelectedRow();

            putTreePath(aModelObject, aModelObjectFinder.getChild(componentBook));
            sourceEditor.setFieldValue(lsName, aModelObject);

            setCompleteName(aModelObject, lsName);

            mergeProperties(aModelObject, sourceEditor);

            // A container inserted with children: each child is inserted recursively. The parent's
            // node is selected again before each child, because the recursive insert moves the
            // selection.
            if (aModelObject instanceof IContainer) {
                IContainer parent = (IContainer)aModelObject;

                if (parent.getComponentCount() > 0) {
                    for (int i = 0; i < parent.getComponentCount(); i++) {
                        IComponent loComponent = parent.getComponent(i);
                        rebindDataBooks(loComponent);

                        TreePathFinder loTree = doSynchronizeModelSelection(parent, true);
                        if (loTree != null) {
                            insertComponent(loTree, loComponent);
                        }
                    }
                }

                // Leaves the selection on the inserted container's own row.
                doSynchronizeModelSelection(aModelObject, false);
            }

        }
        catch (ModelException leME) {
            throw new RuntimeException("---------------- Source Save Error!!!", leME);
        }
    }

    /**
     * Update that also checks the parent's layout row.
     */
    private void refreshComponent(TreePathFinder aModelObjectFinder, IComponent aModelObject) {
        updateComponent(aModelObjectFinder, aModelObject, true);
    }

    /**
     * Updates an existing field in the source.
     * 
     * @param aoModelObjectFinder
     *            tree node of the source field, which will be updated
     * @param aoModelObject
     *            the new field, which will be updated
     * @param lbChildRefresh
     *            whether the layout of the parent is synchronized too
     */
    private void updateComponent(TreePathFinder aoModelObjectFinder, IComponent aoModelObject, boolean lbChildRefresh) {
        IContainer loParent = aoModelObject.getParent();

        // New position in the parent; it becomes SORT.
        int lnSort = loParent.indexOf(aoModelObject);

        applyDesignDefaults(aoModelObject);
        applyDesignDefaults(loParent);

        try {
            SimpleJavaSource sourceEditor = getWorkScreenInstances();

            if (lbChildRefresh) {
                ILayout loConLayout = loParent.getLayout();

                IDataRow dataRow = (IDataRow)componentBook.getDataRow(0);

                // An existing layout row in the parent: only its properties are merged. A layout
                // that has no row yet gets one inserted, as on insert.
                if (dataRow != null && sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")) instanceof ILayout) {
                    componentBook.setSelectedRow(0);
                    mergeProperties(sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")), sourceEditor);
                }
                else if (loConLayout != null) {
                    boolean exists;
                    String lsName;

                    componentBook.setSelectedRow(-1);
                    componentBook.insert(false);

                    lsName = sourceEditor.getFieldName(loConLayout);

                    if (lsName != null) {
                        debug("-------- Add existing Layout: ", lsName);
                        exists = true;
                    }
                    else {
                        lsName = createFieldName(loConLayout, sourceEditor);
                        debug("-------- New Layout: ", lsName);
                        exists = false;
                    }

                    componentBook.setValue("NAME", lsName);
                    componentBook.setValue("TYPE", loConLayout.getClass().getName());
                    componentBook.setValue("FIELD_TYPE", "UI");
                    componentBook.setValue("CONSTRUCTOR", sourceEditor.getConstructorSource(loConLayout));
                    componentBook.setValue("DESCRIPTION", lsName + ".");

                    mergeImports(sourceEditor);

                    if (exists) {
                        ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                    }

                    componentBook.saveSelectedRow();

                    if (exists) {
                        ((RemoteDataBook)componentBook).setWritebackEnabled(true);
                    }

                    mergeProperties(loConLayout, sourceEditor);

                    putTreePath(loConLayout, aoModelObjectFinder.getChild(componentBook));
                    sourceEditor.setFieldValue(lsName, loConLayout);

                    if (aoModelObjectFinder.selectTreePath()) {
                        mergeProperties(loParent, sourceEditor);
                    }
                }
            }

            // A container's own layout row is checked the same way, but within the container's
            // node.
            if (aoModelObject instanceof IContainer) {

                TreePathFinder loTree = doSynchronizeModelSelection(aoModelObject, true);

                ILayout loLayout = ((IContainer)aoModelObject).getLayout();
                IDataRow dataRow = componentBook.getDataRow(0);

                if (dataRow != null && sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")) instanceof ILayout) {
                    componentBook.setSelectedRow(0);
                    mergeProperties(sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")), sourceEditor);
                }
                else if (loLayout != null) {
                    boolean exists;
                    String lsName;

                    componentBook.setSelectedRow(-1);
                    componentBook.insert(false);

                    lsName = sourceEditor.getFieldName(loLayout);

                    if (lsName != null) {
                        debug("-------- Add existing Layout: ", lsName);
                        exists = true;
                    }
                    else {
                        lsName = createFieldName(loLayout, sourceEditor);
                        debug("-------- New Layout: ", lsName);
                        exists = false;
                    }

                    componentBook.setValue("NAME", lsName);
                    componentBook.setValue("TYPE", loLayout.getClass().getName());
                    componentBook.setValue("FIELD_TYPE", "UI");
                    componentBook.setValue("CONSTRUCTOR", sourceEditor.getConstructorSource(loLayout));
                    componentBook.setValue("DESCRIPTION", lsName + ".");

                    mergeImports(sourceEditor);

                    if (exists) {
                        ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                    }

                    componentBook.saveSelectedRow();

                    if (exists) {
                        ((RemoteDataBook)componentBook).setWritebackEnabled(true);
                    }

                    mergeProperties(loLayout, sourceEditor);

                    putTreePath(loLayout, loTree.getChild(componentBook));
                    sourceEditor.setFieldValue(lsName, loLayout);

                    if (loTree.selectTreePath()) {
                        mergeProperties(loParent, sourceEditor);
                    }
                }
            }

            doSynchronizeModelSelection(aoModelObject, false);

            // true if the component stays in the same parent
            boolean lbOnly = getCompleteName((String)componentBook.getValue("PARENT_METHOD"),
                (String)componentBook.getValue("PARENT_NAME")).equals(getCompleteName(loParent));

            int lnSelectedRow = componentBook.getSelectedRow();

            ((RemoteDataBook)componentBook).setWritebackEnabled(false);

            try {
                if (lbOnly) {
                    boolean lbHasLayout = loParent.getLayout() != null;
                    int lnMinSorter = lnSort + (lbHasLayout ? 1 : 0); // 1 für Layout

                    // Target row of the move, clamped to the last row; with a layout row the
                    // component at index n sits on row n + 1 (e.g. index 2 is row 3).
                    int lnLength = Math.min(lnMinSorter, componentBook.getRowCount() - 1);

                    // Moved up: rows from the target row down to just above the old row each get
                    // SORT one higher, from the bottom up. Example with a layout, old row 4, new
                    // index 1: rows 3 and 2 get SORT 3 and 2, and the moved row gets 1 below.
                    if (lnSelectedRow > lnLength) {
                        for (int x = lnSelectedRow - 1; x >= lnLength; x--) {
                            componentBook.setSelectedRow(x);
                            componentBook.setValue("SORT", BigDecimal.valueOf(x + 1 - (lbHasLayout ? 1 : 0)));
                            componentBook.saveSelectedRow();
                        }
                    }
                    else {
                        // Moved down: rows after the old row up to the target each get SORT one
                        // lower, closing the gap the moved row leaves.
                        for (int x = lnSelectedRow + 1; x <= lnLength; x++) {
                            componentBook.setSelectedRow(x);
                            componentBook.setValue("SORT", BigDecimal.valueOf(x - 1 - (lbHasLayout ? 1 : 0)));
                            componentBook.saveSelectedRow();
                        }
                    }
                }
                else {
                    IDataRow dataRow = componentBook.getDataRow(0);
                    boolean lbEqual = dataRow != null && sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")) instanceof ILayout
                        ? true
                        : false;

                    // Moved to another parent: rows after it in the old parent shift up by one.
                    // The layout offset is taken from whether row 0 of the old parent is a layout
                    // field.
                    for (int x = lnSelectedRow + 1, lnRows = componentBook.getRowCount(); x < lnRows; x++) {
                        componentBook.setSelectedRow(x);
                        componentBook.setValue("SORT", BigDecimal.valueOf(x - 1 - (lbEqual ? 1 : 0)));
                        componentBook.saveSelectedRow();
                    }

                    // Selecting the new parent's tree path switches componentBook to the new
                    // parent's rows, so the loop below renumbers there.
                    aoModelObjectFinder.getChild(null).selectTreePath();

                    // Makes room at lnSort in the new parent by raising every SORT at or above it
                    // by one; rows without SORT are left alone.
                    for (int x = componentBook.getRowCount() - 1; x >= 0; x--) {
                        componentBook.setSelectedRow(x);

                        BigDecimal loValue = (BigDecimal)componentBook.getValue("SORT");

                        if (loValue != null && loValue.intValue() >= lnSort) {
                            componentBook.setSelectedRow(x);
                            componentBook.setValue("SORT", (loValue.intValue()) + 1);
                            componentBook.saveSelectedRow();
                        }
                    }
                }
            }
            finally {
                ((RemoteDataBook)componentBook).setWritebackEnabled(true);
            }

            doSynchronizeModelSelection(aoModelObject, false);

            String lsConstraint = getComponentConstraintSource(loParent, aoModelObject);

            // Row now points to the parent the component currently sits in.
            componentBook.setValue("PARENT_NAME", getFieldName(getCompleteName(loParent)));
            componentBook.setValue("PARENT_METHOD", getMethodName(getCompleteName(loParent)));
            componentBook.setValue("CONSTRAINTS", lsConstraint);
            componentBook.setValue("SORT", lnSort);

            // If PARENT_NAME, CONSTRAINTS and SORT equal the original row, only properties
            // changed. The row is saved without writeback and only the properties are merged;
            // otherwise the row is written and the tree paths below it are rebuilt.
            if (componentBook.equals(componentBook.getOriginalDataRow(), comparedColumns)) {
                debug("-------- Internal Update field: ",
                    componentBook.getValue("NAME"),
                    "  ",
                    lsConstraint,
                    "  ",
                    lnSort);

                ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                componentBook.saveSelectedRow();
                ((RemoteDataBook)componentBook).setWritebackEnabled(true);

                mergeProperties(aoModelObject, sourceEditor);
            }
            else {
                debug("-------- Update field: ",
                    componentBook.getValue("NAME"),
                    "  ",
                    lsConstraint,
                    "  ",
                    lnSort);

                mergeImports(sourceEditor);

                putTreePath(aoModelObject, aoModelObjectFinder.getChild(componentBook));

                componentBook.saveSelectedRow();
                doSynchronizeModelSelection(aoModelObject, false);

                mergeProperties(aoModelObject, sourceEditor);

                // The tree path of this row changed, so every descendant field registered with a
                // tree path gets its new path.
                updateChildFields(aoModelObjectFinder.getChild(componentBook),
                    componentBook.getDataPage(componentBook),
                    sourceEditor);
            }

        }
        catch (ModelException leME) {
            throw new RuntimeException("---------------- Source Save Error!!!", leME);
        }
    }

    /**
     * Walks the detail pages depth-first. Only objects that already have a tree path get a new
     * one; the rest are left unregistered.
     */
    private void updateChildFields(TreePathFinder aoTreePathFinder, IDataPage aoDataPage, SimpleJavaSource aoSource)
      throws ModelException {
        aoDataPage.fetchAll();

        for (int i = 0, lnRows = aoDataPage.getRowCount(); i < lnRows; i++) {
            IChangeableDataRow loDataRow = aoDataPage.getDataRow(i);

            TreePathFinder loTempTreePathFinder = aoTreePathFinder.getChild(loDataRow);

            Object loModelObject = aoSource.getFieldValue(loDataRow.getValueAsString("NAME"));

            if (containsTreePath(loModelObject)) {
                putTreePath(loModelObject, loTempTreePathFinder);
            }

            updateChildFields(loTempTreePathFinder, componentBook.getDataPage(loDataRow), aoSource);
        }
    }

    private String createComponentFieldName(IContainer aoParent,
        String asParentFieldName,
        IComponent aoComponent,
        SimpleJavaSource aoWorkScreenSourceWriter)
      throws ModelException {
        // Children of a split panel, tabsets excepted, are named after the parent field plus First
        // or Second by index. Example: parent splitMain gives splitMainFirst for index 0 and
        // splitMainSecond otherwise.
        if (aoParent instanceof ISplitPanel && !(aoParent instanceof ITabsetPanel)) {
            if (aoParent.indexOf(aoComponent) == 0) {
                setCompleteName(aoComponent, asParentFieldName + "First");
            }
            else {
                setCompleteName(aoComponent, asParentFieldName + "Second");
            }
        }

        return createFieldName(aoComponent, aoWorkScreenSourceWriter);
    }

}
