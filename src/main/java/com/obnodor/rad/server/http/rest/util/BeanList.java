package com.obnodor.rad.server.http.rest.util;

import com.obnodor.rad.server.http.rest.JSONUtil;
import com.obnodor.rad.server.http.rest.bean.AbstractBean;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.util.ArrayUtil;

import java.util.List;
import java.util.Map;

import org.restlet.representation.Representation;

/**
 * Converts a response {@link Representation} to a {@link ArrayUtil} with a specific {@link AbstractBean} class.
 * 
 * @param <B> The type of the {@link AbstractBean} class.
 */
public class BeanList<B extends AbstractBean> extends ArrayUtil<B>
{
	/**
	 * Constructor that initializes {@link BeanList}.
	 * 
	 * @param pResponse The {@link Representation} to convert.
	 */
	public BeanList(Representation pResponse)
	{
		// Without an explicit class, every entry is created as an ApplicationResponse.
		this(pResponse, ApplicationResponse.class);
	}
	
	/**
	 * Constructor that initializes {@link BeanList}.
	 * 
	 * @param pResponse The {@link Representation} to convert.
	 * @param pClass The {@link AbstractBean} class.
	 */
	public BeanList(Representation pResponse, Class<? extends AbstractBean> pClass)
	{
		// A null response leaves the list empty.
		if (pResponse != null)
		{
			try
			{
				// The response is expected to be a JSON array of objects; each object becomes one
				// bean of pClass, in array order.
				List<Map<String, Object>> liResponse = (List<Map<String, Object>>)JSONUtil.getObject(pResponse, List.class);
				
				if (liResponse != null)
				{
					int anz = liResponse.size(); 
					
					for (int i = 0; i < anz; i++)
					{
						add(AbstractBean.create(pClass, liResponse.get(i)));
					}
					
					liResponse = null;
				}
			}
			catch (Exception e)
			{
				// Any parse or creation failure is rethrown unchecked, so the constructor never
				// yields a partially built list silently.
				throw new RuntimeException(e);
			}
		}
	}
	

}	// BeanList
