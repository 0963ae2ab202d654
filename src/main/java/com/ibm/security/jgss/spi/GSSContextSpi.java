package com.ibm.security.jgss.spi;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
	A mechanism specific security context, implemented by a mechanism provider.
	Tokens are whole byte arrays; GSSContextImpl reads and writes the streams.
 */
public interface GSSContextSpi {
	/** Returns the next token for the peer, or null; the first call gets a null token */
	byte[] initSecContext(byte[] token) throws GSSException;

	/** Returns the next token for the peer, or null */
	byte[] acceptSecContext(byte[] token) throws GSSException;

	boolean isEstablished();

	void dispose() throws GSSException;

	int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

	byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

	byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

	byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException;

	void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
			MessageProp msgProp) throws GSSException;

	/** The mechanism's own interprocess token */
	byte[] export() throws GSSException;

	void requestMutualAuth(boolean state) throws GSSException;

	void requestReplayDet(boolean state) throws GSSException;

	void requestSequenceDet(boolean state) throws GSSException;

	void requestCredDeleg(boolean state) throws GSSException;

	void requestAnonymity(boolean state) throws GSSException;

	void requestConf(boolean state) throws GSSException;

	void requestInteg(boolean state) throws GSSException;

	void requestLifetime(int lifetime) throws GSSException;

	void setChannelBinding(ChannelBinding cb) throws GSSException;

	boolean getCredDelegState();

	boolean getMutualAuthState();

	boolean getReplayDetState();

	boolean getSequenceDetState();

	boolean getAnonymityState();

	boolean isTransferable() throws GSSException;

	boolean isProtReady();

	boolean getConfState();

	boolean getIntegState();

	int getLifetime();

	GSSNameSpi getSrcName() throws GSSException;

	GSSNameSpi getTargName() throws GSSException;

	/** The delegated credential element, or null */
	GSSCredentialSpi getDelegCred() throws GSSException;

	boolean isInitiator() throws GSSException;
}
