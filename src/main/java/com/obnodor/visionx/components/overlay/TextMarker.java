package com.obnodor.visionx.components.overlay;

import com.obnodor.visionx.components.overlay.paint.RoundPatch;

import jvx.rad.util.IRunnable;

/**
 * A marker implementation representing a rounded patch.
 */
public class TextMarker extends RoundPatch implements IMarker
{

	/** The click handler. */
	private IRunnable clickHandler;
	
	/** The desired width. */
	private int width = -1;
	/** The desired height. */
	private int height = -1;
	
	/** The x position. */
	private int x = 0;
	/** The y position. */
	private int y = 0;
	
	/** The offset in x-direction. */
	private int offsetX = 0;
	/** The offset in y-direction. */
	private int offsetY = 0;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param newText the text
	 */
	public TextMarker(final String newText)
	{
		// Width and height start at -1; x, y and the offsets start at 0.
		super(newText);
	}
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param newText the text
	 * @param horizontalAlignment the horizontal alignment.
	 * @param verticalAlignment the vertical alignment.
	 */
	public TextMarker(final String newText, final int horizontalAlignment, final int verticalAlignment)
	{
		super(newText);
		setHorizontalAlignment(horizontalAlignment);
		setVerticalAlignment(verticalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getX()
	{
		return x;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getY()
	{
		return y;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOffsetX()
	{
		return offsetX;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOffsetY()
	{
		return offsetY;
	}

	/**
	 * {@inheritDoc}
	 */
	public IRunnable getClickHandler()
	{
		return clickHandler;
	}

	/**
	 * Sets the x position.
	 * @param x the x position
	 */
	public void setX(int x)
	{
		this.x = x;
	}
	
	/**
	 * Sets the y position.
	 * @param y the y position
	 */
	public void setY(int y)
	{
		this.y = y;
	}

	/**
	 * Sets the desired width.
	 * @param width the desired width
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	/**
	 * Sets the desired height.
	 * @param height the desired height
	 */
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * Sets the offset in x-direction.
	 * @param offsetX the offset in x-direction
	 */
	public void setOffsetX(int offsetX)
	{
		this.offsetX = offsetX;
	}

	/**
	 * Sets the offset in y-direction.
	 * @param offsetY the offset in y-direction
	 */
	public void setOffsetY(int offsetY)
	{
		this.offsetY = offsetY;
	}
	
	/**
	 * Sets the click handler.
	 * @param clickHandler the click handler
	 */
	public void setClickHandler(IRunnable clickHandler)
	{
		this.clickHandler = clickHandler;
	}
	
}
