/*
 * Gives alignment parameters an editor that reuses the alignment customizer for one axis. The
 * editor reads the stored source from the PARAMSOURCE_n column of the action row and evaluates it
 * through the SimpleJavaSource of the current work screen. If the result is a number, that
 * alignment is preselected. A button press turns the chosen alignment back into source through the
 * same SimpleJavaSource and writes it to the same column.
 */
package com.obnodor.visionx.action;

import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.customizer.AlignmentCustomizer;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The {@link AbstractAlignmentParameter} is the base of alignment parameters. Its editor shows the
 * alignment buttons of one axis; the chosen alignment is stored as source
 * (<code>PARAMSOURCE_n</code>).
 */
public abstract class AbstractAlignmentParameter extends AbstractParameter
{
	/**
	 * Creates the alignment editor for a parameter.
	 * 
	 * @param pWizardManager the wizard manager
	 * @param pDataRow the action row
	 * @param pIndex the parameter index
	 * @param pMode the axis of the alignment
	 * @return the editor
	 * @throws ModelException if the stored alignment can not be read
	 */
	protected IComponent createParameterEditor(WizardManager pWizardManager, IDataRow pDataRow, int pIndex, 
											  AlignmentCustomizer.ConfigurationMode pMode) throws ModelException
	{
		// Subclasses call this with their axis; the editor gets the action row and the index that
		// name its PARAMSOURCE_n column.
		return new AlignmentEditor(pWizardManager, pDataRow, pIndex, pMode);
	}
	
	//****************************************************************************************
	// Subclass definition
	//****************************************************************************************
	
	/**
	 * The editor for an alignment parameter.
	 */
	public static class AlignmentEditor extends AlignmentCustomizer
	{
		/** the action row. */
		private IDataRow dataRow;
		
		/** the parameter index. */
		private int index;
		
		/**
		 * Creates a new {@link AlignmentEditor}.
		 * 
		 * @param pWizardManager the wizard manager
		 * @param pDataRow the action row
		 * @param pIndex the parameter index
		 * @param pMode the axis of the alignment
		 * @throws ModelException if the stored alignment can not be read
		 */
		public AlignmentEditor(WizardManager pWizardManager, IDataRow pDataRow, int pIndex, 
							   AlignmentCustomizer.ConfigurationMode pMode) throws ModelException
		{
			super(pWizardManager, pMode);
			
			dataRow = pDataRow;
			index = pIndex;
			
			Object value;
			
			try
			{
				// Any failure, including an empty or unreadable source, is caught and leads to no
				// preselected alignment rather than an error.
				value = getSource().execute(dataRow.getValueAsString("PARAMSOURCE_" + index));
			}
			catch (Throwable th)
			{
				value = null;
			}
			
			// Only numeric results become a selection, narrowed to int: a Long 2 becomes Integer
			// 2, and any other result clears the selection.
			setSelectedAlignment(value instanceof Number ? Integer.valueOf(((Number)value).intValue()) : null);
		}
		
		/**
		 * Stores the alignment of the pressed button as parameter source.
		 * 
		 * @param pEvent the action event
		 * @throws Throwable if the source can not be stored
		 */
		@Override
		public void doAlignComponent(UIActionEvent pEvent) throws Throwable
		{
			Integer alignment = getAlignmentForButton(pEvent.getSource());
			
			// Only non-negative alignments are written as source. A null or negative alignment
			// leaves the stored source unchanged but is still passed to the display below.
			if (alignment != null && alignment.intValue() >= 0)
			{
				dataRow.setValue("PARAMSOURCE_" + index, getSource().getValueSource(alignment));
			}
			
			setSelectedAlignment(alignment);
		}
		
		/**
		 * Gets the source of the edited work screen.
		 * 
		 * @return the source
		 * @throws ModelException if the work screen book can not be read
		 */
		private SimpleJavaSource getSource() throws ModelException
		{
			// The source is the INSTANCES value of the current workScreens row. If that value is
			// not a SimpleJavaSource, this cast throws.
			return (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES");
		}
	}
	
}	// AbstractAlignmentParameter
