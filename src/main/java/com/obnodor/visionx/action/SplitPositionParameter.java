/*
 * Supplies the editor for a split panel position parameter: createParameterEditor builds a
 * SplitPositionEditor bound to the wizard row and parameter index. The editor evaluates the stored
 * PARAMSOURCE_ text through the SimpleJavaSource held in the "workScreens" book's INSTANCES value
 * to preselect a position. Each later change writes the selection back into that column as source
 * text, or null when nothing is selected.
 */
package com.obnodor.visionx.action;

import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;
import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.customizer.SplitPanelCustomizer;
import jvx.rad.model.event.DataRowEvent;

/**
 * The {@link SplitPositionParameter} creates a split position editor to set the position of
 * the selected splitpane.
 *
 */
public class SplitPositionParameter implements IParameter
{

	@Override
	public IComponent createParameterEditor(WizardManager pWizardManager, IDataRow pDataRow, int pParameterIndex) throws ModelException
	{
		return new SplitPositionParameter.SplitPositionEditor(this, pWizardManager, pDataRow, pParameterIndex);
	}

	/**
	 * The {@link SplitPositionEditor} is the editor of the {@link SplitPositionParameter}.
	 * It writes the selected split position as source into the parameter row.
	 *
	 */
	public static class SplitPositionEditor extends SplitPanelCustomizer implements ICustomizer
	{

		private IDataRow dataRow;
		private int parameterIndex;
		final SplitPositionParameter parameter;

		public SplitPositionEditor(SplitPositionParameter pParameter, WizardManager pWizardManager, IDataRow pDataRow, int pParameterIndex) throws ModelException
		{
			super(pWizardManager);
			parameter = pParameter;
			setLabelText("Position");
			dataRow = pDataRow;
			parameterIndex = pParameterIndex;
			// The executed source must yield a Number for the cast to succeed, because it becomes
			// the initially selected position.
			setSelectedPosition((Number)((SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES")).execute(dataRow.getValueAsString("PARAMSOURCE_" + parameterIndex)));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void doValuesChanged(DataRowEvent pEvent) throws Throwable
		{
			final SimpleJavaSource javaSource = (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES");
			if (getSelectedPosition() == null)
			{
				// Clearing the selection clears the stored source, so no stale position remains.
				dataRow.setValue("PARAMSOURCE_" + parameterIndex, null);
			}
			else
			{
				dataRow.setValue("PARAMSOURCE_" + parameterIndex, javaSource.getValueSource(getSelectedPosition(), true));
			}
		}
	
	}

}
