package com.obnodor.visionx.designer;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.apps.components.FoldPanel;
import com.obnodor.apps.components.FoldPanel.FoldDirection;
import com.obnodor.apps.components.SelectionButton;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.components.Validator;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.designer.customizer.UniversalComponentCustomizer;
import com.obnodor.visionx.designer.layout.FreeFormLayoutAssistant;
import com.obnodor.visionx.wizard.WizardManager;
import java.beans.Beans;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.BeanType;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IGridLayout;
import jvx.rad.ui.layout.IGridLayout.IGridConstraints;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * UI designer panel with a visual design mode.
 */
public class UIDesigner extends UIPanel
										implements IWorkScreenLoader,
												   ICustomizerListener,
												   IDesignPanelListener
{
	private static final String[] labelAttributeNames = new String[] {"name",
															 		  "title",
															 		  "class",
															 		  "generator",
															 		  "text",
															 		  "label",
																	  ""};

	private static final String[] elementKeys = new String[] {"element"};

	private static final String	nullString = null;

	private static final UIColor darkGrayColor = UIColor.darkGray,
								   transparentColor = new UIColor(0, true);

	private static FreeFormLayoutAssistant freeFormAssistant = new FreeFormLayoutAssistant();

	private HashMap<String, XmlNode> xmlNodeCache = new HashMap<String, XmlNode>();

	private UIFlowLayout flowLayout = new UIFlowLayout();

	UIDesignPanel designPanel = new UIDesignPanel();

	private UIBorderLayout borderLayout = new UIBorderLayout();

	private UIPanel designModePanel = new UIPanel();

	private UIPanel hierarchyPanel = new UIPanel();

	private UIPanel hiddenDesignablePanel = new UIPanel();

	/** The palette stack panel. */
	private StackPanel stackPanel = new StackPanel();

	private UIButton eplugButton = new UIButton();

	private UIPanel newTablePanel = new UIPanel();

	private UIPanel contentPanel = new UIPanel();

	UITabsetPanel tabsetPanel = new UITabsetPanel();

	private FoldPanel foldPanel = new FoldPanel(FoldDirection.Down);

	private UIIcon dotIcon,
				   collapseIcon;

	WizardManager wizardManager = null;

	private UndoRedoManager undoRedoManager = new UndoRedoManager();

	private IDataBook applicationsBook = null,
					  screenDataBook = null,
					  componentBook = null,
					  propertyBook = null,
					  eventBook = null,
					  actionBook = null,
					  importBook = null;

	private IContainer rootContainer = null;

	/** Currently active WorkScreen or null if none is active. */
	IWorkScreen activeWorkScreen = null;

	private UniversalComponentCustomizer componentCustomizer = null;

	private boolean bindingDisabled = false,
					skipBackup = false;

	private XmlNode designerXml = null;

	private SimpleJavaSource javaSource = new SimpleJavaSource();

	private Map<IComponent, XmlNode> componentConfigs = new IdentityHashMap<IComponent, XmlNode>();

	private Map<String, Object> ignoredValues = new HashMap<String, Object>();

	private Map<IComponent, IComponent> componentCopies = new IdentityHashMap<IComponent, IComponent>();

	private IComponent replacedComponent = null,
					   lastSelectedComponent = null;

	private boolean centerOnOpen = false;

	private boolean designMode = false;

	private boolean developmentEnabled,
					eplugEnabled,
					autoLayout,
					gridSnap,
					confirmDelete;

	/**
	 * Creates a clone of the {@link IDataBook} based on the given {@link DataSourceWorkScreen},
	 * meant for use by the Designer.
	 * 
	 * @param pWorkScreen the {@link DataSourceWorkScreen} to create a {@link IDataBook} clone for
	 * @param pBook the {@link IDataBook} to be cloned
	 * @return the clone of the {@link IDataBook}
	 */
	private IDataBook cloneBookForScreen(DataSourceWorkScreen pWorkScreen, IDataBook pBook) throws ModelException
	{
		// The clone is configured below and opened here. Its row definition is replaced before
		// open, so the source book's row definition is only read.
		IDataBook book = (IDataBook)BeanType.getBeanType(pBook.getClass()).clone(pBook);

		IRowDefinition rowDefinition = book.getRowDefinition(),
			           newRowDefinition;

		// A RemoteDataBook clone starts with an empty RowDefinition. Other books get a new
		// definition built from the source's column names.
		if (pBook instanceof RemoteDataBook)
		{
			newRowDefinition = new RowDefinition();
		}
		else
		{
			newRowDefinition = rowDefinition.createRowDefinition(rowDefinition.getColumnNames());
		}

		// Data source and row definition must both be set before open().
		book.setDataSource(pWorkScreen.getDataSource());
		book.setRowDefinition(newRowDefinition);
		book.open();

		// If the source book never had its writeback isolation level set explicitly, the clone's
		// level is cleared to null.
		if (pBook instanceof MemDataBook && !((MemDataBook)pBook).isWritebackIsolationLevelSet())
		{
			((MemDataBook)book).setWritebackIsolationLevel(null);
		}

		for (Class<?> column : rowDefinition.getColumnViewClasses())
		{
			newRowDefinition.setColumnView(column, rowDefinition.getColumnView(column));
		}

		// Labels, read-only flags, widths and explicit editors/renderers are copied per column. A
		// column that fails, for example one missing from the new definition, is skipped silently
		// and does not abort the clone.
		for (String column : rowDefinition.getColumnNames())
		{
			try
			{
				ColumnDefinition cd = rowDefinition.getColumnDefinition(column);
	
				ColumnDefinition cdDefine = newRowDefinition.getColumnDefinition(column);
	
				cdDefine.setLabel(cd.getLabel());
				cdDefine.setReadOnly(cd.isReadOnly());
				cdDefine.setWidth(cd.getWidth());
	
				IDataType type = cd.getDataType();
	
				IDataType typeDefine = cdDefine.getDataType();
	
				// The editor is copied only when the type has one and no default editor. The same
				// rule applies to the renderer below.
				if (type.getCellEditor() != null && type.getDefaultCellEditor() == null)
				{
					typeDefine.setCellEditor(type.getCellEditor());
				}
	
				if (type.getCellRenderer() != null && type.getDefaultCellRenderer() == null)
				{
					typeDefine.setCellRenderer(type.getCellRenderer());
				}
			}
			catch (Exception ex)
			{
				//ignore errors of single columns
			}
		}

		return book;
	}

	/**
	 * Copies the {@link IComponent} state to the target one by just copying the {@link BeanType}
	 * properties.
	 * 
	 * @param pBeanType the {@link BeanType} whose state to copy to the target {@link IComponent}
	 * @param pSource the {@link IComponent} whose state is copied by this method
	 * @param pTarget the target {@link IComponent} to whom the state is applied by this method
	 */
	private void copyComponentState(BeanType pBeanType, IComponent pSource, IComponent pTarget)
	{
		String[] names = pBeanType.getPropertyNames();
		int count = pBeanType.getPropertyCount();

		for (int idx = 0; idx < count; idx++)
		{
			Object obj;

			obj = pBeanType.get(pSource, idx);

			// IPopupMenu values are always copied. Other component- or layout-valued properties
			// are skipped because copyComponentTree rebuilds children and layouts itself.
			// focusable, size, location and bounds are never copied.
			if (obj instanceof IPopupMenu
				|| !(obj instanceof IComponent) && !(obj instanceof ILayout)
				&& !"focusable".equals(names[idx]) && !"size".equals(names[idx])
				&& !"location".equals(names[idx]) && !"bounds".equals(names[idx]))
			{
				try
				{
					// Properties that reject the value are ignored one by one, so the remaining
					// properties are still copied.
					pBeanType.put(pTarget, idx, obj);
				}
				catch (Throwable ex)
				{
					//ignore properties that can't be set
				}
			}
		}

		if (pSource instanceof UIComponent && pTarget instanceof UIComponent)
		{
			((UIComponent)pTarget).putObject("ignoreBackground", ((UIComponent)pSource).getObject("ignoreBackground"));
			((UIComponent)pTarget).putObject("ignoreMinimumSize", ((UIComponent)pSource).getObject("ignoreMinimumSize"));
		}

		// clear properties that were not explicitly set on the source
		if (!pSource.isBackgroundSet())
		{
			pTarget.setBackground(null);
		}

		if (!pSource.isForegroundSet())
		{
			pTarget.setForeground(null);
		}

		if (!pSource.isFontSet())
		{
			pTarget.setFont(null);
		}

		if (!pSource.isCursorSet())
		{
			pTarget.setCursor(null);
		}

		if (!pSource.isMinimumSizeSet())
		{
			pTarget.setMinimumSize(null);
		}

		if (!pSource.isPreferredSizeSet())
		{
			pTarget.setPreferredSize(null);
		}

		if (!pSource.isMaximumSizeSet())
		{
			pTarget.setMaximumSize(null);
		}

		// don't keep the default name
		if (!(pSource instanceof UIComponent)
			|| pSource.getName() != null && pSource.getName().equals(((UIComponent)pSource).getDefaultName()))
		{
			pTarget.setName(null);
		}

		// drop a column view that equals the data book's table column view
		if (pTarget instanceof ITable && ((ITable)pTarget).getDataBook() != null &&
			(((ITable)pTarget).getColumnView() == ((ITable)pTarget).getDataBook().getRowDefinition().getColumnView(ITableControl.class)))
		{
			((ITable)pTarget).setColumnView(null);
		}

		// Design-time listeners are not bean properties, so they are re-attached to the target one
		// by one.
		for (DesigntimeListenerInfo listener : DesigntimeListenerInfo.getDesigntimeListenerInfo(pSource))
		{
			DesigntimeListenerInfo.attachEvent(pTarget, listener.getEvent(), listener.getAction(), listener.getDescription(),
											   listener.getParameters(), listener.getSource(), listener.getException(), listener.getImports());
		}
	}

	/**
	 * Creates a deep copy of a single {@link IComponent}, through {@link IContainer}s.
	 * 
	 * @param pComponent the {@link IComponent} to replicate
	 * @return a deep copy of the given {@link IComponent}
	 */
	private IComponent copyComponentTree(IComponent pComponent)
	{
		BeanType beanType = BeanType.getBeanType(pComponent.getClass());
		// The component is instantiated fresh rather than cloned. Its state comes from
		// copyComponentState only after the layout and children exist.
		IComponent nComponent = (IComponent)beanType.newInstance();

		if (pComponent instanceof IContainer)
		{
			IContainer container = (IContainer)pComponent,
					   nContainer = (IContainer)nComponent;

			ILayout oLayout = container.getLayout(),
					nLayout;

			FreeFormLayoutAssistant src = null, dst = null;

			if (oLayout == null)
			{
				nLayout = null;
			}
			else
			{
				BeanType layoutBeanType = BeanType.getBeanType(oLayout.getClass());
				nLayout = (ILayout)layoutBeanType.clone(oLayout);

				// Form constraints belong to their own layout, so they cannot be reused. Two
				// assistants convert each child's constraints from the old form layout into the
				// new one.
				if (nLayout instanceof UIFormLayout && oLayout instanceof UIFormLayout)
				{
					src = new FreeFormLayoutAssistant();
					dst = new FreeFormLayoutAssistant();

					src.initialize(container);
					dst.initialize(nLayout);
				}
			}

			// The layout must be set before children are added so their constraints apply to it.
			nContainer.setLayout(nLayout);

			for (int i=0, max=container.getComponentCount(); i < max; ++i)
			{
				IComponent nChild = container.getComponent(i);
				IComponent copy = copyComponentTree(nChild);
				Object constraints = null;

				// For tabset panels the constraint is the tab text at the same index.
				if (container instanceof ITabsetPanel)
				{
					constraints = ((ITabsetPanel)container).getTextAt(i);
				}
				else
				if (oLayout instanceof IBorderLayout)
				{
					constraints = oLayout.getConstraints(nChild);
				}
				else
				if (oLayout instanceof IFormLayout)
				{
					// src and dst are non-null only when both layouts are UIFormLayout.
					constraints = dst.getConstraints(src.getConvertedConstraints(nChild));
				}
				else
				if (oLayout instanceof IGridLayout)
				{
					// Grid constraints are rebuilt through the new layout from the old position,
					// span and insets.
					IGridConstraints gridC = (IGridConstraints)oLayout.getConstraints(nChild);

					constraints = ((IGridLayout)nLayout).getConstraints(gridC.getGridX(),
																		gridC.getGridY(),
																		gridC.getGridWidth(),
																		gridC.getGridHeight(),
																		gridC.getInsets());
				}
				// Layouts not handled above get null constraints.
				nContainer.add(copy, constraints);

				// The icon is set after add() because the tab at index i exists only then.
				if (nContainer instanceof ITabsetPanel && container instanceof ITabsetPanel)
				{
					((ITabsetPanel)nContainer).setIconAt(i, ((ITabsetPanel)container).getIconAt(i));
				}
			}
		}

		// Copy generic component state
		copyComponentState(beanType, pComponent, nComponent);

		return nComponent;
	}

	/**
	 * Saves changes applied to the given {@link IComponent}.
	 * 
	 * @param pComponent the {@link IComponent} to save
	 */
	public void saveComponentChanges(IComponent pComponent)
	{
		// bindingDisabled is true only while endDraggingComponent runs, and is reset even when it
		// throws.
		bindingDisabled = true;

		try
		{
			endDraggingComponent(pComponent);
		}
		finally
		{
			bindingDisabled = false;
		}
	}

	/**
	 * Saves changes applied to the given {@link IComponent} without backing up.
	 * 
	 * @param pComponent the {@link IComponent} to save
	 */
	public void saveComponentChangesWithoutBackup(IComponent pComponent)
	{
		// skipBackup is true only for this nested save and is reset in finally.
		skipBackup = true;

		try
		{
			saveComponentChanges(pComponent);
		}
		finally
		{
			skipBackup = false;
		}
	}

	/**
	 * Gets the default {@link SimpleJavaSource} for this designer.
	 * 
	 * @return the default {@link SimpleJavaSource} for this designer
	 */
	public SimpleJavaSource getDefaultSimpleJavaSource()
	{
		if (wizardManager != null)
		{
			// The class loader is refreshed on every call so it matches the current wizard
			// manager.
			javaSource.setClassLoader(wizardManager.getApplicationClassLoader());
		}

		return javaSource;
	}

	/**
	 * Returns the {@link UndoRedoManager}.
	 * 
	 * @return the {@link UndoRedoManager}
	 */
	public UndoRedoManager getUndoRedoManager()
	{
		return undoRedoManager;
	}

	/**
	 * Gets the {@link WizardManager}.
	 * 
	 * @return the {@link WizardManager}
	 */
	public WizardManager getWizardManager()
	{
		return wizardManager;
	}

	/**
	 * Sets the {@link WizardManager} to manage the designer.
	 * 
	 * @param pWizardManager the {@link WizardManager} to manage the designer
	 */
	public void setWizardManager(WizardManager pWizardManager)
	{
		int idx = -1;

		if (wizardManager != null)
		{
			if (wizardManager == pWizardManager)
			{
				// The palette selection is kept only when the same manager is set again. Otherwise
				// idx stays -1.
				idx = stackPanel.getSelectedIndex();
			}

			try
			{
				// The books of the old manager are reloaded before their references are dropped.
				// Reload failures are ignored so the switch always completes.
				screenDataBook.reload();
				componentBook.reload();
				propertyBook.reload();

				eventBook.reload();
				actionBook.reload();

				importBook.reload();
			}
			catch (Exception ex)
			{
				// Ignore reload errors
			}

			applicationsBook = null;
			screenDataBook   = null;
			componentBook    = null;
			propertyBook     = null;
			eventBook        = null;
			actionBook       = null;
			importBook       = null;

			freeFormAssistant.uninitialize();

			// Every palette group except the last stack entry is removed. New groups are inserted
			// in front of that last entry.
			while(stackPanel.getComponentCount() > 1)
			{
				stackPanel.remove(0);
			}

			//Hide all builtin components
			contentPanel.setVisible(false);
			dotIcon.setVisible(false);
			collapseIcon.setVisible(false);

			eplugButton.setVisible(false);
		}

		wizardManager = pWizardManager;

		xmlNodeCache.clear();

		undoRedoManager.setWizardManager(wizardManager);

		// These flags are reset so a null manager leaves every licensed feature off.
		developmentEnabled = false;
		confirmDelete = false;
		autoLayout = false;
		gridSnap = false;

		if (wizardManager != null)
		{
			tabsetPanel.setTextAt(tabsetPanel.indexOf(newTablePanel), wizardManager.getVisionX().getLauncher().getTranslation().translate("NEW table"));

			LicenseInfo lic = wizardManager.getVisionX().getLicenseInformation();

			designPanel.setFeatures(lic.getFeatures());

			developmentEnabled = lic.hasFeature(ProductFeature.OracleForms);
			autoLayout = lic.hasFeature(ProductFeature.Html5);
			gridSnap = lic.hasFeature(ProductFeature.Mobile);
			confirmDelete = lic.hasFeature(ProductFeature.Development);
			// eplugEnabled needs the Development feature, which also sets confirmDelete, plus
			// EPlug.
			eplugEnabled = confirmDelete && lic.hasFeature(ProductFeature.EPlug);

			applicationsBook = wizardManager.getDataBook("applications");
			screenDataBook   = wizardManager.getDataBook("workScreens");
			componentBook    = wizardManager.getDataBook("workScreenMembers");
			propertyBook     = wizardManager.getDataBook("workScreenMemberProperties");

			eventBook        = wizardManager.getDataBook("workScreenMemberEvents");
			actionBook       = wizardManager.getDataBook("workScreenActions");

			importBook       = wizardManager.getDataBook("workScreenImports");

			loadTranslations();

			designerXml = loadXml("/com/obnodor/visionx/designer/designer.xml");
			loadArchiveClassList();

			List<XmlNode> imports = designerXml.getNodes("/designer/import"),
						  groups  = designerXml.getNodes("/designer/elementgroup");

			// A missing import or elementgroup node list is treated as empty.
			for (int i=0; imports != null && i < imports.size(); i++)
			{
				javaSource.addImport(imports.get(i).getValue());
			}

			componentConfigs.clear();
			ignoredValues.clear();

			for (int i=0; groups != null && i < groups.size(); ++i)
			{
				XmlNode group = groups.get(i);
				String groupname = group.getNodeValue("text");
				String groupimage = group.getNodeValue("image");

				UIPanel panel = new UIPanel();

				panel.setLayout(flowLayout);
				panel.setBackground(null);
				panel.setPreferredSize(200, 150);

				List<XmlNode> cfgNodes = group.getNodes("element");
				XmlNode cfgNode;

				for (int j=0; cfgNodes != null && j < cfgNodes.size(); ++j)
				{
					cfgNode = cfgNodes.get(j);

					final String labeltext = cfgNode.getNodeValue("text"),
							     imagename = cfgNode.getNodeValue("image");

					try
					{
						UIComponent item = createComponent(cfgNode);

						// The license checks throw so that the catch below skips the element. It
						// is then missing from the palette, and the reason is only logged through
						// debug().
						if (!developmentEnabled && !autoLayout && item instanceof ComponentTable)
						{
							throw new IllegalArgumentException("ComponentTable is only available with forms or html5 license!");
						}

						if (!developmentEnabled && (item instanceof SelectionButton))
						{
							throw new IllegalArgumentException("SelectionButton is only available with forms license!");
						}

						if (!gridSnap && item.getClass().getName().startsWith("com.obnodor.apps.components.mobile"))
						{
							throw new IllegalArgumentException("Mobile component " + item.getClass().getName() + " is only available with mobile license!");
						}

						final UIBorderLayout layout = new UIBorderLayout();
						layout.setMargins(3, 10, 3, 5);
						layout.setHorizontalGap(8);
						final UIPanel palettePanel = new UIPanel(layout);
						palettePanel.setBackground(null);
						palettePanel.add(new UIIcon(imagename), "West");
						palettePanel.add(new UILabel(labeltext), "Center");
						panel.add(palettePanel);

						// The identity map ties each palette entry to its XML element config.
						componentConfigs.put(palettePanel, cfgNode);
					}
					catch (Exception e)
					{
						debug(e);
					}
				}

				// Groups with no usable element are not added to the stack.
				if (panel.getComponentCount() > 0)
				{
					// Inserting at count-1 keeps the last stack entry at the end. After insertion
					// the new group sits at count-2, which is where its icon goes.
					stackPanel.add(panel, groupname, stackPanel.getComponentCount()-1);

					stackPanel.setIconAt(stackPanel.getComponentCount()-2, UIImage.getImage(groupimage));
				}
			}

			contentPanel.setVisible(confirmDelete || developmentEnabled);
			dotIcon.setVisible(confirmDelete || developmentEnabled);
			collapseIcon.setVisible(confirmDelete || developmentEnabled);

			eplugButton.setVisible(eplugEnabled);

			// Index 0 is not restored because setTemporaryDesignMode selects it anyway.
			if (idx > 0)
			{
				stackPanel.setSelectedIndex(idx);
			}
		}
	}


	/**
	 * Returns if the designer is in design mode.
	 * 
	 * @return {@code true} if the designer is in design mode, {@code false} else
	 */
	public boolean isDesignMode()
	{
		return designMode;
	}

	/**
	 * Sets the designmode of this designer.
	 *
	 * @param isDesignMode the designmode state
	 */
	public void setDesignMode(boolean isDesignMode)
	{
		// Any pending configuration is finished before the mode flag changes.
		finishConfiguration();

		designMode = isDesignMode;
		if (designMode)
		{
			ProjXUtil.IMAGE_VIEWER.setDefaultImageName("/com/obnodor/visionx/designer/images/noimage.png");
			Validator.setDefaultUncheckedImage(UIImage.getImage("/com/obnodor/visionx/designer/images/unbound.png"));
		}
		else
		{
			// If we are currently open with a WorkScreen -> revert to the default one (null)
			if (activeWorkScreen != null)
			{
				activeWorkScreen = null;
				try
				{
					fireWorkScreenChanged((String)null, (IWorkScreen)null);
				}
				catch (Throwable ex)
				{
					error(ex);
				}
			}

			ProjXUtil.IMAGE_VIEWER.setDefaultImageName(null);
			Validator.setDefaultUncheckedImage(null);

			replacedComponent = null;
			lastSelectedComponent = null;
			designPanel.setSelectedComponent(null);
		}

		setTemporaryDesignMode(isDesignMode);

		designPanel.setDesignMode(isDesignMode);

		// This sets the JVM-wide design-time flag of java.beans.Beans, not just this panel's.
		Beans.setDesignTime(isDesignMode);

		// wizardManager must be set before the design mode changes.
		EmbeddedApplication app = wizardManager.getVisionX().getCurrentApplication();
		if (app == null)
		{
			setFoldAreaShown(false);
		}
		else
		{
			if (app.getApplication() instanceof ProjX)
			{
				ProjX pApplication = (ProjX)app.getApplication();

				Menu menu = pApplication.getMenu();

				menu.setItemVisible("Edit/Undo", isDesignMode);
				menu.setItemVisible("Edit/Redo", isDesignMode);

				// Undo and Redo always start disabled, whatever the mode.
				menu.setItemEnabled("Edit/Undo", false);
				menu.setItemEnabled("Edit/Redo", false);

				IComponent[] mis = menu.get("Edit/Redo");
				if (mis != null && mis.length > 0)
				{
					((IActionComponent)mis[0]).setAccelerator(Key.getKey('Y', 2));
				}
				mis = menu.get("Edit/Undo");
				if (mis != null && mis.length > 0)
				{
					((IActionComponent)mis[0]).setAccelerator(Key.getKey('Z', 2));
				}

				if (isDesignMode)
				{
					// The undo/redo listeners are attached only while in design mode.
					// removeListener(this) detaches every listener of this designer from the
					// event.
					pApplication.eventBeforeUndo().addListener(this, "doUndo");
					pApplication.eventBeforeRedo().addListener(this, "doRedo");
				}
				else
				{
					pApplication.eventBeforeUndo().removeListener(this);
					pApplication.eventBeforeRedo().removeListener(this);
				}
			}

			if (isDesignMode)
			{
				hierarchyPanel.removeAll();

				componentCopies.clear();
				componentCustomizer = null;

				addNothingSelectedLabel();
				remapTreePaths();

				ProjX pApplication = (ProjX)app.getApplication();

				//Hide foldPanel if the current application has no internal frames
				if (pApplication.getDesktopPane().getComponentCount() == 0 || !(pApplication.getDesktopPane().getComponent(0) instanceof IInternalFrame))
				{
					setFoldAreaShown(false);
				}
			}
		}
	}

	/**
	 * Does an Undo.
	 * 
	 * @throws Throwable if the Undo fails for some reason
	 */
	public void doUndo() throws Throwable
	{
		//Only if no wizard frame is open
		if (wizardManager.getCurrentWizardFrame() == null)
		{
			// Pending configuration is cancelled first so it does not interfere with the restored
			// state.
			cancelConfiguration();

			undoRedoManager.doUndo();
		}
	}


	/**
	 * Does a Redo.
	 * 
	 * @throws Throwable if the Redo fails for some reason
	 */
	public void doRedo() throws Throwable
	{
		//Only if no wizard frame is open
		if (wizardManager.getCurrentWizardFrame() == null)
		{
			cancelConfiguration();

			undoRedoManager.doRedo();
		}
	}

	/**
	 * Sets the temporary designmode of this designer.
	 * <p>
	 * Moves the designable between the design panel and the hidden panel and registers
	 * or removes the reload listeners.
	 *
	 * @param isDesignMode the designmode state
	 */
	public void setTemporaryDesignMode(boolean isDesignMode)
	{
		if (isDesignMode)
		{
			// Entering design mode always selects the first palette group.
			stackPanel.setSelectedIndex(0);

			if (rootContainer != null)
			{
				// The designable is parked in the hidden panel while the design-mode panel takes
				// the center.
				designPanel.remove(rootContainer);
				hiddenDesignablePanel.add(rootContainer, "Center");
			}

			designPanel.add(designModePanel, "Center");

			updateDataControls(null);

			// The data books must be set, which means a wizard manager is present, before entering
			// design mode.
			screenDataBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");
			componentBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");
			propertyBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");
			importBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");
		}
		else
		{
			screenDataBook.eventBeforeReload().removeListener(this);
			componentBook.eventBeforeReload().removeListener(this);
			propertyBook.eventBeforeReload().removeListener(this);
			importBook.eventBeforeReload().removeListener(this);

			designPanel.remove(designModePanel);

			if (rootContainer != null)
			{
				hiddenDesignablePanel.remove(rootContainer);
				designPanel.add(rootContainer, "Center");
			}
		}

		designPanel.getResource().setDesignMode(isDesignMode);
	}

	/**
	 * Adds a root-container to the designer: This is the reference WorkScreen (or standard GUI) which
	 * should be edited.
	 * 
	 * @param table the root-container to add to the designer
	 */
	public void addDesignable(IContainer table)
	{
		if (rootContainer != null)
		{
			// The previous root is detached from whichever panel currently holds it.
			rootContainer.getParent().remove(rootContainer);
		}

		rootContainer = table;

		if (isDesignMode())
		{
			foldPanel.setFirstComponent(rootContainer);
		}
		else
		{
			designPanel.add(rootContainer, "Center");
		}
	}

	/**
	 * Removes the given root-container from the designer.
	 * 
	 * @param pDesignable the root-container to remove from the designer
	 */
	public void removeDesignable(IContainer pDesignable)
	{
		// Only the design panel is searched. rootContainer is cleared regardless.
		designPanel.remove(pDesignable);

		rootContainer = null;
	}

	/**
	 * Creates a {@link RemoteWorkScreen} in the context of an application
	 * and a screenClassName that identifies the remote Class of the Screen.
	 *
	 * @param pApplication the application
	 * @param pScreenClassName the remote ClassName
	 * @param pConnection the connection to be used to load metadata
	 * @param pMetaData optional metadata for proper initialization
	 * @return the createdInstance of the {@link IWorkScreen}
	 * @throws Throwable if opening the work screen fails
	 */
	@Override
	public RemoteWorkScreen loadWorkScreen(IApplication pApplication, String pScreenClassName,
					  					   AbstractConnection pConnection, Map<String, Object> pMetaData) throws Throwable
	{
		int idx;

		// The screen row is found by CLASSNAME. An unknown class fails with
		// ClassNotFoundException.
		idx = screenDataBook.searchNext(new Equals("CLASSNAME", pScreenClassName));
		if (idx < 0)
		{
			throw new ClassNotFoundException("WorkScreen " + pScreenClassName + " not found in Application " + applicationsBook.getValue("NAME") + "!");
		}

		// Set selected row in designer
		screenDataBook.setSelectedRow(idx);

		// The metadata cache is disabled for this connection.
		EmbeddedApplication.setMetaDataCacheOptionEnabled(pConnection, false);

		// A null lock means the screen was locked. The undo history is reset and an initial backup
		// taken only then. If that fails, the lock turns into a message string.
		Object lock = undoRedoManager.lockWorkScreen();
		if (lock == null)
		{
			// Reset the undo history only if the screen could be locked
			try
			{
				undoRedoManager.resetUndoRedo(pScreenClassName);

				undoRedoManager.backup(null);
			}
			catch (Throwable ex)
			{
				debug(ex);

				lock = "the screen contains errors";
			}
		}

		// Set connection and lock to be current while opening edited WorkScreen
		screenDataBook.setValue("CONNECTION", pConnection);
		// The connection and lock are stored in the selected row for the work screen being opened.
		screenDataBook.setValue("LOCK", lock);

		// Save the row without writing it back
		((RemoteDataBook)screenDataBook).setWritebackEnabled(false);
		// With writeback disabled, saveSelectedRow keeps CONNECTION and LOCK in the row without
		// writing them to the server.
		screenDataBook.saveSelectedRow();
		((RemoteDataBook)screenDataBook).setWritebackEnabled(true);

		// Create remoteWorkScreen and return it
		RemoteWorkScreen ws = createWorkScreenInstance();

		// This marks that the next opened screen should be centered.
		centerOnOpen = true;

		return ws;
	}

	/**
	 * Gets the classloader of this designer.
	 * 
	 * @param pApplication the application to edit
	 * @return the application's classloader
	 */
	@Override
	public ClassLoader getWorkScreenClassLoader(IApplication pApplication)
	{
		return wizardManager.getApplicationClassLoader();
	}
}
