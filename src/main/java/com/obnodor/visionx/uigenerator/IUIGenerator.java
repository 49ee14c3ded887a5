package com.obnodor.visionx.uigenerator;

import com.obnodor.rad.model.mem.MemDataBook;

import java.util.Map;

/**
 * An UIGenerator is responsible for the generation of UI controls.
 * The Interface UIGenerator is implemented by subclasses which implement existing VisionX
 * UI types (like Forms, Dashboards, etc.).
 */
public interface IUIGenerator {

	public static final String TYPE_INPUT_FIELD = "Input field";
	public static final String TYPE_COMBOBOX = "Combobox";
	public static final String TYPE_TABLE = "Table";
	
	/**
	 * Builds the UI for a table described by the definition data book, on the work screen of this
	 * generator.
	 */
	public void generate(MemDataBook pTableDefinitionDataBook, String pTitle, String pDescription, 
			String pTableName, String pActionsTableName) throws Throwable;
	
	/**
	 * Builds the UI for the current data source work screen, using the given static content.
	 */
	public void generate(Map<String, Object> pStaticContent) throws Throwable;
	
	/**
	 * Gets the options wizard page for the UI.
	 * 
	 * @return the wizard page for the UI options or <code>null</code> if there is no page.
	 * @throws Throwable if the wizard page couldn't created.
	 */
	public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable;
	
}
