/*
 * Gathers what a client sends at startup: application name, operating system and app versions,
 * device identity, credentials or an authentication key, thumbnail size, layout and device modes,
 * base URL and request URI, on top of the inherited screen and locale data. Extra settings travel
 * as keys prefixed with "option_" and are read through getOptions, which parses them once into a
 * cached StartupOptions object until setOption clears it.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

/**
 * Bean containing startup information for a communication orchestration.
 */
public class StartupRequest extends DeviceStatusRequest
{

    public void setApplicationName(String pApplicationName)
    {
        put("applicationName", pApplicationName);
    }

    public String getApplicationName()
    {
        return getString("applicationName");
    }

    public void setOSName(String pName)
    {
        put("osName", pName);
    }
    
    public String getOSName()
    {
        return getString("osName");
    }

    public void setOSVersion(String pVersion)
    {
        put("osVersion", pVersion);
    }
    
    public String getOSVersion()
    {
        return getString("osVersion");
    }

    public void setAppVersion(String pAppVersion)
    {
        put("appVersion", pAppVersion);
    }
    
    public String getAppVersion()
    {
        return getString("appVersion");
    }
    
    public void setAppMode(String pAppMode)
    {
        put("appMode", pAppMode);
    }
    
    public String getAppMode()
    {
        return getString("appMode");
    }

    public void setTechnology(String pTechnology)
    {
        put("technology", pTechnology);
    }
    
    public String getTechnology()
    {
        return getString("technology");
    }

    public void setDeviceId(String pDeviceId)
    {
        put("deviceId", pDeviceId);
    }
    
    public String getDeviceId()
    {
        return getString("deviceId");
    }

    public void setDeviceType(String pDeviceType)
    {
        put("deviceType", pDeviceType);
    }
    
    public String getDeviceType()
    {
        return getString("deviceType");
    }

    public void setDeviceTypeModel(String pDeviceTypeModel)
    {
        put("deviceTypeModel", pDeviceTypeModel);
    }
    
    public String getDeviceTypeModel()
    {
        return getString("deviceTypeModel");
    }

    public void setUserName(String pUserName)
    {
        put("userName", pUserName);
    }    

    public String getUserName()
    {
        return getString("userName");
    }

    public void setPassword(String pPassword)
    {
        put("password", pPassword);
    }    
    
    public String getPassword()
    {
        return getString("password");
    }
    
    public void setAuthenticationKey(String pAuthKey)
    {
        put("authKey", pAuthKey);
    }
    
    public String getAuthenticationKey()
    {
        return getString("authKey");
    }

    public void setThumbnailWidth(int pWidth)
    {
        put("thumbnailWidth", pWidth);
    }

    public int getThumbnailWidth()
    {
        return getInteger("thumbnailWidth");
    }

    public void setThumbnailHeight(int pHeight)
    {
        put("thumbnailHeight", pHeight);
    }

    public int getThumbnailHeight()
    {
        return getInteger("thumbnailHeight");
    }

    public void setLayoutMode(String pMode)
    {
        put("layoutMode", pMode);
    }

    public String getLayoutMode()
    {
        return getString("layoutMode");
    }

    /**
     * Uses the same "readAheadLimit" key as OpenScreenRequest, but here the value is sent at
     * startup.
     */
    public void setReadAheadLimit(int pLimit)
    {
        put("readAheadLimit", pLimit);
    }

    public int getReadAheadLimit()
    {
        return getInteger("readAheadLimit");
    }

    public void setBaseUrl(String pURL)
    {
        put("baseUrl", pURL);
    }

    public String getBaseUrl()
    {
        return getString("baseUrl");
    }

    public void setDeviceMode(String pMode)
    {
        put("deviceMode", pMode);
    }
    
    public String getDeviceMode()
    {
        return getString("deviceMode");
    }

    public void setRequestUri(String pUri)
    {
        put("requestUri", pUri);
    }
    
    public String getRequestUri()
    {
        return getString("requestUri");
    }

    public void setServerVersion(String pVersion)
    {
        put("serverVersion", pVersion);
    }
    
    public String getServerVersion()
    {
        return getString("serverVersion");
    }

    /**
     * Looks up "option_" plus the name, so getOption("bigdecimal_as_string") reads the entry
     * "option_bigdecimal_as_string".
     */
    public Object getOption(String pName)
    {
        return get("option_" + pName);
    }

    /**
     * Dropping the cached options first makes the next getOptions call rebuild them from the new
     * value; the result is whatever the inherited put returns.
     */
    public Object setOption(String pName, Object pValue)
    {
        options = null;
        return put("option_" + pName, pValue);
    }

    /**
     * Parsed view of the option keys, built lazily by getOptions; it is a plain field and not a
     * bean entry.
     */
    private StartupOptions options;

    /**
     * Builds the options on the first call and returns the same object afterwards until setOption
     * resets it.
     */
    public StartupOptions getOptions()
    {
        if (options == null)
        {
            options = new StartupOptions();

            // The option must hold a Boolean or be absent; absent and false both give false, while
            // a string such as "true" fails the cast.
            Boolean bool = (Boolean) getOption(IStartupOptions.BIGDECIMAL_AS_STRING);
            options.bigDecimalAsString = (bool != null && bool);
        }
        return options;
    }


    /**
     * Typed holder for the startup options; bigDecimalAsString tells whether BigDecimal values are
     * to be converted to strings, per IStartupOptions.
     */
    public static class StartupOptions
    {
        public boolean bigDecimalAsString;
    }
}
