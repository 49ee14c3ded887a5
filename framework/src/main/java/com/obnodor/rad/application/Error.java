/*
 * Keeps a list of throwables and a parallel list of their display messages, and shows them in a
 * modal internal frame. The first message goes in the top text area, and every stack trace goes in
 * a details panel. addError appends to both lists and rebuilds both texts, so errors added while
 * the frame is open appear at once. The details toggle calls updateAnchors, which re-wires the
 * form layout anchors so the buttons sit either above the details panel or at the bottom margin.
 * OK and the window-closing event both dispose the frame and clear the lists through
 * notifyDestroy.
 */
package com.obnodor.rad.application;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import jvx.rad.application.IContent;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UITextArea;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * The <code>Error</code> is a modal internal frame that shows errors: the message of the first
 * error, an OK button that closes it, and a details button that shows the stack traces of all
 * errors below the buttons. Errors are added with {@link #addError(Throwable)}; while the frame
 * is open, new errors are added to it.
 */
public class Error extends UIInternalFrame implements IContent
{
	/** The errors. */
	private transient List<Throwable> errors = new ArrayList<Throwable>();

	/** The messages of the errors. */
	private transient List<String> messages = new ArrayList<String>();

	/** The object that opened the error. */
	private transient Object opener;

	/** The text area with the message. */
	private transient UITextArea textArea;

	/** The OK button. */
	private transient UIButton okButton;

	/** The button that shows the details. */
	private transient UIToggleButton detailsButton;

	/** The panel with the details. */
	private transient UIGroupPanel detailsGroupPanel;

	/** The text area with the stack traces. */
	private transient UITextArea detailsTextArea;

	/**
	 * Creates a new <code>Error</code> on a desktop.
	 *
	 * @param pDesktop the desktop
	 */
	public Error(IDesktopPanel pDesktop)
	{
		super(pDesktop);

		initComponents();
	}

	/**
	 * Creates the components.
	 */
	private void initComponents()
	{
		setTitle("Error");
		setModal(true);
		setClosable(true);
		setResizable(true);
		setIconifiable(false);
		setMaximizable(false);

		UIFormLayout layout = new UIFormLayout();

		setLayout(layout);

		textArea = new UITextArea();
		textArea.setEditable(false);
		textArea.setWordWrap(true);
		textArea.setPreferredSize(400, 80);

		okButton = new UIButton("OK");
		okButton.eventAction().addListener(this, "doOk");

		detailsButton = new UIToggleButton("Details");
		detailsButton.eventAction().addListener(this, "doDetails");

		detailsTextArea = new UITextArea();
		detailsTextArea.setEditable(false);
		detailsTextArea.setPreferredSize(400, 200);

		detailsGroupPanel = new UIGroupPanel("Details");
		detailsGroupPanel.setLayout(new UIBorderLayout());
		detailsGroupPanel.add(detailsTextArea, UIBorderLayout.CENTER);

		// Only the bottom and right anchors are given, so the OK button keeps its preferred size
		// in the bottom right corner; the other components are anchored relative to it.
		add(okButton, layout.getConstraints(null, null, layout.getBottomMarginAnchor(), layout.getRightMarginAnchor()));

		IConstraints okConstraints = layout.getConstraints(okButton);

		// The details button shares the OK button's top and bottom anchors, so both stay on one
		// row, and it ends 5 pixels left of the OK button.
		add(detailsButton, layout.getConstraints(okConstraints.getTopAnchor(), null, okConstraints.getBottomAnchor(), layout.createAnchor(okConstraints.getLeftAnchor(), -5)));

		// The message area spans from the top margin down to 7 pixels above the OK button, so it
		// grows and shrinks with the frame.
		add(textArea, layout.getConstraints(layout.getTopMarginAnchor(), layout.getLeftMarginAnchor(), layout.createAnchor(okConstraints.getTopAnchor(), -7), layout.getRightMarginAnchor()));

		// Closing the window also goes through doOk, so the lists are cleared however the frame is
		// closed.
		eventWindowClosing().addListener(this, "doOk");
	}

	/**
	 * Places the buttons and the details: the details, if shown, at the bottom and the buttons
	 * above them; otherwise the buttons at the bottom.
	 */
	protected void updateAnchors()
	{
		UIFormLayout layout = (UIFormLayout)getLayout();

		IConstraints okConstraints = layout.getConstraints(okButton);
		IConstraints detailsConstraints = layout.getConstraints(detailsButton);

		if (detailsButton.isSelected())
		{
			// The indexOf check keeps the panel from being added twice when this runs again while
			// the toggle is still selected.
			if (indexOf(detailsGroupPanel) < 0)
			{
				// The top anchor is null, so the panel keeps its preferred height and hangs from
				// the bottom margin.
				add(detailsGroupPanel, layout.getConstraints(null, layout.getLeftMarginAnchor(), layout.getBottomMarginAnchor(), layout.getRightMarginAnchor()));
			}

			IConstraints groupConstraints = layout.getConstraints(detailsGroupPanel);

			// The OK button moves up to sit 10 pixels above the top of the details panel.
			okConstraints.setBottomAnchor(layout.createAnchor(groupConstraints.getTopAnchor(), -10));
		}
		else
		{
			if (indexOf(detailsGroupPanel) >= 0)
			{
				remove(detailsGroupPanel);
			}

			okConstraints.setBottomAnchor(layout.getBottomMarginAnchor());
		}

		// Without a top anchor, the OK button's height comes from its preferred size, measured up
		// from the new bottom anchor.
		okConstraints.setTopAnchor(null);

		// The details button is re-bound to the OK button's current anchors so the two buttons
		// move together.
		detailsConstraints.setTopAnchor(okConstraints.getTopAnchor());
		detailsConstraints.setBottomAnchor(okConstraints.getBottomAnchor());

		// This keeps the same 7 pixel gap as initComponents, now measured from the OK button's new
		// position.
		layout.getConstraints(textArea).setBottomAnchor(layout.createAnchor(layout.getConstraints(okButton).getTopAnchor(), -7));
	}

	/**
	 * Shows or hides the details.
	 */
	public void doDetails()
	{
		updateAnchors();

		// pack only runs when isNotified() is true; otherwise the new anchors apply at the next
		// layout.
		if (isNotified())
		{
			pack();
		}
	}

	/**
	 * Closes the error; the errors are forgotten.
	 */
	public void doOk()
	{
		dispose();

		// dispose has already run, so notifyDestroy's isDisposed check skips a second dispose and
		// only clears the lists.
		notifyDestroy();
	}

	/**
	 * Adds an error. The first error's message is shown, the details show all errors.
	 *
	 * @param pError the error
	 */
	public void addError(Throwable pError)
	{
		String message = pError.getMessage();

		// A null or blank message falls back to the class name; for example, a
		// NullPointerException without a message shows "java.lang.NullPointerException".
		if (message == null || message.trim().length() == 0)
		{
			message = pError.getClass().getName();
		}

		// Both lists grow together, so index i names the same error in getErrors and getMessages.
		errors.add(pError);
		messages.add(message);

		updateTexts();
	}

	/**
	 * Shows the message of the first error and the stack traces of all errors.
	 */
	private void updateTexts()
	{
		// Only the first message is shown here; later errors change only the details text.
		textArea.setText(getMessage());

		StringWriter details = new StringWriter();
		PrintWriter writer = new PrintWriter(details);

		for (Throwable error : errors)
		{
			error.printStackTrace(writer);
			// The empty line separates one stack trace from the next.
			writer.println();
		}

		// Flushing pushes everything printed into the StringWriter before toString reads it.
		writer.flush();

		detailsTextArea.setText(details.toString());
	}

	/**
	 * Gets the errors.
	 *
	 * @return the errors in the order they were added
	 */
	public Throwable[] getErrors()
	{
		// toArray returns a new array, so callers cannot change the list through it.
		return errors.toArray(new Throwable[errors.size()]);
	}

	/**
	 * Gets the message that is shown: the message of the first error.
	 *
	 * @return the message or <code>null</code> without errors
	 */
	public String getMessage()
	{
		// This is null when no errors have been added, or after notifyDestroy cleared them.
		return messages.isEmpty() ? null : messages.get(0);
	}

	/**
	 * Gets the messages of all errors.
	 *
	 * @return the messages, in step with {@link #getErrors()}
	 */
	public String[] getMessages()
	{
		return messages.toArray(new String[messages.size()]);
	}

	/**
	 * Gets whether the details are shown.
	 *
	 * @return <code>true</code> if shown
	 */
	public boolean isDetailsVisible()
	{
		return detailsButton.isSelected();
	}

	/**
	 * Sets the object that opened the error (e.g. the application).
	 *
	 * @param pOpener the opener
	 */
	public void setOpener(Object pOpener)
	{
		opener = pOpener;
	}

	/**
	 * Gets the object that opened the error.
	 *
	 * @return the opener
	 */
	public Object getOpener()
	{
		return opener;
	}

	/**
	 * Gets the text area with the message.
	 *
	 * @return the text area
	 */
	public UITextArea getTextArea()
	{
		return textArea;
	}

	/**
	 * Gets the OK button.
	 *
	 * @return the button
	 */
	public UIButton getOKButton()
	{
		return okButton;
	}

	/**
	 * Gets the button that shows the details.
	 *
	 * @return the button
	 */
	public UIToggleButton getDetailsButton()
	{
		return detailsButton;
	}

	/**
	 * Gets the panel with the details.
	 *
	 * @return the panel
	 */
	public UIGroupPanel getDetailsGroupPanel()
	{
		return detailsGroupPanel;
	}

	/**
	 * Notifies the error that it became visible; the OK button gets the focus.
	 */
	public void notifyVisible()
	{
		okButton.requestFocus();
	}

	/**
	 * Notifies the error that it is destroyed: it is closed and its errors are forgotten.
	 */
	public void notifyDestroy()
	{
		// After doOk the frame is already disposed, so the check avoids a second dispose.
		if (!isDisposed())
		{
			dispose();
		}

		// Clearing both lists keeps them in step; the next addError supplies the first message
		// again.
		errors.clear();
		messages.clear();
	}
}
