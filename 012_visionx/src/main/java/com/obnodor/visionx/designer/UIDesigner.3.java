package com.obnodor.visionx.designer;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.container.IGroupPanel;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;

/**
 * The <code>UIDesigner</code> is the main panel of the designer. It handles the design events
 * and updates the designer.
 */
public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener,
		IDesignPanelListener {
	/** the names of all label attributes. */
	private static final String[] labelAttributeNames = new String[] { "name", "title", "class",
			"generator", "text", "label", "" };

	/** the names of the single element keys. */
	private static final String[] elementKeys = new String[] { "element" };

	/** the dark gray color. */
	private static final UIColor darkGrayColor = UIColor.darkGray;

	/** a fully transparent color. */
	private static final UIColor transparentColor = new UIColor(0, true);

	/** the panel used to design the user-interface. */
	UIDesignPanel designPanel = new UIDesignPanel();

	/** the border layout. */
	private UIBorderLayout borderLayout = new UIBorderLayout();

	/** the stack panel. */
	private StackPanel stackPanel = new StackPanel();

	/** the clipboard. */
	private UIPanel clipboardPanel = new UIPanel();

	/** the wizard manager. */
	WizardManager wizardManager = null;

	/** handles all undo/redo operations. */
	private UndoRedoManager undoRedoManager = new UndoRedoManager();

	/** the data-book of the selected work-screen. */
	private IDataBook screenDataBook = null;

	/** the data-book of the work-screen's components. */
	private IDataBook componentBook = null;

	/** the index where the stack panel was before showing the clipboard. */
	private int savedStackIndex;

	/** Flag that suppresses moving components to the clipboard and removing empty tabs. */
	private boolean bindingDisabled = false;

	/** Flag to disable undo backups. */
	private boolean skipBackup = false;

	/** The original components of the clipboard entries. */
	private Map<IComponent, IComponent> componentOriginals = new IdentityHashMap<IComponent, IComponent>();

	/** Snapshots that can be used to restore deleted server objects. */
	private Map<IComponent, List<List<Object[]>>> componentSnapshots = new WeakHashMap<IComponent, List<List<Object[]>>>();

	/** The transparent component stored when a drag is cancelled. */
	private IComponent replacedComponent = null;

	/** The old component stored when a drag is cancelled. */
	private IComponent lastSelectedComponent = null;

	/**
	 * Remembers the divider positions of all split panels and resets them.
	 *
	 * @param container
	 *            the container to search recursively
	 * @param dividerDatas
	 *            the map to put the divider positions into
	 */
	private void saveAndResetDividers(IContainer container,
			HashMap<ISplitPanel, Integer> dividerDatas) {
		if (container instanceof ISplitPanel) {
			dividerDatas.put((ISplitPanel) container,
					((ISplitPanel) container).getDividerPosition());
			((ISplitPanel) container).setDividerPosition(-1);
		}

		for (int i = 0, size = container.getComponentCount(); i < size; i++) {
			IComponent component = container.getComponent(i);

			if (component instanceof IContainer) {
				saveAndResetDividers((IContainer) component, dividerDatas);
			}
		}
	}

	/**
	 * Updates the model after a component was dragged and stores an undo entry.
	 *
	 * @param component
	 *            the dragged Component
	 * @return <code>null</code> for most cases or the Component-Screenshot if the component should
	 *         be stored in the clipboard.
	 */
	@Override
	public IComponent endDraggingComponent(IComponent component) {
		UILauncher launcher = getWizardManager().getVisionX().getLauncher();

		// Only a call that switched the cursor to WAIT resets it in the finally block, so a wait
		// cursor set by an outer caller stays in place.
		boolean cursorChanged = launcher.getCursor().getType() != UICursor.WAIT_CURSOR;
		launcher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));

		try {
			if (replacedComponent != null) {
				error("Replace component is not null!\nEnd dragging component: ", component,
						"\nReplaced Component: ", lastSelectedComponent);
			} else {
				lastSelectedComponent = null;
			}

			// A locked screen ignores the drop; the finally block still restores the cursor.
			if (screenDataBook.getValue("LOCK") != null) {
				// locked -> ignore
				return null;
			}

			SimpleJavaSource workScreenScrset = getWorkScreenInstances();

			if (component instanceof UIInternalFrame) {
				Object workscreen = workScreenScrset.getFieldValue("this");

				if (workscreen instanceof DataSourceWorkScreen) {
					// a screen with its default name gets the simple class name
					DataSourceWorkScreen current = (DataSourceWorkScreen) workscreen;

					// Only a screen still carrying its default name is renamed. For CLASSNAME
					// "a.b.OrderScreen" the new name is "OrderScreen"; with no dot, lastIndexOf
					// gives -1 and the whole class name is used.
					if (current.getDefaultName().equals(current.getName())) {
						String className = screenDataBook.getValueAsString("CLASSNAME");
						// The rename happens while the screen is detached, and addNotify attaches
						// it again under the new name.
						current.removeNotify();
						current.overrideName(className.substring(className.lastIndexOf('.') + 1));
						current.addNotify();
					}
				}

				return null;
			} else if (component instanceof IWorkScreen) {
				// This exception is caught below and handed to undoRedoManager.restore.
				throw new IllegalArgumentException(
						"Workscreen class itself cannot be changed!");
			}

			IContainer oldParent = component.getParent();
			UIPanel dataWrapper = null;
			Object oldConstraints;

			// A non-null finder means the dragged component was found in the model; this call also
			// selects it.
			TreePathFinder oldParentFinder = doSynchronizeModelSelection(
					component, false);
			boolean addedToModel = oldParentFinder != null;

			// a component removed from the model goes to the clipboard
			if (addedToModel && oldParent == null && !bindingDisabled) {
				oldParent = clipboardPanel; // internally used parent
			}

			if (oldParent == clipboardPanel) {
				// create clipboard entry with image
				IDimension currentSize = component.getSize();

				// The original is taken out of the clipboard; a screenshot wrapper takes its place
				// at index 0, so the newest entry comes first.
				clipboardPanel.remove(component);
				HashMap<ISplitPanel, Integer> dividerDatas = new HashMap<ISplitPanel, Integer>();
				IDimension dimens = getPreferredSize(component);

				if (component instanceof IContainer) {
					// Dividers go to their default position for the capture and are put back after
					// it.
					saveAndResetDividers((IContainer) component, dividerDatas);

					// Containers are sized to at least 105x70, the capture size. Other components
					// only get a minimum of 10 when a dimension is 0, so the capture is never
					// empty.
					dimens.setWidth(Math.max(105, dimens.getWidth()));
					dimens.setHeight(Math.max(70, dimens.getHeight()));
				} else if (dimens.getWidth() == 0 || dimens.getHeight() == 0) {
					dimens.setWidth(Math.max(10, dimens.getWidth()));
					dimens.setHeight(Math.max(10, dimens.getHeight()));
				}

				component.setSize(dimens);

				// Null colours are set only for the capture and are reset to null afterwards.
				// Explicit colours are left untouched.
				boolean imageBck = component.getBackground() == null;
				boolean imageFrg = component.getForeground() == null;

				if (imageBck) {
					component.setBackground(transparentColor);
				}
				if (imageFrg) {
					component.setForeground(UIColor.black);
				}

				UIBorderLayout borderLayoutClipboard = new UIBorderLayout();

				borderLayoutClipboard.setMargins(4, 4, 4, 4);

				UIPanel panelClipboard = new UIPanel(borderLayoutClipboard);

				panelClipboard.setBackground(null);
				panelClipboard.add(new UIIcon(component.capture(105, 70)), UIBorderLayout.CENTER);

				if (imageBck) {
					component.setBackground(null);
				}
				if (imageFrg) {
					component.setForeground(null);
				}

				component.setSize(currentSize);

				for (Map.Entry<ISplitPanel, Integer> externalDivider : dividerDatas.entrySet()) {
					externalDivider.getKey().setDividerPosition(externalDivider.getValue());
				}

				dataWrapper = panelClipboard;

				clipboardPanel.add(dataWrapper, 0);
				((Container) clipboardPanel.getResource()).validate();
				// The identity map links the screenshot wrapper to the real component it stands
				// for.
				componentOriginals.put(dataWrapper, component);

				if (addedToModel) {
					// Only components taken from the model have server objects to restore later.
					backupServerObjects(component);
				}
			}

			String dblayoutname = null;

			if (addedToModel) {
				// Read while the dragged component is still selected; later selection calls move
				// to other components. This is the field name of the old parent container.
				dblayoutname = componentBook.getValueAsString("PARENT_NAME");
			}

			// When the old parent, or its parent, is in the model, that node is selected first and
			// the component's data books are rebound.
			if (containsTreePath(oldParent)
					|| (oldParent != null && containsTreePath(oldParent.getParent()))) {
				if (containsTreePath(oldParent)) {
					doSynchronizeModelSelection(oldParent, true);
				} else {
					doSynchronizeModelSelection(oldParent.getParent(), true);
				}

				rebindDataBooks(component);
			}

			// Insert into new parent
			TreePathFinder currentFinder = doSynchronizeModelSelection(oldParent,
					true);

			IContainer newParent = oldParent;
			IComponent newComponent = component;
			IComponent movedComponent = null;

			// A parent that is not in the model, with a grandparent that is not either, is treated
			// as the dropped component. The original roles are restored further down.
			if (newParent != null && currentFinder == null && !containsTreePath(newParent.getParent())) {
				// the parent is not in the model: handle the parent as the dropped component
				movedComponent = newComponent;
				newComponent = newParent;
				newParent = newParent.getParent();
				currentFinder = doSynchronizeModelSelection(newParent,
						true);
			}

			if (newParent != null && newParent.getParent() instanceof ITabsetPanel) {
				ITabsetPanel tabParent = (ITabsetPanel) newParent.getParent();

				if (currentFinder == null) {
					// A new panel was added and could now be added to a tab
					currentFinder = doSynchronizeModelSelection(tabParent, true);

					if (currentFinder != null) {
						int pos = tabParent.indexOf(newParent);

						// Set new title (workscreen with tab)
						String tabName = null;

						if (addedToModel) {
							// An old container that was a tab page and is now empty hands its tab
							// title on to the new tab.
							IContainer parent = (IContainer) workScreenScrset.getFieldValue(dblayoutname);

							if (parent.getParent() instanceof ITabsetPanel
									&& parent.getComponentCount() == 0) {
								tabName = ((ITabsetPanel) parent.getParent()).getTextAt(parent.getParent().indexOf(parent));
							}
						}

						if (tabName == null) {
							if (newComponent instanceof IGroupPanel) {
								tabName = ((IGroupPanel) newComponent).getText();
							} else if (newComponent instanceof ITableControl) {
								tabName = translate("Overview "
										+ getDisplayLabelForObject(newComponent));
							} else {
								// pos is zero-based, so the first tab gets "Tab 1".
								tabName = translate("Tab " + (pos + 1));
							}
						}

						tabParent.setTextAt(pos, tabName);

						// The component is taken out so that the new panel is inserted into the
						// model alone. It is then added back with its old constraints and inserted
						// on its own later.
						oldConstraints = newParent.getLayout().getConstraints(newComponent);
						newParent.remove(newComponent);

						insertComponent(currentFinder, newParent);

						newParent.add(newComponent, oldConstraints);

						currentFinder = doSynchronizeModelSelection(newParent, true);
					}
				} else if (newParent.getComponentCount() == 1) {
					// Panel was empty and is now filled -> tab gets default name
					int pos = tabParent.indexOf(newParent);
					String tabName = tabParent.getTextAt(pos);

					// Both the plain and the translated placeholder count as an unnamed tab. Any
					// other title is written back unchanged.
					if ("- New Tab -".equals(tabName) || translate("- New Tab -").equals(tabName)) {
						tabName = null;

						if (addedToModel) {
							IContainer parent = (IContainer) workScreenScrset.getFieldValue(dblayoutname);

							if (parent.getParent() instanceof ITabsetPanel
									&& parent.getComponentCount() == 0) {
								tabName = ((ITabsetPanel) parent.getParent()).getTextAt(parent.getParent().indexOf(parent));
							}
						}

						if (tabName == null) {
							// Set new title (no tab title binding)
							if (newComponent instanceof IGroupPanel) {
								tabName = ((IGroupPanel) newComponent).getText();
							} else if (newComponent instanceof ITableControl) {
								tabName = translate("Overview "
										+ getDisplayLabelForObject(newComponent));
							} else {
								tabName = translate("Tab " + (pos + 1));
							}
						}
					}

					tabParent.setTextAt(pos, tabName);

					refreshComponent(doSynchronizeModelSelection(newParent, false).getParent(), newParent);

					currentFinder = doSynchronizeModelSelection(newParent, true);
				}
			} else if (currentFinder == null && newParent != null
					&& newParent.getParent() instanceof ISplitPanel) {

				// Same as the tabset case: a new panel inside a split panel is registered without
				// its child.
				currentFinder = doSynchronizeModelSelection((ISplitPanel) newParent.getParent(),
						true);

				if (currentFinder != null) {
					// Add the sub panel to the model without its active component
					oldConstraints = newParent.getLayout().getConstraints(newComponent);
					newParent.remove(newComponent);

					insertComponent(currentFinder, newParent);

					newParent.add(newComponent, oldConstraints);

					currentFinder = doSynchronizeModelSelection(newParent, true);
				}
			}

			// Restore the dropped component and its parent
			if (movedComponent != null) {
				newParent = (IContainer) newComponent;
				newComponent = movedComponent;

				currentFinder = doSynchronizeModelSelection(newParent, true);
			}

			// Last try: the parent's parent in the model takes the new panel.
			if (newParent != null && currentFinder == null) {
				currentFinder = doSynchronizeModelSelection(newParent.getParent(), true);

				if (currentFinder != null) {
					// Add the sub panel to the model without its active component
					oldConstraints = newParent.getLayout().getConstraints(newComponent);
					newParent.remove(newComponent);

					insertComponent(currentFinder, newParent);
					newParent.add(newComponent, oldConstraints);

					currentFinder = doSynchronizeModelSelection(newParent, true);
				}
			}

			if (currentFinder != null) {
				if (addedToModel) {
					// Component was moved within the model
					refreshComponent(currentFinder, newComponent);

					if (addedToModel) {
						IContainer oldContainer = (IContainer) workScreenScrset.getFieldValue(dblayoutname);

						applyDesignDefaults(oldContainer);

						if (oldContainer.getParent() instanceof ITabsetPanel
								&& oldContainer.getComponentCount() == 0) {
							// The only tab of a tabset is refreshed instead of removed, so the
							// tabset keeps at least one tab.
							if (oldContainer.getParent().getComponentCount() == 1) {
								// last tab got empty
								refreshComponent(
										doSynchronizeModelSelection(oldContainer, false).getParent(),
										oldContainer);
							} else {
								// select the empty tab panel first, then remove it
								doSynchronizeModelSelection(oldContainer, false);
								oldContainer.getParent().remove(oldContainer);
								unregisterObject(oldContainer);

								// Tab reference is not valid anymore
								oldParentFinder = null;
							}
						}
					}
				} else {

					// AdvancedFormLayout manages label texts itself. Elsewhere a label takes the
					// column label of the editor right after it.
					if (newComponent instanceof UILabel
							&& !(newParent.getLayout() instanceof AdvancedFormLayout)) {
						// a label takes the column label of the editor that follows it
						int i = newParent.indexOf(newComponent);
						if (i + 1 < newParent.getComponentCount()) {
							IComponent otherComp = newParent.getComponent(i + 1);
							if (otherComp instanceof FilterEditor) {
								FilterEditor searchfield = (FilterEditor) otherComp;
								try {
									((UILabel) newComponent).setText(searchfield.getDataRow().getRowDefinition().getColumnDefinition(searchfield.getColumnName()).getLabel());
								} catch (Exception e) {
									((UILabel) newComponent).setText(translate("Search"));
								}
							} else
							if (otherComp instanceof UIEditor) {
								UIEditor editor = (UIEditor) otherComp;
								try {
									((UILabel) newComponent).setText(editor.getDataRow().getRowDefinition().getColumnDefinition(editor.getColumnName()).getLabel());
								} catch (Exception e) {
									// label text stays unchanged
								}
							}
						}
					}

					// New component was added to the workscreen
					insertComponent(currentFinder, newComponent);

					doUpdateDataControls();
				}
			} else if (addedToModel) {
				// Component was removed
				unregisterObject(newComponent);

				if (addedToModel) {
					IContainer oldContainer = (IContainer) workScreenScrset.getFieldValue(dblayoutname);
					applyDesignDefaults(oldContainer);

					if (oldContainer != null && oldContainer.getParent() instanceof ITabsetPanel
							&& oldContainer.getComponentCount() == 0) {

						if (oldContainer.getParent().getComponentCount() == 1) {
							// last tab got empty
							refreshComponent(
									doSynchronizeModelSelection(oldContainer, false).getParent(),
									oldContainer);
						} else if (!bindingDisabled) {
							// select the empty tab panel first, then remove it
							doSynchronizeModelSelection(oldContainer, false);
							oldContainer.getParent().remove(oldContainer);
							unregisterObject(oldContainer);

							// Tab reference is not valid anymore
							oldParentFinder = null;
						}
					}
				}

				doUpdateDataControls();
			} else {
				doUpdateDataControls();
			}

			if (oldParentFinder != null) {
				// A component marked "ignorerecreate" skips the correction of its old parent.
				if (!(newComponent instanceof UIComponent)
						|| ((UIComponent) newComponent).getObject("ignorerecreate") == null) {
					// correct the other components of the old parent
					TreePathFinder pathFinder = oldParentFinder.getParent();

					IContainer panel = (IContainer) workScreenScrset.getFieldValue(dblayoutname);

					// When the old parent is also the destination, the loop below does the
					// correction.
					if (panel != newParent) {
						pathFinder.getChild(null).selectTreePath();

						debug( "---- Old Parent: Correct constraints of other components");
						long startUp = System.currentTimeMillis();

						for (int i = 0; i < panel.getComponentCount(); i++) {
							// Only the first child gets the flag true.
							updateComponent(pathFinder, panel.getComponent(i), i == 0);
						}

						debug( "---- Correction time ",
									   System.currentTimeMillis() - startUp);
					}
				}
			}

			if (currentFinder != null) {
				currentFinder.getChild(null).selectTreePath();

				debug( "---- Destination Parent: Correct constraints of other components");
				long startUp = System.currentTimeMillis();

				for (int i = 0; i < newParent.getComponentCount(); i++) {
					IComponent child = newParent.getComponent(i);
					// The dropped component itself was already inserted or refreshed above.
					if (child != newComponent) {
						updateComponent(currentFinder, child, i == 0);
					}
				}

				debug( "---- Correction time ",
							   System.currentTimeMillis() - startUp);
			}

			// Setting the current sort again reloads the book. The listener is detached so this
			// reload does not trigger doReloadAllWorkScreens.
			componentBook.eventBeforeReload().removeListener(this);
			componentBook.setSort(componentBook.getSort());
			componentBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");

			doSynchronizeModelSelection(newComponent, false);

			// Restore stack index if clipboard content was dragged
			if (addedToModel && savedStackIndex >= 0) {
				// The stack returns to its saved index only while the clipboard is still the page
				// shown.
				if (stackPanel.getSelectedIndex() == stackPanel.indexOf(clipboardPanel)) {
					stackPanel.setSelectedIndex(savedStackIndex);
				}
			}

			// store a backup for undo
			if (!skipBackup) {
				undoRedoManager.backup(newComponent);
			}

			// The caller stores this screenshot as the clipboard entry; in every other case null
			// is returned.
			if (dataWrapper != null) {
				// add a screenshot as clipboard content
				return dataWrapper;
			}
		} catch (Throwable th) {
			// Any failure, including the rejected workscreen drag, goes to
			// undoRedoManager.restore, and the method returns null.
			undoRedoManager.restore(th);
		} finally {
			if (cursorChanged) {
				launcher.setCursor(null);
			}
		}

		return null;
	}

	/**
	 * Will be called when dragging a component is cancelled.
	 *
	 * @param oldComp
	 *            the older Component
	 * @param transparentComp
	 *            the transparent Component of the drag image
	 */
	@Override
	public void cancelDraggingComponent(IComponent oldComp, IComponent transparentComp) {
		IContainer parent = transparentComp.getParent();

		// The transparent drag image now stands for the original in the clipboard.
		if (parent == clipboardPanel) {
			// clipboard content was dragged
			componentOriginals.put(transparentComp, oldComp);
		} else if (lastSelectedComponent != null) {
			// The previous placeholder is removed. "ignorerecreate" is set on the parent only for
			// the duration of that removal.
			if (lastSelectedComponent != oldComp) {
				((UIComponent) parent).putObject("ignorerecreate", Boolean.TRUE);
				lastSelectedComponent.getParent().remove(lastSelectedComponent);
				((UIComponent) parent).putObject("ignorerecreate", null);
			}

			lastSelectedComponent = oldComp;
			// endDraggingComponent reports an error while this field is non-null.
			replacedComponent = transparentComp;

			if (parent.getLayout() != null) {
				if (parent.getLayout() instanceof AdvancedFormLayout) {
					// The placeholder gets the same form label as the component it replaces.
					String label = ((AdvancedFormLayout) parent.getLayout()).getLabelText(lastSelectedComponent);

					if (label != null) {
						((AdvancedFormLayout) parent.getLayout()).setLabelText(replacedComponent, label);
					}
				}
			}
		}

		// Restore stack index if a model component was dragged
		if (containsTreePath(oldComp) && savedStackIndex >= 0) {
			if (stackPanel.getSelectedIndex() == stackPanel.indexOf(clipboardPanel)) {
				stackPanel.setSelectedIndex(savedStackIndex);
			}
		}

		designPanel.checkToFront();
	}

	/**
	 * Registers the listeners at the application.
	 */
	@Override
	public void addNotify() {
		// getParent() must be non-null here. The name is set before super.addNotify runs.
		designPanel.setName(getParent().getName());

		super.addNotify();

		// Listeners are bound by method name, so renaming these methods breaks the binding
		// silently. removeNotify detaches the same six events.
		if (wizardManager.getApplication() instanceof ProjX) {
			((ProjX) wizardManager.getApplication()).eventBeforeCloseWorkScreen()
					.addListener(this, "doUnlockAndFinishConfiguration");
			((ProjX) wizardManager.getApplication()).eventBeforeOpenWorkScreen().addListener(this,
					"showDataTabset");
			((ProjX) wizardManager.getApplication()).eventAfterOpenWorkScreen().addListener(this,
					"doSetTitleAndCheckToFront");
			((ProjX) wizardManager.getApplication()).eventAfterCloseWorkScreen().addListener(this,
					"doCheckToFront");
			((ProjX) wizardManager.getApplication()).eventAfterConfigureMenu().addListener(this,
					"doConfigureMenu");
			((ProjX) wizardManager.getApplication()).eventBeforeSave().addListener(this,
					"finishConfiguration");
		}
	}

	/**
	 * Removes the listeners from the application.
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();

		if (wizardManager.getApplication() instanceof ProjX) {
			((ProjX) wizardManager.getApplication()).eventBeforeCloseWorkScreen().removeListener(
					this);
			((ProjX) wizardManager.getApplication()).eventBeforeOpenWorkScreen().removeListener(
					this);
			((ProjX) wizardManager.getApplication()).eventAfterOpenWorkScreen().removeListener(
					this);
			((ProjX) wizardManager.getApplication()).eventAfterCloseWorkScreen().removeListener(
					this);
			((ProjX) wizardManager.getApplication()).eventAfterConfigureMenu().removeListener(this);
			((ProjX) wizardManager.getApplication()).eventBeforeSave().removeListener(this);
		}
	}

	/**
	 * Puts the data book and its root and master data books into a list.
	 *
	 * @param data
	 *            the main data book to use
	 * @param dataBooks
	 *            the list to put the data books into
	 */
	private void collectDataBooks(IDataBook data, ArrayUtil<IDataBook> dataBooks) {
		if (data != null) {
			// Root and master books are added before the book itself, so masters precede their
			// details. A book that references itself does not recurse.
			if (data.getRootReference() != null
					&& data.getRootReference().getReferencedDataBook() != data) {
				collectDataBooks(data.getRootReference().getReferencedDataBook(), dataBooks);
			}

			if (data.getMasterReference() != null
					&& data.getMasterReference().getReferencedDataBook() != data) {
				collectDataBooks(data.getMasterReference().getReferencedDataBook(), dataBooks);
			}

			// Reference check: a book shared by several controls appears only once.
			if (!dataBooks.containsReference(data)) {
				dataBooks.add(data);
			}
		}
	}

	/**
	 * Collects all data-books from the given component and its children.
	 *
	 * @param component
	 *            component to collect the data books for
	 * @param dataBooks
	 *            the list to put the data books into
	 */
	private void collectComponentDataBooks(IComponent component, ArrayUtil<IDataBook> dataBooks) {
		if (component instanceof ITableControl) {
			collectDataBooks(((ITableControl) component).getDataBook(), dataBooks);
		} else if (component instanceof IEditorControl) {
			// Editors only count when their data row is a data book.
			if (((IEditorControl) component).getDataRow() instanceof IDataBook) {
				collectDataBooks((IDataBook) ((IEditorControl) component).getDataRow(), dataBooks);
			}
		} else if (component instanceof ITreeControl) {
			IDataBook[] books = ((ITreeControl) component).getDataBooks();

			if (books != null) {
				for (IDataBook book : books) {
					collectDataBooks(book, dataBooks);
				}
			}
		}

		// Children are visited for every container, whether or not it is a control itself.
		if (component instanceof IContainer) {
			for (int i = 0, size = ((IContainer) component).getComponentCount(); i < size; i++) {
				IComponent child = ((IContainer) component).getComponent(i);

				collectComponentDataBooks(child, dataBooks);
			}
		}
	}

	/**
	 * Backs up the server objects and their properties for all data books used by the given
	 * component.
	 *
	 * @param component
	 *            the component being dragged
	 */
	private void backupServerObjects(IComponent component) {
		ArrayUtil<IDataBook> dataBooks = new ArrayUtil<IDataBook>();

		collectComponentDataBooks(component, dataBooks);

		if (dataBooks.size() > 0) {
			IDataBook objects = wizardManager.getDataBook("serverObjects");
			IDataBook properties = wizardManager.getDataBook("serverObjectProperties");

			List<List<Object[]>> snapshots = new ArrayList<List<Object[]>>();

			for (int i = 0, size = dataBooks.size(); i < size; i++) {
				IDataBook data = dataBooks.get(i);

				try {
					// Synchronizing selects the book's server object; when no row is selected, the
					// book is skipped.
					doSynchronizeServerModel(data);

					// snapshot of the selected server object and its properties
					if (objects.getSelectedRow() >= 0) {
						List<Object[]> snapshot = new ArrayList<Object[]>();

						// Entry 0 holds the object columns and each following entry holds one
						// property. An object with 2 properties gives 3 arrays.
						snapshot.add(objects.getValues(new String[] { "NAME", "TYPE", "DESCRIPTION", "INITIALIZER" }));

						// fetchAll makes sure getRowCount covers every property row.
						properties.fetchAll();

						for (int j = 0, rowCount = properties.getRowCount(); j < rowCount; j++) {
							snapshot.add(properties.getDataRow(j).getValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1", "PROPERTY_VALUE2" }));
						}

						snapshots.add(snapshot);
					}
				} catch (ModelException me) {
					// data book is skipped
				}
			}

			// The weak map drops the snapshot once the component is no longer referenced. An empty
			// list is stored too.
			componentSnapshots.put(component, snapshots);
		}
	}

	/**
	 * Recreates the backed up server objects of the given component that no longer exist and
	 * reopens the connection of the work-screen.
	 *
	 * @param component
	 *            the component that was readded on canvas
	 * @throws ModelException
	 *             if the server objects could not be synchronized or saved
	 */
	private void restoreServerObjects(IComponent component) throws ModelException {
		// Removing the entry means a snapshot is restored at most once.
		List<List<Object[]>> snapshots = componentSnapshots.remove(component);

		if (snapshots != null) {
			IDataBook objects = wizardManager.getDataBook("serverObjects");
			IDataBook properties = wizardManager.getDataBook("serverObjectProperties");

			doSynchronizeServer();

			boolean foundNew = false;

			for (int i = 0; i < snapshots.size(); i++) {
				List<Object[]> snapshot = snapshots.get(i);
				Object[] snapshotValues = snapshot.get(0);

				// Only objects whose NAME is no longer found are recreated; existing ones stay as
				// they are.
				if (objects.searchNext(new Equals("NAME", snapshotValues[0])) < 0) {
					objects.insert(false);
					objects.setValues(new String[] { "NAME", "TYPE", "DESCRIPTION", "INITIALIZER" }, snapshotValues);
					objects.saveSelectedRow();

					// Index 0 held the object values, so properties start at 1.
					for (int j = 1; j < snapshot.size(); j++) {
						properties.insert(false);
						properties.setValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1", "PROPERTY_VALUE2" }, snapshot.get(j));
						properties.saveSelectedRow();
					}

					foundNew = true;
				}
			}

			// The connection is reopened only when something was recreated. A failure there is
			// logged, not thrown.
			if (foundNew) {
				RemoteWorkScreen workscreen = (RemoteWorkScreen) getWorkScreenInstances().getFieldValue("this");

				try {
					workscreen.getConnection().reopen();
				} catch (Throwable th) {
					error(th);
				}
			}
		}
	}
}
