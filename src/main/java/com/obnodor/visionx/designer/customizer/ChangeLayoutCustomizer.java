/*
 * Lets the designer swap a container for another container type while keeping its child panels,
 * chosen through a row of grouped toggle buttons. The choices are a top-bottom or left-right split
 * panel, a tabset, a group panel with a form layout, or a MorphPanel. On the first update,
 * updateCustomizer snapshots the original container, its slot in the parent (index and
 * constraints), and its children with their constraints. Each button action runs doChangeLayout,
 * which gets a container from createLayoutContainer, moves the children into it and puts it in the
 * parent's slot. finishCustomizing saves the swap to the designer and rolls it back on failure;
 * restoreComponent puts the original container back.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.visionx.designer.DesigntimeListenerInfo;
import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IGroupPanel;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.util.SilentAbortException;

/**
 * This is the ChangeLayoutCustomizer. Allows to change the layout of a container in a very easy way.
 */
public class ChangeLayoutCustomizer extends AbstractCustomizer
{
	
	/** the layout of this customizer */
	private UIFlowLayout buttonLayout = new UIFlowLayout();
	/** button for horizontal split layout */
	private UIToggleButton horizontalSplitButton = new UIToggleButton();	
	/** button for vertical split layout */
	private UIToggleButton verticalSplitButton = new UIToggleButton();	
	/** button for tabset layout */
	private UIToggleButton tabsetButton = new UIToggleButton();
	/** button for grouppanel layout */
	private UIToggleButton groupPanelButton = new UIToggleButton();
	/** button for editing panel layout */
	private UIToggleButton editingPanelButton = new UIToggleButton();
	/** the action group for the layout buttons */
	private ActionGroup buttonGroup = new ActionGroup();

	/** the original container, before this customizer gets the focus */
	private IContainer originalContainer = null;
	/** the original parent container */
	private IContainer parentContainer = null;
	/** the original container index in parent */
	private int componentIndex = -1;
	/** the constraints of the original container in parent container */
	private Object componentConstraints = null;
	/** the components of the original container */
	private List<IContainer> childComponents = new ArrayList<IContainer>();
	/** the constraints of the original children in original container */
	private List<Object> childConstraints = new ArrayList<Object>();
	
	/** the original split orientation */
	private int splitOrientation;
	/** the original display mode */
	private DisplayMode displayMode;
	
	/** indicates if customizer update method should be ignored */
	protected boolean ignoreUpdate = false;
	
	/** the form layout customizer */
	private FormLayoutCustomizer formLayoutCustomizer;
	
	/**
	 * Creates a new instance of ChangeLayoutCustomizer.
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public ChangeLayoutCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		// The buttons join the action group in this order, giving the indices that getLayoutIndex
		// returns and createLayoutContainer reads: 0 top-bottom split, 1 left-right split, 2
		// tabset, 3 group panel, 4 MorphPanel.
		configureButton(horizontalSplitButton, "Horizontal Split", "/com/obnodor/visionx/designer/images/hsplit.png");
		configureButton(verticalSplitButton, "Vertical Split", "/com/obnodor/visionx/designer/images/vsplit.png");
		configureButton(tabsetButton, "Tabset", "/com/obnodor/visionx/designer/images/tabset.png");
		configureButton(groupPanelButton, "Group Panel", "/com/obnodor/visionx/designer/images/group.png");
		configureButton(editingPanelButton, "Editing Panel", "/com/obnodor/visionx/designer/images/morphpanel.png");

		buttonGroup.eventAction().addListener(this, "doChangeLayout");

		buttonLayout.setMargins(0, 0, 0, 0);
		// A gap of -1 lets neighbouring toggle buttons overlap by one pixel, so they sit edge to
		// edge.
		buttonLayout.setHorizontalGap(-1);
		setLayout(buttonLayout);
		setBackground(null);

		add(horizontalSplitButton);
		add(verticalSplitButton);
		add(tabsetButton);
		add(groupPanelButton);
		add(editingPanelButton);
	}

	
	/**
	 * Restores the original container, if the customizer gets invisible.
	 *
	 */
	@Override
	protected void restoreComponent()
	{
		// createLayoutContainer can reuse the original container and change its orientation or
		// display mode in place, so both are reset from the snapshot first.
		if (originalContainer instanceof ISplitPanel)
		{
			((ISplitPanel)originalContainer).setOrientation(splitOrientation);
		}
		if (originalContainer instanceof MorphPanel)
		{
			((MorphPanel)originalContainer).setDisplayMode(displayMode);
		}
		// A different current container means a replacement sits in the parent. It is removed, the
		// snapshotted children go back into the original with their saved constraints, and the
		// original returns to its recorded index.
		IContainer cCurrentContainer = (IContainer)getComponent();
		if (cCurrentContainer != originalContainer)
		{
			parentContainer.remove(cCurrentContainer);
			for (int i = 0; i<childComponents.size(); i++)
			{
				originalContainer.add((IComponent)childComponents.get(i), childConstraints.get(i));
			}
			parentContainer.add((IComponent)originalContainer, componentConstraints, componentIndex);
			getWizardManager().getDesigner().setSelectedComponent(originalContainer);
		}
	}
	

	/**
	 * Updates this customizer.
	 * 
	 * @param pFirstTime indicates, if customizer is called the first time
	 */
	@Override
	protected void updateCustomizer(boolean pFirstTime)
	{
		// The snapshot is taken only on the first update. ignoreUpdate is raised while
		// doChangeLayout and finishCustomizing hand a different container to setComponent, so the
		// snapshot of the original is not overwritten by the replacement.
		if (!pFirstTime || ignoreUpdate)
		{
			return;
		}
		// Kept so that finishCustomizing's rollback can suppress the form layout customizer's
		// update as well.
		formLayoutCustomizer = (FormLayoutCustomizer)getCustomizer(FormLayoutCustomizer.class);

		originalContainer = (IContainer)getComponent();
		if (originalContainer instanceof IFrame)
		{
			throw new IllegalArgumentException("Cannot change layout of frames!");
		}
		// An empty container is rejected because there would be no children to move between
		// container types.
		if (originalContainer.getComponentCount() == 0)
		{
			throw new IllegalArgumentException("Better do not show transformations, if there are no components to transform!");
		}
		parentContainer = originalContainer.getParent();
		// The index and constraints let every later swap insert a container into exactly the
		// original slot.
		componentIndex = parentContainer.indexOf(originalContainer);

		if (parentContainer.getLayout() == null)
		{
			componentConstraints = null;
		}
		else
		{
			componentConstraints = parentContainer.getLayout().getConstraints((IComponent)originalContainer);
		}

		if (!isNotified())
		{
			if (originalContainer instanceof ISplitPanel)
			{
				splitOrientation = ((ISplitPanel)originalContainer).getOrientation();
			}
			if (originalContainer instanceof MorphPanel)
			{
				displayMode = ((MorphPanel)originalContainer).getDisplayMode();
			}
		}
		
		// Cleared so that a repeated first-time update does not append a second copy of the
		// children.
		childComponents.clear();
		childConstraints.clear();

		ILayout iLayout = originalContainer.getLayout();
		// Each child is cast to UIPanel, so a child of another type aborts here. A tabset stores
		// the tab text as the constraint. A split panel stores FIRST_COMPONENT for child 0 and
		// SECOND_COMPONENT for the rest. Otherwise the layout's constraint is stored, or null
		// without a layout.
		for (int i = 0; i<originalContainer.getComponentCount(); i++)
		{
			UIPanel panel = (UIPanel)originalContainer.getComponent(i);
			childComponents.add(panel);
			if (originalContainer instanceof ITabsetPanel)
			{
				childConstraints.add(((ITabsetPanel)originalContainer).getTextAt(i));					
			}
			else if (originalContainer instanceof ISplitPanel)
			{
				if (i == 0)
				{
					childConstraints.add("FIRST_COMPONENT");
				}
				else
				{
					childConstraints.add("SECOND_COMPONENT");
				}
			}
			else if (iLayout != null)
			{
				childConstraints.add(iLayout.getConstraints(panel));
			}
			else
			{
				childConstraints.add(null);
			}
		}
		// Marks the button that matches the original container's type, so the current type is
		// shown as selected.
		int index = getLayoutIndex(originalContainer);
		buttonGroup.setSelectedIndex(index);
	}
	

	/**
	 * Finishes customizing and saves changes to designer.
	 *
	 * @see jvx.rad.util.SilentAbortException
	 */
	@Override
	public void finishCustomizing()
	{
		IContainer cCurrentContainer = (IContainer)getComponent();
		// With no swap made, only the base class finishing runs.
		if (cCurrentContainer != originalContainer)
		{
			// The replacement's children and constraints are recorded because the following steps
			// move the children back into the original container.
			List<IContainer> cHoldComponents = new ArrayList<IContainer>();
			List<Object> cHoldConstraints = new ArrayList<Object>();
			ILayout iLayout = cCurrentContainer.getLayout();
			for (int i = 0; i<cCurrentContainer.getComponentCount(); i++)
			{
				IContainer cPanel = (IContainer)cCurrentContainer.getComponent(i);
				cHoldComponents.add(cPanel);
				if (cCurrentContainer instanceof ITabsetPanel)
				{
					cHoldConstraints.add(((ITabsetPanel)cCurrentContainer).getTextAt(i));
				}
				else if (cCurrentContainer instanceof ISplitPanel)
				{
					if (i == 0)
					{
						cHoldConstraints.add("FIRST_COMPONENT");
					}
					else
					{
						cHoldConstraints.add("SECOND_COMPONENT");
					}
				}
				else if (iLayout != null)
				{
					cHoldConstraints.add(iLayout.getConstraints(cPanel));
				}
				else
				{
					cHoldConstraints.add(null);
				}
			}
			// The original is rebuilt in the parent with its children, so the designer saves the
			// replacement while the original tree is in place.
			parentContainer.add((IComponent)originalContainer, componentConstraints, componentIndex);
			for (int i = 0; i<childComponents.size(); i++)
			{
				originalContainer.add(childComponents.get(i), childConstraints.get(i));
			}
			try
			{
				// The "ignorerecreate" marker is set on the original for the duration of the save,
				// and the finally block clears it to null.
				if (originalContainer instanceof UIComponent)
				{
					((UIComponent)originalContainer).putObject("ignorerecreate", true);
				}
				getWizardManager().getDesigner().saveComponentChangesWithoutBackup(cCurrentContainer);
				try
				{
					int i = 0;
					for (; i<cHoldComponents.size(); i++)
					{
						// Once the replacement is saved, its children are returned and each is
						// saved. The parent then swaps the original out for the replacement at the
						// same index, and the original is saved last.
						cCurrentContainer.add(cHoldComponents.get(i), cHoldConstraints.get(i));
					}
					for (int i2 = 0; i2<cHoldComponents.size(); i2++)
					{
						getWizardManager().getDesigner().saveComponentChangesWithoutBackup(cHoldComponents.get(i2));
					}
					parentContainer.remove((IComponent)originalContainer);
					parentContainer.add((IComponent)cCurrentContainer, componentConstraints, componentIndex);
					getWizardManager().getDesigner().saveComponentChangesWithoutBackup((IComponent)originalContainer);
				}
				catch (Exception ex)
				{
					// The children are put back into the original before rethrowing, so the outer
					// handler restores a complete original container.
					for (int i = 0; i<childComponents.size(); i++)
					{
						originalContainer.add(childComponents.get(i), childConstraints.get(i));
					}
					throw ex;
				}
			}
			catch (Throwable ex)
			{
				// Rollback: the original goes back into the parent's slot and becomes the
				// customized component. The ignoreUpdate flags on both customizers are raised only
				// while setComponent runs, so their updates skip it. The cause is then wrapped in
				// a SilentAbortException.
				parentContainer.remove((IComponent)cCurrentContainer);
				parentContainer.add((IComponent)originalContainer, componentConstraints, componentIndex);
				ignoreUpdate = true;
				if (formLayoutCustomizer != null)
				{
					formLayoutCustomizer.ignoreUpdate = true;
				}
				try
				{
					// When the listener is itself a customizer, the component is set through it;
					// otherwise it is set on this customizer directly.
					if (getCustomizerListener() instanceof ICustomizer)
					{
						((ICustomizer)getCustomizerListener()).setComponent(originalContainer);
					}
					else
					{
						setComponent(originalContainer);
					}
				}
				finally
				{
					ignoreUpdate = false;
					if (formLayoutCustomizer != null)
					{
						formLayoutCustomizer.ignoreUpdate = false;
					}					
				}
				getWizardManager().getDesigner().setSelectedComponent(getComponent());
				throw new SilentAbortException(ex);
			}
			finally
			{
				if (originalContainer instanceof UIComponent)
				{
					((UIComponent)originalContainer).putObject("ignorerecreate", null);
				}
			}
		}
		
		super.finishCustomizing();
	}	
	
	/**
	 * Configures the buttons, toggle buttons and checkboxes.
	 * 
	 * @param pButton Button to configure
	 * @param pToolTip tooltip to show
	 * @param pResourcePath Path to the resource
	 */
	protected void configureButton(final UIToggleButton pButton, final String pToolTip, final String pResourcePath)
	{
		pButton.setImage(UIImage.getImage(pResourcePath));
		pButton.setBorderOnMouseEntered(true);
		pButton.setToolTipText(pToolTip);
		pButton.setFocusable(false);
		pButton.setMargins(new UIInsets(4, 3, 3, 3));

		// Each button's position in the action group is the order of these calls.
		buttonGroup.addButton(pButton);
	}

	/**
	 * Gets the correct button index for a given container. If container is a split panel, its split orientation will be checked too.
	 * 
	 * @param pContainer The container for which to get the button index
	 * @return the correct button index
	 */
	private int getLayoutIndex(IContainer pContainer)
	{	
		// MorphPanel is tested first because createLayoutContainer treats it as an ISplitPanel and
		// an ITabsetPanel too. If the original was already a MorphPanel, the result is 4.
		// Otherwise split mode gives 0 or 1 by orientation, tabset mode gives 2, and any other
		// mode gives 4.
		if (pContainer instanceof MorphPanel)
		{
			MorphPanel morphPanel = (MorphPanel)pContainer;

			if (originalContainer instanceof MorphPanel)
			{
				return 4;
			}
			if (morphPanel.getDisplayMode() == DisplayMode.Split)
			{
				if (morphPanel.getOrientation() == MorphPanel.SPLIT_TOP_BOTTOM)
				{
					return 0;
				}
				return 1;
			}
			if (morphPanel.getDisplayMode() == DisplayMode.Tabset)
			{
				return 2;
			}
			return 4;
		}

		if (pContainer instanceof ISplitPanel)
		{
			if (((ISplitPanel)pContainer).getOrientation() == ISplitPanel.SPLIT_TOP_BOTTOM)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		if (pContainer instanceof ITabsetPanel)
		{
			return 2;
		}

		// Any container that is not a split, tabset or MorphPanel maps to the group panel button.
		return 3;		
	}

	/**
	 * Initiates to change layout of a component.
	 */
	public void doChangeLayout()
	{
		UIDesigner designer = getWizardManager().getDesigner();

		int layoutIndex = buttonGroup.getSelectedIndex();
		IContainer oldContainer = (IContainer)getComponent();
		// The result can be the original container, or the current container itself when a reused
		// container only changed its mode or orientation in place.
		IContainer newContainer = createLayoutContainer(layoutIndex);

		if (oldContainer != newContainer)
		{
			// Returning to the original type restores the exact snapshotted constraints.
			if (newContainer == originalContainer)
			{
				for (int i = 0; i<childComponents.size(); i++)
				{
					originalContainer.add(childComponents.get(i), childConstraints.get(i));
				}
			}
			else if (newContainer instanceof ITabsetPanel)
			{
				for (int i = 0; i<childComponents.size(); i++)
				{
					Object oConstraint = null;
					// Tab titles are chosen in this order. A tabset original keeps its own texts.
					// A child whose first component is a group panel uses that panel's display
					// label. A table control gives "Overview <label>". The first child gets
					// "Overview". Later children get "Tab n" with n counted from 1, so the third
					// plain child becomes "Tab 3".
					if (originalContainer instanceof ITabsetPanel)
					{
						oConstraint = childConstraints.get(i);							
					}
					else if (childComponents.get(i).getComponentCount() > 0 && childComponents.get(i).getComponent(0) instanceof IGroupPanel)
					{
						oConstraint = designer.getDisplayLabelForObject(childComponents.get(i).getComponent(0));
					}
					else if (childComponents.get(i).getComponentCount() > 0 && childComponents.get(i).getComponent(0) instanceof ITableControl)
					{
						oConstraint = translate("Overview " + designer.getDisplayLabelForObject(childComponents.get(i).getComponent(0)));
					}
					else if (i == 0)
					{
						oConstraint = translate("Overview");
					}
					else
					{
						oConstraint = translate("Tab " + (i+1));							
					}
					newContainer.add(childComponents.get(i), oConstraint);
					
					if (newContainer instanceof ISplitPanel && oldContainer instanceof ISplitPanel)
					{
						((ISplitPanel)newContainer).setDividerPosition(((ISplitPanel)oldContainer).getDividerPosition());
					}
				}
			}
			else if (newContainer instanceof ISplitPanel)
			{
				// A split panel takes at most two children, so with three children only the first
				// two are added here.
				for (int i = 0; i<Math.min(2, childComponents.size()); i++)
				{
					String sConstraint;
					if (i == 0)
					{
						sConstraint = "FIRST_COMPONENT"; 
					}
					else
					{
						sConstraint = "SECOND_COMPONENT";
					}
					newContainer.add(childComponents.get(i), sConstraint);
				}
			}
			else
			{
				// The rows are negative offsets from the child count. With 3 children, child 0
				// spans rows 0 to -3, child 1 takes row -2 and child 2 takes row -1.
				int cCntComp = childComponents.size();
				for (int i = 0; i<cCntComp; i++)
				{
					IContainer cComp = childComponents.get(i);
					
					// The cast needs a UIFormLayout, which createLayoutContainer sets on every
					// group panel it creates.
					UIFormLayout formLayout = (UIFormLayout)newContainer.getLayout();
					if (i == 0)
					{
						newContainer.add(cComp, formLayout.getConstraints(0, 0, -1, -cCntComp));
					}
					else
					{
						newContainer.add(cComp, formLayout.getConstraints(0, -cCntComp+i, -1, -cCntComp+i));
					}
				}				
			}

			// The new container takes the old one's place, using the index and constraints
			// recorded from the original.
			parentContainer.remove((IComponent)oldContainer);
			parentContainer.add((IComponent)newContainer, componentConstraints, componentIndex);

			// The component is swapped through setComponent with ignoreUpdate raised, so the
			// snapshot of the original survives. The flag is cleared in finally even if the swap
			// fails.
			ignoreUpdate = true;
			try
			{
				((Container)parentContainer.getResource()).validate();

				if (getCustomizerListener() instanceof ICustomizer)
				{
					((ICustomizer)getCustomizerListener()).setComponent(newContainer);
				}
				else
				{
					setComponent(newContainer);
				}
			}
			finally 
			{
				ignoreUpdate = false;
			}
			
			designer.setSelectedComponent(getComponent());
		}
		else if (newContainer instanceof MorphPanel)
		{
			ignoreUpdate = true;
			try
			{
				((Container)parentContainer.getResource()).validate();

				if (getCustomizerListener() instanceof ICustomizer)
				{
					((ICustomizer)getCustomizerListener()).setComponent(newContainer);
				}
				else
				{
					setComponent(newContainer);
				}
			}
			finally 
			{
				ignoreUpdate = false;
			}
		}
		notifyComponentChanged();
	}

	/**
	 * Creates a new Container, which represents the wanted layout.
	 * 
	 * @param pLayoutIndex Index of the wanted container. Corresponds to the getLayoutIndex method.
	 * @return the new container
	 */
	private IContainer createLayoutContainer(int pLayoutIndex)
	{
		IContainer iContainer = null;
		switch (pLayoutIndex)
		{
			case 0: // horizontal split
			case 1: // vertical split
				ISplitPanel splitPanel;
				// An existing split panel is reused and a MorphPanel is switched to Split mode. A
				// MorphPanel with two or fewer children is not reused; a new UISplitPanel is
				// created instead.
				if (originalContainer instanceof ISplitPanel && (!(originalContainer instanceof MorphPanel) || childComponents.size() > 2))
				{
					splitPanel = (ISplitPanel)originalContainer;
					if (splitPanel instanceof MorphPanel)
					{
						((MorphPanel)splitPanel).setDisplayMode(DisplayMode.Split);
					}
				}
				else
				{
					splitPanel = new UISplitPanel();
				} 
				if (pLayoutIndex == 0)
				{
					splitPanel.setOrientation(ISplitPanel.SPLIT_TOP_BOTTOM);
				}
				else
				{
					splitPanel.setOrientation(ISplitPanel.SPLIT_LEFT_RIGHT);
				}
				iContainer = splitPanel;
				break;

			case 2: // tabpanel
				ITabsetPanel tabPanel;
				// A tabset original that is not a MorphPanel is reused. For a MorphPanel original,
				// a new UITabsetPanel is created and the original's design-time listeners are
				// attached to it.
				if (originalContainer instanceof ITabsetPanel && !(originalContainer instanceof MorphPanel))
				{
					tabPanel = (ITabsetPanel)originalContainer;
					if (tabPanel instanceof MorphPanel)
					{
						((MorphPanel)tabPanel).setDisplayMode(DisplayMode.Tabset);
					}
				}
				else
				{
					tabPanel = new UITabsetPanel();
					if (originalContainer instanceof ITabsetPanel)
					{
						List<DesigntimeListenerInfo> cListenerList = DesigntimeListenerInfo.getDesigntimeListenerInfo(originalContainer);
						for (DesigntimeListenerInfo listenerInfo : cListenerList)
						{
							DesigntimeListenerInfo.attachEvent(tabPanel, listenerInfo.getEvent(), 
									listenerInfo.getAction(), listenerInfo.getDescription(), 
									listenerInfo.getParameters(), listenerInfo.getSource(), listenerInfo.getException(), listenerInfo.getImports());				
						}
					}
				}
				iContainer = tabPanel;
				break;

			case 4: // editingpanel
				MorphPanel morphPanel;
				// An existing MorphPanel is reused. Otherwise a new one copies the design-time
				// listeners of a tabset original, or the Split mode and orientation of a split
				// original.
				if (originalContainer instanceof MorphPanel)
				{
					morphPanel = (MorphPanel)originalContainer;
				}
				else
				{
					morphPanel = new MorphPanel();
					if (originalContainer instanceof ITabsetPanel)
					{
						List<DesigntimeListenerInfo> cListenerList = DesigntimeListenerInfo.getDesigntimeListenerInfo(originalContainer);
						for (DesigntimeListenerInfo listenerInfo : cListenerList)
						{
							DesigntimeListenerInfo.attachEvent(morphPanel, listenerInfo.getEvent(), 
									listenerInfo.getAction(), listenerInfo.getDescription(), 
									listenerInfo.getParameters(), listenerInfo.getSource(), listenerInfo.getException(), listenerInfo.getImports());				
						}
					}
					else if (originalContainer instanceof ISplitPanel)
					{
						morphPanel.setDisplayMode(DisplayMode.Split);
						morphPanel.setOrientation(((ISplitPanel)originalContainer).getOrientation());
					}
				}
				iContainer = morphPanel;
				break;

			case 3: // grouppanel			
			// Index 3 and any unknown index produce a group panel. A UIGroupPanel original is
			// reused; otherwise a new one is titled "Overview" and given the form layout that
			// doChangeLayout requires.
			default:
				IContainer grouppanel;
				if (originalContainer instanceof UIGroupPanel)
				{
					grouppanel = originalContainer;
				}
				else
				{
					grouppanel = new UIGroupPanel(translate("Overview"));
					grouppanel.setLayout(new UIFormLayout());
				}
				iContainer = grouppanel;
				break;
		}
		return iContainer;
		
	}

}
