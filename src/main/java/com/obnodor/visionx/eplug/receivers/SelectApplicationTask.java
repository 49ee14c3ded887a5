/*
 * Runs later on the UI thread after SelectReceiver opened a work screen. It applies the requested
 * design mode to the application. In design mode, it then looks up the named field in the work
 * screen's source instance and queues selection of that component.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.designer.SimpleJavaSource;

import jvx.rad.genui.UIComponent;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.IComponent;

class SelectApplicationTask implements Runnable {

	final String mode;

	final EmbeddedApplication app;

	final String fieldName;

	final String className;

	final SelectReceiver receiver;

	SelectApplicationTask(SelectReceiver receiver, final String mode, final EmbeddedApplication app,
			final String fieldName, final String className) {
		this.receiver = receiver;
		this.mode = mode;
		this.app = app;
		this.fieldName = fieldName;
		this.className = className;
	}

	public void run() {
		try {
			// Values other than DESIGN, RUNTIME or TOGGLE, including null, leave the design mode
			// unchanged.
			if ("DESIGN".equals(mode)) {
				app.setDesignModeVisible(true);
			} else if ("RUNTIME".equals(mode)) {
				app.setDesignModeVisible(false);
			} else if ("TOGGLE".equals(mode)) {
				app.setDesignModeVisible(!app.getDesigner().isDesignMode());
			}
		} catch (Throwable e) {

			receiver.log.debug(e);
			// A failed mode switch ends the task without selecting anything.
			return;
		}

		// A component is selected only when a field name is given and the designer is in design
		// mode after the switch above.
		if (!StringUtil.isEmpty(fieldName) && app.getDesigner().isDesignMode()) {
			IDataBook wsDb = receiver.visionx.getWizardManager().getDataBook(
					"workScreens");
			try {
				// className is matched against CLASSNAME in the workScreens data book; a negative
				// row means no match and the task ends silently.
				int row = wsDb.searchNext(new Equals("CLASSNAME", className));
				if (row >= 0) {
					IDataRow dr = wsDb.getDataRow(row);
					SimpleJavaSource jJS = (SimpleJavaSource) dr
							.getValue("INSTANCES");

					if (jJS != null) {

						Object fieldObject = jJS.getFieldValue(fieldName);

						// Only field values that implement IComponent are selected; null or other
						// values are skipped.
						if (fieldObject instanceof IComponent) {

							// Queued with invokeLater, so the selection runs after the current UI
							// task has finished.
							UIComponent
									.invokeLater(new SelectComponentTask(this, fieldObject));
						}
					}
				}
			} catch (ModelException e) {

				receiver.log.debug(e);
			}
		}
	}
}
