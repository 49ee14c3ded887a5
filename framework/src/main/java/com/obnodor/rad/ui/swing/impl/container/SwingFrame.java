/*
 * Builds a JFrame whose content pane stacks a tool bar area above the shared content panel and
 * relays its Swing window events to the framework handlers. The frame does nothing on close by
 * itself. Closing therefore reaches the closing listeners, which must dispose the frame
 * themselves, or disposes it directly when there are none. Disposal goes through windowDisposed,
 * which fires the closed event once, and showing the frame again clears the disposed flag.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.ui.menu.IMenuBar;

/**
 * The Swing implementation of {@link IFrame}, backed by a {@link JFrame}: menu bar, tool bar area and a content
 * panel. Closing the frame disposes it unless closing listeners are registered, which decide themselves.
 */
public class SwingFrame extends AbstractSwingWindow<JFrame> implements IFrame
{
	/** the tool bar area. */
	private final ToolBarArea toolBarArea = new ToolBarArea();

	/** the menu bar. */
	private IMenuBar menuBar;

	/** the icon image. */
	private IImage iconImage;

	/**
	 * Creates a frame.
	 */
	public SwingFrame()
	{
		this(new JFrame());
	}

	/**
	 * Creates a frame for a Swing frame.
	 *
	 * @param pFrame the Swing frame
	 */
	protected SwingFrame(JFrame pFrame)
	{
		super(pFrame);

		// Swing must not hide or dispose the frame on its own; windowClosing below decides.
		pFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JPanel root = new JPanel(new BorderLayout());
		root.add(toolBarArea.getPanel(), BorderLayout.NORTH);
		root.add(contentPanel, BorderLayout.CENTER);

		pFrame.setContentPane(root);

		pFrame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_OPENED);
			}

			@Override
			public void windowClosing(WindowEvent pEvent)
			{
				// With a closing listener the frame stays open until a listener calls dispose;
				// without one it closes at once.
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
			public void windowClosed(WindowEvent pEvent)
			{
				// Swing reports windowClosed after a dispose, which can follow an explicit
				// dispose() here; windowDisposed ignores the second call.
				windowDisposed();
			}

			@Override
			public void windowIconified(WindowEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_ICONIFIED);
			}

			@Override
			public void windowDeiconified(WindowEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_DEICONIFIED);
			}

			@Override
			public void windowActivated(WindowEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_ACTIVATED);
			}

			@Override
			public void windowDeactivated(WindowEvent pEvent)
			{
				fireWindowEvent(UIWindowEvent.WINDOW_DEACTIVATED);
			}
		});
	}

	/**
	 * Marks the frame disposed and fires the closed event once.
	 */
	protected void windowDisposed()
	{
		// The flag guards against the two paths into this method, the explicit dispose and the
		// Swing closed event, so listeners hear WINDOW_CLOSED once per showing.
		if (!disposed)
		{
			disposed = true;
			fireWindowEvent(UIWindowEvent.WINDOW_CLOSED);
		}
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
		resource.setJMenuBar(pMenuBar == null ? null : (JMenuBar)pMenuBar.getResource());
		// The root pane holds the menu bar, so it is revalidated to lay out the content again for
		// the new bar height.
		resource.getRootPane().revalidate();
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

		// Only an ImageIcon resource gives an icon image; any other resource, or null, clears the
		// frame's icon image while getIconImage still returns the given IImage.
		if (pImage != null && pImage.getResource() instanceof ImageIcon)
		{
			image = ((ImageIcon)pImage.getResource()).getImage();
		}

		resource.setIconImage(image);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getState()
	{
		int state = resource.getExtendedState();

		// An iconified frame reports ICONIFIED even when it is also maximized; otherwise only the
		// bits of MAXIMIZED_BOTH survive, so other extended-state bits are dropped.
		if ((state & Frame.ICONIFIED) != 0)
		{
			return ICONIFIED;
		}

		return state & MAXIMIZED_BOTH;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setState(int pState)
	{
		// The value is passed to Swing unchanged, so it must be a valid extended state.
		resource.setExtendedState(pState);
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
		// A null component centers the frame on the screen, as setLocationRelativeTo does for
		// null.
		resource.setLocationRelativeTo(pComponent == null ? null : (Component)pComponent.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isActive()
	{
		return resource.isActive();
	}

	/**
	 * {@inheritDoc}
	 */
	public void toFront()
	{
		resource.toFront();
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		resource.dispose();

		// Called directly so the closed event fires even when Swing sends no windowClosed, e.g.
		// for a frame that was never shown.
		windowDisposed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		if (pVisible)
		{
			// Clearing the flag on show lets a reopened frame fire its closed event again.
			disposed = false;
		}

		super.setVisible(pVisible);
	}
}
