/*
 * Builds messages and dialogs on a desktop panel, with the Swing factory set up once for the
 * class, then presses their buttons through doOk and doNotOk and checks counters and frame state.
 * The test instance is the message's opener, so the action names given to the message resolve to
 * doYes and doNo of this class and count into its fields. Dialog OK listeners are lambdas that
 * count into a one-element array.
 */
package com.obnodor.rad.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.container.UIDesktopPanel;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;

/**
 * Tests the buttons of messages and dialogs: a message calls the action of its opener once and
 * closes; a dialog tells its OK listeners and closes its frame, unless a listener fails.
 */
public class MessageDialogTest
{
	/** The calls of {@link #doYes()}. */
	private int yesCount;

	/** The calls of {@link #doNo()}. */
	private int noCount;

	/**
	 * Uses the Swing factory.
	 */
	@BeforeAll
	public static void setUpFactory()
	{
		// The returned factory is not kept; the call is made for the factory it provides to the UI
		// classes created later.
		UIFactoryManager.getFactoryInstance(SwingFactory.class);
	}

	/**
	 * The yes action of the opener.
	 */
	public void doYes()
	{
		yesCount++;
	}

	/**
	 * The no action of the opener.
	 */
	public void doNo()
	{
		noCount++;
	}

	/**
	 * A question has yes and no, but no cancel button; yes closes it and calls the yes action once.
	 *
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMessageAction() throws Throwable
	{
		UIDesktopPanel desktop = new UIDesktopPanel();

		// The last two arguments name the opener's methods for OK and not-OK; with YES_NO the OK
		// button reads Yes and the not-OK button reads No.
		Message message = new Message(desktop, Message.MESSAGE_ICON_QUESTION, Message.MESSAGE_BUTTON_YES_NO, "Delete?", "doYes", "doNo");
		message.setOpener(this);

		assertNull(message.getCancelButton());
		assertEquals("Yes", message.getOKButton().getText());
		assertEquals("No", message.getNotOKButton().getText());

		message.setVisible(true);

		// Expected to close the message and call doYes exactly once.
		message.doOk();

		assertEquals(1, yesCount);
		assertTrue(message.isDisposed());

		// a message does only one action
		message.doNotOk();

		assertEquals(0, noCount);
	}

	/**
	 * OK tells the listeners and closes the frame of the dialog, which opens again when shown; a failing listener
	 * keeps it open.
	 *
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDialogOk() throws Throwable
	{
		UIDesktopPanel desktop = new UIDesktopPanel();

		// An array element, because a lambda cannot assign to a captured local variable.
		int[] okCount = new int[1];

		UIInternalFrame frame = new UIInternalFrame(desktop);
		frame.setLayout(new UIBorderLayout());

		Dialog dialog = new Dialog(new UIPanel());
		dialog.eventOk().addListener(pDialog -> okCount[0]++);

		// The dialog sits in a frame because closing on OK acts on the frame that holds it.
		frame.add(dialog, UIBorderLayout.CENTER);
		frame.setVisible(true);

		dialog.doOk();

		assertEquals(1, okCount[0]);
		assertTrue(frame.isDisposed());

		// the closed frame shows again as an open frame
		frame.setVisible(true);

		assertFalse(frame.isClosed());

		UIInternalFrame frame2 = new UIInternalFrame(desktop);
		frame2.setLayout(new UIBorderLayout());

		Dialog dialog2 = new Dialog(new UIPanel());
		dialog2.eventOk().addListener(pDialog ->
		{
			throw new IllegalStateException("invalid input");
		});

		frame2.add(dialog2, UIBorderLayout.CENTER);
		frame2.setVisible(true);

		// The listener's exception leaves doOk unchanged and the frame stays open.
		assertThrows(IllegalStateException.class, dialog2::doOk);
		assertFalse(frame2.isDisposed());
	}
}
