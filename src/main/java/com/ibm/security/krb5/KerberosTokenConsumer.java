/*
 * Validates a Kerberos AP_REQ service token and hands the resulting keys to the caller. init(Map)
 * stores the settings and the token, and it must run before invoke(Map). invoke decodes the token
 * and removes an optional GSS-API header. It then finds the service key, decrypts the ticket and
 * then the authenticator, checks the authenticator against the ticket and parses the GSS checksum.
 * Finally putContextProperties copies the results from instance fields into the caller's map.
 * Service credentials come from a subject (supplied, or obtained by a JAAS login), then from a key
 * tab path, then from the default location. The static MSGS table supplies every map key and
 * message.
 */
package com.ibm.security.krb5;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A class that implements a Token Consumer. 
 * The token consumer authenticates a KRB5 AP_REQ token, either bare or wrapped
 * in a GSS-API token header, and passes the established keys and subject
 * back to the caller in the map given to invoke(Map).
 * 
 * For security context establishment, a configured subject or the authenticating
 * principal name and password passed in with properties during init() method is required.
 * Otherwise the service credentials are loaded from a key tab file or the default location.
 */
public class KerberosTokenConsumer {

    /**
     * Set once in the static initializer from MSGS[67]. It is left null if that Oid cannot be
     * built. invoke compares the mechanism of each GSS-wrapped token against it.
     */
    public static Oid                  MECH_TYPE_KRB5;

    /**
     * invoke sets this to false for every token, then to true when the token starts with the 0x60
     * header byte. putContextProperties reports it as Integer 1 or 0.
     */
    private boolean                    gssWrapped        = false;

    /**
     * Key tab file read from the init map. It is used only when no credentials came from the
     * subject.
     */
    private String                     keyTabPath;

    /**
     * Taken from the ticket's server name in invoke. Together with realm it forms the service
     * principal used for the credential lookup and for buildKerberosKey.
     */
    private String                     serverName;

    private String                     realm;

    /**
     * Charset used to turn rawToken bytes into text before BASE64 decoding. When it is null,
     * MSGS[3] names the charset instead.
     */
    private String                     charset;

    /**
     * Either supplied through init or filled in by a successful login in invoke. When non-null it
     * is also returned to the caller in the context map.
     */
    private Subject                    subject;

    /**
     * Decides whether invoke first tries loadCredentials on the subject before the key tab or
     * default service credentials.
     */
    private boolean                    useSubjectCreds;

    /**
     * Encoded bytes of subSessionKey, exported to the context map. invoke resets it to null for
     * each token.
     */
    private byte[]                     subKeyBytes;

    private byte[]                     sessionKeyBytes;

    private byte[]                     checksumExtension;

    /**
     * Normally the key from the decrypted ticket part. For user-to-user requests it is replaced by
     * the session key of the loaded credentials. It decrypts the authenticator.
     */
    private EncryptionKey              sessionKey;

    /**
     * Sub-key carried in the authenticator, which may be absent. putContextProperties reports its
     * bytes and encryption type only when it is present.
     */
    private EncryptionKey              subSessionKey;

    /**
     * Service key chosen from the credentials by the ticket's encryption type. buildKerberosKey
     * wraps it for the caller.
     */
    private EncryptionKey              serviceKey;

    private Authenticator              authenticator     = null;

    private Credentials                credentials       = null;

    private static final String        charsetName;

    /**
     * Per-instance debug sink. getDebug exposes it to package code.
     */
    private Debug                      debug             = new Debug();
    
    private String                     base64Token;
    
    private String                     principalName;
    
    private String                     password;
    
    private String                     principalRealm;
    
    private String                     loginConfigName;

    /**
     * The three token forms are tried in this order: raw (BASE64 text held as bytes), binary (DER
     * bytes), BASE64 string. init reads a later form only when the earlier one is absent.
     */
    private byte[] rawToken;
    
    private byte[] binaryToken;
    
    /**
     * Two-byte token identifier that must directly follow the GSS header before the AP_REQ bytes.
     * invoke compares it with the first two bytes of the mechanism token.
     */
    private static final byte          apReqTokenId[]    = { (byte) 0x01,
            (byte) 0x00 };

    /**
     * Key usage numbers passed to decrypt. Every per-type alias holds the same value (2 for the
     * ticket, 11 for the authenticator), so each encryption-type branch in invoke decrypts with
     * the same usage.
     */
    private final static int           keyUsageTicket = 2;

    private final static int           keyUsageTicketAes128 = 2;

    private final static int           keyUsageTicketAes256 = 2;

    private final static int           keyUsageTicketOther = 2;

    private final static int           keyUsageAuth = 11;

    private final static int           keyUsageAuthAes128 = 11;

    private final static int           keyUsageAuthAes256 = 11;

    private final static int           keyUsageAuthOther = 11;

    /**
     * Fallback key usage for ticket encryption types outside DES and AES. It is tried only when
     * decrypting with keyUsageTicketOther throws KrbException.
     */
    private final static int           keyUsageTgsRepEncPart = 8;

    /**
     * Required value of the little-endian length prefix at the start of the authenticator
     * checksum, and the size of the channel binding field that follows it.
     */
    public final static int            CB_SIZE           = 16;

    /**
     * Checksum type number 0x8003, the GSS-API authenticator checksum type.
     */
    public final static int            CKSUMTYPE_KRB     = 32771;

    /**
     * Smallest accepted checksum: 4 length bytes + 16 channel binding bytes + 4 flag bytes = 24. A
     * checksum of exactly this size carries no extension.
     */
    public final static int            CKSUM_SIZE_MIN    = 24;

    /**
     * Filled once by the static initializer. Fixed indices are used as the map keys in init and
     * putContextProperties, and as debug and exception text elsewhere.
     */
    private static String MSGS[];

    /**
     * Initialization for the token consumer reads its settings from the given
     * property map: the key tab path, the subject, the charset, the token in
     * raw, binary or BASE64 form, the principal name, password and realm and
     * the login configuration name.
     */
    public void init(Map dict) throws Exception {
        // Every lookup key comes from MSGS. A value of the wrong type fails here with
        // ClassCastException, before any token is handled.
        keyTabPath = (String) dict.get(MSGS[37]);
        subject = (Subject) dict.get(MSGS[36]);
        charset = (String) dict.get(MSGS[35]);
        rawToken = (byte[]) dict.get(MSGS[34]);
        binaryToken = null;
        // If rawToken is present, binaryToken stays null, so base64Token is still read. invoke
        // nevertheless gives rawToken precedence.
        if(rawToken == null) {
        	binaryToken = (byte[]) dict.get(MSGS[33]);
        }
        base64Token = null;
        if(binaryToken == null) {
        	base64Token = (String) dict.get(MSGS[32]);
        }
        // At least one of the three token forms must be supplied, otherwise init fails at once.
        if(rawToken == null && binaryToken == null && base64Token == null) {
        	throw new RuntimeException(MSGS[31]);
        }
        // These four values are optional. invoke uses them only to log in when no subject was
        // supplied.
        principalName = (String) dict.get(MSGS[30]);
        password = (String) dict.get(MSGS[29]);
        principalRealm = (String) dict.get(MSGS[28]);
        loginConfigName = (String) dict.get(MSGS[27]);

    }
    
    /**
     * Method to invoke to evaluate the incoming token using the listed properties.
     * Results for clients are put into the given map.
     */
    public void invoke(Map<String, Object> ctx)
            throws Exception 
    {
    	
    	// The map receives every result, so a null map is rejected before any login or decoding.
    	if(ctx == null) {
	        throw new RuntimeException(MSGS[13]);
    	}
    	
        String pName = null;
        // The combined principal is built only when both the name and the realm are set. Without
        // it, no login is attempted.
        if(principalName != null && principalRealm != null) {
        	pName = principalName + "" + principalRealm;
        }
        
        /*
         * Set subject object if needed.
         */
        if (subject == null && loginConfigName != null && pName != null && password != null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL,MSGS[18]+pName);

            // A failed login is logged and swallowed. useSubjectCreds turns false, so credentials
            // later come from the key tab or the default location instead.
            UserPassCallbackHandler cbh = null;
            try {
                cbh = new UserPassCallbackHandler(pName, password.toCharArray());
                LoginContext login = new LoginContext(loginConfigName, cbh);
                login.login();
                subject = login.getSubject();
                setUseSubjectCreds(true);
            } catch (Exception le) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[21] + pName);
                setUseSubjectCreds(false);
            }
        } else if (subject != null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[24]);
            setUseSubjectCreds(true);
        }

        try {
            byte[] bytes = null;
            
            /*
             * Determine which flavor of token we are handling.
             */
            if(rawToken != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[0]);
                String rawTokenString;
            	// The raw form is BASE64 text held as bytes, so it is first decoded into a String
            	// with the configured charset, or with MSGS[3] when none is set.
            	if ( charset != null ) {
            		rawTokenString = new String( rawToken, charset );
            	} else {
            		rawTokenString = new String( rawToken, MSGS[3] );
            	}
                BASE64Decoder dec = new BASE64Decoder();
                bytes = dec.decodeBuffer( rawTokenString );
            } else if(binaryToken != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[6]);
                bytes = binaryToken;
            } else if(base64Token != null){
                debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[9]);
                BASE64Decoder dec = new BASE64Decoder();
                bytes = dec.decodeBuffer( base64Token );
            }
            
            
            // The hex dump is built only for the debug output. With no token bytes, the later
            // bytes[0] access throws, and the outer catch wraps that exception.
            HexDumpEncoder hexDump = new HexDumpEncoder();
            
            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    MSGS[12] + hexDump.encodeBuffer(bytes));

            //
            // Parse the AP_REQ structure and validate
            //
            APReq req = null;
            // 0x6e is the DER application tag of a bare KRB-AP-REQ, and 0x60 is the tag that opens
            // a GSS-API initial context token. Any other first byte is rejected.
            gssWrapped = false;
            if (bytes[0] == (byte) 0x6e) { // w/o GSS header
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        MSGS[15]);
                req = new APReq(bytes);
            } else if (bytes[0] == (byte) 0x60) { // with GSS header
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        MSGS[17]);
                gssWrapped = true;
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                // TokenHeader consumes the header and the mechanism OID from bais, leaving the
                // stream positioned at the mechanism token whose length it reports.
                TokenHeader header = new TokenHeader(bais);

                Oid oid = header.getMechanism();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[20] + oid.toString());
                // Only the Kerberos mechanism is accepted. Any other OID raises BAD_MECH, naming
                // the OID received and the one expected.
                if (!oid.equals(MECH_TYPE_KRB5)) {
                    I18NException.throwGSSException(
                            GSSException.BAD_MECH,
                            0,
                            MSGS[23],
                            new String[] { oid.toString(), MECH_TYPE_KRB5.toString() });
                }

                int len = header.getMechTokenLen();
                // readFully rejects a length that is negative or exceeds the remaining bytes. The
                // check against apReqTokenId.length guarantees there are 2 id bytes to copy.
                byte[] rawData = readFully(bais, len);
                if (len < apReqTokenId.length) {
                    throw new RuntimeException(MSGS[26]);
                }
                byte[] data = new byte[len];
                System.arraycopy(rawData, 0, data, 0, len);

                byte tokenId[] = new byte[2];
                System.arraycopy(data, 0, tokenId, 0, 2);

                // Example: a 300-byte mechanism token gives a 2-byte token id (bytes 0-1) and a
                // 298-byte AP_REQ (bytes 2-299).
                len = data.length - 2;
                byte msg[] = new byte[len];
                System.arraycopy(data, 2, msg, 0, len);

                // The id must match apReqTokenId exactly before the remainder is parsed as an
                // AP_REQ.
                if (!Arrays.equals(tokenId, apReqTokenId)) {
                    throw new RuntimeException(MSGS[26]);
                }
                req = new APReq(msg);
            } else {
                throw new RuntimeException(MSGS[2]);
            }

            Ticket tkt = req.getTicket();
            APOptions ap_opt = req.getOptions();
            // The encrypted part of the ticket can only be opened with the service key, so
            // credentials must be found first.
            EncryptedData enc_part = tkt.getEncryptedPart();

            /*
             * Grab the realm name.
             */
            realm = tkt.getRealm().toString();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[5]+realm);

            serverName = tkt.getServer().getNameString();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[8]+serverName);

            // The service principal joins the ticket's server name and realm. It selects the
            // credentials and later names the exported KerberosKey.
            String servicePrincipal = serverName + "" + realm;

            // Cleared for each token. A failure while reading credentials from the subject is
            // logged and downgraded to null, so the fallbacks below still run.
            credentials = null;
            try {
                // Load subject or alternative authentication credential.
                if (isUseSubjectCreds()) {
                    credentials = loadCredentials(servicePrincipal);
                    if (credentials != null) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[11] + servicePrincipal);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[14]);
                credentials = null;
            }

            // A key tab path is used when one is set. Otherwise a null file asks getServiceCreds
            // for the default location.
            if (credentials == null && keyTabPath != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[16]);
                credentials = Credentials.getServiceCreds(servicePrincipal,
                        new File(keyTabPath));
            } else if (credentials == null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[19]);
                credentials = Credentials.getServiceCreds(servicePrincipal,
                        null);
            }

            // The key is picked by the ticket's encryption type, so the credentials must hold a
            // key of that type.
            serviceKey = credentials.getServiceKey(enc_part.getEType());

            byte[] bytesTicketPart;
            // For DES and AES the decrypt output passes through reset before parsing. Other types
            // use the raw decrypt output, first with usage 2 and then, after a KrbException, with
            // usage 8.
            if (enc_part.isDesEncType()) {
                bytesTicketPart = enc_part.reset(enc_part.decrypt(serviceKey,
                        keyUsageTicket), true);
            } else if (enc_part.isAES128EncType()) {
                bytesTicketPart = enc_part.reset(enc_part.decrypt(serviceKey,
                        keyUsageTicketAes128), true);
            } else if (enc_part.isAES256EncType()) {
                bytesTicketPart = enc_part.reset(enc_part.decrypt(serviceKey,
                        keyUsageTicketAes256), true);
            } else {
                try {
                    bytesTicketPart = enc_part.decrypt(serviceKey, keyUsageTicketOther);
                } catch (KrbException e) {
                    bytesTicketPart = enc_part.decrypt(serviceKey, keyUsageTgsRepEncPart);
                }
            }

            // Parsing the decrypted bytes yields the client name, the session key, the times and
            // the flags used below.
            EncTicketPart ticketPart = new EncTicketPart(bytesTicketPart);

            /*
             * First get the session key
             */
            sessionKey = ticketPart.getEncryptionKey();

            // for user to user
            if (ap_opt.get(1)) {
                sessionKey = credentials.getSessionKey();
            }
            debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[22]);

            // Decrypt the authenticator
            EncryptedData enc_authentication = req.getEncryptedAuthenticator();
            byte[] bytesAuthenticatorPart;
            // Both are cleared so that values from an earlier token cannot carry over into this
            // one.
            subSessionKey = null;
            checksumExtension = null;

            // The authenticator is encrypted under the session key, so its etype, not the
            // ticket's, picks the branch. DES and AES results pass through reset, as they do for
            // the ticket.
            if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                bytesAuthenticatorPart = enc_authentication.reset(enc_authentication
                        .decrypt(sessionKey, keyUsageAuth), true);
            } else if (EncryptedData.isAES128EncType(sessionKey.getEType())) {
                bytesAuthenticatorPart = enc_authentication.reset(enc_authentication
                        .decrypt(sessionKey, keyUsageAuthAes128), true);
            } else if (EncryptedData.isAES256EncType(sessionKey.getEType())) {
                bytesAuthenticatorPart = enc_authentication.reset(enc_authentication
                        .decrypt(sessionKey, keyUsageAuthAes256), true);
            } else {
                bytesAuthenticatorPart = enc_authentication.decrypt(sessionKey,
                        keyUsageAuthOther);
            }

            // Get the authenticator
            authenticator = new Authenticator(bytesAuthenticatorPart);

            // Save the sub-session key for later use
            subSessionKey = authenticator.getSubKey();
            
            // Validation runs before the checksum is read. Any GSSException it throws reaches the
            // outer catch and is wrapped in a RuntimeException.
            validateAuthenticator(authenticator, ticketPart);

            /*
             * If a checksum is present check its length & save off the
             * checksum extension bytes
             */
            if (authenticator.getChecksum() != null) {

                try {
                    int pos = 0;
                    int len = 0;
                    byte[] checksumBytes = null;

                    checksumBytes = authenticator.getChecksum().getBytes();
                    if (checksumBytes == null
                            || checksumBytes.length < CKSUM_SIZE_MIN) {
                        throw new RuntimeException(MSGS[4]);
                    }
                    
                    // Length of the Bytestring, as little endian 32 bit integer
                    len = bytesToIntLE(checksumBytes);
                    
                    if( len != CB_SIZE ) {
                        throw new RuntimeException(MSGS[25]+len+MSGS[1]+CB_SIZE);
                    }
                    pos += 4;

                    // Channel binding field
                    byte[] cb = new byte[len];
                    System.arraycopy(checksumBytes, pos, cb, 0, cb.length);
                    pos += len;

                    // just grab the GSS channel binding checksum flags for now
                    byte[] iflags = new byte[4];
                    System.arraycopy(checksumBytes, pos, iflags, 0,
                            iflags.length);
                    pos += 4;

                    // A checksum of the minimum size carries no extension
                    if (checksumBytes.length != CKSUM_SIZE_MIN) {
                        // copy checksum delegation checksum extension length 
                        // field
                        if( checksumBytes.length < 28) {
                            throw new RuntimeException(MSGS[4]);
                        }
                        pos += 2;
                        byte[] dlgOptionLength = new byte[2];
                        System.arraycopy(checksumBytes, pos, dlgOptionLength, 0,
                                dlgOptionLength.length);
                        // Delegation length field is little endian 16 bit word
                        int dlgLen = readLittleEndianInt( dlgOptionLength, 2 );
                        pos += 2;
                        // Example: a 128-byte checksum must declare 128 - 24 - 4 = 100, and then
                        // bytes 28-127 are copied into checksumExtension.
                        if( dlgLen != checksumBytes.length - CKSUM_SIZE_MIN - 4) {
                            throw new RuntimeException(MSGS[7]);
                        }

                        // copy checksum extension
                        checksumExtension = new byte[dlgLen];
                        System.arraycopy(checksumBytes, pos, checksumExtension,
                                0, checksumExtension.length);
                    }
                } catch (Exception ex) {
                    throw ex;
                }
            }
                        
            // The key bytes are captured only after every check has passed. subKeyBytes is cleared
            // first so that a token without a sub-key exports none.
            sessionKeyBytes = sessionKey.getBytes();
            subKeyBytes = null;
            if(subSessionKey != null) {
            	subKeyBytes = subSessionKey.getBytes();
            	debug.out(Debug.OPTS_CAT_CREDENTIAL, MSGS[10]);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // The results are published only after the whole token was accepted.
        putContextProperties(ctx);
    }
    
    /*
     * Method to pack all the context information for clients
     * invoking the Kerberos consumer
     */
    private void putContextProperties(Map<String, Object> ctx) {
        // Set the context information that is available
        if(isGssWrapped()) {
        	// Each value is stored together with a second entry holding the class name of that
        	// value. The checksum extension is the one value stored without a type entry.
        	Integer val = new Integer(1);
            ctx.put(MSGS[61], val);
            ctx.put(MSGS[60], val.getClass().getName());
        } else {
        	Integer val = new Integer(0);
            ctx.put(MSGS[61], val);
            ctx.put(MSGS[60], val.getClass().getName());
        }
        
        if(sessionKeyBytes != null) {
            ctx.put(MSGS[59], sessionKeyBytes);
            ctx.put(MSGS[58], sessionKeyBytes.getClass().getName());
        }

        if (subKeyBytes != null) {
        	ctx.put(MSGS[57], subKeyBytes);
            ctx.put(MSGS[56], subKeyBytes.getClass().getName());
        }
        
        if ( checksumExtension != null ) {
            ctx.put(MSGS[55], checksumExtension);
        }
        
        // The KerberosKey entry is added only when buildKerberosKey succeeds. A conversion failure
        // simply leaves it out.
        KerberosKey sKey = buildKerberosKey();
        if ( sKey != null ) {
            ctx.put(MSGS[54], sKey);
            ctx.put(MSGS[53], sKey.getClass().getName());
        }
        
        // Encryption types are exported as Integer numbers, alongside the raw key bytes stored
        // above.
        if (sessionKey != null) {
        	Integer val = new Integer(getSessionEType());
            ctx.put(MSGS[52], val);
            ctx.put(MSGS[66], val.getClass().getName());
        }
        
        if (subSessionKey != null) {
        	Integer val = new Integer(getSubKeyEType());
            ctx.put(MSGS[65], val);
            ctx.put(MSGS[64], val.getClass().getName());
        }
        
        if (subject != null) {
            ctx.put(MSGS[63], subject);
            ctx.put(MSGS[62], subject.getClass().getName());
        }
    }
    
    /**
     * Also reachable by callers. It sets the choice that invoke keeps when neither a subject nor a
     * login is available.
     */
    public void setUseSubjectCreds(boolean value) {
        useSubjectCreds = value;
    }

    private boolean isUseSubjectCreds() {
        return useSubjectCreds;
    };

    private boolean isGssWrapped() {
        return gssWrapped;
    }

    /**
     * Reads the first four bytes as a little-endian int, looping from index 3 down to 0. Example:
     * 10 00 00 00 gives 0x10 = 16. The array needs at least 4 bytes.
     */
    static int bytesToIntLE(byte seq[]) {
        int result = 0;
        int offset = 4;
        for (; --offset >= 0; result = result << 8 | seq[offset] & 0xFF)
            ;
        return result;
    }
    
    /**
     * Reads up to four bytes as little-endian: a length above 4 is clamped to 4, and a negative
     * length gives 0. Example: {0x64, 0x00} with length 2 gives 100.
     */
    static int readLittleEndianInt( byte[] input, int len ) {
        int l = len;
        if( l > 4 ) {
            l = 4;
        } else if( l < 0 ) {
            return 0;
        }
        int result = 0;
        for( ;--l >= 0; result = result << 8 | input[l] & 0xFF);
        return result;
    }

    /**
     * Builds the service key for the caller from serviceKey and the service principal, using key
     * version 0 when none is known. Any exception is printed and turned into null.
     */
    private KerberosKey buildKerberosKey() {
        KerberosKey key = null;
        try {
        	if(serviceKey != null) {
	            Integer intVal = serviceKey.getKeyVersionNumber();
	            key = new KerberosKey(new KerberosPrincipal(serverName + ""+ realm), serviceKey.getBytes(), serviceKey.getEType(), intVal!=null?intVal.intValue():0);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
        return key;
    }
    
    /**
     * Returns 0 when no session key was established. putContextProperties calls it only when
     * sessionKey is set.
     */
    private int getSessionEType() {
    	if(sessionKey != null) {
        	return sessionKey.getEType();
    	}
    	return 0;
    }
    
    private int getSubKeyEType() {
    	if(subSessionKey != null) {
    		return subSessionKey.getEType();
    	}
    	return 0;
    }

    /*
     * Authentication checks of the authenticator against the ticket
     */
    private void validateAuthenticator(Authenticator authenticator,
            EncTicketPart ticketPart) throws GSSException {
        KerberosTime lht = authenticator.getTime();
        PrincipalName auth_name = authenticator.getClient();
        PrincipalName ticket_name = ticketPart.getClient();

        // Fill in missing realms
        try {
            // The microseconds are merged into the authenticator time before the skew check
            // compares it with the current time.
            lht.setMicroSeconds(authenticator.getMicroSeconds());

            // A realm is filled in only when it is missing, so that the name comparison below
            // covers the realm as well.
            if (auth_name.getRealm() == null) {
                auth_name.setRealm(authenticator.getRealm());
            }
            if (ticket_name.getRealm() == null) {
                ticket_name.setRealm(ticketPart.getClientRealm());
            }
        } catch (KrbException e) {
            // A KrbException keeps its Kerberos return code as the minor status. Any other
            // exception gets minor status 0.
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(),
                    MSGS[46],
                    new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, MSGS[44],
                    new String[] { e.toString() });
        }

        // Check that the authenticator belongs to the ticket principal name
        if (!auth_name.equals(ticket_name)) {
            String s = null;
            if (ticket_name != null) {
                s = ticket_name.toString();
            }

            if (s != null)
                I18NException.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        36,
                        MSGS[42],
                        new String[] { auth_name.toString(), s });
            else
                I18NException
                        .throwGSSException(
                                GSSException.DEFECTIVE_TOKEN,
                                36,
                                MSGS[48], new String[] { auth_name.toString() });
        }

        // Make sure that the authenticator's clock skew isn't greater than
        // allowed
        if (!lht.inClockSkew()) {
            I18NException.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    37,
                    MSGS[47], new Date[] { lht.toDate() });
        }

        // Get the start time of the ticket
        KerberosTime ctime = ticketPart.getStartTime();
        // The start time is optional in a ticket, so the authentication time stands in for it when
        // it is absent.
        if (ctime == null) {
            ctime = ticketPart.getAuthTime();
        }

        // If the start time of the ticket has a clock skew greater than
        // what's allowed, that's bad...
        KerberosTime now = new KerberosTime(true);

        // Rejects a ticket whose start lies later than now by more than the clock skew.
        if (ctime.greaterThanWRTClockSkew(now)) {
            I18NException.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    33,
                    MSGS[45],
                    new Date[] { ctime.toDate(), now.toDate() });
        }

        // Make sure the ticket hasn't expired
        if (now.greaterThanWRTClockSkew(ticketPart.getEndTime())) {
            I18NException.throwGSSException
                    (GSSException.DEFECTIVE_TOKEN,
                    32,
                    MSGS[43],
                    new Date[] { now.toDate(), ticketPart.getEndTime().toDate() });
        }

        // If the ticket is invalid, then this token isn't valid for use
        // right now
        TicketFlags flags = ticketPart.getTicketFlags();
        // A ticket without flags skips the check. Flag bit 7 is the Kerberos invalid flag.
        if (flags != null) {
            if (flags.get(7)) {
                I18NException.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        33,
                        MSGS[49]);
            }
        }
    }

    
    /**
     * Reads exactly len bytes in a single read call. available() serves as the upper bound.
     * Example: the header claims 300 bytes but only 250 remain, so it fails with DEFECTIVE_TOKEN
     * reporting 300 and 250.
     */
    private byte[] readFully(InputStream input, int len) throws GSSException {
        int available = 0;

        try {
            available = input.available();
        }
        catch(Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                            MSGS[51],
                                            new String[] {e.toString()});
        }

        if (len < 0 || len > available) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                            MSGS[50],
                                            new Integer[] {new Integer(len),
                                                           new Integer(available)});
        }

        byte [] buf = new byte[len];
        int n = 0;

        try {
            n = input.read(buf, 0, len);
        }
        catch(Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                            MSGS[51],
                                            new String[] {e.toString()});
        }

        // A short read is rejected as well, so the caller always gets a buffer filled to len.
        if (n != len) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                            MSGS[50],
                                            new Integer[] {new Integer(len),
                                                           new Integer(n)});
        }

        return buf;
    }
    
    /**
     * Loads the service keys, then the ticket, from the subject inside privileged actions. It
     * builds credentials from the ticket plus the keys, or from the keys alone. It throws NO_CRED
     * when neither is present.
     */
    private Credentials loadCredentials(String servicePrincipal)
        throws GSSException {

        Credentials creds = null;
        final String principal = servicePrincipal;

        KerberosTicket ticket = null;
        KerberosKey[] keys = null;
        EncryptionKey[] mykeys = null;

        /*
         * Load the service key
         */
        try {
            // The action receives this consumer, and the static accessors below give it the
            // subject and settings. An exception from it is unwrapped and rethrown as
            // GSSException.
            final PrivilegedExceptionAction<KerberosKey[]> action 
                = new KerberosKeysAction(this, principal);
            keys = AccessController.doPrivileged(action);
        } catch (PrivilegedActionException pae) {
            // Rethrow the wrapped exception.
            throw (GSSException) pae.getException();
        }

        /*
         * Load the ticket
         */
        try {
            final PrivilegedExceptionAction<KerberosTicket> taction 
                = new KerberosTicketAction(this, principal);
            ticket = AccessController.doPrivileged(taction);
        } catch (PrivilegedActionException pae) {
            // Rethrow the wrapped exception.
            throw (GSSException) pae.getException();
        }
        
        
        // A ticket takes precedence. Its session key makes user-to-user requests possible in
        // invoke.
        if(ticket != null) {
                    
            /*
             * Convert keys
             */
            if (keys != null) {
                // Each KerberosKey becomes an EncryptionKey carrying the same key material, key
                // type and version number.
                mykeys = new EncryptionKey[keys.length];
                for (int i=0; i<keys.length; i++) {
                    byte[] material = keys[i].getEncoded();
                    int key_type = keys[i].getKeyType();
                    Integer version = new Integer(keys[i].getVersionNumber());
                    mykeys[i] = new EncryptionKey(material, key_type, version);
                }
            }
    
            /*
             * Convert ticket.
             */
            try {
                creds = new Credentials(ticket.getEncoded(), 
                                        ticket.getClient().getName(), 
                                        ticket.getServer().getName(),
                                        ticket.getSessionKey().getEncoded(),
                                        ticket.getSessionKeyType(),
                                        ticket.getFlags(),
                                        ticket.getAuthTime(),
                                        ticket.getStartTime(),
                                        ticket.getEndTime(),
                                        ticket.getRenewTill(),
                                        ticket.getClientAddresses());
            } catch (KrbException ke) {
                I18NException.throwGSSException(GSSException.NO_CRED,
                                                 0,
                                                 MSGS[38],
                                                 new String[] { ke.toString() });
            } catch (Exception ke) {
                I18NException.throwGSSException(GSSException.NO_CRED,
                                                 0,
                                                 MSGS[41],
                                                 new String[] { ke.toString() });
            }
            
            /*
             * Set the service keys if we have a ticket
             */
            if (creds != null && mykeys != null) {
                try {
                    creds.setServiceKeys(mykeys);
                }
                catch(Exception e) {
                    I18NException.throwGSSException(GSSException.FAILURE,
                                                    0,
                                                    MSGS[40],
                                                    new String[] { e.toString() });
                }            
            }
        } else if(keys != null) {
            // Build the credentials from the service keys alone
            mykeys = new EncryptionKey[keys.length];
            for (int i=0; i<keys.length; i++) {
                byte[] material = keys[i].getEncoded();
                int key_type = keys[i].getKeyType();
                Integer version = new Integer(keys[i].getVersionNumber());
                mykeys[i] = new EncryptionKey(material, key_type, version);
            }

            try {
                // Without a ticket, the client name comes from the principal of the first key.
                creds = new Credentials(keys[0].getPrincipal().getName(), mykeys);
            } catch (KrbException ke) {
                I18NException.throwGSSException(GSSException.NO_CRED,
                                                0,
                                                MSGS[38],
                                                new String[] { ke.toString() });
            }
        }
        
        // Reached when there was neither a ticket nor any keys, or when building the credentials
        // failed without throwing.
        if (creds == null) {
            I18NException.throwGSSException(GSSException.NO_CRED,
                                            0, 
                                            MSGS[39], 
                                            new String[] { principal });
        }
        return creds;
    }
    
    /**
     * Package-level accessors for the private state of a consumer. loadCredentials passes this
     * instance to its privileged actions.
     */
    static Subject getSubject(KerberosTokenConsumer k) {
    	return k.subject;
    }
    
    static boolean getUseSubjectCreds(KerberosTokenConsumer k) {
    	return k.useSubjectCreds;
    }
    
    static Subject setSubject(KerberosTokenConsumer k, Subject s) {
        k.subject = s;
        return k.subject;
    }
    
    static Debug getDebug(KerberosTokenConsumer k) {
    	return k.debug;
    }

    /*
     * The helpers below decode the class's encoded string constants.
     */
    private static char[] toCharsOuter(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x2e;
        return chars;
    }

    /**
     * XORs each character with a key chosen by index mod 5 (64, 42, 5, 38, 46 in turn). Example:
     * index 7 gives 7 mod 5 = 2, so key 5. The result is interned.
     */
    private static String xorOuter(char[] chars) {
        int index = 0;
        if (chars.length == 0) return "";
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[index] ^= key;
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Same rule as toCharsOuter, except that a lone character is XORed with 0x1b.
     */
    private static char[] toCharsInner(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x1b;
        return chars;
    }

    /**
     * Same rule as xorOuter, with the key cycle 86, 80, 93, 12, 27. An empty array gives back an
     * empty string.
     */
    private static String xorInner(char[] chars) {
        int index = 0;
        if (chars.length == 0) return "";
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] ^= key;
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    static {
        // Each entry passes through the inner transforms and then the outer ones. All 68 slots are
        // filled before MSGS is published.
        String[] messages = new String[68];
        charsetName = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[0] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[1] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[2] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[3] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[4] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[5] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[6] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[7] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[8] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[9] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[10] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[11] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[12] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[13] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[14] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[15] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[16] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[17] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[18] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[19] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[20] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[21] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[22] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[23] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[24] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[25] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[26] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[27] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[28] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[29] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[30] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[31] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[32] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[33] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[34] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[35] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[36] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[37] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[38] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[39] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[40] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[41] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[42] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[43] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[44] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[45] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[46] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[47] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[48] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[49] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[50] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[51] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[52] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[53] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[54] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[55] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[56] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[57] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[58] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[59] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[60] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[61] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[62] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[63] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[64] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[65] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[66] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        messages[67] = xorOuter(toCharsOuter(xorInner(toCharsInner(""))));
        MSGS = messages;
        try {
            // Built only after MSGS is set, because the mechanism OID text is entry 67. A failure
            // is logged and leaves MECH_TYPE_KRB5 null.
            MECH_TYPE_KRB5 = new Oid(MSGS[67]);
        } catch (Exception ex) {
        	new Debug().out(Debug.OPTS_CAT_CREDENTIAL, xorOuter(toCharsOuter(xorInner(toCharsInner("")))) + ex);
        }
    }
}
