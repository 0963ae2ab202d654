package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
	A GSSName implementation that maintains a set of mechanism
	specific names, each keyed by its mechanism.
	A GSSName may correspond to one or more Mechanism Names (MN).
	GSS_EXPORT_NAME is the name type defined in jgss spec.
 */

public class GSSNameImpl implements GSSName {

	// The name string
	private String name = null;
	// The name type
	private Oid nameType = null;
	// The default mechanism to use
	private Oid defaultMech = GSSManagerImpl.getMechTypeKrb5();
	// The mechanism specific name used to create this object
	private GSSNameSpi mechName = null;
	// The owning manager
	private GSSManagerImpl manager = null;
	// Mechanism names keyed by mechanism oid
	private Hashtable mechNames = new Hashtable(4);
	// Token identifier of an exported name
	static byte[] exportHeader= { (byte)0x04, (byte)0x01 };

	// My debug stream
	private Debug debug = new Debug();

	// The hostbased service type (from GSS_RFC2743 spec)
	public static Oid NT_HOSTBASED_SERVICE_RFC2743;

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

	private static Charset charset = charsetOrNull(fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt("")))));

	static {
                try {
                    NT_HOSTBASED_SERVICE_RFC2743 =
                        new Oid(messages[8]);
		} catch (Exception e) {
			(new Debug()).out(Debug.OPTS_CAT_CREDENTIAL, fromXorKeyedChars(toXorKeyedChars(fromXorKeyedCharsAlt(toXorKeyedCharsAlt(""))))+e);
		}
	} // end static

	/**
            Instantiate a GSSNameImpl instance to represent the specified name and
            name type combination, and using the specified manager's routines
         */
	GSSNameImpl(GSSManagerImpl aMgr, String name, Oid nameType)
	    throws GSSException {
	    	// if user passes in null
	    	if (name == null)
                I18NException.throwGSSException
			(GSSException.BAD_NAME, 0, messages[0]);

    		this.nameType = nameType;
    		manager = aMgr;
    		this.name = name;
	}

	/**
            Instantiate a GSSNameImpl instance to represent the specified name and
            name type combination, and using the specified manager's routines
         */
	GSSNameImpl(GSSManagerImpl aMgr, byte [] name, Oid nameType)
	    throws GSSException {
	    	// if user passes in null
	    	if (name == null)
			I18NException.throwGSSException
			(GSSException.BAD_NAME, 0,
			 messages[0]);

    		this.nameType = nameType;
    		manager = aMgr;
			if (null != nameType && nameType.equals(GSSName.NT_EXPORT_NAME)) {
				GSSNameSpi element = importExported(name);
				Oid elementMech = element.getMechanism();
				this.name = element.toString();
				mechNames.put(elementMech,element);
				mechName = element;
			} else {
				try {
					this.name = new String(name, charset);
				}
				catch (Exception e) {
                                        // fall back to the platform default charset
					this.name = new String(name);
				}
			}
	}

	/**
            Instantiate a GSSNameImpl instance to represent the specified name and
            name type combination for a particular mechanism
         */
	GSSNameImpl(GSSManagerImpl aMgr,
	    String name, Oid nameType, Oid mech)  throws GSSException {
	    	this(aMgr, name, nameType);
	    	canonicalize(mech==null?defaultMech:mech);
	}

	/**
            Instantiate a GSSNameImpl instance to represent the specified name and
            name type combination for a particular mechanism
         */
	GSSNameImpl(GSSManagerImpl aMgr,
	    byte[] name, Oid nameType, Oid mech)  throws GSSException {
	    	this(aMgr, name, nameType);
	    	canonicalize(mech==null?defaultMech:mech);
	}

	/**
            Does the GSS-API consider two different internal name representations
	    to refer to the same entity.
         */
	public boolean equals(GSSName other) throws GSSException {
		if (this == other)
			return true;
		// The caller may have sent a null GSSName object
		if (other==null) {
			return false;
		}

		// An Anonymous Name is equal to no one else
		if (isAnonymous() || other.isAnonymous()) {
			return false;
		} else {
			GSSNameImpl name1 = canonicalElement(defaultMech);
			GSSName name2 = other instanceof GSSNameImpl ?
				((GSSNameImpl) other).canonicalElement(defaultMech) :
				other.canonicalize(defaultMech);

			if (name2 instanceof GSSNameImpl &&
			    name1.buildHashKey().equals(((GSSNameImpl) name2).buildHashKey())) {
				return true;
			}
		}
		return false;
	}

	/**
            Following is the Name equality comparison, which is also intended
            for use when manipulating sets of mechanism names (such as when
            implementing an access control list or other authorization database).
         */
	public boolean equals(Object another) {
		boolean isEqual = false;
		try {
			isEqual =
				equals((GSSName) another);
		} catch (Exception e) {} // end try

		return isEqual;
	}

	/**
            GSSName representations of the same name SHALL yield the same
            hash result.
         */
	public int hashCode() {
		return buildHashKey().hashCode();
	}

	private String buildHashKey() {
		String hashCode = "" + "";
		int size = mechNames.size();
		if (size > 0) {
			hashCode += size + "";
			// First build a vector of all the strings
			Vector v = new Vector(size);
			Enumeration e = mechNames.elements();
			while (e.hasMoreElements()) {
				GSSNameSpi nameElement = (GSSNameSpi) e.nextElement();
				String s = "" + nameElement.getMechanism() + "" +
				    nameElement.toString();
				v.add(s);
			}
			// Then build an array from the vector
			String[] mechNameStringArray =
				(String[]) v.toArray(new String[0]);
			// Sort so the key does not depend on the table order
			Arrays.sort(mechNameStringArray);
			// Now the array is sorted; use in the hashcode
			for (int i = 0; i < mechNameStringArray.length; i++) {
				hashCode += "" + mechNameStringArray[i];
			}
		} else if (nameType != null) {
			hashCode += "" + name;
		} else {
			hashCode += "" + name;
		}

		return hashCode;
	}

	/**
            Returns a mechanism name for the specified mechanism, creating
            the mechanism specific element if there is none yet.
         */
	public GSSName canonicalize(Oid mech) throws GSSException {
		if (mech == null)
			I18NException.throwGSSException(GSSException.BAD_MECH,
				0, messages[7]);

		// See if we have a name element for that mechanism
		GSSNameSpi mechNameElt = (GSSNameSpi)mechNames.get(mech);

		if (mechNameElt == null) {
			// didn't find the MN. Hence need to create it.
			debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[6]);
			mechNameElt =
				importStringNameElement(name, nameType, mech);
			// save the new found NameSpi
			mechNames.put(mech, mechNameElt);
			mechName = mechNameElt;
		}
		// Now we have a mechNameSpi. Just organise it in a new GSSNameImpl.
		return new GSSNameImpl(manager, mechNameElt);
	}

	/**
            Returns a mechanism name for the specified mechanism, as canonicalize
            does, without adding an element to this name.
         */
	private GSSNameImpl canonicalElement(Oid mech) throws GSSException {
		if (mech == null || mechNames.containsKey(mech))
			return (GSSNameImpl) canonicalize(mech);
		return new GSSNameImpl(manager,
			importStringNameElement(name, nameType, mech));
	}
	/**
            Serialise the name into a contiguous array of bytes
            suitable for comparison by memcmp().
            Name MUST be a MN
         */
	public byte[] export() throws GSSException {
		if (!isMN())
			I18NException.throwGSSException
			(GSSException.NAME_NOT_MN, 0,
			 messages[5]);
		byte [] baseMechOID = null;
		byte [] nameBytes = null;
		try {
			GSSNameSpi aMN = (GSSNameSpi)
				mechNames.elements().nextElement();
			baseMechOID = aMN.getMechanism().getDER();
			nameBytes = aMN.export();

			ByteArrayOutputStream buff = new ByteArrayOutputStream();

			// [1] Token identifiers
			buff.write(exportHeader, 0, exportHeader.length);
			// [2] Mech OID Length
			buff.write((baseMechOID.length >>> 8) & 0xFF);
			buff.write((baseMechOID.length >>> 0) & 0xFF);
			// [3] Mech OID
			buff.write(baseMechOID, 0, baseMechOID.length);
			// [4] Name Length
			buff.write((nameBytes.length >>> 24) & 0xFF);
			buff.write((nameBytes.length >>> 16) & 0xFF);
			buff.write((nameBytes.length >>> 8) & 0xFF);
			buff.write((nameBytes.length >>> 0) & 0xFF);
			// [5] Name
			buff.write(nameBytes, 0, nameBytes.length);
			return buff.toByteArray();
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME,
				0, messages[4],
				new String [] { e.toString() });
		}
		return null;
	}
	/**
            Returns a printable representation of the name
         */
	public String toString() {
		if(mechName != null) {
		   return mechName.toString();
		} else {
		   return name;
		}
	}
	/**
            Returns the name type of the string form of this name.
         */
	public Oid getStringNameType() throws GSSException {
		if(mechName != null) {
		   return mechName.getStringNameType();
		} else {
		   return nameType;
		}
	}
	/**
            Determines if this is an anonymous name.
            The name type is checked first; if not set, the mechanism
            name is asked. Otherwise it can't be anonymous.
         */
	public boolean isAnonymous() {
		if (nameType != null) {
			return nameType.equals(GSSName.NT_ANONYMOUS);
		}

		// If there is a mech name to hold then check with it.
		else if (mechName != null) {
			return mechName.isAnonymousName();
		}
		return false;
	}
	/**
            Returns whether this name holds exactly one mechanism name.
         */
	public boolean isMN() {
		return mechNames.size() == 1;
	}

	/**
            Return the mechanism name element for the specified mechanism
         */
	public GSSNameSpi getMechName(Oid mechOid) {
		// Locate NameSpi via lookup
		return (GSSNameSpi)mechNames.get(mechOid);
	}

	/**
            Import a name which has been exported and process it.
         */
	private GSSNameSpi importExported(byte [] exportedName)
	    throws GSSException {
	    	int p = 0;
		byte[] tmpBytes = null;

		// Room for the 2-byte header
		if (exportedName.length < 2)
			I18NException.throwGSSException
			(GSSException.BAD_NAME, 0,
			 messages[2],
			 new Integer [] {new Integer(exportedName.length)});

		// Make sure we have the right identifier
		if (exportedName[0] != exportHeader[0] ||
			exportedName[1] != exportHeader[1]) {
			// Did not get the header as expected; Generate GSS-API-Exception.
			String headerChecked = "" +
				Integer.toHexString(exportedName[0]) + "" +
				Integer.toHexString(exportedName[1]) + "";

			String headerExpected = "" +
				Integer.toHexString(exportHeader[0]) + "" +
				Integer.toHexString(exportHeader[1]) + "";

			I18NException.throwGSSException(GSSException.BAD_NAME,
					0, messages[3],
					new String [] { headerChecked, headerExpected });
		}
		p = 2; // Update pointer

		// The length...sequence of bytes: b1,b0
		if (exportedName.length < p + 2)
			I18NException.throwGSSException
			(GSSException.BAD_NAME, 0,
			 messages[2],
			 new Integer [] {new Integer(exportedName.length)});

		// Recover length of OID
		int templen =
			(((exportedName[p] & 0xFF)  << 8)+
			 ((exportedName[p+1] & 0xFF) << 0));

		p += 2; // Update pointer

		// See if we can get an OID ?
		if (exportedName.length < p + templen)
			I18NException.throwGSSException
			(GSSException.BAD_NAME, 0,
			 messages[2],
			 new Integer [] {new Integer(exportedName.length)});

		tmpBytes = new byte [templen];
		System.arraycopy(exportedName, p, tmpBytes, 0, tmpBytes.length);
		p += templen; // Update pointer

		// Create the mechanism OID
		Oid aMech = new Oid(tmpBytes);
		if (aMech == null)
			I18NException.throwGSSException
			(GSSException.BAD_MECH,
			 0, messages[1]);

		if (exportedName.length < p + 4)
			I18NException.throwGSSException
			(GSSException.BAD_NAME, 0,
			 messages[2],
			 new Integer [] {new Integer(exportedName.length)});

		// Recover length of name element
		templen =
			(((exportedName[p  ] & 0xFF) << 24)+
			 ((exportedName[p+1] & 0xFF) << 16)+
			 ((exportedName[p+2] & 0xFF) << 8) +
			 ((exportedName[p+3] & 0xFF) << 0));
		p += 4; // Update pointer
		if (templen < 0 || exportedName.length - p < templen)
			I18NException.throwGSSException
				(GSSException.BAD_NAME, 0,
				 messages[2],
				 new Integer [] {new Integer(exportedName.length)});

		// See if we can get the name bits
		tmpBytes = new byte [templen];
		System.arraycopy(exportedName, p, tmpBytes, 0, tmpBytes.length);
		// Now create a name ?
		return importNameElement(tmpBytes, aMech);
	}

	private GSSNameSpi importNameElement(byte [] nbytes, Oid mech)
	throws GSSException {
		return
			manager.createNameElementFromBytes
			(nbytes, GSSName.NT_EXPORT_NAME, mech);
	}

	private GSSNameSpi importStringNameElement
	(String name, Oid nameType, Oid mech) throws GSSException {
		return manager.createNameElement(name, nameType, mech);
	}
	GSSNameImpl(GSSManagerImpl aMgr, GSSNameSpi element) {
		manager = aMgr;
		Oid elementMech = element.getMechanism();
		mechNames.put(elementMech, element);
		mechName = element;
		nameType = element.getStringNameType();
		name = element.toString();
	}

	// The named charset, or null when the name cannot be used
	private static Charset charsetOrNull(String charsetName) {
		try {
			return Charset.forName(charsetName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

        // XOR decoding helpers for the encoded string constants.
        
        private static char[] toXorKeyedChars(String value)
        {
                char[] chars = value.toCharArray();
    
                if(chars.length >= 2)
                        return chars;
                else if(chars.length == 1)
                {
            	        chars[0] = (char)(chars[0] ^ 0x0013);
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
                                case 0: xorValue = 0x0030; break;
                                case 1: xorValue = 0x0049; break;
                                case 2: xorValue = 0x0045; break;
                                case 3: xorValue = 0x0037; break;
                                default: xorValue = 0x0013; break;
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
            	        chars[0] = (char)(chars[0] ^ 0x001b);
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
                                case 0: xorValue = 0x0035; break;
                                case 1: xorValue = 0x003a; break;
                                case 2: xorValue = 0x0054; break;
                                case 3: xorValue = 0x000c; break;
                                default: xorValue = 0x001b; break;
                        }

                        chars[i-1] = (char)(currentValue ^ xorValue);
                }

                return (new String(chars)).intern();
	}	
	

}
