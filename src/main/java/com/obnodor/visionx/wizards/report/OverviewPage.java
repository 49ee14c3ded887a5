/*
 * Runs the first step of the report wizard. It lists the reports of the active work screen in a
 * table and offers three radio choices: create, edit or delete a report. Each activation calls
 * refreshPage, which reopens the screen and reloads the report list only when the screen's class
 * name has changed, then enables the options according to whether reports exist. doRadioChanged
 * picks the next wizard from the radio choice, and doTableChanged keeps the radio choice in line
 * with the table selection and stores the selected row as "REPORT_DATA". For deletion, process
 * queues processDeleteActions and then processDeleteTemplate, and both read that shared row.
 */
package com.obnodor.visionx.wizards.report;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.designer.DesigntimeListenerInfo;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.EditReportWizard;
import com.obnodor.visionx.wizards.NewReportWizard;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The first page of the report wizard which lists all available reports of the currently active screen.
 */
public class OverviewPage extends WizardPage
{
    
    /**
     * Stores the radio buttons representing wizard decisions.
     */
    private ActionGroup actionGroup;
    
    /**
     * Stores the radio button which represents to create a new report by a wizard.
     */
    private UIRadioButton createRadio;
    
    /**
     * Stores the radio button which represents to use an existing report by a wizard.
     */
    private UIRadioButton editRadio;
    
    /**
     * Stores the radio button which represents to delete an existing report.
     */
    private UIRadioButton deleteRadio;
    
    /**
     * Stores the table to list all available reports.
     */
    private UITable reportTable;
    
    /**
     * Stores the name of the last loaded screen.
     */
    private String lastClassName;
    
    /**
     * Stores if the product's license supports reporting.
     */
    private boolean reportingLicensed;
    
    /**
     * Creates a new page of the report wizard.
     * 
     * @param pWizard the parent wizard.
     * @throws Exception if the content of this page could not be created.
     */
    public OverviewPage(Wizard pWizard) throws Exception
    {
        super(pWizard);
        
        actionGroup = new ActionGroup();
        
        createRadio = new UIRadioButton();
        editRadio = new UIRadioButton();
        deleteRadio = new UIRadioButton();
        reportTable = new UITable();
        
        setName("Select option");
        
        UILabel             uiHintLabel;
        RowDefinition       rdReports;
        UIFormLayout        flMain;
        
        rdReports = new RowDefinition();
        rdReports.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
        rdReports.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));
        rdReports.getColumnView(null).setColumnNames(new String[] {"NAME"});
        
        uiHintLabel = new UILabel("Edit an existing or create a new Report.");
        createRadio.setText("Create a new Report"); 
        editRadio.setText("Edit an existing Report");
        deleteRadio.setText("Delete an existing Report");
        
        // Double-clicking a report row is wired to move forward; the click first selects the row,
        // which doTableChanged turns into the edit option.
        setForwardOnDoubleClicked(reportTable);

        // The order of addButton calls fixes the indices checked throughout this class: 0 is
        // create, 1 is edit, 2 is delete, and -1 means nothing is selected.
        actionGroup.addButton(createRadio);
        actionGroup.addButton(editRadio);
        actionGroup.addButton(deleteRadio);
        // Programmatic setSelectedIndex calls from refreshPage and doTableChanged therefore also
        // reach doRadioChanged, so the next wizard follows them.
        actionGroup.setAutoDispatchActionEventOnSetSelect(true);
        actionGroup.eventAction().addListener(this, "doRadioChanged");
        
        flMain = new UIFormLayout();
        setLayout(flMain);
        
        add(uiHintLabel, flMain.getConstraints(0, 0, -1, 0));
        
        flMain.setVerticalGap(10);
        add(createRadio, flMain.getConstraints(0, 1, -1, 1));

        flMain.setVerticalGap(10);
        add(editRadio, flMain.getConstraints(0, 2, -1, 2));
        
        flMain.setVerticalGap(2);
        add(deleteRadio, flMain.getConstraints(0, 3, -1, 3));
        
        flMain.setVerticalGap(2);
        add(reportTable, flMain.getConstraints(0, 4, -1, -1));
        
        setPreferredSize(new UIDimension(400, 250));
        
        LicenseInfo info = getWizardManager().getVisionX().getLicenseInformation();
        
        // Either reporting feature counts; refreshPage uses this flag to decide whether the report
        // type column is shown.
        reportingLicensed = info.hasFeature(ProductFeature.XlsReporting) || info.hasFeature(ProductFeature.XmlReporting);
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
    public boolean isForwardAllowed() throws Throwable
    {
	    IDataBook db = reportTable.getDataBook();
	    
	    int itemIndex = actionGroup.getSelectedIndex();
	    
	    // Create always moves forward, and edit only when a report row is selected. Delete and "no
	    // option" never move forward, because delete is completed on this page through
	    // isFinishAllowed.
	    return itemIndex == 0 || (itemIndex == 1 && db != null && db.getSelectedRow() >= 0);
    }
    
    @Override
    public boolean isFinishAllowed() throws Throwable
    {
        IDataBook db = reportTable.getDataBook();

        WizardFrame wizardFrame = getWizardFrame();
        
        // Finish is allowed when the frame shows some other page, which leaves this page's checks
        // to that page. It is also allowed when delete is chosen with a selected row; for example,
        // index 2 with selected row 0 allows finishing here.
        return (wizardFrame != null && wizardFrame.getCurrentWizardPage() != this) || (actionGroup.getSelectedIndex() == 2 && db != null && db.getSelectedRow() >= 0);
    }
	
    /**
     * {@inheritDoc}
     */
	@Override
    public void activatePage() throws Throwable
    {
	    super.activatePage();
	    
	    // Runs on every activation; the expensive reload inside refreshPage happens only when the
	    // work screen has changed.
	    refreshPage();
    }
	
    /**
     * Resets the table and the selected option.
     * 
     * @throws ModelException if the table could not be reset.
     */
    public void init() throws ModelException
    {
	    // Unbinding the table and clearing lastClassName forces the next refreshPage to reload the
	    // screen and its reports.
	    reportTable.setDataBook(null);

	    // -1 makes refreshPage select the create option on the next activation.
	    actionGroup.setSelectedIndex(-1);
	    
	    lastClassName = null;
    }
    
    /**
     * Finishes the next wizard or adds the tasks to delete the selected report.
     * 
     * @throws Throwable if processing failed.
     */
    public void process() throws Throwable
    {
	    // For create or edit, finishing is delegated to the wizard that doRadioChanged chose. For
	    // delete, two tasks are queued so that the actions are removed before the template is
	    // deleted.
	    if (createRadio.isSelected() || editRadio.isSelected())
	    {
	        getNextWizard().finishWizard();
	    }
	    else if (deleteRadio.isSelected())
	    {
	        // Tasks name their methods by string, so renaming processDeleteActions or
	        // processDeleteTemplate requires changing these literals too.
	        addTask(new Task("Remove actions", this, "processDeleteActions"));
	        addTask(new Task("Delete template", this, "processDeleteTemplate"));
	    }
    }
	
	/**
	 * Removes the assigned actions (event listener) and component to show the selected report.
	 * A check force that only the report listeners are removed.
	 * 
	 * @throws Throwable if the actions could not be removed.
	 */
	public void processDeleteActions() throws Throwable
	{
        // These data books are looked up by name from the wizard manager; each name must match a
        // book registered there.
        IDataBook workScreens   = getWizardManager().getDataBook("workScreens");
        IDataBook mbbEvents     = getWizardManager().getDataBook("workScreenMemberEvents");
        IDataBook workActions   = getWizardManager().getDataBook("workScreenActions");
        IDataBook lifecycle     = getWizardManager().getDataBook("lifeCycleObjectActions");
        
        UIDesigner      designer = getWizardManager().getDesigner();
        
        // The designer is synchronized before the screen's instances and action rows are read
        // below.
        designer.doSynchronizeServer();
        
        //get instances of current worksreen
        SimpleJavaSource source = (SimpleJavaSource)workScreens.getValue("INSTANCES");
	    
	    // Every field of the screen source that holds a UIButton is collected, so buttons wired to
	    // a removed action can have their listeners detached later.
	    String[] fieldNames = source.getFieldNames();
	    
	    List<UIButton> buttons = new ArrayList<UIButton>();
	    
	    Object object;
	    
	    for (int i = 0; i < fieldNames.length; i++)
	    {
            object = source.getFieldValue(fieldNames[i]);
         
            if (object instanceof UIButton)
            {
                buttons.add((UIButton)object);
            }
	    }
	    
	    //get method names of the report
        IDataRow report = (IDataRow)getWizardData("REPORT_DATA");
        
        // CLIENTMETHOD names the client call that shows the report; ACTIONS is a comma-separated
        // list of the action names whose source calls it.
        String clientMethod = report.getValueAsString("CLIENTMETHOD");   
        String actionNames  = report.getValueAsString("ACTIONS");
        
        debug("processDeleteActions action functions: ", actionNames);
        
	    try
        {
	        if (actionNames != null)
	        {
	            // The split does no trimming, so a name written with surrounding spaces finds no
	            // matching action row.
	            String[] allActionNames = actionNames.split(",");

	            //actions
	            for (int i = 0; i < allActionNames.length; i++)
	            {
	                //get client method
	                int actionRow = workActions.searchNext(new Equals("NAME", allActionNames[i]));
	                
	                // searchNext returns a negative row when no action has this name, and that
	                // name is then skipped.
	                if (actionRow >= 0)
	                {
	                    workActions.setSelectedRow(actionRow);

	                    // Only the code inside the action's block is edited; the result is written
	                    // back as the whole SOURCE value.
	                    String clientSource = DesigntimeListenerInfo.getSourceInsideBlock(workActions.getValueAsString("SOURCE"));
	                    
                        debug("processDeleteActions action found: ", clientSource);
                        
                        //remove lines of clientMethod
                        if (clientSource != null)
                        {
                            String newClientSource = clientSource;
                            // Every statement that calls clientMethod() is cut out. For
                            // "a();\nshowReport();\nb();" with clientMethod "showReport", start is
                            // the ';' after a(), end is the ';' after showReport(), and the result
                            // is "a();\nb();".
                            int startIndex = newClientSource.indexOf(clientMethod + "()");
                            
                            while (startIndex >= 0)
                            {
                                // start is the nearest ';', '}' or '{' before the call, or -1 when
                                // there is none, in which case start + 1 cuts from the beginning.
                                int start = Math.max(Math.max(newClientSource.lastIndexOf(';', startIndex), newClientSource.lastIndexOf('}', startIndex)), newClientSource.lastIndexOf('{', startIndex));
                                int end = newClientSource.indexOf(';', startIndex);
                                
                                // Without a following ';' nothing is cut. No later occurrence can
                                // be followed by a ';' either, so the loop stops there.
                                if (end >= 0)
                                {
                                    newClientSource = newClientSource.substring(0, start + 1) + newClientSource.substring(end + 1);
                                }
                                else
                                {
                                    break;
                                }
                                
                                startIndex = newClientSource.indexOf(clientMethod + "()");
                            }
                            
                            // The row is written only when a call was actually removed, so actions
                            // that never called the report stay untouched.
                            if (!clientSource.equals(newClientSource))
                            {
                                debug("processDeleteActions trim source: ", newClientSource);
                                
                                workActions.setValue("SOURCE", newClientSource);
                           
                                //remove listeners only if the action has no more content
                                if (StringUtil.isEmpty(newClientSource))
                                {
                                    // Stays true unless a button wired to this action shows text
                                    // that differs from the action's description; in that case the
                                    // action row is kept.
                                    boolean delete = true;
                                    
                                    //remove listener of buttons
                            	    int buttonCount = buttons.size();
                            	    
                            	    UIButton button;
                            	    // This is the value the screen source holds for the action
                            	    // name, and the button listeners are matched against it.
                            	    String actionName = source.getValueSource(allActionNames[i]);
                            	    
                            	    for (int j = 0; j < buttonCount; j++)
                            	    {
                                        button = buttons.get(j);
                            	        
                                        // The inner call reads the button's listener info, and the
                                        // outer call looks for an "action" listener with this
                                        // action name; a non-null result means the button triggers
                                        // this action.
                                        if (DesigntimeListenerInfo.getDesigntimeListenerInfo(DesigntimeListenerInfo.getDesigntimeListenerInfo(button), "action", actionName) != null)
                                        {
                                            String desc = workActions.getValueAsString("DESCRIPTION");
                                            String text = button.getText();
                                            
                                            // HTML button text is reduced to plain text and given
                                            // a trailing period before the comparison. A button
                                            // labeled "Print" therefore matches the description
                                            // "Print.", and a missing description matches any
                                            // button.
                                            if (text.startsWith("<html>"))
                                            {
                                                text = StringUtil.stripTags(text);
                                            }
                                            
                                            text += ".";
                                            
                                            if (desc == null || text.equals(desc))
                                            {
                                                //set field to select its swing counterpart
                                                designer.doSynchronizeModelSelection(button, false);
                                                
                                                // The member-event row is deleted and saved at once,
                                                // and the listener is then detached from the button
                                                // so the data model and the designer agree.
                                                int eventRow = mbbEvents.searchNext(new Equals("EVENT", "action").and(new Equals("ACTION", actionName)));
                                                
                                                if (eventRow >= 0)
                                                {
                                                    mbbEvents.setSelectedRow(eventRow);
                                                    mbbEvents.delete();
                                                    mbbEvents.saveSelectedRow();
                                                    
                                                    DesigntimeListenerInfo.detachEvent(button, "action", actionName);
                                                 }
                                            }
                                            else
                                            {
                                                //this action has as already a different purpose!
                                                delete = false;
                                            }
                                        }
                            	    }
                                    
                            	    // workActions still points at the row selected above, because
                            	    // the button loop only moves the selection of mbbEvents.
                            	    if (delete)
                            	    {
                            	        workActions.delete();
                            	    }
                            	}
                            }
                        }
	                }
                }
	        }
            
            debug("processDeleteActions client Method: ", clientMethod);
            
            //delete client method
            int clientRow = workActions.searchNext(new Equals("NAME", clientMethod));
            
            // The client method's own action row is removed whether or not any ACTIONS were
            // listed.
            if (clientRow >= 0)
            {
                workActions.setSelectedRow(clientRow);

                debug("processDeleteActions delete Method: ", workActions.createDataRow(null));
                
                workActions.delete();
            }

            //delete server method
            debug("processDeleteActions server Method: ", report.getValue("SERVERMETHOD"));
            
            // The server-side method is looked up in the lifecycle actions by the report's
            // SERVERMETHOD value.
            int serverRow = lifecycle.searchNext(new Equals("NAME", report.getValue("SERVERMETHOD")));
            
            if (serverRow >= 0)
            {
                lifecycle.setSelectedRow(serverRow);

                debug("processDeleteActions delete Method: ", lifecycle.createDataRow(null));

                lifecycle.delete();
            }

            debug("processDeleteActions before save workscreen actions");
            
            // Deletions in workActions and lifecycle persist only through these saves; the
            // member-event deletions were already saved row by row.
            workActions.saveAllRows();

            debug("processDeleteActions before save lifecycle actions");
            
            lifecycle.saveAllRows();
            
            // The undo state is backed up only after both saves succeed. Any failure in the try
            // block is passed to restore with its throwable instead of reaching the caller
            // directly.
            designer.getUndoRedoManager().backup(designer.getSelectedComponent());
        }
        catch (Throwable t)
        {
            designer.getUndoRedoManager().restore(t);
        }
	}
	
	/**
	 * Deletes the report template of the selected report.
	 * 
	 * @throws Throwable if the report template could not be deleted on the server.
	 */
	public void processDeleteTemplate() throws Throwable
	{
        AbstractVisionX visionX = getWizardManager().getVisionX();
        EmbeddedApplication ea = visionX.getCurrentApplication();
        
        UIDesigner designer = ea.getDesigner();
        
        DataRow report = (DataRow)getWizardData("REPORT_DATA");
      
        // FILENAME identifies the template both for the undo backup and for the server call.
        String reportName = (String)report.getValue("FILENAME");
        
        // The template is backed up before the server call below deletes it.
        designer.getUndoRedoManager().backupReportTemplate(reportName, false, false);
        
        // The server object "rtfReport" is called with the current application's name, taken from
        // the "applications" data book, and the template file name.
        visionX.getConnection().call("rtfReport", 
                                     "deleteReportTemplate", 
                                     new Object[] {(String)getDataBook("applications").getValue("NAME"), reportName});
	}
	
	/**
	 * Refreshes the content of this page.
	 * 
	 * @throws Throwable if the page could not be refreshed.
	 */
	private void refreshPage() throws Throwable
	{
        String desiredClassName = getDataBook("workScreens").getValueAsString("CLASSNAME");
        
        // A null lastClassName (after construction or init) forces a reload even when the screen's
        // class name is also null.
        if (lastClassName == null || !CommonUtil.equals(desiredClassName, lastClassName))
        {
            AbstractVisionX visionX          = getWizardManager().getVisionX();
            EmbeddedApplication application  = visionX.getCurrentApplication();
            
            //activate design mode
            application.setDesignModeVisible(true);

            //open the server screen
            if (application.getApplication() instanceof ProjX)
            {
                // The wait cursor is reset in the finally block, so a failing openWorkScreen does
                // not leave it set.
                visionX.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
                
                try
                {
                    ((ProjX)application.getApplication()).openWorkScreen(desiredClassName);
                }
                finally
                {
                    visionX.setCursor(null);
                }
            }
            
            //load available reports of screen
            MemDataBook reports = application.getDesigner().getAvailableReports();
            // The row-selection listener is added to the report book on every reload, so table
            // clicks reach doTableChanged.
            reports.eventAfterRowSelected().addListener(this, "doTableChanged");
            reports.setReadOnly(true);
            
            IRowDefinition rd = reports.getRowDefinition();
            
            // Licensed products show the Type column next to the report name; otherwise only the
            // name is listed. The EXTENSION label and editor are set in both cases.
            if (reportingLicensed)
            {
                rd.getColumnView(null).setColumnNames(new String[] {"EXTENSION", "REPORT"});
            }
            else
            {
                rd.getColumnView(null).setColumnNames(new String[] {"REPORT"});
            }
    
            rd.getColumnDefinition("EXTENSION").setLabel("Type");
    
            rd.getColumnDefinition("REPORT").setWidth(450);
            rd.getColumnDefinition("EXTENSION").getDataType().setCellEditor(VisionXUtil.REPORT_EDITOR);
            
            // This page is detached as a control from the previous book before it is attached to
            // the new one, so only the current book refers to it.
            if (reportTable.getDataBook() != null)
            {
                reportTable.getDataBook().removeControl(this);
            }
            
            reportTable.setDataBook(reports);
            reports.addControl(this);
            
            Wizard nextWizard = getNextWizard();
            
            if (nextWizard != null)
            {
                // The chosen next wizard is restarted after each reload so it works on the newly
                // opened screen.
                nextWizard.startWizard();
            }
            
            // This is set only after a successful reload; if opening the screen throws,
            // lastClassName keeps its old value and the next activation retries.
            lastClassName = desiredClassName;
        }
        
        IDataBook db = reportTable.getDataBook();

        // A missing book counts as having no reports, which disables edit, delete and the table.
        boolean hasReports = db != null && db.getRowCount() > 0;
        
        //edit and delete are only possible with existing reports
        editRadio.setEnabled(hasReports);
        deleteRadio.setEnabled(hasReports);
        
        reportTable.setEnabled(hasReports);
        
        // Create is selected when nothing is chosen, or when edit is chosen but no reports exist.
        // An existing delete choice is not reset here.
        if ((!hasReports && actionGroup.getSelectedIndex() == 1) || actionGroup.getSelectedIndex() < 0)
        {
            actionGroup.setSelectedIndex(0);
        }
	}	

	/**
     * Sets the next wizard according to the selected option.
	 * 
	 * @throws Exception if the next wizard could not be set.
	 */
	public void doRadioChanged() throws Exception
	{
	    int itemIndex = actionGroup.getSelectedIndex();

	    // The next wizard is cleared first, so delete (index 2) ends up with none and is handled
	    // by process on this page.
	    setNextWizard(null);
	    
	    if (itemIndex >= 0)
	    {
    	    if (itemIndex == 0)
    	    {
    	        setNextWizard(getWizardManager().getWizard(NewReportWizard.class));
    	        
                IDataBook db = reportTable.getDataBook();
                
                if (db != null)
                {
                    // Clearing the row fires doTableChanged with no selection, which keeps create
                    // selected and sets REPORT_DATA to null.
                    db.setSelectedRow(-1);
                }
    	    }
    	    else if (itemIndex == 1)
    	    {
                setNextWizard(getWizardManager().getWizard(EditReportWizard.class));
    	    }
    	    
    	    // Runs only for a real choice; index -1 leaves the next wizard null and skips the
    	    // repaint.
    	    notifyRepaint();
	    }
	}
	
	/**
	 * Updates the managed data row on a row change.
	 * 
	 * @param pEvent the event.
	 * @throws ModelException if the row could not be accessed.
	 */
	public void doTableChanged(DataBookEvent pEvent) throws ModelException
	{
	    if (pEvent.getChangedDataBook().getSelectedRow() >= 0)
	    {
    	    // Selecting a row moves "no option" or create to edit, while a delete choice is kept
    	    // so the row can be deleted.
    	    if (actionGroup.getSelectedIndex() < 1)
    	    {
    	        actionGroup.setSelectedIndex(1);
    	    }
    	    
            // The selected row is stored as "REPORT_DATA", which processDeleteActions and
            // processDeleteTemplate read later.
            setWizardData("REPORT_DATA", pEvent.getChangedDataBook().getDataRow(pEvent.getChangedDataBook().getSelectedRow()));
	    }
	    else
	    {
	        // Losing the table selection switches any other choice back to create and clears the
	        // stored report.
	        if (actionGroup.getSelectedIndex() != 0)
	        {
	            actionGroup.setSelectedIndex(0);
	        }
	        
	        setWizardData("REPORT_DATA", null);
	    }
	}
}
