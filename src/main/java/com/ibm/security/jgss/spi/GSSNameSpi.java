package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
	A mechanism specific name element, implemented by a mechanism provider.
 */
public interface GSSNameSpi {
	/** The mechanism this name element belongs to */
	Oid getMechanism();

	/** The printable form of the name */
	String toString();

	/** The name type of the printable form */
	Oid getStringNameType();

	/** Whether this is the anonymous name */
	boolean isAnonymousName();

	/** The name's own bytes; GSSNameImpl writes the exported name header */
	byte[] export() throws GSSException;
}
