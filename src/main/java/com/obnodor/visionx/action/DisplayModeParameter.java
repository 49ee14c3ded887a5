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
 * The {@link DisplayModeParameter} defines an editor for
 * {@link MorphPanel.DisplayMode enum} of the {@link MorphPanel} component 
 * in the parameter list of actions.
 */
public class DisplayModeParameter extends AbstractParameter
{
	/** {@inheritDoc} */
	@Override
	public IComponent createParameterEditor(final WizardManager pWizardManager,
			final IDataRow pDataRow, final int pIndex) 
		throws ModelException 
	{
		// Registers the DisplayMode enum as an import on this action row before the editor is
		// built, so the source stored for the parameter can name it.
		mergeImports(pDataRow, "com.obnodor.apps.components.MorphPanel.DisplayMode");
		
		return new DisplayModeEditor(pWizardManager, pDataRow, pIndex);
	}
	
	/**
	 * A specific customizer for {@link MorphPanel.DisplayMode} used to edit the DisplayMode
	 * of the {@link MorphPanel} control.
	 */
	public class DisplayModeEditor extends MorphPanelCustomizer 
		implements ICustomizer 
	{
		/** Data row for the parameter. */
		private IDataRow dataRow;
		
		/** Index of the parameter. */
		private int index;
		
		/**
		 * Create a new instance of {@link DisplayModeEditor}.
		 * 
		 * @param pWizardManager The manager of the wizard.
		 * @param pDataRow The {@link IDataRow} for the parameter.
		 * @param pIndex The index of the parameter.
		 * @throws ModelException If the DisplayMode could not be retrieved.
		 */
		public DisplayModeEditor(final WizardManager pWizardManager,
				final IDataRow pDataRow, final int pIndex)
			throws ModelException
		{
			super(pWizardManager, ConfigurationMode.DisplayModeConfiguration);
			
			dataRow = pDataRow;
			index = pIndex;
			
			// The "INSTANCES" value of the "workScreens" book is the work-screen source. Parameter
			// values are kept as source text and evaluated against it.
			SimpleJavaSource linkedClass = (SimpleJavaSource)getWizardManager().getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			String valueSource = dataRow.getValueAsString("PARAMSOURCE_" + index);
			
			// The import is added before execute so the stored source can resolve DisplayMode.
			linkedClass.addImport(MorphPanel.DisplayMode.class.getName());
			
			// The stored source must evaluate to a DisplayMode. Any other result fails the cast.
			MorphPanel.DisplayMode mode = (MorphPanel.DisplayMode) linkedClass.execute(valueSource); 
			setSelectedDisplayMode(mode);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void doSetDisplayMode() throws ModelException 
		{
			// The selection is turned back into source text and written to the same PARAMSOURCE
			// column the constructor reads, so the value round-trips.
			SimpleJavaSource linkedClass = (SimpleJavaSource)getWizardManager().getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			
			String valueSource = linkedClass.getValueSource(getSelectedDisplayMode());
			
			dataRow.setValue("PARAMSOURCE_" + index, valueSource);
		}
	}
}
