package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.util.HeadlessUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.AWTException;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import jvx.rad.application.IApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.component.UILabel;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.util.ExceptionHandler;

import org.monte.media.Format;
import org.monte.screenrecorder.ScreenRecorder;

/**
 * Shows an overlay bar below the main frame with controls for screen recording and screenshots.
 */
public class Recorder
{

	/**
	 * The {@link IApplication} this {@link Recorder} is talking to.
	 */
	IApplication application;

	/**
	 * The {@link JVxFormLayout} used for arranging all the panels.
	 */
	private JVxFormLayout formLayout = new JVxFormLayout();

	/**
	 * The {@link JFrame} being recorded.
	 */
	JFrame frame;

	/**
	 * The {@link JWindow} creating the overlay for the {@link #frame}.
	 */
	JWindow overlayWindow;

	/**
	 * The {@link JButton} for recording.
	 */
	JButton recordButton;

	/**
	 * The {@link JButton} for taking a screenshot.
	 */
	private JButton screenshotButton;

	/**
	 * The {@link JToggleButton} for selecting recording area.
	 */
	JToggleButton windowToggle;

	/**
	 * The {@link JVxButton} for canceling.
	 */
	JVxButton closeButton;

	/**
	 * The {@link UILabel} for recoding folder link.
	 */
	private UILabel linkLabel;

	/**
	 * The {@link JLabel} for ">>".
	 */
	private JLabel arrowLabel;

	/**
	 * The {@link ScreenRecorder} used for recording.
	 */
	PrefixScreenRecorder screenRecorder;

	/**
	 * The {@link File} directory used for recordings.
	 */
	File recordingsDir;

	/**
	 * The {@link List} of {@link File}s waiting for conversion.
	 */
	List<File> pendingFiles;

	/**
	 * The {@link Thread} performing the conversion.
	 */
	Thread converterThread;

	/**
	 * {@code true} if the {@link Recorder} is supposed to be visible, {@code false} if not.
	 */
	boolean visible = false;

	/**
	 * {@code true} if the overlay is temporarily suspended without losing the {@link #visible} state.
	 */
	boolean suspended = false;

	/**
	 * Creates a new {@link Recorder}.
	 * 
	 * @param pApplication the application whose frame is recorded
	 */
	public Recorder(IApplication pApplication)
	{
		application = pApplication;
		initialize();
	}

	/**
	 * Initialize the UI components of the {@link Recorder}.
	 */
	private void initialize()
	{
		// Recordings are stored in a "recordings" folder below the install directory, which the
		// link label opens.
		recordingsDir = new File(HeadlessUtil.getInstallDirectory(), "recordings");

		if (application instanceof ProjX)
		{
			((ProjX)application).eventUpdateLanguage().addListener(new RecorderLanguageListener(this));
		}

		// The launcher resource must be a JFrame; any other resource fails here with a
		// ClassCastException.
		frame = (JFrame)application.getLauncher().getResource();

		frame.addComponentListener(new RecorderComponentListener(this));
		frame.addWindowListener(new RecorderWindowListener(this));

		overlayWindow = new JWindow(frame);
		overlayWindow.setBackground(new Color(20, 20, 20, 120));
		overlayWindow.setFocusable(false);

		// We are using a #JVxFormLayout to arrange the Overlay panel.

		formLayout.setMargins(new Insets(5, 5, 5, 5));
		// Controls are placed left to right in columns 0 to 4, while the close button uses column
		// -1, which anchors it to the right edge.
		formLayout.setVerticalAlignment(JVxFormLayout.ALIGN_CENTER);

		windowToggle = createWindowToggle();

		recordButton = createRecordButton();
		screenshotButton = createScreenshotButton();

		overlayWindow.setLayout(formLayout);

		if (VisionXUtil.isFlatLaF())
		{
			overlayWindow.getRootPane().setOpaque(false);
			overlayWindow.getRootPane().setBackground(new Color(20, 20, 20, 120));
		}

		overlayWindow.add(recordButton, formLayout.createConstraint(0, 0, 0, -1));
		overlayWindow.add(screenshotButton, formLayout.createConstraint(1, 0, 1, -1));

		// The gap is set before each add, so every control keeps the gap that was current when its
		// constraint was created.
		formLayout.setHorizontalGap(20);
		overlayWindow.add(windowToggle, formLayout.createConstraint(2, 0, 2, -1));

		closeButton = createCloseButton();
		overlayWindow.add(closeButton, formLayout.createConstraint(-1, 0, -1, -1));

		// Create the recordings link stuff.

		try
		{
			linkLabel = Guide.createLink(recordingsDir.getAbsolutePath(),
					"OPEN " + recordingsDir.getCanonicalPath(),
					UIFont.getDefaultFont().deriveFont(Font.PLAIN, 15),
					UIColor.white,
					application.getLauncher());
			linkLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);

			JLabel swingLink = (JLabel)linkLabel.getResource();
			swingLink.setFocusable(false);

			arrowLabel = new JLabel(">>");
			arrowLabel.setFocusable(false);
			arrowLabel.setFont(swingLink.getFont());
			arrowLabel.setForeground(swingLink.getForeground());
			arrowLabel.setVerticalAlignment(SwingConstants.CENTER);

			formLayout.setHorizontalGap(15);
			overlayWindow.add(arrowLabel, formLayout.createConstraint(3, 0, 3, -1));

			formLayout.setHorizontalGap(2);
			overlayWindow.add(swingLink, formLayout.createConstraint(4, 0, 4, -1));
		}
		catch (Exception pException)
		{
			ExceptionHandler.show(pException);
		}

		// The overlay starts hidden; it is only shown by a later call to setVisible(true).
		visible = false;
		suspended = false;
	}


	/**
	 * Sets the visibility of the {@link Recorder}.
	 * 
	 * @param pVisible
	 *          {@code true} to show the {@link Recorder}, {@code false} to make it hidden.
	 */
	public void setVisible(boolean pVisible)
	{
		visible = pVisible;
		// An explicit visibility change always ends a suspension.
		suspended = false;

		updateVisibility(pVisible);
	}

	/**
	 * Updates the visibility of the {@link Recorder} according to {@link #visible} and {@link #suspended} flag.
	 * 
	 * @param pVisible
	 *          {@code true} to show the UI, {@code false} to hide it, independent from {@link #suspended}.
	 */
	void updateVisibility(boolean pVisible)
	{
		// Bounds are updated first so the window appears at the frame's current position.
		updateBounds();

		// Unlike applyVisibility, the window is shown or hidden even when suspended; only the
		// close button depends on both flags.
		if (visible && !suspended)
		{
			closeButton.setVisible(true);
		}

		overlayWindow.setVisible(pVisible);

		if (pVisible)
		{
			overlayWindow.setAlwaysOnTop(true);
			overlayWindow.toFront();
		}
		else
		{
			overlayWindow.setAlwaysOnTop(false);
		}
	}


	/**
	 * Gets whether the overlay window is showing.
	 * 
	 * @return {@code true} if the overlay window is showing
	 */
	public boolean isShowing()
	{
		return overlayWindow.isShowing();
	}

	/**
	 * Shows or hides the overlay window, but only if {@link #visible} is {@code true} and {@link #suspended} is {@code false}.
	 * 
	 * @param pVisible
	 *          {@code true} to show the UI, {@code false} to hide it.
	 */
	final void applyVisibility(boolean pVisible)
	{
		// Listener-driven show and hide are ignored while the overlay is hidden on purpose or
		// suspended.
		if (visible && !suspended)
		{
			if (pVisible)
			{
				overlayWindow.setVisible(true);
				overlayWindow.setAlwaysOnTop(true);
				overlayWindow.toFront();
			}
			else
			{
				overlayWindow.setAlwaysOnTop(false);
				overlayWindow.setVisible(false);
			}
		}
	}

	/**
	 * @return {@code true} if the {@link Recorder} is supposed to be visible.
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * Updates the positioning and size of the {@link #overlayWindow}.
	 */
	final void updateBounds()
	{
		if (visible && !suspended)
		{
			JRootPane del = frame.getRootPane();

			Point frameLocation = del.getLocationOnScreen();
			Rectangle bounds = frame.getGraphicsConfiguration().getBounds();
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(frame.getGraphicsConfiguration());
			int bottomDelta = 2;
			int height = 50;

			// The bar sits 2 px below the root pane. If it would overlap the bottom taskbar inset,
			// it moves up by its height of 50 px.
			int y = frameLocation.y + del.getHeight() + bottomDelta;
			int y2 = y + height;

			if (insets.bottom > 0)
			{
				// Example: screen y=0, height 1080 and bottom inset 40 give a taskbar at y=1040;
				// an overlay spanning 1020..1070 is moved to 970.
				int taskbarY = bounds.y + bounds.height - insets.bottom; // Bottom inset is the same as the Y location of the taskbar.

				// If the overlay is within the taskbar.
				if ((y < (bounds.y + bounds.height)) && y2 > taskbarY)
				{
					y -= height;
				}
			}
			// side insets
			int sideX = 0;
			int sideWidth = 0;
			// On Windows the bar is widened by 1 px on each side to line up with the frame border.
			if (LauncherUtil.isWindows())
			{
				sideX = -1;
				sideWidth = bottomDelta;
			}

			overlayWindow.setBounds(frameLocation.x + sideX, y, del.getWidth() + sideWidth, height);

			if (SwingFactory.isMacLaF())
			{
				// repaint explicitly with the Mac look and feel
				overlayWindow.paintAll(overlayWindow.getGraphics());
			}

			overlayWindow.toFront();
		}
	}

	/**
	 * Creates the {@link JToggleButton} used to toggle the area to record.
	 * 
	 * @return the created {@link JToggleButton}.
	 */
	private JToggleButton createWindowToggle()
	{
		JToggleButton ret = new JToggleButton();

		ret.setName("REC_TOGGLEAREA");
		ret.setIcon(JVxUtil.getIcon("FontAwesome.EXPAND;size=16;color=0,0,183"));
		ret.setSelectedIcon(JVxUtil.getIcon("FontAwesome.COMPRESS;size=18;color=0,183,0"));
		ret.setFont((Font)UIFont.getDefaultFont().deriveFont(Font.PLAIN, 15).getResource());
		ret.setSelected(true);
		ret.setFocusable(false);
		ret.setPreferredSize(new Dimension(110, 40));
		ret.setIconTextGap(10);
		ret.setHorizontalTextPosition(SwingConstants.RIGHT);
		ret.setHorizontalAlignment(SwingConstants.LEFT);
		ret.setText(((UILauncher)application.getLauncher()).translate("Window"));
		ret.putClientProperty("#text", "Window");
		ret.setMargin(new Insets(0, SwingFactory.isMacLaF() ? 5 : 10, 0, 5));
		ret.addActionListener(new FullscreenToggleListener(this));

		if (SwingFactory.isLaFOpaque())
		{
			ret.setOpaque(false);
		}

		return ret;
	}

	/**
	 * Creates the {@link JButton} used to start or stop the video recording.
	 * 
	 * @return the created {@link JButton}.
	 */
	private JButton createRecordButton()
	{
		JButton ret = new JButton();

		ret.setName("REC_STARTSTOP");
		ret.setIcon(JVxUtil.getIcon("FontAwesome.CIRCLE;size=18;color=183,0,0"));
		ret.setFocusable(false);
		ret.setPreferredSize(new Dimension(40, 40));
		ret.setMargin(new Insets(0, 0, 0, 0));

		if (SwingFactory.isLaFOpaque())
		{
			ret.setOpaque(false);
		}

		ret.addActionListener(new RecordToggleListener(this));

		return ret;
	}

	/**
	 * Creates the {@link JButton} used to take a screenshot.
	 * 
	 * @return the created {@link JButton}.
	 */
	private JButton createScreenshotButton()
	{
		JButton ret = new JButton();

		ret.setName("SCREENSHOT");
		ret.setIcon(JVxUtil.getIcon("FontAwesome.CAMERA;size=18;color=black"));
		ret.setFocusable(false);
		ret.setPreferredSize(new Dimension(40, 40));
		ret.setMargin(new Insets(0, 0, 0, 0));

		if (SwingFactory.isLaFOpaque())
		{
			ret.setOpaque(false);
		}

		ret.addActionListener(new ScreenshotListener(this));

		return ret;
	}

	/**
	 * Creates the {@link JVxButton} used to hide the {@link Recorder}.
	 * 
	 * @return the created {@link JVxButton}.
	 */
	private JVxButton createCloseButton()
	{
		JVxButton ret = new JVxButton();

		ret.setName("REC_CLOSE");
		ret.setIcon(JVxUtil.getIcon("FontAwesome.CLOSE;size=18;color=white"));
		ret.setRolloverIcon(JVxUtil.getIcon("FontAwesome.CLOSE;size=18;color=black"));
		ret.setRolloverSelectedIcon(JVxUtil.getIcon("FontAwesome.CLOSE;size=18;color=black"));
		ret.setPressedIcon(JVxUtil.getIcon("FontAwesome.CLOSE;size=18;color=black"));
		ret.setSelectedIcon(JVxUtil.getIcon("FontAwesome.CLOSE;size=18;color=black"));
		ret.setBorderOnMouseEntered(true);
		ret.setFocusable(false);
		ret.setPreferredSize(new Dimension(40, 40));
		ret.setMargin(new Insets(0, 0, 0, 0));

		ret.addActionListener(new HideAndCaptureListener(this));

		return ret;
	}

	/**
	 * Returns the {@link Rectangle screen bounds} used for recording.
	 * 
	 * @return the {@link Rectangle screen bounds}.
	 */
	final Rectangle getRecordingBounds()
	{
		if (windowToggle.isSelected())
		{
			JRootPane del = frame.getRootPane();

			Point frameLocation = del.getLocationOnScreen();

			int sideX = 0;
			int sideWidth = 0;
			if (LauncherUtil.isWindows())
			{
				sideX = -1;
				sideWidth = 2;
			}

			return new Rectangle(frameLocation.x + sideX,
					frame.getLocationOnScreen().y,
					del.getWidth() + sideWidth,
					frameLocation.y - frame.getLocationOnScreen().y + del.getHeight());
		}

		return frame.getGraphicsConfiguration().getBounds();
	}

	/**
	 * Updates the controls depending on whether a recording is running.
	 */
	final void updateControls()
	{
		boolean isRecording = screenRecorder != null;

		// While recording, the link is marked inactive and greyed out, and the controls that would
		// change the screenshot, the recording area or the overlay are disabled.
		linkLabel.putObject("inactive", isRecording ? Boolean.TRUE : null);

		if (isRecording)
		{
			arrowLabel.setForeground(Color.darkGray);
			linkLabel.setForeground(UIColor.darkGray);
		}
		else
		{
			arrowLabel.setForeground(Color.white);
			linkLabel.setForeground(UIColor.white);
		}

		screenshotButton.setEnabled(!isRecording);
		windowToggle.setEnabled(!isRecording);
		windowToggle.setBorderPainted(!isRecording);
		closeButton.setEnabled(!isRecording);
	}

	/**
	 * Start converting the given {@link List} of {@link File}s. If the required converter is not present on the classpath, this method
	 * only logs a debug message.
	 * 
	 * @param pFiles
	 *          the {@link List} of {@link File}s to convert.
	 */
	@SuppressWarnings("unchecked")
	void startConversion(List<File> pFiles)
	{
		// Does nothing for a null or empty list, so no converter thread is started.
		if (pFiles == null || pFiles.size() == 0)
		{
			return;
		}

		try
		{
			// The converter is loaded by name so recording still works without it; if it is
			// missing, only a debug message is logged.
			Class<?> converterClass = Class.forName("com.obnodor.visionx.RecorderConverter");

			Object converter = converterClass.newInstance();

			if (pendingFiles == null)
			{
				// The shared list is created on first use and then used as the lock and wait
				// monitor between this method and the converter task.
				pendingFiles = (List<File>)(List<?>)new ArrayUtil();
			}

			synchronized (pendingFiles)
			{
				pendingFiles.addAll(pFiles);
				pendingFiles.notifyAll();
			}

			// Files are appended to a running converter; a new thread is started only when none is
			// active.
			if (ThreadHandler.isStopped(converterThread))
			{
				converterThread = ThreadHandler.start(new VideoConvertTask(this, converter));
			}
		}
		catch (ClassNotFoundException pCNFE)
		{
			LoggerFactory.getInstance(getClass()).debug(pCNFE);
		}
		catch (NoClassDefFoundError pNCDFE)
		{
			LoggerFactory.getInstance(getClass()).debug(pNCDFE);
		}
		catch (Throwable pUnknown)
		{
			LoggerFactory.getInstance(getClass()).error(pUnknown);
		}
	}

	/**
	 * A {@link ScreenRecorder} whose movie files start with a settable prefix instead of the fixed
	 * "ScreenRecording".
	 */
	static class PrefixScreenRecorder extends ScreenRecorder
	{
		/** the prefix of the movie file names. */
		private String movieFilePrefix;

		/**
		 * Creates a new recorder.
		 * 
		 * @param pConfig the graphics configuration of the recorded screen
		 * @param pCaptureArea the recorded area
		 * @param pFileFormat the file format
		 * @param pScreenFormat the video format of the screen
		 * @param pMouseFormat the format of the mouse pointer, or <code>null</code>
		 * @param pAudioFormat the audio format, or <code>null</code>
		 * @param pMovieFolder the folder of the movie files
		 * @throws IOException if the folder can't be used
		 * @throws AWTException if the screen can't be captured
		 */
		PrefixScreenRecorder(GraphicsConfiguration pConfig, Rectangle pCaptureArea, Format pFileFormat, Format pScreenFormat,
		                     Format pMouseFormat, Format pAudioFormat, File pMovieFolder) throws IOException, AWTException
		{
			super(pConfig, pCaptureArea, pFileFormat, pScreenFormat, pMouseFormat, pAudioFormat, pMovieFolder);
		}

		/**
		 * Sets the prefix of the movie file names.
		 * 
		 * @param pPrefix the prefix
		 */
		public void setMovieFilePrefix(String pPrefix)
		{
			movieFilePrefix = pPrefix;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected File createMovieFile(Format pFileFormat) throws IOException
		{
			File file = super.createMovieFile(pFileFormat);

			if (movieFilePrefix != null && file.getName().startsWith("ScreenRecording"))
			{
				file = new File(file.getParentFile(), movieFilePrefix + file.getName().substring("ScreenRecording".length()));
			}

			return file;
		}
	}

}
