/*
 * Keeps the designer's undo and redo history as two stacks of Step objects; each Step holds server
 * revisions of one file from before and after a change. backup and backupReportTemplate push steps
 * and empty the redo stack. doUndo and doRedo move the newest step between the stacks and call
 * apply, which restores the file on the server and reloads the designer. currentRevisions and
 * currentSelection hold the state after the last backup and become the "before" of the next work
 * screen step, so resetUndoRedo has to run when another screen is opened. The wizard manager must
 * be set before any call that reaches the server.
 */
package com.obnodor.visionx.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.remote.AbstractConnection;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link UndoRedoManager} keeps the undo and redo history of the designer. Every
 * {@link #backup(Object)} asks the server for a revision of the edited work screen source;
 * every {@link #backupReportTemplate(String, boolean, boolean)} for a revision of a report
 * template. An undo step brings the files back to the revisions before the step, a redo step to
 * the revisions after it, and the designer is reloaded from the restored files.
 */
public class UndoRedoManager
{
	/** the logger. */
	private static final ILogger LOGGER = LoggerFactory.getInstance(UndoRedoManager.class);
	
	/** the server object for work screen sources. */
	private static final String RESOURCE_ACCESS = "resourceAccess";
	
	/** the server object for report templates, which also restores files of an application to revisions. */
	private static final String REPORT_ACCESS = "rtfReport";
	
	/** the directory of the client sources in the application directory. */
	private static final String CLIENT_SOURCES = "src.client/";
	
	/** the done steps, the last one is the newest. */
	private List<Step> undoSteps = new ArrayList<Step>();
	
	/** the undone steps, the last one is the first to redo. */
	private List<Step> redoSteps = new ArrayList<Step>();
	
	/** the wizard manager. */
	private WizardManager wizardManager;
	
	/** the class name of the edited work screen. */
	private String screenClassName;
	
	/** the current revisions of the work screen source (the state after the last backup). */
	private Object[] currentRevisions;
	
	/** the field name of the component that was selected at the last backup. */
	private String currentSelection;
	
	/** the revision of a report template, taken before a change. */
	private Object pendingReportRevision;
	
	/** the report template of {@link #pendingReportRevision}. */
	private String pendingReportName;
	
	/** whether the work screens are loaded temporarily (no backups while loading). */
	private boolean temporaryLoadWorkScreen = false;
	
	/** the name of the locked work screen class. */
	private String lockedScreenClassName;
	
	/** the application name of the locked work screen. */
	private String lockedAppName;
	
	/**
	 * Creates a new {@link UndoRedoManager}.
	 */
	public UndoRedoManager()
	{
	}
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// User-defined methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * Sets the wizard manager that gives access to the designer, the data books and the connection.
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public void setWizardManager(WizardManager pWizardManager)
	{
		wizardManager = pWizardManager;
	}
	
	/**
	 * Sets whether the work screens are loaded temporarily. While loading, no backup is made.
	 * 
	 * @param pTemporaryLoadWorkScreen <code>true</code> while loading temporarily
	 */
	public void setTemporaryLoadWorkScreen(boolean pTemporaryLoadWorkScreen)
	{
		temporaryLoadWorkScreen = pTemporaryLoadWorkScreen;
	}
	
	/**
	 * Gets whether the work screens are loaded temporarily.
	 * 
	 * @return <code>true</code> while loading temporarily
	 */
	public boolean isTemporaryLoadWorkScreen()
	{
		return temporaryLoadWorkScreen;
	}
	
	/**
	 * Clears the history for a newly opened work screen. The next {@link #backup(Object)} sets the
	 * starting state.
	 * 
	 * @param pScreenClassName the class name of the work screen
	 */
	public void resetUndoRedo(String pScreenClassName)
	{
		// Both stacks are emptied, so no step of the previous screen can be applied to the new
		// one.
		undoSteps.clear();
		redoSteps.clear();
		
		screenClassName = pScreenClassName;
		// With no known revisions, the next backup takes the starting-state branch and records no
		// step.
		currentRevisions = null;
		currentSelection = null;
		// A before-revision still pending from an unfinished report change is dropped. A later
		// after-change call for that report then records a null before-revision, and undoing it
		// deletes the template.
		pendingReportRevision = null;
		pendingReportName = null;
		
		setUndoRedoEnabled();
	}
	
	/**
	 * Creates a revision of the work screen source after a change. The first backup after
	 * {@link #resetUndoRedo(String)} only sets the starting state; every further backup with a new
	 * revision is an undo step and clears the redo history.
	 * 
	 * @param pSelectedComponent the selected component, to select again on undo and redo
	 * @return <code>true</code> if a new revision was created
	 * @throws Throwable if the source has errors or the server call fails
	 */
	public boolean backup(Object pSelectedComponent) throws Throwable
	{
		// Returns at once while reloadDesigner runs, because it sets the flag. Reading back the
		// restored sources therefore creates no revisions and no steps.
		if (temporaryLoadWorkScreen || wizardManager == null)
		{
			return false;
		}
		
		// Falls back to the last known class name when the work screens data book has no value or
		// cannot be read.
		String sScreen = getScreenClassName();
		
		if (sScreen == null)
		{
			return false;
		}
		
		String sSelection = getFieldName(pSelectedComponent);
		
		// Only a backup of the same screen after a starting state sends the known revisions. In
		// every other case the server gets null, and the result becomes the new starting state.
		boolean bSameScreen = sScreen.equals(screenClassName) && currentRevisions != null;
		
		// with the current revision, the server creates no revision for an unchanged source (the revisions are names)
		Object[] revisions = (Object[])getConnection().call(RESOURCE_ACCESS, "backup", getAppName(), new String[] {sScreen}, 
															 bSameScreen ? Arrays.copyOf(currentRevisions, currentRevisions.length, String[].class) : null);
		
		// No revision means the source was unchanged. For the same screen the selection is still
		// taken, so the next step's selectionBefore is the component selected now.
		if (revisions == null || revisions.length == 0 || revisions[0] == null)
		{
			if (bSameScreen)
			{
				currentSelection = sSelection;
			}
			
			return false;
		}
		
		if (!bSameScreen)
		{
			// starting state of the screen
			screenClassName = sScreen;
		}
		else
		{
			// Example: with currentRevisions {r1} and a new result {r2}, the step gets before {r1}
			// and after {r2}. Undo restores r1 and redo restores r2.
			Step step = new Step();
			step.screenClassName = sScreen;
			step.before = currentRevisions;
			step.after = revisions;
			step.selectionBefore = currentSelection;
			step.selectionAfter = sSelection;
			
			undoSteps.add(step);
			// A new change ends the redo path, because the stored after-revisions no longer follow
			// from the current source.
			redoSteps.clear();
		}
		
		// The new revisions and selection become the before-state of the next step.
		currentRevisions = revisions;
		currentSelection = sSelection;
		
		setUndoRedoEnabled();
		
		return true;
	}
	
	/**
	 * Brings the work screen source back to the last backup after a failed change, reloads the
	 * designer and shows the error.
	 * 
	 * @param pCause the error of the change, or <code>null</code> to restore without message
	 */
	public void restore(Throwable pCause)
	{
		if (wizardManager != null && getScreenClassName() != null)
		{
			try
			{
				// The server brings the source back to its last backup. reloadDesigner(true) also
				// drops unsaved data book changes, so the designer shows the restored source.
				getConnection().call(RESOURCE_ACCESS, "restore", getAppName(), new String[] {getScreenClassName()});
				
				reloadDesigner(true);
			}
			catch (Throwable th)
			{
				// A failed restore is only logged, so the original cause is still shown below.
				LOGGER.error("Restore failed!", th);
			}
		}
		
		if (pCause != null)
		{
			ExceptionHandler.show(pCause);
		}
	}
	
	/**
	 * Records revisions of a report template. With <code>pBeforeChange</code>, the revision is the
	 * state before a change; with <code>pAfterChange</code>, the revision is the state after the
	 * change and an undo step is added. Without both, the revision is the state before the template
	 * is deleted, and the step undoes the deletion.
	 * 
	 * @param pReportName the path of the report template in the application
	 * @param pBeforeChange <code>true</code> before the change
	 * @param pAfterChange <code>true</code> after the change
	 * @throws Throwable if the server call fails
	 */
	public void backupReportTemplate(String pReportName, boolean pBeforeChange, boolean pAfterChange) throws Throwable
	{
		if (wizardManager == null)
		{
			return;
		}
		
		// A revision is taken in all three modes: before a change, after it, or before a deletion.
		Object revision = getConnection().call(REPORT_ACCESS, "backup", getAppName(), pReportName);
		
		// The before-revision is only held here. No step exists until the after-change call for
		// the same report arrives.
		if (pBeforeChange)
		{
			pendingReportName = pReportName;
			pendingReportRevision = revision;
		}
		else
		{
			Step step = new Step();
			step.reportName = pReportName;
			
			if (pAfterChange)
			{
				// If the pending revision belongs to another report, or none is pending, before is
				// null. Undoing this step then deletes the template, as for a newly created one.
				step.before = new Object[] {pReportName.equals(pendingReportName) ? pendingReportRevision : null};
				step.after = new Object[] {revision};
			}
			else
			{
				// Deletion case: before is the state that still existed and after is null. Undo
				// restores the template and redo deletes it again.
				step.before = new Object[] {revision};
				step.after = new Object[] {null};
			}
			
			// The pending revision is used up by this step in both the after-change and the
			// deletion mode.
			pendingReportName = null;
			pendingReportRevision = null;
			
			undoSteps.add(step);
			redoSteps.clear();
			
			setUndoRedoEnabled();
		}
	}
	
	/**
	 * Undoes the newest step.
	 * 
	 * @throws Throwable if restoring fails
	 */
	public void doUndo() throws Throwable
	{
		if (undoSteps.isEmpty())
		{
			return;
		}
		
		// Takes the newest step from the end of the list. It is put on the redo stack only after
		// apply returns, so if apply throws, the step is in neither stack.
		Step step = undoSteps.remove(undoSteps.size() - 1);
		
		apply(step, step.before, step.selectionBefore);
		
		redoSteps.add(step);
		
		setUndoRedoEnabled();
	}
	
	/**
	 * Redoes the last undone step.
	 * 
	 * @throws Throwable if restoring fails
	 */
	public void doRedo() throws Throwable
	{
		if (redoSteps.isEmpty())
		{
			return;
		}
		
		Step step = redoSteps.remove(redoSteps.size() - 1);
		
		// Redo applies the after-revisions and selection and moves the step back to the undo
		// stack, so undo and redo can alternate over the same step.
		apply(step, step.after, step.selectionAfter);
		
		undoSteps.add(step);
		
		setUndoRedoEnabled();
	}
	
	/**
	 * Clears the redo history.
	 */
	public void clearRedo()
	{
		redoSteps.clear();
		
		setUndoRedoEnabled();
	}
	
	/**
	 * Reloads the designer from the sources on the server.
	 * 
	 * @param pRestoreDataBooks <code>true</code> to discard unsaved changes of the data books first
	 * @throws Throwable if reloading fails
	 */
	public void reloadDesigner(boolean pRestoreDataBooks) throws Throwable
	{
		if (pRestoreDataBooks)
		{
			wizardManager.restoreAllDataBooks();
		}
		
		// The previous flag value is saved and put back in finally. A reload during a temporary
		// load therefore leaves the flag true, and an error still resets it.
		boolean bTemporary = temporaryLoadWorkScreen;
		
		temporaryLoadWorkScreen = true;
		
		try
		{
			// The data books are reloaded first, then the designer rebuilds all work screens.
			// Without a designer, only the data books are reloaded.
			wizardManager.reloadAllDataBooks();
			
			UIDesigner designer = wizardManager.getDesigner();
			
			if (designer != null)
			{
				designer.reloadAllWorkScreens();
			}
		}
		finally
		{
			temporaryLoadWorkScreen = bTemporary;
		}
	}
	
	/**
	 * Remembers the selected component, so that undo and redo select it again.
	 * 
	 * @param pComponent the selected component
	 */
	public void updateSelectedComponent(Object pComponent)
	{
		// A null component, or one without a field name, keeps the previous selection instead of
		// clearing it.
		String sName = getFieldName(pComponent);
		
		if (sName != null)
		{
			currentSelection = sName;
		}
	}
	
	/**
	 * Enables the Undo and Redo menu items of the application, depending on the history.
	 */
	public void setUndoRedoEnabled()
	{
		// Without a wizard manager or its VisionX instance there is no menu to update, so this can
		// be called before setWizardManager.
		if (wizardManager == null || wizardManager.getVisionX() == null)
		{
			return;
		}
		
		EmbeddedApplication app = wizardManager.getVisionX().getCurrentApplication();
		
		// Only an application of type ProjX has the Edit menu items set here.
		if (app != null && app.getApplication() instanceof ProjX)
		{
			ProjX projx = (ProjX)app.getApplication();
			
			if (projx.getMenu() != null)
			{
				// Each item is enabled exactly when its stack holds at least one step.
				projx.getMenu().setItemEnabled("Edit/Undo", !undoSteps.isEmpty());
				projx.getMenu().setItemEnabled("Edit/Redo", !redoSteps.isEmpty());
			}
		}
	}
	
	/**
	 * Locks the selected work screen for this session.
	 * 
	 * @return <code>null</code> if the screen is locked now, or the lock information of the session
	 *         that holds the lock
	 * @throws Throwable if the server call fails
	 */
	public Object lockWorkScreen() throws Throwable
	{
		String sScreen = getScreenClassName();
		String sApp = getAppName();
		
		// A null result means the lock was granted. Only then are the application and class names
		// kept for unlockWorkScreen, so a refused lock is never unlocked from here.
		Object lockInfo = getConnection().call(RESOURCE_ACCESS, "lockWorkScreen", sApp, sScreen);
		
		if (lockInfo == null)
		{
			lockedAppName = sApp;
			lockedScreenClassName = sScreen;
		}
		
		return lockInfo;
	}
	
	/**
	 * Unlocks the work screen that was locked with {@link #lockWorkScreen()}.
	 * 
	 * @throws Throwable if the server call fails
	 */
	public void unlockWorkScreen() throws Throwable
	{
		if (lockedScreenClassName != null)
		{
			// Unlocks with the names kept at lock time, not the current selection, so switching
			// screens in between still releases the locked one.
			getConnection().call(RESOURCE_ACCESS, "unlockWorkScreen", lockedAppName, lockedScreenClassName);
			
			// Clearing the names makes a second unlock call do nothing.
			lockedAppName = null;
			lockedScreenClassName = null;
		}
	}
	
	/**
	 * Brings the files of a step to revisions and reloads the designer.
	 * 
	 * @param pStep the step
	 * @param pRevisions the revisions to restore
	 * @param pSelection the field name of the component to select afterwards
	 * @throws Throwable if restoring fails
	 */
	private void apply(Step pStep, Object[] pRevisions, String pSelection) throws Throwable
	{
		// Report steps restore or delete the template. Work screen steps restore the source file
		// and reset the current state.
		if (pStep.reportName != null)
		{
			// A null revision means the template did not exist in this state.
			if (pRevisions[0] == null)
			{
				// the template did not exist in this state
				getConnection().call(REPORT_ACCESS, "deleteReportTemplate", getAppName(), pStep.reportName);
			}
			else
			{
				// Only the first revision is used; String.valueOf turns it into the revision name
				// sent to the server.
				getConnection().call(REPORT_ACCESS, "restoreTo", getAppName(), pStep.reportName, String.valueOf(pRevisions[0]));
			}
		}
		else
		{
			// The path is built from the step's class name, so the step restores its own screen
			// even after the selection changed.
			getConnection().call(REPORT_ACCESS, "restoreTo", getAppName(), getSourcePath(pStep.screenClassName), String.valueOf(pRevisions[0]));
			
			// currentRevisions becomes the restored array, so the next backup forms its step from
			// this state and clears the redo stack there.
			currentRevisions = pRevisions;
			currentSelection = pSelection;
		}
		
		// restoreDataBooks is true, so unsaved data book edits are dropped before the restored
		// files are read.
		reloadDesigner(true);
		
		// The component is looked up again by field name in the reloaded screen instances, because
		// the reload rebuilt the components. A name that no longer resolves to a component is
		// skipped.
		if (pSelection != null)
		{
			UIDesigner designer = wizardManager.getDesigner();
			
			Object component = designer.getWorkScreenInstances().getFieldValue(pSelection);
			
			if (component instanceof jvx.rad.ui.IComponent)
			{
				designer.doSelectComponent((jvx.rad.ui.IComponent)component);
			}
		}
	}
	
	/**
	 * Gets the path of the source of a work screen, relative to the application directory.
	 * 
	 * @param pClassName the class name of the work screen
	 * @return the path, e.g. <code>src.client/com/app/OrderWorkScreen.java</code>
	 */
	private static String getSourcePath(String pClassName)
	{
		// Every dot becomes a slash: com.app.OrderWorkScreen gives
		// src.client/com/app/OrderWorkScreen.java.
		return CLIENT_SOURCES + pClassName.replace('.', '/') + ".java";
	}
	
	/**
	 * Gets the connection of the designer.
	 * 
	 * @return the connection
	 */
	private AbstractConnection getConnection()
	{
		// Needs the wizard manager and its VisionX instance; neither is null-checked here.
		return wizardManager.getVisionX().getConnection();
	}
	
	/**
	 * Gets the name of the edited application.
	 * 
	 * @return the application name
	 * @throws Throwable if the data book can not be read
	 */
	private String getAppName() throws Throwable
	{
		// Reads NAME of the current row of the applications data book, so the selected application
		// decides where revisions are taken.
		return (String)wizardManager.getDataBook("applications").getValue("NAME");
	}
	
	/**
	 * Gets the class name of the selected work screen.
	 * 
	 * @return the class name, or the last known name
	 */
	private String getScreenClassName()
	{
		try
		{
			String sName = (String)wizardManager.getDataBook("workScreens").getValue("CLASSNAME");
			
			if (sName != null)
			{
				return sName;
			}
		}
		catch (Throwable th)
		{
			// A read error is only logged at debug level and treated like a null value.
			LOGGER.debug(th);
		}
		
		return screenClassName;
	}
	
	/**
	 * Gets the field name of a design object.
	 * 
	 * @param pObject the object
	 * @return the field name or <code>null</code>
	 */
	private String getFieldName(Object pObject)
	{
		// A missing argument, designer or wizard manager, or a failed lookup, yields null instead
		// of an exception, so tracking the selection does not stop a backup.
		if (pObject == null || wizardManager == null || wizardManager.getDesigner() == null)
		{
			return null;
		}
		
		try
		{
			return wizardManager.getDesigner().getWorkScreenInstances().getFieldName(pObject);
		}
		catch (Throwable th)
		{
			return null;
		}
	}
	
	//****************************************************************************************
	// Subclass definition
	//****************************************************************************************
	
	/**
	 * One undoable step: the revisions of a file before and after a change.
	 */
	private static final class Step
	{
		/** the work screen class, for work screen steps. */
		private String screenClassName;
		
		/** the report template path, for report steps. */
		private String reportName;
		
		/** the revisions before the change. */
		private Object[] before;
		
		/** the revisions after the change. */
		private Object[] after;
		
		/** the selection before the change. */
		private String selectionBefore;
		
		/** the selection after the change. */
		private String selectionAfter;
	}
	
}	// UndoRedoManager
