/*
 * Asks the remote barcodeGenerator object to render text as barcode bytes, then writes them into
 * the given field.
 */
package com.obnodor.apps.util;

import jvx.rad.remote.AbstractConnection;

public final class BarcodeUtil
{
	protected BarcodeUtil()
	{
	}

	public static void setUPCA(
			final AbstractConnection pConnection, final Var pField, final String pText) throws Throwable
	{
		// A result that is not a byte[] throws ClassCastException before the field is set.
		byte[] byContent = 
				(byte[])pConnection.call("barcodeGenerator", "createUPCA", new Object[]{pText});
		DataBookUtil.set(pField, byContent);
	}
	
	public static void setCode128(
			final AbstractConnection pConnection, final Var pField, final String pText) throws Throwable
	{
		// Same path as setUPCA; only the remote method name differs.
		byte[] byContent = 
				(byte[])pConnection.call("barcodeGenerator", "createCode128", new Object[]{pText});
		DataBookUtil.set(pField, byContent);
	}
}
