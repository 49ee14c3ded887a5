package jvx.rad.remote.event;

/**
 * The <code>ICallBackListener</code> gets the outcome of an asynchronous call.
 */
public interface ICallBackListener
{
	/**
	 * Called when an asynchronous call has returned.
	 * 
	 * @param pEvent the event with the result or error of the call
	 */
	public void callBack(CallBackEvent pEvent);
	
}	// ICallBackListener
