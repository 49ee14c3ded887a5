/*
 * A content that lays out a shown component in the center and a button bar in the south, and turns
 * OK and Cancel into listener events followed by closing. Layout and child calls from outside are
 * sent on to an optional resource container, while the dialog's own structure is built through
 * super calls that skip that redirect. open chooses between a work screen application's
 * openContent and an internal frame. The closing flag is set by close and reset by open and
 * notifyVisible; while it is set, doOk and doCancel do nothing. After every change to the mode or
 * the custom buttons, updateButtons rebuilds the button bar from scratch.
 */
package com.obnodor.rad.application;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.application.event.type.ICancelDialogListener;
import com.obnodor.rad.application.event.type.IOkDialogListener;

import jvx.rad.application.IApplication;
import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.Application;
import jvx.rad.application.genui.Content;
import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IWindow;
import jvx.rad.util.EventHandler;
import jvx.rad.util.ITranslator;

/**
 * The <code>Dialog</code> is a content that shows a component with OK and Cancel buttons below it.
 * It is opened by an application (in a modal internal frame). {@link #doOk()} tells the
 * {@link #eventOk()} listeners and closes the dialog, {@link #doCancel()} tells the
 * {@link #eventCancel()} listeners and closes it; a listener that fails keeps the dialog open. With
 * {@link ButtonMode#Custom}, the dialog shows only the buttons added with
 * {@link #addLeftButton(IComponent)} and {@link #addRightButton(IComponent)}.
 */
public class Dialog extends Content implements ITranslator
{
	/**
	 * The standard buttons of a dialog.
	 */
	public enum ButtonMode
	{
		/** only OK. */
		Ok,
		/** only Cancel. */
		Cancel,
		/** OK and Cancel. */
		OkCancel,
		/** only the custom buttons. */
		Custom
	}

	/** The shown component. */
	private transient IComponent component;

	/** The panel with the buttons. */
	private transient UIPanel buttonPanel;

	/** The panel with the left buttons. */
	private transient UIPanel leftButtonPanel;

	/** The panel with the right buttons. */
	private transient UIPanel rightButtonPanel;

	/** The OK button. */
	private transient UIButton okButton;

	/** The Cancel button. */
	private transient UIButton cancelButton;

	/** The custom buttons on the left side. */
	private transient List<IComponent> leftButtons = new ArrayList<IComponent>();

	/** The custom buttons on the right side. */
	private transient List<IComponent> rightButtons = new ArrayList<IComponent>();

	/** The button mode. */
	private ButtonMode buttonMode = ButtonMode.OkCancel;

	/** The container that gets the layout and the children added to the dialog, or <code>null</code>. */
	private transient UIContainer<?> uiResourceContainer;

	/** The title. */
	private String title;

	/** Whether the dialog is modal. */
	private boolean modal = true;

	/** The listeners for OK. */
	private transient EventHandler<IOkDialogListener> eventOk;

	/** The listeners for Cancel. */
	private transient EventHandler<ICancelDialogListener> eventCancel;

	/** Whether the dialog is closing. */
	private boolean closing;

	/**
	 * Creates a new <code>Dialog</code> for a component.
	 *
	 * @param pComponent the component that the dialog shows
	 */
	public Dialog(IComponent pComponent)
	{
		super();

		// super is used because the overridden setLayout would send the layout to a resource
		// container; the dialog itself keeps this border layout with 5 pixel gaps.
		super.setLayout(new UIBorderLayout(5, 5));

		okButton = new UIButton("OK");
		// The listener is bound by method name, so renaming doOk or doCancel breaks the buttons.
		okButton.eventAction().addListener(this, "doOk");

		cancelButton = new UIButton("Cancel");
		cancelButton.eventAction().addListener(this, "doCancel");

		UIFlowLayout leftLayout = new UIFlowLayout();
		leftLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

		leftButtonPanel = new UIPanel(leftLayout);

		UIFlowLayout rightLayout = new UIFlowLayout();
		rightLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);

		rightButtonPanel = new UIPanel(rightLayout);

		buttonPanel = new UIPanel(new UIBorderLayout());
		buttonPanel.add(leftButtonPanel, UIBorderLayout.WEST);
		buttonPanel.add(rightButtonPanel, UIBorderLayout.EAST);

		// The button bar is added through super, so it always sits in the dialog itself even after
		// a resource container is set.
		super.add(buttonPanel, UIBorderLayout.SOUTH, -1);

		setComponent(pComponent);

		setPreferredSize(450, 300);

		// With the default mode OkCancel and no custom buttons, this places OK and then Cancel on
		// the right.
		updateButtons();
	}

	/**
	 * Opens a content in a new internal frame on the desktop of an application. Closing the frame
	 * cancels a dialog; other contents are destroyed.
	 *
	 * @param pApplication the application
	 * @param pTitle the title or <code>null</code>
	 * @param pModal <code>true</code> for a modal frame
	 * @param pContent the content
	 * @return the frame
	 */
	public static UIInternalFrame openInternalFrame(Application pApplication, String pTitle, boolean pModal, IContent pContent)
	{
		// The frame lives on the application's desktop pane and is centred on it below, after pack
		// has given it a size.
		UIInternalFrame frame = new UIInternalFrame(pApplication.getDesktopPane());
		frame.setLayout(new UIBorderLayout());
		frame.setTitle(pTitle);
		frame.setModal(pModal);
		frame.setClosable(true);
		frame.setResizable(true);
		frame.setIconifiable(false);
		frame.setMaximizable(false);

		frame.add(pContent, UIBorderLayout.CENTER);

		frame.eventWindowClosing().addListener(pEvent ->
		{
			// A dialog is closed through doCancel, so its Cancel listeners run, and a listener
			// that throws keeps it open. Any other content has its frame disposed and is then
			// destroyed.
			if (pContent instanceof Dialog)
			{
				((Dialog)pContent).doCancel();
			}
			else
			{
				frame.dispose();

				pContent.notifyDestroy();
			}
		});

		frame.pack();
		frame.centerRelativeTo(pApplication.getDesktopPane());
		frame.setVisible(true);

		// Called after the frame is shown; for a dialog this resets closing and copies the title
		// into the frame.
		pContent.notifyVisible();

		return frame;
	}

	/**
	 * Opens the dialog with an application: a work screen application opens it as content, another
	 * application in an internal frame on its desktop.
	 *
	 * @param pApplication the application
	 * @throws Throwable if the dialog can not be opened
	 */
	public void open(IApplication pApplication) throws Throwable
	{
		// Reset so that a dialog closed before can be opened again and react to OK and Cancel.
		closing = false;

		// A work screen application is checked first. The Application tested next is the jvx genui
		// type, so subclasses such as this package's Application match it too.
		if (pApplication instanceof IWorkScreenApplication)
		{
			((IWorkScreenApplication)pApplication).openContent(pApplication, title, modal, this);
		}
		else if (pApplication instanceof Application)
		{
			openInternalFrame((Application)pApplication, title, modal, this);
		}
		else
		{
			// Any other application, and null, is refused before anything is shown.
			throw new IllegalArgumentException("The dialog can not be opened without application!");
		}
	}

	/**
	 * Sets the component that the dialog shows.
	 *
	 * @param pComponent the component or <code>null</code>
	 */
	public void setComponent(IComponent pComponent)
	{
		if (component != null)
		{
			// The current component is removed through super because it sits in the dialog itself;
			// the overridden indexOf and remove would look in the resource container.
			super.remove(super.indexOf(component));
		}

		component = pComponent;

		if (pComponent != null)
		{
			super.add(pComponent, UIBorderLayout.CENTER, -1);
		}
	}

	/**
	 * Gets the component that the dialog shows.
	 *
	 * @return the component or <code>null</code>
	 */
	public IComponent getComponent()
	{
		return component;
	}

	/**
	 * Sets the container that gets the layout and the children that are added to the dialog (e.g.
	 * the shown panel).
	 *
	 * @param pContainer the container or <code>null</code> for the dialog itself
	 */
	public void setUIResourceContainer(UIContainer<?> pContainer)
	{
		// The dialog itself is stored as null, because the overrides would otherwise call back
		// into themselves without end.
		uiResourceContainer = pContainer == this ? null : pContainer;
	}

	/**
	 * Gets the container that gets the layout and the children that are added to the dialog.
	 *
	 * @return the container
	 */
	public IContainer getUIResourceContainer()
	{
		return uiResourceContainer == null ? this : uiResourceContainer;
	}

	/**
	 * Sets the layout of the resource container.
	 *
	 * @param pLayout the layout
	 */
	@Override
	public void setLayout(ILayout pLayout)
	{
		// This method and the ones below go to the resource container when one is set, so counts,
		// indexes and children there don't include the shown component or the button bar.
		if (uiResourceContainer != null)
		{
			uiResourceContainer.setLayout(pLayout);
		}
		else
		{
			super.setLayout(pLayout);
		}
	}

	/**
	 * Gets the layout of the resource container.
	 *
	 * @return the layout
	 */
	@Override
	public ILayout getLayout()
	{
		if (uiResourceContainer != null)
		{
			return uiResourceContainer.getLayout();
		}

		return super.getLayout();
	}

	/**
	 * Adds a component to the resource container.
	 *
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 * @param pIndex the index or -1
	 */
	@Override
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		if (uiResourceContainer != null)
		{
			uiResourceContainer.add(pComponent, pConstraints, pIndex);
		}
		else
		{
			super.add(pComponent, pConstraints, pIndex);
		}
	}

	/**
	 * Removes a component of the resource container.
	 *
	 * @param pIndex the index
	 */
	@Override
	public void remove(int pIndex)
	{
		if (uiResourceContainer != null)
		{
			uiResourceContainer.remove(pIndex);
		}
		else
		{
			super.remove(pIndex);
		}
	}

	/**
	 * Removes a component of the resource container.
	 *
	 * @param pComponent the component
	 */
	@Override
	public void remove(IComponent pComponent)
	{
		if (uiResourceContainer != null)
		{
			uiResourceContainer.remove(pComponent);
		}
		else
		{
			super.remove(pComponent);
		}
	}

	/**
	 * Gets the number of components of the resource container.
	 *
	 * @return the number
	 */
	@Override
	public int getComponentCount()
	{
		return uiResourceContainer != null ? uiResourceContainer.getComponentCount() : super.getComponentCount();
	}

	/**
	 * Gets a component of the resource container.
	 *
	 * @param pIndex the index
	 * @return the component
	 */
	@Override
	public UIComponent getComponent(int pIndex)
	{
		return uiResourceContainer != null ? uiResourceContainer.getComponent(pIndex) : super.getComponent(pIndex);
	}

	/**
	 * Gets the index of a component of the resource container.
	 *
	 * @param pComponent the component
	 * @return the index or -1
	 */
	@Override
	public int indexOf(IComponent pComponent)
	{
		return uiResourceContainer != null ? uiResourceContainer.indexOf(pComponent) : super.indexOf(pComponent);
	}

	/**
	 * Gets the OK button.
	 *
	 * @return the button
	 */
	public UIButton getOkButton()
	{
		return okButton;
	}

	/**
	 * Gets the Cancel button.
	 *
	 * @return the button
	 */
	public UIButton getCancelButton()
	{
		return cancelButton;
	}

	/**
	 * Sets which standard buttons the dialog shows.
	 *
	 * @param pButtonMode the button mode
	 */
	public void setButtonMode(ButtonMode pButtonMode)
	{
		// null falls back to OkCancel, so the mode is never null when updateButtons reads it.
		buttonMode = pButtonMode == null ? ButtonMode.OkCancel : pButtonMode;

		updateButtons();
	}

	/**
	 * Gets which standard buttons the dialog shows.
	 *
	 * @return the button mode
	 */
	public ButtonMode getButtonMode()
	{
		return buttonMode;
	}

	/**
	 * Adds a custom button on the left side.
	 *
	 * @param pButton the button
	 */
	public void addLeftButton(IComponent pButton)
	{
		// Removing the button from the other side first moves it instead of showing it twice.
		rightButtons.remove(pButton);
		leftButtons.add(pButton);

		updateButtons();
	}

	/**
	 * Adds a custom button on the right side.
	 *
	 * @param pButton the button
	 */
	public void addRightButton(IComponent pButton)
	{
		leftButtons.remove(pButton);
		rightButtons.add(pButton);

		updateButtons();
	}

	/**
	 * Places the buttons: the custom buttons, and the standard buttons of the mode on the right.
	 */
	private void updateButtons()
	{
		// Both panels are cleared and refilled each time, so the shown order always follows the
		// lists.
		leftButtonPanel.removeAll();
		rightButtonPanel.removeAll();

		for (IComponent button : leftButtons)
		{
			leftButtonPanel.add(button);
		}

		for (IComponent button : rightButtons)
		{
			rightButtonPanel.add(button);
		}

		// OK is added only when it isn't already a custom button, so the result of getOkButton can
		// be placed at a custom position without appearing twice; Custom mode adds neither
		// standard button.
		if ((buttonMode == ButtonMode.Ok || buttonMode == ButtonMode.OkCancel) && !rightButtons.contains(okButton) && !leftButtons.contains(okButton))
		{
			rightButtonPanel.add(okButton);
		}

		if ((buttonMode == ButtonMode.Cancel || buttonMode == ButtonMode.OkCancel) && !rightButtons.contains(cancelButton) && !leftButtons.contains(cancelButton))
		{
			rightButtonPanel.add(cancelButton);
		}

		// The bar is hidden when both panels are empty, for example in Custom mode with no custom
		// buttons.
		buttonPanel.setVisible(leftButtonPanel.getComponentCount() > 0 || rightButtonPanel.getComponentCount() > 0);
	}

	/**
	 * Sets the title that the frame of the dialog shows.
	 *
	 * @param pTitle the title
	 */
	public void setTitle(String pTitle)
	{
		title = pTitle;

		// If the dialog is already shown, the window title changes at once; otherwise
		// notifyVisible applies it later.
		IWindow window = getWindow();

		if (window != null)
		{
			window.setTitle(pTitle);
		}
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Sets whether the dialog is opened modal.
	 *
	 * @param pModal <code>true</code> for modal
	 */
	public void setModal(boolean pModal)
	{
		modal = pModal;
	}

	/**
	 * Gets whether the dialog is opened modal.
	 *
	 * @return <code>true</code> if modal
	 */
	public boolean isModal()
	{
		return modal;
	}

	/**
	 * Gets the event handler for OK.
	 *
	 * @return the event handler
	 */
	public EventHandler<IOkDialogListener> eventOk()
	{
		if (eventOk == null)
		{
			// Created on first request. While it is still null, dispatchAndClose skips dispatching
			// and just closes.
			eventOk = new EventHandler<IOkDialogListener>(IOkDialogListener.class);
		}

		return eventOk;
	}

	/**
	 * Gets the event handler for Cancel.
	 *
	 * @return the event handler
	 */
	public EventHandler<ICancelDialogListener> eventCancel()
	{
		if (eventCancel == null)
		{
			eventCancel = new EventHandler<ICancelDialogListener>(ICancelDialogListener.class);
		}

		return eventCancel;
	}

	/**
	 * Confirms the dialog: the OK listeners are told, then the dialog closes. If a listener fails,
	 * the dialog stays open and the error is thrown on (a checked one wrapped in a
	 * {@link RuntimeException}).
	 */
	public void doOk()
	{
		// While closing is set, a second click or a frame close event does nothing.
		if (!closing)
		{
			dispatchAndClose(eventOk);
		}
	}

	/**
	 * Cancels the dialog: the Cancel listeners are told, then the dialog closes. If a listener fails,
	 * the dialog stays open and the error is thrown on (a checked one wrapped in a
	 * {@link RuntimeException}).
	 */
	public void doCancel()
	{
		if (!closing)
		{
			dispatchAndClose(eventCancel);
		}
	}

	/**
	 * Tells the listeners of a handler that this dialog was confirmed or cancelled, then closes the
	 * dialog.
	 *
	 * @param pHandler the event handler, or <code>null</code> if nobody listens
	 */
	private void dispatchAndClose(EventHandler<?> pHandler)
	{
		try
		{
			if (pHandler != null)
			{
				// If a listener throws, close is never reached, so closing stays false and the
				// dialog stays open and can be confirmed or cancelled again.
				pHandler.dispatchEvent(this);
			}

			close();
		}
		catch (RuntimeException | java.lang.Error e)
		{
			// Unchecked exceptions and errors are rethrown unchanged.
			throw e;
		}
		catch (Throwable th)
		{
			// Checked exceptions are wrapped, because doOk and doCancel declare none.
			throw new RuntimeException(th);
		}
	}

	/**
	 * Gets the window that shows the dialog.
	 *
	 * @return the window or <code>null</code>
	 */
	private IWindow getWindow()
	{
		IContainer parent = getParent();

		// Walks up the parents until it finds a window; the result is null when the dialog isn't
		// shown in one.
		while (parent != null && !(parent instanceof IWindow))
		{
			parent = parent.getParent();
		}

		return (IWindow)parent;
	}

	/**
	 * Closes the dialog: the application that opened it closes it, otherwise its window is disposed.
	 *
	 * @throws Throwable if closing fails
	 */
	private void close() throws Throwable
	{
		// Set first, so that doOk or doCancel calls made while the window is being disposed do
		// nothing.
		closing = true;

		IWindow window = getWindow();

		IApplication app = ApplicationUtil.getApplication(this);

		// A remote work screen application that opened the dialog with openContent closes it
		// itself.
		if (app instanceof RemoteWorkScreenApplication)
		{
			((RemoteWorkScreenApplication)app).close(this, true);
		}

		// The window may already be disposed by that close; checking avoids disposing it twice.
		if (window != null && !window.isDisposed())
		{
			window.dispose();
		}

		// Runs on every successful close, whichever way the dialog was opened.
		notifyDestroy();
	}

	/**
	 * Notifies the dialog that it became visible; the frame shows the title.
	 */
	@Override
	public void notifyVisible()
	{
		super.notifyVisible();

		// A dialog shown again after closing reacts to OK and Cancel once more.
		closing = false;

		IWindow window = getWindow();

		if (window != null && title != null)
		{
			// A title set before the dialog had a window is only stored, so it is copied into the
			// window here.
			window.setTitle(title);
		}
	}
}
