package com.obnodor.rad.server.http.rest;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.bean.application.ui.Component;
import com.obnodor.rad.server.http.rest.bean.application.ui.ErrorRecord;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.ColumnDescription;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.StartupRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.message.ErrorView;
import com.obnodor.rad.server.security.AbstractSecurity;
import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebFactory;
import com.obnodor.rad.ui.web.impl.WebImage;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.rad.ui.web.impl.WebResource;
import com.obnodor.util.type.ExceptionUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.AbstractUIFactoryResource;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIResource;
import jvx.rad.model.IDataRow;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IResource;
import jvx.rad.ui.component.IIcon;
import jvx.rad.util.SilentAbortException;
import jvx.rad.util.TranslationMap;

/**
 * Some utilities for the web UI backend and REST backend.
 */
public final class Util
{
	
	private Util()
	{
	}

	/**
	 * Get mobile configuration.
	 * 
	 * <p>
	 * It collects configuration in the following order:
	 * </p>
	 * <ol start="1">
	 *   <li><i>mobile_&lt;technology&gt;_&lt;devicemode&gt;.xml</i> e.g. mobile_android_nophone.xml</li>
	 *   <li><i>mobile_&lt;technology&gt;.xml</i> e.g. mobile_android.xml</li>
	 *   <li><i>mobile.xml</i></li>
	 * </ol>
	 * 
	 * <p>
	 * The next level will be used if the configuration of a level does not exist.
	 * </p>
	 * 
	 * @param pLauncher the mobile launcher
	 * @return the configuration
	 * @throws Exception if an error occurs while reading the configuration
	 */
	public static XmlNode getMobileConfig(MobileLauncher pLauncher) throws Exception
	{
		return getMobileConfig(pLauncher.getStartupRequest());
	}
	
	/**
	 * Get mobile configuration.
	 * 
	 * <p>
	 * It collects configuration in the following order:
	 * </p>
	 * <ol start="1">
	 *   <li><i>mobile_&lt;technology&gt;_&lt;devicemode&gt;.xml</i> e.g. mobile_android_nophone.xml</li>
	 *   <li><i>mobile_&lt;technology&gt;.xml</i> e.g. mobile_android.xml</li>
	 *   <li><i>mobile.xml</i></li>
	 * </ol>
	 * 
	 * <p>
	 * The next level will be used if the configuration of a level does not exist.
	 * </p>
	 * 
	 * @param pRequest the startup request
	 * @return the configuration
	 * @throws Exception if an error occurs while reading the configuration
	 */
	public static XmlNode getMobileConfig(StartupRequest pRequest) throws Exception
	{
		XmlNode       xmn;
		
		String sApplicationName = pRequest.getApplicationName();
		
		// Checked before any lookup so that an unknown name never reaches the configuration zone
		// or the classpath search.
		if (!Configuration.isApplication(sApplicationName))
		{
			throw new InvalidApplicationException(sApplicationName);
		}
		
		String sTechnology = StringUtil.lowerCase(pRequest.getTechnology());
		String sDevMode    = StringUtil.lowerCase(pRequest.getDeviceMode());
		
		xmn = null;
		
		// Both parts are needed for the most specific name; a missing device mode skips straight
		// to the technology level, and a missing technology skips to plain "mobile".
		if (sTechnology != null && sDevMode != null)
		{
			xmn = getMobileNode(sApplicationName, "mobile_" + sTechnology + "_" + sDevMode);
		}
		
		if (xmn == null && sTechnology != null)
		{
			xmn = getMobileNode(sApplicationName, "mobile_" + sTechnology);
		}
		
		if (xmn == null)
		{
			xmn = getMobileNode(sApplicationName, "mobile");
		}
		
		// Each of the three levels came back null, so a caller never receives a null
		// configuration.
		if (xmn == null)
		{
			throw new IOException("Mobile configuration doesn't exist!");
		}
		
		return xmn;
	}

	/**
	 * Gets the {@link XmlNode} of the mobile configuration by the given node name.
	 * 
	 * <p>
	 * A node read from a file will be the node "/mobile".
	 * </p>
	 * 
	 * <p>
	 * The configuration can be located and loaded from different places, in the following order:
	 * </p>
	 * <ol start="1">
	 *   <li>application directory <i>&lt;node name&gt;.xml</i></li>
	 *   <li>classpath <i>/rad/apps/applicationname/&lt;node name&gt;.xml</i> e.g. /rad/apps/demoapp/mobile.xml</li>
	 *   <li>classpath <i>applicationname_&lt;node name&gt;.xml</i> e.g. demoapp_mobile.xml</li>
	 *   <li>classpath <i>&lt;node name&gt;.xml</i> e.g. mobile.xml</li>
	 * </ol>
	 * 
	 * <p>
	 * The classpath is only searched if the configuration allows it. If no file was found, the node
	 * "/application/&lt;node name&gt;" of the application zone will be returned.
	 * </p>
	 * 
	 * @param pApplicationName the application of the configuration
	 * @param pNodeName the name of the configuration node <b>without</b> extension
	 * @return the {@link XmlNode} of the specified configuration, or <code>null</code>
	 * @throws Exception if the configuration couldn't be loaded
	 */
	private static XmlNode getMobileNode(String pApplicationName,
										 String pNodeName) throws Exception
	{
		XmlNode         xmn;
		InputStream     input;
		String          sFileName;
		ApplicationZone zone;
		
		//the node name is used as a plain file name, without any directory part
		if (!pNodeName.equals(new File(pNodeName).getName()))
		{
			return null;
		}
		
		zone = Configuration.getApplicationZone(pApplicationName);
		
		// A file in the application directory wins over every classpath resource and over the zone
		// node, even when its content has no "/mobile" node, in which case null is returned and
		// the caller moves on to the next, more generic name.
		File fiConfig = new File(zone.getDirectory(), pNodeName + ".xml");
		if (fiConfig.exists())
		{
			XmlWorker xmw = new XmlWorker();
			xmn = xmw.read(fiConfig);
			return xmn.getNode("/mobile");
		}
		else if (Configuration.isSearchClassPath())
		{
			sFileName = pNodeName + ".xml";
			
			// first look if a resource in the directory with configurations exists
			input = ResourceUtil.getResourceAsStream("/rad/apps/" + pApplicationName.toLowerCase() + "/" + sFileName);
			
			if (input == null)
			{
				input = ResourceUtil.getResourceAsStream(pApplicationName.toLowerCase() + "_" + sFileName);
			}
			
			if (input == null)
			{
				// maybe the search is successful if correct path is given
				input = ResourceUtil.getResourceAsStream(sFileName);
			}
			
			if (input != null)
			{
				XmlWorker xmw = new XmlWorker();
				xmn = xmw.readAndClose(input);
				return xmn.getNode("/mobile");
			}
		}
		
		// Reached when no file was found, or the classpath search is disabled; may return null,
		// which lets the caller fall back to a more generic name.
		return zone.getNode("/application/" + pNodeName);
	}
	
	/**
	 * Gets or creates the cell editor for the given data type.
	 * 
	 * @param pDataType the data type
	 * @return the cell editor
	 */
	public static ICellEditor getDataTypeCellEditor(IDataType pDataType)
	{
		ICellEditor cellEditor;
		
		cellEditor = pDataType.getCellEditor();
		
		if (cellEditor == null)
		{
			cellEditor = WebFactory.getCellEditor(pDataType.getTypeClass());
		}
		 
		return cellEditor;
	}
	
	/**
	 * Sets the cell editor of the given description.
	 * 
	 * @param pColumn the column description
	 * @param pDataType the data type
	 */
	public static void setCellEditor(ColumnDescription pColumn, IDataType pDataType)
	{
		ICellEditor ced;
		
		ced = getDataTypeCellEditor(pDataType);
		// A resource wrapper is unwrapped so the column description carries the underlying editor
		// rather than its wrapper.
		if (ced instanceof IResource)
		{
			ced = (ICellEditor)((IResource)ced).getResource();
		}
		
		pColumn.setCellEditor(ced);
	}
	
	/**
	 * Gets the resource name of the given icon. Must be a {@link UIImage} otherwise the file - or logical name is unknown.
	 * 
	 * @param pIcon the icon
	 * @return the resource name or <code>null</code>
	 */
	public static String getImageName(IIcon pIcon)
	{
		IImage image;
		WebResource res;
		String sImageName = null;
		
		image = pIcon.getImage();
		if (image == null)
		{
			return null;
		}
		
		if (image instanceof UIImage)
		{
			sImageName = ((UIImage)image).getImageName();
		}
		else
		{
			res = WebLauncher.getResource(image);
			
			if (res instanceof WebImage)
			{
				sImageName = ((WebImage)res).getImageName();
			}
		}
		
		// The name found is passed through the image mapping; a null name is passed on as well.
		return WebImage.getImageMapping(sImageName);
	}
	
	/**
	 * Translates the given text using the translation of the application launcher.
	 * 
	 * @param pLauncher the mobile launcher instance
	 * @param pText the text to translate
	 * @return the translation or <code>null</code> if the given text is <code>null</code>
	 */
	public static String translate(MobileLauncher pLauncher, String pText)
	{
		if (pLauncher != null)
		{
			TranslationMap tmap = pLauncher.getTranslation();
			if (tmap != null)
			{
				// A launcher translation map takes precedence over the application launcher's
				// translation.
				return tmap.translate(pText);
			}
			else
			{
				IApplication app = pLauncher.getApplication();
				if (app != null)
				{
					ILauncher lncApp = app.getLauncher();
					
					if (lncApp instanceof UIComponent)
					{
						return ((UIComponent)lncApp).translate(pText);
					}
				}
			}
		}
		
		return pText;
	}
	
	/**
	 * Gets the {@link TranslationMap} of the application.
	 * 
	 * @param pLauncher the mobile launcher instance
	 * @return the translation or <code>null</code> if the launcher has no translation map
	 */
	public static TranslationMap getTranslationMap(MobileLauncher pLauncher)
	{
		if (pLauncher != null)
		{
			IApplication app = pLauncher.getApplication();
			if (app != null)
			{
				ILauncher lncApp = app.getLauncher();
				
				if (lncApp instanceof UIComponent)
				{
					return ((UIComponent)lncApp).getTranslation();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets a {@link WebComponent component} from a component provided by MI.
	 * 
	 * @param pComponent the component
	 * @return the web component
	 * @throws ClassCastException if it is no {@link WebComponent} and no {@link IResource}
	 */
	public static WebComponent getComponent(Object pComponent)
	{
		if (pComponent == null)
		{
			return null;
		}
		
		if (pComponent instanceof WebComponent)
		{
			return ((WebComponent)pComponent);
		}
		
		// UIResource must be tested before the generic IResource cast, since it exposes the web
		// component through getUIResource.
		if (pComponent instanceof UIResource)
		{
			return ((WebComponent)((UIResource)pComponent).getUIResource());
		}
		
		return ((WebComponent)((IResource)pComponent).getResource());
	}
	
	/**
	 * Gets a {@link WebResource resource} from a resource provided by MI.
	 * 
	 * @param pResource the resource
	 * @return the web resource
	 * @throws ClassCastException if the resource is no {@link IResource}
	 */
	public static Object getResource(Object pResource)
	{
		if (pResource == null)
		{
			return null;
		}
		
		if (pResource instanceof WebResource)
		{
			return ((WebResource)pResource);
		}
		
		if (pResource instanceof UIResource)
		{
			return ((WebResource)((UIResource)pResource).getUIResource());
		}
		
		if (pResource instanceof AbstractUIFactoryResource)
		{
			return ((AbstractUIFactoryResource)pResource).getUIResource();
		}
		
		return ((WebResource)((IResource)pResource).getResource());
	}
	
	/**
	 * Gets the component id from a component.
	 * 
	 * @param pComponent the component
	 * @return the component id (from property name)
	 * @throws ClassCastException if the component is no {@link UIResource}
	 */
	public static String getComponentId(IComponent pComponent)
	{
		if (pComponent instanceof WebComponent)
		{
			return ((WebComponent)pComponent).propertyName();
		}
		else if (pComponent instanceof UIResource)
		{
			return ((WebComponent)((UIResource)pComponent).getUIResource()).propertyName();
		}
		else
		{
			return ((WebComponent)((IResource)pComponent).getResource()).propertyName();
		}
	}
	
	/**
	 * Gets the {@link IWorkScreen} from the parent hierarchy of the component with the given id.
	 * 
	 * @param pLauncher the current launcher
	 * @param pRequest the component request
	 * @param pCheckPrefix check prefix
	 * @return the target {@link IWorkScreen}
	 */
	public static IWorkScreen getWorkScreenById(WebLauncher pLauncher, ComponentRequest pRequest, boolean pCheckPrefix)
	{
		return getWorkScreenById(pLauncher, pRequest.getComponentId(), pCheckPrefix);
	}
	
	/**
	 * Gets the {@link IWorkScreen} from the parent hierarchy of the component with the given id.
	 * 
	 * @param pLauncher the current launcher
	 * @param pId the componentId
	 * @param pCheckPrefix check prefix
	 * @return the target {@link IWorkScreen}
	 */
	public static IWorkScreen getWorkScreenById(WebLauncher pLauncher, String pId, boolean pCheckPrefix)
	{
		IComponent comp = getComponentById(pLauncher, pId, pCheckPrefix);
		
		// Climbs the parent chain from the component itself; the first component whose event
		// source is a work screen is returned, or null at the top.
		while (comp != null)
		{
			if (comp.getEventSource() instanceof IWorkScreen)
			{
				return (IWorkScreen)comp.getEventSource();
			}
			
			comp = comp.getParent();
		}
		
		return null;
	}
	
	/**
	 * Gets the {@link IWorkScreen IWorkScreen's} id from the parent hierarchy of the given component.
	 * 
	 * @param pComponent the component for which the {@link IWorkScreen} should be found
	 * @return the id of the {@link IWorkScreen} or <code>null</code>
	 */
	public static String getWorkScreenId(IComponent pComponent)
	{
		// A work screen is answered from its own resource without walking the parent chain.
		if (pComponent instanceof IWorkScreen)
		{
			return ((WebComponent)pComponent.getResource()).propertyName();
		}
		
		IComponent comp = pComponent;
		
		while (comp != null)
		{
			if (comp.getEventSource() instanceof IWorkScreen)
			{
				return ((WebComponent)comp.getResource()).propertyName();
			}
			
			comp = comp.getParent();
		}
		
		return null;
	}
	
	/**
	 * Gets the component id without the work screen id part.
	 * 
	 * @param pComponent the component
	 * @return the component id e.g. componentId
	 */
	public static String getComponentId(Component pComponent)
	{
		return getComponentId(pComponent.getComponentId());
	}

	/**
	 * Gets the component id without the work screen id part.
	 * 
	 * @param pComponentId the component id
	 * @return the component id e.g. componentId
	 */
	public static String getComponentId(String pComponentId)
	{
		if (pComponentId != null)
		{
			// The last colon separates the prefix, so "ws:sub:name" yields "name"; an id without a
			// colon is returned unchanged.
			int iPos = pComponentId.lastIndexOf(":");
			
			if (iPos >= 0)
			{
				return pComponentId.substring(iPos + 1);
			}
		}
		
		return pComponentId;
	}
	
	/**
	 * Gets an {@link IComponent} by the given id.
	 * 
	 * @param <T> the expected type
	 * @param pLauncher the launcher from which the launcher should deliver the component
	 * @param pRequest the component request
	 * @return the found component
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IComponent> T getComponentById(WebLauncher pLauncher, ComponentRequest pRequest)
	{
		return (T)getComponentById(pLauncher, pRequest.getComponentId(), false);
	}
	
	/**
	 * Gets an {@link IComponent} by the given id.
	 * 
	 * @param <T> the expected type
	 * @param pLauncher the launcher from which the launcher should deliver the component
	 * @param pRequest the component request
	 * @param pCheckPrefix check prefix
	 * @return the found component
	 */
	public static <T extends IComponent> T getComponentById(WebLauncher pLauncher, ComponentRequest pRequest, boolean pCheckPrefix)
	{
		return getComponentById(pLauncher, pRequest.getComponentId(), pCheckPrefix);
	}
	
	/**
	 * Gets an {@link IComponent} by the given id.
	 * 
	 * @param <T> the expected type
	 * @param pLauncher the launcher from which the launcher should deliver the component
	 * @param pId the componentId
	 * @param pCheckPrefix check prefix
	 * @return the found component
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IComponent> T getComponentById(WebLauncher pLauncher, String pId, boolean pCheckPrefix)
	{
		String sCompId;
		
		// With the prefix check, any "prefix:" part is stripped before the launcher lookup by
		// name.
		if (pCheckPrefix)
		{
			sCompId = getComponentId(pId);
		}
		else
		{
			sCompId = pId;
		}
		
		//the component id must be set
		if (StringUtil.isEmpty(sCompId))
		{
			throw new IllegalArgumentException("Can't find component with an empty id!");
		}
		
		return (T)pLauncher.getComponentByName(sCompId);
	}
	
	/**
	 * Gets the prefix from the given component id or <code>null</code> if it is none.
	 * 
	 * @param pComponentId the component id
	 * @return the prefix
	 */
	public static String getPrefix(String pComponentId)
	{
		if (pComponentId != null)
		{
			int iPos = pComponentId.lastIndexOf(":");
			
			// Greater than zero, unlike the component id split: an id starting with a colon such
			// as ":name" has an empty prefix and is reported as having none.
			if (iPos > 0)
			{
				return pComponentId.substring(0, iPos);
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the row count.
	 * 
	 * @param pLauncher the mobile launcher instance
	 * @param pRow the row
	 * @param pRowCount the requested rowcount
	 * @return the row count
	 */
	public static int getRowCount(MobileLauncher pLauncher, IDataRow pRow, int pRowCount)
	{
		// Zero means no row count was requested. A fetch-all flag on the row wins, then the first
		// read-ahead limit found on a work screen owning one of the row's controls, then the
		// launcher default; any other value is returned as requested, including negative ones.
		if (pRowCount == 0)
		{
			if (pRow instanceof DataRow && Boolean.TRUE.equals(((DataRow)pRow).getObject("mobile:FETCH_ALL")))
			{
				// -1 stands for fetching all rows.
				return -1;
			}
			
			IControl[] ctrls = pRow.getControls();
			
			IComponent comp;
			
			for (int i = 0; i < ctrls.length; i++)
			{
				if (ctrls[i] instanceof IComponent)
				{
					comp = ((IComponent)ctrls[i]).getEventSource();
					if (comp instanceof UIComponent)
					{
						// Walks up to the nearest enclosing work screen; only that screen's
						// "#readAheadLimit" is considered, not screens further up.
						while (comp != null && !(comp instanceof IWorkScreen))
						{
							comp = comp.getParent();
						}
						
						if (comp instanceof IWorkScreen && comp instanceof UIComponent)
						{
							Integer iLimit = (Integer)((UIComponent)comp).getObject("#readAheadLimit");
							
							if (iLimit != null)
							{
								return iLimit;
							}
						}
					}
				}
			}
		}
		
		// Still zero here only when no flag or screen limit applied.
		if (pRowCount == 0)
		{
			return pLauncher.getReadAheadLimit();
		}
		
		return pRowCount;
	}
		
	/**
	 * Creates the error view.
	 * 
	 * @param pLauncher the launcher
	 * @param pThrowable the instance of the error
	 * @return the error view
	 */
	public static ErrorView createErrorView(MobileLauncher pLauncher, Throwable pThrowable)
	{
		// The prepared throwable is used for the records and details, but the silent abort flag
		// below is taken from the original one, so the check still sees the exception that was
		// thrown.
		Throwable th = AbstractSecurity.prepareException(pThrowable, true);
		
		List<ErrorRecord> liRecords = ErrorRecord.asList(pLauncher, th);

		// The first record supplies the short message; this relies on the list never being empty.
		String sMessage = liRecords.get(0).getMessage();
		
		ErrorView eview = new ErrorView(sMessage);
		
		eview.setSilentAbort(pThrowable instanceof SilentAbortException);
		
		if (pLauncher != null)
		{
			ProjX projx = (ProjX)pLauncher.getApplication();
			
			// Exception records and the full dump are only sent when the application enables error
			// details; otherwise the client gets the message alone.
			if (projx != null && projx.isShowErrorDetails())
			{
				eview.setExceptions(liRecords);
				eview.setDetails(ExceptionUtil.dump(th, true));
			}
		}
		
		return eview;
	}
	
	/**
	 * Checks if the given source contains the given response by equality or by name.
	 * 
	 * @param pSource source to check the response
	 * @param pResponse the response
	 * @return <code>true</code> the source contains the response, <code>false</code> otherwise
	 */
	public static boolean contains(List<ApplicationResponse> pSource, NamedResponse pResponse)
	{
		if (pSource != null && pResponse != null)
		{
			for (ApplicationResponse response : pSource)
			{
				// Identity is checked first, so the same instance matches even when it is not a
				// NamedResponse.
				if (response == pResponse)
				{
					return true;
				}
				else if (response instanceof NamedResponse)
				{
					if (((NamedResponse)response).getName().equals(pResponse.getName()))
					{
						return true;
					}
				}
			}
			
			return false;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Checks if the given source contains a response with the given name.
	 * 
	 * @param pSource source to check the response
	 * @param pName the responses name
	 * @return <code>true</code> the source contains a response with the given name, <code>false</code> otherwise
	 */
	public static boolean contains(List<ApplicationResponse> pSource, String pName)
	{
		if (pSource != null && pName != null)
		{
			for (ApplicationResponse response : pSource)
			{
				if (response instanceof NamedResponse)
				{
					if (((NamedResponse)response).getName().equals(pName))
					{
						return true;
					}
				}
			}
			
			return false;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Replaces responses by name.
	 * 
	 * @param pSource response source 
	 * @param pNew the new responses
	 */
	public static void replace(List<ApplicationResponse> pSource, List<ApplicationResponse> pNew)
	{
		// Matches are collected first and removed afterwards, because removing from pSource while
		// iterating it would throw ConcurrentModificationException.
		ArrayList<ApplicationResponse> liRemove = new ArrayList<ApplicationResponse>();
		
		for (ApplicationResponse response : pNew)
		{
			if (response instanceof NamedResponse)
			{
				NamedResponse nr = (NamedResponse)response;
				
				String name = nr.getName();
				
				for (ApplicationResponse respAll: pSource)
				{
					if (respAll instanceof NamedResponse)
					{
						if (((NamedResponse)respAll).isResponse(name))
						{
							liRemove.add(respAll);
						}
					}
				}
			}
		}
		
		// Old entries are removed before the new ones are appended, so a replaced response ends up
		// at the end of the list.
		pSource.removeAll(liRemove);
		pSource.addAll(pNew);
	}
	
}
