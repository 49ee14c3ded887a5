/*
 * Starts a ProjX application and runs three `TaskWorker` task lists, recording each step as text
 * in `events` so the order can be compared. The listeners, bound by method name, count down the
 * latch that `runAndWait` waits on. Tasks add to `events` from the worker thread, the UI thread
 * and the test thread, hence the copy-on-write list. Each run gets a new latch, created before the
 * worker starts so that an early end is not missed.
 */
package com.obnodor.visionx.components.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.ui.swing.impl.SwingApplication;

import jvx.rad.genui.UIComponent;

/**
 * Tests the task worker that runs the steps of the wizards' finish (e.g. "Create Workscreen",
 * "Update menu", "Open screen" of the new-screen wizard): the tasks run in order off the UI thread, and a
 * failing task stops the run, reports its real cause and runs the error tasks; a task's UI calls run in the UI thread
 * after the tasks.
 */
public class TaskWorkerTest
{
	/** what happened, in order. */
	private List<String> events = new CopyOnWriteArrayList<String>();
	
	/** counted down when a run ends. */
	private CountDownLatch done;
	
	/**
	 * Records a finished run.
	 */
	public void doAfterFinished()
	{
		// Either this or `doTaskError` ends a run's wait, so exactly one of them is expected per
		// run.
		events.add("finished");
		done.countDown();
	}
	
	/**
	 * Records a failed task.
	 * 
	 * @param pTask the task
	 * @param pCause the cause
	 */
	public void doTaskError(Task pTask, Throwable pCause)
	{
		// The expected text "error Create tables: no table" shows that the cause reaching here is
		// the exception thrown by `failingStep`, not a reflection wrapper around it.
		events.add("error " + pTask.getTitle() + ": " + pCause.getMessage());
		done.countDown();
	}
	
	/**
	 * A task step that fails through reflection, as wizard tasks call their methods.
	 */
	public void failingStep()
	{
		// Called by name through the task, so it must stay public.
		throw new IllegalStateException("no table");
	}
	
	/**
	 * A task step that asks for a UI call, as a wizard's step changes the application list: the call waits
	 * in the worker's queue until the tasks ended, and then runs in the UI thread.
	 * 
	 * @throws InterruptedException if the wait is interrupted
	 */
	public void queueLater() throws InterruptedException
	{
		// Records whether the deferred call runs on the UI thread. It is expected after "menu",
		// which shows it waits until the remaining tasks are done.
		UIComponent.invokeLater(() -> events.add("later " + SwingUtilities.isEventDispatchThread()));
		
		// time enough for an idle UI thread
		Thread.sleep(300);
	}
	
	/**
	 * Runs the tasks of a worker and waits for the end.
	 * 
	 * @param pWorker the worker
	 * @throws Exception if the run doesn't end
	 */
	private void runAndWait(TaskWorker pWorker) throws Exception
	{
		// The latch is replaced before `start`, so a countdown from a worker that ends quickly is
		// not lost.
		done = new CountDownLatch(1);
		
		// The worker is started on the UI thread, as the wizards' finish starts it.
		SwingUtilities.invokeAndWait(pWorker::start);
		
		// Waits at most 20 seconds, and a timeout shows the events recorded so far.
		assertTrue(done.await(20, TimeUnit.SECONDS), "worker didn't end: " + events);
	}
	
	/**
	 * Runs a successful and a failing list of tasks, and one with a task added at an index while a
	 * post task exists.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testRunTasks() throws Exception
	{
		// Skips rather than fails where AWT has no display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		File config = File.createTempFile("application", ".xml");
		config.deleteOnExit();
		
		Files.write(config.toPath(), "<?xml version=\"1.0\"?>\n<application>\n  <Application.name>Test</Application.name>\n</application>\n".getBytes(StandardCharsets.UTF_8));
		
		SwingApplication[] launcher = new SwingApplication[1];
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				launcher[0] = new SwingApplication();
				launcher[0].setSystemExitOnDispose(false);
				launcher[0].startup(ProjX.class.getName(), config.getAbsolutePath(), new String[0]);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		});
		
		try
		{
			ProjX app = (ProjX)launcher[0].getApplication();
			
			TaskWorker worker = new TaskWorker(app);
			// Records false, since the tasks run off the UI thread.
			worker.addTask(new Task("Create Workscreen", () -> events.add("create " + SwingUtilities.isEventDispatchThread())));
			worker.addTask(new Task("Scroll", this, "queueLater"));
			worker.addTask(new Task("Update menu", () -> events.add("menu")));
			// Error tasks run only after a failure, so "rollback" is absent from the first
			// expected list.
			worker.addErrorTask(new Task("Rollback", () -> events.add("rollback")));
			worker.eventAfterFinished().addListener(this, "doAfterFinished");
			worker.eventTaskError().addListener(this, "doTaskError");
			
			runAndWait(worker);
			
			// The order is the tasks, then the UI call they queued, then the finished event.
			assertEquals(List.of("create false", "menu", "later true", "finished"), events);
			
			events.clear();
			
			worker = new TaskWorker(app);
			worker.addTask(new Task("Create Workscreen", () -> events.add("create")));
			worker.addTask(new Task("Create tables", this, "failingStep"));
			worker.addTask(new Task("Open screen", () -> events.add("open")));
			worker.addErrorTask(new Task("Rollback", () -> events.add("rollback")));
			worker.eventAfterFinished().addListener(this, "doAfterFinished");
			worker.eventTaskError().addListener(this, "doTaskError");
			
			// Here the latch is counted down by `doTaskError`, because the failing run sends no
			// finished event.
			runAndWait(worker);
			
			// wait for the error tasks
			for (int i = 0; i < 50 && !events.contains("rollback"); i++)
			{
				// The error tasks run after the error event that released the latch, so this waits
				// up to 5 seconds for "rollback".
				Thread.sleep(100);
			}
			
			// "open" is missing because the tasks after the failing one never run.
			assertEquals(List.of("create", "error Create tables: no table", "rollback"), events);
			
			// Each worker is closed on the UI thread before the next one is built.
			SwingUtilities.invokeAndWait(worker::close);
			
			// a task added with an index while a post task exists: the post task stays last, and a
			// task added later without index runs before it, after the normal tasks
			events.clear();
			
			worker = new TaskWorker(app);
			worker.addTask(new Task("Create Workscreen", () -> events.add("create")));
			worker.addTask(new Task("Update menu", () -> events.add("menu")));
			worker.addPostTask(new Task("Open screen", () -> events.add("open")));
			// Index 0 puts Save first, and Reload, added without an index, goes after Update menu
			// but before the post task. That gives save, create, menu, reload, open.
			worker.addTask(new Task("Save", () -> events.add("save")), 0);
			worker.addTask(new Task("Reload", () -> events.add("reload")));
			worker.eventAfterFinished().addListener(this, "doAfterFinished");
			worker.eventTaskError().addListener(this, "doTaskError");
			
			runAndWait(worker);
			
			assertEquals(List.of("save", "create", "menu", "reload", "open", "finished"), events);
			
			SwingUtilities.invokeAndWait(worker::close);
		}
		finally
		{
			// the disposed launcher destroys its application, which handles no error of a later test
			SwingUtilities.invokeAndWait(() ->
			{
				// Runs in `finally`, so the application window is closed even after a failed
				// assertion.
				launcher[0].dispose();
				launcher[0].getResource().dispose();
			});
		}
	}
	
}	// TaskWorkerTest
