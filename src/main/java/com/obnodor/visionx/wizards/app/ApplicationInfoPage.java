package com.obnodor.visionx.wizards.app;

import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.InvokeLaterThread;
import jvx.rad.util.CallableHandler;

/**
 * The <code>ApplicationInfoPage</code> is responsible for entering the template and the name of an application.
 */
public class ApplicationInfoPage extends WizardPage
{
    
    /** The form layout of this page. */
    private UIFormLayout         layout              = new UIFormLayout();
    /** The label holding the template label. */
    private UILabel              templateLabel       = new UILabel();
    /** The label holding the title label. */
    private UILabel              titleLabel          = new UILabel();
    /** The label holding the folder label. */
    private UILabel              folderLabel         = new UILabel();
    /** The label holding the description label. */
    private UILabel              descriptionLabel    = new UILabel();
    /** The editor holding the template name. */
    private UIEditor             templateEditor      = new UIEditor();
    /** The editor holding the application title. */
    private UIEditor             titleEditor         = new UIEditor();
    /** The editor holding the folder name. */
    private UIEditor             nameEditor          = new UIEditor();
    /** The editor holding the applcation description. */
    private UIEditor             descriptionEditor   = new UIEditor();
    /** The {@link IDataBook} holding the applications. */
    private IDataBook            applicationsBook;
    /** The {@link IDataBook} holding the life cycle objects. */
    private IDataBook            lifeCycleObjectsBook;
    /** The {@link IDataBook} holding the templates. */
    private IDataBook            templatesBook;
    /** The {@link IDataRow} holding the set template. */
    private IDataRow             templateRow;
    
    /** The {@link CallableHandler} for the eventTemplateChanged(). */
    private CallableHandler      templateChangedHandler;
    
    
    //****************************************************************************************************
    //* Constructors                                                                                     *
    //****************************************************************************************************
    
    /**
     * Creates a new instance of <code>ApplicationInfoPage</code>.
     * 
     * @param wizard The {@link Wizard} holding this page.
     * @throws Exception If retrieving the {@link IDataBook}s fails.
     */
    public ApplicationInfoPage(Wizard wizard) throws Exception
    {
        super(wizard);
        setName("Application info");
        
        applicationsBook = getDataBook("applications");
        lifeCycleObjectsBook = getDataBook("lifeCycleObjects");
        templatesBook = getDataBook("applicationTemplates");

        // Detached row holding the chosen template, filled from templatesBook through the linked
        // cell editor.
        templateRow = templatesBook.createEmptyDataRow(null);
        // The listener is attached before any values are set, so choosing a template, or setting
        // one in initApplication, reaches applyTemplate.
        templateRow.eventValuesChanged().addListener(this, "doTemplateChanged");
        // Choosing an entry copies NAME, CLASSNAME, DISPLAYNAME and DISPLAYNAME_TRANSLATED from
        // templatesBook into templateRow.
        UILinkedCellEditor cellEditor = new UILinkedCellEditor(new ReferenceDefinition(new String[] {"NAME", "CLASSNAME","DISPLAYNAME", "DISPLAYNAME_TRANSLATED"},
                                                                                       templatesBook,
                                                                                       new String[] {"NAME", "CLASSNAME", "DISPLAYNAME", "DISPLAYNAME_TRANSLATED"}));
        // The editor shows DISPLAYNAME_TRANSLATED, which initApplication fills through
        // translate().
        templateRow.getRowDefinition().getColumnDefinition("DISPLAYNAME_TRANSLATED").getDataType().setCellEditor(cellEditor);
        
        templateLabel.setText("Template");
        templateEditor.setDataRow(templateRow);
        templateEditor.setColumnName("DISPLAYNAME_TRANSLATED");

        titleLabel.setText("Title");
        titleEditor.setDataRow(applicationsBook);
        titleEditor.setColumnName("TITLE");
        titleEditor.setSavingImmediate(true);

        folderLabel.setText("Folder");
        nameEditor.setDataRow(applicationsBook);
        nameEditor.setColumnName("NAME");
        nameEditor.setSavingImmediate(true);
        nameEditor.setMinimumSize(150, Integer.MIN_VALUE);

        descriptionLabel.setText("Description");
        descriptionEditor.setDataRow(applicationsBook);
        descriptionEditor.setColumnName("DESCRIPTION");

        layout.setHorizontalAlignment(UIFormLayout.ALIGN_LEFT);
        layout.setVerticalAlignment(UIFormLayout.ALIGN_TOP);
        setLayout((ILayout)layout);

        add(templateLabel, layout.getConstraints(0, 0, 0, 0));
        // The template editor is left aligned and not stretched, unlike the title and description
        // editors.
        add(templateEditor, layout.getLeftAlignedConstraints(1, 0, -1, 0));

        add(titleLabel, layout.getConstraints(0, 1, 0, 1));
        add(titleEditor, layout.getConstraints(1, 1, -1, 1));

        add(folderLabel, layout.getConstraints(0, 2, 0, 2));
        // The folder editor spans only column 1, so its width comes from its minimum size.
        add(nameEditor, layout.getConstraints(1, 2, 1, 2));
        
        add(descriptionLabel, layout.getConstraints(0, 3, 0, 3));
        // The description editor runs to the last row and column, so it takes up the remaining
        // space.
        add(descriptionEditor, layout.getConstraints(1, 3, -1, -1));
    }
    
    
    
    //****************************************************************************************************
    //* Event handler                                                                                    *
    //****************************************************************************************************
    
    /**
     * @see com.obnodor.visionx.wizard.WizardPage#getErrorMessage()
     */
    public String getErrorMessage() throws Throwable
    {
        // The checks run in order: title, then name, then uniqueness. Only the first failure is
        // reported.
        String name = applicationsBook.getValueAsString("NAME");
        
        if (applicationsBook.getValue("TITLE") == null)
        {
            return "\"Title\" may not be empty!";
        }
        
        if (name == null)
        {
            return "\"Name\" may not be empty!";
        }
        
        if (name != null)
        {
            // The first match may be the record being edited. A second match after it means the
            // name is already taken. The comparison ignores case, so "App" and "app" collide.
            int idx = applicationsBook.searchNext(new LikeIgnoreCase("NAME", name), 0);
            
            if (applicationsBook.searchNext(new LikeIgnoreCase("NAME", name), idx + 1) >= 0)
            {
                return "Application with the name \"" + name + "\" already exists!";
            }
        }
        
        return null;
    }
    
    /**
     * @see com.obnodor.visionx.wizard.WizardPage#activatePage()
     */
    public void activatePage() throws Throwable
    {
        // The formatting listener is active only while the page is shown. finishPage and
        // cancelPage remove it again.
        applicationsBook.eventValuesChanged().addListener(this, "doValueChangedApplications", 0);
    }
    
    /**
     * @see com.obnodor.visionx.wizard.WizardPage#finishPage()
     */
    public void finishPage() throws Throwable
    {
        applicationsBook.eventValuesChanged().removeListener(this, "doValueChangedApplications");
    }
    
    /**
     * @see com.obnodor.visionx.wizard.WizardPage#cancelPage()
     */
    public void cancelPage() throws Throwable
    {
        applicationsBook.eventValuesChanged().removeListener(this, "doValueChangedApplications");
    }
    
    /**
     * Initializes a new application. The templates are translated and the template without a name is preselected,
     * then a new record is added to the applications.
     * <p>
     * The following wizard data is used for initalization: <code>APPLICATION_NAME</code>,
     * <code>APPLICATION_TITLE</code> and <code>APPLICATION_DESCRIPTION</code>
     * 
     * @throws ModelException If the templates or the new application record could not be accessed or set.
     */
    public void initApplication() throws ModelException
    {
        // Fills DISPLAYNAME_TRANSLATED, which the template editor displays.
        translate(templatesBook, new String[]{"DISPLAYNAME"}, new String[]{"DISPLAYNAME_TRANSLATED"});
        
        boolean bTemplatesExist = templatesBook.getRowCount() >= 1;
        
        templateLabel.setVisible(bTemplatesExist);
        templateEditor.setVisible(bTemplatesExist);
        
        // Template label and editor are hidden when there are no templates.
        if (bTemplatesExist)
        {
            // The template without a NAME is preselected. If there is none, templateRow is
            // cleared.
            int idx = templatesBook.searchNext(new Equals("NAME", null));
            
            if (idx >= 0)
            {
                // Setting templateRow fires doTemplateChanged, which applies the template.
                templateRow.setValues(new String[] {"NAME", "DISPLAYNAME", "DISPLAYNAME_TRANSLATED", "CLASSNAME"},
                                      templatesBook.getDataRow(idx).getValues(new String[] {"NAME", "DISPLAYNAME", "DISPLAYNAME_TRANSLATED", "CLASSNAME"}));
            }
            else
            {
                templateRow.setValues(null, (Object[])null);
            }
        }
        else
        {
            // No templateRow values change here, so no event fires; the empty template is applied
            // directly.
            applyTemplate(null);
        }
        
        // insert(false) adds the new row after the selected one, so selecting the last row first
        // puts the new record at the end. With an empty book this selects -1.
        applicationsBook.setSelectedRow(applicationsBook.getRowCount() - 1);
        
        // Get name, title and description from wizard data.
        String name = (String)getWizardData("APPLICATION_NAME");
        String title = (String)getWizardData("APPLICATION_TITLE");
        String description = (String)getWizardData("APPLICATION_DESCRIPTION");
        
        // If data is not given, provide standard values.
        name = VisionXUtil.getUniqueName(applicationsBook, "NAME", name != null ? name : translate("NewApplication"));
        title = VisionXUtil.getUniqueName(applicationsBook, "TITLE", title != null ? title : translate("New application"));
        description = description != null ? description : translate("This is my first application.");
        
        applicationsBook.insert(false);
        applicationsBook.setValues(new String[] {"TITLE", "NAME", "DESCRIPTION"}, 
                                   new String[] {title, name, description});
    }
    
    /**
     * Creates the application. The package, application class and template are saved to the application record and
     * the life cycle objects for the application and the session are created.
     * 
     * @throws ModelException If the generated data could not be set or saved.
     */
    public void processCreateApplication() throws ModelException
    {
        // The package is derived from the application NAME and the current user's EMAIL.
        String packageName = VisionXUtil.getPackageName(applicationsBook.getValueAsString("NAME"), 
                                                        getDataBook("currentUserSettings").getValueAsString("EMAIL"));
        // The template's CLASSNAME becomes the application class and its NAME the template. Both
        // are null when no template was chosen.
        applicationsBook.setValues(new String[] {"PACKAGE", "APPCLASSNAME", "TEMPLATE"}, new Object[] { packageName, templateRow.getValue("CLASSNAME"), templateRow.getValue("NAME")});
        applicationsBook.saveSelectedRow();
        
        // Prefix for the generated class names. For package "a.b" this gives "a.b.Application" and
        // "a.b.Session"; without a package just "Application" and "Session".
        String className = (packageName != null ? packageName + "." : "");
        
        // Create the application and session life cycle objects.
        lifeCycleObjectsBook.insert(false);
        lifeCycleObjectsBook.setValue("NAME", "Application");
        lifeCycleObjectsBook.setValue("CLASSNAME", className + "Application");
        lifeCycleObjectsBook.setValue("TYPE", "A");
        lifeCycleObjectsBook.setValue("DESCRIPTION", "The Application management for " + applicationsBook.getValueAsString("NAME") + ".");
        lifeCycleObjectsBook.saveSelectedRow();
        
        lifeCycleObjectsBook.insert(false);
        lifeCycleObjectsBook.setValue("NAME", "Session");
        lifeCycleObjectsBook.setValue("CLASSNAME", className + "Session");
        // The session class extends the application class created just before.
        lifeCycleObjectsBook.setValue("SUPERCLASS", className + "Application");
        lifeCycleObjectsBook.setValue("TYPE", "S");
        lifeCycleObjectsBook.setValue("DESCRIPTION", "The Session management for " + applicationsBook.getValueAsString("NAME") + ".");
        lifeCycleObjectsBook.saveSelectedRow();

        // The current sort is applied again so the new record takes its sorted place in the list.
        applicationsBook.setSort(applicationsBook.getSort());

        // On an InvokeLaterThread the queued work runs now, so it is done before the list scrolls
        // to the new application.
        if (Thread.currentThread() instanceof InvokeLaterThread)
        {
            ((InvokeLaterThread) Thread.currentThread()).executeInvokeLater();
        }
        
        if (getWizardManager().getVisionX() instanceof VisionX)
        {
            ((VisionX)getWizardManager().getVisionX()).scrollToApplication(applicationsBook.getValueAsString("ID"));
        }
    }
    
    /**
     * Listener for value changes of the applications. Sets the formatted title as NAME if only the title has changed
     * and formats a changed NAME value.
     * 
     * @param event The {@link DataRowEvent}.
     * @throws ModelException If setting the formatted value as NAME fails.
     */
    public void doValueChangedApplications(DataRowEvent event) throws ModelException
    {
        // NAME is derived from TITLE only when NAME itself did not change in the same event, so a
        // name the user typed is not overwritten.
        if (!event.isChangedColumnName("NAME") && event.isChangedColumnName("TITLE"))
        {
            String title  = VisionXUtil.formatObjectName(event.getChangedDataRow().getValueAsString("TITLE"));
            event.getChangedDataRow().setValue("NAME", title);
        }
        
        if (event.isChangedColumnName("NAME"))
        {
            String name = event.getChangedDataRow().getValueAsString("NAME");
            
            // An emptied NAME is left as null; getErrorMessage reports it.
            if (name != null)
            {
                event.getChangedDataRow().setValue("NAME", VisionXUtil.formatObjectName(name));
            }
        }
    }

    /**
     * Applies the name of the newly selected template.
     * 
     * @param pEvent The {@link DataRowEvent}.
     * @throws ModelException If the template name could not be read.
     */
    public void doTemplateChanged(DataRowEvent pEvent) throws ModelException
    {
        applyTemplate(pEvent.getChangedDataRow().getValueAsString("NAME"));
    }
    
    /**
     * Returns the {@link CallableHandler} that is called when the selected <code>TEMPLATE</code> has changed.
     * 
     * @return The {@link CallableHandler}.
     */
    
    public CallableHandler eventTemplateChanged()
    {
        // Created lazily. Until then applyTemplate dispatches nothing.
        if (templateChangedHandler == null)
        {
            templateChangedHandler = new CallableHandler(new Class[] {String.class});
        }
        
        return templateChangedHandler;
    }
    
    /**
     * Helper method that dispatches {@link #eventTemplateChanged()} and sets the <code>APPLICATION_TEMPLATE</code>
     * wizard data.
     * 
     * @param pTemplate The new name of the template.
     */
    private void applyTemplate(String pTemplate)
    {
        if (templateChangedHandler != null)
        {
            templateChangedHandler.dispatchEvent(new Object[] {pTemplate});
        }
        
        // The wizard data is set even when no handler exists. A null template is stored as null.
        setWizardData("APPLICATION_TEMPLATE", pTemplate);
    }
}
