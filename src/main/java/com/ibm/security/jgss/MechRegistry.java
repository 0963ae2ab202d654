package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
	The registered mechanisms, in order of preference. A provider offers a
	mechanism through a property whose key is GSS_PROVIDER_PROPERTY_PREFIX
	followed by the mechanism's OID, and whose value names a MechanismFactory
	class with a public no-argument constructor.
 */
class MechRegistry {
	// One mechanism of one provider
	private static class Entry {
		final Provider provider;
		final Oid mech;
		final MechanismFactory factory;

		Entry(Provider provider, Oid mech, MechanismFactory factory) {
			this.provider = provider;
			this.mech = mech;
			this.factory = factory;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	private Debug debug = new Debug();

	/**
	    Starts from the providers installed in the JVM, in their order
	 */
	MechRegistry() {
		for (Provider p : Security.getProviders())
			entries.addAll(offered(p, null));
	}

	Oid[] getMechs() {
		Set<Oid> mechs = new LinkedHashSet<Oid>();
		for (Entry e : entries)
			mechs.add(e.mech);
		return mechs.toArray(new Oid[0]);
	}

	Oid[] getMechsForName(Oid nameType) {
		Set<Oid> mechs = new LinkedHashSet<Oid>();
		for (Oid mech : getMechs()) {
			try {
				for (Oid type : getMechFactory(mech).getNameTypes())
					if (type.equals(nameType))
						mechs.add(mech);
			} catch (GSSException e) {
				debug.out(Debug.OPTS_CAT_PROVIDER, e.toString());
			}
		}
		return mechs.toArray(new Oid[0]);
	}

	Oid[] getNamesForMech(Oid mech) throws GSSException {
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
				"no provider offers mechanism {0}", new Object[] { mech });
		return factory.getNameTypes();
	}

	synchronized void addProviderAtFront(Provider p, Oid mech) throws GSSException {
		entries.addAll(0, replace(p, mech));
	}

	synchronized void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
		entries.addAll(replace(p, mech));
	}

	/**
	    The factory of the most preferred provider of the mechanism, or null
	 */
	synchronized MechanismFactory getMechFactory(Oid mech) {
		for (Entry e : entries)
			if (e.mech.equals(mech))
				return e.factory;
		return null;
	}

	// The provider's entries for the mechanism (all when null), removed from where they stood
	private List<Entry> replace(Provider p, Oid mech) throws GSSException {
		List<Entry> added = offered(p, mech);
		if (mech != null && added.isEmpty())
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
				"provider {0} does not offer mechanism {1}", new Object[] { p.getName(), mech });
		for (Entry a : added)
			entries.removeIf(e -> e.provider == p && e.mech.equals(a.mech));
		return added;
	}

	// The mechanisms a provider offers, passing over keys that are no OID and classes that are no factory
	private List<Entry> offered(Provider p, Oid only) {
		List<Entry> found = new ArrayList<Entry>();
		String prefix = GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX;
		for (String key : p.stringPropertyNames()) {
			if (!key.startsWith(prefix))
				continue;
			try {
				Oid mech = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
				if (only != null && !only.equals(mech))
					continue;
				ClassLoader loader = p.getClass().getClassLoader();
				Class<?> c = Class.forName(p.getProperty(key), true,
					loader != null ? loader : ClassLoader.getSystemClassLoader());
				Object factory = c.getConstructor().newInstance();
				if (factory instanceof MechanismFactory)
					found.add(new Entry(p, mech, (MechanismFactory) factory));
			} catch (Exception | LinkageError e) {
				debug.out(Debug.OPTS_CAT_PROVIDER, key + " " + e);
			}
		}
		return found;
	}
}
