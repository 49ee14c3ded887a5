package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.IAnalyzerFactory;

/**
 * The <code>IPartialAnalyzerFactory</code> creates the analyzer instances for partial transfer.
 * 
 *
 */
public interface IPartialAnalyzerFactory extends IAnalyzerFactory
{

	/**
	 * Create a Startup analyzer instance.
	 * 
	 * @param pResource application resource context
	 * @param pRequest rest request to analyze request path and method
	 * @return rest command to respond rest request
	 */
	public StartupAnalyzer createStartupAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest);

	/**
	 * Create a Login analyzer instance.
	 * 
	 * @param pResource application resource context
	 * @param pRequest rest request to analyze request path and method
	 * @return rest command to respond rest request
	 */
	public LoginAnalyzer createLoginAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest);
	
	/**
	 * Create a Menu analyzer instance.
	 * 
	 * @param pResource application resource context
	 * @param pRequest rest request to analyze request path and method
	 * @return rest command to respond rest request
	 */
	public MenuAnalyzer createMenuAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest);
	
	/**
	 * Create a WorkScreen analyzer instance.
	 * 
	 * @param pResource application resource context
	 * @param pRequest rest request to analyze request path and method
	 * @return rest command to respond rest request
	 */
	public WorkScreenAnalyzer createWorkScreenAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest);

	/**
	 * Create an Error analyzer to handle error transfer.
	 * 
	 * @param pResource application resource context
	 * @param pRequest rest request to analyze request path and method
	 * @return rest command to respond rest request
	 */
	public ErrorAnalyzer createErrorAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest);

	/**
	 * Create an Message analyzer to handle message transfer.
	 * 
	 * @param pResource application resource context
	 * @param pRequest rest request to analyze request path and method
	 * @return rest command to respond rest request
	 */
	public MessageAnalyzer createMessageAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest);

	/**
	 * Create an Language analyzer to handle language transfer.
	 * 
	 * @param pResource application resource context
	 * @param pRequest rest request to analyze request path and method
	 * @return rest command to respond rest request
	 */
	public LanguageAnalyzer createLanguageAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest);
	
	/**
	 * Create an application settings analyzer to handle application settings transfer.
	 * 
	 * @param pResource application resource context
	 * @param pRequest rest request to analyze request path and method
	 * @return rest command to respond rest request
	 */
	public ApplicationSettingsAnalyzer createApplicationSettingsAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest);

	/**
	 * Create a content analyzer to handle content view transfer.
	 * 
	 * @param pResource application resource context
	 * @param pRequest rest request to analyze request path and method
	 * @return rest command to respond rest request
	 */
	public ContentAnalyzer createContentAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest);

}
