/*
 * Asks the designer of the task's application to select the given component. SelectApplicationTask
 * has already checked that the object is an IComponent.
 */
package com.obnodor.visionx.eplug.receivers;

import jvx.rad.ui.IComponent;

class SelectComponentTask implements Runnable {

	final Object object;
	final SelectApplicationTask task;

	SelectComponentTask(SelectApplicationTask task, Object object) {
		this.task = task;
		this.object = object;
	}

	public void run() {
		task.app.getDesigner().doSelectComponent((IComponent) object);
	}
	
}
