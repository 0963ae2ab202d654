package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
	A base implementation of the GSSManager abstract class.
	It delegates to a registry of GSS-API mechanism providers, and
	queries the mechanism factories to handle particular requests
*/

public class GSSManagerImpl extends GSSManager {

	// The list of static mechanism oids
	public static Oid MECH_TYPE_KRB5;
	public static Oid MECH_TYPE_KRB5_RFC1510;
	public static Oid MECH_TYPE_SPKM1;
	public static Oid MECH_TYPE_SPKM2;
	public static Oid MECH_TYPE_SPNEGO;

	public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";
	public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
	    GSS_PROVIDER_PROPERTY_PREFIX.length();

	// Set of registered mechanisms
	private MechRegistry mechRegistry = null;

	// Encoded string constants

	private static String[] messages = {
	    	fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt("")))),
		fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt("")))),
		fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt("")))),
		fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt("")))),
		fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt("")))),
		fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt("")))),
		fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt("")))),
		fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt("")))),
		fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt(""))))
	    };

	static {
		try {
			MECH_TYPE_KRB5 = new Oid(messages[6]);
			MECH_TYPE_KRB5_RFC1510 = new Oid(messages[5]);
			MECH_TYPE_SPKM1 = new Oid(messages[4]);
			MECH_TYPE_SPKM2 = new Oid(messages[8]);
			MECH_TYPE_SPNEGO = new Oid(messages[7]);
		} catch (Exception e) {
			(new Debug()).out(Debug.OPTS_CAT_CREDENTIAL, fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt(""))))+e);
		}
	}

	/**
	    Default constructor; creates the mechanism registry
	 */
	public GSSManagerImpl() throws GSSException {
		mechRegistry = new MechRegistry();
	}

	// ----------- implementation of GSSManager abstract methods

	/**
	    Get an array of Oids for mechanisms currently supported by the
	    GSS framework
	 */
	public Oid[] getMechs() {
		return mechRegistry.getMechs();
	}
	/**
	    Get an array of Oids for mechanisms that support the specified name
	    type
	 */
	public Oid[] getMechsForName(Oid nameType) {
		return mechRegistry.getMechsForName(nameType);
	}
	/**
	    Get an array of Oids for the name types supported by the specified
	    mechanism
	 */
	public Oid[] getNamesForMech(Oid mech) throws GSSException {
		return mechRegistry.getNamesForMech(mech);
	}
	/**
	    Create a name element to represent the specified principal and name type
	 */
	public GSSName createName(String nameStr, Oid nameType)
	    throws GSSException {
	    	return new GSSNameImpl(this, nameStr, nameType);
	}
	/**
	    Create a name element from the specified byte [], within a
	    specified name type
	 */
	public GSSName createName(byte[] name, Oid nameType)
	    throws GSSException {
	    	return new GSSNameImpl(this, name, nameType);
	}
	/**
	    Create a name element to represent the specified principal and name type
	 */
	public GSSName createName(String nameStr, Oid nameType, Oid mech)
	    throws GSSException {
	    	return new GSSNameImpl(this, nameStr, nameType, mech);
	}
	/**
	    Create a name element from the specified byte [], within a
	    specified name type
	 */
	public GSSName createName(byte[] name, Oid nameType, Oid mech)
	    throws GSSException {
	    	return new GSSNameImpl(this, name, nameType, mech);
	}
	/**
	    Create a credential with the default principal for the
	    specified usage
	 */
	public GSSCredential createCredential(int usage)
	    throws GSSException {
	    	return new GSSCredentialImpl(this, usage);
	}
	/**
	    Create a credential element for the specified name for a single
	    mechanism for the specified usage for a specified amount of time.
	 */
	public GSSCredential createCredential(GSSName aName, int usage, Oid mech,
	    int lifetime) throws GSSException {
	    	return new GSSCredentialImpl(this, aName, usage, mech, lifetime);
	}
	/**
	    Create a credential element for the specified name for multiple
	    mechanisms, for the specified usage for a specified amount of time
	 */
	public GSSCredential createCredential(GSSName aName, int usage,
	    Oid[] mechs, int lifetime) throws GSSException {
	    	return new GSSCredentialImpl(this, aName, usage, mechs, lifetime);
	}
	/**
	    Create a context on the initiator side.
	 */
	public GSSContext createContext(GSSName peer, Oid mech,
	    GSSCredential myCred, int lifetime)
	    throws GSSException {
	    	return new GSSContextImpl(this, peer, mech, myCred, lifetime);
	}
	/**
	    Create a context that can be used on the acceptor side
	 */
	public GSSContext createContext(GSSCredential acceptorCred)
	    throws GSSException {
	    	return new GSSContextImpl(this, acceptorCred);
	}
	/**
	    Create a context for use with a previously exported context
	 */
	public GSSContext createContext(byte[] buff) throws GSSException {
		return new GSSContextImpl(this, buff);
	}
	// ----------- implementation of GSSManager provider-specific methods

	/**
	    Add the specified provider to the front of the list of available
	    providers.
	 */
	public void addProviderAtFront(Provider p, Oid mechOid)
	    throws GSSException {
	    	mechRegistry.addProviderAtFront(p, mechOid);
	}
	/**
	    Add the specified provider to the end of the list of available
	    providers.
	 */
	public void addProviderAtEnd(Provider p, Oid mechOid)
	    throws GSSException {
	    	mechRegistry.addProviderAtEnd(p, mechOid);
	}
	/**
	    Returns whether only subject credentials are to be used,
	    as given by the property read in a privileged action.
	    Returns true when the property is not set.
	 */
	public static boolean useSubjectCredsOnly() {
		String val =
		    AccessController.doPrivileged
			(new SubjectCredsPropertyAction());
		if (val == null) return true;
			else return (new Boolean(val)).booleanValue();
	}
	/* ----------- Package level and private methods ----------- */

	/**
	    Return the Oid for the default mechanism, currently
	    MECH_TYPE_KRB5.
	 */
	static final Oid getMechTypeKrb5() { return MECH_TYPE_KRB5; }

	/**
	    Return the mechanism factory for the specified mechanism
	 */
	MechanismFactory getMechFactory(Oid mech) {
		return mechRegistry.getMechFactory(mech);
	}
	/**
	    Return an mechanism specific name element for the specified string name,
	    drawing on the services of the mechanism provider
	 */
	GSSNameSpi createNameElement(String name, Oid nametype,
	    Oid mech) throws GSSException {
	    	MechanismFactory verifyFactory = getMechFactory(mech);

	    	if (verifyFactory == null) {
		    I18NException.throwGSSException(GSSException.BAD_MECH,
					0, messages[1],
					new String [] { mech.toString() });
		}
		return (verifyFactory.getNameElement(name, nametype));
	}
	/**
	    Return an mechanism specific name element for the specified
	    name bytes, drawing on the services of the mechanism provider
	 */
	GSSNameSpi createNameElementFromBytes(byte [] name,
	    Oid nametype, Oid mech) throws GSSException {
	    	MechanismFactory verifyFactory = getMechFactory(mech);

	    	if (verifyFactory == null) {
		    I18NException.throwGSSException(GSSException.BAD_MECH,
					0, messages[1],
					new String [] { mech.toString() });
		}
		return
		(verifyFactory.getNameElement(name, nametype));
	}
	/**
	    Return an mechanism specific credential element with the specified
	    name, lifetimes, and usage for the specified mechanism
	 */
	public GSSCredentialSpi createMechCredential(GSSNameSpi
	    initiator, int usage, int initLifetime,
	    int acceptLifetime, Oid mech) throws GSSException {
	    	MechanismFactory verifyFactory = getMechFactory(mech);

	    	if (verifyFactory == null) {
		    I18NException.throwGSSException(GSSException.BAD_MECH,
					0, messages[3],
					new String [] { mech.toString() });
		}
		return (verifyFactory.getCredentialElement(initiator, usage,
				initLifetime, acceptLifetime));
	}
	/**
	    Return an mechanism specific context for the specified name element,
	    using the specified credential, and requesting the specified
	    lifetime for the specified mechanism
	 */
	public GSSContextSpi createMechContext(GSSNameSpi initiator,
	    GSSCredentialSpi myCred, int lifetime, Oid mech) throws GSSException {
	    	MechanismFactory verifyFactory = getMechFactory(mech);

	    	if (verifyFactory == null) {
		    I18NException.throwGSSException(GSSException.BAD_MECH,
					0, messages[2],
					new String [] { mech.toString() });
		}
		return (verifyFactory.getMechanismContext(initiator,
				myCred, lifetime));
	}
	/**
	    Return an mechanism specific context on the acceptor side
	 */
	public GSSContextSpi createMechContext(GSSCredentialSpi
	    myCred, Oid mech) throws GSSException {
	    	MechanismFactory verifyFactory = getMechFactory(mech);

	    	if (verifyFactory == null) {
		    I18NException.throwGSSException(GSSException.BAD_MECH,
					0, messages[2],
					new String [] { mech.toString() });
		}
		return (verifyFactory.getMechanismContext(myCred));
	}
	/**
	    Return an mechanism specific context for the specified credential
	    and owning context
	 */
	public GSSContextSpi createMechContext(GSSCredentialSpi
	    myCred, Oid mech, GSSContext context) throws GSSException {
	    	MechanismFactory verifyFactory = getMechFactory(mech);

	    	if (verifyFactory == null) {
		    I18NException.throwGSSException(GSSException.BAD_MECH,
					0, messages[2],
					new String [] { mech.toString() });
		}
		return (verifyFactory.getMechanismContext(myCred, context));
	}
	/**
	    Return an mechanism specific context from an exported context token
	 */
	public GSSContextSpi createMechContext(byte[] interProcessToken,
	    Oid mech) throws GSSException {
	    	MechanismFactory verifyFactory = getMechFactory(mech);
		if (verifyFactory == null) {
		    I18NException.throwGSSException(GSSException.BAD_MECH,
					0, messages[2],
					new String [] { mech.toString() });
		}
		return (verifyFactory.getMechanismContext(interProcessToken));
	}
 	// Wraps a mechanism specific name element in a new name object
	public GSSNameImpl createName(GSSNameSpi gssNameSpi) throws GSSException {
		return new GSSNameImpl(this, gssNameSpi);
	}
	GSSCredentialImpl createCredentialImpl(GSSCredentialSpi gssCredSpi)
	    throws GSSException {
		return new GSSCredentialImpl(this, gssCredSpi);
	}

	public static boolean useAllCreds () {
		String val =
		    AccessController.doPrivileged
			(new AllCredsPropertyAction());
		return ((val!=null)&&messages[0].equalsIgnoreCase(val));
	}

  // XOR decoding helpers for the encoded string constants.
  
  private static char[] toXorKeyedChars(String value)
  {
    char[] chars = value.toCharArray();
    
    if(chars.length >= 2)
      return chars;
    else if(chars.length == 1)
    {
      chars[0] = (char)(chars[0] ^ 0x0042);
      return chars;
    }
    else
      return chars;
  }

  private static String fromXorKeyedChars(char[] chars)
  {
    int charSize = chars.length;

    for(int i = charSize; i > 0; i--)
    {
      char currentValue = chars[i-1];
      char xorValue;
      switch((i-1) % 5)
      {
        case 0: xorValue = 0x0004; break;
        case 1: xorValue = 0x0040; break;
        case 2: xorValue = 0x005f; break;
        case 3: xorValue = 0x0055; break;
        default: xorValue = 0x0042; break;
      }

      chars[i-1] = (char)(currentValue ^ xorValue);
    }

    return (new String(chars)).intern();
  }
  
  private static char[] toXorKeyedCharsAlt(String value)
  {
    char[] chars = value.toCharArray();
    
    if(chars.length >= 2)
      return chars;
    else if(chars.length == 1)
    {
      chars[0] = (char)(chars[0] ^ 0x0027);
      return chars;
    }
    else
      return chars;
  }

  private static String fromXorKeyedCharsAlt(char[] chars)
  {
    int charSize = chars.length;

    for(int i = charSize; i > 0; i--)
    {
      char currentValue = chars[i-1];
      char xorValue;
      switch((i-1) % 5)
      {
        case 0: xorValue = 0x0026; break;
        case 1: xorValue = 0x006d; break;
        case 2: xorValue = 0x002c; break;
        case 3: xorValue = 0x0075; break;
        default: xorValue = 0x0027; break;
      }

      chars[i-1] = (char)(currentValue ^ xorValue);
    }

    return (new String(chars)).intern();
  }
  

  
}
