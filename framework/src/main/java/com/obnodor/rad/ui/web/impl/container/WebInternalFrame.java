/*
 * Adds a closed flag and closable, iconifiable, maximizable and modal settings to a frame. The
 * settings are component properties: closable, iconifiable and maximizable default to true, and
 * modal defaults to false.
 */
package com.obnodor.rad.ui.web.impl.container;

import jvx.rad.ui.container.IInternalFrame;

/**
 * An internal frame of the web UI: a window on a desktop panel, with a menu bar and tool bars as a frame.
 */
public class WebInternalFrame extends WebFrame implements IInternalFrame
{
	/** whether the frame was closed. */
	private boolean closed;
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public void close()
	{
		// Repeated calls do nothing; the first one marks the frame closed and disposes it.
		if (!closed)
		{
			closed = true;
			
			dispose();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isClosable()
	{
		return getBoolean("closable", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setClosable(boolean pClosable)
	{
		setProperty("closable", pClosable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isIconifiable()
	{
		return getBoolean("iconifiable", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setIconifiable(boolean pIconifiable)
	{
		setProperty("iconifiable", pIconifiable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isMaximizable()
	{
		return getBoolean("maximizable", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMaximizable(boolean pMaximizable)
	{
		setProperty("maximizable", pMaximizable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isModal()
	{
		return getBoolean("modal", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setModal(boolean pModal)
	{
		// Modal is only stored; nothing here blocks other frames.
		setProperty("modal", pModal);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isClosed()
	{
		// A frame disposed without close also counts as closed, because the closed field is set
		// only by close.
		return closed || isDisposed();
	}
	
}	// WebInternalFrame
