package com.obnodor.visionx.components.imageio;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;

import com.obnodor.visionx.components.imageio.Screenshot.ResizeMode;

/**
 * This class computes the new bounds of a resize operation by a given cursor type.
 * <p>The type of the resize operation can be one of:
 * <ul>
 *  <li><code>Cursor.MOVE_CURSOR</code></li>
 * 	<li><code>Cursor.NW_RESIZE_CURSOR</code></li>
 * 	<li><code>Cursor.N_RESIZE_CURSOR</code></li>
 * 	<li><code>Cursor.NE_RESIZE_CURSOR</code></li>
 * 	<li><code>Cursor.W_RESIZE_CURSOR</code></li>
 *  <li><code>Cursor.E_RESIZE_CURSOR</code></li>
 * 	<li><code>Cursor.SW_RESIZE_CURSOR</code></li>
 * 	<li><code>Cursor.S_RESIZE_CURSOR</code></li>
 * 	<li><code>Cursor.SE_RESIZE_CURSOR</code></li>
 * </ul>
 * 
 * @see Cursor
 */
final class ResizeHandle
{
	/**
	 * A reference to the cursor used to resize.
	 */
	Cursor cursor;
	
	/**
	 * The x position to draw the resize handle. 
	 */
	int handleX;
	
	/**
	 * The y position to draw the resize handle. 
	 */
	int handleY;
	
	/**
	 * The width of the resize handle.
	 */
	int handleWidth;
	
	/**
	 * The height of the resize handle.
	 */
	int handleHeight;
	
	/**
	 * The referenced resize handle is resizable.
	 */
	boolean resizable;
	
	/**
	 * The resize handle is enabled.
	 */
	boolean enabled;
	
	/**
	 * The cursor type cursorType of the resize handle.
	 */
	private int  cursorType;
	
	/**
	 * The resized bounds.
	 */
	private Rectangle newBounds;
	
	/**
	 * The reference to the parent panel.
	 */
	final Screenshot owner;
	
	/**
	 * Creates a new instance of <code>ResizeHandle</code> with a given cursor type.
	 * <p>In addition it sets the default values and initializes the <code>Cursor</code>.
	 * 
	 * @param panel the parent panel.
	 * @param type the cursor type.
	 * @see Cursor#getPredefinedCursor(int)
	 */
	ResizeHandle(Screenshot panel, final int type)
	{
		// The handle keeps a reference to its panel so computeResizedBounds can read the panel's
		// current resize mode and maximum bounds on every call.
		owner = panel;
		
		// A position of -1 marks the handle as not yet placed, so isHit returns false until
		// positionHandle has run.
		handleX = -1;
		handleY = -1;
		
		// Every handle starts as a 10x10 square; only the move handle later takes the size of the
		// whole bounds.
		handleWidth  = 10;
		handleHeight = 10;
		
		// This one rectangle is filled and returned by every computeResizedBounds call. A caller
		// that keeps a result across calls must copy it, because the next call overwrites it.
		newBounds = new Rectangle();
		
		resizable = true;
		enabled   = true;
		
		cursorType = type;

		// The cursor type is not checked here. An unsupported type only fails later, in
		// positionHandle or computeResizedBounds.
		cursor = Cursor.getPredefinedCursor(cursorType);
	}
	
	/**
	 * Positions the resize handle to the correct place. 
	 * @param bounds the parent component's bounds.
	 */
	final void positionHandle(final Rectangle bounds)
	{
		// The handle is placed inside the bounds, so its outer edges line up with the component's
		// edges or corners.
		switch(cursorType)
		{
			// Bottom-left: Top-right.
			case Cursor.SW_RESIZE_CURSOR:
			{
				handleX = bounds.x;
				handleY = bounds.y + bounds.height - handleHeight;
				
				break;
			}
			
			// Bottom-right: Top-left.
			case Cursor.SE_RESIZE_CURSOR:
			{
				handleX = bounds.x + bounds.width - handleWidth;
				handleY = bounds.y + bounds.height - handleHeight;
				
				break;
			}
			
			// Top-left: Bottom-right.
			case Cursor.NW_RESIZE_CURSOR:
			{
				handleX = bounds.x; 
				handleY = bounds.y;
				
				break;
			}
			
			// Top-right: Bottom-left.
			case Cursor.NE_RESIZE_CURSOR:
			{
				handleX = bounds.x + bounds.width - handleWidth;
				handleY = bounds.y;
				
				break;
			}
			
			// Top-middle: Bottom-middle.
			case Cursor.N_RESIZE_CURSOR:
			{
				// The handle is centred on the top edge. For example, x 0, width 100 and a handle
				// width of 10 give handleX = 0 + (100 - 10) / 2 = 45.
				handleX = bounds.x + ((bounds.width - handleWidth) / 2); 
				handleY = bounds.y;
				
				break;
			}
			
			// Bottom-middle: Top-middle.
			case Cursor.S_RESIZE_CURSOR:
			{
				handleX = bounds.x + ((bounds.width - handleWidth) / 2); 
				handleY = bounds.y + bounds.height - handleHeight;
				
				break;
			}
			
			// Left-middle: Right-middle.
			case Cursor.W_RESIZE_CURSOR:
			{
				handleX = bounds.x;
				// The handle is centred vertically on the left edge, with the same integer halving
				// as the horizontal centring.
				handleY = bounds.y + ((bounds.height - handleHeight) / 2);
				
				break;
			}
			
			// Right-middle: Left-middle.
			case Cursor.E_RESIZE_CURSOR:
			{
				handleX = bounds.x + bounds.width - handleWidth; 
				handleY = bounds.y + ((bounds.height - handleHeight) / 2);
				
				break;
			}
			
			// Whole screenshot.
			case Cursor.MOVE_CURSOR:
			{
				// The move handle covers the whole bounds, so a hit anywhere inside the component
				// starts a move. Its size is taken from the bounds each time this runs.
				handleX = bounds.x;
				handleY = bounds.y;
				
				handleWidth  = bounds.width;
				handleHeight = bounds.height;
			
				// The move handle can only move the component, never resize it.
				resizable = false;
				
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Cursor '" + cursorType + "' is not suported!");
			}
		}
	}
	
	/**
	 * Re-calculates the bounds of the <code>Screenshot</code> used to resize it.
	 * @param bounds the referenced bounds.
	 * @param minimumSize the minimum size the component can be resized to.
	 * @param maximalBounds the maximum bounds the component can be resized to.
	 * @param mouseStartX the x position of the mouse before resizing.
	 * @param mouseStartY the y position of the mouse before resizing.
	 * @param mouseNowX the current x position of the mouse.
	 * @param mouseNowY the current y position of the mouse.
	 * @return the new bounds.
	 */
	final Rectangle computeResizedBounds(final Rectangle bounds, final Dimension minimumSize, final Rectangle maximalBounds, final int mouseStartX, final int mouseStartY, final int mouseNowX, final int mouseNowY)
	{
		// Both ratios always come from the bounds at drag start, not from the bounds being built.
		// In proportional mode this needs a non-zero width and height, or the float ratio becomes
		// infinite or NaN.
		float factorHeight;
		float factorWidth;
		
		int newHeight;
		int newWidth;
		
		// Each case first takes the raw size from the mouse position. It then fits the aspect
		// ratio, then the maximum bounds, and last the minimum size. Because the minimum is
		// applied last, it wins over the maximum when the two conflict.
		switch(cursorType)
		{
			// ===============================================================================
			// SOUTHWEST. 
			// ===============================================================================
			case Cursor.SW_RESIZE_CURSOR:
			{
				// The right and top edges stay fixed; the left edge follows the mouse and the
				// bottom edge follows mouseNowY.
				newBounds.x      = mouseNowX;
				newBounds.y      = bounds.y;
				newBounds.width  = bounds.width  + (bounds.x - mouseNowX); 
				newBounds.height = mouseNowY - bounds.y;
				
				// Keep proportionality.
				if (owner.resizeMode == ResizeMode.Proportional)
				{
					// Example: bounds 200x100 give factorWidth 2.0 and factorHeight 0.5. A dragged
					// height of 60 gives newWidth = 120.
					factorWidth  = bounds.width  / (float) bounds.height;
					factorHeight = bounds.height / (float) bounds.width;
					
					newWidth  = (int) (factorWidth  * newBounds.height);
					newHeight = (int) (factorHeight * newBounds.width); 
					 
					// The ratio-correct width is taken only if its left edge would not lie left of
					// the mouse, so the box stays within the dragged area. The right edge stays
					// anchored at x + width.
					if ((newBounds.x + newBounds.width - newWidth) <= mouseNowX)
					{
						newBounds.x     = newBounds.x + newBounds.width - newWidth;
						newBounds.width = newWidth;
					}
					
					if ((newBounds.y + newHeight) >= mouseNowY)
					{
						newBounds.height = newHeight;
					}
				}
				
				// Restrict to vertical limit.
				if (newBounds.y + newBounds.height > maximalBounds.y + maximalBounds.height)
				{
					// The bottom edge is clamped to the bottom of maximalBounds, measured from the
					// fixed top edge.
					newBounds.height = (maximalBounds.y + maximalBounds.height) - bounds.y;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorWidth = bounds.width / (float) bounds.height;
						newWidth    = (int) (factorWidth * newBounds.height);
						
						// After the height shrinks, the width is recomputed from the ratio and the
						// left edge moves so the right edge stays where it was.
						newBounds.x     = newBounds.x + newBounds.width - newWidth;
						newBounds.width = newWidth;
					}
				}
				
				// Restrict to horizontal limit.
				if (newBounds.x < maximalBounds.x)
				{
					newBounds.x = maximalBounds.x;
					// The left edge is clamped to maximalBounds.x, and the width keeps the
					// original right edge fixed.
					newBounds.width = bounds.width + (bounds.x - maximalBounds.x);
				
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorHeight = bounds.height / (float) bounds.width;

						newHeight       = (int) (factorHeight * newBounds.width);
						newBounds.height = newHeight;
					}
				}
				
				// Restrict to minimum dimension.
				if (newBounds.height < minimumSize.height)
				{
					newBounds.y      = bounds.y;
					newBounds.height = minimumSize.height;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorWidth = bounds.width / (float) bounds.height;
						newWidth    = (int) (factorWidth * newBounds.height);
						
						newBounds.x     = newBounds.x + newBounds.width - newWidth;
						newBounds.width = newWidth;
					}
				}
				if (newBounds.width < minimumSize.width)
				{
					// The minimum width is laid out leftward from the original right edge, so that
					// edge does not move.
					newBounds.x     = bounds.x + bounds.width - minimumSize.width;
					newBounds.width = minimumSize.width;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorHeight = bounds.height / (float) bounds.width;
						newHeight    = (int) (factorHeight * newBounds.width);
						
						newBounds.height = newHeight;
					}
				}
				
				return newBounds;
			}
			
			// ===============================================================================
			// SOUTHEAST. 
			// ===============================================================================
			case Cursor.SE_RESIZE_CURSOR:
			{
				newBounds.x      = bounds.x;
				newBounds.y      = bounds.y;
				// The top-left corner stays fixed, so only width and height follow the mouse.
				newBounds.width  = mouseNowX - bounds.x; 
				newBounds.height = mouseNowY - bounds.y;
				
				// Keep proportionality.
				if (owner.resizeMode == ResizeMode.Proportional)
				{
					// The proportional ratio has to be calculated to cover both sides. 
					factorWidth  = bounds.width  / (float) bounds.height;
					factorHeight = bounds.height / (float) bounds.width;
					
					// Each dimension is derived from the other through the start ratio. A derived
					// value replaces the raw one only when it does not pass the mouse position.
					newWidth  = (int) (factorWidth  * newBounds.height);
					newHeight = (int) (factorHeight * newBounds.width); 
					 
					if ((newBounds.x + newWidth) >= mouseNowX)
					{
						newBounds.width = newWidth;
					}
					
					if ((newBounds.y + newHeight) >= mouseNowY)
					{
						newBounds.height = newHeight;
					}
				}
				
				// Restrict to vertical limit.
				if (newBounds.y + newBounds.height > maximalBounds.y + maximalBounds.height)
				{
					// The height is clamped so the bottom edge meets the bottom of maximalBounds.
					newBounds.height = (maximalBounds.y + maximalBounds.height) - bounds.y;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorWidth = bounds.width / (float) bounds.height;
						newWidth    = (int) (factorWidth * newBounds.height);
						
						newBounds.width = newWidth;
					}
				}
				
				// Restrict to horizontal limit.
				if (newBounds.x + newBounds.width > maximalBounds.x + maximalBounds.width)
				{
					newBounds.width = (maximalBounds.x + maximalBounds.width) - bounds.x;
				
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorHeight = bounds.height / (float) bounds.width;

						newHeight        = (int) (factorHeight * newBounds.width);
						newBounds.height = newHeight;
					}
				}
				
				// Restrict to minimum dimension.
				if (newBounds.height < minimumSize.height)
				{
					newBounds.y      = bounds.y;
					newBounds.height = minimumSize.height;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorWidth = bounds.width / (float) bounds.height;
						newWidth    = (int) (factorWidth * newBounds.height);
						
						newBounds.width = newWidth;
					}
				}
				if (newBounds.width < minimumSize.width)
				{
					newBounds.x     = bounds.x;
					newBounds.width = minimumSize.width;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorHeight = bounds.height / (float) bounds.width;
						newHeight    = (int) (factorHeight * newBounds.width);
						
						newBounds.height = newHeight;
					}
				}
				
				return newBounds;
			}
			
			// ===============================================================================
			// NORTHWEST. 
			// ===============================================================================
			case Cursor.NW_RESIZE_CURSOR:
			{
				// Both the left and top edges follow the mouse, while the right and bottom edges
				// stay fixed.
				newBounds.x      = mouseNowX;
				newBounds.y      = mouseNowY;
				newBounds.width  = bounds.width  + (bounds.x - mouseNowX); 
				newBounds.height = bounds.height + (bounds.y - mouseNowY);
				
				// Keep proportionality.
				if (owner.resizeMode == ResizeMode.Proportional)
				{
					// The proportional ratio has to be calculated to cover both sides. 
					factorWidth  = bounds.width  / (float) bounds.height;
					factorHeight = bounds.height / (float) bounds.width;
					
					newWidth  = (int) (factorWidth  * newBounds.height);
					newHeight = (int) (factorHeight * newBounds.width); 
					 
					// Both the x and y adjustments move the leading edge so the trailing edge, at
					// position plus size, stays anchored.
					if ((newBounds.x + newBounds.width - newWidth) <= mouseNowX)
					{
						newBounds.x     = newBounds.x + newBounds.width - newWidth;
						newBounds.width = newWidth;
					}
					
					if ((newBounds.y + newBounds.height - newHeight) <= mouseNowY)
					{
						newBounds.y = newBounds.y + newBounds.height - newHeight;
						newBounds.height = newHeight;
					}
				}
				
				// Restrict to vertical limit.
				if (newBounds.y < maximalBounds.y)
				{
					newBounds.y = maximalBounds.y;
					// The height is recomputed so the bottom edge stays at its start position when
					// the top edge is clamped.
					newBounds.height = bounds.height + (bounds.y - maximalBounds.y);
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorWidth = bounds.width / (float) bounds.height;
						newWidth    = (int) (factorWidth * newBounds.height);
						
						newBounds.x     = newBounds.x + newBounds.width - newWidth;
						newBounds.width = newWidth;
					}
				}
				
				// Restrict to horizontal limit.
				if (newBounds.x < maximalBounds.x)
				{
					newBounds.x = maximalBounds.x;
					newBounds.width = bounds.width + (bounds.x - maximalBounds.x);
				
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorHeight = bounds.height / (float) bounds.width;

						newHeight        = (int) (factorHeight * newBounds.width);
						// When the width is clamped, the height is recomputed from the ratio and y
						// is shifted so the bottom edge stays anchored.
						newBounds.y      = newBounds.y + newBounds.height - newHeight;
						newBounds.height = newHeight;
					}
				}
				
				// Restrict to minimum dimension.
				if (newBounds.height < minimumSize.height)
				{
					// The minimum height is laid out upward from the original bottom edge.
					newBounds.y      = bounds.y + bounds.height - minimumSize.height;
					newBounds.height = minimumSize.height;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorWidth = bounds.width / (float) bounds.height;
						newWidth    = (int) (factorWidth * newBounds.height);
						
						newBounds.x     = newBounds.x + newBounds.width - newWidth;
						newBounds.width = newWidth;
					}
				}
				if (newBounds.width < minimumSize.width)
				{
					newBounds.x     = bounds.x + bounds.width - minimumSize.width;
					newBounds.width = minimumSize.width;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorHeight = bounds.height / (float) bounds.width;
						newHeight    = (int) (factorHeight * newBounds.width);

						newBounds.y      = newBounds.y + newBounds.height - newHeight;
						newBounds.height = newHeight;
					}
				}
				
				return newBounds;
			}
		
			// ===============================================================================
			// NORTHEAST. 
			// ===============================================================================
			case Cursor.NE_RESIZE_CURSOR:
			{
				// The left and bottom edges stay fixed; the top edge and the right edge follow the
				// mouse.
				newBounds.x      = bounds.x;
				newBounds.y      = mouseNowY;
				newBounds.width  = mouseNowX - bounds.x; 
				newBounds.height = bounds.height + (bounds.y - mouseNowY);
				
				// Keep proportionality.
				if (owner.resizeMode == ResizeMode.Proportional)
				{
					// The proportional ratio has to be calculated to cover both sides. 
					factorWidth  = bounds.width  / (float) bounds.height;
					factorHeight = bounds.height / (float) bounds.width;
					
					newWidth  = (int) (factorWidth  * newBounds.height);
					newHeight = (int) (factorHeight * newBounds.width); 
					 
					if ((newBounds.x + newWidth) >= mouseNowX)
					{
						newBounds.width = newWidth;
					}
					
					if ((newBounds.y + newBounds.height - newHeight) < mouseNowY)
					{
						newBounds.y      = newBounds.y + newBounds.height - newHeight;
						newBounds.height = newHeight;
					}
				}
				
				// Restrict to vertical limit.
				if (newBounds.y < maximalBounds.y)
				{
					newBounds.y = maximalBounds.y;
					newBounds.height = bounds.height + (bounds.y - maximalBounds.y);
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorWidth = bounds.width / (float) bounds.height;
						newWidth    = (int) (factorWidth * newBounds.height);
						
						newBounds.width = newWidth;
					}
				}
				
				// Restrict to horizontal limit.
				if (newBounds.x + newBounds.width > maximalBounds.x + maximalBounds.width)
				{
					newBounds.width = (maximalBounds.x + maximalBounds.width) - bounds.x;
				
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorHeight = bounds.height / (float) bounds.width;

						newHeight        = (int) (factorHeight * newBounds.width);
						// The top edge moves so the bottom edge stays fixed after the height is
						// recomputed.
						newBounds.y      = newBounds.y + newBounds.height - newHeight;
						newBounds.height = newHeight;
					}
				}
				
				// Restrict to minimum dimension.
				if (newBounds.height < minimumSize.height)
				{
					newBounds.y      = bounds.y + bounds.height - minimumSize.height;
					newBounds.height = minimumSize.height;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorWidth = bounds.width / (float) bounds.height;
						newWidth    = (int) (factorWidth * newBounds.height);
					
						newBounds.width = newWidth;
					}
				}
				if (newBounds.width < minimumSize.width)
				{
					newBounds.x     = bounds.x;
					newBounds.width = minimumSize.width;
					
					if (owner.resizeMode == ResizeMode.Proportional)
					{
						factorHeight = bounds.height / (float) bounds.width;
						newHeight    = (int) (factorHeight * newBounds.width);

						newBounds.y      = newBounds.y + newBounds.height - newHeight;
						newBounds.height = newHeight;
					}
				}
				
				return newBounds;
			}
			
			// ===============================================================================
			// NORTH. 
			// ===============================================================================
			case Cursor.N_RESIZE_CURSOR:
			{
				// Edge handles never apply the aspect ratio; they change only one dimension.
				newBounds.x      = bounds.x;
				newBounds.y      = mouseNowY;
				newBounds.width  = bounds.width; 
				newBounds.height = bounds.height + (bounds.y - mouseNowY);
				
				// Restrict to vertical limit.
				if (newBounds.y < maximalBounds.y)
				{
					newBounds.y      = maximalBounds.y;
					newBounds.height = bounds.height + (bounds.y - maximalBounds.y);
				}
				
				// Restrict to minimum dimension.
				if (newBounds.height < minimumSize.height)
				{
					// The minimum height is laid out upward so the bottom edge stays at its start
					// position.
					newBounds.y = bounds.y + bounds.height - minimumSize.height;
					newBounds.height = minimumSize.height;
				}
				
				return newBounds;
			}
			
			// ===============================================================================
			// SOUTH. 
			// ===============================================================================
			case Cursor.S_RESIZE_CURSOR:
			{
				newBounds.x      = bounds.x;
				newBounds.y      = bounds.y;
				newBounds.width  = bounds.width; 
				newBounds.height = mouseNowY - bounds.y;
				
				// Restrict to vertical limit.
				if (newBounds.y + newBounds.height > maximalBounds.y + maximalBounds.height)
				{
					newBounds.height = (maximalBounds.y + maximalBounds.height) - bounds.y;
				}
				
				// Restrict to minimum dimension.
				if (newBounds.height < minimumSize.height)
				{
					// The top edge stays fixed, and the height grows downward to the minimum.
					newBounds.y = bounds.y;
					newBounds.height = minimumSize.height;
				}
				
				return newBounds;
			}
			
			// ===============================================================================
			// WEST. 
			// ===============================================================================
			case Cursor.W_RESIZE_CURSOR:
			{
				newBounds.x      = mouseNowX;
				newBounds.y      = bounds.y;
				newBounds.width  = bounds.width + (bounds.x - mouseNowX); 
				newBounds.height = bounds.height;
				
				// Restrict to horizontal limit.
				if (newBounds.x < maximalBounds.x)
				{
					newBounds.x = maximalBounds.x;
					newBounds.width = bounds.width + (bounds.x - maximalBounds.x);
				}
				
				// Restrict to minimum dimension.
				if (newBounds.width < minimumSize.width)
				{
					// The minimum width is laid out leftward so the right edge stays where it
					// started.
					newBounds.x = bounds.x + bounds.width - minimumSize.width;
					newBounds.width = minimumSize.width;
				}
				
				return newBounds;
			}

			// ===============================================================================
			// EAST. 
			// ===============================================================================
			case Cursor.E_RESIZE_CURSOR:
			{
				newBounds.x      = bounds.x;
				newBounds.y      = bounds.y;
				newBounds.width  = mouseNowX - bounds.x; 
				newBounds.height = bounds.height;
				
				// Restrict to horizontal limit.
				if (newBounds.x + newBounds.width > maximalBounds.x + maximalBounds.width)
				{
					newBounds.width = (maximalBounds.x + maximalBounds.width) - bounds.x;
				}
				
				// Restrict to minimum dimension.
				if (newBounds.width < minimumSize.width)
				{
					newBounds.x = bounds.x;
					newBounds.width = minimumSize.width;
				}
				
				return newBounds;
			}
			
			// ===============================================================================
			// MOVE. 
			// ===============================================================================
			case Cursor.MOVE_CURSOR:
			{
				// Only the move case uses the start position of the mouse. It shifts the start
				// bounds by the mouse's total travel, and the size never changes.
				newBounds.x      = bounds.x + (mouseNowX - mouseStartX);
				newBounds.y      = bounds.y + (mouseNowY - mouseStartY);
				newBounds.width  = bounds.width; 
				newBounds.height = bounds.height;
			
				// Moving is limited by owner.contentBounds, not by the maximalBounds parameter. The
				// left and top checks come first in each else-if. So if the component is larger
				// than maxBounds, it stays aligned to the left and top edges.
				if (newBounds.x < owner.contentBounds.x)
				{
					newBounds.x = owner.contentBounds.x;
				}
				else if (newBounds.x + newBounds.width > owner.contentBounds.x + owner.contentBounds.width)
				{
					newBounds.x = owner.contentBounds.x + owner.contentBounds.width - newBounds.width;
				}
				
				if (newBounds.y < owner.contentBounds.y)
				{
					newBounds.y = owner.contentBounds.y;
				}
				else if (newBounds.y + newBounds.height > owner.contentBounds.y + owner.contentBounds.height)
				{
					newBounds.y = owner.contentBounds.y + owner.contentBounds.height - newBounds.height;
				}
				
				return newBounds;
			}
			
			default:
			{
				throw new IllegalArgumentException("Cursor '" + cursorType + "' is not suported!");
			}
		}
	}
	
	/**
	 * Checks, if this this resize handle is 'hit' by a given mouse position.
	 * @param mouseX the x position of the mouse.
	 * @param mouseY the y position of the mouse.
	 * @return <code>true</code>, if this resize handle is 'hit', otherwise <code>false</code>.
	 */
	final boolean isHit(final int mouseX, final int mouseY)
	{
		// The handle's edges count as hits, so a 10x10 handle reacts across 11 pixels in each
		// direction. A handle placed at a negative coordinate, or one not yet positioned, never
		// reports a hit.
		return (handleX >= 0 && handleY >= 0 && mouseX >= handleX && mouseY >= handleY && mouseX <= handleX + handleWidth && mouseY <= handleY + handleHeight );
	}
}
