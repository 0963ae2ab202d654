/*
 * Stands between the GSSContext API and one mechanism's GSSContextSpi, which the manager creates.
 * A new initiator or acceptor gets it at its first token call, and an imported context gets it at
 * construction. Until then the getters report this object's fields, and afterwards nearly every
 * call is forwarded. The stream forms read one token, or the whole input, into an array, call the
 * array form and write its result.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
	A GSSContext over the context of one mechanism. The initiator creates the
	mechanism context at its first token; the acceptor learns the mechanism
	from the header of the first token it gets. Requests made before then are
	kept and handed on.
 */
public class GSSContextImpl implements GSSContext {
	private GSSManagerImpl manager;
	/**
	 * Null before the first token of a new initiator or acceptor, and again after dispose;
	 * context() turns that state into NO_CONTEXT.
	 */
	private GSSContextSpi mechCtxt = null;
	private Oid mech;
	private GSSName peer;
	private GSSCredentialImpl myCred;
	private boolean initiator;
	private int lifetime = DEFAULT_LIFETIME;
	// Requests kept until the mechanism context exists; null when not made
	private Boolean mutualAuth, replayDet, sequenceDet, credDeleg, anonymity, conf, integ;
	private ChannelBinding channelBinding;

	/**
	 * Initiator side; myCred must be null or a GSSCredentialImpl, because any other GSSCredential
	 * fails the cast.
	 */
	GSSContextImpl(GSSManagerImpl aMgr, GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
			throws GSSException {
		manager = aMgr;
		this.peer = peer;
		this.mech = mech == null ? GSSManagerImpl.getMechTypeKrb5() : mech;
		this.myCred = (GSSCredentialImpl) myCred;
		this.lifetime = lifetime;
		initiator = true;
	}

	/**
	 * Acceptor side: mech is learned from the first token, and initiator keeps its default of
	 * false.
	 */
	GSSContextImpl(GSSManagerImpl aMgr, GSSCredential acceptorCred) throws GSSException {
		manager = aMgr;
		myCred = (GSSCredentialImpl) acceptorCred;
	}

	/**
	 * Reverses export: Oid's stream constructor reads the DER oid at the front, and every byte
	 * after it goes to the mechanism. The request fields stay null, but the getters ask the
	 * rebuilt mechanism context instead.
	 */
	GSSContextImpl(GSSManagerImpl aMgr, byte[] exported) throws GSSException {
		manager = aMgr;
		ByteArrayInputStream in = new ByteArrayInputStream(exported);
		mech = new Oid(in);
		mechCtxt = manager.createMechContext(in.readAllBytes(), mech);
		initiator = mechCtxt.isInitiator();
	}

	// The element of my credential for the mechanism; null for the default credential
	private GSSCredentialSpi credElement() throws GSSException {
		// With no credential, the factory is handed null and uses its default one.
		if (myCred == null)
			return null;
		GSSCredentialSpi element = myCred.getElement(mech);
		// A credential that lacks this mechanism is an error, rather than a fall back to the
		// default.
		if (element == null)
			I18NException.throwGSSException(GSSException.NO_CRED, 0,
				"the credential has no element for mechanism {0}", new Object[] { mech });
		return element;
	}

	// Hands the kept requests on to the new mechanism context
	private void handOnRequests() throws GSSException {
		if (mutualAuth != null) mechCtxt.requestMutualAuth(mutualAuth);
		if (replayDet != null) mechCtxt.requestReplayDet(replayDet);
		if (sequenceDet != null) mechCtxt.requestSequenceDet(sequenceDet);
		if (credDeleg != null) mechCtxt.requestCredDeleg(credDeleg);
		if (anonymity != null) mechCtxt.requestAnonymity(anonymity);
		if (conf != null) mechCtxt.requestConf(conf);
		if (integ != null) mechCtxt.requestInteg(integ);
		// Unlike the flags, lifetime has no unset state, so an initiator always hands it on and an
		// acceptor never does.
		if (initiator) mechCtxt.requestLifetime(lifetime);
		if (channelBinding != null) mechCtxt.setChannelBinding(channelBinding);
	}

	private GSSContextSpi context() throws GSSException {
		if (mechCtxt == null)
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "the context is not established");
		return mechCtxt;
	}

	/**
	 * The first call ignores its input: it canonicalizes the peer for mech, creates the mechanism
	 * context, hands on the kept requests and passes a null token so the mechanism produces the
	 * first token. Later calls copy len bytes from offset.
	 */
	public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
		if (!initiator)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "an acceptor cannot initiate");
		byte[] token = null;
		if (mechCtxt == null) {
			GSSName target = peer.canonicalize(mech);
			mechCtxt = manager.createMechContext(((GSSNameImpl) target).getMechName(mech),
				credElement(), lifetime, mech);
			// Requests go on before the mechanism's first initSecContext, so they are in place
			// when the first token is made.
			handOnRequests();
		} else {
			token = new byte[len];
			System.arraycopy(inputBuf, offset, token, 0, len);
		}
		return mechCtxt.initSecContext(token);
	}

	public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		// The first call reads nothing from the stream, since the array form ignores input then.
		// The result counts the bytes written, and is 0 when the mechanism gives no token.
		byte[] token = mechCtxt == null ? new byte[0] : readToken(inStream);
		return write(initSecContext(token, 0, token.length), outStream);
	}

	public byte[] acceptSecContext(byte[] inTok, int offset, int len) throws GSSException {
		if (initiator)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "an initiator cannot accept");
		byte[] token = new byte[len];
		// TokenHeader parses the copy through a stream of its own, so the whole token, header
		// included, still reaches the mechanism.
		System.arraycopy(inTok, offset, token, 0, len);
		if (mechCtxt == null) {
			// Only the first token's header names the mechanism; a token that does not start with
			// 0x60 fails here with DEFECTIVE_TOKEN.
			mech = new TokenHeader(new ByteArrayInputStream(token)).getMechanism();
			mechCtxt = manager.createMechContext(credElement(), mech);
			handOnRequests();
		}
		return mechCtxt.acceptSecContext(token);
	}

	public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		byte[] token = readToken(inStream);
		write(acceptSecContext(token, 0, token.length), outStream);
	}

	// Reads one DER-framed context token: its tag, its length and its contents
	private static byte[] readToken(InputStream is) throws GSSException {
		// Bytes read through recording's single-byte read are copied into seen, which catches the
		// tag and the length. The contents come from the raw stream and are appended once, so seen
		// ends as the whole token. Example: 60 82 01 00 gives length 256, so 256 more bytes are
		// read and 260 are returned. The tag's value is not checked, and a short stream ends in
		// DEFECTIVE_TOKEN.
		final ByteArrayOutputStream seen = new ByteArrayOutputStream();
		InputStream recording = new FilterInputStream(is) {
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0)
					seen.write(b);
				return b;
			}
		};
		try {
			recording.read();
			int len = TokenHeader.readLength(recording);
			byte[] contents = is.readNBytes(len);
			if (contents.length != len)
				throw new IOException("end of token");
			seen.write(contents);
		} catch (IOException e) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
				"cannot read the token: {0}", new String[] { e.toString() });
		}
		return seen.toByteArray();
	}

	private static byte[] readAll(InputStream is) throws GSSException {
		try {
			return is.readAllBytes();
		} catch (IOException e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				"cannot read the input: {0}", new String[] { e.toString() });
			// throwGSSException is declared void, so Java needs this return even though the call
			// always throws.
			return null;
		}
	}

	private static int write(byte[] token, OutputStream os) throws GSSException {
		// A null token, the mechanism's way of having nothing to send, writes nothing and counts
		// 0.
		if (token == null)
			return 0;
		try {
			os.write(token);
			os.flush();
		} catch (IOException e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				"cannot write the token: {0}", new String[] { e.toString() });
		}
		return token.length;
	}

	public boolean isEstablished() {
		return mechCtxt != null && mechCtxt.isEstablished();
	}

	public void dispose() throws GSSException {
		if (mechCtxt != null)
			mechCtxt.dispose();
		// Clearing mechCtxt makes a second dispose do nothing, and later per-message calls throw
		// NO_CONTEXT.
		mechCtxt = null;
	}

	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
		return context().getWrapSizeLimit(qop, confReq, maxTokenSize);
	}

	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		return context().wrap(inBuf, offset, len, msgProp);
	}

	public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
			throws GSSException {
		byte[] msg = readAll(inStream);
		write(wrap(msg, 0, msg.length, msgProp), outStream);
	}

	public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		return context().unwrap(inBuf, offset, len, msgProp);
	}

	public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
			throws GSSException {
		byte[] token = readAll(inStream);
		write(unwrap(token, 0, token.length, msgProp), outStream);
	}

	public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
		return context().getMIC(inMsg, offset, len, msgProp);
	}

	public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp)
			throws GSSException {
		byte[] msg = readAll(inStream);
		write(getMIC(msg, 0, msg.length, msgProp), outStream);
	}

	public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
			int msgLen, MessageProp msgProp) throws GSSException {
		context().verifyMIC(inTok, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
	}

	public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
			throws GSSException {
		byte[] token = readAll(tokStream);
		byte[] msg = readAll(msgStream);
		verifyMIC(token, 0, token.length, msg, 0, msg.length, msgProp);
	}

	/**
	    The mechanism's OID, DER encoded, before the mechanism's own token
	 */
	public byte[] export() throws GSSException {
		byte[] token = context().export();
		// A mechanism that returns null cannot export its context, so the caller gets UNAVAILABLE.
		if (token == null)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "the context cannot be exported");
		byte[] oid = mech.getDER();
		// The byte[] constructor reads this layout back. For example, an 11-byte oid and a 40-byte
		// token give 51 bytes, with the token starting at index 11.
		byte[] exported = new byte[oid.length + token.length];
		System.arraycopy(oid, 0, exported, 0, oid.length);
		System.arraycopy(token, 0, exported, oid.length, token.length);
		return exported;
	}

	public void requestMutualAuth(boolean state) throws GSSException {
		// Each request is kept even once the mechanism context exists, and is also passed on at
		// once; the other request methods below work the same way.
		mutualAuth = state;
		if (mechCtxt != null) mechCtxt.requestMutualAuth(state);
	}

	public void requestReplayDet(boolean state) throws GSSException {
		replayDet = state;
		if (mechCtxt != null) mechCtxt.requestReplayDet(state);
	}

	public void requestSequenceDet(boolean state) throws GSSException {
		sequenceDet = state;
		if (mechCtxt != null) mechCtxt.requestSequenceDet(state);
	}

	public void requestCredDeleg(boolean state) throws GSSException {
		credDeleg = state;
		if (mechCtxt != null) mechCtxt.requestCredDeleg(state);
	}

	public void requestAnonymity(boolean state) throws GSSException {
		anonymity = state;
		if (mechCtxt != null) mechCtxt.requestAnonymity(state);
	}

	public void requestConf(boolean state) throws GSSException {
		conf = state;
		if (mechCtxt != null) mechCtxt.requestConf(state);
	}

	public void requestInteg(boolean state) throws GSSException {
		integ = state;
		if (mechCtxt != null) mechCtxt.requestInteg(state);
	}

	public void requestLifetime(int lifetime) throws GSSException {
		this.lifetime = lifetime;
		if (mechCtxt != null) mechCtxt.requestLifetime(lifetime);
	}

	public void setChannelBinding(ChannelBinding cb) throws GSSException {
		channelBinding = cb;
		if (mechCtxt != null) mechCtxt.setChannelBinding(cb);
	}

	public boolean getCredDelegState() {
		// Before the mechanism context exists, a getter reports the request, so a request never
		// made reads as false; afterwards it reports the mechanism's state.
		return mechCtxt != null ? mechCtxt.getCredDelegState() : Boolean.TRUE.equals(credDeleg);
	}

	public boolean getMutualAuthState() {
		return mechCtxt != null ? mechCtxt.getMutualAuthState() : Boolean.TRUE.equals(mutualAuth);
	}

	public boolean getReplayDetState() {
		return mechCtxt != null ? mechCtxt.getReplayDetState() : Boolean.TRUE.equals(replayDet);
	}

	public boolean getSequenceDetState() {
		return mechCtxt != null ? mechCtxt.getSequenceDetState() : Boolean.TRUE.equals(sequenceDet);
	}

	public boolean getAnonymityState() {
		return mechCtxt != null ? mechCtxt.getAnonymityState() : Boolean.TRUE.equals(anonymity);
	}

	public boolean isTransferable() throws GSSException {
		return context().isTransferable();
	}

	public boolean isProtReady() {
		return mechCtxt != null && mechCtxt.isProtReady();
	}

	public boolean getConfState() {
		return mechCtxt != null ? mechCtxt.getConfState() : Boolean.TRUE.equals(conf);
	}

	public boolean getIntegState() {
		return mechCtxt != null ? mechCtxt.getIntegState() : Boolean.TRUE.equals(integ);
	}

	public int getLifetime() {
		// Before the mechanism context exists, this is the requested lifetime or DEFAULT_LIFETIME.
		return mechCtxt != null ? mechCtxt.getLifetime() : lifetime;
	}

	public GSSName getSrcName() throws GSSException {
		// The manager wraps the mechanism's name element as a GSSName; before the first token this
		// throws NO_CONTEXT.
		return manager.createName(context().getSrcName());
	}

	public GSSName getTargName() throws GSSException {
		return manager.createName(context().getTargName());
	}

	public Oid getMech() throws GSSException {
		// Null for an acceptor until its first token has been read.
		return mech;
	}

	public GSSCredential getDelegCred() throws GSSException {
		GSSCredentialSpi deleg = context().getDelegCred();
		// Null when nothing was delegated; otherwise the manager wraps the element as a
		// GSSCredential.
		return deleg == null ? null : manager.createCredentialImpl(deleg);
	}

	public boolean isInitiator() throws GSSException {
		return initiator;
	}
}
