package com.obnodor.visionx;

import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.util.ArrayUtil;

import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.ui.IComponent;
import jvx.rad.util.EventHandler;

/**
 * Class to manage drop targets.
 */
public class DropManager
{
	/** creates file receiver listeners for object/method pairs. */
	private static EventHandler<IFileHandleReceiver> fileReceiverEvents = new EventHandler<IFileHandleReceiver>(IFileHandleReceiver.class);

	/** the DropHandler-target. */
	private ArrayUtil<WeakReference<IComponent>> targets = new ArrayUtil<WeakReference<IComponent>>();
	
	/** the VisionX instance. */
	private VisionX visionX;
	
	/**
	 * Indicates if this VX platform is a desktop environment.
	 */
	private boolean desktopEnvironment;
	
	/**
	 * Creates a new instance of <code>DropManager</code>.
	 * 
	 * @param pIVx - the VisionX instance.
	 */
	DropManager(VisionX pIVx)
	{
		visionX = pIVx;
		
		desktopEnvironment = visionX.getLauncher().isDesktopEnvironment();
	}

	/**
	 * Returns the VisionX instance.
	 * 
	 * @return the VisionX instance
	 */
	public final VisionX getVisionX()
	{
		return visionX;
	}
	
	/**
	 * This method adds the given UI component to the list of file drop targets. The object and method parameters should point 
	 * to a method, that should be invoked if a file has been dropped to the UI component.
	 * The file paths will be transmitted through the object instance using the method. The extensions parameter could be used
	 * to reduce the list of allowed file types (e.g. extensions = new String[] {".xml", ".rtf"}).
	 * 
	 * @param pComponent the IComponent to add 
	 * @param pObject the object which listens to the drop event
	 * @param pMethod the method that receives the event
	 * @param pExtensions a list of allowed file extensions (could be <code>null</code>)
	 * 
	 * @return a SimpleFileDropHandler which manages the added UI component resource.
	 */
	public SimpleFileDropHandler addTarget(IComponent pComponent, Object pObject, String pMethod, String... pExtensions)
	{
		// Outside a desktop environment no listener is created and null is returned, so callers
		// must handle a null handler.
		if (desktopEnvironment)
		{
			// The object/method pair is wrapped into an IFileHandleReceiver so both overloads
			// share one registration path.
			return addTarget(pComponent, fileReceiverEvents.createListener(pObject, pMethod), pExtensions);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * This method adds the given UI component to the list of file drop targets. The object and method parameters should point 
	 * to a method, that should be invoked if a file has been dropped to the UI component.
	 * The file paths will be transmitted through the object instance using the method. The extensions parameter could be used
	 * to reduce the list of allowed file types (e.g. extensions = new String[] {".xml", ".txt"}).
	 * 
	 * @param pComponent the IComponent to add 
	 * @param pFileHandleReceiver the receiver for the drop-events
	 * @param pExtensions a list of allowed file extensions (could be <code>null</code>)
	 * 
	 * @return a SimpleFileDropHandler which manages the added UI component resource.
	 */
	public SimpleFileDropHandler addTarget(IComponent pComponent, IFileHandleReceiver pFileHandleReceiver, String... pExtensions)
	{
		if (desktopEnvironment)
		{
			// The resource may be either a JComponent or a JFrame; JFrame is checked separately
			// because it is not a JComponent.
			Object drop = pComponent.getResource();
			
			if ((drop instanceof javax.swing.JComponent == false) && 
					(drop instanceof javax.swing.JFrame == false))
			{
				throw new IllegalArgumentException("Given object can't be a drop target!");
			}
			
			// Targets whose component was already collected are purged first, so the list does not
			// grow with dead references.
			removeClearedTargets();
			
			SimpleFileDropHandler dh = new SimpleFileDropHandler(pFileHandleReceiver, pExtensions);

			if (drop instanceof JFrame)
			{
				// The current handler is kept inside the new one so removeTarget can put it back
				// later.
				dh.setComponentTransferHandler(((javax.swing.JFrame)drop).getTransferHandler());
				((javax.swing.JFrame)drop).setTransferHandler(dh);
			}
			else
			{
				// For a JVxEditor the handler goes onto the inner editor component, not the
				// wrapper; a null result means there is no usable view and nothing is installed.
				javax.swing.JComponent jcomp = resolveDropComponent((javax.swing.JComponent)drop);
				
				if (jcomp != null)
				{
					dh.setComponentTransferHandler(jcomp.getTransferHandler());
					jcomp.setTransferHandler(dh);
				}
			}
			
			// A component is listed once even if addTarget is called again for it, since the
			// lookup compares identity.
			if (indexOfTarget(pComponent) < 0)
			{
				targets.add(new WeakReference<IComponent>(pComponent));
			}
			
			// The handler is returned even when no component accepted it, so callers cannot tell
			// from the result alone whether it is installed.
			return dh;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Removes the given UI component from the list of file drop targets and restores the original transfer handler of the UI
	 * component.
	 * 
	 * @param pComponent the IComponent to remove
	 */
	public void removeTarget(IComponent pComponent)
	{
		// Outside a desktop environment this does nothing and never throws.
		if (desktopEnvironment)
		{
			Object drop = pComponent.getResource();
			
			if ((drop instanceof javax.swing.JComponent == false) && 
					(drop instanceof javax.swing.JFrame == false))
			{
				throw new IllegalArgumentException("Given object can't be a drop target!");
			}

			int index = indexOfTarget(pComponent);
			
			if (index >= 0)
			{
				targets.remove(index);
			}
			
			// The original handler is only recovered if the installed one is still a
			// SimpleFileDropHandler; otherwise the handler is set to null.
			if (drop instanceof JFrame)
			{
				((JFrame)drop).setTransferHandler(getOriginalTransferHandler((JFrame)drop));
			}
			else
			{
				javax.swing.JComponent jcomp = resolveDropComponent((javax.swing.JComponent)drop);
				
				if (jcomp != null)
				{
					jcomp.setTransferHandler(getOriginalTransferHandler(jcomp));
				}
			}
		}
	}
	
	/**
	 * Returns the SimpleFileDropHandler of the component identified by the given {@link IComponent} instance.
	 * 
	 * @param pComponent the UI component representing a VWC-resource identifying the source UI component whose DropHandler is queried.
	 * 
	 * @return the SimpleFileDropHandler linked to the resource represented by the given IComponent.
	 */
	public SimpleFileDropHandler getHandler(IComponent pComponent)
	{
		// Outside a desktop environment the result is always null.
		if (desktopEnvironment)
		{
			Object drop = pComponent.getResource();
			
			if ((drop instanceof javax.swing.JComponent == false) && 
					(drop instanceof javax.swing.JFrame == false))
			{
				throw new IllegalArgumentException("Given object isn't a valid drop target!");
			}

			TransferHandler th;
			
			if (drop instanceof JFrame)
			{
				th = ((javax.swing.JFrame)drop).getTransferHandler();
			}
			else
			{
				javax.swing.JComponent jcomp = resolveDropComponent((javax.swing.JComponent)drop);
				
				if (jcomp != null)
				{
					th = jcomp.getTransferHandler();
				}
				else
				{
					return null;
				}
			}
			
			// Any other installed handler, including null, gives a null result.
			if (th instanceof SimpleFileDropHandler)
			{
				return (SimpleFileDropHandler)th;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes all UI components from the list of file drop targets and restores the original transfer handler of the UI component.
	 * 
	 */
	public void removeAllTargets()
	{
		if (desktopEnvironment)
		{
			IComponent icomp; 
			Object drop;
			// Components already collected are skipped; their resources cannot be reached to
			// restore handlers.
			for (WeakReference<IComponent> wcomp : targets)
			{
				icomp = wcomp.get();
				
				if (icomp != null)
				{
					drop = icomp.getResource();
					
					if (drop instanceof JFrame)
					{
						((JFrame)drop).setTransferHandler(getOriginalTransferHandler((JFrame)drop));					
					}
					else
					{
						// A resource that is neither JFrame nor JComponent throws a
						// ClassCastException here, unlike the other methods which check first.
						javax.swing.JComponent jcomp = resolveDropComponent((javax.swing.JComponent)drop);
						
						if (jcomp != null)
						{
							jcomp.setTransferHandler(getOriginalTransferHandler(jcomp));					
						}
					}
				}
			}
			
			// The list is cleared even for entries whose handler could not be restored.
			targets.clear();
		}
	}
	
	/**
	 * Removes all cleared targets.
	 */
	private void removeClearedTargets()
	{
		// The loop runs over a copy, so removing from targets during iteration does not disturb
		// it.
		for (WeakReference<IComponent> wcomp : new ArrayUtil<WeakReference<IComponent>>(targets))
		{
			if (wcomp.get() == null)
			{
				targets.remove(wcomp);
			}
		}
	}
	
	/**
	 * Searches the weak reference which points to the given component.
	 * 
	 * @param pComponent the component
	 * @return the index of the reference or <code>-1</code> if not found
	 */
	private int indexOfTarget(IComponent pComponent)
	{
		for (int i = 0; i < targets.size(); i++)
		{
			// Identity comparison: an equal but distinct component is not found.
			if (targets.get(i).get() == pComponent)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Resolves the drop target component.
	 * 
	 * @param pTarget the target
	 * @return the drop target component
	 */
	private javax.swing.JComponent resolveDropComponent(javax.swing.JComponent pTarget)
	{
		if (pTarget instanceof JVxEditor)
		{
			// The editor's cell component is resolved because drops land on it rather than on the
			// editor wrapper.
			javax.swing.JComponent compCellEditor = (javax.swing.JComponent)((JVxEditor)pTarget).getCellEditorHandler().getCellEditorComponent();
			
			// A scrolling editor is unwrapped to its viewport view, which is the component that
			// receives drops.
			if (compCellEditor instanceof JScrollPane)
			{
				java.awt.Component view = ((JScrollPane)compCellEditor).getViewport().getView();
				
				if (view instanceof javax.swing.JComponent)
				{
					return (javax.swing.JComponent)view;
				}
				
				return null;
			}
			else
			{
				return compCellEditor;
			}
		}
		
		return pTarget;
	}
	
	/**
	 * Gets the original transfer handler.
	 * 
	 * @param pTarget the target object
	 * @return the original transfer handler or <code>null</code>
	 */
	private TransferHandler getOriginalTransferHandler(Object pTarget)
	{
		TransferHandler transferHandler = null;
		
		if (pTarget instanceof JFrame)
		{
			transferHandler = ((JFrame)pTarget).getTransferHandler();
		}
		else
		{
			// Any target that is not a JFrame is assumed to be a JComponent.
			transferHandler = ((JComponent)pTarget).getTransferHandler();
		}
		
		// Only a handler set by this class knows the earlier one; for anything else null is
		// returned.
		if (transferHandler instanceof SimpleFileDropHandler)
		{
			return ((SimpleFileDropHandler)transferHandler).getComponentTransferHandler();
		}
		
		return null;
	}
}
