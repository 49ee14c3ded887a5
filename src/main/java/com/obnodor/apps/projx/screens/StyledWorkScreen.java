/*
 * Wraps a data source work screen in a fixed border layout: a header north with icon and title, a
 * center panel for the real content, and a footer south with the OK or Finish and Cancel buttons.
 * Once the constructor has built this frame, the overridden layout and add/remove methods send
 * everything to the center panel, so subclasses lay out as if the center were the screen. The
 * buttons call doOk or doCancel, which set the finish flag and then close. notifyDestroy turns any
 * close without OK into cancel, and both flags are rolled back when the close fails.
 */
package com.obnodor.apps.projx.screens;

import java.util.Map;

import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ui.IControllable;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.ILayout;

/**
 * The <code>StyledWorkScreen</code> is a {@link DataSourceWorkScreen} with a header (title and
 * image), a center panel for the content and a footer with the buttons of its {@link ButtonMode}.
 * The layout and the components of a subclass go into the center panel. OK closes the screen as
 * finished, cancel (and every other close) as cancelled; {@link #isCancel()} and
 * {@link #isFinish()} tell <code>onClose</code> whether to keep the changes.
 */
public class StyledWorkScreen extends DataSourceWorkScreen implements IStyledWorkScreen
{
	/** The header panel. */
	private UIPanel headerPanel;

	/** The title of the header. */
	private UILabel headerTitle;

	/** The image of the header. */
	private UIIcon headerIcon;

	/** The center panel. */
	private UIPanel centerPanel;

	/** The footer panel. */
	private UIPanel footerPanel;

	/** The OK (finish) button. */
	private UIButton okButton;

	/** The cancel button. */
	private UIButton cancelButton;

	/** The button mode. */
	private ButtonMode buttonMode;

	/** Whether the screen was closed with OK. */
	private boolean finish = false;

	/** Whether the screen was closed without OK. */
	private boolean cancel = false;

	/** Whether the structure is built; then layout and components go to the center panel. */
	private boolean structured = false;

	/**
	 * Creates a new <code>StyledWorkScreen</code>.
	 * 
	 * @param pApplication the application
	 * @param pConnection the connection
	 * @throws Exception if the screen can not be created
	 */
	public StyledWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection) throws Exception
	{
		this(pApplication, pConnection, null);
	}

	/**
	 * Creates a new <code>StyledWorkScreen</code>.
	 * 
	 * @param pApplication the application
	 * @param pConnection the connection
	 * @param pParameter the parameters
	 * @throws Exception if the screen can not be created
	 */
	public StyledWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Exception
	{
		// The superclass constructor runs before initStructure, while structured is still false,
		// so any layout or add calls it makes reach the screen itself rather than the center
		// panel.
		super(pApplication, pConnection, pParameter);

		// Must follow super, because it installs the frame through super.setLayout and super.add
		// on the already constructed screen.
		initStructure();
	}

	/**
	 * Builds the header, center and footer panels.
	 */
	private void initStructure()
	{
		UIFormLayout headerLayout = new UIFormLayout();

		headerTitle = new UILabel();
		headerTitle.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD, 14));

		headerIcon = new UIIcon();

		headerPanel = new UIPanel(headerLayout);
		headerPanel.add(headerIcon, headerLayout.getConstraints(0, 0));
		headerPanel.add(headerTitle, headerLayout.getConstraints(1, 0));
		// Hidden until a title or image is set; setHeaderTitle and setHeaderImage switch it on.
		headerPanel.setVisible(false);

		centerPanel = new UIPanel(new UIBorderLayout());

		okButton = new UIButton("OK");
		// The listener is bound by method name, so renaming doOk or doCancel requires changing
		// these strings too.
		okButton.eventAction().addListener(this, "doOk");

		cancelButton = new UIButton("Cancel");
		cancelButton.eventAction().addListener(this, "doCancel");

		footerPanel = new UIPanel(new UIFormLayout());

		// The super calls place the three panels on the screen itself; going through the overrides
		// after structured is set would nest them inside the center panel.
		super.setLayout(new UIBorderLayout());

		super.add(headerPanel, UIBorderLayout.NORTH, -1);
		super.add(centerPanel, UIBorderLayout.CENTER, -1);
		super.add(footerPanel, UIBorderLayout.SOUTH, -1);

		// From here on, setLayout, getLayout, add, remove and removeAll of this screen and its
		// subclasses operate on the center panel.
		structured = true;

		// The default footer is OK plus Cancel; this call needs footerPanel to exist, because
		// setButtonMode casts its layout to UIFormLayout.
		setButtonMode(ButtonMode.OKCancel);
	}

	//****************************************************************
	// Center panel
	//****************************************************************

	/**
	 * Sets the layout of the center panel.
	 * 
	 * @param pLayout the layout
	 */
	@Override
	public void setLayout(ILayout pLayout)
	{
		if (structured)
		{
			centerPanel.setLayout(pLayout);
		}
		else
		{
			super.setLayout(pLayout);
		}
	}

	/**
	 * Gets the layout of the center panel.
	 * 
	 * @return the layout
	 */
	@Override
	public ILayout getLayout()
	{
		return structured ? centerPanel.getLayout() : super.getLayout();
	}

	/**
	 * Adds a component to the center panel.
	 * 
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 * @param pIndex the index or -1
	 */
	@Override
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		if (structured)
		{
			centerPanel.add(pComponent, pConstraints, pIndex);

			if (pComponent instanceof IControllable)
			{
				// Removing before adding keeps a single registration when the same component is
				// added again, for example at another index.
				pComponent.eventFocusGained().removeListener(this, "doFocusGained");
				pComponent.eventFocusGained().addListener(this, "doFocusGained");
			}
		}
		else
		{
			super.add(pComponent, pConstraints, pIndex);
		}
	}

	/**
	 * Removes a component from the center panel.
	 * 
	 * @param pComponent the component
	 */
	@Override
	public void remove(IComponent pComponent)
	{
		if (structured)
		{
			centerPanel.remove(pComponent);
		}
		else
		{
			super.remove(pComponent);
		}
	}

	/**
	 * Removes all components of the center panel.
	 */
	@Override
	public void removeAll()
	{
		if (structured)
		{
			// Clears only the content; header and footer stay, because they sit on the outer
			// screen and not in the center panel.
			centerPanel.removeAll();
		}
		else
		{
			super.removeAll();
		}
	}

	/**
	 * Gets the header panel.
	 * 
	 * @return the header panel
	 */
	public UIPanel getHeaderPanel()
	{
		return headerPanel;
	}

	/**
	 * Gets the center panel with the content of the screen.
	 * 
	 * @return the center panel
	 */
	public UIPanel getCenterPanel()
	{
		return centerPanel;
	}

	/**
	 * Gets the footer panel with the buttons.
	 * 
	 * @return the footer panel
	 */
	public UIPanel getFooterPanel()
	{
		return footerPanel;
	}

	//****************************************************************
	// Header
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public void setHeaderTitle(String pTitle)
	{
		headerTitle.setText(pTitle);

		// The header stays visible while either a title or an image remains: setHeaderTitle(null)
		// with no image hides it, while an empty title keeps it shown.
		headerPanel.setVisible(pTitle != null || headerIcon.getImage() != null);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeaderTitle()
	{
		return headerTitle.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHeaderImage(IImage pImage)
	{
		headerIcon.setImage(pImage);

		// The same rule applies from the image side, so a header hidden with
		// setHeaderVisible(false) shows again once an image or title is set.
		headerPanel.setVisible(pImage != null || headerTitle.getText() != null);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getHeaderImage()
	{
		return headerIcon.getImage();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHeaderVisible(boolean pVisible)
	{
		headerPanel.setVisible(pVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isHeaderVisible()
	{
		return headerPanel.isVisible();
	}

	//****************************************************************
	// Buttons
	//****************************************************************

	/**
	 * Sets the buttons of the footer: they are placed at the right of the footer.
	 * 
	 * @param pButtonMode the button mode
	 */
	public void setButtonMode(ButtonMode pButtonMode)
	{
		// A null mode is stored as None, so getButtonMode returns None rather than null after
		// construction.
		buttonMode = pButtonMode != null ? pButtonMode : ButtonMode.None;

		// Both buttons are removed first, so switching modes never leaves a button placed twice or
		// in an old column.
		footerPanel.remove(okButton);
		footerPanel.remove(cancelButton);

		UIFormLayout layout = (UIFormLayout)footerPanel.getLayout();

		switch (buttonMode)
		{
			case OK:
				okButton.setText("OK");
				// Column -1 addresses the last column of the form layout, which places the single
				// button at the right edge.
				footerPanel.add(okButton, layout.getConstraints(-1, 0));
				break;
			case OKCancel:
				okButton.setText("OK");
				// OK at -2 and Cancel at -1 puts Cancel rightmost with OK just before it.
				footerPanel.add(okButton, layout.getConstraints(-2, 0));
				footerPanel.add(cancelButton, layout.getConstraints(-1, 0));
				break;
			case FinishCancel:
				okButton.setText("Finish");
				footerPanel.add(okButton, layout.getConstraints(-2, 0));
				footerPanel.add(cancelButton, layout.getConstraints(-1, 0));
				break;
			default:
				break;
		}

		// In None mode the footer stays visible if other components were added to it through
		// getFooterPanel.
		footerPanel.setVisible(buttonMode != ButtonMode.None || footerPanel.getComponentCount() > 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public ButtonMode getButtonMode()
	{
		return buttonMode;
	}

	/**
	 * Shows an information with an OK button.
	 * 
	 * @param <OP> the opener type
	 * @param pOpener the opener
	 * @param pMessage the text
	 * @return the message
	 */
	public <OP> IContent showInformation(OP pOpener, String pMessage)
	{
		return getApplication().showInformation(pOpener, pMessage);
	}

	/**
	 * Shows an error with an OK button.
	 * 
	 * @param <OP> the opener type
	 * @param pOpener the opener
	 * @param pMessage the text
	 * @return the message
	 */
	public <OP> IContent showError(OP pOpener, String pMessage)
	{
		return getApplication().showError(pOpener, pMessage);
	}

	/**
	 * Closes the screen as finished: the changes are kept.
	 * 
	 * @throws Throwable if the screen can not be closed
	 */
	public void doOk() throws Throwable
	{
		// Set before close, so any check of isFinish made while closing already reads true.
		finish = true;

		try
		{
			close();
		}
		catch (Throwable th)
		{
			// A refused or failing close leaves the screen open, so it must not stay marked
			// finished; the error is rethrown unchanged.
			finish = false;

			throw th;
		}
	}

	/**
	 * Closes the screen as cancelled.
	 * 
	 * @throws Throwable if the screen can not be closed
	 */
	public void doCancel() throws Throwable
	{
		// Ensures that the following close is counted as cancel in notifyDestroy.
		finish = false;

		close();
	}

	/**
	 * Closes the screen; a close without OK is cancelled, a close that is refused is none.
	 */
	@Override
	public void notifyDestroy()
	{
		// Any close that did not start in doOk counts as cancel.
		cancel = !finish;

		try
		{
			super.notifyDestroy();
		}
		catch (RuntimeException re)
		{
			// If a runtime exception refuses the destroy, the screen stays open, so it is not
			// reported as cancelled.
			cancel = false;

			throw re;
		}
	}

	/**
	 * Gets whether the screen was closed without OK (cancelled); an open screen is not.
	 * 
	 * @return <code>true</code> if cancelled
	 */
	public boolean isCancel()
	{
		return cancel;
	}

	/**
	 * Gets whether the screen was closed with OK (finished).
	 * 
	 * @return <code>true</code> if finished
	 */
	public boolean isFinish()
	{
		return finish;
	}

}	// StyledWorkScreen
