package com.obnodor.visionx.wizards.report;

import com.obnodor.visionx.wizards.customizer.EditActionsPage;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;

/**
 * Writes the report action into the selected workscreen.
 */
class ReportActionWriter implements Runnable
{
	/** the parent page */
	final ReportActionPage page;
	
	/** possible exception which occurs during running */
	final Throwable[] errors;
	
	/**
	 * Creates a new {@link ReportActionWriter}.
	 * 
	 * @param pPage the parent page
	 * @param pErrors the array, which stores exceptions
	 */
	ReportActionWriter(ReportActionPage pPage, Throwable[] pErrors)
	{
		page = pPage;
		errors = pErrors;
	}
	
	/** {@inheritDoc} */
	@Override
	public void run()
	{
		//Gets the report data
		IDataRow reportData = (IDataRow)page.getWizardData("REPORT_DATA");
		
		try
		{
			
			// The client method name from the report data is wrapped in a call that hands the
			// returned file to the launcher.
			String code = "getApplication().getLauncher().showFileHandle(" + 
			    reportData.getValue("CLIENTMETHOD") + "());\n";
			
			//Create a new page, which pastes the report code into the selected workscreen action
			EditActionsPage wizard = new EditActionsPage(page.getWizard());
			// The edit page is activated before the action source is read, so the
			// workScreenActions book points at the selected action.
			wizard.activatePage();

			//Gets the sources of the action
			IDataBook actions = page.getWizardManager().getDataBook("workScreenActions");				
			String src = actions.getValueAsString("SOURCE");
				
			if (src == null)
			{
				//Creates a default source
				src = "{\n" + code + "}\n";
			}
			else
			{
				// The code goes in before the last closing brace, so it becomes the last statement
				// of the existing method body.
				int pos = src.lastIndexOf("}");
				
				//Inserts the code into the method
				src = src.substring(0, pos) + code + src.substring(pos);
			}
			
			//Sets the source
			actions.setValue("SOURCE", src);
				
			//Cancel handling
			try
			{
				wizard.finishPage();
			}
			catch (Throwable t)
			{
				// On a failed finish the edit page is cancelled so that the changed source is
				// dropped.
				wizard.cancelPage();
				
				// Errors are stored in the shared array instead of thrown, so the caller can check
				// them once this Runnable has finished.
				errors[0] = t;						
			}
		}
		catch (Throwable t)
		{
			errors[0] = t;
		}
	}
}
