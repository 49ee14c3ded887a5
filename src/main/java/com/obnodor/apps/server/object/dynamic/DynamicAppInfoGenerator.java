/*
 * Builds dynamic content for the current session: a bean whose QRCODE entry holds a 180 by 180 QR
 * code image. The code text names the mobile services address, the application and the user. Null
 * is returned when there is no session, no server base property, no HTTP context, or when creating
 * the code fails.
 */
package com.obnodor.apps.server.object.dynamic;

import com.obnodor.apps.server.object.AbstractDynamicObject;
import com.obnodor.apps.server.object.IDynamicContent;
import com.obnodor.apps.server.object.QRGenerator;
import com.obnodor.rad.server.http.HttpContext;
import com.obnodor.util.type.StringUtil;

import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.Bean;

/**
 * The {@link DynamicAppInfoGenerator} creates a QR code with the current serverbase, user and application name.
 * 
 * @see QRGenerator 
 */
public class DynamicAppInfoGenerator extends AbstractDynamicObject implements IDynamicContent
{

	@Override
	public String getContentName()
	{
		return "appInfoGenerator";
	}

	@Override
	public Object getDynamicContent()
	{
		ISession sess = SessionContext.getCurrentSession();
        if (sess != null)
        {
            // The client-supplied server base is the start of the address; without it nothing is
            // built.
            String sBaseURL = (String)sess.getProperty("client.Application.serverbase");
            
            if (!StringUtil.isEmpty(sBaseURL) && HttpContext.getCurrentInstance() != null)
            {
                try
                {
                    QRGenerator qrg = new QRGenerator();
                    qrg.setWidth(180);
                    qrg.setHeight(180);

                    // The text is a braced block of lines URL=, APPNAME= and USER=, where URL is
                    // the server base followed by "/services/mobile".
                    byte[] byCode = qrg.createText("{\nURL=" + sBaseURL + "/services/mobile\nAPPNAME=" + sess.getApplicationName() + "\nUSER=" + sess.getUserName() + "\n}");
                    
                    Bean bean = new Bean();
                    bean.put("QRCODE", byCode);
                    
                    return bean;
                }
                catch (Exception e)
                {
                    // The error is reported and the method falls through to return null.
                    error(e);
                }
            }
        }

        return null;
	}

}
