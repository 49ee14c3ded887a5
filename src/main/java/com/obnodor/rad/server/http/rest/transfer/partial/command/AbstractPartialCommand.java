package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;

/**
 * The <code>AbstractPartialCommand</code> is the abstract command for 
 * the partial commands.
 */
public abstract class AbstractPartialCommand extends AbstractCommand
{
	/**
	 * Creates a new instance of <code>AbstractPartialCommand</code>.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}.
	 * @param pRequest the current {@link ApplicationRequest}.
	 */
    public AbstractPartialCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    @Override
    public IPartialAnalyzerFactory getAnalyzerFactory()
    {
    	// The factory is cast here; any factory that does not implement IPartialAnalyzerFactory
    	// throws ClassCastException when this is called.
    	return (IPartialAnalyzerFactory)super.getAnalyzerFactory();
    }
}
