/*
 * Builds a modal internal frame from an icon type, a button type and a text, and routes each
 * button press to an opener method chosen by name. The constructors only store values;
 * initComponents then builds the icon, the label and a button row whose buttons depend on the
 * button type. updateText renders the translated text into the label. Every button and the
 * window-closing event end in doAction, which disposes the frame once and calls the named action
 * through invoke, passing the message itself to methods that take one parameter. setInput adds an
 * editor bound to a data row, so an action can read the entered value through getDataRow.
 */
package com.obnodor.rad.application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jvx.rad.application.IContent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.model.IDataRow;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.container.IDesktopPanel;

/**
 * The <code>Message</code> is a modal internal frame that shows a text with an icon and buttons:
 * an information, warning, error or question. The buttons call methods of the opener, by name:
 * the ok (or yes) action, the not ok (or no) action and the cancel action. Pressing a button closes
 * the message before its action is called.
 */
public class Message extends UIInternalFrame implements IContent
{
	/** Icon type: information. */
	public static final int MESSAGE_ICON_INFO = 0;

	/** Icon type: warning. */
	public static final int MESSAGE_ICON_WARNING = 1;

	/** Icon type: error. */
	public static final int MESSAGE_ICON_ERROR = 2;

	/** Icon type: question. */
	public static final int MESSAGE_ICON_QUESTION = 3;

	/** Button type: OK and Cancel. */
	public static final int MESSAGE_BUTTON_OK_CANCEL = 4;

	/** Button type: Yes and No. */
	public static final int MESSAGE_BUTTON_YES_NO = 5;

	/** Button type: OK. */
	public static final int MESSAGE_BUTTON_OK = 6;

	/** Button type: Yes, No and Cancel. */
	public static final int MESSAGE_BUTTON_YES_NO_CANCEL = 7;

	/** The icon type. */
	private int iconType;

	/** The button type. */
	private int buttonType;

	/** The untranslated text. */
	private String text;

	/** The method of the opener for the ok button. */
	private String okAction;

	/** The method of the opener for the not ok button. */
	private String notOkAction;

	/** The method of the opener for the cancel button. */
	private String cancelAction;

	/** The object whose methods are the actions. */
	private transient Object opener;

	/** The text label. */
	private transient UILabel textLabel;

	/** The content panel with icon, text and input. */
	private transient UIPanel contentPanel;

	/** The ok (yes) button. */
	private transient UIButton okButton;

	/** The not ok (no) button. */
	private transient UIButton notOkButton;

	/** The cancel button. */
	private transient UIButton cancelButton;

	/** The label of the input editor. */
	private String inputLabel;

	/** The data row of the input editor. */
	private transient IDataRow dataRow;

	/** Whether a button action was done. */
	private boolean actionDone;

	/**
	 * Creates a new <code>Message</code> with up to two button actions.
	 *
	 * @param pDesktop the desktop
	 * @param pIconType the icon type
	 * @param pButtonType the button type
	 * @param pMessage the text
	 * @param pOkAction the method of the opener for the ok (yes) button or <code>null</code>
	 * @param pNotOkAction the method of the opener for the not ok (no or cancel) button or <code>null</code>
	 */
	public Message(IDesktopPanel pDesktop, int pIconType, int pButtonType, String pMessage, String pOkAction, String pNotOkAction)
	{
		// OK_CANCEL has no No button, so the not-ok action also serves as the cancel action; for
		// other types the cancel action is null. For example, (…, MESSAGE_BUTTON_OK_CANCEL, text,
		// "doSave", "doDiscard") makes both Cancel and closing the window call doDiscard.
		this(pDesktop, pIconType, pButtonType, pMessage, pOkAction, pNotOkAction, pButtonType == MESSAGE_BUTTON_OK_CANCEL ? pNotOkAction : null);
	}

	/**
	 * Creates a new <code>Message</code> with up to three button actions.
	 *
	 * @param pDesktop the desktop
	 * @param pIconType the icon type
	 * @param pButtonType the button type
	 * @param pMessage the text
	 * @param pOkAction the method of the opener for the ok (yes) button or <code>null</code>
	 * @param pNotOkAction the method of the opener for the not ok (no) button or <code>null</code>
	 * @param pCancelAction the method of the opener for the cancel button or <code>null</code>
	 */
	public Message(IDesktopPanel pDesktop, int pIconType, int pButtonType, String pMessage, String pOkAction, String pNotOkAction, String pCancelAction)
	{
		super(pDesktop);

		iconType = pIconType;
		buttonType = pButtonType;
		text = pMessage;
		okAction = pOkAction;
		notOkAction = pNotOkAction;
		cancelAction = pCancelAction;

		// initComponents reads iconType, buttonType and text, so it must run after the fields are
		// set.
		initComponents();
	}

	/**
	 * Creates the components: icon and text in the center, the buttons below.
	 */
	private void initComponents()
	{
		// Unknown icon types fall to the default cases; a value such as 9 gives the "Information"
		// title and the info image.
		setTitle(getDefaultTitle(iconType));
		setModal(true);
		setClosable(true);
		setResizable(false);
		setIconifiable(false);
		setMaximizable(false);

		UIBorderLayout layout = new UIBorderLayout(10, 10);
		layout.setMargins(10, 10, 10, 10);

		setLayout(layout);

		contentPanel = new UIPanel(new UIBorderLayout(10, 5));

		UIImage image = UIImage.getImage(getImageName(iconType));

		// The icon is added only if the image was found; otherwise the label fills the content
		// panel alone.
		if (image != null)
		{
			UIIcon icon = new UIIcon(image);
			icon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

			contentPanel.add(icon, UIBorderLayout.WEST);
		}

		textLabel = new UILabel();
		// Label translation is off because updateText already translates the text and may wrap it
		// in HTML, and the label must show that result unchanged.
		textLabel.setTranslationEnabled(false);
		textLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

		contentPanel.add(textLabel, UIBorderLayout.CENTER);

		add(contentPanel, UIBorderLayout.CENTER);

		UIFlowLayout buttonLayout = new UIFlowLayout();
		buttonLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);

		UIPanel buttonPanel = new UIPanel(buttonLayout);

		// YES_NO and YES_NO_CANCEL label the ok button Yes and add a No button. OK and OK_CANCEL
		// have no not-ok button, so getNotOKButton returns null for them.
		boolean yesNo = buttonType == MESSAGE_BUTTON_YES_NO || buttonType == MESSAGE_BUTTON_YES_NO_CANCEL;

		okButton = new UIButton(yesNo ? "Yes" : "OK");
		okButton.eventAction().addListener(this, "doOk");
		okButton.setDefaultButton(true);

		buttonPanel.add(okButton);

		if (yesNo)
		{
			notOkButton = new UIButton("No");
			notOkButton.eventAction().addListener(this, "doNotOk");

			buttonPanel.add(notOkButton);
		}

		// Only OK_CANCEL and YES_NO_CANCEL get a Cancel button; MESSAGE_BUTTON_OK and unknown
		// types show the ok button alone.
		if (buttonType == MESSAGE_BUTTON_OK_CANCEL || buttonType == MESSAGE_BUTTON_YES_NO_CANCEL)
		{
			cancelButton = new UIButton("Cancel");
			cancelButton.eventAction().addListener(this, "doCancel");

			buttonPanel.add(cancelButton);
		}

		add(buttonPanel, UIBorderLayout.SOUTH);

		// Closing the window is routed through doWindowClosing so that the action matches the
		// buttons shown.
		eventWindowClosing().addListener(this, "doWindowClosing");

		// The text is rendered last, once textLabel exists.
		updateText();
	}

	/**
	 * Gets the title for an icon type.
	 *
	 * @param pIconType the icon type
	 * @return the title
	 */
	private static String getDefaultTitle(int pIconType)
	{
		switch (pIconType)
		{
			case MESSAGE_ICON_WARNING:
				return "Warning";
			case MESSAGE_ICON_ERROR:
				return "Error";
			case MESSAGE_ICON_QUESTION:
				return "Question";
			default:
				return "Information";
		}
	}

	/**
	 * Gets the image name for an icon type.
	 *
	 * @param pIconType the icon type
	 * @return the image name
	 */
	private static String getImageName(int pIconType)
	{
		switch (pIconType)
		{
			case MESSAGE_ICON_WARNING:
				return "MESSAGE_WARNING_LARGE";
			case MESSAGE_ICON_ERROR:
				return "MESSAGE_ERROR_LARGE";
			case MESSAGE_ICON_QUESTION:
				return "MESSAGE_QUESTION_LARGE";
			default:
				return "MESSAGE_INFO_LARGE";
		}
	}

	/**
	 * Shows the translated text; line breaks are kept.
	 */
	private void updateText()
	{
		String translated = translate(text);

		// Multi-line text that is not already HTML gets escaped and its newlines become <br>. For
		// example, "a<b\nc" becomes "<html>a&lt;b<br>c</html>". Single-line text and text starting
		// with <html> pass through unchanged.
		if (translated != null && translated.indexOf('\n') >= 0 && !translated.startsWith("<html>"))
		{
			// The ampersand is replaced first so the entities made by the later replacements are
			// not escaped again.
			translated = "<html>" + translated.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</html>";
		}

		textLabel.setText(translated);
	}

	/**
	 * Applies the translation to the text too.
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		// textLabel is null until initComponents runs, so a translation update before then skips
		// updateText.
		if (textLabel != null)
		{
			updateText();
		}
	}

	/**
	 * Gets the icon type.
	 *
	 * @return the icon type
	 */
	public int getIconType()
	{
		return iconType;
	}

	/**
	 * Gets the button type.
	 *
	 * @return the button type
	 */
	public int getButtonType()
	{
		return buttonType;
	}

	/**
	 * Gets the untranslated text.
	 *
	 * @return the text
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Sets the text.
	 *
	 * @param pText the text
	 */
	public void setText(String pText)
	{
		text = pText;

		// The label is updated at once, through the same translation and HTML steps as at
		// construction.
		updateText();
	}

	/**
	 * Gets the ok (yes) button.
	 *
	 * @return the button
	 */
	public UIButton getOKButton()
	{
		return okButton;
	}

	/**
	 * Gets the not ok (no) button.
	 *
	 * @return the button or <code>null</code> if the message has none
	 */
	public UIButton getNotOKButton()
	{
		return notOkButton;
	}

	/**
	 * Gets the cancel button.
	 *
	 * @return the button or <code>null</code> if the message has none
	 */
	public UIButton getCancelButton()
	{
		return cancelButton;
	}

	/**
	 * Adds an input editor (named <code>input</code>) for a column of a data row below the text.
	 *
	 * @param pInputLabel the label of the input
	 * @param pDataRow the data row
	 * @param pColumnName the column
	 */
	public void setInput(String pInputLabel, IDataRow pDataRow, String pColumnName)
	{
		inputLabel = pInputLabel;
		dataRow = pDataRow;

		UIPanel inputPanel = new UIPanel(new UIBorderLayout(5, 5));

		if (pInputLabel != null)
		{
			inputPanel.add(new UILabel(pInputLabel), UIBorderLayout.WEST);
		}

		UIEditor editor = new UIEditor(pDataRow, pColumnName);
		// The editor is bound to the given column, so a value typed here lands in the data row
		// that an action can read through getDataRow.
		editor.setName("input");

		inputPanel.add(editor, UIBorderLayout.CENTER);

		// The input sits below the text inside the content panel, above the button row.
		contentPanel.add(inputPanel, UIBorderLayout.SOUTH);
	}

	/**
	 * Gets the label of the input editor.
	 *
	 * @return the label or <code>null</code>
	 */
	public String getInputLabel()
	{
		return inputLabel;
	}

	/**
	 * Gets the data row of the input editor.
	 *
	 * @return the data row or <code>null</code> if the message has no input
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/**
	 * Sets the object whose methods are the button actions.
	 *
	 * @param pOpener the opener
	 */
	public void setOpener(Object pOpener)
	{
		opener = pOpener;
	}

	/**
	 * Gets the object whose methods are the button actions.
	 *
	 * @return the opener
	 */
	public Object getOpener()
	{
		return opener;
	}

	/**
	 * Closes the message and calls the ok action.
	 *
	 * @throws Throwable if the action fails
	 */
	public void doOk() throws Throwable
	{
		doAction(okAction);
	}

	/**
	 * Closes the message and calls the not ok action.
	 *
	 * @throws Throwable if the action fails
	 */
	public void doNotOk() throws Throwable
	{
		doAction(notOkAction);
	}

	/**
	 * Closes the message and calls the cancel action.
	 *
	 * @throws Throwable if the action fails
	 */
	public void doCancel() throws Throwable
	{
		doAction(cancelAction);
	}

	/**
	 * Closing the frame is the same as the cancel button, or the no button without cancel button.
	 *
	 * @throws Throwable if the action fails
	 */
	public void doWindowClosing() throws Throwable
	{
		// Cancel wins if it exists; otherwise No. For OK_CANCEL, the cancel action comes from the
		// first constructor's mapping.
		if (cancelButton != null)
		{
			doCancel();
		}
		else if (notOkButton != null)
		{
			doNotOk();
		}
		else
		{
			// With only an OK button, closing counts as OK. An unknown button type also shows only
			// the ok button, but closing it just disposes the frame with no action.
			doAction(buttonType == MESSAGE_BUTTON_OK ? okAction : null);
		}
	}

	/**
	 * Closes the message and calls an action of the opener, once.
	 *
	 * @param pAction the method name or <code>null</code>
	 * @throws Throwable if the action fails
	 */
	private void doAction(String pAction) throws Throwable
	{
		// The flag lets each message fire at most one action, so a second press or a closing event
		// after the first press does nothing; notifyDestroy sets it too.
		if (actionDone)
		{
			return;
		}

		actionDone = true;

		// The frame is disposed before the action runs, so the action sees it closed and may open
		// a new message.
		dispose();

		// A null action name or a missing opener only closes the message.
		if (pAction != null && opener != null)
		{
			invoke(opener, pAction, this);
		}
	}

	/**
	 * Calls a public method of an object: without parameter or with the given parameter.
	 *
	 * @param pObject the object
	 * @param pMethodName the method name
	 * @param pParameter the parameter for a method with one parameter
	 * @throws Throwable if the method fails or does not exist
	 */
	static void invoke(Object pObject, String pMethodName, Object pParameter) throws Throwable
	{
		Method found = null;

		// getMethods lists public methods, including inherited ones. A zero-parameter match stops
		// the search and always wins. A one-parameter match whose type accepts the parameter is
		// remembered, but the search goes on. For example, with doSave() and doSave(Message),
		// doSave() is called.
		for (Method method : pObject.getClass().getMethods())
		{
			if (method.getName().equals(pMethodName))
			{
				if (method.getParameterCount() == 0)
				{
					found = method;
					break;
				}
				else if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(pParameter))
				{
					found = method;
				}
			}
		}

		if (found == null)
		{
			// This is thrown after doAction has already disposed the frame, so the message is
			// closed even when the action name is wrong.
			throw new NoSuchMethodException(pObject.getClass().getName() + "." + pMethodName);
		}

		try
		{
			if (found.getParameterCount() == 0)
			{
				found.invoke(pObject);
			}
			else
			{
				found.invoke(pObject, pParameter);
			}
		}
		catch (InvocationTargetException ite)
		{
			// Unwrapping lets callers of doOk, doNotOk and doCancel see the action's own exception
			// rather than the reflection wrapper.
			throw ite.getCause();
		}
	}

	/**
	 * Notifies the message that it became visible; the ok button gets the focus.
	 */
	public void notifyVisible()
	{
		okButton.requestFocus();
	}

	/**
	 * Notifies the message that it is destroyed; it is closed.
	 */
	public void notifyDestroy()
	{
		// The flag is set first, so a closing event fired during or after destruction calls no
		// action.
		actionDone = true;

		if (!isDisposed())
		{
			dispose();
		}
	}
}
