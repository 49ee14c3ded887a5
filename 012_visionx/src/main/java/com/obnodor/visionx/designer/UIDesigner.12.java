package com.obnodor.visionx.designer;
import com.obnodor.apps.components.FoldPanel;
import com.obnodor.apps.components.FoldPanel.FoldDirection;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.beans.LockInfo;
import com.obnodor.visionx.designer.layout.FreeFormLayoutAssistant;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.wizard.WizardManager;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataSource;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IGridLayout;
import jvx.rad.ui.layout.IGridLayout.IGridConstraints;
import jvx.rad.util.TranslationMap;

/**
 * The <code>UIDesigner</code> class is the panel of the GUI designer.<br>
 * It implements the {@link IWorkScreenLoader} interface for loading
 * {@link IWorkScreen}s.
 * 
 * @see IWorkScreenLoader
 * 
 */
public class UIDesigner extends UIPanel
                        implements IWorkScreenLoader,
                                   ICustomizerListener,
                                   IDesignPanelListener
{

	/** All attribute names which are used for identifying {@link XmlNode}s while merging. */
	private static final String[] labelAttributeNames  = {"name", "title", "class", "generator", "text", "label", "" };
	
	/** Names of elements which are replaced as a whole while merging. */
	private static final String[] elementKeys  = {"element"};
	
	/** Reading cache for overlay-files. */
	private HashMap<String, XmlNode> xmlNodeCache = new HashMap<String, XmlNode>();
	
	private static final String nullString = null;

	private static final UIColor  darkGrayColor = UIColor.darkGray;
	
	private static final UIColor transparentColor = new UIColor(0, true);

	/** The source names of the border layout constraints. */
	private static HashMap<String, String> borderConstraintNames = new HashMap<String, String>();
	
	/** Creates the constraint source for form layouts. */
	private static FreeFormLayoutAssistant freeFormAssistant = new FreeFormLayoutAssistant();

	/** The design panel. */
	UIDesignPanel designPanel = new UIDesignPanel();

	private UIBorderLayout borderLayout = new UIBorderLayout();
	
	/** Hierarchy panel for the tree of selected component. */
	private UIPanel hierarchyPanel = new UIPanel();
	
	private StackPanel stackPanel = new StackPanel();
	
	private UIPanel contentPanel = new UIPanel();
	
	/** Shows the data books. */
	UITabsetPanel tabsetPanel = new UITabsetPanel();
	
	private FoldPanel foldPanel = new FoldPanel(FoldDirection.Down);
	
	private UIIcon dotIcon;
	
	private UIIcon collapseIcon;
	
	WizardManager wizardManager = null;

	private UndoRedoManager undoRedoManager = new UndoRedoManager();

	private IDataBook applicationsBook = null;
	
	/** The data book of the current {@link IWorkScreen}. */
	private IDataBook screenDataBook = null;

	/** The translation loaded from the translation files of the application. */
	private TranslationMap extendedTranslation = null;
	
	/** Points out the active worksreen in the design panel. */
	IWorkScreen activeWorkScreen = null;
	
	/** List of the opened worksceens, if they are not merged. */
	private List<IWorkScreen> workScreens = new ArrayList<IWorkScreen>();
	
	/** Is set while a component is selected without changing the data control. */
	private boolean dataControlSuppressed = false;
	
	/** Components known by the hierarchy panel, compared by reference. */
	private Map<IComponent, IComponent> componentCopies = new IdentityHashMap<IComponent, IComponent>();

	/** The component which is selected instead of {@link #lastSelectedComponent}, or null. */
	private IComponent replacedComponent = null;
	
	/** The component which is replaced by {@link #replacedComponent}. */  
	private IComponent lastSelectedComponent = null;
	
	/** If set, the next opened {@link IWorkScreen} is centered, if it is the only one. */
	private boolean centerOnOpen = false;

	/** Is false while a call of {@link #checkToFront()} is pending. */
	private boolean enableSelectionSync = true;

	/** Is false while an update of the data controls is pending. */
	private boolean cleanupFinished = true;
	
	/** If not set, opened worksceens are collected in {@link #workScreens}. */
	private boolean enableMerge = true;
	
	/** If set, the next call of {@link #selectCurrentDataControl()} does nothing. */
	private boolean dataControlTabKept = false;

	/**
	 * Configures the menu of the embedded application, while the designer is active.
	 */
	public void doConfigureMenu()
	{
		if (isDesignMode())
		{
			ProjX proj = (ProjX)wizardManager.getVisionX().getCurrentApplication().getApplication();
			
			Menu menu = proj.getMenu();
			
			// Undo and redo are made visible but start disabled; checkToFront enables them once a
			// frame is selected.
			menu.setItemVisible("Edit/Undo", true);
			menu.setItemVisible("Edit/Redo", true);
			
			menu.setItemEnabled("Edit/Undo", false);
			menu.setItemEnabled("Edit/Redo", false);
		}
	}


	/**
	 * This method returns the code for the constraint used in adding the control to its parent
	 * container.
	 * 
	 * @param container the container
	 * @param control the control
	 * @return the constraint
	 * @throws ModelException if the work screen instances can't be read
	 */
	private String getComponentConstraintSource(IContainer container, IComponent control) throws ModelException
	{
		int i;
		
		String constraintName = null;
		
		if (container instanceof ITabsetPanel)
		{
			i = container.indexOf(control);
			constraintName = ((ITabsetPanel)container).getTextAt(i);
			
			// A tab without text yields null. Otherwise the text is returned as a quoted Java
			// string literal.
			if (constraintName == null)
			{
				return constraintName;
			}
			else
			{
				return "\"" + constraintName + "\"";
			}
		}
		else if (container instanceof ISplitPanel)
		{
			// Every child not at index 0 is treated as the second component.
			if (container.indexOf(control) == 0)
			{
				constraintName = "UISplitPanel.FIRST_COMPONENT";
			}
			else
			{
				constraintName = "UISplitPanel.SECOND_COMPONENT";
			}
			
			return constraintName;
		}
		else
		{
			ILayout layout = container.getLayout();

			if (layout instanceof IBorderLayout)
			{
				Object value = layout.getConstraints(control);
				
				return borderConstraintNames.get(value);
			}
			else if (layout instanceof IFormLayout)
			{
				SimpleJavaSource instances = getWorkScreenInstances();

				// freeFormAssistant is static and shared. The finally block uninitializes it even
				// when building the source fails, so it is never left bound to this container.
				freeFormAssistant.initialize(container);

				try
				{
					return instances.getFieldName(layout) + freeFormAssistant.getConstraintSource(control);
				}
				finally
				{
					freeFormAssistant.uninitialize();
				}
			}
			else if (layout instanceof IGridLayout)
			{
				SimpleJavaSource instances = getWorkScreenInstances();

				// Grid constraints are written positionally: x and y always; width and height when
				// either differs from 1 or any inset is set; insets last. For example, x 1, y 2,
				// width 1, height 1 with no insets gives "1, 2". Width 2 gives "1, 2, 2, 1".
				IGridConstraints ct = (IGridConstraints)layout.getConstraints(control);

				StringBuilder sbConstraints = new StringBuilder();
				sbConstraints.append(ct.getGridX());
				sbConstraints.append(", ");
				sbConstraints.append(ct.getGridY());

				IInsets insets = ct.getInsets();

				if (ct.getGridWidth() != 1 || ct.getGridHeight() != 1 || insets.getTop() != 0 || insets.getLeft() != 0 || insets.getBottom() != 0 || insets.getRight() != 0)
				{
					sbConstraints.append(", ");
					sbConstraints.append(ct.getGridWidth());
					sbConstraints.append(", ");
					sbConstraints.append(ct.getGridHeight());
				}

				if (insets.getTop() != 0 || insets.getLeft() != 0 || insets.getBottom() != 0 || insets.getRight() != 0)
				{
					sbConstraints.append(", ");
					sbConstraints.append(instances.getValueSource(ct.getInsets()));
				}

				return instances.getFieldName(container.getLayout()) + ".getConstraints(" + sbConstraints + ")";
			}
		}
		
		// Containers with other layouts get no constraint source.
		return null;
	}


	/**
	 * @return the stack panel
	 */
	public StackPanel getStackPanel()
	{
		return stackPanel;
	}

	/**
	 * @return the hierarchy panel
	 */
	public UIPanel getHierarchyPanel()
	{
		return this.hierarchyPanel;
	}
	
	
	public void componentResized()
	{
		if (isDesignMode())
		{
			designPanel.validate();
		}
	}

	
	/**
	 * Finishes the configuration and shows the fold area with the data books.
	 */
	public void showDataTabset()
	{
		if (isDesignMode())
		{
			finishConfiguration();
			
			// The resource is revalidated only when the fold area actually changes to visible.
			if (isFoldAreaVisible() == false)
			{
				setFoldAreaShown(true);
				designPanel.getResource().validate();
			}
		}
	}


	/**
	 * Finishes the configuration and selects the tree path of the work screen. If the
	 * path was selected, the work screen will be unlocked.
	 * 
	 * @param event the event
	 * @throws Throwable if the selection or unlocking fails
	 */
	public void doUnlockAndFinishConfiguration(WorkScreenEvent event) throws Throwable
	{
		finishConfiguration();

		IWorkScreen workScreen = event.getWorkScreen();

		TreePathFinder pathWS = getTreePath(workScreen);
		
		if (pathWS != null && wizardManager != null)
		{
			TreePathFinder path = pathWS.getParent();

			// While the screen data book is being updated, the node of screenDataBook under the
			// grandparent is selected instead of the parent.
			if (screenDataBook.isUpdating())
			{
				path = path.getParent().getChild(screenDataBook);
			}

			// The screen is unlocked only if the tree path could actually be selected.
			if (path.selectTreePath())
			{
				undoRedoManager.unlockWorkScreen();
			}
		}
	}


	/**
	 * Marks the frame of the work screen as readonly, if the screen is locked, and
	 * maps the frame to the tree path of the work screen.
	 * 
	 * @param application the application
	 * @param workScreen the work screen
	 * @throws ModelException if the lock can't be read
	 */
	private void markReadonlyScreen(ProjX application, IWorkScreen workScreen) throws ModelException
	{
		TreePathFinder pathWS = getTreePath(workScreen);
		
		if (pathWS != null)
		{
			IInternalFrame wsFrame = (IInternalFrame)application.getContainer(workScreen);
					
			// A non-null LOCK value means another holder owns the screen. The frame is retitled,
			// named READONLY and its work screen tree path is removed.
			Object lockValue = screenDataBook.getValue("LOCK");
			if (lockValue != null)
			{
				String title;
					
				if (lockValue instanceof LockInfo)
				{
					LockInfo info = (LockInfo)lockValue;
						
					title = wsFrame.getTitle() + " (Readonly, locked by '" + info.getUserName() + "')";
				}
				else
				{
					title = wsFrame.getTitle() + " (Readonly, " + lockValue + "!)";
				}
						
				wsFrame.setTitle(translate(title));
				wsFrame.setName("READONLY");
				
				removeTreePath(workScreen);
			}
			
			// The frame is mapped to the tree path even when the screen is read-only.
			putTreePath(wsFrame, pathWS);
		}
	}


	/**
	 * Marks the opened work screen, centers it if needed and schedules {@link #checkToFront()}.
	 * 
	 * @param event the event
	 * @throws ModelException if the lock can't be read
	 */
	public void doSetTitleAndCheckToFront(WorkScreenEvent event) throws ModelException
	{
		IWorkScreen workScreen = event.getWorkScreen();

		// Falls vorher etwas selektiert war, so wird dies hier deselektiert.
		setSelectedComponent(null);
		
		if (enableMerge == false)
		{
			workScreens.add(workScreen);
		}

		ProjX application = event.getApplication();

		markReadonlyScreen(application, workScreen);
		
		// Falls dies hier gleich das erste Fenster ist, wird es innerhalb der Application
		// zentriert.
		if (centerOnOpen)
		{
			// The flag is consumed by the first opened screen even when the screen is not centered
			// because others are already open.
			this.centerOnOpen = false;
			
			int worksceenCount = application.getWorkScreens().length;
			
			if (worksceenCount == 1)
			{
				IInternalFrame frameWindow;
					
				frameWindow = (IInternalFrame)application.getContainer(workScreen);
				frameWindow.centerRelativeTo(application.getDesktopPane());
			}
		}

		if (enableSelectionSync && enableMerge)
		{
			// The flag coalesces repeated events into a single pending checkToFront. checkToFront
			// sets it back to true first.
			enableSelectionSync = false;

			this.invokeLater(this, "checkToFront");
		}		
	}
	
	
	/**
	 * Schedules {@link #checkToFront()} for the time the wizard is closed and resets the
	 * overlay controls.
	 */
	public void doCheckToFront()
	{
		if (enableSelectionSync && enableMerge)
		{
			enableSelectionSync = false;

			wizardManager.executeWhenWizardClosed(this, "checkToFront");
		}
		
		if (wizardManager.getVisionX() instanceof VisionX)
		{
			((VisionX)wizardManager.getVisionX()).resetOverlayControls();
		}
	}
	
	
	/**
	 * Schedules {@link #updateDataControlsForScreen()} for the time the wizard is closed.
	 */
	public void doUpdateDataControls()
	{
		if (cleanupFinished)
		{
			// At most one updateDataControlsForScreen is pending. It sets cleanupFinished back to
			// true when it runs.
			cleanupFinished = false;
			
			wizardManager.executeWhenWizardClosed(this, "updateDataControlsForScreen");
		}
	}
	
	
	/**
	 * Selects the frame of the active work screen in the designer, or resets the designer
	 * if there is no such frame.
	 */
	public void checkToFront()
	{
		this.enableSelectionSync = true;

		if (wizardManager != null)
		{
			EmbeddedApplication emb = wizardManager.getVisionX().getCurrentApplication();

			if (emb != null && isDesignMode())
			{
				designPanel.resetSelection();
				
				ProjX application = (ProjX)emb.getApplication();
				
				IFrame activeFrame = null;
				UIComponent compFrame;
				
				int cnt = application.getDesktopPane().getComponentCount();
				
				// The first desktop child that is an existing frame is taken, in desktop pane
				// component order.
				for (int i = 0; activeFrame == null && i < cnt; i++)
				{
					compFrame = application.getDesktopPane().getComponent(i);
					
					if (compFrame instanceof IFrame && isExistingComponent(compFrame))
					{
						activeFrame = (IFrame)compFrame;
					}
				}
				
				if (activeFrame != null)
				{
					debug("select: ", activeFrame.getTitle());

					doSelectComponent(activeFrame);
					
					// Undo/redo state and data control updates are best effort. Their failures
					// must not stop the selection.
					try
					{
						undoRedoManager.setUndoRedoEnabled();
					}
					catch (Exception e)
					{
						// Egal ...
					}

					// If an update is already pending, it is not repeated here; the scheduled call
					// will do it.
					if (cleanupFinished)
					{
						try
						{
							updateDataControlsForScreen();
						}
						catch (Exception e)
						{
							// Egal ...
						}
					}
					
					debug(designPanel.getSelectedComponent());
				}
				else
				{
					// With no frame left, the designer returns to its empty state: no data
					// controls, a hidden fold area, a hint label and undo/redo disabled.
					this.activeWorkScreen = null;

					updateDataControls(null);

					setFoldAreaShown(false);

					hierarchyPanel.removeAll();

					this.componentCopies.clear();
					
					addNothingSelectedLabel();
					
					ProjX proj = (ProjX)wizardManager.getVisionX().getCurrentApplication().getApplication();
					
					Menu menu = proj.getMenu();
					
					menu.setItemEnabled("Edit/Undo", false);
					menu.setItemEnabled("Edit/Redo", false);
				}

				designPanel.getResource().setDesignMode(true);
			}
		}
	}

	
	/**
	 * Gets whether the fold area is visible.
	 * 
	 * @return true if the fold area is visible
	 */
	private boolean isFoldAreaVisible()
	{
		return foldPanel.isFoldAreaVisible();
	}
	
	
	/**
	 * Shows the content of the fold area.
	 * 
	 * @param shown True if the content should be shown, otherwise false
	 */
	private void setFoldAreaShown(boolean shown)
	{
		foldPanel.setFoldAreaVisible(shown);
		
		// The icons are shown only when the content panel is visible and the fold area is shown.
		dotIcon.setVisible(contentPanel.isVisible() && shown);
		collapseIcon.setVisible(contentPanel.isVisible() && shown);
	}

	
	/**
	 * Shows a hint on {@link #hierarchyPanel}, that nothing was selected.
	 */
	private void addNothingSelectedLabel()
	{
		UILabel label = new UILabel();
		
		label.setText("<html>" + translate("Nothing selected") + "</html>");
		label.setTranslationEnabled(false);
		label.setForeground(darkGrayColor);

		hierarchyPanel.add(label);
	}

	
	/**
	 * Selects a component in the {@link #designPanel} 
	 * 
	 * @param component the component which should be selected
	 */
	public void doSelectComponent(IComponent component)
	{
		if (isDesignMode())
		{
			// A component that has been replaced is redirected to its replacement, so the design
			// panel selects the substitute.
			if (component == lastSelectedComponent)
			{
				designPanel.doSelectComponent(replacedComponent);
			}
			else
			{
				designPanel.doSelectComponent(component);
			}
		}
	}
	
	
	/**
	 * Selects a component without changing the data control.
	 * 
	 * @param component the component which should be selected
	 */
	public void doSelectComponentWithoutDataControl(IComponent component)
	{
		this.dataControlSuppressed = true;
		
		try
		{
			this.doSelectComponent(component);
		}
		finally
		{
			// This is restored in finally so that a failing selection cannot leave data control
			// updates suppressed.
			this.dataControlSuppressed = false;
		}
	}
	
	
	/**
	 * Finds the counterpart of <tt>child</tt> in <tt>parent</tt>.
	 * The returned list contains one or more integer values:
	 * <ul>
	 *   <li>The first integer in the list is either the index of the last found node
	 *       with the same name and the same identifying value or, if none was found, a negative
	 *       value. Negated and reduced by one, it is the index where <tt>child</tt> can be
	 *       inserted. 
	 *   <li>All subsequent integers in the list are the indexes of all nodes named
	 *       like <tt>child</tt>, whether the identifying value matches or not.
	 * </ul>
	 *      
	 * @param parent The parent node where <tt>child</tt> is searched.
	 * @param child The node which might be inserted. 
	 * @return the list of indexes
	 */
	private static List<Integer> getMergeIndexes(XmlNode parent, XmlNode child)
	{
		// The first entry holds the merge result: the index of the last same-named node whose
		// identifying value matches, or (-insertIndex - 1) when nothing matches. The remaining
		// entries are the indexes of every same-named node. For example, if same-named nodes sit
		// at 1 and 4 and neither matches, the list is [-6, 1, 4], which means insert at 5.
		String name = child.getName();
		
		// Lies das identifizierende Attribut des Elements raus.
		String labelValue = null;
		String labelAttribute = null;
		
		if (child.getType() == 1)
		{
			// The first attribute in labelAttributeNames that has a value on the child decides the
			// identity. If none has a value, labelValue stays null and every same-named node
			// counts as a match.
			for (int i = 0; labelValue == null && i < labelAttributeNames.length; i++)
			{
				labelAttribute = labelAttributeNames[i];
				
				labelValue = child.getNodeValue(labelAttribute);
			}
		}
		
		int unmatchedIndex = 0;
		int rowIndex = -1;
		
		List nodes = parent.getNodes();

		List<Integer> mergeIndexes = new ArrayList<Integer>();

		int size = nodes.size();
		for (int i = 0; i < size; i++)
		{
			XmlNode nodeChild = (XmlNode)nodes.get(i);

			if (nodeChild.getType() == child.getType())
			{
				if (name.equals(nodeChild.getName()))
				{
					mergeIndexes.add(Integer.valueOf(i));

					// Jetzt checken, ob das gelabelte Element gefunden wurde.
					if (labelValue != null)
					{
						String value = nodeChild.getNodeValue(labelAttribute);
						
						if (labelValue.equals(value))
						{
							rowIndex = i;
						}
						else
						{
							// Insertion goes after the last same-named node that did not match, so
							// new elements are grouped with their siblings.
							unmatchedIndex = i + 1;
						}
					}
					else
					{
						// Without an identifying value the last same-named node wins, so repeated
						// unlabelled elements always merge into the final one.
						rowIndex = i;
					}
				}
			}
			else if (nodeChild.getType() == 2)
			{
				// Knoten vom Typ 2 bleiben vor der Einfuegeposition.
				unmatchedIndex = i + 1;
			}
		}
		
		if (rowIndex < 0)
		{
			// Subtracting one keeps the code negative even when the insert index is 0 (0 becomes
			// -1), so callers can tell "not found" from a match at index 0.
			mergeIndexes.add(0, Integer.valueOf(-unmatchedIndex - 1));
		}
		else
		{
			mergeIndexes.add(0, Integer.valueOf(rowIndex));
		}
		
		return mergeIndexes;
	}
	
	
	/**
	 * Merges the child elements of <code>system</code> into <code>project</code>.
	 * Elements with the attribute <code>remove</code> set to true are removed, new elements are
	 * inserted at the index given by their <code>position</code> attribute, if possible.
	 * 
	 * @param system the node to merge
	 * @param project the node which receives the merged nodes
	 */
	private static void mergeNodes(XmlNode system, XmlNode project)
	{
		for (XmlNode nSSystem : (List<XmlNode>)(List)system.getNodes((short)1))
		{
			// Indexes are recomputed for every system node, because earlier inserts and removes in
			// this loop shift the project's children.
			List mergeIndexes = getMergeIndexes(project, nSSystem);
			
			// This removes the result code, so mergeIndexes afterwards holds only the same-named
			// indexes that position refers to.
			int rowIndex = ((Integer)mergeIndexes.remove(0)).intValue();
			
			boolean bRemove = Boolean.parseBoolean(nSSystem.getNodeValue("remove"));
			
			if (rowIndex < 0)
			{
				// Im Projekt wurde kein passendes Element gefunden.
				if (!bRemove)
				{
					try
					{
						// The position attribute counts among the same-named nodes, not among all
						// children. With same-named nodes at 2 and 5, position 1 inserts at 5. A
						// missing, non-numeric or out-of-range position throws, which selects the
						// fallback below.
						rowIndex =  ((Integer)mergeIndexes.get(Integer.parseInt(nSSystem.getNodeValue("position")))).intValue();
					}
					catch (Exception e)
					{
						// Ohne gueltige Position wird an der ermittelten Stelle eingefuegt.
						rowIndex = -rowIndex - 1;
					}

					project.insert(rowIndex, nSSystem);
				}
			}
			else
			{
				// A remove flag on a node that matches nothing in the project is ignored.
				if (bRemove)
				{
					project.remove(rowIndex);
				}
				else
				{
					// Knoten wurden gefunden, das Element existiert in beiden Sichten.
					XmlNode nSProject = project.get(rowIndex);
					
					// Nodes named in elementKeys replace the project node outright, with no
					// attribute or child merge.
					if (ArrayUtil.contains(elementKeys, nSSystem.getName()))
					{
						project.remove(rowIndex);
						project.insert(rowIndex, nSSystem);
					}
					else
					{
						// Zuerst die Knoten vom Typ 2 mergen.
						for (XmlNode nSSAttribute : (List<XmlNode>)(List)nSSystem.getNodes((short)2))
						{
							mergeIndexes = getMergeIndexes(nSProject, nSSAttribute);
							
							rowIndex = ((Integer)mergeIndexes.remove(0)).intValue();
							
							if (rowIndex < 0)
							{
								nSProject.insert(-rowIndex - 1, nSSAttribute);
							}
							else
							{
								nSProject.get(rowIndex).setValue(nSSAttribute.getValue());
							}
						}
						
						// Rekursiv das ganze selbe nocheinmal mit den darunterliegenden Elementen.
						mergeNodes(nSSystem, nSProject);
					}
				}
			}
		}
	}
	
	
	/**
	 * Merges the given xml into another xml.
	 * 
	 * @param system the xml to merge
	 * @param application the xml to merge into, or null
	 * @return the merged xml, or <code>system</code> if <code>application</code> is null
	 */
	public static XmlNode mergeXml(XmlNode system, XmlNode application)
	{
		XmlNode result;
		
		if (application == null)
		{
			// If application is null, the overlay itself becomes the result, so a missing base
			// file still yields the overlay content.
			result = system;
		}
		else
		{
			result = application;
			
			// The application node is changed in place and returned; system nodes are inserted
			// into it as they are.
			mergeNodes(system, result);
		}

		return result;
	}


	/**
	 * Laedt eine Xml Konfiguration ohne die Ressourcen der Anwendung.
	 * 
	 * @param xmlPath Der Pfad wo die Datei liegt.
	 * @return Die geladene Xml Datei.
	 */
	public static XmlNode loadXmlWithoutApplication(String xmlPath)
	{
		return loadXmlResource(xmlPath, true);
	}


	/**
	 * Laedt das uebergebene XML und mischt die Overlay-Dateien darueber.
	 * 
	 * @param xmlPath Der Pfad wo die Datei liegt.
	 * @param andResources ob auch gleichnamige Ressourcen gemischt werden
	 * @return Die geladene Xml Datei. 
	 */
	private static XmlNode loadXmlResource(String xmlPath, boolean andResources)
	{
		XmlNode node = null;

		try
		{
			// The steps below apply in increasing priority: classpath resource, conf file at the
			// full path, conf file by plain name, then (optionally) every classpath resource with
			// that name. Each one is merged over the result so far. A failing source is logged and
			// skipped.
			node = (new XmlWorker()).readAndClose(ResourceUtil.getResourceAsStream(xmlPath));
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance(UIDesigner.class).error(e);
		}
		
		String confDir = HeadlessUtil.getConfDirectory();
		if (confDir != null)
		{
			// Boot-Overlay
			try
			{
				File bootOverlay = new File(confDir, xmlPath); 
				
				if (bootOverlay.exists())
				{
					XmlNode xmlOverlay = (new XmlWorker()).readAndClose(new FileInputStream(bootOverlay));
					
					node = mergeXml(xmlOverlay, node);
				}
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(UIDesigner.class).error(e);
			}

			// Boot-Overlay
			try
			{
				File bootOverlay = new File(confDir, FileUtil.getName(xmlPath)); 
				
				if (bootOverlay.exists())
				{
					XmlNode xmlOverlay = (new XmlWorker()).readAndClose(new FileInputStream(bootOverlay));
					
					node = mergeXml(xmlOverlay, node);
				}
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(UIDesigner.class).error(e);
			}
		}
		
		if (andResources)
		{
			Enumeration<URL> enumeration = ResourceUtil.getResources(FileUtil.getName(xmlPath));
			
			while (enumeration.hasMoreElements())
			{
				try
				{
					XmlNode xmlNew = (new XmlWorker()).readAndClose(enumeration.nextElement().openStream());
					
					node = mergeXml(xmlNew, node);
				}
				catch (Exception e)
				{
					LoggerFactory.getInstance(UIDesigner.class).error(e);
				}
			}
		}
		
		return node;
	}

	
	/**
	 * Caching XmlNode-Loader.
	 * 
	 * @param xmlOverlay the path.
	 * @return the loaded xml node.
	 */
	private XmlNode getCachedXml(String xmlOverlay)
	{
		if (this.xmlNodeCache.containsKey(xmlOverlay) == false)
		{
			// Because containsKey is checked rather than a null value, a path that loaded as null
			// is cached too and is not reloaded.
			xmlNodeCache.put(xmlOverlay, loadXml(xmlOverlay));
		}
		
		return xmlNodeCache.get(xmlOverlay);
	}


	/**
	 * Laedt das uebergebene XML und mischt die Overlay-Dateien der aktuellen Anwendung darueber.
	 * 
	 * @param xmlPath Der Pfad wo die Datei liegt.
	 * @return Die geladene Xml Datei.
	 */
	public XmlNode loadXml(String xmlPath)
	{
		XmlNode node = loadXmlResource(xmlPath, false);
		
		String path = FileUtil.getName(xmlPath);

		// Ich lese alle Overlay-Dateien aus dem ClassLoader der aktuellen Application ein.
		try
		{
			// This needs wizardManager and a current application. Only IOException is caught here,
			// so any other failure propagates to the caller.
			Enumeration<URL> enumeration = wizardManager.getVisionX().getCurrentApplication().getApplicationClassLoader().getResources(path);
			
			// Several class loader paths can report the same URL. The LinkedHashSet drops
			// duplicates but keeps the loader's order, so no overlay is merged twice.
			LinkedHashSet<URL> uniqueEntries = new LinkedHashSet<URL>();
			
			while (enumeration.hasMoreElements())
			{
				uniqueEntries.add(enumeration.nextElement());
			}

			// Durch das LinkedHashSet ist sichergestellt, dass alle Ressourcen nur einmal
			// durchlaufen werden.
			for (URL uri : uniqueEntries)
			{
				try
				{
					XmlNode xmlNew = (new XmlWorker()).readAndClose(uri.openStream());
					
					node = mergeXml(xmlNew, node);
				}
				catch (Exception e)
				{
					error(e);
				}
			}
		}
		catch (IOException e)
		{
			error(e);
		}
		
		// Nun hole ich mir auch noch die allenfalls benoetigten Overlay-Dateien aus dem applicationsBook.
		try
		{
			// Overlay contents from applicationsBook are keyed by plain file name and merged last,
			// so they take priority over the class loader overlays.
			HashMap fileNames = (HashMap)applicationsBook.getValue("LOAD_XML");
			
			if (fileNames != null)
			{
				byte[] dateiInhalt = (byte[])fileNames.get(path);
				
				if (dateiInhalt != null)
				{
					XmlNode xmlNew = (new XmlWorker()).readAndClose(new ByteArrayInputStream(dateiInhalt));
					
					node = mergeXml(xmlNew, node);
				}
			}
		}
		catch (Exception e)
		{
			error(e);
		}
		
		return node;
	}

	
	/**
	 * Laedt die Translation-Files der Anwendung und setzt sie als erweiterte Translation.
	 */
	private void loadTranslations()
	{
		try
		{
			Properties properties = new Properties();
			
			Enumeration<URL> enumeration = wizardManager.getApplicationClassLoader().getResources("translation.xml");
			
			while (enumeration.hasMoreElements())
			{
				try
				{
					properties.loadFromXML(enumeration.nextElement().openStream());
				}
				catch (Exception e)
				{
					error(e);
				}
			}

			// Zusaetzlich nun noch die Sprach-Dateien.
			enumeration = wizardManager.getApplicationClassLoader().getResources("translation_" + getWizardManager().getVisionX().getLanguage() + ".xml");
			
			while (enumeration.hasMoreElements())
			{
				try
				{
					properties.loadFromXML(enumeration.nextElement().openStream());
				}
				catch (Exception e)
				{
					error(e);
				}
			}

			if (properties.size() > 0)
			{
				this.extendedTranslation = new TranslationMap();
				extendedTranslation.setAsProperties(properties);
				extendedTranslation.setResourcePath("#extended#");
				
				TranslationMap translation = getTranslation();
				
				// If the current translation is already an extended map, its parent is used
				// instead. Otherwise reloading would chain extended maps onto each other.
				if (translation != null && "#extended#".equals(translation.getResourcePath()))
				{
					translation = translation.getParent();
				}
				
				extendedTranslation.setParent(translation);
				
				// super is called directly because the overridden setTranslation would set
				// extendedTranslation as its own parent.
				super.setTranslation(extendedTranslation);
			}
		}
		catch (IOException e)
		{
			error(e);
		}
	}
	
	
	@Override
	public void setTranslation(TranslationMap translationMap)
	{
		// Once application translations are loaded, they stay on top. An incoming map only becomes
		// their parent.
		if (extendedTranslation != null)
		{
			extendedTranslation.setParent(translationMap);
			
			super.setTranslation(extendedTranslation);
		}
		else
		{
			super.setTranslation(translationMap);
		}
	}

	
	/**
	 * Gibt den SimpleJavaSource-WS.
	 * 
	 * @return der SimpleJavaSource dieses WorkScreens.
	 * @throws ModelException
	 */
	public SimpleJavaSource getWorkScreenInstances() throws ModelException
	{
		// Without a screen data book there is no source, and callers get null.
		if (screenDataBook != null)
		{
			return (SimpleJavaSource)screenDataBook.getValue("INSTANCES");
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * Holt sich den {@link SimpleJavaSource} des aktuellen {@link IWorkScreen}s.
	 * 
	 * @throws ModelException Falls der {@link SimpleJavaSource} nicht geholt werden konnte.
	 */
	public void updateDataControlsForScreen() throws ModelException
	{
		this.cleanupFinished = true;

		updateDataControls(getWorkScreenInstances());
	}

	
	/**
	 * @return alle verwendeten {@link IDataBook}s.
	 * @throws ModelException
	 */
	public IDataBook[] getAllDataBooks() throws ModelException
	{
		SimpleJavaSource ssource = getWorkScreenInstances();
		
		if (ssource == null)
		{
			return new IDataBook[0];
		}
		else
		{
			return getAllDataBooks(ssource);
		}
	}
	
	
	/**
	 * 
	 * @param simpleJavaSource .
	 * @return alle verwendeten {@link IDataBook}s zu einem bestimmten
	 *         {@link SimpleJavaSource}.
	 */
	public IDataBook[] getAllDataBooks(SimpleJavaSource simpleJavaSource)
	{
		// The data source's books come first, but only those bound to a field. Further IDataBook
		// field values follow in field order, skipping any already present by reference.
		IDataBook[] nBooks = ((IDataSource)((DataSourceWorkScreen)simpleJavaSource.getFieldValue("this")).getDataSource()).getDataBooks();
		
		ArrayUtil util = new ArrayUtil();
		
		for (int i = 0; i < nBooks.length; i++)
		{
			if (simpleJavaSource.getFieldName(nBooks[i]) != null)
			{
				util.add(nBooks[i]);
			}
		}

		String[] attributeNames = simpleJavaSource.getFieldNames();
		Object value;
		for (int i = 0; i < attributeNames.length; i++)
		{
			value = simpleJavaSource.getFieldValue(attributeNames[i]);
			
			if (value instanceof IDataBook && !util.containsReference(value))
			{
				util.add((IDataBook)value);
			}
		}
		
		return (IDataBook[])util.toArray(new IDataBook[util.size()]);
	}
	

	/**
	 * This method selects the data book of the currently selected component in the
	 * tabset panel.
	 * 
	 * @return true, if the selection worked.
	 */
	public boolean selectCurrentDataControl()
	{
		// Die Selektion wird einmalig unterdrueckt, wenn dataControlTabKept gesetzt ist.
		boolean select = wizardManager != null && !dataControlTabKept; 
		
		// This is a one-shot flag. It is cleared on every call, including calls that select
		// nothing.
		dataControlTabKept = false;

		if (select)
		{
			try
			{
				IDataBook[] dataBooks = getAllDataBooks();

				IComponent selectedComponent = designPanel.getSelectedComponent();

				// Falls eine Komponente ersetzt wurde, wird die zuletzt selektierte verwendet.
				if (replacedComponent != null)
				{
					selectedComponent = lastSelectedComponent;
				}

				IDataBook dataBook = null;
				
				if (selectedComponent instanceof IEditorControl)
				{
					IEditorControl editorControl = (IEditorControl)selectedComponent;

					if (editorControl.getDataRow() instanceof IDataBook)
					{
						dataBook = (IDataBook)editorControl.getDataRow();
					}
				}
				else if (selectedComponent instanceof ITableControl)
				{
					ITableControl tableControl = (ITableControl)selectedComponent;

					dataBook = tableControl.getDataBook();
				}

				int isElementIndex = ArrayUtil.indexOfReference(dataBooks, dataBook);
				
				// Falls kein Element gefunden wurde, wird nichts selektiert.
				if (isElementIndex < 0)
				{
					return false;
				}
				
				// This relies on the tab order matching the order returned by getAllDataBooks.
				tabsetPanel.setSelectedIndex(isElementIndex);
				
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		
		return false;
	}
	
}
