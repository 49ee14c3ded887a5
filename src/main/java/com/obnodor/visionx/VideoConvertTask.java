/*
 * Converts recorded movie files in a loop on recorder.converterThread, fed through the shared
 * recorder.pendingFiles list, which is also the lock and wait monitor. Each pass copies and clears
 * the queue, converts every file through the target's reflective convert call, then waits if
 * nothing new arrived, so whoever queues files must notify on that list. The loop ends on
 * interrupt or once converterThread no longer names this thread.
 */
package com.obnodor.visionx;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.Reflective;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;

import java.io.File;
import java.util.List;

/**
 * Runs the conversion of the recorded screen files.
 */
class VideoConvertTask implements Runnable
{
	/** the converter */
	final Object target;
	
	/** converter manager */
	final Recorder recorder;
	
	/**
	 * Creates a new conversion task.
	 * 
	 * @param pRecorder the recorder to work with
	 * @param pTarget the converter to call
	 */
	VideoConvertTask(Recorder pRecorder, Object pTarget)
	{
		recorder = pRecorder;
		target = pTarget;
	}

	/** {@inheritDoc} */
	public void run()
	{
		try
		{
			// Converter code that resolves classes through the context loader then sees the
			// recorder's classes.
			recorder.converterThread.setContextClassLoader(recorder.getClass().getClassLoader());
			
			while (Thread.currentThread() == recorder.converterThread)
			{
				List<File>  lstPendingFiles;
				
				synchronized (recorder.pendingFiles)
				{
					// Snapshot under the lock so conversion runs without holding it.
					lstPendingFiles = new ArrayUtil<File>(recorder.pendingFiles);
					recorder.pendingFiles.clear();
				}
				
				int iCount = lstPendingFiles.size();
				
				for (int i = 0; i < iCount; i++)
				{
					try
					{
						File fAvi = lstPendingFiles.get(i);
						// Output goes to a converted folder beside the source, e.g. D/Screen.avi
						// becomes D/converted/Screen.avi.
						File fConverted = new File(fAvi.getCanonicalFile().getParent(), "converted/");
						
						fConverted.mkdirs();
						
						LoggerFactory.getInstance(getClass()).info(FileUtil.getName(fAvi.getAbsolutePath()));
						LoggerFactory.getInstance(getClass()).info(FileUtil.removeExtension(FileUtil.getName(fAvi.getAbsolutePath())));
						
						File fMp4 = new File(fConverted, FileUtil.removeExtension(FileUtil.getName(fAvi.getAbsolutePath())) + ".avi");
						
						String sSource = fAvi.getAbsolutePath();
						String sTarget = fMp4.getAbsolutePath();
						
						LoggerFactory.getInstance(getClass()).info("Convert: ", sSource, " to ", sTarget);
						
						Reflective.call(target, "convert", new Object[] { sSource, sTarget, "profile_avi", Boolean.FALSE });
					}
					catch (Throwable th)
					{
						// A failing file is logged and the rest of the batch continues.
						LoggerFactory.getInstance(getClass()).error(th);
					}
				}

				synchronized (recorder.pendingFiles)
				{
					// Files queued during the batch skip the wait and are handled on the next
					// pass.
					if (recorder.pendingFiles.isEmpty())
					{
						recorder.pendingFiles.wait();
					}
				}
			}
		}
		catch (InterruptedException ie)
		{
			//stops the conversion
		}
		
		ThreadHandler.remove(recorder.converterThread);
		recorder.converterThread = null;
	}
}
