/*
 * Puts a provider first in a GSSManagerImpl and prints each mechanism with its name types. It then
 * turns a principal name (the first argument, or a default) into a mechanism name, exports it and
 * imports the bytes back.
 */
package example;

import com.ibm.security.jgss.GSSManagerImpl;

import jdkkrb5.JdkKrb5Provider;

import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
	The library's example: a Kerberos principal name through the stand-in provider.
 */
public class NameExample {
	public static void main(String[] args) throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		manager.addProviderAtFront(new JdkKrb5Provider(), null);
		for (Oid mech : manager.getMechs()) {
			System.out.println("mechanism " + mech);
			for (Oid type : manager.getNamesForMech(mech))
				System.out.println("  name type " + type);
		}
		Oid krb5 = new Oid("1.2.840.113554.1.2.2");
		Oid principal = new Oid("1.2.840.113554.1.2.2.1");
		GSSName name = manager.createName(args.length > 0 ? args[0] : "alice@EXAMPLE.COM", principal);
		// Export needs a mechanism name, so the name is first canonicalized for the oid held in
		// krb5.
		GSSName mn = name.canonicalize(krb5);
		byte[] exported = mn.export();
		GSSName back = manager.createName(exported, GSSName.NT_EXPORT_NAME);
		System.out.println("exported " + exported.length + " bytes; imported " + back
			+ " (" + back.getStringNameType() + "), a mechanism name: " + back.isMN());
	}
}
