/*
 * Holds one GSSCredentialSpi per mechanism, each made by the manager in add, which the
 * name-and-lifetime constructors call once per mechanism. Queries that take a mechanism go to that
 * element and throw BAD_MECH when it is missing. Whole-credential queries combine every element.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
	A GSSCredential made of one credential element per mechanism,
	each created by the mechanism's provider.
 */
public class GSSCredentialImpl implements GSSCredential {
	private GSSManagerImpl manager;
	// Credential elements keyed by mechanism oid, in the order they were added
	private Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<Oid, GSSCredentialSpi>();

	GSSCredentialImpl(GSSManagerImpl aMgr, int usage) throws GSSException {
		this(aMgr, null, DEFAULT_LIFETIME, defaultMechs(aMgr), usage);
	}

	// GSSManager's order: lifetime before mechanism, usage last
	GSSCredentialImpl(GSSManagerImpl aMgr, GSSName aName, int lifetime, Oid mech, int usage)
			throws GSSException {
		// A null mech becomes a null array, which the next constructor turns into the default
		// mechanisms.
		this(aMgr, aName, lifetime, mech == null ? null : new Oid[] { mech }, usage);
	}

	GSSCredentialImpl(GSSManagerImpl aMgr, GSSName aName, int lifetime, Oid[] mechs, int usage)
			throws GSSException {
		manager = aMgr;
		if (mechs == null)
			mechs = defaultMechs(aMgr);
		// Each mechanism gets the same lifetime for initiating and accepting; a mechanism listed
		// twice fails with DUPLICATE_ELEMENT.
		for (int i = 0; i < mechs.length; i++)
			add(aName, lifetime, lifetime, mechs[i], usage);
	}

	/**
	 * Wraps a single element made elsewhere, keyed by its own mechanism.
	 */
	GSSCredentialImpl(GSSManagerImpl aMgr, GSSCredentialSpi element) {
		manager = aMgr;
		elements.put(element.getMechanism(), element);
	}

	// All registered mechanisms when asked for, else the default one
	private static Oid[] defaultMechs(GSSManagerImpl aMgr) throws GSSException {
		if (GSSManagerImpl.useAllCreds())
			return aMgr.getMechs();
		if (GSSManagerImpl.getMechTypeKrb5() == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, "no default mechanism");
		return new Oid[] { GSSManagerImpl.getMechTypeKrb5() };
	}

	/**
	    The element of the mechanism, or null when there is none
	 */
	GSSCredentialSpi getElement(Oid mech) {
		return elements.get(mech);
	}

	/**
	 * Unlike getElement, a missing element throws BAD_MECH here; the public per-mechanism queries
	 * use this method.
	 */
	private GSSCredentialSpi element(Oid mech) throws GSSException {
		GSSCredentialSpi element = elements.get(mech);
		if (element == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
				"the credential has no element for mechanism {0}", new Object[] { mech });
		return element;
	}

	public void dispose() throws GSSException {
		// After dispose the credential has no elements: getName throws NO_CRED and getMechs is
		// empty.
		for (GSSCredentialSpi element : elements.values())
			element.dispose();
		elements.clear();
	}

	public GSSName getName() throws GSSException {
		if (elements.isEmpty())
			I18NException.throwGSSException(GSSException.NO_CRED, 0, "the credential has no elements");
		// The first element added names the whole credential.
		return manager.createName(elements.values().iterator().next().getName());
	}

	public GSSName getName(Oid mech) throws GSSException {
		return manager.createName(element(mech).getName());
	}

	public int getRemainingLifetime() throws GSSException {
		// Takes the minimum of each element's lifetimes for the usages it has, and stays
		// INDEFINITE_LIFETIME with no elements. Example: an initiate-only element with 300 and an
		// element with init 600 and accept 120 give 120.
		int lifetime = INDEFINITE_LIFETIME;
		for (Oid mech : elements.keySet()) {
			int usage = getUsage(mech);
			if (usage != ACCEPT_ONLY)
				lifetime = Math.min(lifetime, getRemainingInitLifetime(mech));
			if (usage != INITIATE_ONLY)
				lifetime = Math.min(lifetime, getRemainingAcceptLifetime(mech));
		}
		return lifetime;
	}

	public int getRemainingInitLifetime(Oid mech) throws GSSException {
		return element(mech).getInitLifetime();
	}

	public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
		return element(mech).getAcceptLifetime();
	}

	public int getUsage() throws GSSException {
		// One INITIATE_ONLY element and one ACCEPT_ONLY element give INITIATE_AND_ACCEPT. With no
		// elements both flags stay false and ACCEPT_ONLY is returned.
		boolean initiate = false, accept = false;
		for (Oid mech : elements.keySet()) {
			int usage = getUsage(mech);
			initiate |= usage != ACCEPT_ONLY;
			accept |= usage != INITIATE_ONLY;
		}
		return initiate && accept ? INITIATE_AND_ACCEPT : initiate ? INITIATE_ONLY : ACCEPT_ONLY;
	}

	public int getUsage(Oid mech) throws GSSException {
		GSSCredentialSpi element = element(mech);
		if (element.isInitiatorCredential() && element.isAcceptorCredential())
			return INITIATE_AND_ACCEPT;
		// An element that is neither initiator nor acceptor is also reported as ACCEPT_ONLY.
		return element.isInitiatorCredential() ? INITIATE_ONLY : ACCEPT_ONLY;
	}

	public Oid[] getMechs() throws GSSException {
		return elements.keySet().toArray(new Oid[0]);
	}

	public void add(GSSName aName, int initLifetime, int acceptLifetime, Oid mech, int usage)
			throws GSSException {
		// Checked first, so a duplicate leaves the existing element untouched and creates nothing.
		if (elements.containsKey(mech))
			I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0,
				"the credential already has an element for mechanism {0}", new Object[] { mech });
		GSSNameSpi nameElement = null;
		// A null name passes a null name element on; otherwise the name is canonicalized for this
		// mechanism and that element is taken.
		if (aName != null)
			nameElement = ((GSSNameImpl) aName.canonicalize(mech)).getMechName(mech);
		elements.put(mech, manager.createMechCredential(nameElement, usage, initLifetime,
			acceptLifetime, mech));
	}

	public boolean equals(Object another) {
		if (this == another)
			return true;
		if (!(another instanceof GSSCredentialImpl))
			return false;
		GSSCredentialImpl other = (GSSCredentialImpl) another;
		// Equal when both hold the same mechanisms and each pair of elements prints the same name;
		// a GSSException while reading names counts as unequal.
		if (!elements.keySet().equals(other.elements.keySet()))
			return false;
		try {
			for (Oid mech : elements.keySet())
				if (!getName(mech).toString().equals(other.getName(mech).toString()))
					return false;
		} catch (GSSException e) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		// Hashes only the mechanism set, which equal credentials always share.
		return elements.keySet().hashCode();
	}
}
