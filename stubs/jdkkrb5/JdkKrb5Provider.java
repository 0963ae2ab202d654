/*
	A stand-in for a real Kerberos V5 mechanism provider (not main code): it hands
	every call on to the JDK's own org.ietf.jgss Kerberos (GSSManager.getInstance()),
	wrapping the JDK's GSSName, GSSCredential and GSSContext in the SPI types.
 */
package jdkkrb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Arrays;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class JdkKrb5Provider extends Provider {
	static final Oid KRB5 = oid("1.2.840.113554.1.2.2");
	static final Oid KRB5_PRINCIPAL = oid("1.2.840.113554.1.2.2.1");
	static final GSSManager JDK = GSSManager.getInstance();

	public JdkKrb5Provider() {
		super("JdkKrb5", "1.0", "Kerberos V5 over the JDK's org.ietf.jgss");
		put(KRB5.toString(), Factory.class.getName());
	}

	private static Oid oid(String s) {
		try {
			return new Oid(s);
		} catch (GSSException e) {
			throw new IllegalStateException(e);
		}
	}

	static GSSName jdk(GSSNameSpi n) {
		return n == null ? null : ((Name)n).name;
	}

	static GSSCredential jdk(GSSCredentialSpi c) {
		return c == null ? null : ((Cred)c).cred;
	}

	/** The mechanism factory the provider names */
	public static class Factory implements MechanismFactory {
		public Oid[] getNameTypes() throws GSSException {
			return JDK.getNamesForMech(KRB5);
		}

		public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException {
			return new Name(JDK.createName(nameStr, nameType, KRB5));
		}

		public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
			// Unlike the JDK's createName with NT_EXPORT_NAME, which parses the 04 01 token
			// header, this stub reads the bytes as a bare UTF-8 principal.
			if (GSSName.NT_EXPORT_NAME.equals(nameType))
				return getNameElement(new String(name, StandardCharsets.UTF_8), KRB5_PRINCIPAL);
			return new Name(JDK.createName(name, nameType, KRB5));
		}

		public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int usage, int initLifetime,
				int acceptLifetime) throws GSSException {
			int lifetime = usage == GSSCredential.ACCEPT_ONLY ? acceptLifetime : initLifetime;
			return new Cred(JDK.createCredential(jdk(name), lifetime, KRB5, usage));
		}

		public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
				throws GSSException {
			return new Context(JDK.createContext(jdk(peer), KRB5, jdk(myCred), lifetime));
		}

		public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException {
			return new Context(JDK.createContext(jdk(myCred)));
		}

		public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext context)
				throws GSSException {
			return getMechanismContext(myCred);
		}

		public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
			return new Context(JDK.createContext(exportedContext));
		}
	}

	static class Name implements GSSNameSpi {
		final GSSName name;
		final Oid type;

		Name(GSSName name) throws GSSException {
			this.name = name;
			type = name.getStringNameType();
		}

		static Name of(GSSName n) throws GSSException {
			return n == null ? null : new Name(n);
		}

		public Oid getMechanism() { return KRB5; }
		public String toString() { return name.toString(); }
		public Oid getStringNameType() { return type; }
		public boolean isAnonymousName() { return name.isAnonymous(); }

		/** The principal from the JDK's exported name: 04 01, OID length, OID, name length, name */
		public byte[] export() throws GSSException {
			byte[] e = name.export();
			// Unlike the JDK's GSSName.export, which keeps the header, this drops the 2-byte tag,
			// the 2-byte OID length, the OID and the 4-byte name length, so with the 11-byte krb5
			// OID the principal starts at byte 19.
			return Arrays.copyOfRange(e, 8 + ((e[2] & 0xFF) << 8 | (e[3] & 0xFF)), e.length);
		}
	}

	static class Cred implements GSSCredentialSpi {
		final GSSCredential cred;

		Cred(GSSCredential cred) { this.cred = cred; }

		public Oid getMechanism() { return KRB5; }
		public GSSNameSpi getName() throws GSSException { return Name.of(cred.getName(KRB5)); }

		/** 0 for a usage the element lacks, where the JDK's GSSCredential throws */
		public int getInitLifetime() throws GSSException {
			return isInitiatorCredential() ? cred.getRemainingInitLifetime(KRB5) : 0;
		}

		public int getAcceptLifetime() throws GSSException {
			return isAcceptorCredential() ? cred.getRemainingAcceptLifetime(KRB5) : 0;
		}

		public boolean isInitiatorCredential() throws GSSException {
			return cred.getUsage(KRB5) != GSSCredential.ACCEPT_ONLY;
		}

		public boolean isAcceptorCredential() throws GSSException {
			return cred.getUsage(KRB5) != GSSCredential.INITIATE_ONLY;
		}

		public void dispose() throws GSSException { cred.dispose(); }
	}

	static class Context implements GSSContextSpi {
		final GSSContext ctx;

		Context(GSSContext ctx) { this.ctx = ctx; }

		public byte[] initSecContext(byte[] token) throws GSSException {
			byte[] t = token == null ? new byte[0] : token;
			return ctx.initSecContext(t, 0, t.length);
		}

		public byte[] acceptSecContext(byte[] token) throws GSSException {
			return ctx.acceptSecContext(token, 0, token.length);
		}

		public boolean isEstablished() { return ctx.isEstablished(); }
		public void dispose() throws GSSException { ctx.dispose(); }

		public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
			return ctx.getWrapSizeLimit(qop, confReq, maxTokenSize);
		}

		public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
			return ctx.wrap(inBuf, offset, len, msgProp);
		}

		public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
			return ctx.unwrap(inBuf, offset, len, msgProp);
		}

		public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
			return ctx.getMIC(inMsg, offset, len, msgProp);
		}

		public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
				int msgLen, MessageProp msgProp) throws GSSException {
			ctx.verifyMIC(inTok, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
		}

		public byte[] export() throws GSSException { return ctx.export(); }
		public void requestMutualAuth(boolean state) throws GSSException { ctx.requestMutualAuth(state); }
		public void requestReplayDet(boolean state) throws GSSException { ctx.requestReplayDet(state); }
		public void requestSequenceDet(boolean state) throws GSSException { ctx.requestSequenceDet(state); }
		public void requestCredDeleg(boolean state) throws GSSException { ctx.requestCredDeleg(state); }
		public void requestAnonymity(boolean state) throws GSSException { ctx.requestAnonymity(state); }
		public void requestConf(boolean state) throws GSSException { ctx.requestConf(state); }
		public void requestInteg(boolean state) throws GSSException { ctx.requestInteg(state); }
		public void requestLifetime(int lifetime) throws GSSException { ctx.requestLifetime(lifetime); }
		public void setChannelBinding(ChannelBinding cb) throws GSSException { ctx.setChannelBinding(cb); }
		public boolean getCredDelegState() { return ctx.getCredDelegState(); }
		public boolean getMutualAuthState() { return ctx.getMutualAuthState(); }
		public boolean getReplayDetState() { return ctx.getReplayDetState(); }
		public boolean getSequenceDetState() { return ctx.getSequenceDetState(); }
		public boolean getAnonymityState() { return ctx.getAnonymityState(); }
		public boolean isTransferable() throws GSSException { return ctx.isTransferable(); }
		public boolean isProtReady() { return ctx.isProtReady(); }
		public boolean getConfState() { return ctx.getConfState(); }
		public boolean getIntegState() { return ctx.getIntegState(); }
		public int getLifetime() { return ctx.getLifetime(); }
		public GSSNameSpi getSrcName() throws GSSException { return Name.of(ctx.getSrcName()); }
		public GSSNameSpi getTargName() throws GSSException { return Name.of(ctx.getTargName()); }

		public GSSCredentialSpi getDelegCred() throws GSSException {
			GSSCredential c = ctx.getDelegCred();
			return c == null ? null : new Cred(c);
		}

		public boolean isInitiator() throws GSSException { return ctx.isInitiator(); }
	}
}
