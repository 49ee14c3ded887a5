package com.obnodor.visionx.wizards.report;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.IToggleButton;

/**
 * A page of the report wizard which allows to add an action to show the report with a button click.
 */
public class ReportActionPage extends WizardPage
{
    
    /**
     * Stores the data book of the work screens.
     */
    private IDataBook workScreens;
    
    /**
     * Stores a dynamic data book to list the buttons of the current selected work screen.
     */
    private MemDataBook actionsBook;
    
    /**
     * Stores the radio buttons representing selection modes.
     */
    private ActionGroup actionGroup;
    
    /**
     * Stores the radio button to add the action manually.
     */
    private UIRadioButton manualRadio;
    
    /**
     * Stores the radio button to add the action automatically to a button of the selected work screen.
     */
    private UIRadioButton autoRadio;
    
    /**
     * Stores the hint label describing the manual option.
     */
    private UILabel hintLabel;
    
    /**
     * Stores the table for selecting the button to be used as action.
     */
    private UITable actionTable;
    
    /**
     * Creates a page of the report wizard.
     * 
     * @param pWizard the parent wizard.
     * @throws Exception if the content of the page could not be created.
     */
    public ReportActionPage(Wizard pWizard) throws Exception
    {
        super(pWizard);
        
        actionsBook = new MemDataBook();
        actionGroup = new ActionGroup();
        
        manualRadio = new UIRadioButton();
        autoRadio = new UIRadioButton();
        hintLabel = new UILabel();
        
        actionTable = new UITable();
        
        setName("Create action");

        workScreens = getDataBook("workScreens");
        
        UILabel         uiHintLabel;
        
        RowDefinition   rdActions;
        UIFormLayout    flMain;
        
        rdActions = new RowDefinition();
        rdActions.addColumnDefinition(new ColumnDefinition("BUTTON", new StringDataType()));
        rdActions.addColumnDefinition(new ColumnDefinition("FIELD", new ObjectDataType()));
        rdActions.getColumnView(null).setColumnNames(new String[] {"BUTTON"});
        
        actionsBook.setName("actions");
        actionsBook.setRowDefinition(rdActions);
        actionsBook.open();
        
        uiHintLabel = new UILabel("Choose one of the following options to show the report with one button click.");
        
        manualRadio.setText("<html>Add <b>\"Show report\"</b> manually</html>"); 
        autoRadio.setText("<html>Add <b>\"Show report\"</b> automatically</html>");
        
        actionTable.setDataBook(actionsBook);
        
        setFinishOnDoubleClicked(actionTable);
        
        actionGroup.addButton(manualRadio);
        actionGroup.addButton(autoRadio);
        actionGroup.setAutoDispatchActionEventOnSetSelect(true);
        actionGroup.eventAction().addListener(this, "doRadioChanged");

        hintLabel.setText("<html>" 
                          + "<ol><li>Add a button to your screen and open the customizer.</li>"
                          + "<li>Use command <b>Show report</b> and choose the report.</li></ol>"
                          + "</html>");
        
        flMain = new UIFormLayout();
        setLayout(flMain);
        
        add(uiHintLabel, flMain.getConstraints(0, 0, -1, 0));
        
        flMain.setVerticalGap(10);
        add(manualRadio, flMain.getConstraints(0, 1, -1, 1));
        
        // The negative gaps pull the hint label and the next radio button closer to the manual
        // option above them.
        flMain.setVerticalGap(-10);
        add(hintLabel, flMain.getConstraints(0, 2, -1, 2));
        
        flMain.setVerticalGap(-5);
        add(autoRadio, flMain.getConstraints(0, 3, -1, 3));
        
        flMain.setVerticalGap(2);
        add(actionTable, flMain.getConstraints(0, 4, -1, -1));
        
        setPreferredSize(new UIDimension(450, 250));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isForwardAllowed() throws Throwable
    {
        // Manual, at index 0, can always proceed. Automatic needs a button selected in the table.
        return actionGroup.getSelectedIndex() == 0 || (actionsBook != null && actionsBook.getSelectedRow() >= 0);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinishAllowed() throws Throwable
    {
        return isForwardAllowed() && super.isFinishAllowed();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void activatePage() throws Throwable
    {
        super.activatePage();
    }
    
    /**
     * Lists the buttons of the current work screen.
     * 
     * @throws ModelException if the buttons could not be listed.
     */
    public void init() throws ModelException
    {
        actionGroup.setSelectedIndex(0);
        
        // The listener is removed while the rows are rebuilt, so refilling the book does not
        // trigger table selection handling. It is added again below only if buttons exist.
        actionsBook.eventAfterRowSelected().removeListener(this);
        actionsBook.setReadOnly(false);
        
        actionsBook.deleteAllRows();
        
        Object object;
       	
        SimpleJavaSource source = (SimpleJavaSource)workScreens.getValue("INSTANCES");
        
        String[] fieldNames = source.getFieldNames();
        
        for (int i = 0; i < fieldNames.length; i++)
        {
            object = source.getFieldValue(fieldNames[i]);
            
            // Only plain buttons are listed; toggle buttons are skipped.
            if (object instanceof IButton && !(object instanceof IToggleButton))
            {
                actionsBook.insert(false);
                
                String text = ((IButton)object).getText();
                
                // A button without text is shown by its field name, with the image's file name in
                // gray when it has an image.
                if (StringUtil.isEmpty(text))
                {
                    IImage image = ((IButton)object).getImage();
                    
                    if (image != null)
                    {
                        text = "<html>" + fieldNames[i] + "<i><span style=\"color:gray;\"> (" + FileUtil.getName(image.getImageName()) + ")</span></i></html>";
                    }
                    else
                    {
                        text = "<html>" + fieldNames[i] + "</html>";
                    }
                }
                
                actionsBook.setValue("BUTTON", text);
                actionsBook.setValue("FIELD", object);
            }
        }

        // No row starts selected, so Manual stays chosen after init.
        actionsBook.setSelectedRow(-1);
        actionsBook.setReadOnly(true);
        
        //select manual if no button existing
        boolean hasButtons = actionsBook.getRowCount() > 0;

        autoRadio.setEnabled(hasButtons);
        actionTable.setEnabled(hasButtons);
        
        if (hasButtons)
        {
            // Rows are sorted by the displayed text, which for HTML entries includes the markup.
            actionsBook.setSort(new SortDefinition(new String[] {"BUTTON"}));
            actionsBook.eventAfterRowSelected().addListener(this, "doTableChanged");
            autoRadio.setForeground(null);
        }
        else
        {
            // With no buttons, the disabled automatic option is also grayed.
            autoRadio.setForeground(UIColor.gray);
        }
    }

    /**
     * Process the actions of this wizard page.
     * 
     * @throws Throwable if the action could not be created.
     */
    public void processCreateWizardAction() throws Throwable
    {
        if (actionGroup.getSelectedIndex() == 1)
        {
            Throwable[] t = new Throwable[1];
            
            // The action is created on the UI thread. Any failure is passed back through the array
            // and rethrown here.
            UIComponent.invokeAndWait(new CreateActionRunnable(this, t));
            
            if (t[0] != null)
            {
                throw t[0];
            }
        }
    }
    
    /**
     * Receives the action event of the radio buttons and updates the table selection and the hint
     * label according to the selected option.
     * 
     * @throws Exception if the selection could not be changed.
     */
    public void doRadioChanged() throws Exception
    {
        if (actionGroup.getSelectedIndex() >= 0)
        {
            if (actionGroup.getSelectedIndex() == 0)
            {
                IDataBook db = actionTable.getDataBook();
                
                if (db != null)
                {
                    // Choosing Manual clears the table selection, so automatic mode cannot stay
                    // half selected.
                    db.setSelectedRow(-1);
                }
                
                hintLabel.setForeground(null);
            }
            else
            {
                hintLabel.setForeground(UIColor.gray);
            }
            
            notifyRepaint();
        }
    }
    
    /**
     * Selects the button in the designer when a button is selected in the table or sets
     * the radio button for manual creation otherwise.
     * 
     * @param pEvent the event.
     * @throws ModelException if the row could not be read.
     */
    public void doTableChanged(DataBookEvent pEvent) throws ModelException
    {
        if (actionsBook.getSelectedRow() >= 0)
        {
            if (actionGroup.getSelectedIndex() != 1)
            {
                // Picking a button in the table switches to Automatic and selects the button in
                // the designer.
                actionGroup.setSelectedIndex(1);
            }
  
            getWizardManager().getDesigner().doSelectComponent((IComponent)actionsBook.getValue("FIELD"));
        }
        else
        {
            if (actionGroup.getSelectedIndex() != 0)
            {
                actionGroup.setSelectedIndex(0);
            }
        }
    }
}
