package com.obnodor.visionx.action;

import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.customizer.component.ImageChooser;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;

/**
 * The {@link ImageParameter} defines an editor for an
 * {@link IImage image} from the {@link IImageFactory
 * image factory}. The possible {@link IImage images} of the editor
 * can be selected from all images provided by the {@link IImageFactory
 * image factory}.  
 */
public class ImageParameter extends AbstractParameter
{
	/** {@inheritDoc} */
	@Override
	public IComponent createParameterEditor(final WizardManager pWizardManager,
			final IDataRow pDataRow, final int pIndex)
		throws ModelException
	{
		// Registers UIImage as an import on this action row so the source stored for the image can
		// use it.
		mergeImports(pDataRow, "jvx.rad.genui.UIImage");

		return new ImageEditor(pWizardManager, pDataRow, pIndex);
	}
	
	/**
	 * A specific customizer for {@link IImage} used to edit the 
	 * {@link IImage image} used by an {@link IComponent component}.
	 */
	public class ImageEditor extends ImageChooser 
	{
		/** The data row for the parameter. */
		private IDataRow dataRow;
		
		/** Index of the parameter. */
		private int index;
		
		/**
		 * Create a new instance of {@link ImageEditor}.
		 * 
		 * @param pWizardManager The manager of the wizard.
		 * @param pDataRow The {@link IDataRow} for the parameter.
		 * @param pIndex The index of the parameter.
		 * @throws ModelException If the image could not be retrieved.
		 */
		public ImageEditor(final WizardManager pWizardManager,
				final IDataRow pDataRow, final int pIndex)
			throws ModelException
		{
			super(pWizardManager);
			
			dataRow = pDataRow;
			index = pIndex;
			
			SimpleJavaSource linkedClass = (SimpleJavaSource)pWizardManager.getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			String valueSource = pDataRow.getValueAsString("PARAMSOURCE_" + index);
		
			// The import is added before execute so the stored source can refer to UIImage.
			linkedClass.addImport(UIImage.class.getName());
			setSelectedImage((IImage)linkedClass.execute(valueSource));
		}
		
		/** {@inheritDoc} */
		@Override
		protected void notifyImageChanged(final IImage pImage) 
			throws Throwable 
		{
			SimpleJavaSource linkedClass = (SimpleJavaSource)getWizardManager().getDataBook(
					"workScreens").getValue(
							"INSTANCES");
			
			// Called when an image is chosen. Stores the image as source text in PARAMSOURCE for
			// this index.
			String valueSource = linkedClass.getValueSource(pImage);
			dataRow.setValue("PARAMSOURCE_" + index, valueSource);
		}
		
		/** {@inheritDoc} */
		@Override
		protected void notifyImageRemoved() 
			throws Throwable 
		{
			// Removing the image clears the parameter to null. The constructor writes no default
			// here, so the column stays null until an image is chosen.
			dataRow.setValue("PARAMSOURCE_" + index, null);			
		}
	}
}
