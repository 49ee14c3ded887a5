/*
 * Runs as a panel with a border layout that a UILauncher shows; its content pane and application
 * pane are that panel itself. The desktop for internal frames is created by getDesktopPane on
 * first use and put in the center. All message overloads build a Message on that desktop and end
 * in showMessage(OP, Message), which records it in the messages list; the list is guarded by its
 * own lock, pruned of disposed messages on read and emptied by notifyDestroy. The setup class
 * named by the launcher parameter is loaded and applied only on the first notifyVisible.
 */
package jvx.rad.application.genui;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.application.Message;

import jvx.rad.application.IApplication;
import jvx.rad.application.IContent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.container.UIDesktopPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.IPanel;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>Application</code> is the generic base of applications: a panel that its
 * {@link UILauncher} shows. It has a desktop for internal frames and shows messages (information,
 * warnings, errors and questions) as {@link Message}s on that desktop. When it becomes visible, the
 * setup named by the launcher parameter {@link #PARAM_SETUP_CLASSNAME} is applied.
 */
public class Application extends UIContainer<IPanel> implements IApplication
{
	/** The launcher parameter with the class name of the application setup. */
	public static final String PARAM_SETUP_CLASSNAME = "Application.setup.classname";

	/** The launcher. */
	private transient UILauncher launcher;

	/** The desktop for internal frames. */
	private transient UIDesktopPanel desktopPane;

	/** The open messages. */
	private transient List<Message> messages = new ArrayList<Message>();

	/** Whether the application setup was applied. */
	private boolean setupApplied;

	/**
	 * Creates a new <code>Application</code> for a launcher.
	 *
	 * @param pLauncher the launcher
	 */
	public Application(UILauncher pLauncher)
	{
		// The panel comes from the current UI factory, so the application uses whatever
		// implementation that factory creates.
		super(UIFactoryManager.getFactory().createPanel());

		launcher = pLauncher;

		// A border layout is needed because getDesktopPane adds the desktop with the CENTER
		// constraint.
		setLayout(new UIBorderLayout());
	}

	/**
	 * Gets the launcher of the application.
	 *
	 * @return the launcher
	 */
	public UILauncher getLauncher()
	{
		return launcher;
	}

	/**
	 * Gets a parameter of the application: the launcher parameter with that name.
	 *
	 * @param pName the name, e.g. <code>Application.Menu.groups.flat</code>
	 * @return the value or <code>null</code>
	 */
	public Object getParameter(String pName)
	{
		// Without a launcher every parameter is null.
		return launcher != null ? launcher.getParameter(pName) : null;
	}

	/**
	 * Gets the container for the contents of the application; it is the application itself.
	 *
	 * @return the content pane
	 */
	public IContainer getContentPane()
	{
		// Because this returns the panel itself, contents and the desktop are added straight to
		// the application.
		return this;
	}

	/**
	 * Gets the pane of the application that holds the menu and the content pane; it is the
	 * application itself.
	 *
	 * @return the application pane
	 */
	public IContainer getApplicationPane()
	{
		return this;
	}

	/**
	 * Gets the desktop for internal frames (screens, dialogs and messages). It is created on first
	 * use and placed in the center of the content pane.
	 *
	 * @return the desktop
	 */
	public UIDesktopPanel getDesktopPane()
	{
		// Created lazily, so an application that never shows a frame or message has no desktop in
		// its layout.
		if (desktopPane == null)
		{
			desktopPane = new UIDesktopPanel();

			getContentPane().add(desktopPane, UIBorderLayout.CENTER);
		}

		return desktopPane;
	}

	/**
	 * Notifies the application that it became visible. The application setup is applied once.
	 */
	public void notifyVisible()
	{
		if (!setupApplied)
		{
			// The flag is set before the setup runs, so a setup that fails is not tried again on
			// the next notifyVisible.
			setupApplied = true;

			String className = launcher != null ? launcher.getParameter(PARAM_SETUP_CLASSNAME) : null;

			if (className != null && className.trim().length() > 0)
			{
				try
				{
					// The thread's context class loader is preferred; the loader of this class is
					// the fallback when the thread has none.
					ClassLoader loader = Thread.currentThread().getContextClassLoader();

					if (loader == null)
					{
						loader = getClass().getClassLoader();
					}

					// The name is trimmed, so " a.B " loads a.B; the class needs a public
					// no-argument constructor and must implement IApplicationSetup, otherwise the
					// reflection call or the cast throws and lands in the catch below.
					IApplicationSetup setup = (IApplicationSetup)Class.forName(className.trim(), true, loader).getConstructor().newInstance();

					setup.apply(this);
				}
				catch (Throwable th)
				{
					// Any error is shown instead of thrown, so notifyVisible always returns
					// normally.
					ExceptionHandler.show(th);
				}
			}
		}
	}

	/**
	 * Notifies the application that it is destroyed; all open messages are closed.
	 */
	public void notifyDestroy()
	{
		doCloseAllMessages();
	}

	//****************************************************************
	// Messages
	//****************************************************************

	/**
	 * Gets the open messages.
	 *
	 * @return the messages, in the order they were opened
	 */
	public List<Message> getMessages()
	{
		synchronized (messages)
		{
			// Pruning here keeps the list from growing with messages that were disposed elsewhere;
			// returning a copy lets callers dispose messages while iterating without holding the
			// lock.
			messages.removeIf(msg -> msg.isDisposed());

			return new ArrayList<Message>(messages);
		}
	}

	/**
	 * Closes all open messages.
	 */
	public void doCloseAllMessages()
	{
		for (Message msg : getMessages())
		{
			// Disposal runs on the snapshot, outside the lock.
			msg.dispose();
		}

		synchronized (messages)
		{
			messages.clear();
		}
	}

	/**
	 * Shows a message. The actions of its buttons are methods of the opener.
	 *
	 * @param <OP> the opener type
	 * @param pOpener the object that opens the message and whose methods are the button actions
	 * @param pMessage the message
	 * @return the message
	 */
	public <OP> IContent showMessage(OP pOpener, Message pMessage)
	{
		// The opener is set first, since the button action names refer to methods of the opener.
		pMessage.setOpener(pOpener);

		synchronized (messages)
		{
			// Recorded before it is shown, so getMessages and doCloseAllMessages already see it.
			messages.add(pMessage);
		}

		// pack gives the message its size, which centering needs; getDesktopPane creates the
		// desktop here if it does not exist yet.
		pMessage.pack();
		pMessage.centerRelativeTo(getDesktopPane());
		pMessage.setVisible(true);
		// The message is notified only after it is shown.
		pMessage.notifyVisible();

		return pMessage;
	}

	/**
	 * Shows a message.
	 *
	 * @param <OP> the opener type
	 * @param pOpener the object whose methods are the button actions
	 * @param pIconType the icon type ({@link Message#MESSAGE_ICON_INFO} ...)
	 * @param pButtonType the button type ({@link Message#MESSAGE_BUTTON_OK} ...)
	 * @param pMessage the text
	 * @param pOkAction the method of the opener for the ok (yes) button or <code>null</code>
	 * @param pNotOkAction the method of the opener for the not ok (no) button or <code>null</code>
	 * @return the message
	 */
	public <OP> IContent showMessage(OP pOpener, int pIconType, int pButtonType, String pMessage, String pOkAction, String pNotOkAction)
	{
		// The message is built with the desktop as its parent, which also creates the desktop on
		// first use.
		return showMessage(pOpener, new Message(getDesktopPane(), pIconType, pButtonType, pMessage, pOkAction, pNotOkAction));
	}

	/**
	 * Shows a message with three buttons.
	 *
	 * @param <OP> the opener type
	 * @param pOpener the object whose methods are the button actions
	 * @param pIconType the icon type
	 * @param pButtonType the button type
	 * @param pMessage the text
	 * @param pOkAction the method of the opener for the ok (yes) button or <code>null</code>
	 * @param pNotOkAction the method of the opener for the not ok (no) button or <code>null</code>
	 * @param pCancelAction the method of the opener for the cancel button or <code>null</code>
	 * @return the message
	 */
	public <OP> IContent showMessage(OP pOpener, int pIconType, int pButtonType, String pMessage, String pOkAction, String pNotOkAction, String pCancelAction)
	{
		return showMessage(pOpener, new Message(getDesktopPane(), pIconType, pButtonType, pMessage, pOkAction, pNotOkAction, pCancelAction));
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
		// Information, warning and error differ only in the icon: each has a single OK button and
		// null actions.
		return showMessage(pOpener, Message.MESSAGE_ICON_INFO, Message.MESSAGE_BUTTON_OK, pMessage, null, null);
	}

	/**
	 * Shows a warning with an OK button.
	 *
	 * @param <OP> the opener type
	 * @param pOpener the opener
	 * @param pMessage the text
	 * @return the message
	 */
	public <OP> IContent showWarning(OP pOpener, String pMessage)
	{
		return showMessage(pOpener, Message.MESSAGE_ICON_WARNING, Message.MESSAGE_BUTTON_OK, pMessage, null, null);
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
		return showMessage(pOpener, Message.MESSAGE_ICON_ERROR, Message.MESSAGE_BUTTON_OK, pMessage, null, null);
	}

	/**
	 * Shows a question with yes and no buttons.
	 *
	 * @param <OP> the opener type
	 * @param pOpener the opener
	 * @param pMessage the text
	 * @param pOkAction the method of the opener for yes or <code>null</code>
	 * @return the message
	 */
	public <OP> IContent showQuestion(OP pOpener, String pMessage, String pOkAction)
	{
		// The no button gets a null action.
		return showQuestion(pOpener, pMessage, pOkAction, null);
	}

	/**
	 * Shows a question with yes and no buttons.
	 *
	 * @param <OP> the opener type
	 * @param pOpener the opener
	 * @param pMessage the text
	 * @param pOkAction the method of the opener for yes or <code>null</code>
	 * @param pCancelAction the method of the opener for no or <code>null</code>
	 * @return the message
	 */
	public <OP> IContent showQuestion(OP pOpener, String pMessage, String pOkAction, String pCancelAction)
	{
		// The cancel action is passed as the not-ok action, so it belongs to the no button of the
		// yes/no message.
		return showMessage(pOpener, Message.MESSAGE_ICON_QUESTION, Message.MESSAGE_BUTTON_YES_NO, pMessage, pOkAction, pCancelAction);
	}
}
