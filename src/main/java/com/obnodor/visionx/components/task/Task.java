package com.obnodor.visionx.components.task;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.ui.IColor;
import jvx.rad.ui.IFont;
import jvx.rad.util.EventHandler;

/**
 * Represents a task which enables us to see that something happens...
 */
public class Task
{
    /** The executed action. */
    private Runnable action;
    
    /** The title of this task. */
    private String title;
    
    /** Is this task a background task? */
    private boolean background = false;
    
    /** The font of the title text. */
    private IFont font;
    
    /** The text color of the title text. */
    private IColor color; 
    
    /** The logger. */
    private static ILogger log = LoggerFactory.getInstance(Task.class);
    
    /**
     * Creates a new instance of <code>Task</code>. <br>
     * <b>Note:</b> Enter an approbate text to let the user understand. 
     * 
     * @param title the title of this task
     */
    public Task(String title)
    {
        this(title, null);
    }
    
    /**
     * Creates a new instance of <code>Task</code>.
     * 
     * @param title the title of this task
     * @param action the executed action
     */
    public Task(String title, Runnable action)
    {
        this(title, action, false);
    }

    /**
     * Creates a new instance of <code>Task</code>.
     * 
     * @param title the title of this task
     * @param action the executed action
     * @param background is this task a background task?
     */
    public Task(String title, Runnable action, boolean background)
    {
        this.title  = title;
        this.action = action;
        this.background = background;
    }

    
    /**
     * Creates a new instance of <code>Task</code>. <br>
     * <b>Note:</b> Enter an approbate text to let the user understand. <br>
     * You can also specify a method of any type. The method must have no parameters.
     * 
     * @param title the title of this task
     * @param target the target which calls the method 
     * @param method the executed method
     */
    public Task(String title, Object target, String method)
    {
        this(title, target, method, false);
    }

    /**
     * Creates a new instance of <code>Task</code>. <br> 
     * You can also specify a method of any type. The method must have no parameters.
     * 
     * @param title the title of this task
     * @param target the target which calls the method 
     * @param method the method
     * @param background is this task a background task?
     */
    public Task(String title, Object target, String method, boolean background)
    {
        this.title = title;
        
        // An empty parameter array means that the named method on target must take no arguments.
        EventHandler<Runnable> eventHandler = 
            new EventHandler<Runnable>(Runnable.class, 
                                       new Class[0]);

        //Create proxy for the real class
        this.action = eventHandler.createListener(target, method);
        this.background = background;
    }

    /**
     * Gets the title of this task.
     * 
     * @return the title of this task
     */
    public String getTitle()
    {
        return title;    
    }
    
    /**
     * Executes this task.
     */
    void execute()
    {
        // A task created without an action counts as a no-op, and nothing is logged for it.
        if (action != null)
        {
            // The elapsed time is measured around the action only. If the action throws, the
            // exception propagates and no timing is logged.
            long date = System.currentTimeMillis();
            
            action.run();
            
            log.debug(title, ": ", Long.toString(System.currentTimeMillis() - date), "ms");
        }
    }
    
    /**
     * Sets if this task is a background task.
     * 
     * @param background <code>true</code> if this task is a background task,<br>
     *                   <code>false</code> if this task is not a background task (default)
     */
    public void setBackground(boolean background)
    {
        this.background = background;
    }
    
    /**
     * Gets if this task is a background task.
     * 
     * @return <code>true</code> if this task is a background task,<br>
     *         <code>false</code> if this task is not a background task
     */
    public boolean isBackground()
    {
        return background;
    }
    
    /**
     * Sets the font of the title text.
     * 
     * @param font the new font
     */
    public void setFont(IFont font)
    {
        this.font = font;
    }
    
    /**
     * Gets the font of the title text.
     * 
     * @return the font of the title text
     */
    public IFont getFont()
    {
        return font;
    }

    /**
     * Sets the text color of the font.
     * 
     * @param color the text color
     */
    public void setColor(IColor color)
    {
        this.color = color;
    }
    
    /**
     * Gets the text color of the font.
     * 
     * @return the text color
     */
    public IColor getColor()
    {
        return color;
    }
}	// Task
