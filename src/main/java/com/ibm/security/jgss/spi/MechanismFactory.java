package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
	Creates the name, credential and context elements of one mechanism.
	A provider names its factory class in a property keyed by the mechanism's
	OID; the class needs a public no-argument constructor.
 */
public interface MechanismFactory {
	/** The name types the mechanism supports */
	Oid[] getNameTypes() throws GSSException;

	GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

	GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

	/** A null name means the default principal */
	GSSCredentialSpi getCredentialElement(GSSNameSpi name, int usage, int initLifetime,
			int acceptLifetime) throws GSSException;

	/** An initiator context for the peer; a null credential means the default one */
	GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
			throws GSSException;

	/** An acceptor context; a null credential means the default one */
	GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException;

	/** An acceptor context owned by the given context */
	GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext context) throws GSSException;

	/** A context from the mechanism's own interprocess token */
	GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
