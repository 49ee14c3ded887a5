/*
 * Manages how work screens appear in a web menu application: non-modal screens are moved into the
 * menu's desktop area, while modal ones go to a lazily created InternalFrameWorkScreenManager and
 * are shown as internal frames. init first verifies resource hashes and loads a license, throwing
 * SecurityException before or during setup if either step fails. createContainer, activate and
 * destroyContainer share two weak maps that pair each embedded screen component with the container
 * it was taken from, plus contEmbedded, so restoreContainer can hand components back before the
 * desktop area is cleared. These methods also toggle the menu's Save, Rollback, Reload, Home and
 * Expand items depending on whether a modal or a desktop screen is active.
 */
package com.obnodor.apps.vaadin.web;

import com.obnodor.apps.projx.InternalFrameWorkScreenManager;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.server.http.rest.LicenseAccess;
import com.obnodor.apps.vaadin.PanelWorkScreenManager;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.ServerZone;
import com.obnodor.rad.ui.vaadin.impl.VaadinInsets;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinInternalFrame;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.SecureHash;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.vaadin.ui.HasComponents;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IInternalFrame;

import org.apache.apps.vaadin.commons.codec.CharDecoding;
import org.apache.commons.codec.binary.Base64;

/**
 * The <code>WebWorkScreenManager</code> shows work screens in the desktop area of the web menu
 * and modal work screens as internal frames.
 */
public class WebWorkScreenManager extends PanelWorkScreenManager
{	
	/**
	 * Created on the first modal container in createContainer and null until then, which is why
	 * isModal and destroyContainer test it for null.
	 */
	private InternalFrameWorkScreenManager frameManager;
	
	/**
	 * Maps a container to the screen component moved out of it into the desktop area; weak keys
	 * let discarded containers drop out without explicit removal.
	 */
	private WeakHashMap<IContainer, IComponent> whmpContainer = new WeakHashMap<IContainer, IComponent>();
	/**
	 * Reverse of whmpContainer, keyed by the moved component; restoreContainer uses it to find
	 * where each desktop-area child belongs.
	 */
	private WeakHashMap<IComponent, IContainer> whmpComponents = new WeakHashMap<IComponent, IContainer>();
	/**
	 * The container whose screen is currently shown in the desktop area, or null after the area is
	 * reset; read through getEmbeddedContainer.
	 */
	private IContainer contEmbedded = null;
	
	/**
	 * When false, createContainer never builds internal frames and every screen goes to the
	 * superclass panel.
	 */
	private boolean bUseInternalFrames = true;
	
	/**
	 * Sets the title of the MenuFrame.
	 * 
	 * @param pContainer the container which finally is linked to a work screen
	 * @param pTitle		the menu title
	 */
	public void setTitle(IContainer pContainer, String pTitle)
	{
		// Internal frames carry their own title; any other container shares the single menu title.
		if (pContainer instanceof IInternalFrame)
		{
			((IInternalFrame)pContainer).setTitle(pTitle);
		}
		else
		{
			//change it only if it's not a modal dialog
			getMenu().setTitle(pTitle);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(ProjX pProjX)
	{
		// First stage: any failure in this block, including the plain exceptions thrown by the
		// checks, becomes a "License violated!" SecurityException with an empty stack trace.
		try 
		{
			// verify the hash of the license relevant classes
			String[] sFromCTheClassesCheck = CharDecoding.cl();
													
			SecureHash shTheCheck = new SecureHash("SHA-256");
			String sLoopedCls;
			// Each entry is tried first as hex-encoded gzip data holding a resource path; if that
			// decoding fails, the entry itself is used as the path. Either way the resource stream
			// is added to the SHA-256 hash, and a resource that cannot be added aborts the check.
			// Decoded entries replace the originals in the array so the caller check below
			// compares against paths.
			for (int i = 0; i < sFromCTheClassesCheck.length; i++)
			{
				sLoopedCls = sFromCTheClassesCheck[i];
				
				try
				{
					byte[] byValues = CodecUtil.decodeHexAsBytes(sLoopedCls);
					
					ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
					GZIPInputStream zis = new GZIPInputStream(bis);
					 
					String sTheCorrectClassName = new String(FileUtil.getContent(zis, true), "UTF-8");
					
					shTheCheck.add(ResourceUtil.getResourceAsStream(sTheCorrectClassName));
					
					sFromCTheClassesCheck[i] = sTheCorrectClassName;
				}
				catch (Exception ex)
				{
					try
					{
						shTheCheck.add(ResourceUtil.getResourceAsStream(sLoopedCls));
					}
					catch (Exception exc)
					{
						throw new Exception();
					}
				}			
			}
			
			// The hash covers all listed resources in array order and must equal the value from
			// CharDecoding.s(), so reordering entries changes the result.
			if (!CharDecoding.s().equals(shTheCheck.getHash()))
			{
				throw new Exception();
			}

			// Second check: the calling class has to be one of the checked classes
			
			Exception exCheck = new Exception();
			
			// The stack trace of a fresh exception is inspected: frame 0's class is taken, or
			// frame 1's if frame 0 is SecurityChecks. The name becomes a resource path, e.g. a.b.C
			// becomes /a/b/C.class, and must appear in the checked list.
			StackTraceElement[] steCheck = exCheck.getStackTrace();
			if (steCheck != null)
			{
				if (steCheck.length < 2)
				{
					throw exCheck;
				}
				
				String sClassNameCheck = steCheck[0].getClassName();
				
				if ("com.obnodor.apps.vaadin.SecurityChecks".equals(sClassNameCheck))
				{
					sClassNameCheck = steCheck[1].getClassName();
				}
				
				sClassNameCheck = "/" + sClassNameCheck.replace(".", "/") + ".class";
				
				if (ArrayUtil.indexOf(sFromCTheClassesCheck, sClassNameCheck) < 0)
				{
					throw exCheck;
				}
			}
			else
			{
				throw exCheck;
			}			
		}
		catch (Throwable th)
		{
			SecurityException se = new SecurityException("License violated!");
			se.setStackTrace(new StackTraceElement[0]);
			
			throw se;
		}

		// Superclass initialization runs only after the first stage passes.
		super.init(pProjX);
		
		// Expand starts hidden; activate shows it only for IExpandableView screens.
		pProjX.getMenu().setItemVisible("Option/Expand", false);
		
		// Second stage: locate and validate a license; any failure becomes an "Invalid license!"
		// SecurityException that appends the cause's message, such as "1" or "2", when it is
		// non-empty.
		try
		{
			// Search order: valicense.xml in the working directory, then in the first visible
			// application's directory, then the server zone directory, then vaadinapps/license.xml
			// under the user home, then a path from the vaadinapps_license environment variable or
			// system property. Each step runs only while the current candidate does not exist.
			File fiLicenseCheck = new File(new File("").getAbsoluteFile(), "valicense.xml");
			
			if (!fiLicenseCheck.exists())
			{
				List<String> liAllAvailAppNames = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
				
				if (liAllAvailAppNames.size() > 0)
				{
					// A failing zone lookup keeps the previous candidate so the search simply
					// continues.
					try
					{
						ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
						
						fiLicenseCheck = new File(zoneCheck.getDirectory(), "valicense.xml");
					}
					catch (Exception e)
					{
						// Ignore!
					}
				}
			}
			
			if (!fiLicenseCheck.exists())
			{
				ServerZone zoneCheckServer = Configuration.getServerZone();
				
				fiLicenseCheck = new File(zoneCheckServer.getDirectory(), "valicense.xml");
			}
			
			if (!fiLicenseCheck.exists())
			{
				fiLicenseCheck = new File(System.getProperty("user.home"), "/vaadinapps/license.xml");
			}
			
			if (!fiLicenseCheck.exists())
			{
				String sEnv = System.getenv("vaadinapps_license");
				
				if (sEnv != null)
				{
					fiLicenseCheck = new File(sEnv);
				}
				else
				{
					sEnv = System.getProperty("vaadinapps_license");
					
					if (sEnv != null)
					{
						fiLicenseCheck = new File(sEnv);
					
						// vaadinapps_license_init is consulted only when the system property was
						// set but its file is missing.
						if (!fiLicenseCheck.exists())
						{
							sEnv = System.getProperty("vaadinapps_license_init");
							
							if (sEnv != null)
							{
								fiLicenseCheck = new File(sEnv);
							}
						}
					}
				}
			}			
			
			XmlWorker xmwCheck = null;
			XmlNode xmnCheck = null;
			
			// Fallback: a license.xml in the same three directories may embed several licenses;
			// the entry named valicense is copied into a new document without its name and label
			// nodes, and only then is fiLicenseCheck redirected to that file.
			if (!fiLicenseCheck.exists())
			{
				File fiLicenseCheckIntern = new File(new File("").getAbsoluteFile(), "license.xml");
				
				if (!fiLicenseCheckIntern.exists())
				{
					List<String> liAllAvailAppNames = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
					
					if (liAllAvailAppNames.size() > 0)
					{
						try
						{
							ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
							
							fiLicenseCheckIntern = new File(zoneCheck.getDirectory(), "license.xml");
						}
						catch (Exception e)
						{
							// Ignore!
						}
					}
				}
				
				if (!fiLicenseCheckIntern.exists())
				{
					ServerZone zoneCheckServer = Configuration.getServerZone();
					
					fiLicenseCheckIntern = new File(zoneCheckServer.getDirectory(), "license.xml");
				}
				
				if (fiLicenseCheckIntern.exists())
				{
					xmwCheck = new XmlWorker();
					xmwCheck.setAutomaticDecrypt(true);
					xmnCheck = xmwCheck.read(fiLicenseCheckIntern);
					
					if (xmnCheck.getNode("/license/embedded") != null)
					{
						XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
						
						if (xmnCheckEmbedded != null)
						{
							int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
							
					        if (iPos >= 0)
					        {
					        	XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
					        	// iPos is the index within the embedded list, so license(iPos)
					        	// selects the matching entry; the clone leaves the read document
					        	// unchanged.
					        	xmnCheckNew.add((XmlNode)xmnCheck.getNode("/license/embedded/license(" + iPos + ")").clone());
					        	xmnCheckNew.removeNode("/license/name");
					        	xmnCheckNew.removeNode("/license/label");
					        	
					        	xmnCheck = xmnCheckNew;
					        	
					        	fiLicenseCheck = fiLicenseCheckIntern;
					        }							
						}
					}
				}
			}
			
			// Last resort: a bundled resource holding hex-encoded gzip XML. fiLicenseCheck becomes
			// null, so setInformation later receives no file; without the resource the check fails
			// with message "1".
			if (!fiLicenseCheck.exists())
			{
				InputStream inputStreamTxt = ResourceUtil.getResourceAsStream("/embedded/val.txt");
				
				if (inputStreamTxt != null)
				{
					try
					{
						byte[] byValues = CodecUtil.decodeHexAsBytes(new String(FileUtil.getContent(inputStreamTxt)));
						
						ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
						GZIPInputStream zis = new GZIPInputStream(bis);
						
						xmwCheck = new XmlWorker();
						xmwCheck.setAutomaticDecrypt(true);
						xmnCheck = xmwCheck.read(zis);
						fiLicenseCheck = null;					
					}
					finally
					{
						try
						{
							inputStreamTxt.close();
						}
						catch (Throwable e)
						{
							//Ignore that
						}
					}
				}
				else
				{
					throw new Exception("1");
				}
			}
			
			// Reached when a license file was found directly; it is read here and may likewise
			// hold an embedded valicense entry that replaces the whole document.
			if (xmnCheck == null)
			{
				xmwCheck = new XmlWorker();
				xmwCheck.setAutomaticDecrypt(true);
				xmnCheck = xmwCheck.read(fiLicenseCheck);
				
				XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
				
				if (xmnCheckEmbedded != null)
				{
					int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
					
			        if (iPos >= 0)
			        {
			        	XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
			        	xmnCheckNew.add((XmlNode)xmnCheck.getNode("/license/embedded/license(" + iPos + ")").clone());
			        	xmnCheckNew.removeNode("/license/name");
			        	xmnCheckNew.removeNode("/license/label");
			        	
			        	xmnCheck = xmnCheckNew;
			        }							
				}
			}
			
			// The data node holds Base64 of a serialized String that LicenseAccess.decode turns
			// into XML; its information node must print identically to the document's own
			// information node, otherwise the check fails with "2".
			String sDataCheck = xmnCheck.getNode("/license/data").getValue();					
			byte[] byDataCheck = Base64.decodeBase64(sDataCheck);
			
			UniversalSerializer uniserCheck = new UniversalSerializer();
			sDataCheck = (String)uniserCheck.read(new DataInputStream(new ByteArrayInputStream(byDataCheck)));

			sDataCheck = LicenseAccess.decode(sDataCheck);
			
			XmlNode xmnDataCheck = xmwCheck.read(new ByteArrayInputStream(sDataCheck.getBytes("UTF-8")));	
			xmnDataCheck = xmnDataCheck.getNode("/information");
			
			XmlNode xmnInfoCheck = xmnCheck.getNode("/license/information");
			
			// Check if valid!
			if (!xmnDataCheck.toString().equals(xmnInfoCheck.toString()))
			{
				throw new Exception("2");
			}
			
			// The version node is a comma-separated list of patterns; the license is accepted when
			// any pattern matches the fixed version string via StringUtil.like, and the loop stops
			// at the first match.
			String sVersionCheck = xmnDataCheck.getNodeValue("/version");
			String sVaadinAppsVersionCheck = "1.2";
			
			List<String> liVersionCheck = StringUtil.separateList(sVersionCheck, ",", true);
			
			boolean bValidCheck = false;

			for (int i = 0, anz = liVersionCheck.size(); i < anz && !bValidCheck; i++)
			{
				bValidCheck = StringUtil.like(sVaadinAppsVersionCheck, liVersionCheck.get(i));
			}
			
			if (!bValidCheck)
			{
				throw new Exception();
			}

			// Only a license that passed every check reaches the shared LicenseAccess instance,
			// together with its file, or null when it came from the bundled resource.
			LicenseAccess lcaCheck = LicenseAccess.getInstance();
			lcaCheck.setInformation(fiLicenseCheck, xmnDataCheck);
		}
		catch (Throwable th)
		{
			SecurityException se = new SecurityException("Invalid license!" + 
					(th.getMessage() != null && th.getMessage().length() > 0 ? " (" + th.getMessage() + ")" : ""));
			se.setStackTrace(new StackTraceElement[0]);
			
			throw se;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IContainer createContainer(IWorkScreen pScreen, IWorkScreenApplication.Modality pModality)
	{
		// Internal frames are used when the modality is Modal, or when it is WorkScreen and the
		// screen itself is modal; && binds tighter than ||, so these form the two alternatives.
		// All other requests fall to the superclass panel.
		if (bUseInternalFrames && (pModality == IWorkScreenApplication.Modality.WorkScreen && pScreen.isModal() || pModality == IWorkScreenApplication.Modality.Modal))
		{
			// The frame manager is created and initialized once for the same application, then
			// reused for every later modal container.
			if (frameManager == null)
			{
				frameManager = new InternalFrameWorkScreenManager();
				frameManager.init(getApplication());
			}
			
			IInternalFrame cont = (IInternalFrame)frameManager.createContainer(pScreen, pModality);
			
			AbstractWebMenu menu = getMenu();
			
			menu.setActiveScreen(pScreen);
			
			// While a modal frame is active the editing and home items are disabled and Expand
			// hidden; activate and destroyContainer turn them back on for desktop screens.
			menu.setItemEnabled("Edit/Save", false);
			menu.setItemEnabled("Edit/Rollback", false);
			menu.setItemEnabled("Edit/Reload", false);
			menu.setItemEnabled("Option/Home", false);
			menu.setItemVisible("Option/Expand", false);
			
			return cont;
		}
		
		return super.createContainer(pScreen, pModality);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activate(IContainer pContainer)
	{
		AbstractWebMenu menu = getMenu();
		IWorkScreen screen;
		
		// Modal containers come from createContainer, which has already created frameManager
		// before frameManager.activate is called here.
		if (isModal(pContainer))
		{
			// A container still holding its single child gives the screen directly; once that
			// child has been moved to the desktop area, the screen is found through whmpContainer.
			if (pContainer.getComponentCount() == 1)
			{
				screen = (IWorkScreen)pContainer.getComponent(0);
			}
			else
			{
				screen = (IWorkScreen)whmpContainer.get(pContainer);
			}
				
			frameManager.activate(pContainer);
			
			menu.setActiveScreen(screen);
			
			menu.setItemEnabled("Edit/Save", false);
			menu.setItemEnabled("Edit/Rollback", false);
			menu.setItemEnabled("Edit/Reload", false);
			menu.setItemEnabled("Option/Home", false);
			menu.setItemVisible("Option/Expand", false);
		}
		else
		{
			ProjX projx = getApplication();
			
			if (pContainer.getComponentCount() == 1)
			{
				screen = (IWorkScreen)pContainer.getComponent(0);
				menu.setTitle(projx.getTitle(screen));
			}
			else
			{
				screen = (IWorkScreen)whmpContainer.get(pContainer);
				if (screen != null)
				{
					menu.setTitle(projx.getTitle(screen));
				}
			}
			
			UIContainer conDesktopArea = menu.getDesktopArea();
			
			// The desktop area is rebuilt only when its first child is not already this
			// container's screen, so activating the visible screen again leaves the layout as it
			// is.
			if (whmpComponents.get(conDesktopArea.getComponent(0)) != pContainer)
			{
				// Before clearing, restoreContainer returns every previously embedded screen to
				// its own container; removing without that would detach those screens and lose
				// their pairing.
				super.activate(pContainer);
			
				boolean bAdded = false;
				
				//restore all other modal containers back on their parents
				restoreContainer(conDesktopArea);
				
				((IContainer)conDesktopArea.getUIResource()).removeAll();
				
				contEmbedded = null;
				
				IComponent compSub;
				
				// A container with one child hands that child to the desktop area at index 0 and
				// records the pairing both ways; an already emptied container reuses its recorded
				// component. If neither applies, the superclass adds the container itself.
				if (pContainer.getComponentCount() == 1)
				{
					compSub = pContainer.getComponent(0);
					//remove modal container from parent and share the Workscreen from the container
					conDesktopArea.add(compSub, 0);
					
					contEmbedded = pContainer;
					
					whmpContainer.put(pContainer, compSub);
					whmpComponents.put(compSub, pContainer);
					
					bAdded = true;
				}
				else
				{
					compSub = whmpContainer.get(pContainer);
					
					if (compSub != null)
					{
						conDesktopArea.add(compSub, 0);
						
						contEmbedded = pContainer;
						
						bAdded = true;
					}
				}
		
				if (compSub != null)
				{
					// Style names let CSS target the main screen, e.g. a screen class named
					// OrderScreen also gets the style orderscreen.
					HasComponents hcScreen = ((HasComponents)compSub.getResource());
					hcScreen.addStyleName("workscreen_main");
					
					if (screen != null)
					{
						hcScreen.addStyleName(screen.getClass().getSimpleName().toLowerCase());
					}
				}
				
				if (!bAdded)
				{
					super.addContainerToDesktop(pContainer);
				}
			}
			
			menu.setActiveScreen(screen);
			
			menu.setItemEnabled("Edit/Save", true);
			menu.setItemEnabled("Edit/Rollback", true);
			menu.setItemEnabled("Edit/Reload", true);
			menu.setItemEnabled("Option/Home", true);
			// Expand is visible only for screens implementing IExpandableView; a null screen
			// yields false.
			menu.setItemVisible("Option/Expand", screen instanceof IExpandableView);
		}
		
		// Focus moves to the first focusable component, starting from the Vaadin resource when the
		// screen is a UIComponent.
		if (screen instanceof UIComponent)
		{
			VaadinInternalFrame.requestFirstFocusableComponentFocus(((UIComponent)screen).getComponentUIResource());
		}
		else
		{
			VaadinInternalFrame.requestFirstFocusableComponentFocus(screen);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IContainer createPanel(IWorkScreen pScreen)
	{
		IContainer contScreen = super.createPanel(pScreen);
		
		// Screens without the nopadding style get at least 5 on every side: each margin that is
		// zero, negative, or missing because the insets are null becomes 5, e.g. (0, 10, -1, 3)
		// becomes (5, 10, 5, 3). The screen is cast to DataSourceWorkScreen here.
		if (!pScreen.getStyle().containsStyleName("nopadding"))
		{
			ILayout<?> layout = ((DataSourceWorkScreen)pScreen).getLayout();
			
			if (layout != null)
			{
				IInsets insMargins = layout.getMargins();
				int iTop = (insMargins == null ? 0 : insMargins.getTop());
				int iLeft = (insMargins == null ? 0 : insMargins.getLeft());
				int iBottom = (insMargins == null ? 0 : insMargins.getBottom());
				int iRight = (insMargins == null ? 0 : insMargins.getRight());
				
				if (iTop <= 0)
				{
					iTop = 5;
				}
					
				if (iLeft <= 0)
				{
					iLeft = 5;
				}
				
				if (iBottom <= 0)
				{
					iBottom = 5;
				}
				
				if (iRight <= 0)
				{
					iRight = 5;
				}
				
				layout.setMargins(new VaadinInsets(iTop, iLeft, iBottom, iRight));
			}
		}
		
		return contScreen;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroyContainer(IContainer pContainer)
	{
		ProjX projx = getApplication();
		
		// Modal containers go to frameManager when it exists; otherwise the superclass handles
		// them.
		if (isModal(pContainer))
		{
			if (frameManager != null)
			{
				frameManager.destroyContainer(pContainer);
			}
			else
			{
				super.destroyContainer(pContainer);
			}
		}
		else
		{
			super.destroyContainer(pContainer);
			
			// Unless the application is shutting down, the desktop area is reset to the desktop
			// pane after embedded screens are returned to their containers.
			if (!projx.isDestroying())
			{
		        //put the desktop pane back into the desktop area
				
				UIContainer conDesktopArea = getMenu().getDesktopArea();
				
				if (conDesktopArea != null)
				{
					//restore all other modal containers back on their parents
					restoreContainer(conDesktopArea);
					
					((IContainer)conDesktopArea.getUIResource()).removeAll();
					((IContainer)conDesktopArea.getUIResource()).add((IComponent)getApplication().getDesktopPane().getUIResource());
					
					contEmbedded = null;
				}
			}
			
			// Drops the destroyed container's pairing from both maps.
			IComponent comp = whmpContainer.remove(pContainer);
			if (comp != null)
			{
				whmpComponents.remove(comp);
			}
		}
		
		// After a removal the menu items are enabled only if some remaining screen is non-modal
		// and not inside a modal container; Expand then follows the first such screen.
		if (!projx.isDestroying())
		{
			IWorkScreen wosc[] = getApplication().getWorkScreens();
			
			IWorkScreen woscDesktop = null;
			
			boolean bEnabled = false;
			
			for (int i = 0; i < wosc.length && !bEnabled; i++)
			{
				if (!wosc[i].isModal() && !isModal(getApplication().getContainer(wosc[i])))
				{
					woscDesktop = wosc[i];
					bEnabled = true;
				}
			}
			
			AbstractWebMenu menu = getMenu();
			menu.setItemEnabled("Edit/Save", bEnabled);
			menu.setItemEnabled("Edit/Rollback", bEnabled);
			menu.setItemEnabled("Edit/Reload", bEnabled);
			menu.setItemEnabled("Option/Home", bEnabled);
			if (bEnabled)
			{
				menu.setItemVisible("Option/Expand", woscDesktop instanceof IExpandableView);
			}
			else
			{
				menu.setItemVisible("Option/Expand", false);
			}
		}
	}
	
	/**
	 * Checks if the given container is modal or not.
	 * 
	 * @param pContainer the container
	 * @return true if it is a modal container
	 */
	@Override
	public boolean isModal(IContainer pContainer)
	{
		// A container counts as modal if the frame manager reports it, or if it is an internal
		// frame flagged modal; null yields false once no frame manager claims it.
		boolean bModal = false;
		
		if (frameManager != null)
		{
			bModal = frameManager.isModal(pContainer);
		}
		
		if (bModal == false)
		{
			if (pContainer != null && pContainer instanceof IInternalFrame)
			{
				if (((IInternalFrame)pContainer).isModal())
				{
					bModal = true;
				}
			}
		}
		
		return bModal;
	}
	
	/**
	 * Gets the title of the MenuFrame.
	 * 
	 * @return the menu title
	 */
	@Override
	public String getTitle(IContainer pContainer)
	{
		if (pContainer instanceof IInternalFrame)
		{
			return ((IInternalFrame)pContainer).getTitle();
		}
		else
		{
			return getMenu().getTitle();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doConfigureContainer(ProjX pProjX, IContainer pContainer, IContent pContent)
	{
		// configureModalContainer handles modal containers; when it returns false the superclass
		// configures the container.
		if (!configureModalContainer(this, pProjX, pContainer, pContent))
		{
			super.doConfigureContainer(pProjX, pContainer, pContent);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	protected void addContainerToDesktop(IContainer pContainer)
	{
		//don't go to "addContainerToDesktop" here!
	}
	
	/**
	 * Restores the original containers (or content panes) with the work screens embedded.
	 * 
	 * @param pContainer internal container and the direct parent of the work screen.
	 */
	private void restoreContainer(IContainer pContainer)
	{
		// Iterates from the last index down so moving a component out does not shift indices still
		// to visit. Each component with a recorded owner goes back to it and both map entries are
		// removed; others stay for the caller's removeAll.
		for (int i = pContainer.getComponentCount() - 1; i >= 0; i--)
		{
			IComponent comp = pContainer.getComponent(i);
			
			IContainer cont = whmpComponents.remove(comp);
			if (cont != null)
			{
				cont.add(comp);
				whmpContainer.remove(cont);
			}
		}
	}
	
	/**
	 * The application's menu is cast to AbstractWebMenu on every call.
	 */
	protected AbstractWebMenu getMenu()
	{
		return (AbstractWebMenu)getApplication().getMenu();
	}
	
	/**
	 * Sets whether internal frames are used for modal work screens.
	 * 
	 * @param pFrames the internal frames (default) or modal containers.
	 */
	public void setUseInternalFrames(boolean pFrames)
	{
		// Read only when the next modal container is created; frames that already exist are
		// unaffected.
		bUseInternalFrames = pFrames;
	}
	
	/**
	 * Checks if internal frames will be used for modal containers (default) 
	 * or modal containers will be used - see {@link #setUseInternalFrames(boolean)}
	 * 
	 * @return true - if internal frames will be used (default), otherwise false wherein container with own frame or dialogs. 
	 */
	public boolean isUseInternalFrames()
	{
		return bUseInternalFrames;
	}
	
	/**
	 * Getter of the current active work screen.
	 * 
	 * @return the work screen or null
	 */
	public IWorkScreen getCurrentWorkScreen()
	{
		AbstractWebMenu menu = getMenu();
		
		UIContainer conDesktopArea = menu.getDesktopArea();
        
        // Only the first desktop-area child counts, matching where activate inserts screens at
        // index 0; returns null when the area is empty or holds a non-screen component such as the
        // desktop pane.
        if (conDesktopArea != null && conDesktopArea.getComponentCount() > 0)
        {
        	IComponent comp = conDesktopArea.getComponent(0);
        	if (comp instanceof IWorkScreen)
        	{
        		return (IWorkScreen)comp;
        	}
        }
        
        return null;
	}
	
	/**
	 * Package-private access to the container whose screen the desktop area currently shows, or
	 * null after a reset.
	 */
	IContainer getEmbeddedContainer()
	{
		return contEmbedded;
	}

}
