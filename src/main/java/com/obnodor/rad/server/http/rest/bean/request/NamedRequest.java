/*
 * Carries a request kind as a dotted name string and lets handlers match it whole, by the prefix
 * before the first dot, or by the part after it.
 */
package com.obnodor.rad.server.http.rest.bean.request;

/**
 * Bean that has a name that determines its type.
 */
public class NamedRequest extends ApplicationRequest
{
    public void setName(String pName)
    {
        put("name", pName);
    }

    public String getName()
    {
        return getString("name");
    }

    /**
     * Splits at the first dot only: "feedback.error" gives "error", "a.b.c" gives "b.c", and a
     * dotless name comes back unchanged.
     */
    public String getSimpleName()
    {
        String sName = getName();
        if (sName != null)
        {
            int iPos = sName.indexOf('.');
            if (iPos >= 0)
            {
                return sName.substring(iPos + 1);
            }
            return sName;
        }

        return null;
    }

    public boolean isRequest(String pName)
    {
        return pName.equals(getName());
    }

    public boolean isPrefixed(String pPrefix)
    {
        String sName = getName();
        if (sName != null)
        {
            return sName.startsWith(pPrefix + ".");
        }
        return false;
    }

}
