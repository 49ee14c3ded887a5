/*
 * Exercises the session's OpenShift profile storage inside an installed and licensed zone. Two
 * profiles with matching generated key pairs are inserted, and a third whose private key comes
 * from the other pair is refused. The raw XML file is checked for the clear-text password, and the
 * storage is closed and reopened before it is read back. The static helpers build key pairs and
 * profile beans in the shape OpenShift uses, so other tests can build profiles the same way.
 */
package com.obnodor.visionx.persist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.obnodor.rad.persist.AbstractStorage;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.server.object.OpenShift;

import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests the OpenShift profiles (configure OpenShift cloud profiles): the session's
 * <code>openShiftProfiles</code> storage stores profiles with their key pairs, as
 * {@link OpenShift#createProfile(String, String, Object)} inserts them, in
 * <code>resources/deployment/openshift/openshift.xml</code> of the VisionX zone, and refuses a private
 * key that doesn't match its public key.
 */
public class OpenShiftProfileStorageTest
{
	/**
	 * Gives back the configuration directory.
	 */
	@AfterEach
	public void tearDown()
	{
		// Runs after the test even when it fails, so the zone installed by installZone does not
		// stay in place for later tests.
		GatePassed.restore();
	}
	
	/**
	 * Stores two profiles, reads them back, and has a profile with another pair's private key refused.
	 * 
	 * @throws Throwable if the storage fails
	 */
	@Test
	public void testStoreProfiles() throws Throwable
	{
		Path zone = GatePassed.installZone();
		
		// The licence is granted before the session is asked for the storage, because the storage
		// belongs to the licensed OpenShift feature.
		GatePassed.license(ProductFeature.OpenShift);
		
		// The cast gives access to insert, close, open and fetchBean on the same storage instance
		// for the whole test.
		AbstractStorage profiles = (AbstractStorage)GatePassed.session().getOpenShiftProfiles();
		
		byte[][] first = createKeys("anna");
		byte[][] second = createKeys("bob");
		
		// Index 0 of each pair is the public key and index 1 is the private key. Both profiles
		// therefore carry halves of one pair.
		profiles.insert(createProfile("shop-anna", "anna", "secret1", first[0], first[1]));
		profiles.insert(createProfile("crm-bob", "bob", "secret2", second[0], second[1]));
		
		// The public key of the first pair is combined with the private key of the second, which
		// is the mismatch the storage must refuse.
		Exception ex = assertThrows(Exception.class, () -> profiles.insert(createProfile("wrong", "tom", "secret3", first[0], second[1])));
		
		// The refusal can arrive wrapped, so the loop walks down to the innermost cause, which
		// carries the storage's own message.
		Throwable cause = ex;
		while (cause.getCause() != null)
		{
			cause = cause.getCause();
		}
		assertEquals("The private key doesn't match with selected key!", cause.getMessage());
		
		// The file path is resolved against the zone returned by installZone, so it points at the
		// temporary installation and not at a shared directory.
		Path file = zone.resolve("apps/visionx/resources/deployment/openshift/openshift.xml");
		String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		
		// Only the first password is searched for, and its absence shows that the password is not
		// written in plain text.
		assertFalse(content.contains("secret1"), "password in plain text");
		
		// Closing and reopening means the fetch below runs on a freshly opened storage, not
		// straight after the inserts.
		profiles.close();
		profiles.open();
		
		// A null condition and null sort with start 0 and -1 fetch every row. The profiles are
		// expected to come back in insertion order.
		List<IBean> stored = profiles.fetchBean(null, null, 0, -1);
		
		// Exactly two rows means the refused profile left nothing behind.
		assertEquals(2, stored.size());
		assertEquals("shop-anna", stored.get(0).get("NAME"));
		// The password is read back in clear, although the file does not contain it in clear.
		assertEquals("secret1", stored.get(0).get("PASSWORD"));
		assertArrayEquals(first[1], (byte[])stored.get(0).get("PRIVATEKEY"));
		assertEquals("crm-bob", stored.get(1).get("NAME"));
		assertEquals("bob", stored.get(1).get("USERNAME"));
		assertArrayEquals(second[0], (byte[])stored.get(1).get("PUBLICKEY"));
		assertArrayEquals(second[1], (byte[])stored.get(1).get("PRIVATEKEY"));
	}
	
	/**
	 * Creates an SSH key pair as OpenShift creates a profile's keys.
	 * 
	 * @param pUserName the user name for the key's comment
	 * @return the public key, as a profile holds it, and the private key
	 * @throws Exception if creating fails
	 */
	public static byte[][] createKeys(String pUserName) throws Exception
	{
		// Generates a 1024-bit RSA pair with JSch, the library OpenShift's keys are also written
		// with here.
		KeyPair keys = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 1024);
		
		ByteArrayOutputStream outPublic = new ByteArrayOutputStream();
		ByteArrayOutputStream outPrivate = new ByteArrayOutputStream();
		
		// The comment string appended to the public key embeds the user name, in the same form as
		// an OpenShift access key.
		keys.writePublicKey(outPublic, "OpenShift access key (" + pUserName + ")");
		keys.writePrivateKey(outPrivate);
		// The pair is disposed only after both streams have been written, since both outputs are
		// taken from it.
		keys.dispose();
		
		// Only the public key goes through OpenShift.formatPublicKey, with getBytes using the
		// platform charset. The private key keeps its raw written bytes.
		return new byte[][] {OpenShift.formatPublicKey(outPublic.toString()).getBytes(), outPrivate.toByteArray()};
	}
	
	/**
	 * Creates a profile as OpenShift saves it.
	 * 
	 * @param pName the profile name
	 * @param pUserName the OpenShift user
	 * @param pPassword the password
	 * @param pPublicKey the public key
	 * @param pPrivateKey the private key
	 * @return the profile
	 */
	public static IBean createProfile(String pName, String pUserName, String pPassword, byte[] pPublicKey, byte[] pPrivateKey)
	{
		Bean bean = new Bean();
		
		bean.put("NAME", pName);
		bean.put("USERNAME", pUserName);
		bean.put("PASSWORD", pPassword);
		bean.put("DOMAIN", "dom" + pUserName);
		// APPLICATION is the name up to its first hyphen, or the whole name without one. For
		// example, "wrong" stays "wrong", and a name "a-b" gives "a".
		bean.put("APPLICATION", pName.substring(0, pName.indexOf('-') < 0 ? pName.length() : pName.indexOf('-')));
		bean.put("KEYNAME", pName + "-key");
		bean.put("PUBLICKEY", pPublicKey);
		bean.put("PRIVATEKEY", pPrivateKey);
		
		return bean;
	}
}
