/*
 * Holds a principal as one '/'-joined name string plus an optional realm. Equality needs both
 * parts to match, and two null realms count as equal. The hash uses only the name, so a realm set
 * later leaves the hash unchanged.
 */
package com.ibm.security.krb5;

import java.util.Objects;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;

/**
	A Kerberos principal: its name components joined by '/' and its realm (null when not known).
 */
public class PrincipalName {
	private final String name;

	private String realm;

	public PrincipalName(String name, String realm) {
		this.name = name;
		this.realm = realm;
	}

	public String getNameString() {
		return name;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) throws KrbException {
		// Null or empty realms are refused with KRB_ERR_GENERIC, so this method cannot clear a
		// realm.
		if (realm == null || realm.isEmpty()) {
			throw new KrbException(KrbErrorCode.KRB_ERR_GENERIC.getValue(), "No realm for " + name);
		}
		this.realm = realm;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PrincipalName && name.equals(((PrincipalName) o).name)
				&& Objects.equals(realm, ((PrincipalName) o).realm);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return realm == null ? name : name + "@" + realm;
	}
}
