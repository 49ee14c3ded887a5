/*
 * Toggles screen recording on each button action, using whether recorder.screenRecorder is null as
 * the on/off state. Starting builds a recorder over the recording bounds that writes AVI files
 * into recordingsDir and switches the icon to stop; stopping passes the created movie files to
 * recorder.startConversion and restores the record icon. Both paths clear the field on failure and
 * end with updateControls.
 */
package com.obnodor.visionx;

import com.obnodor.rad.ui.swing.ext.JVxUtil;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jvx.rad.util.ExceptionHandler;

import org.monte.media.Format;
import org.monte.media.FormatKeys;
import org.monte.media.VideoFormatKeys;
import org.monte.media.math.Rational;
import org.monte.screenrecorder.ScreenRecorder;

/**
 * Listener that starts and stops recording of the screen using Monte Media library.
 */
class RecordToggleListener implements ActionListener
{
	/** the recorder to listen to */
	final Recorder recorder;

	/**
	 * Creates and binds a action listener to the recorder that manages the record toggle.
	 * 
	 * @param pRecorder the recorder with button
	 */
	RecordToggleListener(Recorder pRecorder)
	{
		recorder = pRecorder;
	}

	/** {@inheritDoc} */
	public void actionPerformed(ActionEvent e)
	{
		if (recorder.screenRecorder == null)
		{
			Rectangle recordBounds = recorder.getRecordingBounds();
			
			recorder.recordingsDir.mkdir();
			
			//Start recording.
			try
			{
				// The video format runs at 60 frames per second with a key frame interval of 60 *
				// 60 = 3600 frames, so one key frame per minute of recording.
				recorder.screenRecorder = new Recorder.PrefixScreenRecorder(recorder.frame.getGraphicsConfiguration(), recordBounds, 
						new Format(FormatKeys.MediaTypeKey, FormatKeys.MediaType.FILE, FormatKeys.MimeTypeKey, "video/avi"),
						new Format(FormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO, FormatKeys.EncodingKey, "tscc", 
								VideoFormatKeys.CompressorNameKey, "Techsmith Screen Capture",
								VideoFormatKeys.WidthKey, recordBounds.width,
								VideoFormatKeys.HeightKey, recordBounds.height,
								VideoFormatKeys.DepthKey, 24, FormatKeys.FrameRateKey, Rational.valueOf(60.0),
								VideoFormatKeys.QualityKey, 1.0f,
								FormatKeys.KeyFrameIntervalKey, 60 * 60),
								new Format(FormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO, FormatKeys.EncodingKey, "yellow", FormatKeys.FrameRateKey, Rational.valueOf(40.0)), null, recorder.recordingsDir);
				
				// The file prefix follows the window toggle as it stands when recording starts.
				recorder.screenRecorder.setMovieFilePrefix(recorder.windowToggle.isSelected() ? "ApplicationRecording" : "ScreenRecording");
				
				recorder.screenRecorder.start();
				
				recorder.recordButton.setIcon(JVxUtil.getIcon("FontAwesome.STOP;size=18"));
			}
			catch (Exception ex)
			{
				try
				{
					// If the constructor itself threw, screenRecorder is still null here and that
					// failure is swallowed too.
					recorder.screenRecorder.stop();
				}
				catch (Throwable ex1)
				{
				}
				
				// Resetting to null lets the next click try a fresh start.
				recorder.screenRecorder = null;
				
				ExceptionHandler.show(ex);
			}
		}
		else
		{
			try
			{
				recorder.screenRecorder.stop();
				
				recorder.startConversion(recorder.screenRecorder.getCreatedMovieFiles());
				
				recorder.recordButton.setIcon(JVxUtil.getIcon("FontAwesome.CIRCLE;size=18;color=183,0,0"));
			}
			catch (Exception ex)
			{
				ExceptionHandler.show(ex);
			}
			finally
			{
				// Cleared even when stop or conversion fails, so the next click starts a new
				// recording instead of retrying the stop.
				recorder.screenRecorder = null;
			}
		}
		
		recorder.updateControls();
	}
}
