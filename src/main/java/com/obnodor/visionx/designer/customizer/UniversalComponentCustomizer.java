package com.obnodor.visionx.designer.customizer;

import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.designer.ICustomizerListener;
import com.obnodor.visionx.wizard.WizardManager;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ILayout;

/**
 * Customizes a component based on or received from the registered customizers in the designer configuration. Each group 
 * customizer (group tag) can be set the customizer classes (class tag).
 */
public class UniversalComponentCustomizer extends AbstractCustomizer 
implements ICustomizerListener
{
	/**
	 * The registered customizers for this component.
	 */
	private List<AbstractCustomizer> customizers = new ArrayList<AbstractCustomizer>();
	
	/**
	 * flag to check, if we are busy handling a finish- or cancelCustomizing-call of a child.
	 */
	boolean busy = false;
	
	/**
	 * Creates a new <code>UniversalComponentCustomizer</code>.
	 * 
	 * @param pWizardManager the WizardManager
	 */
	public UniversalComponentCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);

		// Customizer classes come from the designer configuration in document order, which is also
		// their top-to-bottom order in this panel.
		List groups = pWizardManager.getDesigner().getDesignerConfig().getNodes("/designer/customizergroup");
		ClassLoader loader = pWizardManager.getApplicationClassLoader();

		//all groups of customizers
		for (int i = 0; groups != null && i < groups.size(); i++)
		{
			XmlNode group = (XmlNode)groups.get(i);

			List customizerNodes = group.getNodes("customizer");

			String sClassName = null;

			//all customizer from the current group
			for (int j = 0; customizerNodes != null && j < customizerNodes.size(); j++)
			{
				XmlNode customizer = (XmlNode)customizerNodes.get(j);

				sClassName = customizer.getNodeValue("class");

				try
				{
					//create the customizer instance
					AbstractCustomizer newCustomizer = (AbstractCustomizer)Class.forName(sClassName, true, loader).getConstructor(new Class[]{WizardManager.class}).newInstance(new Object[]{pWizardManager});

					// addCustomizer ignores duplicates by equals, so an instance equal to one
					// already listed is dropped.
					addCustomizer(newCustomizer);
				}
				catch (Exception e)
				{
					error(e);
				}
			}
		}	
		
		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(4, 3, 4, 3);
		layout.setVerticalGap(7);

		setBackground(null);
		setLayout((ILayout)layout);

		//add all customizer to layout
		for (int i = 0; i < customizers.size(); i++)
		{
			AbstractCustomizer customizer= customizers.get(i);
			
			add(customizer, layout.getConstraints(0, i, -1, i));
			
			// Children report finish and cancel back through this listener, which is why busy
			// guards against reentry.
			customizer.setCustomizerListener(this);
		}
	}
	
	/**
	 * We are updating the child components. So we dont need to restore.
	 */
	@Override
	protected void restoreComponent() 
	{
		//do nothing ...
	}
	
	/** 
	 * Updates all children by setting them the indicated component and calling their updateCustomizers
	 * 
	 * @param pRestored signal object whether the data in the customizer should be restored
 	 */
	@Override
	protected void updateCustomizer(boolean pRestored)
	{
		if (pRestored)
		{
			boolean visibleCustomizerFound = false;
			
			IComponent component = getComponent();
					
			for (int i = 0; i < customizers.size(); i++)
			{
				AbstractCustomizer customizer= customizers.get(i);
				
				try
				{
					//update the customizers.
					customizer.setComponent(component);
					customizer.setVisible(true);
					
					visibleCustomizerFound = true;
				}
				catch (Exception e)
				{
					customizer.setVisible(false);
				}
			}
			
			if (!visibleCustomizerFound)
			{
				// Thrown only when every child rejected the component, also when no customizer was
				// configured at all.
				throw new IllegalArgumentException("No customizer available!");
			}
		}
	}
	
	
	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public void cancelCustomizing()
	{
		try
		{
			//we start the canceling (children will notify ...)
			busy = true;
			
			for (int i = 0; i < customizers.size(); i++)
			{
				AbstractCustomizer customizer= customizers.get(i);
				
				if (customizer.isVisible())
				{
					try
					{
						// A failing child is reported and the others are still cancelled.
						customizer.cancelCustomizing();
					}
					catch (Exception e)
					{
						error(e);
					}
				}
			}
			
			super.cancelCustomizing();
		}
		finally
		{
			//now we are done
			busy = false;
		}
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public void finishCustomizing()
	{
		try
		{
			//we start the finishing (children will notify ...)
			busy = true;
			
			for (int i = 0; i < customizers.size(); i++)
			{
				AbstractCustomizer customizer= customizers.get(i);

				if (customizer.isVisible())
				{
					// Unlike cancel, a child exception here stops the loop; the finally still
					// clears busy.
					customizer.finishCustomizing();
				}
			}
			
			super.finishCustomizing();
		}
		finally
		{
			//now we are done
			busy = false;
		}
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public void componentChanged()
	{
		notifyComponentChanged();
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public void customizeCanceled()
	{
		// Only a cancel started by a child itself is spread to all siblings; one this class
		// started is ignored.
		if (busy == false)
		{
			cancelCustomizing();
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void customizeFinished()
	{
		if (busy == false)
		{
			finishCustomizing();
		}
	}
	
	/**
	 * Adds the customizer to the UniversalComponentCustomizer for updating this component.
	 * 
	 * @param pCustomizer the AbstractCustomizer
	 */
	public void addCustomizer(AbstractCustomizer pCustomizer)
	{
		if (pCustomizer != null)
		{
			if (!customizers.contains(pCustomizer))
			{
				customizers.add(pCustomizer);
			}
		}
	}
	
	/**
	 * Removes the selected customizer from the UniversalComponentCustomizer.
	 * 
	 * @param pCustomizer the customizer to remove
	 */
	public void removeCustomizer(AbstractCustomizer pCustomizer)
	{
		if (pCustomizer != null)
		{
			customizers.remove(pCustomizer);
		}
	}
	
	/**
	 * Gets an array with all customizers in this UniversalComponentCustomizer. 
	 * 
	 * @return the registered customizers
	 */
	public AbstractCustomizer[] getCustomizers()
	{
		// Returns a copy, so changing the array does not change the registered list.
		return this.customizers.toArray(new AbstractCustomizer[customizers.size()]);
	}
}
