/*
 * Wraps a Swing internal frame so the framework's window API drives it on a desktop pane, and
 * turns Swing internal-frame events into framework window events. The constructor builds a root
 * panel with the tool bar area above the content and registers the frame on the desktop.
 * setVisible, setModal and dispose all go through updateBlocker, which moves the frame between the
 * default and modal layers and adds or removes the transparent blocker. The disposed flag, shared
 * with the base window, is set once in frameDisposed and cleared when setVisible reopens a closed
 * frame, so the closed event fires once per open cycle.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.ui.menu.IMenuBar;

/**
 * The Swing implementation of {@link IInternalFrame}, backed by a {@link JInternalFrame} on the desktop of a
 * desktop panel. A modal internal frame lies in the modal layer of the desktop above a panel that blocks the
 * other frames. The menu bar and the tool bars lie above the content, as in a frame.
 */
public class SwingInternalFrame extends AbstractSwingWindow<JInternalFrame> implements IInternalFrame
{
	/** the desktop. */
	private final JDesktopPane desktop;

	/** the panel that blocks the desktop while the frame is modal and visible. */
	private final JPanel blocker = new JPanel(null);

	/** the tool bar area. */
	private final ToolBarArea toolBarArea = new ToolBarArea();

	/** the menu bar. */
	private IMenuBar menuBar;

	/** the icon image. */
	private IImage iconImage;

	/** whether the frame is modal. */
	private boolean modal;

	/**
	 * Creates an internal frame on a desktop.
	 *
	 * @param pDesktop the desktop panel
	 */
	public SwingInternalFrame(IDesktopPanel pDesktop)
	{
		// The flags make the frame resizable, closable, maximizable and iconifiable from the
		// start; the setters below change them later.
		super(new JInternalFrame("", true, true, true, true));

		// Without a desktop the frame is never placed anywhere, and every desktop step below
		// returns early or is skipped.
		desktop = pDesktop == null ? null : (JDesktopPane)pDesktop.getResource();

		// Closing is left to the framework: the closing handler below decides between notifying
		// listeners and disposing.
		resource.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Border layout keeps the tool bar area at the top and lets the content take the rest; a
		// menu bar set later goes above both, outside the content pane.
		JPanel root = new JPanel(new BorderLayout());
		root.add(toolBarArea.getPanel(), BorderLayout.NORTH);
		root.add(contentPanel, BorderLayout.CENTER);

		resource.setContentPane(root);

		// Transparent so the frames under a modal frame stay visible.
		blocker.setOpaque(false);
		// An empty listener still makes Swing deliver mouse events to the blocker, so clicks never
		// reach the frames beneath it.
		blocker.addMouseListener(new MouseAdapter()
		{
		});

		resource.addInternalFrameListener(new InternalFrameAdapter()
		{
			@Override
			public void internalFrameOpened(InternalFrameEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_OPENED);
			}

			@Override
			public void internalFrameClosing(InternalFrameEvent pEvent)
			{
				// With closing listeners they decide whether to close; with none the frame
				// disposes at once.
				if (hasClosingListeners())
				{
					fireWindowEvent(UIWindowEvent.WINDOW_CLOSING);
				}
				else
				{
					dispose();
				}
			}

			@Override
			public void internalFrameClosed(InternalFrameEvent pEvent)
			{
				// Also reached through dispose(); the disposed guard in frameDisposed keeps
				// WINDOW_CLOSED to one per open cycle.
				frameDisposed();
			}

			@Override
			public void internalFrameIconified(InternalFrameEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_ICONIFIED);
			}

			@Override
			public void internalFrameDeiconified(InternalFrameEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_DEICONIFIED);
			}

			@Override
			public void internalFrameActivated(InternalFrameEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_ACTIVATED);
			}

			@Override
			public void internalFrameDeactivated(InternalFrameEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_DEACTIVATED);
			}
		});

		if (desktop != null)
		{
			// Added right away but stays hidden until setVisible(true), since an internal frame
			// starts invisible.
			desktop.add(resource, JLayeredPane.DEFAULT_LAYER);
		}
	}

	/**
	 * Marks the frame disposed, removes the blocker and fires the closed event once.
	 */
	private void frameDisposed()
	{
		// Both dispose() and the internalFrameClosed callback arrive here, but the blocker removal
		// and the closed event happen only once.
		if (!disposed)
		{
			disposed = true;

			updateBlocker(false);

			fireWindowEvent(UIWindowEvent.WINDOW_CLOSED);
		}
	}

	/**
	 * Shows or hides the blocking panel of a modal frame.
	 *
	 * @param pBlock <code>true</code> to block the desktop
	 */
	private void updateBlocker(boolean pBlock)
	{
		if (desktop == null)
		{
			return;
		}

		if (pBlock)
		{
			// Sized to the whole desktop at the moment of blocking.
			blocker.setBounds(0, 0, desktop.getWidth(), desktop.getHeight());

			// Checked so that blocking again does not add the blocker twice.
			if (blocker.getParent() != desktop)
			{
				desktop.add(blocker, JLayeredPane.MODAL_LAYER);
			}

			// The frame joins the blocker's modal layer, and moveToFront puts it above the blocker
			// within that layer.
			desktop.setLayer(resource, JLayeredPane.MODAL_LAYER.intValue());
			desktop.moveToFront(resource);
		}
		else
		{
			if (blocker.getParent() == desktop)
			{
				desktop.remove(blocker);
			}

			// Back to the default layer so other frames can overlap it again.
			desktop.setLayer(resource, JLayeredPane.DEFAULT_LAYER.intValue());
		}

		desktop.repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		// A disposed frame was taken off the desktop; showing it again re-adds it, clears the
		// disposed flag and reopens the Swing frame.
		if (pVisible && desktop != null && resource.getParent() == null)
		{
			desktop.add(resource, JLayeredPane.DEFAULT_LAYER);
			disposed = false;

			try
			{
				resource.setClosed(false);
			}
			catch (PropertyVetoException pve)
			{
				// the frame refused to reopen
			}
		}

		// A frame that never got a size would show as nothing, so it is packed to its preferred
		// size first.
		if (pVisible && (resource.getWidth() <= 0 || resource.getHeight() <= 0))
		{
			resource.pack();
		}

		super.setVisible(pVisible);

		// Applied after the visibility change: a modal frame blocks only while shown, and hiding
		// removes the blocker.
		updateBlocker(pVisible && modal);

		if (pVisible)
		{
			toFront();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosable()
	{
		return resource.isClosable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setClosable(boolean pClosable)
	{
		resource.setClosable(pClosable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isIconifiable()
	{
		return resource.isIconifiable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconifiable(boolean pIconifiable)
	{
		resource.setIconifiable(pIconifiable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMaximizable()
	{
		return resource.isMaximizable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaximizable(boolean pMaximizable)
	{
		resource.setMaximizable(pMaximizable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isModal()
	{
		return modal;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setModal(boolean pModal)
	{
		modal = pModal;

		// Takes effect at once only for a shown, open frame; otherwise setVisible applies the
		// modal state when the frame is shown.
		updateBlocker(pModal && resource.isVisible() && !disposed);
	}

	/**
	 * {@inheritDoc}
	 */
	public void close()
	{
		// Takes the same path as the close button: the closing handler either fires WINDOW_CLOSING
		// or disposes.
		resource.doDefaultCloseAction();

		// Without closing listeners the frame is disposed here as well; the guard in frameDisposed
		// keeps the closed event to one.
		if (!hasClosingListeners())
		{
			dispose();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosed()
	{
		// True once disposed here or once the Swing frame reports itself closed.
		return disposed || resource.isClosed();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return resource.getTitle();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTitle(String pTitle)
	{
		resource.setTitle(pTitle);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getIconImage()
	{
		return iconImage;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconImage(IImage pImage)
	{
		iconImage = pImage;

		Image image = null;

		// Only images held as ImageIcon are shown; any other image resource leaves the frame
		// without an icon.
		if (pImage != null && pImage.getResource() instanceof ImageIcon)
		{
			image = ((ImageIcon)pImage.getResource()).getImage();
		}

		resource.setFrameIcon(image == null ? null : new ImageIcon(image));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getState()
	{
		// Iconified wins: an iconified frame reports ICONIFIED even if it was maximized before.
		if (resource.isIcon())
		{
			return ICONIFIED;
		}

		return resource.isMaximum() ? MAXIMIZED_BOTH : NORMAL;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setState(int pState)
	{
		try
		{
			// Any state other than exactly ICONIFIED restores the frame from its icon.
			resource.setIcon(pState == ICONIFIED);
			// Maximizes only when every bit of MAXIMIZED_BOTH is set in the state.
			resource.setMaximum((pState & MAXIMIZED_BOTH) == MAXIMIZED_BOTH);
		}
		catch (PropertyVetoException pve)
		{
			// the frame refused the state
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isResizable()
	{
		return resource.isResizable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setResizable(boolean pResizable)
	{
		resource.setResizable(pResizable);
	}

	/**
	 * {@inheritDoc}
	 */
	public void pack()
	{
		resource.pack();
	}

	/**
	 * {@inheritDoc}
	 */
	public void centerRelativeTo(IComponent pComponent)
	{
		// Without a component the frame centers on its desktop; with neither there is nothing to
		// center on.
		Component relative = pComponent == null ? desktop : (Component)pComponent.getResource();

		if (relative == null)
		{
			return;
		}

		Dimension size = resource.getSize();

		// Converts the reference component's origin into the coordinates of the frame's parent, so
		// the offset below is in the space setLocation uses.
		java.awt.Point location = javax.swing.SwingUtilities.convertPoint(relative, 0, 0, resource.getParent() != null ? resource.getParent() : relative);

		// Example: an 800x600 reference at origin (0,0) and a 300x200 frame give the location
		// (250,200).
		int x = location.x + (relative.getWidth() - size.width) / 2;
		int y = location.y + (relative.getHeight() - size.height) / 2;

		// Clamped at zero so a frame larger than the reference keeps its top-left corner inside
		// the parent.
		resource.setLocation(Math.max(0, x), Math.max(0, y));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isActive()
	{
		return resource.isSelected();
	}

	/**
	 * {@inheritDoc}
	 */
	public void toFront()
	{
		resource.toFront();

		try
		{
			// Selecting makes the frame the active one, which fires WINDOW_ACTIVATED through the
			// listener above; a vetoed selection leaves it in front but inactive.
			resource.setSelected(true);
		}
		catch (PropertyVetoException pve)
		{
			// the frame refused the selection
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		// Swing's dispose hides and closes the frame, which also runs the internalFrameClosed
		// callback.
		resource.dispose();

		// The parent check skips a frame that an earlier dispose already took off the desktop.
		if (desktop != null && resource.getParent() == desktop)
		{
			desktop.remove(resource);
			desktop.repaint();
		}

		frameDisposed();
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenuBar getMenuBar()
	{
		return menuBar;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMenuBar(IMenuBar pMenuBar)
	{
		menuBar = pMenuBar;
		// The Swing menu bar sits above the content pane, so the tool bar area stays between it
		// and the content.
		resource.setJMenuBar(pMenuBar == null ? null : (JMenuBar)pMenuBar.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar)
	{
		toolBarArea.addToolBar(pToolBar, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar, int pIndex)
	{
		toolBarArea.addToolBar(pToolBar, pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int pIndex)
	{
		toolBarArea.removeToolBar(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(IToolBar pToolBar)
	{
		toolBarArea.removeToolBar(pToolBar);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAllToolBars()
	{
		toolBarArea.removeAllToolBars();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getToolBarCount()
	{
		return toolBarArea.getToolBarCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBar getToolBar(int pIndex)
	{
		return toolBarArea.getToolBar(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOfToolBar(IToolBar pToolBar)
	{
		return toolBarArea.indexOfToolBar(pToolBar);
	}
}
