package com.obnodor.visionx.components.task;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.ui.swing.impl.component.SwingTextArea;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.task.event.TaskWorkerHandler;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Cursor;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.DecimalFormat;

import javax.swing.SwingUtilities;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextArea;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.InvokeLaterThread;
import jvx.rad.ui.layout.IFormLayout.IAnchor;
import jvx.rad.ui.layout.IFormLayout.IConstraints;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

/**
 * The <code>TaskWorker</code> executes a list of registered tasks (subclasses of {@link Task}) and
 * shows a progress frame containing a small icon and the task title for every task. The current
 * execution state is indicated by the icon being displayed.
 * <p>
 * If a task fails, the registered error tasks are executed.
 * <p>
 * If you need to remove a Task, use <pre>tw.removeTask(task)</pre>
 */
public class TaskWorker implements Runnable
{
    
    /** icon for 'queued' */
    private static final UIImage queuedImage = UIImage.getImage("/com/obnodor/visionx/components/images/tasks/queued.png");
    
    /** icon for 'ok' */
    private static final UIImage okImage = UIImage.getImage("/com/obnodor/visionx/components/images/tasks/ok.png");
    
    /** icon for 'ok with error' */
    private static final UIImage okErrorImage = UIImage.getImage("/com/obnodor/visionx/components/images/tasks/ok_error.png");
    
    /** icon for 'error' */
    private static final UIImage errorImage = UIImage.getImage("/com/obnodor/visionx/components/images/tasks/error.png");
    
    /** icon for 'cancel' */
    private static final UIImage cancelImage = UIImage.getImage("/com/obnodor/visionx/components/images/tasks/cancel.png");
    
    /** icon for 'processing' */
    private static final UIImage processingImage = UIImage.getImage("/com/obnodor/visionx/components/images/tasks/processing.gif");
    
    /** icon for 'loading' */
    private static final UIImage loadingImage = UIImage.getImage("/com/obnodor/visionx/components/images/tasks/loading.gif");
    
    /** for formatting the elapsed seconds in time format */
    static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    
    /** the taskStart event handler */
    private TaskWorkerHandler taskStartHandler;
    
    /** the taskFinished event handler */
    private TaskWorkerHandler taskFinishedHandler;
    
    /** the taskError event handler */
    private TaskWorkerHandler taskErrorHandler;
    
    /** the beforeWorkerFinished event handler */
    private TaskWorkerHandler beforeFinishedHandler;
    
    /** the afterWorkerFinished event handler */
    TaskWorkerHandler afterFinishedHandler;
    
    /** the afterBackgroundWorkerFinished event handler */
    TaskWorkerHandler backgroundFinishedHandler;
    
    /** the beforeWorkerCanceled event handler */
    private TaskWorkerHandler beforeCanceledHandler;
    
    /** the afterWorkerCanceled event handler */
    TaskWorkerHandler afterCanceledHandler;
    
    /** the closed event handler */
    private TaskWorkerHandler closedHandler;

    /** the running application */
    ProjX application;
    
    /** the associated wizard manager (for wizards only) */
    private WizardManager wizardManager;
    
    /** the associated wizard frame (for wizards only) */
    private WizardFrame wizardFrame;
    
    /** the internal frame  */
    UIInternalFrame frame;
    
    /** the layout of the button panel */
    private UIFormLayout buttonLayout;
    
    /** the panel with the close button */
    private UIPanel buttonPanel;
    
    /** the cancel button */
    private UIButton cancelButton;
    
    /** the background button */
    private UIButton hideButton;
    
    /** the task list */
    private ArrayUtil<Task> tasks = new ArrayUtil<Task>();
    
    /** the error task list */
    private ArrayUtil<Task> errorTasks = new ArrayUtil<Task>();
    
    /** the already executed tasks */
    private ArrayUtil<Task> executedTasks = new ArrayUtil<Task>();
    
    /** the progress task */
    Task progressTask;
    
    /** the icon list */
    private UIIcon[] icons;
    
    /** the title list */
    private UILabel[] titleLabels;
    
    /** the progress label */
    UILabel progressLabel;
    
    /** the status message area */
    private UITextArea progressMessageArea;
    
    /** the translations */
    private TranslationMap translation;

    /** the thread running the progress task */
    Thread workerThread;
    
    /** the thread for the elapsed time */
    Thread progressThread;
    
    /** the frame size */
    private IDimension frameSize;
    
    /** the index of the first post task, -1 if there is none */
    private int postTaskIndex = -1;
    
    /** whether the dialog was canceled */
    boolean canceled = false;
    
    /** whether the dialog was finished */
    boolean finished = false;
    
    /** whether the worker was failed */
    boolean failed = false;
    
    /** the switch for the hide button visibility. */
    private boolean backgroundExecVisible = false;
    
    /** the switch for the hide button enabled/disabled. */
    private boolean backgroundExecEnabled = true;
    
    /** the switch for the hide button text/image. */
    private boolean backgroundExecWait = false;
    
    /** whether this TaskWorker task is running in the background. */
    private boolean backgroundExecution = false;
    
    /**
     * Creates a new instance of TaskWorker.
     * 
     * @param pApplication the ProjX application
     */
    public TaskWorker(ProjX pApplication)
    {
        // The launcher translation is applied at once, so the frame built later in start() uses it
        // unless setTranslation replaces it.
        application = pApplication;
        
        setTranslation(application.getLauncher().getTranslation());
    }
    
    /**
     * Creates a new instance of TaskWorker.
     * 
     * @param pManager the associated wizard manager
     */
    public TaskWorker(WizardManager pManager)
    {
        // The wizard manager's VisionX application becomes the application for this worker.
        this(pManager.getVisionX());
        
        wizardManager = pManager;
        // The manager keeps this worker registered until close() removes it.
        wizardManager.addTaskWorker(this);
    }
    
    /**
     * Creates a new instance of TaskWorker.
     * 
     * @param pFrame the associated frame of a wizard manager
     */
    public TaskWorker(WizardFrame pFrame)
    {
        this(pFrame.getWizardManager());
        
        wizardFrame = pFrame;
    }
    
    /**
     * {@inheritDoc}
     */
    public void run()
    {
        
        // Task execution runs off the UI thread, so UI calls made by tasks go through the
        // invoke-later queue, which is switched on here.
        InvokeLaterThread.setInvokeLaterQueueEnabled(true);
        
        application.getLauncher().setCursor(UICursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
        
        // The count is read once, so tasks added after start() are not run in this pass.
        int taskCount = tasks.size();   
        int taskIndex = 0;

        Task currentTask;
        Throwable exc;

        while (taskIndex < taskCount)
        {
            currentTask = tasks.get(taskIndex);
            
            // A cancel request takes effect only between tasks; the task now running always
            // finishes first.
            if (canceled)
            {
                // The first task not run gets the cancel icon, and it is also passed to the cancel
                // handlers.
                setTaskImage(taskIndex, cancelImage);
                
                if (beforeCanceledHandler != null)
                {
                    beforeCanceledHandler.dispatchEvent(new Object[] {currentTask});
                }    
                
                // The close is queued before the after-cancel dispatch, so that handler runs after
                // the frame is gone.
                scheduleClose();
                
                if (afterCanceledHandler != null)
                {
                    UIComponent.invokeLater(new AfterCancelDispatcher(this, currentTask));
                }    
                
                return;
            }
            else
            {
                // Recorded before it runs, so runErrorTasks skips it even if it is the task that
                // failed.
                executedTasks.add(currentTask);
                setTaskImage(taskIndex, processingImage);
                
                if (taskStartHandler != null)
                {
                    taskStartHandler.dispatchEvent(new Object[] {currentTask});
                }    
                
                try
                {
                    currentTask.execute();
                    
                    if (taskFinishedHandler != null)
                    {
                        taskFinishedHandler.dispatchEvent(new Object[] {currentTask});
                    }    
                    
                    setTaskImage(taskIndex, okImage);
                    // The index moves on only after a success; any failure leaves the loop through
                    // the return below.
                    taskIndex++;
                }
                catch (Throwable th)
                {
                    exc = th;
                    setTaskImage(taskIndex, errorImage);
                    
                    // Reflective calls wrap the real exception, so the chain is unwrapped until it
                    // reaches the underlying cause that handlers and the dialog see.
                    while (   (exc instanceof InvocationTargetException 
                               || exc instanceof UndeclaredThrowableException) 
                           && exc.getCause() != null)
                    {
                        exc = exc.getCause();
                    }    
                    
                    // With a handler, the handler reports the error; without one, the exception
                    // dialog is shown after the error tasks.
                    if (taskErrorHandler != null)
                    {
                        try
                        {
                            // A failing handler is only logged, so the error tasks still run.
                            taskErrorHandler.dispatchEvent(new Object[] {currentTask, exc});
                        }
                        catch (Throwable handlerEx)
                        {
                            LoggerFactory.getInstance(getClass()).error(handlerEx);
                        }    
                        
                        runErrorTasks();
                    }     
                    else
                    {
                        runErrorTasks();

                        ExceptionHandler.show(exc);
                    }    
                    
                    // The frame stays open with a Close button so the user can read the status
                    // icons.
                    onWorkerFinished();
                    
                    // Set only after the finishing UI update; ProgressUpdater polls this flag and
                    // then stops.
                    failed = true;
                    return;
                }
            }    
        }
        
        // all tasks executed
        if (beforeFinishedHandler != null)
        {
            // Runs on the worker thread while the frame is still visible.
            beforeFinishedHandler.dispatchEvent(new Object[0]);
        }    
        
        scheduleClose();
        
        if (afterFinishedHandler != null)
        {
            // execute handler after closing the dialog
            UIComponent.invokeLater(new AfterFinishDispatcher(this));
        }    
        
        // Only set when the user pressed Hide during this run.
        if (backgroundExecution)
        {
            if (backgroundFinishedHandler != null)
            {
                // execute handler after closing the dialog
                UIComponent.invokeLater(new BackgroundFinishDispatcher(this));
            }
        }
    }
    
    /**
     * Adds a task to this TaskWorker.
     * 
     * @param pTask the task to add
     */
    public void addTask(Task pTask)
    {
        addTask(pTask, -1);
    }
    
    /**
     * Adds a task to this TaskWorker.
     * 
     * @param pTask the task to add
     * @param pIndex the index of the task, if postindex is defined this index must not be greater than postindex, -1 means append before the post tasks
     */
    public void addTask(Task pTask, int pIndex)
    {
        // A negative index appends before the first post task, shifting the post block down by
        // one. Example: tasks A,B,P with postTaskIndex 2; adding X gives A,B,X,P and postTaskIndex
        // 3.
        if (pIndex < 0)
        {
            if (postTaskIndex < 0)
            {
                tasks.add(pTask);
            }
            else
            {
                tasks.add(postTaskIndex, pTask);
                postTaskIndex++;
            }    
        }
        else
        {
            // A normal task may not be placed inside the post block. pIndex equal to postTaskIndex
            // is allowed.
            if (postTaskIndex >= 0 && pIndex > postTaskIndex)
            {
                throw new IllegalArgumentException("Index should be between 0 and " + postTaskIndex);
            }
            
            tasks.add(pIndex, pTask);
            
            if (postTaskIndex >= 0)
            {
                postTaskIndex++;
            }
        }    
    }
    
    /**
     * Adds a task with the postindex at which the new task should be added.
     * 
     * @param pTask the task to add
     */
    public void addPostTask(Task pTask)
    {
        addPostTask(pTask, -1);
    }

    /**
     * Adds a task with the postindex at which the new task should be added.
     * 
     * @param pTask the task to add
     * @param pIndex the index of the task, if postindex is defined this index is relative to postindex, -1 means append
     */
    public void addPostTask(Task pTask, int pIndex)
    {
        // The first post task sets postTaskIndex to the current size, so every later normal task
        // is inserted before it.
        if (pIndex < 0)
        {
            if (postTaskIndex < 0)
            {
                postTaskIndex = tasks.size();
            }
            
            tasks.add(pTask);
        }
        else
        {
            if (postTaskIndex < 0)
            {
                postTaskIndex = tasks.size();
            }
            
            // pIndex counts from the start of the post block. Example: 5 tasks with postTaskIndex
            // 3 accept pIndex 0 to 2 (positions 3 to 5); pIndex 3 throws.
            if (postTaskIndex + pIndex > tasks.size())
            {
                throw new IllegalArgumentException("Index should be between 0 and " + (tasks.size() - postTaskIndex));
            }
            
            tasks.add(postTaskIndex + pIndex, pTask);
        }    
    }    
    
    /**
     * Adds an error task to this TaskWorker. If there is an error in a normal task only the error tasks will be worked.
     * 
     * @param pTask the task to add
     */
    public void addErrorTask(Task pTask)
    {
        addErrorTask(pTask, -1);
    }

    /**
     * Adds an error task to this TaskWorker. If there is an error in a normal task only the error tasks will be worked.
     * 
     * @param pTask the task to add
     * @param pIndex the index of the task, -1 means append
     */
    public void addErrorTask(Task pTask, int pIndex)
    {
        if (pIndex < 0)
        {
            errorTasks.add(pTask);
        }
        else
        {
            errorTasks.add(pIndex, pTask);
        }    
    }    
    
    /**
     * Removes a task from the list.
     * 
     * @param pTask the task to remove
     */
    public void removeTask(Task pTask)
    {
        if (postTaskIndex < 0)
        {
            tasks.remove(pTask);
        }
        else
        {
            // The position is read before removal so the post boundary can be corrected.
            int index = tasks.indexOf(pTask);
            
            if (index >= 0)
            {
                tasks.remove(pTask);
                
                // Removing a normal task moves the post block up by one.
                if (index < postTaskIndex)
                {
                    postTaskIndex--;
                }
                else if (tasks.size() <= postTaskIndex)
                {
                    postTaskIndex = -1;
                }    
            }    
        }    
        
        // A task may be in both lists; it is removed from both.
        errorTasks.remove(pTask);    
    }
    
    /**
     * Removes all tasks from the list.
     */
    public void removeAllTasks()
    {
        tasks.clear();
        errorTasks.clear();
        
        // Without the post block, later addTask calls append to the end again.
        postTaskIndex = -1;
    }    
    
    /**
     * Gets a list of all tasks, including the post tasks.
     * 
     * @return the task list
     * @see #getPostTasks()
     * @see #getErrorTasks()
     */
    public Task[] getTasks()
    {
        return tasks.toArray(new Task[tasks.size()]);
    } 
    
    /**
     * Gets a list of all tasks after the post task index.
     * 
     * @return the task list
     * @see #getTasks()
     * @see #getErrorTasks()
     */
    public Task[] getPostTasks()
    {
        if (postTaskIndex >= 0)
        {
            // Copies from the post boundary to the end of the list.
            return (Task[])tasks.toArray(postTaskIndex, tasks.size() - postTaskIndex);
        }
        else 
        {
            return new Task[0];
        }    
    } 
    
    /**
     * Gets a list of all registered error tasks.
     * 
     * @return the error task list
     * @see #getTasks()
     * @see #getPostTasks()
     */
    public Task[] getErrorTasks()
    {
        return errorTasks.toArray(new Task[errorTasks.size()]);
    } 
    
    /**
     * Gets the number of tasks.
     * 
     * @return the number of tasks
     * @see #getTasks()
     * @see #getPostTasks()
     * @see #getErrorTasks()
     */
    public int getTaskCount()
    {
        return tasks.size();
    }
    
    /**
     * Starts the process.
     */
    public void start()
    {
        // Queued so the wait cursor is set again on the UI thread, after any pending cursor clear
        // from an earlier run.
        UIComponent.invokeLater(new CursorResetRunnable(this));
        
        // The flags are reset so the same worker can be started again.
        finished = false;
        canceled = false;
        backgroundExecution = false;
        
        executedTasks.clear();
        
        // Built before the threads start; ProgressUpdater reads the frame, and setTaskImage needs
        // the icon array sized to the current task list.
        createFrame();
        
        if (progressTask != null)
        {
            // Reset here because ProgressUpdater stops once it sees failed set.
            failed = false;
            
            workerThread = new Thread(new ProgressUpdater(this));
            workerThread.setName("TaskWorker: progress");
            workerThread.start();
        }     
        
        progressThread = new Thread(new ElapsedTimeTicker(this));
        progressThread.setName("TaskWorker: progress");
        progressThread.start();
        
        // The tasks run on a separate thread; this method returns at once.
        UIComponent.invokeInThread(this);
    }
    
    /**
     * Cancels the task execution, or closes the frame.
     */
    public void cancel()
    {
        // After success or failure the button reads Close, so the frame closes immediately with a
        // null task in both cancel events.
        if (finished)
        {
            if (beforeCanceledHandler != null)
            {
                beforeCanceledHandler.dispatchEvent(new Object[] {(Task)null});
            }
            
            close();
            
            if (afterCanceledHandler != null)
            {
                afterCanceledHandler.dispatchEvent(new Object[] {(Task)null});
            }    
        }    
        else
        {
            // The running task finishes first; run() checks this flag before the next task.
            canceled = true;
            
            // Disabled so repeated presses do nothing while the current task finishes.
            cancelButton.setEnabled(false);
        }    
    }
    
    /**
     * Closes this task worker.
     */
    public void close()
    {
        // Also stops the run() loop if close is called while tasks are still running.
        canceled = true;
        
        if (wizardManager != null)
        {
            wizardManager.removeTaskWorker(this);
        }    
        
        // Both threads are stopped before dispose; ProgressUpdater also ends once workerThread no
        // longer refers to it.
        workerThread = ThreadHandler.stop(workerThread);
        progressThread = ThreadHandler.stop(progressThread);
        
        frame.dispose();
        
        if (closedHandler != null)
        {
            closedHandler.dispatchEvent(new Object[0]);
        }    
        
        UIComponent.invokeLater(new ClearCursorRunnable(this));
    }
    
    /**
     * Sends the task worker to the background.
     */
    public void doBackground()
    {
        // Only allowed while the Hide button is shown. The tasks keep running; only the frame is
        // hidden.
        if (backgroundExecVisible && hideButton.isVisible())
        {  
            backgroundExecution = true;
            
            frame.setVisible(false);
            
            UIComponent.invokeLater(new ClearCursorOnlyRunnable(this));
        }    
    }
    
    /**
     * Refreshes the icon of a task.
     * 
     * @param pIndex the index of the task
     * @param pImage the new image
     */
    private void setTaskImage(int pIndex, UIImage pImage)
    {
        // Background tasks have no icon (their slot is null), so their state is shown on a nearby
        // visible task instead.
        if (!tasks.get(pIndex).isBackground())
        {
            icons[pIndex].setImage(pImage);
        }
        else // We have to check one of the next non background task to refresh the status 
        {
            boolean refreshed = false;
            
            int taskCount = tasks.size();
            
            // The next visible task after the background one is marked as processing.
            for (int i = pIndex + 1; i < taskCount && !refreshed; i++)
            {
                if (!tasks.get(i).isBackground())
                {
                    if (icons[i].getImage() != processingImage)
                    {
                        icons[i].setImage(processingImage);    
                    }                        
                    
                    refreshed = true;
                }    
            }            
            
            // With no visible task after it, the search goes back toward the start of the list.
            if (!refreshed)
            {
                for (int i = pIndex - 1; i > 0 && !refreshed; i--)
                {
                    if (!tasks.get(i).isBackground())
                    {
                        if (icons[i].getImage() != processingImage)
                        {
                            icons[i].setImage(processingImage);    
                        }                        
                        
                        refreshed = true;
                    }    
                }
            }            
        }    
    }
    
    /**
     * Creates the dialog frame.
     */
    private void createFrame()
    {
        UIFormLayout layout = new UIFormLayout();
        layout.setMargins(0, 0, 0, 0);
        layout.setHorizontalGap(1);
        layout.setVerticalGap(1);
        
        frame = new UIInternalFrame(application.getDesktopPane());
        frame.setTitle("Processing");
        
        if (frameSize != null)
        {
            frame.setSize(frameSize);
        }    
        
        // The frame is modal and cannot be closed directly; it is closed only through cancel() or
        // close().
        frame.setModal(true);
        frame.setResizable(false);
        frame.setClosable(false);
        frame.setIconifiable(false);
        frame.setMaximizable(false);
        frame.setLayout(layout);
        frame.setBackground(UIColor.gray);
        frame.setTranslation(translation);
        
        // Application-wide frame settings are applied before the content is added.
        application.configureFrame(frame);
        
        UIFormLayout titleLayout = new UIFormLayout();
        titleLayout.setMargins(new UIInsets(5, 5, 5, 5));
        titleLayout.setVerticalGap(0);
        
        UIPanel titlePanel = new UIPanel(titleLayout);
        titlePanel.setBackground(UIColor.white);

        UILabel frameTitle = new UILabel("Tasklist");
        frameTitle.setFont(new UIFont("dialog", Font.BOLD, 15));
        
        UILabel frameText = new UILabel("The following tasks are executed.");
        //UI Icon for flat and regular look and feel
        UIIcon shadowIcon = null;
        if (VisionXUtil.isFlatLaF())
        {
            shadowIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/wizards/wizard_shadow_flat.png"));
        }
        else
        {
            shadowIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/wizards/wizard_shadow.png"));
        }
        
        UIIcon processIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/tasks/process.png")) ;
        UIIcon appListIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/tasks/applist.png")) ;
        
        // Anchor offsets pull the title text down 3 pixels and place the right-hand image 15
        // pixels left of the right edge.
        titleLayout.setAnchorConfiguration("t1=3,r-2=-15");
        titlePanel.add(frameTitle, titleLayout.getConstraints(0, 0));
        titlePanel.add(processIcon, titleLayout.getConstraints(1, 0));
        titlePanel.add(frameText, titleLayout.getConstraints(1, 1, -2, 1));
        titlePanel.add(appListIcon, titleLayout.getConstraints(-1, 0, -1, 1));
        
        // The shadow image spans from the top to the bottom of the title panel along the right
        // edge.
        titlePanel.add(shadowIcon, titleLayout.getConstraints(titleLayout.getTopAnchor(), null, titleLayout.getBottomAnchor(), titleLayout.getRightAnchor()));
        
        IAnchor left = titleLayout.createAnchor(titleLayout.getLeftMarginAnchor(), 2);
        IConstraints textConstraint = titleLayout.getConstraints(frameText);
        // The description text is indented 6 pixels past the left margin (2 plus 4).
        textConstraint.setLeftAnchor(titleLayout.createAnchor(left, 4));
        
        cancelButton = new UIButton("Cancel");
        cancelButton.setImage(cancelImage);
        cancelButton.setBackground(null);
        cancelButton.eventAction().addListener(this, "cancel");
        
        hideButton = new UIButton("Hide");
        hideButton.setImage(UIImage.getImage("/com/obnodor/visionx/components/images/tasks/background.png"));
        hideButton.setFocusable(false);
        hideButton.setBackground(null);
        hideButton.eventAction().addListener(this, "doBackground");
        
        progressLabel = new UILabel();
        progressLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.PLAIN, 9));
        progressLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
        progressLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
        
        buttonLayout = new UIFormLayout();
        buttonLayout.setMargins(new UIInsets(5, 5, 5, 5));
        buttonLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
        
        buttonPanel = new UIPanel(buttonLayout);
        buttonPanel.setBackground(UIColor.white);
        
        // Called after the buttons exist, because updateButtonPanel uses hideButton and
        // cancelButton.
        updateButtonPanel();
        
        UIFormLayout centerLayout = new UIFormLayout();
        // With two components per row, each icon and title pair fills one row, so the number of
        // visible tasks equals the number of rows used.
        centerLayout.setNewlineCount(2);
        UIPanel centerPanel = new UIPanel(centerLayout);
        centerPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
        centerPanel.setMinimumSize(330, 0);
        
        frame.add(titlePanel, layout.getConstraints(0, 0, -1, 0));
        frame.add(centerPanel, layout.getConstraints(0, 1, -1, -2));
        frame.add(buttonPanel, layout.getConstraints(0, -1, -1, -1));
        
        // Icons are indexed like tasks, so a task index maps directly to its icon; background
        // tasks leave null slots.
        icons = new UIIcon[tasks.size()];
        titleLabels = new UILabel[icons.length];

        UILabel label;
        Task task;
        int taskIndex;
        int worksWithIndex = 0;
        
        for (int i = 0; i < icons.length; i++)
        {
            task = tasks.get(i);
            
            if (!task.isBackground())
            {
                worksWithIndex++;
                
                taskIndex = i;
                
                // Only a visible task at index 0 starts as processing. If the first task is a
                // background task, every icon starts as queued.
                if (taskIndex == 0)
                {
                    icons[i] = new UIIcon(processingImage);
                }
                else
                {
                    icons[i] = new UIIcon(queuedImage);
                }
                
                titleLabels[i] = new UILabel(task.getTitle());
                
                if (task.getColor() != null)
                {
                    titleLabels[i].setForeground(task.getColor());
                }
                
                if (task.getFont() != null)
                {
                    titleLabels[i].setFont(task.getFont());
                }
                
                centerPanel.add(icons[i]);
                centerPanel.add(titleLabels[i]);
            }    
            else
            {
                icons[i] = null;
                titleLabels[i] = null;
            }    
        }
        
        // Progress added to centerPanel
        
        if (progressTask != null)
        {
            progressMessageArea = new UITextArea();
            progressMessageArea.setForeground(UIColor.darkGray);
            progressMessageArea.setFont(UIFont.getDefaultFont());
            progressMessageArea.setEditable(false);
            progressMessageArea.setRows(8);
            
            String progressTitle = progressTask.getTitle();
            
            centerLayout.setVerticalGap(12);
            
            // The progress block starts in the first row below the task rows.
            int row = worksWithIndex;
            
            if (!StringUtil.isEmpty(progressTitle))
            {
                UILabel lblPt = new UILabel(progressTitle);
                lblPt.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD));
                
                centerPanel.add(lblPt, centerLayout.getConstraints(0, row, -1, row));
                row++;

                // A small gap keeps the progress title close to its message area; without a title,
                // the 12-pixel gap separates the area from the tasks.
                centerLayout.setVerticalGap(2);
            }
            
            // The message area stretches to the bottom of the panel.
            centerPanel.add(progressMessageArea, centerLayout.getConstraints(0, row, -1, -1));
        }        
                
        if (progressTask == null)
        {
            // Without a progress area, the elapsed-time label is anchored at the bottom right;
            // with one, it sits at the top right so it does not cover the messages.
            centerPanel.add(progressLabel, centerLayout.getConstraints(null, null, centerLayout.createAnchor(centerLayout.getBottomAnchor(), 0), centerLayout.createAnchor(centerLayout.getRightAnchor(), -3)));
        }    
        else
        {
            centerPanel.add(progressLabel, centerLayout.getConstraints(centerLayout.createAnchor(centerLayout.getTopAnchor(), 0), null, null, centerLayout.createAnchor(centerLayout.getRightAnchor(), -3)));
        }    
        
        // An explicit frame size takes the place of packing.
        if (frameSize == null)
        {
            frame.pack();
        }     
        
        frame.centerRelativeTo(application.getDesktopPane());
        
        frame.setVisible(true);
    }

    /**
     * Called on worker finished, adjust UI components.
     */
    private void onWorkerFinished()
    {
        finished = true;
        
        // From now on, cancel() closes the frame instead of setting the cancel flag.
        cancelButton.setText("Close");
        
        progressThread = ThreadHandler.stop(progressThread);
        
        // Because finished is now true, the panel keeps only the Close button.
        updateButtonPanel();
        
        UIComponent.invokeLater(new ClearCursorAndCloseRunnable(this));
    }

    /**
     * Schedules the close of dialog.
     */
    private void scheduleClose()
    {
        UIComponent.invokeLater(new CloseRunnable(this));
    }
    
    /**
     * Sets the {@link TranslationMap}. The {@link TranslationMap} is used to translate the displayed text. If
     * it is <code>null</code>, no translation happens.
     *  
     * @param pTranslation the TranslationMap or <code>null</code>
     */
    public void setTranslation(TranslationMap pTranslation)
    {
        translation = pTranslation;
        
        if (frame != null)
        {
            frame.setTranslation(pTranslation);
        }    
    }
    
    /**
     * Runs the error tasks.
     */
    private void runErrorTasks()
    {
        int taskIndex;
        
        int taskCount = errorTasks.size();

        Throwable exc;
        Task currentTask;

        for (int i = 0; i < taskCount; i++)
        {
            currentTask = errorTasks.get(i);
            
            // Tasks from the main list that already ran, including the task that failed, are not
            // run again.
            if (executedTasks.indexOf(currentTask) < 0)  // if task is already executed, do not execute twice
            {
                // Synchronized task
                if (!currentTask.isBackground())
                {
                    // Error tasks that are not in the main list get index -1 and show no icon.
                    taskIndex = tasks.indexOf(currentTask);
                }
                else // Background tasks cannot be visible in image status --> Index = -1
                {
                    taskIndex = -1;
                }    
                
                if (taskIndex >= 0)
                {
                    setTaskImage(taskIndex, processingImage);
                }     
                
                if (taskStartHandler != null)
                {
                    // Every handler and task failure here is only logged or reported, so each
                    // remaining error task still runs.
                    try
                    {
                        taskStartHandler.dispatchEvent(new Object[] {currentTask});
                    }
                    catch (Throwable ex)
                    {
                        LoggerFactory.getInstance(getClass()).error(ex);
                    }    
                }    
                
                try
                {
                    currentTask.execute();
                    
                    if (taskIndex >= 0)
                    {
                        setTaskImage(taskIndex, okErrorImage);
                    }     
                    
                    if (taskFinishedHandler != null)
                    {
                        try
                        {
                            taskFinishedHandler.dispatchEvent(new Object[] {currentTask});
                        }   
                        catch (Throwable ex)
                        {
                            LoggerFactory.getInstance(getClass()).error(ex);
                        }    
                    }     
                }
                catch (Throwable th)
                {
                    exc = th;
                    
                    if (taskIndex >= 0)
                    {
                        setTaskImage(taskIndex, errorImage);                   
                    }     
                    
                    if (taskErrorHandler != null)
                    {
                        try
                        {
                            taskErrorHandler.dispatchEvent(new Object[] {currentTask, exc});
                        }   
                        catch (Throwable ex)
                        {
                            LoggerFactory.getInstance(getClass()).error(ex);
                        }    
                    }     
                 }     
            }
        }
    }
    
    /**
     * Sets the progress task.
     * 
     * @param pTask the progress task
     */
    public void setProgressTask(Task pTask)
    {
        progressTask = pTask;
    }
    
    /**
     * Adds a message into the progress message area.
     * 
     * @param pMessage the message
     */
    public void addProgressMessage(String pMessage)
    {
        if (progressMessageArea != null)
        {
            String t = progressMessageArea.getText();
            // Each new message goes on its own line; the first message is added without a leading
            // newline.
            if (!StringUtil.isEmpty(t))
            {
                t = t + "\n" + pMessage;
            }
            else
            {
                t = pMessage;
            }
              
            setProgressMessage(t);
        }
    }    
    
    /**
     * Sets the progress message of the progress area.
     * 
     * @param pMessage the progress message
     */
    public void setProgressMessage(String pMessage)
    {
        if (progressMessageArea != null)
        {
            String message = pMessage;
            // "\n\r" is replaced first so that pair becomes a single newline. Example: "a\n\rb"
            // and "a\r\nb" both become "a\nb".
            message = message.replace("\n\r", "\n");
            message = message.replace("\r\n", "\n");
            message = message.replace("\r", "\n");
            // Trimming removes leading and trailing blank lines.
            message = message.trim();
            
            progressMessageArea.setText(message);
            
            ((SwingTextArea)progressMessageArea.getUIResource()).setAutoScroll(true);
            ((SwingTextArea)progressMessageArea.getUIResource()).setKeepHorizontalScrollPosition(true);
        }    
    }
    
    /**
     * Sets the frame size.
     * 
     * @param pSize the frame size
     */
    public void setFrameSize(IDimension pSize)
    {
        // Must be set before start(); when set, it takes the place of pack() in createFrame.
        frameSize = pSize;
    }
    
    
    /**
     * Sets the visibility of the button for background executions. The default value is {@code false}.
     * 
     * @param pVisible Set to {@code true} to show the button; {@code false} to hide the button.
     */
    public void setBackgroundExecutionVisible(boolean pVisible)
    {
        backgroundExecVisible = pVisible;
        
        refreshBackgroundControls();
    }
    
    /**
     * Returns whether the button for background execution should be visible. The default value is {@code false}.
     * 
     * @return Returns {@code true} if the button should be visible;
     *         {@code false} if the button should not be visible.
     */
    public boolean isBackgroundExecVisible()
    {
        return backgroundExecVisible;
    }
    
    /**
     * Set the enabled/disabled state of the background button. If the button in invisible this 
     * method has no effect. The default value if {@code true}.
     * 
     * @param pEnabled Set to {@code true} to enable the button; {@code false} to disable the button.
     * 
     * @see #setBackgroundExecutionVisible(boolean)
     */
    public void setBackgroundExecutionEnabled(boolean pEnabled)
    {
        backgroundExecEnabled = pEnabled;
        
        refreshBackgroundControls();
    }
    
    /**
     * Returns whether the button for background execution is enabled. The default value if {@code true}.
     * 
     * @return Returns {@code true} then button is enabled;
     *         {@code false} if the button is disabled.
     */
    public boolean isBackgroundExecEnabled()
    {
        return backgroundExecEnabled;
    }
    
    /**
     * Set the display type of the background button. If the button in invisible this 
     * method has no effect. The default value if {@code false}.
     * 
     * @param pWait Set to {@code true} to show the button without text and with a wait icon;
     *              {@code false} to use the default button appearance.
     * 
     * @see #setBackgroundExecutionVisible(boolean)
     */
    public void setBackgroundExecWait(boolean pWait)
    {
        backgroundExecWait = pWait;
        
        refreshBackgroundControls();
    }
    
    /**
     * Returns whether the button for background execution is in wait state. 
     * The default value if {@code false}.
     * 
     * @return Returns {@code true} if the button currently looks as wait state;
     *         {@code false} if the button has the default appearance text and image.
     */
    public boolean isBackgroundExecWait()
    {
        return backgroundExecWait;
    }
    
    /**
     * Refresh the background button to show the new state.
     */
    private void refreshBackgroundControls()
    {
        if (hideButton != null)
        {
            // Calls from the progress thread are moved to the Swing event thread. Before the frame
            // exists, only the flags are stored.
            if (Thread.currentThread() == workerThread)
            {
                SwingUtilities.invokeLater(new ButtonPanelUpdater(this));
            }    
            else
            {
                updateButtonPanel();
            }    
        }    
    }
    
    /**
     * Change the buttons on this task worker frame.
     */
    final void updateButtonPanel()
    {
        hideButton.setEnabled(backgroundExecEnabled);
        hideButton.setVisible(backgroundExecVisible);
        
        if (backgroundExecWait)
        {
            hideButton.setText(null);
            hideButton.setImage(loadingImage);
        }    
        else
        {
            hideButton.setText("Hide");
            hideButton.setImage(UIImage.getImage("/com/obnodor/visionx/components/images/tasks/background.png"));
        }    
        
        // After the run ends, or when Hide is not wanted, only the Cancel or Close button is
        // shown.
        if (finished || !backgroundExecVisible)
        {
            // The panel is rebuilt only when the number of buttons shown has to change.
            if (buttonPanel.getComponentCount() != 1)
            {
                buttonPanel.removeAll();
                buttonPanel.add(cancelButton);
            }
        }    
        else
        {
            if (buttonPanel.getComponentCount() != 2)
            {
                buttonPanel.removeAll();
                buttonPanel.add(hideButton, buttonLayout.getConstraints(0, 0));
                buttonPanel.add(cancelButton, buttonLayout.getConstraints(-1, 0));
            }    
        }    
    }
    
    /**
     * Gets the state of the button for background executions. Only the real state of the button
     * is returned not the initial state of this task worker. For the initial state see
     * {@link #setBackgroundExecutionVisible(boolean)}. 
     * 
     * @return Returns {@code true} if the button is visible;
     *         {@code false} if the button is hidden.
     * 
     * @see #setBackgroundExecutionVisible(boolean)
     * @see #isBackgroundExecution()
     */
    public boolean isBackgroundExecutionEnabled()
    {
        // Reads the button itself, so it needs the frame to have been created.
        return hideButton.isVisible();
    }
    
    /**
     * Returns whether this TaskWorker is executed in the background. A task worker is only in
     * background mode if the button "Hide" was pressed.
     *
     * @return Returns {@code true} if background job; {@code false} if the frame is visible.
     * 
     * @see #isBackgroundExecutionEnabled()
     */
    public boolean isBackgroundExecution()
    {
        return backgroundExecution;
    }
    
    /**
     * Gets the frame of this TaskWorker.
     * 
     * @return the hosting internal frame
     */
    public UIInternalFrame getFrame()
    {
        return frame;
    }

    /**
     * Gets the frame size.
     * 
     * @return the frame size
     */
    public IDimension getFrameSize()
    {
        // Without an explicit size, the packed size of the frame is returned.
        if (frameSize == null && frame != null)
        {
            return frame.getSize();
        }    
        
        return frameSize;
    }
    
    /**
     * Gets the ProjX application.
     * 
     * @return the ProjX application
     */
    public ProjX getApplication()
    {
        return application;
    }
    
    /**
     * Gets the associated wizard manager (for wizards only).
     * 
     * @return the wizard manager or <code>null</code>
     */
    public WizardManager getWizardManager()
    {
        return wizardManager;
    }
    
    /**
     * Gets the associated wizard frame (for wizards only).
     * 
     * @return the wizard frame or <code>null</code>
     */
    public WizardFrame getWizardFrame()
    {
        return wizardFrame;
    }

    /**
     * Returns the TaskWorkerStart event handler. This event is fired before a task is executed.
     * 
     * @return the TaskWorkerStart event handler
     */
    public TaskWorkerHandler eventTaskStart()
    {
        if (taskStartHandler == null)
        {
            taskStartHandler = new TaskWorkerHandler("taskStart");
        }    
        return taskStartHandler;    
    }
    
    /**
     * Returns the TaskWorkerFinished event handler. This event is fired after a task is executed.
     * 
     * @return the TaskWorkerFinished event handler
     */
    public TaskWorkerHandler eventTaskFinished()
    {
        if (taskFinishedHandler == null)
        {
            taskFinishedHandler = new TaskWorkerHandler("taskFinished");
        }    
        return taskFinishedHandler;    
    }

    /**
     * Returns the TaskWorkerError event handler. This event is fired if an error occurs during the execution of a task.
     * 
     * @return the TaskWorkerError event handler
     */
    public TaskWorkerHandler eventTaskError()
    {
        if (taskErrorHandler == null)
        {
            taskErrorHandler = new TaskWorkerHandler("taskError");
        }    
        return taskErrorHandler;    
    }
    
    /**
     * Returns the beforeWorkerFinished event handler. This event is fired after all Tasks 
     * are executed, before the frame is closed.
     * 
     * @return the BeforeWorkerFinished event handler
     */
    public TaskWorkerHandler eventBeforeFinished()
    {
        if (beforeFinishedHandler == null)
        {
            beforeFinishedHandler = new TaskWorkerHandler("beforeWorkerFinished");
        }    
        return beforeFinishedHandler;    
    }

    /**
     * Returns the AfterWorkerFinished event handler. This event is fired after the finish of the 
     * worker, means after all Tasks are executed in a deferred worker loop step.
     * 
     * @return the TaskWorkerFinished event handler
     */
    public TaskWorkerHandler eventAfterFinished()
    {
        if (afterFinishedHandler == null)
        {
            afterFinishedHandler = new TaskWorkerHandler("afterWorkerFinished");
        }    
        return afterFinishedHandler;    
    }
    
    /**
     * Returns the AfterBackgroundWorkerFinished event handler. This event is fired after all Tasks 
     * are executed in background mode, in a deferred worker loop step.
     * 
     * @return the AfterBackgroundWorkerFinished event handler
     */
    public TaskWorkerHandler eventBackgroundFinished()
    {
        if (backgroundFinishedHandler == null)
        {
            backgroundFinishedHandler = new TaskWorkerHandler("afterBackgroundWorkerFinished");
        }    
        return backgroundFinishedHandler;    
    }

    /**
     * Returns the beforeWorkerCanceled event handler. This event is fired before the cancel of the 
     * worker. The event can contain a task, if a user interface task was in progress.
     * 
     * @return the BeforeWorkerCanceled event handler
     */
    public TaskWorkerHandler eventBeforeCanceled()
    {
        if (beforeCanceledHandler == null)
        {
            beforeCanceledHandler = new TaskWorkerHandler("beforeWorkerCanceled");
        }    
        return beforeCanceledHandler;    
    }
    
    /**
     * Returns the afterWorkerCanceled event handler. This event is fired after the cancel of the 
     * worker. The event can contain a task, if a user interface task was in progress. It will be 
     * executed in a deferred manner.
     * 
     * @return the AfterWorkerCanceled event handler
     */
    public TaskWorkerHandler eventAfterCanceled()
    {
        if (afterCanceledHandler == null)
        {
            afterCanceledHandler = new TaskWorkerHandler("afterWorkerCanceled");
        }    
        return afterCanceledHandler;    
    }
    
    /**
     * Returns the closed event handler. This event is fired after the frame of this worker was disposed.
     * 
     * @return the closed event handler
     */
    public TaskWorkerHandler eventClosed()
    {
        if (closedHandler == null)
        {
            closedHandler = new TaskWorkerHandler("closed");
        }    
        return closedHandler;    
    }
    
}    // TaskWorker
