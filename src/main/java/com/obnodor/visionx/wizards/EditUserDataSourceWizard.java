/*
 * Reuses NewUserDataSourceWizard's data source page in Edit mode to change an existing
 * user-defined connection. startWizard selects the matching row in the "userDataSources" data book
 * by the NAME passed as wizard data. It then copies any supplied name, URL, user name and password
 * into the page's data row, and only afterwards runs the superclass start.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage.Mode;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;

/**
 * The {@link EditUserDataSourceWizard} is a {@link Wizard} which allows changing an existing 
 * user-defined datasource.
 */
public class EditUserDataSourceWizard extends NewUserDataSourceWizard
{
    
    /**
     * Creates a new instance of {@link EditUserDataSourceWizard}.
     * 
     * @param pWizardManager the wizard manager
     * @throws Exception if the wizard cannot be initialized
     */
    public EditUserDataSourceWizard(WizardManager pWizardManager) throws Exception
    {
        super(pWizardManager);

        setTitle("Edit user-defined database connection");
        setDescription("This wizard helps you to edit an existing database connection.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/datasource_edit.png"));
        
        getDataSourcePage().setMode(Mode.Edit);
        getDataSourcePage().setMinimumSize(new UIDimension(540, 250));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        NewDataSourcePage dataSourcePage = getDataSourcePage();
        
        IDataBook databook = getDataBook("userDataSources");
        String sName = (String)getWizardData("DATASOURCE_NAME");
        
        // The row is located by an exact NAME match against the name passed in by the caller.
        databook.setSelectedRow(databook.searchNext(new Equals("NAME", sName)));
        
        String sValue = sName;
        
        // Each value is written only when the caller supplied it, so a missing key leaves that
        // column of the page's row unchanged.
        if (sValue != null)
        {
            dataSourcePage.getDataRow().setValue("NAME", sValue);
        }
        
        sValue = (String)getWizardData("DATASOURCE_URL");
        
        if (sValue != null)
        {
            dataSourcePage.getDataRow().setValue("URL", sValue);
        }
        
        sValue = (String)getWizardData("DATASOURCE_USERNAME");
        
        if (sValue != null)
        {
            dataSourcePage.getDataRow().setValue("USERNAME", sValue);
        }
        
        sValue = (String)getWizardData("DATASOURCE_PASSWORD");
        
        if (sValue != null)
        {
            dataSourcePage.getDataRow().setValue("PASSWORD", sValue);
        }
        
        // Unlike the other wizards here, the superclass start runs last, after the selection and
        // row values are in place.
        super.startWizard();
    }

}   // EditUserDataSourceWizard
