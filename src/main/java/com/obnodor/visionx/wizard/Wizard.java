package com.obnodor.visionx.wizard;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.components.task.TaskWorker;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.IImage;

/**
 * With a <code>Wizard</code>, it is possible to define composed actions within
 * a {@link WizardFrame} (Dialog).<br>
 * The {@link WizardManager} can handle and manage more than one
 * WizardFrame in a stack.
 * <p>
 * Every Wizard contains one or more {@link WizardPage}'s.
 * </p>
 *
 * @see WizardFrame
 * @see WizardPage
 */
public class Wizard
{		
	/** the {@link WizardManager} */
	private WizardManager wizardManager;
    /** the title */
    private String title;
    /** the description */
    private String description;
	/** the image */
	private IImage image;    
	/** the wizard pages */
	private List<WizardPage> pages = new ArrayList<WizardPage>();
    /** the current page */
	private int currentPageIndex = 0;
	
	/**
	 * Creates a new {@code Wizard} and use the given {@link WizardManager}.
	 * 
	 * @param pManager the {@code WizardManager} for adding, removing, loading etc.
	 */
	public Wizard(WizardManager pManager)
	{
		wizardManager = pManager;
		
		// Passing null selects the bundled default image, so getImage never returns null after
		// construction.
		setImage(null);
	}
	
	/**
	 * Gets the {@code WizardManager} to manage the written {@code Wizard}.
	 * 
	 * @return the {@code WizardManager} which manage this {@code Wizard}  
	 */
	public WizardManager getWizardManager()
	{
	    return wizardManager;
	}
	
	/**
     * Gets the {@code title}.
     * 
     * @return the {@code title}
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Sets the {@code title}.
     * 
     * @param pTitle The title to set.
     */
    public void setTitle(String pTitle)
    {
        title = pTitle;
    }
    
    /**
     * Gets the {@code description}.
     * 
     * @return the {@code description}
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the {@code description}.
     * 
     * @param pDescription The description to set.
     */
    public void setDescription(String pDescription)
    {
        description = pDescription;
    }
	
	/**
	 * Gets the {@code image} of the {@code Wizard}.
	 * 
	 * @return the {@code image}
	 */
	public IImage getImage()
	{
	    return image;
	}
	
	/**
	 * Sets the {@code image} of the {@code Wizard}. If the image is <code>null</code>, the default
	 * wizard image is used.
	 * 
	 * @param pImage the {@code image} to set 
	 */
	public void setImage(IImage pImage)
	{
	    if (pImage == null)
	    {
	        image = UIImage.getImage("/com/obnodor/visionx/images/wizards/default.png");
	    }
	    else
	    {
	        image = pImage;
	    }
	}
	
	/**
	 * Adds an {@link WizardPage} to the end of the {@code Wizard}.
	 * 
	 * @param pWizardPage the {@link WizardPage} to add
	 */
	public void addWizardPage(WizardPage pWizardPage)
	{
	    addWizardPage(-1, pWizardPage);
	}

	/**
     * Adds an {@link WizardPage} at the given position. A page which is already added is moved
     * to the new position.
     * 
     * @param pIndex the position or <code>-1</code> to add the page at the end
     * @param pWizardPage the {@link WizardPage} to add
     * @throws IllegalArgumentException if the {@code WizardPage} belongs to another {@code Wizard}
     */
	public void addWizardPage(int pIndex, WizardPage pWizardPage)
	{
        // Only pages created for this wizard may be added; a page whose getWizard is another
        // instance is rejected before the list is touched.
        if (pWizardPage.getWizard() != this)
        {
            throw new IllegalArgumentException("The WizardPage belongs to another Wizard!");
        }
	    
	    // A page that is already present is moved rather than added twice, so the list never holds
	    // duplicates.
	    int index = pages.indexOf(pWizardPage);
	    
        if (index >= 0)
        {
            int newIndex = pIndex;
            
            if (newIndex < 0)
            {
                // For a move with -1, the target is the last slot; if the page is already last,
                // nothing changes and no repaint is triggered.
                newIndex = pages.size() - 1;
            }
            
            if (newIndex != index)
            {
                // Removing first shifts later pages left by one, so pIndex is applied to the
                // shortened list. With pages A,B,C and moving A to 2, the result is B,C,A.
                pages.remove(index);
                
                // Marking the page as absent lets the insertion branch below re-add it at the
                // requested position.
                index = -1;
            }
        }

        if (index < 0)
        {
            if (pIndex < 0)
            {
                pages.add(pWizardPage);
            }
            else
            {
                // pIndex must be between 0 and the current size, or the list throws
                // IndexOutOfBoundsException.
                pages.add(pIndex, pWizardPage);
            }
            
            // A repaint is only requested when the list actually changed.
            notifyRepaint();
        }
	}
	
	/**
	 * Remove the {@link WizardPage} from the {@code Wizard}.
	 * 
	 * @param pWizardPage the {@link WizardPage} to remove
	 */
	public void removeWizardPage(WizardPage pWizardPage)
	{
		// An unknown page is ignored by the list, but a repaint is still requested.
		// currentPageIndex is moved back when an earlier page, or the current last page, is removed.
		int index = pages.indexOf(pWizardPage);
		
		pages.remove(pWizardPage);
		
		if (index >= 0 && currentPageIndex > 0 && (index < currentPageIndex || currentPageIndex >= pages.size()))
		{
		    currentPageIndex--;
		}
		
        notifyRepaint();
	}
	
	/**
	 * Gets the index of the {@link WizardPage}.
	 * 
	 * @param pWizardPage the {@code WizardPage}
     * @return the index or <code>-1</code> if the {@code WizardPage} is unknown
	 */
	public int indexOfPage(WizardPage pWizardPage)
	{
	    return pages.indexOf(pWizardPage);
	}
	
	/**
	 * Gets the {@link WizardPage}s of this {@code Wizard}.
	 * 
	 * @return an array of {@link WizardPage}s
	 */
	public WizardPage[] getWizardPages()
	{
		return pages.toArray(new WizardPage[pages.size()]);
	}

	/**
	 * Gets the current {@link WizardPage} of the {@code Wizard}. The current 
	 * {@code WizardPage} is the first {@code WizardPage} of the {@code Wizard} or the {@code WizardPage} which
	 * was set by {@link #setCurrentWizardPage(WizardPage)}.
	 * 
	 * @return the current {@code WizardPage}
	 * @throws NoWizardPageException if there is no current {@code WizardPage}
	 */
	public WizardPage getCurrentWizardPage()
	{
	    // This catches both an empty wizard and an index left beyond the end after pages were
	    // removed.
	    if ((pages.size() - 1) < currentPageIndex)
	    {
	        throw new NoWizardPageException("Wizard contains no wizard pages!");
	    }
	    
		return pages.get(currentPageIndex);
	}
	
	/**
	 * Sets the current {@link WizardPage}, specifying which page is active. If the {@code WizardPage} was added before
	 * with {@link #addWizardPage(WizardPage)}, it can be activated by this method.
	 * 
	 * @param pWizardPage the {@link WizardPage} which will displayed
	 */
	public void setCurrentWizardPage(WizardPage pWizardPage)
	{
		// A page that is not in the list leaves the current index unchanged, yet a repaint is
		// still requested.
		int index = pages.indexOf(pWizardPage);

		if (index >= 0)
		{
		    currentPageIndex = index;
		}
		
        notifyRepaint();
	}

	/**
     * Gets the {@link WizardPage} before the current {@link WizardPage}.
     * 
     * @return the previous {@link WizardPage} or <code>null</code> if the current {@code WizardPage} is the first
     *  {@code WizardPage}
     */
    public WizardPage getPreviousWizardPage()
    {
        if (currentPageIndex > 0)
        {
            return pages.get(currentPageIndex - 1);
        }
        else
        {
            return null;
        }        
    }
    
	/**
     * Gets the {@link WizardPage} after the current {@link WizardPage}.
     * 
     * @return the next {@link WizardPage} or <code>null</code> if the current {@code WizardPage} is the last
     *  {@code WizardPage}
     */
	public WizardPage getNextWizardPage()
	{
        // With one page or none, pages.size() - 1 is at most 0, so no next page is reported.
        if (currentPageIndex < pages.size() - 1)
        {
            return pages.get(currentPageIndex + 1);
        }
        else
        {
            return null;
        }
	}

    /**
     * Determines whether the given {@link WizardPage} is the last page of this {@code Wizard}.
     * 
     * @param pWizardPage the {@link WizardPage} to examine
     * @return <code>true</code> if the {@code WizardPage} is the last {@link WizardPage} otherwise <code>false</code>
     */
	public boolean isLastWizardPage(WizardPage pWizardPage)
	{
        // The size check avoids calling get(-1) on an empty list. The comparison is by reference,
        // not equals.
        return pages.size() > 0 && pWizardPage == pages.get(pages.size() - 1);
	}
	
    /**
     * Starts the {@code Wizard} and resets the current page to the first page.
     *  
     * @throws Throwable if a user exception should be shown at the {@link WizardFrame}
     */
	public void startWizard() throws Throwable
	{
	    // Subclasses overriding this should call super so each run starts again on the first page.
	    currentPageIndex = 0;
	}
	
    /**
     * Cancels the {@code Wizard}.
     * 
     * @throws Throwable if a user exception should be shown at the {@link WizardFrame}
     */
	public void cancelWizard() throws Throwable
	{
	}
	
    /**
     * Finishes the {@code Wizard}.
     * 
     * @throws Throwable if a user exception should be shown at the {@link WizardFrame}
     */
	public void finishWizard() throws Throwable
	{
	}
	
    /**
     * Called when the {@code Wizard} is finished.
     * 
     * @throws Throwable if a user exception should be shown at the {@link WizardFrame}
     */
	public void finished() throws Throwable
	{
	}
	
	/**
     * Gets the current {@code WizardFrame} of the {@code WizardManager}.
     * 
     * @return the current {@code WizardFrame}
	 * @see WizardFrame
     */
	public WizardFrame getWizardFrame()
	{
		// This returns the manager's top frame, which may belong to another wizard if frames are
		// stacked, or null if none is open.
		return wizardManager.getCurrentWizardFrame();
	}
	
	/**
     * Gets the {@link IDataBook} for the given data book name at the {@code WizardManager}.
     * 
     * @param pDataBookName The name of the {@code DataBook}
     * @return an {@code IDataBook} for the given name
     */
	public IDataBook getDataBook(String pDataBookName)
	{
		return wizardManager.getDataBook(pDataBookName);
	}
	
	/**
	 * Gets the wizard data associated to the given key.
	 * 
	 * @param pKey The key for this data object. (!= null)
	 * @return The data object.
	 */
	public <T> T getWizardData(String pKey)
	{
		return wizardManager.getWizardData(pKey);
	}
	
	/**
	 * Sets the wizard data for the specified key.
	 * 
	 * @param pKey The key to set the data (!= null).
	 * @param pData The data object to set.
	 */
	public void setWizardData(String pKey, Object pData)
	{
        wizardManager.setWizardData(pKey, pData);
	}
	
	/**
     * Adds a {@link Task} to the {@link TaskWorker} of the current {@link WizardFrame}.
     * 
     * @param pTask the task to add
     */
	public void addTask(Task pTask)
	{
	    // This needs an open frame; with no current frame the chained call throws
	    // NullPointerException.
	    wizardManager.getCurrentWizardFrame().getTaskWorker().addTask(pTask);
	}

    /**
     * Adds a {@link Task} to the {@link TaskWorker} of the current {@link WizardFrame} in the given group.
     * 
     * @param pTask the task to add
     * @param pGroupID the group ID where the {@code Task} will be added
     */
    public void addTask(Task pTask, int pGroupID)
    {
        wizardManager.getCurrentWizardFrame().getTaskWorker().addTask(pTask, pGroupID);
    }
    
	/**
     * Adds a post "task" to the {@link TaskWorker} of the current {@link WizardFrame}.
     * 
     * @param pTask a task to execute
     */
	public void addPostTask(Task pTask)
	{
	    wizardManager.getCurrentWizardFrame().getTaskWorker().addPostTask(pTask);
	}

    /**
     * Adds an error "task" to the {@link TaskWorker} of the current {@link WizardFrame}.
     * 
     * @param pTask a task to execute
     */
	public void addErrorTask(Task pTask)
	{
	    wizardManager.getCurrentWizardFrame().getTaskWorker().addErrorTask(pTask);
	}

    /**
     * Gets the {@link TaskWorker} for the current {@link WizardFrame}.
     * 
     * @return the {@link TaskWorker} of the current frame
     */
	protected TaskWorker getTaskWorker()
	{
		return wizardManager.getCurrentWizardFrame().getTaskWorker();
	}
	
	/**
	 * Repaints this Wizard.
	 */
	public void notifyRepaint()
	{
		// Without an open frame the repaint request is dropped silently.
		WizardFrame currentFrame = getWizardFrame();
		
		if (currentFrame != null)
		{
		    currentFrame.notifyRepaint();
		}
	}
	
    /**
     * Translates the given text with the current {@link WizardFrame}.
     * 
     * @param pText The text that should be translated.
     * 
     * @return The translated text or pText if there is no current {@link WizardFrame}.
     */
    public String translate(String pText)
    {
        if (getWizardFrame() == null)
        {
            return pText;
        }
        else
        {
            return getWizardFrame().translate(pText);
        }
    }
}   // Wizard
