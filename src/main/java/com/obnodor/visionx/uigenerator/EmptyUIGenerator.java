/*
 * Adds nothing to the work screen, since both generate variants return at once, but still gives
 * the wizard a data-source layout option page built in the constructor.
 */
package com.obnodor.visionx.uigenerator;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.uigenerator.options.DataSourceLayoutOptionPage;
import com.obnodor.visionx.wizard.Wizard;

import java.util.Map;

public class EmptyUIGenerator extends AbstractWebUIGenerator {

	private DataSourceLayoutOptionPage layoutOptionPage;

	public EmptyUIGenerator(Wizard pWizard) throws Exception {
		super(pWizard);

		layoutOptionPage = new DataSourceLayoutOptionPage(pWizard);
	}

	/**
	 * The table definition, title, description and table names are ignored; no component is
	 * created or saved.
	 */
	@Override
	public void generate(MemDataBook pTableDefinitionDataBook, String pTitle,
			String pDescription, String pTableName, String pActionsTableName)
			throws Throwable {
	}

	@Override
	public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage()
			throws Throwable {
		return layoutOptionPage;
	}

	@Override
	public void generate(Map<String, Object> pStaticContent) throws Throwable {
	}

}
