/*
 * Runs BaseReceiver.receive(Object[]) on the UI thread and stores its return value in slot 0 of
 * the result array shared with the waiting caller.
 */
package com.obnodor.visionx.eplug.receivers;

class ReceiveTask implements Runnable {

	final Object[] result;
	final Object[] args;
	final BaseReceiver receiver;

	ReceiveTask(BaseReceiver receiver, Object[] result, Object[] args) {
		this.receiver = receiver;
		this.result = result;
		this.args = args;
	}

	public void run() {
		result[0] = receiver.receive(args);
	}

}
