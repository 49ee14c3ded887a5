package com.obnodor.visionx.action;

import com.obnodor.apps.components.MorphPanel;
import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.customizer.MorphPanelCustomizer;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;

/**
 * The {@link NavigationModeParameter} defines an editor for
 * {@link MorphPanel.NavigationMode enum} of the {@link MorphPanel} component 
 * in the parameter list of actions.
 */
public class NavigationModeParameter extends AbstractParameter
{
	/** {@inheritDoc} */
	@Override
	public IComponent createParameterEditor(final WizardManager pWizardManager,
			final IDataRow pDataRow, final int pIndex) 
		throws ModelException 
	{
		// Registers the NavigationMode enum as an import on this action row before the editor is
		// built, so the stored source can name it.
		mergeImports(pDataRow, "com.obnodor.apps.components.MorphPanel.NavigationMode");
		
		return new NavigationModeEditor(pWizardManager, pDataRow, pIndex);
	}
	
	/**
	 * A specific customizer for {@link MorphPanel.NavigationMode} used to edit the NavigationMode
	 * of the {@link MorphPanel} control.
	 */
	public class NavigationModeEditor extends MorphPanelCustomizer 
		implements ICustomizer 
	{
		/** Data row for the parameter. */
		private IDataRow dataRow;
		
		/** Index of the parameter. */
		private int index;

		/**
		 * Create a new instance of {@link NavigationModeEditor}.
		 * 
		 * @param pWizardManager The manager of the wizard.
		 * @param pDataRow The {@link IDataRow} for the parameter.
		 * @param pIndex The index of the parameter.
		 * @throws ModelException If the NavigationMode could not be retrieved.
		 */
		public NavigationModeEditor(final WizardManager pWizardManager,
				final IDataRow pDataRow, final int pIndex)
			throws ModelException
		{
			super(pWizardManager, ConfigurationMode.NavigationModeConfiguration);
			
			dataRow = pDataRow;
			index = pIndex;
			
			// The "INSTANCES" value of the "workScreens" book is the work-screen source that the
			// stored parameter source is evaluated against.
			SimpleJavaSource linkedClass = (SimpleJavaSource)getWizardManager().getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			String valueSource = dataRow.getValueAsString("PARAMSOURCE_" + index);
			
			// The import is added before execute so the stored source can resolve NavigationMode.
			linkedClass.addImport(MorphPanel.NavigationMode.class.getName());
			
			// The stored source must evaluate to a NavigationMode. Any other result fails the
			// cast.
			MorphPanel.NavigationMode mode = (MorphPanel.NavigationMode) linkedClass.execute(valueSource); 
			setSelectedNavigationMode(mode);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void doSetNavigationMode() throws ModelException 
		{
			// The selection is turned back into source text and written to the same PARAMSOURCE
			// column the constructor reads, so the value round-trips.
			SimpleJavaSource linkedClass = (SimpleJavaSource)getWizardManager().getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			
			String valueSource = linkedClass.getValueSource(getSelectedNavigationMode());
			
			dataRow.setValue("PARAMSOURCE_" + index, valueSource);
		}
	}
}
