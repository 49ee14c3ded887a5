package com.obnodor.visionx.action;

import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.customizer.FontCustomizer;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIFont;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IFont;

/**
 * The {@link FontParameter} defines an editor for Font. It can
 * also choose the font of another component or use another fixed font.   
 */
public class FontParameter implements IParameter
{
	/** {@inheritDoc} */
	@Override
	public IComponent createParameterEditor(final WizardManager pWizardManager,
			final IDataRow pDataRow, final int pIndex)
		throws ModelException 
	{
		return new FontEditor(pWizardManager, pDataRow, pIndex);
	}
	
	/**
	 * A specific customizer for {@link IFont} used to edit the font
	 * of component.
	 */
	public class FontEditor extends FontCustomizer implements ICustomizer 
	{
		/** Data row for the parameter. */
		private IDataRow dataRow;
		
		/** Index of the parameter. */
		private int index;
		
		/**
		 * Create a new instance of {@link FontEditor}.
		 * 
		 * @param pWizardManager The manager of the wizard.
		 * @param pDataRow The {@link IDataRow} for the parameter.
		 * @param pIndex The index of the parameter.
		 * @throws ModelException If the font could not be retrieved. 
		 */
		public FontEditor(final WizardManager pWizardManager,
				final IDataRow pDataRow, final int pIndex)
			throws ModelException
		{
			super(pWizardManager);
			
			dataRow = pDataRow;
			index = pIndex;
			
			SimpleJavaSource linkedClass = (SimpleJavaSource)pWizardManager.getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			String valueSource = dataRow.getValueAsString("PARAMSOURCE_" + index);
			
			// UIFont is imported before execute so the stored source can refer to it.
			linkedClass.addImport(UIFont.class.getName());

			// Preselects the font that the stored source evaluates to.
			if (valueSource != null)
			{
				setSelectedFont((IFont)linkedClass.execute(valueSource));
			}
			// With no stored source, the customizer's initial font is written back as source. The
			// parameter then holds a value even if the user never changes it.
			if (valueSource == null)
			{
				// initial valueSource
				valueSource = linkedClass.getValueSource(getSelectedFont());
				
				dataRow.setValue("PARAMSOURCE_" + index, valueSource);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void doSetFontComponent() throws ModelException 
		{
			// Turns the selected font into source text and overwrites PARAMSOURCE for this index.
			SimpleJavaSource linkedClass = (SimpleJavaSource)getWizardManager().getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			
			String valueSource = linkedClass.getValueSource(getSelectedFont());
			
			dataRow.setValue("PARAMSOURCE_" + index, valueSource);				
		}
	}
}
