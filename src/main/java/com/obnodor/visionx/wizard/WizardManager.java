package com.obnodor.visionx.wizard;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.ExceptionUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.components.task.TaskWorker;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.IWizardFrameListener.CloseType;

import java.beans.Beans;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ui.IControl;
import jvx.rad.persist.ClosedDataSourceException;
import jvx.rad.util.CallableHandler;
import jvx.rad.util.EventHandler;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>WizardManager</code> handles everything which affect the {@link WizardFrame} objects and {@link Wizard}s.
 * It manages the stack of open {@code WizardFrame}s, the cache of loaded {@code Wizard}s, the wizard data
 * and the registered data books.
 *
 * @see WizardFrame
 * @see Wizard
 */
public class WizardManager
{
    /**
     * The public event name used for startup notification.
     */
    public static final String EVENT_STARTUP = "EVENT_STARTUP";
    
    /** The parameter name for keeping overlay controls. */
    public static final String PARAM_KEEP_OVERLAY = "KEEP_OVERLAY";
    
    /** current {@code WizardFrame} */
    private WizardFrame wizardFrame = null;

    /** a stack of {@code WizardFrame}s */
    private List<WizardFrame> wizardFrameStack = new ArrayList<WizardFrame>();
    
    /** registry for {@code IDataBooks} by name */
    private Map<String, IDataBook> dataBooksByName = new Hashtable<String, IDataBook>();
	
    /** registry for {@code IDataBooks} */
    private ArrayUtil<IDataBook> dataBookList = new ArrayUtil<IDataBook>();
    
    /** the registered task workers */
    private ArrayUtil<TaskWorker> taskWorkers = new ArrayUtil<TaskWorker>();

	/** The cache for {@link Wizard}'s by class name. */
	private Map<String, Wizard> wizardCache = new Hashtable<String, Wizard>();
	
	/** Wizard data registry. */
	private Map<String, Object> wizardData = new HashMap<String, Object>();
	
	/** Handlers to wizard data events. */
	private Map<String, EventHandler<IWizardDataListener>> wizardDataHandlers = new HashMap<String, EventHandler<IWizardDataListener>>();

    /** logger for this class */
   private transient ILogger logger = null;

   /** the VisionX framework */
   private AbstractVisionX visionX;
   
   /** an event handler which is called before the first wizard frame is shown */
   private CallableHandler beforeFrameShowHandler;
   
   /** an event handler which is called after the first wizard frame is shown */
   private CallableHandler afterFrameShownHandler;

   /** an event handler which is called when the last wizard frame is closed */
   private CallableHandler frameClosedHandler;
   
	/**
	 * Creates an {@code WizardManager} with the given {@link AbstractVisionX}.
	 * 
	 * @param pVisionX the {@code AbstractVisionX}
	 */
	public WizardManager(AbstractVisionX pVisionX)
	{
	    visionX = pVisionX;
	}

	/**
     * Gets the <code>AbstractVisionX</code>.
     * 
     * @return the <code>AbstractVisionX</code>
     */
	public AbstractVisionX getVisionX()
	{
	    return visionX;
	}
	
	/**
	 * Gets the designer of the current <code>EmbeddedApplication</code> from the
	 * referred <code>VisionX</code> layer.
	 * 
	 * @return the designer or <code>null</code> if no application is active
	 */
	public UIDesigner getDesigner()
	{
        EmbeddedApplication app = visionX.getCurrentApplication();
        
        if (app == null)
        {
            return null;
        }
        else
        {
            return app.getDesigner();
        }
	}

	/**
	 * Gets the current <code>IWorkScreenApplication</code> from the
	 * referred <code>VisionX</code> layer.
	 * 
	 * @return the current logged in <code>IWorkScreenApplication</code>
	 */
	public IWorkScreenApplication getApplication()
	{
		EmbeddedApplication app = visionX.getCurrentApplication();
		
		if (app != null)
		{
			return (IWorkScreenApplication)app.getApplication(); 
		}
		
        return null;   
	}
	
	/**
	 * Returns the class loader for the current {@link com.obnodor.visionx.EmbeddedApplication}.
	 * 
	 * @return the class loader for the current {@code EmbeddedApplication}
	 */
	public ClassLoader getApplicationClassLoader()
	{
	    EmbeddedApplication app = getVisionX().getCurrentApplication();
	    
	    if (app != null)
	    {
	        return app.getApplicationClassLoader();
	    }
	    else
	    {
	        throw new RuntimeException("No application is active!");
	    }
	}
	
    /**
     * Gets the registered {@link IDataBook} for the given data book name.
     * 
     * @param pDataBookName The name of the {@code DataBook}
     * 
     * @return an {@code IDataBook} for the given name or <code>null</code> if not registered
     */
	public IDataBook getDataBook(String pDataBookName)
	{
		return dataBooksByName.get(pDataBookName);
	}
	
    /**
     * Removes the given {@link IDataBook} from the set of active {@code DataBooks}.
     * 
     * @param pDataBook the {@code DataBook} to remove
     */
    public void removeDataBook(IDataBook pDataBook)
    {
    	int index = dataBookList.indexOfReference(pDataBook);

    	if (index >= 0)
    	{
    		dataBookList.remove(index);
    		dataBooksByName.remove(pDataBook.getName());
    	}
    }
    
    /**
     * Registers an {@link IDataBook} to this {@code WizardManager}.
     *   
     * @param pDataBook the data book component
     */
    public void addDataBook(IDataBook pDataBook)
    {
        // remove if already exists
        removeDataBook(pDataBook);
        
    	// add (new)
        dataBookList.add(pDataBook);
        
        dataBooksByName.put(pDataBook.getName(), pDataBook);
    }
    
    /**
     * Ensures that the given {@link Runnable} will be invoked after the first {@link WizardFrame} (root)
     * is closed. If no wizard is open, the {@code Runnable} is invoked later in the UI thread.
     * 
     * @param pRunnable a runnable which will be executed
     * @see UIComponent#invokeLater(Runnable)
     */
    public void executeWhenWizardClosed(Runnable pRunnable)
    {
        WizardFrame root = getRootWizardFrame();
        
        if (root != null)
        {
            root.eventWizardFrameClosed().addListener(new FrameClosedInvoker(this, pRunnable));
        }
        else
        {
            UIComponent.invokeLater(pRunnable);
        }
    }

    /**
     * Ensures that the given method will be invoked after the first {@link WizardFrame} (root)
     * is closed. If no wizard is open, the method is invoked later in the UI thread.
     *
     * @param pListener the listener that should be executed later
     * @param pMethodName the name of the public method
     * @see EventHandler#addListener(Object, String)
     */
    public void executeWhenWizardClosed(Object pListener, String pMethodName)
    {
        WizardFrame root = getRootWizardFrame();
        
        if (root != null)
        {
            root.eventWizardFrameClosed().addListener(pListener, pMethodName);
        }
        else
        {
            UIComponent.invokeLater(pListener, pMethodName);
        }
    }
	
	/**
	 * Gets the registered {@link IDataBook}s.
	 * 
	 * @return an array of {@code IDataBook}s
	 */
	public IDataBook[] getDataBooks()
	{
		return dataBookList.toArray(new IDataBook[dataBookList.size()]);
	}

	/**
	 * Gets the <b>root</b> {@link WizardFrame}.<br>
	 * <br>
	 * The <b>root</b> {@code WizardFrame} is the first {@code WizardFrame} on the
	 * internal stack or the current {@code WizardFrame} if the stack is empty.
	 * 
	 * @return the <b>root</b> {@code WizardFrame} on internal {@link #wizardFrameStack}
	 */
	public WizardFrame getRootWizardFrame()
	{
	    if (wizardFrameStack.isEmpty() == false)
	    {
	        return wizardFrameStack.get(0);
	    }
	    
	    return wizardFrame;
	}
	
    /**
     * Loads a designed {@link Wizard}s.
     * 
     * @param pWizardClass the wizard class
     * @return the designed {@code Wizard} 
     * @throws Exception if it is not possible to load {@code Wizard}
     */
    public Wizard getWizard(Class<? extends Wizard> pWizardClass) throws Exception
    {
        return loadWizard(pWizardClass.getName());
    }
    
    /**
     * Gets the wizard data, e.g. between wizard and custom UIControls.
     * 
     * @param pKey The key to the wizard data to be stored.
     * @return The wizard data.
     */
    public <T> T getWizardData(String pKey)
    {
    	return (T)wizardData.get(pKey);
    }
    
    /**
     * Determines if this wizard manager has stacked {@link WizardFrame}.
     * 
     * @return <code>true</code> if there are {@link WizardFrame}, <code>false</code> otherwise
     */
    boolean hasStackedFrames()
    {
        return getFrameStackSize() > 0;
    }
    
    /**
     * Determines if a wizard is open at the moment.
     * 
     * @return <code>true</code> if a wizard is open, <code>false</code> otherwise
     */
    public boolean isWizardOpen()
    {
    	return wizardFrame != null;
    }
    
    /**
	 * Sets wizard data, e.g. between wizard and custom UIControls.
	 * 
	 * @param pKey The key to the wizard data to be stored.
	 * @param pData The wizard data.
	 */
	public void setWizardData(String pKey, Object pData)
	{
        Object oldData = wizardData.put(pKey, pData);
        
        EventHandler<IWizardDataListener> eventHandler = wizardDataHandlers.get(pKey);
        
        try
        {
            if (eventHandler != null)
            {
                eventHandler.dispatchEvent(new Object[] {pKey, oldData, pData});
            }
            
            eventHandler = wizardDataHandlers.get(null);
            
            if (eventHandler != null)
            {
                eventHandler.dispatchEvent(new Object[] {pKey, oldData, pData});
            }
        }
        catch (Throwable th)
        {
            error(th);
        }
	}
	
	/**
	 * Loads a designed {@link Wizard}s.
	 * 
	 * @param pClassName the class name of the designed wizard
	 * @return the designed {@code Wizard} 
	 * @throws Exception if it is not possible to load {@code Wizard}
	 */
	private Wizard loadWizard(String pClassName) throws Exception
	{
		Wizard wizard = wizardCache.get(pClassName);
		boolean clearWizard = false;
		
		// check if possible to reuse the existing Wizard with same class
		if (wizard != null)
	    {
            ArrayUtil<TaskWorker> workers;
            
		   // The worker list is copied under its lock so the scan below does not hold the lock or
		   // see concurrent add/remove.
		   synchronized (taskWorkers)
		   {
		       workers = new ArrayUtil<TaskWorker>(taskWorkers);
		   }
		   
	       int size = workers.size();
	       
	       // The loop stops as soon as the wizard is set to null, which happens once any worker's
	       // frame is running this cached instance.
	       for (int i = 0; i < size && wizard != null; i++)
	       {
	           TaskWorker worker = workers.get(i);
	           
	           // A cached wizard that is still running in some frame cannot be shared by a second
	           // frame, so a fresh uncached instance is built instead.
	           if (worker.getWizardFrame() != null && worker.getWizardFrame().isWizardStarted(wizard))
	           {
	        	   debug("Create a new wizard instance without caching: ", pClassName);
	        	   
	        	   wizard = null;
	        	   
	        	   clearWizard = true;
	           }
	       }
	    }

	    // create new instance
		if (wizard == null)
		{
		    try
		    {
    			// Without an external resource loader, the class is resolved through this class's
    			// own loader.
    			if (SharedUtil.getExternalResourceLoader() == null)
    			{
    				// Every wizard class must expose a public constructor that takes a single
    				// WizardManager argument.
    				wizard = (Wizard)Class.forName(pClassName, true, getClass().getClassLoader()).getConstructor(new Class<?>[] {WizardManager.class}).newInstance(new Object[] {this});
    			}
    			else
    			{
    		        wizard = (Wizard)Class.forName(pClassName, true, SharedUtil.getExternalResourceLoader()).getConstructor(new Class<?>[] {WizardManager.class}).newInstance(new Object[] {this});
    			}
    			
    			// A substitute instance made because the cached one is busy is not cached; the
    			// cached entry stays for later calls.
    			if (!clearWizard)
    			{
                    wizardCache.put(pClassName, wizard);
    			}
		    }
		    catch (Exception ex)
		    {
		        debug(ex);
		        
		        // A closed data source is rethrown rather than retried, since another loader would
		        // fail the same way.
		        if (ExceptionUtil.getThrowable(ex, ClosedDataSourceException.class) != null)
		        {
		            throw ex;
		        }
		        
		        // fallback to the class loader of the current application
		        wizard = (Wizard)Class.forName(pClassName, true, getApplicationClassLoader()).getConstructor(new Class<?>[] {WizardManager.class}).newInstance(new Object[] {this});
		    }
		}
		
		return wizard;
	}

	/**
     * Clears the wizard cache.
     */
    public void clearWizardCache()
    {
        wizardCache.clear();
    }

	/**
	 * Shows a {@link WizardFrame} for the given {@link Wizard} class.
	 * 
	 * @param pWizardClazz A class object of the {@link Wizard}.
	 * @return The created {@link WizardFrame}
	 * @throws Throwable If an error occurs. 
	 */
	public WizardFrame showWizard(Class<?> pWizardClazz) throws Throwable
	{
	    return showWizard(pWizardClazz, null, true, false);
	}
	
    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class while keeping overlay controls.
     * 
     * @param pWizardClazz A class object of the {@link Wizard}.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizardKeepOverlay(Class<?> pWizardClazz) throws Throwable
    {
        return showWizard(pWizardClazz, null, true, true);
    }
    
	/**
	 * Shows a {@link WizardFrame} for the given {@link Wizard} class.
	 * 
	 * @param pWizardClazz A class object of the {@link Wizard}.
	 * @param pFinishDesigner Whether the current designer should be finished.
	 * @return The created {@link WizardFrame}
	 * @throws Throwable If an error occurs. 
	 */
	public WizardFrame showWizard(Class<?> pWizardClazz, boolean pFinishDesigner) throws Throwable
	{
	    return showWizard(pWizardClazz, null, pFinishDesigner, false);
	}

    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class while keeping overlay controls.
     * 
     * @param pWizardClazz A class object of the {@link Wizard}.
     * @param pFinishDesigner Whether the current designer should be finished.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizardKeepOverlay(Class<?> pWizardClazz, boolean pFinishDesigner) throws Throwable
    {
        return showWizard(pWizardClazz, null, pFinishDesigner, true);
    }

	/**
	 * Shows a {@link WizardFrame} for the given {@link Wizard} class.
	 * 
	 * @param pWizardClazz A class object of the {@link Wizard}.
	 * @param pWizardData Wizard data the wizards needs for startup.
	 * @return The created {@link WizardFrame}
	 * @throws Throwable If an error occurs. 
	 */
	public WizardFrame showWizard(Class<?> pWizardClazz, Map<String, Object> pWizardData) throws Throwable
	{
	    return showWizard(pWizardClazz, pWizardData, true, false);
	}

    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class while keeping overlay controls.
     * 
     * @param pWizardClazz A class object of the {@link Wizard}.
     * @param pWizardData Wizard data the wizards needs for startup.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizardKeepOverlay(Class<?> pWizardClazz, Map<String, Object> pWizardData) throws Throwable
    {
        return showWizard(pWizardClazz, pWizardData, true, true);
    }
    
	/**
	 * Shows a {@link WizardFrame} for the given {@link Wizard} class.
	 * 
	 * @param pWizardClazz A class object of the {@link Wizard}.
	 * @param pWizardData Wizard data the wizards needs for startup.
	 * @param pFinishDesigner Whether the current designer should be finished.
	 * @return The created {@link WizardFrame}
	 * @throws Throwable If an error occurs. 
	 */
	public WizardFrame showWizard(Class<?> pWizardClazz, Map<String, Object> pWizardData, boolean pFinishDesigner) throws Throwable
	{
	    return showWizard(pWizardClazz, pWizardData, pFinishDesigner, false);
	}

    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class while keeping overlay controls.
     * 
     * @param pWizardClazz A class object of the {@link Wizard}.
     * @param pWizardData Wizard data the wizards needs for startup.
     * @param pFinishDesigner Whether the current designer should be finished.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizardKeepOverlay(Class<?> pWizardClazz, Map<String, Object> pWizardData, boolean pFinishDesigner) throws Throwable
    {
        return showWizard(pWizardClazz, pWizardData, pFinishDesigner, true);
    }
    
    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class.
     * 
     * @param pWizardClazz A class object of the {@link Wizard}.
     * @param pWizardData Wizard data the wizards needs for startup.
     * @param pFinishDesigner Whether the current designer should be finished.
     * @param pKeepOverlay <code>true</code> to enable overlay controls after the wizard is closed (if they were 
     *            visible when the wizard opens) or <code>false</code> to enable overlay controls only if the wizard is 
     *            closed by canceling.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizard(Class<?> pWizardClazz, Map<String, Object> pWizardData, boolean pFinishDesigner, boolean pKeepOverlay) throws Throwable
    {
        return showWizard(pWizardClazz.getName(), pWizardData, pFinishDesigner, pKeepOverlay);
    }
    
	/**
	 * Shows a {@link WizardFrame} for the given {@link Wizard} class name.
	 * 
	 * @param pWizardClassName The name of the {@link Wizard} to load.
	 * @return The created {@link WizardFrame}
	 * @throws Throwable If an error occurs. 
	 */
	public WizardFrame showWizard(String pWizardClassName) throws Throwable
	{
	    return showWizard(pWizardClassName, null, true, false);
	}

    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class name while keeping overlay controls.
     * 
     * @param pWizardClassName The name of the {@link Wizard} to load.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizardKeepOverlay(String pWizardClassName) throws Throwable
    {
        return showWizard(pWizardClassName, null, true, true);
    }
    
    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class name.
     * 
     * @param pWizardClassName The name of the {@link Wizard} to load.
     * @param pFinishDesigner Whether the current designer should be finished.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizard(String pWizardClassName, boolean pFinishDesigner) throws Throwable
    {
        return showWizard(pWizardClassName, null, pFinishDesigner, false);
    }

    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class name while keeping overlay controls.
     * 
     * @param pWizardClassName The name of the {@link Wizard} to load.
     * @param pFinishDesigner Whether the current designer should be finished.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizardKeepOverlay(String pWizardClassName, boolean pFinishDesigner) throws Throwable
    {
        return showWizard(pWizardClassName, null, pFinishDesigner, true);
    }
    
	/**
	 * Shows a {@link WizardFrame} for the given {@link Wizard} class name.
	 * 
	 * @param pWizardClassName The name of the {@link Wizard} to load.
	 * @param pWizardData Wizard data the wizards needs for startup.
	 * @return The created {@link WizardFrame}
	 * @throws Throwable If an error occurs. 
	 */
	public WizardFrame showWizard(String pWizardClassName, Map<String, Object> pWizardData) throws Throwable
	{
	    return showWizard(pWizardClassName, pWizardData, true, false);
	}

    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class name while keeping overlay controls.
     * 
     * @param pWizardClassName The name of the {@link Wizard} to load.
     * @param pWizardData Wizard data the wizards needs for startup.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizardKeepOverlay(String pWizardClassName, Map<String, Object> pWizardData) throws Throwable
    {
        return showWizard(pWizardClassName, pWizardData, true, true);
    }
    
	/**
	 * Shows a {@link WizardFrame} for the given {@link Wizard} class name.
	 * 
	 * @param pWizardClassName The name of the {@link Wizard} to load.
	 * @param pWizardData Wizard data the wizards needs for startup.
	 * @param pFinishDesigner Whether the current designer should be finished.
	 * @return The created {@link WizardFrame}
	 * @throws Throwable If an error occurs. 
	 */
	public WizardFrame showWizard(String pWizardClassName, Map<String, Object> pWizardData, boolean pFinishDesigner) throws Throwable
	{
	    return showWizard(pWizardClassName, pWizardData, pFinishDesigner, false);
	}

    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class name while keeping overlay controls.
     * 
     * @param pWizardClassName The name of the {@link Wizard} to load.
     * @param pWizardData Wizard data the wizards needs for startup.
     * @param pFinishDesigner Whether the current designer should be finished.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizardKeepOverlay(String pWizardClassName, Map<String, Object> pWizardData, boolean pFinishDesigner) throws Throwable
    {
        return showWizard(pWizardClassName, pWizardData, pFinishDesigner, true);
    }
    
    /**
     * Shows a {@link WizardFrame} for the given {@link Wizard} class name.
     * 
     * @param pWizardClassName The name of the {@link Wizard} to load.
     * @param pWizardData Wizard data the wizards needs for startup.
     * @param pFinishDesigner Whether the current designer should be finished.
     * @param pKeepOverlay <code>true</code> to enable overlay controls after the wizard is closed (if they were 
     *            visible when the wizard opens) or <code>false</code> to enable overlay controls only if the wizard is 
     *            closed by canceling.
     * @return The created {@link WizardFrame}
     * @throws Throwable If an error occurs. 
     */
    public WizardFrame showWizard(String pWizardClassName, Map<String, Object> pWizardData, boolean pFinishDesigner, boolean pKeepOverlay) throws Throwable
    {
        long nStart = System.currentTimeMillis();
        
        WizardFrame newWizardFrame;

        try
        {
            // The design-time flag is saved so it can be restored if opening the first frame
            // fails.
            boolean isDesignTime = Beans.isDesignTime();
            
            Beans.setDesignTime(false);
            
            AbstractVisionX visionX = getVisionX();
            
            if (visionX != null)
            {
                if (pFinishDesigner)
                {
                    UIDesigner designer = getDesigner();
                    
                    if (designer != null)
                    {
                        // Pending designer edits are finished before the wizard works on the
                        // model.
                        designer.finishConfiguration();
        
                        if (designer.getSelectedComponent() != null)
                        {
                            designer.doSelectComponentWithoutDataControl(designer.getSelectedComponent());
                            designer.hideReplacedComponent();
                        }
                    }
                }
            }

            // There is no wizard open.
            if (wizardFrame == null)
            {
                // Cleanup wizard data handlers, reset wizard data.
                wizardDataHandlers.clear();
                // Data and listeners from an earlier wizard session are dropped only when no frame
                // is open; nested wizards share the parent's data.
                wizardData.clear();
            }
            // There is already a wizard open, push it onto the wizard stack.
            else
            {
                // The current frame is pushed so that closing the nested frame can return to it.
                wizardFrameStack.add(wizardFrame);
            }
            
            if (pWizardData != null)
            {
                for (Map.Entry<String, Object> entry : pWizardData.entrySet())
                {
                    // Startup data is merged over the existing entries without firing data
                    // listeners.
                    wizardData.put(entry.getKey(), entry.getValue());
                }
            }
            
            // The caller's choice is kept here because pKeepOverlay is overwritten just below.
            final boolean bKeepOverlay = pKeepOverlay;
            boolean bEnabled = false;
            
            if (visionX instanceof VisionX && ((VisionX)visionX).isOverlayControlsVisible())
            {
                // While the wizard is open, visible overlay controls are disabled. bEnabled
                // records whether they should be re-enabled on any close.
                pKeepOverlay = false;
                bEnabled = bKeepOverlay;
                ((VisionX)visionX).setOverlayControlsEnabled(pKeepOverlay);
            }
            
            // Create a new wizard frame.
            wizardFrame = new WizardFrame(this);
            
            try
            {
                EventHandler<IWizardFrameListener> handler = wizardFrame.eventWizardFrameClosed();  
                    
                // This listener is registered first, so the manager's stack is updated before the
                // overlay callbacks run.
                handler.addListener(this, "doFrameClosed");
                
                if (bEnabled)
                {
                    handler.addListener(this, "doEnableOverlayControls");
                }
                else
                {
                    // Without keep-overlay, overlays come back only on cancel and are reset on
                    // other closes.
                    handler.addListener(this, "doResetOrEnableOverlayControls");
                }
            
                // The before/after events fire only for a root frame, that is, when the stack is
                // empty.
                if (beforeFrameShowHandler != null && wizardFrameStack.size() == 0)
                {
                    beforeFrameShowHandler.dispatchEvent(new Object[] {wizardFrame});
                }

                // Show the frame with the given wizard.
                wizardFrame.showWizard(loadWizard(pWizardClassName));
                
                if (afterFrameShownHandler != null && wizardFrameStack.size() == 0)
                {
                    afterFrameShownHandler.dispatchEvent(new Object[] {wizardFrame});
                }
                
                newWizardFrame = wizardFrame;
            }
            catch (Throwable th)
            {
                // Pop the wizard frame from the top of the wizard stack.
                if (wizardFrameStack.size() > 0)
                {
                    // On failure the previous frame becomes current again, undoing the push above.
                    wizardFrame = wizardFrameStack.remove(wizardFrameStack.size() - 1);
                }
                else
                {
                    wizardFrame = null;
                    
                    // Design-time mode is restored only when no wizard remains open.
                    Beans.setDesignTime(isDesignTime);
                }
            
                throw th;
            }
        }
        finally
        {
            // This logs even when opening fails; the duration is measured in milliseconds.
            getVisionX().info("Show wizard '", pWizardClassName, ", duration: ", (System.currentTimeMillis() - nStart));
        }
        
        return newWizardFrame;
    }
	
    /**
     * Restores all {@link IDataBook} instances in the UI thread.
     * 
     * @throws Exception if an error occurs
     */
    public void restoreAllDataBooks() throws Exception
    {
        // A one-slot array carries the exception out of the UI-thread task so it can be rethrown
        // in the calling thread.
        Exception[] exArray = new Exception[1];

        UIComponent.invokeAndWait(new RestoreDataBooksTask(this, exArray));
        
        if (exArray[0] != null)
        {
            throw exArray[0];
        }
    }

    /**
     * Reloads all {@link IDataBook} instances in the UI thread.
     * 
     * @throws Exception if reloading data causes an error
     */
    public void reloadAllDataBooks() throws Exception
    {
        Exception[] exArray = new Exception[1];

        UIComponent.invokeAndWait(new ReloadAllDataBooksTask(this, exArray));
        
        if (exArray[0] != null)
        {
            throw exArray[0];
        }
    }

    /**
     * Saves all {@link IDataBook} instances in the UI thread.
     * 
     * @throws Exception if an error occurs
     */
    public void saveAllDataBooks() throws Exception
    {
        Exception[] exArray = new Exception[1];

        UIComponent.invokeAndWait(new SaveDataBooksTask(this, exArray));
        
        if (exArray[0] != null)
        {
            throw exArray[0];
        }
    }

	/**
	 * Notifies every {@link IControl} of the first {@link IDataBook} to repaint. 
	 */
	public void updateWizardFrame()
	{
        IDataBook[] dataBooks = getDataBooks();
        
        if (dataBooks.length > 0)
        {
            // Only the first registered data book's controls are repainted.
            IControl[] controlArray = dataBooks[0].getControls();
            
            for (int i = 0; i < controlArray.length; i++)
            {
                controlArray[i].notifyRepaint();
            }
        }
	}
	
	/**
	 * Gets the current {@link WizardFrame}.
	 * 
     * @return the current {@code WizardFrame}
	 */
	public WizardFrame getCurrentWizardFrame()
	{
		return wizardFrame;
	}
	
    /**
     * Gets the current size of the {@link WizardFrame} stack.
     * 
     * @return the length of the {@code WizardFrame} stack
     */
    int getFrameStackSize()
    {
        return wizardFrameStack.size();
    }
    
    /**
     * Adds the given {@link TaskWorker} to the list of task workers 
     * at the {@code WizardManager}.
     * 
     * @param pTaskWorker the task worker to add
     */
    public void addTaskWorker(TaskWorker pTaskWorker)
    {
        synchronized (taskWorkers)
        {
            taskWorkers.add(pTaskWorker);
        }
    }
    
    /**
     * Removes the given {@link TaskWorker} from the list of task workers 
     * at the {@code WizardManager}.
     * 
     * @param pTaskWorker the task worker to remove
     */
    public void removeTaskWorker(TaskWorker pTaskWorker)
    {
        synchronized (taskWorkers)
        {
            taskWorkers.remove(pTaskWorker);
        }
    }
    
    /**
     * Closes all {@link WizardFrame}s.
     * 
     * @param pDisposeOnly <code>true</code> to only dispose the frames, <code>false</code> to cancel the wizards
     */
	public void closeAllWizardFrames(boolean pDisposeOnly)
	{
		try
		{
			ArrayUtil<WizardFrame> frames = new ArrayUtil<WizardFrame>();
			int stackSize = 0;
			
			if (wizardFrameStack != null)
			{
				frames.addAll(wizardFrameStack);
				stackSize = wizardFrameStack.size();
			}
			
			if (wizardFrame != null)
			{
				frames.add(wizardFrame);
			}
		
			// Frames are closed from the top down. Each one is removed from the stack and set as
			// current before it is closed, so close callbacks see a consistent state.
			for (int i = frames.size() - 1; i >= 0; i--)
			{
				WizardFrame frame = frames.get(i);
				
				if (i < stackSize)
				{
					wizardFrameStack.remove(frame);
				}
				
				// the closed frame is the current frame
				wizardFrame = frame;
				
				if (pDisposeOnly)
				{
					frame.dispose();
				}
				else
				{
	                try
	                {
	                    frame.cancelWizard();
	                }
	                catch (Throwable th)
	                {
	                    debug(th);
	                    
	                    // If cancelling fails, the frame is still disposed so that it cannot stay
	                    // open.
	                    frame.dispose();
	                }
				}
			}
		}
		catch (Throwable th)
		{
			// ignore
		}
		finally
		{
			if (wizardFrameStack != null)
			{
				// Whatever happened in the loop, the manager ends with no stack and no current
				// frame.
				wizardFrameStack.clear();
			}
			
	        wizardFrame = null;
		}
	}
	
	/**
	 * Gets the event handler associated with wizard data events.
	 * 
	 * @param pKey The key to the wizard data of interest, can be <code>null</code>
	 * @return The event handler.
	 */
	public EventHandler<IWizardDataListener> eventWizardData(String pKey)
	{
		EventHandler<IWizardDataListener> lEventHandler = wizardDataHandlers.get(pKey);
		
		if (lEventHandler == null)
		{
			lEventHandler = new EventHandler<IWizardDataListener>(IWizardDataListener.class);
			
			// A null key is allowed; the handler under null receives changes for every key (see
			// setWizardData).
			wizardDataHandlers.put(pKey, lEventHandler);
		}
		
		return lEventHandler;
	}
    
    /**
     * Event triggered before the first wizard frame is shown.
     *
     * @return the event handler for this event
     */
    public CallableHandler eventBeforeWizardFrameShow()
    {
        if (beforeFrameShowHandler == null)
        {
            beforeFrameShowHandler = new CallableHandler(new Class[] {WizardFrame.class});
        }
        
        return beforeFrameShowHandler;
    }
   
    /**
     * Event triggered after the first wizard frame is shown.
     *
     * @return the event handler for this event
     */
    public CallableHandler eventAfterWizardFrameShown()
    {
        if (afterFrameShownHandler == null)
        {
            afterFrameShownHandler = new CallableHandler(new Class[] {WizardFrame.class});
        }
        
        return afterFrameShownHandler;
    }

   /**
    * Event triggered when the last {@link WizardFrame} is closed.
    *
    * @return the event handler for this event
    */
    public CallableHandler eventWizardFrameClosed()
    {
        if (frameClosedHandler == null)
        {
            frameClosedHandler = new CallableHandler(new Class[] {WizardFrame.class});
        }
        
        return frameClosedHandler;
   }

    /**
     * Callback method for public usage by {@link EventHandler}.<br>
     * The framework will unregister the wizard frame from {@link WizardManager}.
     * 
     * @param pWizardFrame the wizard frame
     * @param pCloseType the type how the wizard frame was closed
     * @throws Throwable if an user error occurs
     */
    public void doFrameClosed(final WizardFrame pWizardFrame, CloseType pCloseType) throws Throwable
    {
    	if (wizardFrameStack.size() > 0)
    	{
    		// A nested frame is removed from wherever it sits in the stack. If it is not on the
    		// stack, it is the top frame and the last stacked frame becomes current.
    		if (!wizardFrameStack.remove(pWizardFrame))
	    	{
	    		WizardFrame popFrame = wizardFrameStack.remove(wizardFrameStack.size() - 1); 
	    	
	    		if (wizardFrame == pWizardFrame)
	    		{
	    			wizardFrame = popFrame;
	    		}
	    	}
    	}
    	else
    	{
	        // An empty stack means the root frame closed, so the designer state is restored and
	        // global listeners are notified.
	        AbstractVisionX visionX = getVisionX();
	        
	        UIDesigner designer = null;
	        
	        if (visionX != null && visionX.getCurrentApplication() != null)
	        {
	            designer = visionX.getCurrentApplication().getDesigner();
	
	            // This assumes an open application always has a designer; a null designer here
	            // throws NullPointerException.
	            Beans.setDesignTime(designer.isDesignMode());
	            
	            if (!designer.isCustomizing())
	            {
	            	designer.customizeCanceled();
	            }
	        }
	        
	        final WizardFrame finishedWizardFrame = pWizardFrame;

	        // The current frame is cleared before frameClosedHandler runs, so its listeners
	        // already see no wizard open.
	        wizardFrame = null;
        
	        if (frameClosedHandler != null)
	        {
	        	frameClosedHandler.dispatchEvent(new Object[] {finishedWizardFrame});
	        }
	        
	        if (pCloseType == CloseType.CANCEL && designer != null && designer.getSelectedComponent() != null && !designer.isCustomizing())
	        {
	            designer.doSelectComponentWithoutDataControl(designer.getSelectedComponent());
	        }
	
	        // The close only counts as complete if the listener check runs; it needs a current
	        // page and throws NoWizardPageException otherwise.
	        checkListenerHealth(finishedWizardFrame.getCurrentWizardPage().getWizard());
    	}
    }
    
    /**
     * Checks if one of the given listener was not dropped.
     * 
     * @param pListeners the listener to check
     * @return <code>true</code> if one of the listeners was not dropped, <code>false</code> all listeners
     *         are already dropped or internal
     */
    private boolean hasNonInternalListeners(Object ... pListeners)
    {
        if (pListeners != null)
        {
            AbstractVisionX visionX = getVisionX();
            
            for (Object listener : pListeners)
            {
                // Null entries and listeners that VisionX marks as internal are not counted as
                // leaks.
                if (listener == null || visionX.isInternalListener(listener))
                {
                    // Ignore null or VisionX internal listeners.
                }
                else
                {
                    debug("Not dropped listener: ", listener);
                    
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Checks if a listener for {@link IDataBook}s was not dropped. The {@code owner} is needed for output to define which
     * class has not dropped all listeners.
     * 
     * @param pOwner the owner which made these listeners to output
     */
    public void checkListenerHealth(Object pOwner)
    {
        // Leaks are only reported when no work screen is open; otherwise screens may hold
        // legitimate listeners.
        if (getVisionX().getWorkScreens().length == 0)
        {
            boolean isIDEMode = SharedUtil.isIDEMode();
            
            StringBuilder sIssues = null;

            // listeners of DataBooks should be removed!
            for (IDataBook dataBook : getDataBooks())
            {
                for (Method method : dataBook.getClass().getMethods())
                {
                    // Every public no-argument event method returning an EventHandler is probed by
                    // reflection; failures are skipped.
                    if (method.getName().startsWith("event") && method.getParameterCount() == 0 && EventHandler.class.isAssignableFrom(method.getReturnType()))
                    {
                        try
                        {
                            EventHandler<?> eventHandler = (EventHandler<?>)method.invoke(dataBook);
                            
                            if (hasNonInternalListeners(eventHandler.getListeners()) || 
                                hasNonInternalListeners(eventHandler.getDefaultListener()))
                            {
                                error(pOwner.getClass().getName(), ": DataBook(", dataBook.getName(), ").", method.getName(), "(): has Listeners!");
                                
                                if (isIDEMode)
                                {
                                    if (sIssues == null)
                                    {
                                        sIssues = new StringBuilder();
                                    }
                                    
                                    sIssues.append(" DataBook(" + dataBook.getName() + ")."  + method.getName() + "() has Listeners!\n");
                                }
                            }
                        }
                        catch (Throwable th)
                        {
                            // ignore
                        }
                    }
                }
                
                for (String colName : dataBook.getRowDefinition().getColumnNames())
                {
                    // Column-specific value-change handlers are not reached by the reflection
                    // scan, so each column is checked explicitly.
                    EventHandler<?> eventHandler = dataBook.eventValuesChanged(colName);
                    
                    if (hasNonInternalListeners(eventHandler.getListeners()) || 
                        hasNonInternalListeners(eventHandler.getDefaultListener()))
                    {
                        error(pOwner.getClass().getName(), ": DataBook(", dataBook.getName(), ").eventValuesChanged(\"", colName, "\"): has Listeners!");
                        
                        if (isIDEMode)
                        {
                            if (sIssues == null)
                            {
                                sIssues = new StringBuilder();
                            }
                            
                            sIssues.append(" DataBook(" + dataBook.getName() + ").eventValuesChanged(\""+colName+"\"): has Listeners!\n");
                        }
                    }
                }
            }
            
            if (sIssues != null)
            {
                // In IDE mode all collected issues are shown together in one dialog; otherwise
                // they are only logged.
                ExceptionHandler.show(new Exception(pOwner.getClass().getName() + " has not dropped all listeners!\n" + sIssues));
            }
        }
    }
    
    /**
     * Callback to enable overlay controls when a wizard frame was closed.
     * 
     * @param pWizardFrame the wizard frame 
     * @param pCloseType the close type
     * @see #showWizardKeepOverlay(Class, Map, boolean)
     */
    public void doEnableOverlayControls(WizardFrame pWizardFrame, CloseType pCloseType)
    {
        AbstractVisionX visionX = getVisionX();
        
        if (visionX instanceof VisionX)
        {
            ((VisionX)visionX).setOverlayControlsEnabled(true);
        }
    }
    
    /**
     * Callback to enable overlay controls when a wizard frame was canceled. 
     * Otherwise overlay controls will be reset.
     * 
     * @param pWizardFrame the wizard frame 
     * @param pCloseType the close type
     * @throws Throwable if an user error occurs
     */
    public void doResetOrEnableOverlayControls(WizardFrame pWizardFrame, CloseType pCloseType) throws Throwable
    {
        AbstractVisionX visionX = getVisionX();
        
        if (visionX instanceof VisionX)
        {
            if (pCloseType == CloseType.CANCEL)
            {
                ((VisionX)visionX).setOverlayControlsEnabled(true);
            }
            else
            {
                ((VisionX)visionX).resetOverlayControls();
            }
        }
    }

    /**
     * Calls {@link ILogger#debug(Object[])} with the specified {@code message}
     *
     * @param messages the message(s) to debug
     */
    public void debug(Object... messages)
    {
        if (logger == null)
        {
            // The logger is created lazily because the field is transient and may be null after
            // deserialization.
            logger = LoggerFactory.getInstance(getClass());
        }

        logger.debug(messages);
    }

    /**
     * Calls {@link ILogger#info(Object[])} with the specified {@code message}.
     *
     * @param messages the message(s) to log to info
     */
    public void info(Object... messages)
    {
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(getClass());
        }

        logger.info(messages);
    }
    
    /**
     * Logs an error message.
     *
     * @param messages the message(s) to log to error
     */
    public void error(Object... messages)
    {
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(getClass());
        }

        logger.error(messages);
    }
    
}   // WizardManager
