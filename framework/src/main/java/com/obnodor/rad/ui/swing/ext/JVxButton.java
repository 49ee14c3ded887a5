/*
 * Extends JButton with two features that share one mouse listener. The first paints the border and
 * content area only while the mouse is over the button. The second is a popup menu: on press the
 * listener decides from the x position whether the popup part was hit and shows the menu at once.
 * fireActionPerformed then reads the flag that the press left and swallows the click, so opening
 * the menu never also fires the action. paintComponent draws a separator and an arrow from the
 * same effective split width that the hit test uses.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * A button that can show its border only while the mouse is over it, and that can open a popup menu: with
 * a split width the right part of the button opens the menu and the rest fires the button's action (or
 * the default menu item); without one the whole button opens the menu.
 */
public class JVxButton extends JButton
{
	/** whether the border is painted only while the mouse is over the button. */
	private boolean borderOnMouseEntered;

	/** whether the mouse is over the button. */
	private boolean mouseOver;

	/** the popup menu. */
	private JPopupMenu popupMenu;

	/** the item that a click on the button part fires. */
	private JMenuItem defaultItem;

	/** the width of the part that opens the popup menu. */
	private int splitWidth;

	/** whether the last press was in the popup part. */
	private boolean pressedInPopupPart;

	/**
	 * Creates a button without text and icon.
	 */
	public JVxButton()
	{
		this(null, null);
	}

	/**
	 * Creates a button with a text.
	 *
	 * @param pText the text
	 */
	public JVxButton(String pText)
	{
		this(pText, null);
	}

	/**
	 * Creates a button with an icon.
	 *
	 * @param pIcon the icon
	 */
	public JVxButton(Icon pIcon)
	{
		this(null, pIcon);
	}

	/**
	 * Creates a button with a text and an icon.
	 *
	 * @param pText the text
	 * @param pIcon the icon
	 */
	public JVxButton(String pText, Icon pIcon)
	{
		super(pText, pIcon);

		// Entering and leaving the button only switch painting on and off when
		// borderOnMouseEntered is set. updateBorder ignores these events otherwise.
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent pEvent)
			{
				mouseOver = true;
				updateBorder();
			}

			@Override
			public void mouseExited(MouseEvent pEvent)
			{
				mouseOver = false;
				updateBorder();
			}

			@Override
			public void mousePressed(MouseEvent pEvent)
			{
				// The flag is set on every press and is read later by fireActionPerformed after
				// the release. isInPopupPart returns false when there is no menu, so popupMenu is
				// never null in the show call below.
				pressedInPopupPart = isInPopupPart(pEvent.getX());

				if (pressedInPopupPart && isEnabled())
				{
					// The menu opens below the button, aligned to its left edge.
					popupMenu.show(JVxButton.this, 0, getHeight());
				}
			}
		});
	}

	/**
	 * Whether the given x position opens the popup menu.
	 *
	 * @param pX the x position
	 * @return <code>true</code> if a press there opens the popup menu
	 */
	private boolean isInPopupPart(int pX)
	{
		if (popupMenu == null)
		{
			return false;
		}

		int width = getEffectiveSplitWidth();

		// A width of 0 makes the whole button the popup part. Example: a button 100 wide with
		// effective width 16 opens the menu for a press at x >= 84 and fires the action for a
		// press at x = 50.
		return width <= 0 || pX >= getWidth() - width;
	}

	/**
	 * Gets the width of the popup part: the split width, or a default width if a default item is set.
	 *
	 * @return the width, 0 if the whole button opens the popup
	 */
	private int getEffectiveSplitWidth()
	{
		if (splitWidth > 0)
		{
			return splitWidth;
		}

		// With no split width set, the default item alone creates a 16 pixel popup part, so the
		// rest of the button can fire that item.
		return defaultItem != null ? 16 : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void fireActionPerformed(ActionEvent pEvent)
	{
		// The click started in the popup part, and the menu is already shown. The flag is cleared,
		// and neither the action nor the default item runs.
		if (pressedInPopupPart)
		{
			pressedInPopupPart = false;
			return;
		}

		if (defaultItem != null && popupMenu != null)
		{
			// With a menu and a default item, a click on the button part fires the item instead of
			// the button's own action listeners.
			defaultItem.doClick(0);
		}
		else
		{
			super.fireActionPerformed(pEvent);
		}
	}

	/**
	 * Updates whether the border and content area are painted.
	 */
	private void updateBorder()
	{
		if (borderOnMouseEntered)
		{
			// A disabled button stays flat even under the mouse.
			boolean paint = mouseOver && isEnabled();

			setBorderPainted(paint);
			setContentAreaFilled(paint);
		}
	}

	/**
	 * Sets whether the border is painted only while the mouse is over the button.
	 *
	 * @param pBorderOnMouseEntered <code>true</code> to show the border only on mouse over
	 */
	public void setBorderOnMouseEntered(boolean pBorderOnMouseEntered)
	{
		borderOnMouseEntered = pBorderOnMouseEntered;

		if (pBorderOnMouseEntered)
		{
			updateBorder();
		}
		else
		{
			// Turning the feature off restores normal painting at once instead of waiting for the
			// next mouse event.
			setBorderPainted(true);
			setContentAreaFilled(true);
		}
	}

	/**
	 * Whether the border is painted only while the mouse is over the button.
	 *
	 * @return <code>true</code> if the border is shown only on mouse over
	 */
	public boolean isBorderOnMouseEntered()
	{
		return borderOnMouseEntered;
	}

	/**
	 * Sets the popup menu.
	 *
	 * @param pPopupMenu the popup menu or <code>null</code>
	 */
	public void setPopupMenu(JPopupMenu pPopupMenu)
	{
		popupMenu = pPopupMenu;
		repaint();
	}

	/**
	 * Gets the popup menu.
	 *
	 * @return the popup menu
	 */
	public JPopupMenu getPopupMenu()
	{
		return popupMenu;
	}

	/**
	 * Sets the menu item that a click on the button part fires.
	 *
	 * @param pDefaultItem the item or <code>null</code>
	 */
	public void setDefaultItem(JMenuItem pDefaultItem)
	{
		defaultItem = pDefaultItem;
		repaint();
	}

	/**
	 * Gets the menu item that a click on the button part fires.
	 *
	 * @return the item
	 */
	public JMenuItem getDefaultItem()
	{
		return defaultItem;
	}

	/**
	 * Sets the width of the right part that opens the popup menu.
	 *
	 * @param pSplitWidth the width
	 */
	public void setSplitWidth(int pSplitWidth)
	{
		splitWidth = pSplitWidth;
		repaint();
	}

	/**
	 * Gets the width of the right part that opens the popup menu.
	 *
	 * @return the width
	 */
	public int getSplitWidth()
	{
		return splitWidth;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void paintComponent(Graphics pGraphics)
	{
		super.paintComponent(pGraphics);

		if (popupMenu != null)
		{
			// Draws on a copy of the graphics so that the antialiasing hint and the color do not
			// leak into later painting by the caller.
			Graphics2D g = (Graphics2D)pGraphics.create();

			try
			{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// Disabled buttons take the look and feel's disabled text color, and gray when
				// that is not defined.
				Color color = isEnabled() ? getForeground() : UIManager.getColor("Button.disabledText");
				g.setColor(color == null ? Color.GRAY : color);

				int width = getEffectiveSplitWidth();
				// Trace for a button 100 wide: with effective width 16, cx = 100 - 8 = 92. Without
				// a split, the arrow also sits 8 pixels from the right edge, but no separator is
				// drawn.
				int cx = width > 0 ? getWidth() - width / 2 : getWidth() - 8;
				int cy = getHeight() / 2;

				if (width > 0)
				{
					g.drawLine(getWidth() - width, 4, getWidth() - width, getHeight() - 5);
				}

				// A small filled triangle with its top edge at cy - 1 and its tip at cy + 3,
				// pointing down.
				g.fill(new Polygon(new int[] {cx - 3, cx + 4, cx}, new int[] {cy - 1, cy - 1, cy + 3}, 3));
			}
			finally
			{
				g.dispose();
			}
		}
	}
}
