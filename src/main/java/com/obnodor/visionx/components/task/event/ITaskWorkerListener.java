package com.obnodor.visionx.components.task.event;

import com.obnodor.visionx.components.task.Task;

/**
 * The <code>ITaskWorkerListener</code> interface can be used to be notified about task worker
 * events.
 */
public interface ITaskWorkerListener
{

	/**
	 * This method is called when the task has been successfully executed.
	 * 
	 * @param task
	 *            the task which was executed.
	 * @throws Throwable
	 *             Every throwable that needs to be thrown.
	 * @see Task
	 */
	public abstract void taskFinished(Task task) throws Throwable;

	/**
	 * This method is called before the task is going to get executed.
	 * 
	 * @param task
	 *            the task which will be executed.
	 * @throws Throwable
	 *             Every throwable that needs to be thrown.
	 * @see Task
	 */
	public abstract void taskStart(Task task) throws Throwable;

	/**
	 * This method is called when task execution throws an exception.
	 * 
	 * @param task
	 *            the task which was not executed because if a thrown exception
	 * @param throwable
	 *            the exception that was thrown.
	 * @throws Throwable
	 *             Every throwable that needs to be thrown.
	 * @see Task
	 */
	public abstract void taskError(Task task, Throwable throwable) throws Throwable;

	/**
	 * This method is called before the background worker finished its job.
	 * 
	 * @throws Throwable
	 *             Every throwable that needs to be thrown.
	 * @see Task
	 */
	public abstract void beforeWorkerFinished() throws Throwable;

	/**
	 * This method is called after the background worker finished its job.
	 * 
	 * @throws Throwable
	 *             Every throwable that needs to be thrown.
	 * @see Task
	 */
	public abstract void afterWorkerFinished() throws Throwable;

	/**
	 * This method is called before the background working gets canceled.
	 * 
	 * @param task
	 *            the task which was not executed because the worker gets canceled.
	 * @throws Throwable
	 *             Every throwable that needs to be thrown.
	 * @see Task
	 */
	public abstract void beforeWorkerCanceled(Task task) throws Throwable;

	/**
	 * This method is called after the background working has been canceled.
	 * 
	 * @param task
	 *            the task which was not executed because the worker was canceled.
	 * @throws Throwable
	 *             Every throwable that needs to be thrown.
	 * @see Task
	 */
	public abstract void afterWorkerCanceled(Task task) throws Throwable;

	/**
	 * This method is called after the background worker finished.
	 * 
	 * @throws Throwable
	 *             Every throwable that needs to be thrown.
	 * @see Task
	 */
	public abstract void afterBackgroundWorkerFinished() throws Throwable;

	/**
	 * This method is called when the worker frame gets closed.
	 * 
	 * @throws Throwable
	 *             Every throwable that needs to be thrown.
	 */
	public abstract void closed() throws Throwable;
}
