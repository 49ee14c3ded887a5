package com.obnodor.visionx.action;

import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.customizer.MarginsCustomizer;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIInsets;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;

/**
 * The {@link MarginsParameter} defines an editor for 
 * the margins of a component.
 */
public class MarginsParameter extends AbstractParameter 
{
	/** {@inheritDoc} */
	@Override
	public IComponent createParameterEditor(final WizardManager pWizardManager,
			final IDataRow pDataRow,  final int pIndex) 
		throws ModelException 
	{
		// Registers UIInsets as an import on this action row so the stored margins source can use
		// it.
		mergeImports(pDataRow, "jvx.rad.genui.UIInsets");

		return new MarginsEditor(pWizardManager, pDataRow, pIndex);
	}
	
	/**
	 * A specific customizer for {@link IInsets} used to edit the 
	 * {@link IInsets insets} of a component.
	 */
	public class MarginsEditor extends MarginsCustomizer 
		implements ICustomizer 
	{
		/** The data row for the parameter. */
		private IDataRow dataRow;
		
		/** Index of the parameter. */
		private int index;
		
		/**
		 * Create a new instance of {@link MarginsEditor}.
		 * 
		 * @param pWizardManager The manager of the wizard.
		 * @param pDataRow The {@link IDataRow} for the parameter.
		 * @param pIndex The index of the parameter.
		 * @throws ModelException If the margins could not be retrieved.
		 */
		public MarginsEditor(final WizardManager pWizardManager,
				final IDataRow pDataRow, final int pIndex)
			throws ModelException
		{
			super(pWizardManager);
			
			dataRow = pDataRow;
			index = pIndex;
			
			SimpleJavaSource linkedClass = (SimpleJavaSource)getWizardManager().getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			String valueSource = dataRow.getValueAsString("PARAMSOURCE_" + index);
			
			// The import is added before execute so the stored source can refer to UIInsets.
			linkedClass.addImport(UIInsets.class.getName());
			setSelectedMargins((IInsets)linkedClass.execute(valueSource));
			
			// With no stored source, the customizer's initial margins are written back as source.
			// The parameter then holds a value even if the user never edits it.
			if (valueSource == null)
			{
				// initialize valueSource
				valueSource = linkedClass.getValueSource(getSelectedMargins());	
				
				dataRow.setValue("PARAMSOURCE_" + index, valueSource);			
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void doValuesChanged(DataRowEvent pEvent) 
			throws Exception 
		{
			// Any change of a margin value re-serializes the whole insets and overwrites
			// PARAMSOURCE.
			SimpleJavaSource linkedClass = (SimpleJavaSource)getWizardManager().getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			
			String valueSource = linkedClass.getValueSource(getSelectedMargins());
			
			dataRow.setValue("PARAMSOURCE_" + index, valueSource);
		}
	}
}
