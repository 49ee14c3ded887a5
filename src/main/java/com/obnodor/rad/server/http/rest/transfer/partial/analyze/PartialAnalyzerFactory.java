/*
 * Builds the analyzers for partial transfers, each by passing a class, the resource and the
 * request to the inherited createInstance and casting the result. Login, menu and work-screen
 * analyzers are picked per call from the client properties of the current MobileContext; all the
 * others have one implementation. The casts mean whatever createInstance returns for a legacy
 * class must also be of the partial return type, or the call fails with a ClassCastException.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileContext;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.DefaultAnalyzerFactory;

/**
 * The <code>PartialAnalyzerFactory</code> creates the analyzer implementations, depending on the client properties.
 */
public class PartialAnalyzerFactory extends DefaultAnalyzerFactory implements IPartialAnalyzerFactory 
{
    
    /**
     * {@inheritDoc}
     */
    @Override
	public StartupAnalyzer createStartupAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
    {
    	return (StartupAnalyzer)createInstance(StartupAnalyzer.class, pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public LoginAnalyzer createLoginAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
	{
		// The property is read on every call rather than stored, so the choice follows the client
		// of the request being served. The test is negated: the partial LoginAnalyzer is the
		// default, and the legacy one is used only when "legacyView" is enabled.
		if (!MobileContext.getCurrentInstance().getClientProperties().isPropertyEnabled("legacyView"))
		{
	    	return (LoginAnalyzer)createInstance(LoginAnalyzer.class, pRouter, pRequest);
		}
		else
		{
			return (LoginAnalyzer)createInstance(com.obnodor.rad.server.http.rest.analyze.legacy.LoginAnalyzer.class, pRouter, pRequest);
		}
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public MenuAnalyzer createMenuAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
	{
		// Same rule as for login, so a client with "legacyView" enabled gets legacy classes for
		// both login and menu.
		if (!MobileContext.getCurrentInstance().getClientProperties().isPropertyEnabled("legacyView"))
		{
	    	return (MenuAnalyzer)createInstance(MenuAnalyzer.class, pRouter, pRequest);
		}
		else
		{
			return (MenuAnalyzer)createInstance(com.obnodor.rad.server.http.rest.analyze.legacy.MenuAnalyzer.class, pRouter, pRequest);
		}
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public WorkScreenAnalyzer createWorkScreenAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
	{
    	// Unlike login and menu, this test is positive. The generic WorkScreenAnalyzer is used
    	// only when "genericScreenView" is enabled, and the legacy one otherwise.
    	if (MobileContext.getCurrentInstance().getClientProperties().isPropertyEnabled("genericScreenView"))
    	{
    		return (WorkScreenAnalyzer)createInstance(WorkScreenAnalyzer.class, pRouter, pRequest);
    	}
    	else
    	{
    		return (WorkScreenAnalyzer)createInstance(com.obnodor.rad.server.http.rest.analyze.legacy.WorkScreenAnalyzer.class, pRouter, pRequest);
    	}
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public ErrorAnalyzer createErrorAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
	{
    	return (ErrorAnalyzer)createInstance(ErrorAnalyzer.class, pRouter, pRequest);
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public MessageAnalyzer createMessageAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
    {
        // No branch is needed here, because MessageAnalyzer reads "messageSupport" itself in its
        // constructor and then picks full dialogs or simple messages.
        return (MessageAnalyzer)createInstance(MessageAnalyzer.class, pRouter, pRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LanguageAnalyzer createLanguageAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
    {
        return (LanguageAnalyzer)createInstance(LanguageAnalyzer.class, pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationSettingsAnalyzer createApplicationSettingsAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
    {
    	return (ApplicationSettingsAnalyzer)createInstance(ApplicationSettingsAnalyzer.class, pRouter, pRequest);
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
	public ContentAnalyzer createContentAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
    {
    	return (ContentAnalyzer)createInstance(ContentAnalyzer.class, pRouter, pRequest);
    }
}
