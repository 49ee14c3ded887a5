/*
 * Wraps a tunnel so that closing goes through TunnelProvider: open records the application name as
 * the key, and close asks the provider to drop that entry and close the wrapped tunnel.
 */
package com.obnodor.visionx.server.security.tunnel;

/**
 * Handle that delegates to a tunnel and closes it through the provider.
 * 
 */
final class TunnelHandle implements ITunnel
{
	/**
	 * The delegate.
	 */
	ITunnel delegate;
	
	/**
	 * The key for the tunnelHandle.
	 */
	private String tunnelKey;
	
	/**
	 * Constructor.
	 * 
	 * @param pDelegate the delegate
	 */
	TunnelHandle(ITunnel pDelegate)
	{
		delegate = pDelegate;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close()
	{
		TunnelProvider.getInstance().closeTunnel(tunnelKey);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open(String pApplicationName) throws Exception
	{
		// The key is recorded before delegating, so it is set even if the delegate's open fails.
		tunnelKey = pApplicationName;
		delegate.open(pApplicationName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen()
	{
		return delegate.isOpen();
	}
	
}
