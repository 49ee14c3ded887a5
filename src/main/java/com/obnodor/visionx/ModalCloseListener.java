/*
 * Defers a callback until no modal frame of an AbstractVisionX is still open. Attached as a
 * window-closed listener, it moves itself to the next modal frame it finds, and once none is left
 * it passes either a Runnable or a target plus method name to UIComponent.invokeLater.
 */
package com.obnodor.visionx;

import com.obnodor.util.type.StringUtil;

import jvx.rad.genui.UIComponent;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.event.IWindowListener;
import jvx.rad.ui.event.UIWindowEvent;

final class ModalCloseListener implements IWindowListener
	{

		private Object target = null;

		private String methodName = null;

		/**
		 * Set only by the second constructor; when non-null it is used instead of target and
		 * methodName.
		 */
		private Runnable runnable = null;

		private AbstractVisionX visionX = null;

		public ModalCloseListener(AbstractVisionX aVisionX, Object aTarget, String aMethodName)
		{
			visionX = aVisionX;
			target = aTarget;
			methodName = aMethodName;
		}

		public ModalCloseListener(AbstractVisionX aVisionX, Runnable aRunnable)
		{
			visionX = aVisionX;
			runnable = aRunnable;
		}

		@Override
		public void windowClosed(UIWindowEvent aEvent)
		{
			// If another modal frame is still open, waiting moves on to that frame; the callback
			// runs only after the last one closes.
			IWindow nextModal = visionX.getFirstModalFrame();
			if (nextModal != null)
			{
				// The same instance is added, so its callback fields carry over to the next frame.
				nextModal.eventWindowClosed().addListener(this);
			}
			else
			{
				if (runnable != null)
				{
					// A runnable takes priority over the target and method name.
					UIComponent.invokeLater(runnable);
				}
				else if (target != null && !StringUtil.isEmpty(methodName))
				{
					// With a null target or an empty method name, nothing is scheduled.
					UIComponent.invokeLater(target, methodName);
				}
			}
		}

		@Override
		public void windowOpened(UIWindowEvent aEvent)
		{
		}

		@Override
		public void windowClosing(UIWindowEvent aEvent)
		{
		}

		@Override
		public void windowIconified(UIWindowEvent aEvent)
		{
		}

		@Override
		public void windowDeiconified(UIWindowEvent aEvent)
		{
		}

		@Override
		public void windowActivated(UIWindowEvent aEvent)
		{
		}

		@Override
		public void windowDeactivated(UIWindowEvent aEvent)
		{
		}

	}
