/*
 * Wraps a bean whose KEY column holds the key bytes as an OpenShift SSH public key, decoding them
 * as a string, formatting them through OpenShift.formatPublicKey and reporting the key type as
 * RSA.
 */
package com.obnodor.visionx.server.object;

import com.openshift.client.ISSHPublicKey;
import com.openshift.client.SSHKeyType;

import jvx.rad.type.bean.IBean;

class OpenShiftPublicKey implements ISSHPublicKey
{
	final IBean bean;
	final OpenShift openShift;
	
	OpenShiftPublicKey(OpenShift aOpenShift, IBean aBean)
	{
		openShift = aOpenShift;
		bean = aBean;
	}
	
	public String getPublicKey()
	{
		return OpenShift.formatPublicKey(new String((byte[])bean.get("KEY")));
	}

	public SSHKeyType getKeyType()
	{
		return SSHKeyType.SSH_RSA;
	}
	
}
