package com.obnodor.visionx.designer;
import com.obnodor.apps.components.FoldPanel;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.customizer.CustomizerFrame;
import com.obnodor.visionx.designer.customizer.TextCustomizer;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.DeleteWorkScreenWizard;
import com.obnodor.visionx.wizards.MobileSettingsWizard;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.layout.IBorderLayout;

/**
 * The <code>UIDesigner</code> implements the user interface logic. It provides the logic for
 * tracking the user selection, editing components and providing customizers.
 */
public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{

	/**
	 * For searching labels.
	 */
	private static final String[] labelAttributeNames = {"name", "title", "class", "generator", "text", "label", ""};

	/**
	 * A string constant without value.
	 */
	private static final String nullString = null;

	/**
	 * The color of the current component label in the hierarchy panel.
	 */
	private static final UIColor darkGrayColor = UIColor.darkGray;

	/**
	 * A transparent color.
	 */
	private static final UIColor transparentColor = new UIColor(0, true);

	/**
	 * Finds the start position of a keyword.
	 * 
	 * @param pCode The code.
	 * @param pKeyword The keyword.
	 * @param pStart The start index.
	 * @return The index or -1 if the keyword is not found.
	 */
	public int indexOfKeyword(String pCode, String pKeyword, int pStart)
	{
		boolean beforeOk = false;
		boolean afterOk = false;
		int index;
		
		if (pCode != null && pKeyword != null)
		{
			// The next search resumes after the end of the rejected match, so overlapping
			// occurrences are not tried. A null code or keyword falls through to -1.
			for (index = pCode.indexOf(pKeyword, pStart); index >= 0; index = pCode.indexOf(pKeyword, index + pKeyword.length()))
			{
				// The match counts only as a whole identifier. Both neighbouring characters must
				// be non-identifier characters or the string bounds, so searching "btn" rejects
				// "myBtn2" style hits such as "abtn" or "btnOk".
				if (index == 0 || !Character.isJavaIdentifierPart(pCode.charAt(index - 1))) 
				{
					beforeOk = true;
				}
				else
				{
					beforeOk = false;
				}
				if (index == pCode.length() - pKeyword.length() 
						|| !Character.isJavaIdentifierPart(pCode.charAt(index + pKeyword.length())))
				{
					afterOk = true;
				}
				else
				{
					afterOk = false;
				}
				// Counts the double quotes before the match. An odd count means the match sits
				// inside a string literal and is skipped. For example, in `s = "btn"; btn.go()`
				// the first "btn" follows one quote and is passed over, while the second follows
				// two and is returned.
				if (beforeOk && afterOk && StringUtil.countCharacter(pCode.substring(0, index), '"') % 2 == 0)
				{
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * The flow layout.
	 */
	private UIFlowLayout flowLayout = new UIFlowLayout();
	/**
	 * The panel where components may be drawn.
	 */
	UIDesignPanel designPanel = new UIDesignPanel();
	/**
	 * The fold panel that is unfolded when cutting components.
	 */
	FoldPanel foldPanel2 = new FoldPanel(FoldPanel.FoldDirection.Left);
	
	/**
	 * The border layout.
	 */
	private UIBorderLayout borderLayout = new UIBorderLayout();
	/**
	 * The panel that displays the component hierarchy.
	 */
	private UIPanel hierarchyPanel = new UIPanel();
	/**
	 * The stack panel that contains the clipboard panel.
	 */
	private StackPanel stackPanel = new StackPanel();
	/**
	 * The panel of the clipboard.
	 */
	private UIPanel clipboardPanel = new UIPanel();
	
	/**
	 * Manages the wizard windows.
	 */
	WizardManager wizardManager = null;
	
	/**
	 * Manages undo and redo actions.
	 */
	private UndoRedoManager undoRedoManager = new UndoRedoManager();
	/**
	 * The data book of the screen.
	 */
	private IDataBook screenDataBook = null;
	/**
	 * The data book that controls the action source code.
	 */
	private IDataBook actionBook = null;
	/**
	 * The root container that is shown in the design panel.
	 */
	private IContainer rootContainer = null;
	/**
	 * The index of the selected stack panel page before dragging a component.
	 */
	private int savedStackIndex;
	/**
	 * The currently loaded work screen.
	 */
	IWorkScreen activeWorkScreen = null;
	
	/**
	 * The customizer for editing texts in the design panel.
	 */
	private TextCustomizer textCustomizer = null;
	/**
	 * The customizer frame shown in the design panel.
	 */
	CustomizerFrame customizerFrame = null;
	
	/**
	 * Indicates that the selection must be refreshed after the customizers are removed.
	 */
	private boolean modified = false;
	/**
	 * Indicates that the automatic data control selection should be suppressed.
	 */
	private boolean dataControlSuppressed = false;
	/**
	 * Temporarily stores the configurations of the palette components.
	 */
	private Map<IComponent, XmlNode> componentConfigs = new IdentityHashMap<IComponent, XmlNode>();
	/**
	 * The substitutes of components.
	 */
	private Map<IComponent, IComponent> componentReplacements = new IdentityHashMap<IComponent, IComponent>();
	/**
	 * The original components.
	 */
	private Map<IComponent, IComponent> componentOriginals = new IdentityHashMap<IComponent, IComponent>();
	/**
	 * The components of the labels in the hierarchy panel. The selection events of the labels 
	 * are redirected to the stored components.
	 */
	private Map<IComponent, IComponent> componentCopies = new IdentityHashMap<IComponent, IComponent>();
	/**
	 * The symbolic component that replaces the selected component.
	 */
	private IComponent replacedComponent = null;
	/**
	 * The component that is replaced by the symbolic component.
	 */
	private IComponent lastSelectedComponent = null;

	/**
	 * Called when a text customizer has been canceled. The text customizer will be removed
	 * from the design panel.
	 */
	@Override
	public void customizeCanceled()
	{
		if (replacedComponent != null)
		{
			if (lastSelectedComponent == null)
			{
				error(new Object[] {"Replaced component is null!\nSelected component: ", designPanel.getSelectedComponent()});
			}
			else
			{
				// The container is only non-null when the real editor is back in the tree, as
				// after a text customizer swapped it in. A fresh symbolic editor is then built so
				// it reflects the edited state, and it takes the editor's place again.
				IContainer container = lastSelectedComponent.getParent();
				if (container != null)
				{
					if (lastSelectedComponent instanceof IEditor)
					{
						try
						{
							replacedComponent = createSymbolicEditor((IEditor) lastSelectedComponent);
							replacedComponent.setPreferredSize(lastSelectedComponent.getPreferredSize());
							replacedComponent.setMinimumSize(lastSelectedComponent.getMinimumSize());
							replacedComponent.setMaximumSize(lastSelectedComponent.getMaximumSize());
							replacedComponent.setBounds(lastSelectedComponent.getBounds());
							replacedComponent.setTabIndex(lastSelectedComponent.getTabIndex());
						}
						catch (ModelException e)
						{
							error(new Object[] { e });
						}
					}
					// Index, constraints and form label must be read before the editor is removed
					// from the container, because they cannot be read from it afterwards.
					ILayout layout = container.getLayout();
					int index = container.indexOf(lastSelectedComponent);
					Object constraints = null;
					String layoutLabel = null;

					if (layout != null)
					{
						constraints = layout.getConstraints(lastSelectedComponent);
						if (layout instanceof AdvancedFormLayout)
						{
							UILabel label = ((AdvancedFormLayout) layout).getLabel(lastSelectedComponent);
							if (label != null)
							{
								layoutLabel = label.getText();
							}
						}
					}
					((UIComponent) container).putObject("ignorerecreate", Boolean.TRUE);
					// Adding first at the same index and then removing keeps the position in the
					// layout.
					container.add(replacedComponent, constraints, index);
					container.remove(lastSelectedComponent);
					if (layoutLabel != null && layout != null)
					{
						((AdvancedFormLayout) layout).setLabelText(replacedComponent, layoutLabel);
					}
					((UIComponent) container).putObject("ignorerecreate", null);
					replacedComponent.setBounds(lastSelectedComponent.getBounds());
					
					// The selection moves to the symbolic editor only if the real editor was the
					// selected one.
					if (designPanel.getSelectedComponent() == lastSelectedComponent)
					{
						designPanel.setSelectedComponent(replacedComponent);
					}
				}
			}
		}
		if (textCustomizer != null)
		{
			designPanel.removeOverlayComponent(textCustomizer);
			textCustomizer = null;
		}
		if (customizerFrame != null)
		{
			designPanel.removeOverlayComponent(customizerFrame);
			customizerFrame = null;
		}
		// The selection is refreshed only when flagged, and the flag is always reset so it never
		// carries over to the next customizer.
		if (modified)
		{
			doSelectComponent(designPanel.getSelectedComponent());
		}
		modified = false;
	}

	/**
	 * Gets the currently selected UI component.
	 * 
	 * @return the component
	 */
	public IComponent getSelectedComponent()
	{
		IComponent component = designPanel.getSelectedComponent();
		if (component == replacedComponent)
		{
			// if a component is replaced for configuration
			// the replacing component must not be returned
			return lastSelectedComponent;
		}
		return component;
	}
	
	/**
	 * Makes an UI component selected.
	 * 
	 * @param pComponent the UI component
	 */
	public void setSelectedComponent(IComponent pComponent)
	{
		designPanel.setSelectedComponent(pComponent);
	}
	
	/**
	 * Finishes all customizers.
	 */
	@Override
	public void finishConfiguration()
	{
		if (textCustomizer != null)
		{
			// The model selection is synchronised before finishing, so the edit applies to the
			// right component.
			doSynchronizeModelSelection(textCustomizer.getComponent(), false);
			textCustomizer.finishCustomizing();
		}
		if (customizerFrame != null)
		{
			doSynchronizeModelSelection(customizerFrame.getCustomizer().getComponent(), false);
			customizerFrame.finishCustomizing();
		}
	}

	/**
	 * Cancels the current component configuration.
	 */
	@Override
	public void cancelConfiguration()
	{
		// Cancelling is skipped while a wizard frame is open.
		if (wizardManager.getCurrentWizardFrame() == null)
		{
			if (textCustomizer != null)
			{
				textCustomizer.cancelCustomizing();
			}
			if (customizerFrame != null)
			{
				customizerFrame.cancelCustomizing();
			}
			designPanel.validate();
		}
	}

	/**
	 * Shows a text customizer for the component in the design panel.
	 * 
	 * @param pComponent a component
	 */
	@Override
	public void configureComponent(IComponent pComponent)
	{
		// Any running customizer is finished first, so at most one text customizer is shown.
		finishConfiguration();
		try
		{
			IComponent component = hideReplacedComponent(pComponent);
			IRectangle selectionBounds = designPanel.getSelectedComponentBounds();
			IRectangle textBounds = designPanel.getTextBounds(component);
			
			textCustomizer = new TextCustomizer(wizardManager);
			textCustomizer.setComponent(component);
			textCustomizer.setCustomizerListener(this);
			IDimension preferredSize = textCustomizer.getPreferredSize();
			
			if (textBounds != null)
			{
				int shiftX = 6;
				// Centres the customizer vertically on the text and moves it 6 pixels left. With a
				// preferred height of 24 and a text height of 16, shiftY is 4, so the customizer
				// starts 4 pixels above the text.
				int shiftY = (preferredSize.getHeight() - textBounds.getHeight()) / 2;
				
				int destX = selectionBounds.getX() + textBounds.getX() - shiftX;
				int destY = selectionBounds.getY() + textBounds.getY() - shiftY;
				
				// The width is at least 20, at least the preferred width plus 2, and never
				// narrower than the text. Text 50 wide with preferred width 80 gives 82.
				int width = Math.max(textBounds.getWidth(), Math.max(20, preferredSize.getWidth() + 2));
				int height = Math.max(preferredSize.getHeight(), textBounds.getHeight());
				textCustomizer.setBounds(new UIRectangle(destX, destY, width, height));
				designPanel.addOverlayComponent(textCustomizer);
				textCustomizer.requestFocus();
			}
			else
			{
				// Thrown so that the same catch clears textCustomizer. Such a failure is only
				// logged at debug level.
				throw new Exception("No text bounds found!");
			}
		}
		catch (Exception e)
		{
			textCustomizer = null;
			debug(new Object[] { e });
		}
	}
	
	/**
	 * Starts the wizard to configure the properties for mobile environment.
	 * 
	 * @param pComponent a component
	 */
	@Override
	public void configureMobile(IComponent pComponent)
	{
		try
		{
			finishConfiguration();
			
			IComponent component = getSelectedComponent();
			
			List<NavigationTable> navigationTables = new ArrayList<NavigationTable>();
			
			// Collects at most one NavigationTable per data book.
			for (IDataBook dataBook : getAllDataBooks())
			{
				for (IControl control : dataBook.getControls())
				{
					if (control instanceof NavigationTable)
					{
						navigationTables.add((NavigationTable)control);
						break;
					}
				}
			}
			
			List<UIButton> buttons = new ArrayList<UIButton>();
			SimpleJavaSource source = getWorkScreenInstances();
			for (String fieldName : source.getFieldNames())
			{
				Object field = source.getFieldValue(fieldName);
				
				if (field instanceof UIButton)
				{
					buttons.add((UIButton)field);
				}
			}
			
			HashMap<String, Object> mapParameter = new HashMap<String, Object>();
			mapParameter.put("NAVIGATIONTABLES", navigationTables);
			mapParameter.put("BUTTONS", buttons);
			
			if (component instanceof NavigationTable)
			{
				mapParameter.put("CURRENT_NAVIGATIONTABLE", component);
			}
			else if (component instanceof UIInternalFrame)
			{
				// For an internal frame, a table is preselected only when there is exactly one.
				if (navigationTables.size() == 1)
				{
					mapParameter.put("CURRENT_NAVIGATIONTABLE", navigationTables.get(0));
				}
			}
			
			// The close listener is named by a string, so renaming doOnMobileSettingsWizardClosed
			// breaks it.
			getWizardManager().showWizard(MobileSettingsWizard.class, mapParameter).eventWizardFrameClosed().addListener(this, "doOnMobileSettingsWizardClosed");
		}
		catch (Throwable th)
		{
			error(new Object[] { th });
		}
	}
	
	/**
	 * Checks if a component supports mobile configurations.
	 * 
	 * @param pComponent a component
	 * @return <code>true</code> if it can be configured by the mobile wizard, <code>false</code> otherwise
	 */
	@Override
	public boolean isMobileConfigurationAvailable(IComponent pComponent)
	{
		return pComponent instanceof NavigationTable || pComponent instanceof UIInternalFrame;
	}

	/**
	 * Determines the clipboard panel as the garbage container.
	 * 
	 * @return the {@link IContainer} representing the garbage container
	 */
	@Override
	public IContainer getGarbageContainer()
	{
		return clipboardPanel;
	}
	
	/**
	 * Allowed components are in the design panel, customized components and components from the palette.
	 * 
	 * @param pComponent a component
	 * @return <code>true</code> if the component may be selected, <code>false</code> otherwise
	 */
	@Override
	public boolean isSelectComponentAllowed(IComponent pComponent)
	{
		// Work screens and components whose parent is a fold, split or tabset panel cannot be
		// selected, even when they are in the tree.
		if (isExistingComponent(pComponent))
		{
			if (pComponent instanceof IWorkScreen)
			{
				return false;
			}
			if (pComponent.getParent() instanceof FoldPanel)
			{
				return false;
			}
			if (pComponent.getParent() instanceof ISplitPanel)
			{
				return false;
			}
			if (pComponent.getParent() instanceof ITabsetPanel)
			{
				return false;
			}
			return true;
		}
		// Palette entries, originals and replacements are selectable although they are not in the
		// tree.
		if (componentConfigs.get(pComponent) != null)
		{
			return true;
		}
		if (componentOriginals.get(pComponent) != null)
		{
			return true;
		}
		if (componentReplacements.get(pComponent) != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Determines whether a component exists.
	 * 
	 * @param pComponent a component
	 * @return <code>true</code> if the component exists, <code>false</code> otherwise
	 */
	@Override
	public boolean isExistingComponent(IComponent pComponent)
	{
		// The symbolic editor counts as existing although it has no tree path.
		return pComponent == replacedComponent || containsTreePath(pComponent);
	}
	
	/**
	 * The labels in the hierarchy panel are underlined for links. 
	 * An underline attribute indicates the state.
	 * 
	 * @param pEvent The underline event.
	 */
	public void doUnderline(UIMouseEvent pEvent)
	{
		UILabel label = (UILabel)pEvent.getSource();
		String text = label.getText();
		// mouse entered
		if (pEvent.getId() == 503)
		{
			// Underlines only labels wrapped in html. Exiting strips every underline tag.
			text = text.replace("<html>", "<html><u>").replace("</html>", "</u></html>");
			label.setForeground(VisionXUtil.COLOR_LINK_HOVER);
		}
		else
		{
			text = text.replace("<u>", "").replace("</u>", "");
			label.setForeground(VisionXUtil.COLOR_LINK);
		}
		label.setText(text);
	}
	
	/**
	 * Called when the user clicks on one of the labels in the hierarchy panel.
	 * 
	 * @param pEvent The panel event.
	 */
	public void doSelectComponent(UIMouseEvent pEvent)
	{
		// Only link labels are mapped; clicks on the current component's label are ignored.
		IComponent component = componentCopies.get(pEvent.getSource());
		if (component != null)
		{
			doSelectComponent(component);
		}
	}
	
	/**
	 * Initializes the property panel for a new selected component.
	 * 
	 * @param pComponent The newly selected component.
	 * @return the symbolic editor that replaces a selected editor, or <code>null</code>
	 */
	@Override
	public IComponent selectComponent(IComponent pComponent)
	{
		finishConfiguration();

		// Moving the selection anywhere else reverses the swap and puts the real editor back in
		// the symbolic editor's slot. Clicking the symbolic editor itself is treated as selecting
		// the real editor.
		if (replacedComponent != null)
		{
			if (pComponent == replacedComponent)
			{
				pComponent = lastSelectedComponent;
			}
			else
			{
				IContainer container = replacedComponent.getParent();
				if (container != null)
				{
					int index = container.indexOf(replacedComponent);
					Object constraints = null;
					if (container.getLayout() != null)
					{
						constraints = container.getLayout().getConstraints(replacedComponent);
						// Clears the form label on the symbolic editor before it is removed, so
						// the label can be shown again for the real editor.
						if (container.getLayout() instanceof AdvancedFormLayout)
						{
							((AdvancedFormLayout) container.getLayout()).setLabelText(replacedComponent, null);
						}
					}
					((UIComponent) container).putObject("ignorerecreate", Boolean.TRUE);
					container.add(lastSelectedComponent, constraints, index);
					container.remove(replacedComponent);
					((UIComponent) container).putObject("ignorerecreate", null);
					lastSelectedComponent.setBounds(replacedComponent.getBounds());
					// Both fields are cleared together, and only once the real editor is back in a
					// container.
					replacedComponent = null;
					lastSelectedComponent = null;
				}
			}
		}

		if (doSynchronizeModelSelection(pComponent, false) != null)
		{
			try
			{
				SimpleJavaSource source = getWorkScreenInstances();
				if (source != null)
				{
					// Select the data control related to the active work screen.
					if (activeWorkScreen != source.getFieldValue("this"))
					{
						doUpdateDataControls();
					}
					else
					{
						if (!dataControlSuppressed)
						{
							invokeLater(this, "selectCurrentDataControl");
						}
					}
					undoRedoManager.updateSelectedComponent(pComponent);
				}
			}
			catch (ModelException e)
			{
				error(new Object[] { e });
			}
			// The hierarchy is rebuilt on every selection. componentCopies is cleared with it so
			// old labels cannot redirect clicks.
			hierarchyPanel.removeAll();
			componentCopies.clear();
			IComponent component = pComponent;
			// Walks up from the selected component to the root. Each label is inserted at index 0,
			// so the outermost container appears first. The first label created is the selected
			// component itself, shown in dark gray and not clickable. Every ancestor becomes a
			// link with a hierarchy icon in front, e.g. "Screen > Panel > Name".
			while (component != null && component != rootContainer)
			{
				if (!(component instanceof IWorkScreen) && isSelectComponentAllowed(component))
				{
					UILabel label = new UILabel();
					label.setTranslationEnabled(false);
					String baseName = null;
					if (component instanceof IFrame)
					{
						baseName = "Screen";
					}
					else
					{
						// Derives a display name from the class, e.g. "UITabsetPanel" becomes
						// "TabsetPanel" and then "Tabset". Any class name containing "Table"
						// becomes "Table".
						baseName = component.getClass().getSimpleName();
						if (baseName.startsWith("UI"))
						{
							baseName = baseName.substring(2);
						}
						if (baseName.equals("TabsetPanel"))
						{
							baseName = "Tabset";
						}
						else if (baseName.equals("MorphPanel"))
						{
							baseName = "Editing Panel";
						}
						else if (baseName.equals("SplitPanel"))
						{
							baseName = "Split";
						}
						else if (baseName.contains("Table"))
						{
							baseName = "Table";
						}
						baseName = StringUtil.convertMethodNameToText(baseName);
					}
					if (hierarchyPanel.getComponentCount() > 0)
					{
						label.setText("<html>" + translate(baseName) + "</html>");
						label.setName(".Control");
						label.eventMouseEntered().addListener(this, "doUnderline");
						label.eventMouseExited().addListener(this, "doUnderline");
						label.eventMousePressed().addListener(this, "doSelectComponent");
						label.setForeground(VisionXUtil.COLOR_LINK);
						componentCopies.put(label, component);
						hierarchyPanel.add(new UIIcon("/com/obnodor/visionx/designer/images/hierarchy.png"), 0);
					}
					else
					{
						try
						{
							// Drops the first and last character of the display label and turns
							// line breaks into spaces before stripping tags. Any failure, such as
							// a missing field name, falls back to the translated type name.
							baseName = getFullDisplayLabelForField(getWorkScreenInstances().getFieldName(component));
							baseName = baseName.substring(1, baseName.length() - 1);
							baseName = StringUtil.stripTags(baseName.replace("<br>", " "));
							label.setText("<html>" + baseName + "</html>");
						}
						catch (Exception e)
						{
							label.setText("<html>" + translate(baseName) + "</html>");
						}
						label.setForeground(darkGrayColor);
					}
					hierarchyPanel.add(label, 0);
				}
				// The real editor is out of the tree while swapped, so the walk continues from the
				// symbolic editor's parent.
				if (component == lastSelectedComponent && replacedComponent != null)
				{
					component = replacedComponent.getParent();
				}
				else
				{
					component = component.getParent();
				}
			}
			// If no label could be created, the hierarchy panel falls back to its initial content.
			if (hierarchyPanel.getComponentCount() == 0)
			{
				initHierarchyPanel();
			}
			// Selecting an editor swaps in a symbolic editor at the same index, with the same
			// constraints and form-layout label. It is returned so the design panel selects it,
			// while lastSelectedComponent keeps the real editor out of the tree.
			if (replacedComponent == null && pComponent instanceof UIEditor)
			{
				UIEditor editor = (UIEditor) pComponent;
				try
				{
					lastSelectedComponent = editor;
					replacedComponent = createSymbolicEditor(editor);
					replacedComponent.setPreferredSize(editor.getPreferredSize());
					replacedComponent.setMinimumSize(editor.getMinimumSize());
					replacedComponent.setMaximumSize(editor.getMaximumSize());
					replacedComponent.setBounds(editor.getBounds());
					replacedComponent.setTabIndex(editor.getTabIndex());
					IContainer container = lastSelectedComponent.getParent();
					if (container == null)
						return null;
					ILayout layout = container.getLayout();
					int index = container.indexOf(lastSelectedComponent);
					Object constraints = null;
					String layoutLabel = null;

					if (layout != null)
					{
						constraints = layout.getConstraints(lastSelectedComponent);
						if (layout instanceof AdvancedFormLayout)
						{
							UILabel label = ((AdvancedFormLayout) layout).getLabel(lastSelectedComponent);
							if (label != null)
							{
								layoutLabel = label.getText();
							}
						}
					}
					
					((UIComponent) container).putObject("ignorerecreate", Boolean.TRUE);
					// The symbolic editor is added before the editor is removed, so the index read
					// above still points at the editor's slot. The ignorerecreate flag set just
					// above is cleared once the swap ends.
					container.add(replacedComponent, constraints, index);
					container.remove(lastSelectedComponent);
					// layoutLabel is only non-null when the layout is an AdvancedFormLayout, so
					// the cast cannot fail here.
					if (layoutLabel != null)
					{
						((AdvancedFormLayout) container.getLayout()).setLabelText(replacedComponent, layoutLabel);
					}
					((UIComponent) container).putObject("ignorerecreate", null);
					replacedComponent.setBounds(replacedComponent.getBounds());
					
					return replacedComponent;
				}
				catch (ModelException e)
				{
					error(new Object[] { e });
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Handles the process of starting dragging a component from the palette or hits
	 * of user interface components in the design panel.
	 *
	 * @param pComponent The dragged component.
	 * @param pCopy if the component should be copied, <code>false</code> if the component should be moved
	 * @return A new or deleted component to drag or <code>null</code> if there is no component to drag.
	 */
	@Override
	public IComponent startDraggingComponent(IComponent pComponent, boolean pCopy)
	{
		IComponent component = null;
		// Reset so that a stack page index from an earlier drag is not reused.
		savedStackIndex = -1;

		if (isExistingComponent(pComponent))
		{
			component = hideReplacedComponent(null);
			replacedComponent = null;
			// Only in dragging mode 4, and never for internal frames, the clipboard is unfolded. A
			// copy is placed in the clipboard at the original's preferred size; a move just shows
			// the clipboard page.
			if (!(pComponent instanceof UIInternalFrame) && designPanel.getDraggingMode() == 4)
			{
				savedStackIndex = stackPanel.getSelectedIndex();
				if (foldPanel2.isFolded())
				{
					foldPanel2.setFolded(false);
				}
				if (pCopy)
				{
					// If no hidden component was returned, the dragged component itself is copied.
					if (component == null)
					{
						component = pComponent;
					}
					IDimension preferredSize = component.getPreferredSize();
					component = copyComponent(component);
					component.setSize(preferredSize);
					addToClipboard(component);
				}
				else
				{
					stackPanel.setSelectedIndex(stackPanel.indexOf(clipboardPanel));
				}
			}
		}
		else
		{
			XmlNode node = componentConfigs.get(pComponent);
			if (componentConfigs.get(pComponent) != null)
			{
				UIComponent uiComponent = null;
				try
				{
					uiComponent = createComponent(node);
					IDimension preferredSize = getPreferredSize(uiComponent);
					
					if (uiComponent instanceof IContainer)
					{
						// New palette containers get at least 128x128 so there is room to drop
						// into them. Other components get at least 14 in a zero dimension, e.g.
						// 0x20 becomes 14x20.
						preferredSize.setWidth(Math.max(128, preferredSize.getWidth()));
						preferredSize.setHeight(Math.max(128, preferredSize.getHeight()));
					}
					else
					{
						if (preferredSize.getWidth() == 0 || preferredSize.getHeight() == 0)
						{
							preferredSize.setWidth(Math.max(14, preferredSize.getWidth()));
							preferredSize.setHeight(Math.max(14, preferredSize.getHeight()));
						}
					}
					uiComponent.setSize(preferredSize);
				}
				catch (Exception e)
				{
					// If creation fails, a red placeholder label is dragged instead, so the drag
					// still has a component.
					error(new Object[] { e });
					uiComponent = new UILabel(translate("Component not available!"));
					uiComponent.setBackground(UIColor.red);
					uiComponent.setSize(uiComponent.getPreferredSize());
				}
				component = uiComponent;
			}
			else
			{
				// An original is removed from the map and from its current parent, so it can be
				// taken out only once.
				component = componentOriginals.remove(pComponent);
				if (component != null)
				{
					pComponent.getParent().remove(pComponent);
				}
				else
				{
					// For a replacement, the preferred size is clamped into min..max before
					// dragging. Preferred 300x10 with min 50x20 and max 200x100 gives 200x20.
					// Unlike originals, the map entry is kept.
					component = componentReplacements.get(pComponent);
					if (component != null)
					{
						IDimension min = component.getMinimumSize();
						IDimension max = component.getMaximumSize();
						IDimension preferred = component.getPreferredSize();
						
						if (preferred.getWidth() < min.getWidth())
						{
							preferred.setWidth(min.getWidth());
						}
						if (preferred.getHeight() < min.getHeight())
						{
							preferred.setHeight(min.getHeight());
						}
						if (preferred.getWidth() > max.getWidth())
						{
							preferred.setWidth(max.getWidth());
						}
						if (preferred.getHeight() > max.getHeight())
						{
							preferred.setHeight(max.getHeight());
						}
						component.setSize(preferred);
					}
				}
			}
		}
		return component;
	}

	/**
	 * Determines if the drop target is allowed.
	 * 
	 * @param pContainer The container where the component is dropped.
	 * @return Returns <code>true</code>, if this component drop is allowed.
	 */
	@Override
	public boolean isDropComponentAllowed(IContainer pContainer)
	{
		TreePathFinder dropTarget = getTreePath(pContainer);

		if (dropTarget != null)
		{
			// The frame itself never accepts drops.
			if (pContainer instanceof IFrame)
			{
				return false;
			}
			try
			{
				// When the selection is part of the tree, drops are allowed only into containers
				// under the currently selected screen row. A ModelException refuses the drop.
				return !containsTreePath(designPanel.getSelectedComponent()) || 
					screenDataBook.getSelectedRow() == dropTarget.getParentWithDataBook(screenDataBook).getIndexOfPrimaryKey();
			}
			catch (ModelException pException)
			{
				return false;
			}
		}
		// Containers outside the tree are accepted when they are the content of a split panel, a
		// tabset or a border layout whose owner is in the tree, or when they are the clipboard.
		if (pContainer.getParent() instanceof ISplitPanel && containsTreePath(pContainer.getParent()))
		{
			return true;
		}
		if (pContainer.getParent() instanceof ITabsetPanel && containsTreePath(pContainer.getParent()))
		{
			return true;
		}
		if (pContainer.getParent() != null && pContainer.getParent().getLayout() instanceof IBorderLayout &&	(containsTreePath(pContainer.getParent()) || containsTreePath(pContainer.getParent().getParent())))
		{
			return true;
		}
		if (pContainer == clipboardPanel)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if the main string contains the keyword.
	 * 
	 * @param pText The main string to be searched.
	 * @param pKeyword The keyword to be found.
	 * @return Returns <code>true</code>, if the main string contains the keyword.
	 */
	public boolean containsKeyword(String pText, String pKeyword)
	{
		return indexOfKeyword(pText, pKeyword, 0) >= 0;
	}

	/**
	 * Finds the start position of a keyword starting at index 0.
	 * 
	 * @param pCode The code.
	 * @param pKeyword The keyword.
	 * @return The index of the keyword or -1, if the keyword cannot be found.
	 */
	public int indexOfKeyword(String pCode, String pKeyword)
	{
		return indexOfKeyword(pCode, pKeyword, 0);
	}
	
	/**
	 * Shows a simple Yes/No Question.
	 * 
	 * @param pParentWindow The parent window to be used.
	 * @param pMessage The question message.
	 * @param pYesText The Yes option button text.
	 * @param pNoText The No option button text.
	 * @throws Throwable if showing the question fails.
	 */
	@Override
	public void showQuestion(Object pParentWindow, String pMessage, String pYesText, String pNoText) throws Throwable
	{
		getWizardManager().getVisionX().showQuestion(pParentWindow, pMessage, pYesText, pNoText);
	}
	
	/**
	 * Determines if the passed component, or one of its children, is used in the source of an action
	 * that is not an init method.
	 * 
	 * @param pComponent The component to be checked.
	 * @return Returns <code>true</code>, if the component is used in an action source.
	 */
	@Override
	public boolean isComponentUsedInAction(IComponent pComponent)
	{
		try
		{
			// The symbolic editor has no field of its own, so the real editor is checked instead.
			if (pComponent == replacedComponent)
			{
				pComponent = lastSelectedComponent;
			}
			String controlName = getWorkScreenInstances().getFieldName(pComponent);
			String source;

			// All rows are fetched so that the row count covers every action.
			actionBook.fetchAll();
			int count = actionBook.getRowCount();
			for (int i = 0; i < count; i++)
			{
				IDataRow row = actionBook.getDataRow(i);
				// Only rows marked "N" for INIT_METHOD are searched, so use in init methods does
				// not count.
				if ("N".equals(row.getValue("INIT_METHOD")))
				{
					source = row.getValueAsString("SOURCE");
					if (containsKeyword(source, controlName))
					{
						return true;
					}
				}
			}
			// Children are checked recursively; one use anywhere marks the whole container as
			// used.
			if (pComponent instanceof IContainer)
			{
				IContainer container = (IContainer) pComponent;
				int componentCount = container.getComponentCount();
				for (int i = 0; i < componentCount; i++)
				{
					if (isComponentUsedInAction(container.getComponent(i)))
					{
						return true;
					}
				}
			}
			return false;
		}
		catch (Throwable t)
		{
			// Any error is logged and reported as not used.
			error(new Object[] { t });
			return false;
		}
	}
	
	/**
	 * Shows the wizard for deleting the work screen.
	 * 
	 * @param pFrame The root frame.
	 */
	@Override
	public void deleteFrame(IFrame pFrame)
	{
		try
		{
			wizardManager.showWizard(DeleteWorkScreenWizard.class);
		}
		catch (Throwable th)
		{
			error(new Object[] { th });
		}
	}
}
