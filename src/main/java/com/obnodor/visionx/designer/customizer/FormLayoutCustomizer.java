/*
 * Provides a designer customizer panel for a container laid out with UIFormLayout: a checkbox and
 * a clear button set or unset the layout's responsive flag, and a button converts between
 * UIFormLayout and AdvancedFormLayout. When a new component is shown, updateCustomizer snapshots
 * the panel's layout, children, placeholders and constraints. doConvertLayout either rebuilds the
 * panel from that snapshot or translates the grid with FreeFormLayoutAssistant into the other
 * layout type. restoreComponent puts the snapshot back, and finishCustomizing persists a
 * conversion by restoring first and then replaying the moves through the designer. The
 * ignoreUpdate flag keeps the refresh after a conversion from replacing the snapshot.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.designer.layout.FreeFormLayoutAssistant;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IPlaceholder;
import jvx.rad.util.SilentAbortException;

/**
 * Customizer for FormLayout.
 */
public class FormLayoutCustomizer extends AbstractCustomizer
{
	/** own layout for the customizer. */
	private UIFormLayout ownLayout;
	/** the checkbox for responsive mode. */
	private UICheckBox responsiveBox;
	/** the button for clearing the responsive mode. */
	private UIButton clearButton;
	/** the button for converting the layout. */
	private UIButton convertButton;
	/** the saved responsive mode. */
	private Boolean savedResponsive;
	/** the saved component. */
	private IContainer savedComponent;
	/** the saved layout. */
	private UIFormLayout savedLayout;
	/** the saved components */
	private List<IComponent> savedComponents;
	/** the saved placeholders */
	private Map<IComponent, String> savedPlaceholders;
	/** the saved constraints */
	private List<Object> savedConstraints;
	/** flag to ignore the updates of the customizer. */
	protected boolean ignoreUpdate;
	
	/**
	 * Constructor for the customizer.
	 * @param pWizardManager the wizard manager
	 */
	public FormLayoutCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		// savedComponents and savedConstraints are parallel lists, so index i of one belongs to
		// index i of the other; savedPlaceholders is keyed by component instead.
		savedComponents = new ArrayList<>();
		savedPlaceholders = new HashMap<>();
		savedConstraints = new ArrayList<>();
		
		ownLayout = new UIFormLayout();
		responsiveBox = new UICheckBox();
		clearButton = new UIButton();
		convertButton = new UIButton();
		
		responsiveBox.setText("Responsive Layout");
		responsiveBox.eventAction().addListener(this, "doSetResponsive");
		
		clearButton.setMargins(2, 2, 1, 1);
		clearButton.setToolTipText("Clear");
		clearButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
		clearButton.setFocusable(false);
		clearButton.setBackground(null);
		clearButton.setBorderOnMouseEntered(true);
		clearButton.eventAction().addListener(this, "doClearResponsive");

		convertButton.setFocusable(false);
		convertButton.setBackground(null);
		convertButton.setBorderOnMouseEntered(true);
		convertButton.eventAction().addListener(this, "doConvertLayout");
		
		ownLayout.setMargins(0, 0, 0, 0);
		
		setLayout(ownLayout);
		setBackground(null);
		// The checkbox spans row 0 up to column -2 and the clear button sits at column -1 beside
		// it; the convert button spans all of row 1 from column 0 to -1.
		add(responsiveBox, ownLayout.getConstraints(0, 0, -2, 0));
		add(clearButton, ownLayout.getConstraints(-1, 0));
		add(convertButton, ownLayout.getConstraints(0, 1, -1, 1));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		// A converted layout is recognised by identity: the same panel now holds a layout instance
		// other than the saved one. The responsive flag is then reset in every case, including
		// back to null when it was unset.
		IContainer panel = (IContainer)getComponent();
		UIFormLayout formLayout = (UIFormLayout)panel.getLayout();
		
		// check if the layout was converted
		if (savedComponent == panel && formLayout != savedLayout)
		{
			// restore the original layout 
			panel.removeAll();
			// Children are re-added in saved order with their index-matched constraints, because
			// conversion rearranges them and may add or drop label components.
			panel.setLayout(savedLayout);
			
			for (int i = 0; i < savedComponents.size(); i++)
			{
				IComponent comp = savedComponents.get(i); 

				// Placeholders are written back because a conversion may have overwritten or
				// cleared them.
				if (comp instanceof IPlaceholder)
				{
					((IPlaceholder)comp).setPlaceholder(savedPlaceholders.get(comp));
				}
				
				panel.add(comp, savedConstraints.get(i));
			} 
		}
		
		((UIFormLayout)panel.getLayout()).setResponsive(savedResponsive);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pNewComponent)
	{
		IContainer panel = (IContainer)getComponent();
		UIFormLayout formLayout = (UIFormLayout)panel.getLayout();
		
		// isResponsiveSet separates an explicit value from the default; an unset flag is shown as
		// a selected box but remembered as null, so a restore returns it to unset rather than
		// true.
		Boolean respValue = formLayout.isResponsive();
		
		if (formLayout.isResponsiveSet())
		{
			responsiveBox.setSelected(respValue);
		}
		else
		{
			responsiveBox.setSelected(true);
			respValue = null;
		}
		
		if (formLayout instanceof AdvancedFormLayout)
		{
			convertButton.setText("Convert to Form Layout");
		}
		else
		{
			convertButton.setText("Convert to Advanced Form Layout");
		}
			
		// The snapshot is taken only for a newly shown component and not during doConvertLayout's
		// own refresh; otherwise the converted layout would become the baseline and converting
		// back would be impossible.
		if (pNewComponent && !ignoreUpdate)
		{
			// save the state of the customizer
			savedResponsive = respValue;
			savedComponent = panel;
			savedLayout = formLayout;
			
			savedComponents.clear();
			savedConstraints.clear();
			
			for (int i = 0; i < panel.getComponentCount(); i++)
			{
				IComponent comp = panel.getComponent(i); 
				savedComponents.add(comp);
				
				if (comp instanceof IPlaceholder)
				{
					savedPlaceholders.put(comp, ((IPlaceholder)comp).getPlaceholder());
				}
				
				// The layout comes from a cast and may be null, in which case each constraint is
				// stored as null so the lists stay the same length.
				if (savedLayout != null)
				{
					savedConstraints.add(savedLayout.getConstraints(comp));
				}
				else
				{
					savedConstraints.add(null);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		IContainer panel = (IContainer)getComponent();
		UIFormLayout formLayout = (UIFormLayout)panel.getLayout();
		
		if (savedComponent == panel && formLayout != savedLayout)
		{
			// save the converted layout
			List<IComponent> convertedComponents = new ArrayList<>();
			// The converted children, placeholders and constraints are captured first, because
			// restoreComponent below overwrites all of them with the original state.
			Map<IComponent, String> convertedPlaceholders = new HashMap<>();
			List<Object> convertedConstraints = new ArrayList<>();
			
			for (int i = 0; i < panel.getComponentCount(); i++)
			{
				IComponent comp = panel.getComponent(i); 
				convertedComponents.add(comp);

				if (comp instanceof IPlaceholder)
				{
					convertedPlaceholders.put(comp, ((IPlaceholder)comp).getPlaceholder());
				}
				
				if (formLayout != null)
				{
					convertedConstraints.add(formLayout.getConstraints(comp));
				}
				else
				{
					convertedConstraints.add(null);
				}
			}

			// restore the original state of the components.
			restoreComponent();
			
			// get constraints of the panel.
			IContainer ctnr = panel.getParent();
			// The panel's index and constraints in its parent are kept so the panel can be
			// reinserted into exactly the same slot.
			int pos = ctnr.indexOf(panel);
			Object constraints = null;
			
			if (ctnr.getLayout() != null)
			{
				constraints = ctnr.getLayout().getConstraints(panel);
			}

			// The temporary panel holds the children while the panel is taken out and put back.
			// Each step is recorded through saveComponentChangesWithoutBackup so the designer sees
			// every move.
			UIPanel saveComponent = new UIPanel();
			
			try
			{
				if (panel instanceof UIComponent)
				{
					((UIComponent)panel).putObject("ignorerecreate", Boolean.TRUE);
				}
		
				saveComponent.putObject("ignorerecreate", Boolean.TRUE);
				
				// add the save component to the parent.
				ctnr.add(saveComponent, constraints, pos);
				getWizardManager().getDesigner().saveComponentChangesWithoutBackup(saveComponent);
				
				// move all saved components that are also in the converted layout to the saveComponent.
				for (IComponent comp : savedComponents)
				{
					// Only children present in both states are parked; original-only children,
					// such as labels dropped by the conversion, leave with the panel, and
					// converted-only ones are added later.
					if (convertedComponents.contains(comp))
					{
						saveComponent.add(comp, null);
						getWizardManager().getDesigner().saveComponentChangesWithoutBackup(comp);
					}
				}
				
				// remove the panel from the parent.
				ctnr.remove(panel);
				getWizardManager().getDesigner().saveComponentChangesWithoutBackup(panel);
				
				// restore the converted layout.
				panel.removeAll();
				// The panel goes back in with the converted layout, then receives the converted
				// children with their captured placeholders and constraints.
				panel.setLayout(formLayout);
				ctnr.add(panel, constraints, pos);
				getWizardManager().getDesigner().saveComponentChangesWithoutBackup(panel);
	
				// move the components of the converted layout back to the panel.
				for (int i = 0; i < convertedComponents.size(); i++)
				{
					IComponent comp = convertedComponents.get(i);
					
					if (comp instanceof IPlaceholder)
					{
						((IPlaceholder)comp).setPlaceholder(convertedPlaceholders.get(comp));
					}
					panel.add(comp, convertedConstraints.get(i));
					getWizardManager().getDesigner().saveComponentChangesWithoutBackup(comp);
				}
	
				// replace the save component with the panel.
				ctnr.remove(saveComponent);
				ctnr.add(panel, constraints, pos);
				getWizardManager().getDesigner().saveComponentChangesWithoutBackup(saveComponent);
			}
			catch (Throwable th)
			{
				// On failure the converted layout is reinstalled first, so that restoreComponent's
				// identity check holds and it rebuilds the snapshot state. The selection is then
				// reset and the error rethrown as SilentAbortException.
				panel.removeAll();
				panel.setLayout(formLayout);
				
				// restore the original state of the components.
				restoreComponent();
				getWizardManager().getDesigner().setSelectedComponent(getComponent());
				
				throw new SilentAbortException(th);
			}
			finally
			{
				if (panel instanceof UIComponent)
				{
					((UIComponent)panel).putObject("ignorerecreate", null);
				}
			}
		}
		
		// Reached only when no exception was thrown, either after a persisted conversion or
		// directly when nothing was converted.
		super.finishCustomizing();
	}
	
	/**
	 * Event method for event action of {@link #responsiveBox}.
	 * 
	 * @throws Exception if an error occurs
	 */
	public void doSetResponsive() throws Exception
	{
		// Writes an explicit true or false, in contrast to doClearResponsive, which unsets the
		// flag.
		UIFormLayout layout = (UIFormLayout)((IContainer)getComponent()).getLayout();
		layout.setResponsive(responsiveBox.isSelected());
		notifyComponentChanged();
	}
	
	/**
	 * Event method for event action of {@link #clearButton}.
	 * 
	 * @throws Exception if an error occurs
	 */
	public void doClearResponsive() throws Exception
	{
		UIFormLayout layout = (UIFormLayout)((IContainer)getComponent()).getLayout();
		// Null marks the flag as unset; the box shows selected, matching how updateCustomizer
		// displays an unset flag.
		layout.setResponsive(null);
		responsiveBox.setSelected(true);
		notifyComponentChanged();
	}
	
	/**
	 * Event method for event action of {@link #convertButton}.
	 * 
	 * @throws Exception if an error occurs
	 */
	public void doConvertLayout() throws Exception
	{
		IContainer panel = (IContainer)getComponent();
		UIFormLayout layout = (UIFormLayout)panel.getLayout();
		
		// A layout that differs from the snapshot means a conversion already happened, so the
		// button undoes it by rebuilding the snapshot state.
		if (layout != savedLayout)
		{
			// restore the original layout 
			panel.removeAll();
			panel.setLayout(savedLayout);
			
			// add the saved components to the panel.
			for (int i = 0; i < savedComponents.size(); i++)
			{
				IComponent comp = savedComponents.get(i); 

				if (comp instanceof IPlaceholder)
				{
					((IPlaceholder)comp).setPlaceholder(savedPlaceholders.get(comp));
				}
				
				panel.add(comp, savedConstraints.get(i));
			} 
		}
		else
		{
			// The assistant is initialised while the original layout is still in place, so
			// getConvertedConstraints yields each child's start and end grid cells in that layout.
			final FreeFormLayoutAssistant ffuiAssistant = new FreeFormLayoutAssistant();
			ffuiAssistant.initialize(panel);

			// collect the used columns and rows of the grid
			HashMap<Integer, Integer> columnTranslationTable = new HashMap<Integer, Integer>();
			HashMap<Integer, Integer> rowTranslationTable = new HashMap<Integer, Integer>();
			
			for (int i = 0; i < savedComponents.size(); i++)
			{
				FreeFormLayoutAssistant.ConvertedConstraints cc = ffuiAssistant.getConvertedConstraints(savedComponents.get(i));

				Integer clm1 = cc.getStartColumn();
				Integer clm2 = cc.getEndColumn();
				Integer row1 = cc.getStartRow();
				Integer row2 = cc.getEndRow();

				columnTranslationTable.put(clm1, clm1);
				columnTranslationTable.put(clm2, clm2);
				rowTranslationTable.put(row1, row1);
				rowTranslationTable.put(row2, row2);
			}

			if (layout instanceof AdvancedFormLayout)
			{
				// convert the advanced form layout into a form layout.
				AdvancedFormLayout advForm = (AdvancedFormLayout)layout;
				AdvancedFormLayout.LabelPosition labelPos = advForm.getLabelPosition();
				List<IComponent> convertedCompList = new ArrayList<IComponent>();
				// With any label position other than Left or Top, the grid is kept as it is. Only
				// in Placeholder mode does a visible, non-empty label's text become the
				// component's placeholder; every other placeholder is cleared.
				Map<IComponent, FreeFormLayoutAssistant.ConvertedConstraints> convertedConstraintList = new HashMap<IComponent, FreeFormLayoutAssistant.ConvertedConstraints>();
				
				// check if the label position was left or top
				if (labelPos != AdvancedFormLayout.LabelPosition.Left &&
						labelPos != AdvancedFormLayout.LabelPosition.Top)
				{
					// keep the grid, the labels are only kept as placeholders.
					for (int i = 0; i < savedComponents.size(); i++)
					{
						IComponent comp = savedComponents.get(i); 
						FreeFormLayoutAssistant.ConvertedConstraints cc = ffuiAssistant.getConvertedConstraints(comp);
						
						if (comp instanceof IPlaceholder)
						{
							if (labelPos == AdvancedFormLayout.LabelPosition.Placeholder)
							{
								UILabel label = advForm.getLabel(comp);
								
								if (label != null && label.isVisible() && !StringUtil.isEmpty(label.getText()))
								{
									((IPlaceholder)comp).setPlaceholder(label.getText());
								}
								else
								{
									((IPlaceholder)comp).setPlaceholder(null);
								}
							}
							else
							{
								((IPlaceholder)comp).setPlaceholder(null);
							}
						}
						
						convertedCompList.add(comp);
						convertedConstraintList.put(comp, cc);
					}
				}
				else
				{
					// add the label as separate components to the convertedComponents.
					HashMap<IComponent, UILabel> componentsWithLables = new HashMap<IComponent, UILabel>();
					// Collects the grid lines that need a free line in front of them for labels:
					// start columns for Left and start rows for Top.
					HashSet<Integer> occupiedColumns = new HashSet<Integer>();
					HashSet<Integer> occupiedRows = new HashSet<Integer>();
					
					for (int i = 0; i < savedComponents.size(); i++)
					{
						IComponent comp = savedComponents.get(i); 
						FreeFormLayoutAssistant.ConvertedConstraints cc = ffuiAssistant.getConvertedConstraints(comp);
						
						UILabel label = advForm.getLabel(comp);
						
						if (label != null && label.isVisible() && !StringUtil.isEmpty(label.getText()))
						{
							UILabel lab = new UILabel();
							lab.setText(label.getText());
							componentsWithLables.put(comp, lab);
							
							if (labelPos == AdvancedFormLayout.LabelPosition.Left)
							{
								occupiedColumns.add(cc.getStartColumn());
							}
							else
							{
								occupiedRows.add(cc.getStartRow());
							}
						}
					}
					
					if (labelPos == AdvancedFormLayout.LabelPosition.Left)
					{
						// translate the grid to add the labels.
						for (Integer clm : occupiedColumns)
						{
							// Every column index at or after a label column moves one to the
							// right. For example, with columns {0,1,2} and occupied column 1, the
							// map becomes 0→0, 1→2, 2→3, which frees column 1. With occupied
							// columns {1,3}, key 3 shifts twice to 5. For negative indexes, keys
							// below the occupied one move one further down.
							for (Entry<Integer, Integer> entry : columnTranslationTable.entrySet())
							{
								if (clm >= 0)
								{
									if (entry.getKey() >= clm)
									{
										entry.setValue(entry.getValue() + 1);
									}
								}
								else
								{
									if (entry.getKey() < clm)
									{
										entry.setValue(entry.getValue() - 1);
									}
								}
							}
						}

						// loop to convert the components
						for (int i = 0; i < savedComponents.size(); i++)
						{
							IComponent comp = savedComponents.get(i); 
							FreeFormLayoutAssistant.ConvertedConstraints cc = ffuiAssistant.getConvertedConstraints(comp);
							
							cc.setStartColumn(columnTranslationTable.get(cc.getStartColumn()));
							cc.setEndColumn(columnTranslationTable.get(cc.getEndColumn()));
							
							if (componentsWithLables.containsKey(comp))
							{
								IComponent label = componentsWithLables.get(comp);
								
								// insert the label component before the original component in the convertedCompList.
								convertedCompList.add(label);
								// The component's start column was shifted by its own label
								// column, so startColumn-1 is the freed column. For example,
								// original start 1 becomes 2 and the label lands at column 1,
								// spanning the component's rows.
								convertedConstraintList.put(label, 
										new FreeFormLayoutAssistant.ConvertedConstraints(FreeFormLayoutAssistant.ConstraintType.DEFAULT_CONSTRAINT, 
												cc.getStartColumn()-1, 
												cc.getStartRow(), 
												cc.getStartColumn()-1, 
												cc.getEndRow()));
							}
	
							convertedCompList.add(comp);
							convertedConstraintList.put(comp, cc);
						}
					}
					else
					{
						// translate the grid to add the labels.
						for (Integer row : occupiedRows)
						{
							for (Entry<Integer, Integer> entry : rowTranslationTable.entrySet())
							{
								if (row >= 0)
								{
									if (entry.getKey() >= row)
									{
										entry.setValue(entry.getValue() + 1);
									}
								}
								else
								{
									if (entry.getKey() < row)
									{
										entry.setValue(entry.getValue() - 1);
									}
								}
							}
						}

						// loop to convert the components
						int indexShift = 0;
						int lastRow = Integer.MAX_VALUE;
						
						for (int i = 0; i < savedComponents.size(); i++)
						{
							IComponent comp = savedComponents.get(i); 
							FreeFormLayoutAssistant.ConvertedConstraints cc = ffuiAssistant.getConvertedConstraints(comp);
							
							cc.setStartRow(rowTranslationTable.get(cc.getStartRow()));
							cc.setEndRow(rowTranslationTable.get(cc.getEndRow()));
							
							if (componentsWithLables.containsKey(comp))
							{
								IComponent label = componentsWithLables.get(comp);
								
								int insertRow = cc.getStartRow();
								
								if (insertRow != lastRow)
								{
									lastRow = insertRow;
									indexShift = convertedCompList.size();
								}
								
								// insert the label component before the components of the same row in the convertedCompList.
								convertedCompList.add(indexShift, label);
								// The label occupies the freed row directly above the translated
								// start row and spans the same columns as its component.
								convertedConstraintList.put(label, 
										new FreeFormLayoutAssistant.ConvertedConstraints(FreeFormLayoutAssistant.ConstraintType.DEFAULT_CONSTRAINT, 
												cc.getStartColumn(), 
												insertRow-1, 
												cc.getEndColumn(), 
												insertRow-1));
								indexShift++;
							}
	
							convertedCompList.add(comp);
							convertedConstraintList.put(comp, cc);
						}
					}
				}

				// remove all components from the layout and set the new form layout.
				panel.removeAll();
				// The new plain layout copies the responsive flag, margins and alignments; the
				// label position has no counterpart and is dropped.
				UIFormLayout newLayout = new UIFormLayout();
				
				newLayout.setResponsive(layout.isResponsive());
				newLayout.setMargins(layout.getMargins());
				newLayout.setHorizontalAlignment(layout.getHorizontalAlignment());
				newLayout.setVerticalAlignment(layout.getVerticalAlignment());
				
				panel.setLayout(newLayout);

				// add the loaded components with the new constraints.
				final FreeFormLayoutAssistant fuiAssistant = new FreeFormLayoutAssistant();
				fuiAssistant.initialize(panel);

				for (IComponent comp : convertedCompList)
				{
					panel.add(comp, fuiAssistant.getConstraints(convertedConstraintList.get(comp)));
				}
			}
			else
			{
				// find label components
				HashSet<Integer> columnLabelShift = new HashSet<Integer>();
				HashSet<Integer> rowLabelShift = new HashSet<Integer>();
				HashSet<IComponent> listToCheckW = new HashSet<IComponent>();
				HashSet<IComponent> listToCheckH = new HashSet<IComponent>();
				HashSet<Integer> buttonRows = new HashSet<Integer>();
				
				for (int i = 0; i < savedComponents.size(); i++)
				{
					IComponent comp = savedComponents.get(i); 
					FreeFormLayoutAssistant.ConvertedConstraints cc = ffuiAssistant.getConvertedConstraints(comp);
					
					if (comp instanceof UILabel)
					{
						if (cc.getStartColumn() == cc.getEndColumn())
						{
							listToCheckW.add(comp);
							columnLabelShift.add(cc.getStartColumn());
						}
	
						if (cc.getStartRow() == cc.getEndRow())
						{
							listToCheckH.add(comp);
							rowLabelShift.add(cc.getStartRow());
						}
					}
					else if (comp instanceof UIButton && cc.getStartRow() == cc.getEndRow())
					{
						buttonRows.add(cc.getStartRow());
					}
				}

				boolean usePlaceholders = false;
				
				for (int i = 0; i < savedComponents.size(); i++)
				{
					IComponent comp = savedComponents.get(i); 
					FreeFormLayoutAssistant.ConvertedConstraints cc = ffuiAssistant.getConvertedConstraints(comp);
					
					// The second pass drops any column where a non-label starts and any row where
					// a single-row non-label sits. A row stays in buttonRows only if its
					// single-row non-labels are all buttons. What remains are columns and rows
					// that hold only labels.
					if (!(comp instanceof UILabel))
					{
						columnLabelShift.remove(cc.getStartColumn());
						
						if (cc.getStartRow() == cc.getEndRow())
						{
							rowLabelShift.remove(cc.getStartRow());
							
							if (!(comp instanceof UIButton))
							{
								buttonRows.remove(cc.getStartRow());
							}
						}
						
						if (comp instanceof IPlaceholder &&
								((IPlaceholder)comp).getPlaceholder() != null)
						{
							usePlaceholders = true;
						}
					}
				}
				
				AdvancedFormLayout.LabelPosition labelPos;
				HashSet<IComponent> compToRemove;
				
				// With no pure label column or row, the labels become placeholders if any
				// component already had one, and are hidden otherwise. More label columns than
				// label rows gives Left; otherwise, ties included, Top. For example, one label
				// column and one label row gives Top.
				if (columnLabelShift.size() == 0 && rowLabelShift.size() == 0)
				{
					compToRemove = new HashSet<IComponent>();
					
					if (usePlaceholders)
					{
						labelPos = AdvancedFormLayout.LabelPosition.Placeholder;
					}
					else
					{
						labelPos = AdvancedFormLayout.LabelPosition.None;
					}
				}
				else if (columnLabelShift.size() > rowLabelShift.size())
				{
					labelPos = AdvancedFormLayout.LabelPosition.Left;
					compToRemove = new HashSet<IComponent>();
					
					for (IComponent comp : listToCheckW)
					{
						// Only labels that start in a pure label column are dropped; other labels
						// remain as ordinary components.
						if (columnLabelShift.contains(ffuiAssistant.getConvertedConstraints(comp).getStartColumn()))
						{
							compToRemove.add(comp);
						}
					}

					// translate the grid to remove the label columns.
					for (Integer clm : columnLabelShift)
					{
						// Each removed label column pulls every later column one to the left. For
						// example, with columns {0,1,2} and label column 0, the map becomes 1→0
						// and 2→1; column 0's labels are not re-added. For negative indexes, keys
						// below the label column move one up.
						for (Entry<Integer, Integer> entry : columnTranslationTable.entrySet())
						{
							if (clm >= 0)
							{
								if (entry.getKey() > clm)
								{
									entry.setValue(entry.getValue() - 1);
								}
							}
							else
							{
								if (entry.getKey() < clm)
								{
									entry.setValue(entry.getValue() + 1);
								}
							}
						}
					}
				}
				else
				{
					labelPos = AdvancedFormLayout.LabelPosition.Top;
					compToRemove = new HashSet<IComponent>();
					
					for (IComponent comp : listToCheckH)
					{
						if (rowLabelShift.contains(ffuiAssistant.getConvertedConstraints(comp).getStartRow()))
						{
							compToRemove.add(comp);
						}
					}

					// translate the grid to remove the label rows.
					for (Integer row : rowLabelShift)
					{
						for (Entry<Integer, Integer> entry : rowTranslationTable.entrySet())
						{
							if (row >= 0)
							{
								if (entry.getKey() > row)
								{
									entry.setValue(entry.getValue() - 1);
								}
							}
							else
							{
								if (entry.getKey() < row)
								{
									entry.setValue(entry.getValue() + 1);
								}
							}
						}
					}
				}

				// remove all components and set the new layout
				panel.removeAll();
				
				// The new advanced layout gets the chosen label position plus the copied
				// responsive flag, margins and alignments.
				AdvancedFormLayout newAdvLayout = new AdvancedFormLayout();

				newAdvLayout.setLabelPosition(labelPos);
				newAdvLayout.setResponsive(layout.isResponsive());
				newAdvLayout.setMargins(layout.getMargins());
				newAdvLayout.setHorizontalAlignment(layout.getHorizontalAlignment());
				newAdvLayout.setVerticalAlignment(layout.getVerticalAlignment());
				
				panel.setLayout(newAdvLayout);
				
				// add the components with the new constraints, the label components are left out.
				final FreeFormLayoutAssistant fuiAssistant = new FreeFormLayoutAssistant();
				fuiAssistant.initialize(panel);
				
				for (int i = 0; i < savedComponents.size(); i++)
				{
					IComponent comp = savedComponents.get(i); 
					FreeFormLayoutAssistant.ConvertedConstraints cc = ffuiAssistant.getConvertedConstraints(comp);
	
					// In rows made only of buttons, a vertically centred single-row constraint is
					// switched to the default type before the grid translation is applied.
					if (cc.getConstraintType() == FreeFormLayoutAssistant.ConstraintType.VCENTER_CONSTRAINT &&
							cc.getStartRow() == cc.getEndRow() && buttonRows.contains(cc.getStartRow()))
					{
						cc.setConstraintType(FreeFormLayoutAssistant.ConstraintType.DEFAULT_CONSTRAINT);
					}
					
					cc.setStartColumn(columnTranslationTable.get(cc.getStartColumn()));
					cc.setEndColumn(columnTranslationTable.get(cc.getEndColumn()));

					cc.setStartRow(rowTranslationTable.get(cc.getStartRow()));
					cc.setEndRow(rowTranslationTable.get(cc.getEndRow()));
					
					// Components kept in the new layout lose their placeholder, and the pure
					// labels found above are left out.
					if (!compToRemove.contains(comp))
					{
						if (comp instanceof IPlaceholder)
						{
							((IPlaceholder)comp).setPlaceholder(null);
						}
						
						panel.add(comp, fuiAssistant.getConstraints(cc));
					}
				}
			}
		}
		
		// The flag stays set while the customizer is refreshed, so updateCustomizer does not
		// snapshot the converted state; finally clears it even when the refresh fails.
		ignoreUpdate = true;
		
		try
		{
			// The parent's AWT container is validated so the new layout is applied before the
			// customizer reads the component again.
			Container cont = (Container)getComponent().getParent().getResource();
			cont.validate();
	
			// update the customizer with the component.
			if (getCustomizerListener() instanceof ICustomizer)
			{
				((ICustomizer)getCustomizerListener()).setComponent(getComponent());
			}
			else
			{
				// The component is re-set through the listener when that listener is itself an
				// ICustomizer; otherwise it is re-set on this customizer directly.
				setComponent(getComponent());
			}
		}
		finally
		{
			ignoreUpdate = false;
		}
					
		notifyComponentChanged();
	}
}
