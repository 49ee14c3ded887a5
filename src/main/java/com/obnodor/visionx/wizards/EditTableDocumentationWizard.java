package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.database.ColumnCommentPage;
import com.obnodor.visionx.wizards.database.TableCommentPage;

import jvx.rad.genui.UIImage;

/**
 * The {@link EditTableDocumentationWizard} is a wizard which can edit the comment of all columns
 * and a comment of a table itself of a particular database table.
 */
public class EditTableDocumentationWizard extends Wizard
{
    /**
     * The table comment page.
     */
    private TableCommentPage tableCommentPage;
    
    /**
     * The column comment page.
     */
    private ColumnCommentPage columnCommentPage;
    
    /**
     * Creates a new instance of {@link EditTableDocumentationWizard}.
     * 
     * @param pWizardManager the wizard manager
     * @throws Throwable if there are problems with the initialization
     */
    public EditTableDocumentationWizard(WizardManager pWizardManager) throws Throwable
    {
        super(pWizardManager);
        
        tableCommentPage = new TableCommentPage(this);
        columnCommentPage = new ColumnCommentPage(this);
        
        setTitle("Edit table documentation");
        setDescription("This wizard helps you to change the documentation of your database table.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/specgeneration.png"));

        addWizardPage(tableCommentPage);
        addWizardPage(columnCommentPage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();
        
        // Only the column page needs explicit initialization on start; the table page is not
        // initialized here.
        columnCommentPage.init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        // The tasks are added in order: the table comment first, then the column comments.
        addTask(new Task("Update table", tableCommentPage, "processSave"));
        addTask(new Task("Update fields", columnCommentPage, "processSave"));
    }

}   // EditTableDocumentationWizard
