package com.obnodor.visionx;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;

/**
 * Represents a tab of the menu.
 */
public final class TabMenu$Tab extends UIPanel
{
	/** the unique id of the tab. */
	private String id;
	
	/** the text button. */
	private UIButton titleButton;
	
	/** the panel containing the left aligned items. */
	UIPanel leftItems;
	
	/** the panel containing the right aligned items. */
	UIPanel rightItems;
	
	/** left icon, visible when active. */
	private UIIcon leftIcon;
	
	/** center icon, visible when active. */
	private UIIcon centerIcon;
	
	/** right icon, visible when active. */
	private UIIcon rightIcon;

	/** left icon, visible when mouse over. */
	private UIIcon leftOverIcon;
	
	/** center icon, visible when mouse over. */
	private UIIcon centerOverIcon;
	
	/** right icon, visible when mouse over. */
	private UIIcon rightOverIcon;
	
	/** <code>true</code> if active, <code>false</code> otherwise. */
	private boolean active = false;
	
	/** the owning menu. */
	final TabMenu menu;

	/**
	 * Creates a new instance of <code>Tab</code>.
	 * 
	 * @param menu the owning menu
	 * @param title the title of the tab
	 */
	public TabMenu$Tab(TabMenu menu, String title)
	{
		// With this constructor the title doubles as the id.
		this(menu, title, title);
	}
	
	/**
	 * Creates a new instance of <code>Tab</code>.
	 * 
	 * @param menu the owning menu
	 * @param title the title of the tab
	 * @param id the unique id
	 */
	public TabMenu$Tab(TabMenu menu, String title, String id)
	{
		super(new UIFormLayout());
		
		this.menu = menu;
		this.id = id;
		
		setBackground(null);
		
		UIFormLayout lLayout = (UIFormLayout)this.getLayout();
		lLayout.setMargins(0, 0, 0, 0);
		lLayout.setHorizontalGap(0);
		
		leftIcon     = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_left.png"));
		leftIcon.setHorizontalAlignment(0);
		leftIcon.setVerticalAlignment(0);

		centerIcon   = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_center.png"));
		centerIcon.setHorizontalAlignment(3);
		centerIcon.setVerticalAlignment(0);
		
		rightIcon    = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_right.png"));
		rightIcon.setHorizontalAlignment(0);
		rightIcon.setVerticalAlignment(0);
		
		leftOverIcon     = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_left_over.png"));
		leftOverIcon.setHorizontalAlignment(0);
		leftOverIcon.setVerticalAlignment(0);

		centerOverIcon   = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_center_over.png"));
		centerOverIcon.setHorizontalAlignment(3);
		centerOverIcon.setVerticalAlignment(0);
		
		rightOverIcon    = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_right_over.png"));
		rightOverIcon.setHorizontalAlignment(0);
		rightOverIcon.setVerticalAlignment(0);
		
		titleButton = new UIButton(title);
		// Bold 12 point font; the 26 pixel height limit matches the 26 pixel anchor used for the
		// button below.
		titleButton.setFont(new UIFont("dialog", 1, 12));
		titleButton.setMaximumSize(300, 26);
		titleButton.setMargins(2, 9, 2, 10);
		titleButton.setBorderPainted(false);
		titleButton.setBackground(null);
		titleButton.setFocusable(false);
		
		titleButton.eventMouseEntered().addListener(this, "doEnter");
		titleButton.eventMouseExited().addListener(this, "doExit");
		titleButton.eventAction().addListener(this, "doActivate");
		titleButton.eventMouseClicked().addListener(menu, "doToggleMenu");
		
		titleButton.setImageTextGap(0);
		// A 1x1 image is set both as the normal and pressed image, with no gap to the text.
		titleButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/menu/1x1.gif"));
		
		titleButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/menu/1x1.gif"));
		
		UIFlowLayout lLeftItemsLayout = new UIFlowLayout();
		lLeftItemsLayout.setHorizontalGap(0);
		lLeftItemsLayout.setMargins(0, 0, 0, 0);
		lLeftItemsLayout.setHorizontalAlignment(0);
		lLeftItemsLayout.setVerticalAlignment(3);
		lLeftItemsLayout.setComponentAlignment(3);
		
		leftItems = new UIPanel(lLeftItemsLayout);
		// Both item panels carry the title as their name; getTitle reads it back, and
		// TabMenu.removeItem uses it to find the tab that owns a container.
		leftItems.setName(title);
		leftItems.setBackground(null);
		
		UIFlowLayout lRightItemsLayout = new UIFlowLayout();
		lRightItemsLayout.setHorizontalGap(0);
		lRightItemsLayout.setMargins(0, 0, 0, 0);
		lRightItemsLayout.setHorizontalAlignment(0);
		lRightItemsLayout.setVerticalAlignment(3);
		lRightItemsLayout.setComponentAlignment(3);
		
		rightItems = new UIPanel(lRightItemsLayout);
		rightItems.setName(title);
		rightItems.setBackground(null);
		
		// Active and hover images share the same cells: column 0 for the left edge, column -1 for
		// the right edge, and the centre stretched between them; visibility decides which set
		// shows.
		add(leftIcon,     lLayout.getConstraints(0, 0, 0, -1));
		add(centerIcon,   lLayout.getConstraints(1, 0, -2, -1));
		add(rightIcon,    lLayout.getConstraints(-1, 0, -1, -1));
		
		add(leftOverIcon,     lLayout.getConstraints(0, 0, 0, -1));
		add(centerOverIcon,   lLayout.getConstraints(1, 0, -2, -1));
		add(rightOverIcon,    lLayout.getConstraints(-1, 0, -1, -1));
		
		// The title button lies on top of the tab images, 26 pixels high; VisionX.isWrongAddOrder
		// decides whether index 0 or -1 is used when adding it.
		add(titleButton,  lLayout.getConstraints(lLayout.getTopAnchor(), lLayout.getLeftAnchor(), lLayout.createAnchor(lLayout.getTopAnchor(), 26), lLayout.getRightAnchor()), VisionX.isWrongAddOrder() ? 0 : -1);
		
		// Starts inactive, so no tab calls menu.setActiveTab during construction.
		setActive(false);
	}
	
	/**
	 * Returns the id.
	 *
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * Gets the title of the tab.
	 * 
	 * @return the title
	 */
	public String getTitle()
	{
		return leftItems.getName();
	}
	
	/**
	 * Sets the active state. Active tab contents are visible only.
	 * 
	 * @param pActive <code>true</code> if active, <code>false</code> otherwise
	 */
	public void setActive(boolean pActive)
	{
		// Hover images are always cleared, so leftover highlighting never stays on a tab that just
		// became active or inactive.
		active = pActive;
		
		leftIcon.setVisible(pActive);
		centerIcon.setVisible(pActive);
		rightIcon.setVisible(pActive);

		leftOverIcon.setVisible(false);
		centerOverIcon.setVisible(false);
		rightOverIcon.setVisible(false);
		
		if (pActive)
		{
			titleButton.setForeground(UIColor.black);
		}
		else
		{
			titleButton.setForeground(UIColor.createColor(UIImage.getImageMapping("COLOR_MENU_INACTIVE")));
		}

		//reload content areas managed by activeTab
		if (pActive)
		{
			// Only activation tells the menu; deactivation is started by the menu itself from
			// setActiveTab.
			menu.setActiveTab(this);
		}
	}
	
	/**
	 * Adds an item to this tab.
	 * 
	 * @param pPosition the position
	 * @param pComponent the component
	 */
	public void addItem(TabMenu$ItemPosition pPosition, IComponent pComponent)
	{
		// Any position other than Left, null included, puts the item on the right.
		if (pPosition == TabMenu$ItemPosition.Left)
		{
			leftItems.add(pComponent);
		}
		else
		{
			rightItems.add(pComponent);
		}
	}
	
	/**
	 * Gets the number of items at the given position. If <code>null</code> is provided, the combined number will be returned. 
	 * 
	 * @param pPosition the position
	 * @return the count
	 */
	public int getItemCount(TabMenu$ItemPosition pPosition)
	{
		// Separators count as items too, so a tab holding only separators is not treated as empty.
		if (pPosition == null)
		{
			return leftItems.getComponentCount() + rightItems.getComponentCount();
		}
		else
		{
			switch (pPosition)
			{
				case Left:
					return leftItems.getComponentCount();
					
				case Right:
					return rightItems.getComponentCount();
					
				default:
					return 0;
			}
		}
	}
	
	/**
	 * Adds a separator to the given position.
	 *
	 * @param pPosition the position to add the separator to
	 * @return the created component
	 */
	public IComponent addSeparator(TabMenu$ItemPosition pPosition)
	{
		UIIcon lItemSeparator = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/panel_separator.png"));
		addItem(pPosition, lItemSeparator);
		return lItemSeparator;
	}
	
	/**
	 * Activates this tab.
	 */
	public void doActivate()
	{
		setActive(true);
	}
	
	/**
	 * Mouse entered the tab.
	 */
	public void doEnter()
	{
		// Active tabs show no hover highlight; entering and leaving only changes inactive tabs.
		if (!active)
		{
			leftOverIcon.setVisible(true);
			centerOverIcon.setVisible(true);
			rightOverIcon.setVisible(true);
		}
	}
	
	/**
	 * Mouse exits the tab.
	 */
	public void doExit()
	{
		if (!active)
		{
			leftOverIcon.setVisible(false);
			centerOverIcon.setVisible(false);
			rightOverIcon.setVisible(false);
		}
	}
}
