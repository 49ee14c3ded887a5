package com.obnodor.visionx.wizards.datasource;

import com.obnodor.visionx.wizard.Wizard;

import jvx.rad.genui.UIDimension;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;

/**
 * The <code>DataSourceInfoPage</code> informs about the connection settings. 
 * 
 */
public class DataSourceInfoPage extends NewDataSourcePage
{
	/**
	 * Default constructor of class <code>DataSourceInfoPage</code>
	 * 
	 * @param pWizard the parent wizard
	 * @throws Exception if initialization fails
	 */
	public DataSourceInfoPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		
		setNameVisible(false);
		setConnectionMessageVisible(false);
		
		// The page only displays the settings, so its editors are disabled.
		setEnabled(false);

		setDescription("Below, you see the current connection settings.");
		
		//make all columns nullable
		IRowDefinition rowDef = getDataRow().getRowDefinition();
		int     nColumnCount  = rowDef.getColumnCount();
		// Every column is made nullable so that a null URL, user name or password can be written
		// into the row without failing.
		for (int i = 0; i < nColumnCount; i++)
		{
			rowDef.getColumnDefinition(i).setNullable(true);
		}		
		
		setMinimumSize(new UIDimension(340, 250));
	}

	/**
	 * With nothing to edit, this page never holds the wizard back and reports no error.
	 */
	@Override
	public boolean isForwardAllowed() throws Throwable 
	{
		return true;
	}
	
	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		return true;
	}
	
	@Override
	public String getErrorMessage() throws Throwable
	{
		return null;
	}

	/**
	 * Left empty so the inherited page cannot show the test connection control here.
	 */
	@Override
	protected void setTestConnectionVisible(boolean visible) throws Throwable
	{
		//test connection stays hidden on this page
	}
	
	@Override
	public void init() throws ModelException
	{
		// Each handler is found by its method name, so renaming doChangeUrl, doChangeUserName or
		// doChangePassword breaks the binding without a compile error.
		getWizardManager().eventWizardData("DATASOURCE_URL").addListener(this, "doChangeUrl");
		getWizardManager().eventWizardData("DATASOURCE_USERNAME").addListener(this, "doChangeUserName");
		getWizardManager().eventWizardData("DATASOURCE_PASSWORD").addListener(this, "doChangePassword");
		
		// Registering the listeners only catches later changes, so the current wizard data is
		// pushed through the handlers once by hand; a null URL here drops the page at once.
		doChangeUrl("DATASOURCE_URL", null, getWizardData("DATASOURCE_URL"));
		doChangeUserName("DATASOURCE_USERNAME", null, getWizardData("DATASOURCE_USERNAME"));
		doChangePassword("DATASOURCE_PASSWORD", null, getWizardData("DATASOURCE_PASSWORD"));
	}

    /**
     * Method if the wizard data "DATASOURCE_URL" has been changed. The 
     * {@link DataSourceInfoPage} is part of the wizard only if there is a URL.
     * 
     * @param pPropertyName the name of the changed wizard data
     * @param pOldValue the old value
     * @param pNewValue the new value
     * @throws ModelException if data row fails
     */
	public void doChangeUrl(String pPropertyName, Object pOldValue, Object pNewValue) throws ModelException
	{
        getDataRow().setValue("URL", pNewValue);
        if (pNewValue == null)
        {
            // A null URL takes this page out of the wizard; a later non-null URL puts it back.
            getWizard().removeWizardPage(this);
        }
        else if (getWizard().indexOfPage(this) < 0)
        {
        	getWizard().addWizardPage(this);
        }
	}
	
	/**
	 * Method if the wizard data "DATASOURCE_USERNAME" has been changed.
	 * 
	 * @param pPropertyName the name of the changed wizard data
	 * @param pOldValue the old value
	 * @param pNewValue the new value
     * @throws ModelException if data row fails
	 */
	public void doChangeUserName(String pPropertyName, Object pOldValue, Object pNewValue) throws ModelException
	{
        getDataRow().setValue("USERNAME", pNewValue);
	}
	
	/**
	 * Method if the wizard data "DATASOURCE_PASSWORD" has been changed.
	 * 
	 * @param pPropertyName the name of the changed wizard data
	 * @param pOldValue the old value
	 * @param pNewValue the new value
     * @throws ModelException if data row fails
	 */
	public void doChangePassword(String pPropertyName, Object pOldValue, Object pNewValue) throws ModelException
	{
        getDataRow().setValue("PASSWORD", pNewValue);
	}
	
}   // DataSourceInfoPage
