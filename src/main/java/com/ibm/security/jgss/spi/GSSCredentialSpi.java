package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
	A mechanism specific credential element, implemented by a mechanism provider.
 */
public interface GSSCredentialSpi {
	/** The mechanism this credential element belongs to */
	Oid getMechanism();

	/** The name of the principal the credential element asserts */
	GSSNameSpi getName() throws GSSException;

	/** Remaining lifetime in seconds for initiating contexts */
	int getInitLifetime() throws GSSException;

	/** Remaining lifetime in seconds for accepting contexts */
	int getAcceptLifetime() throws GSSException;

	/** Whether the element may initiate contexts */
	boolean isInitiatorCredential() throws GSSException;

	/** Whether the element may accept contexts */
	boolean isAcceptorCredential() throws GSSException;

	/** Releases the element's secrets */
	void dispose() throws GSSException;
}
