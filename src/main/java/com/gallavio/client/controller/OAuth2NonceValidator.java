/*
 * Checks an OAuth2 ID token against a nonce issued earlier by the same instance. generateNonce
 * stores a random UUID string; validate parses the token as a signed JWT, compares its nonce claim
 * with the stored value, then verifies an RS256 signature using a public key looked up by the
 * token's key id in the customization map. Nonce problems raise InvalidNonceException and every
 * parsing, key or signature problem raises InvalidSignatureException.
 */
package com.gallavio.client.controller;

import app.codec.Base642;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.UUID;

public class OAuth2NonceValidator {

	private Customization customization;

	public static class InvalidNonceException extends Exception {
		public InvalidNonceException(String msg) {
			super(msg);
		}

		public InvalidNonceException(Throwable e) {
			super(e);
		}
	}

	public static class InvalidSignatureException extends Exception {
		public InvalidSignatureException(String msg) {
			super(msg);
		}

		public InvalidSignatureException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Null until generateNonce() runs; until then validate always throws, because a null claim
	 * fails and a non-null claim never equals null.
	 */
	private String nonce;

	public OAuth2NonceValidator(Customization customization) {
		this.customization = customization;
	}

	private void validateNonce(SignedJWT jwt) throws InvalidNonceException {
		String tokenNonce;

		try {
			// A missing payload or a non-string nonce claim lands in the catch and is wrapped.
			tokenNonce = (String) jwt.getPayload().toJSONObject().get("nonce");
		} catch(Throwable t) {
			Logger.errorWithCause("OAuth2NonceValidator", "Failed to validate nonce", t);
			throw new InvalidNonceException(t);
		}

		if (tokenNonce == null || !tokenNonce.equals(nonce)) {
			throw new InvalidNonceException("Nonce mismatch. Expected:'" + nonce + "' actual:'" + tokenNonce + "'");
		}
	}

	private void verifySignature(SignedJWT jwt) throws InvalidSignatureException {
		String kid = jwt.getHeader().getKeyID();

		Map<String, String> publicKeys = customization.getOAuth2SignatureValidationMap();

		// A null map, an unknown kid and a blank map value all end in the same exception below.
		String modulus = null;
		if (publicKeys != null && publicKeys.containsKey(kid)) {
			modulus = publicKeys.get(kid);
		}

		if (StringUtil.isBlank(modulus)) {
			throw new InvalidSignatureException("Can't find public key for kid='" + kid + "'");
		}

		RSAPublicKey publicKey = null;
		try {
			// The map value is Base64-decoded and read as an X.509-encoded RSA public key.
			byte[] pubKeyBytes = Base642.decodeString(modulus);
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pubKeyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = (RSAPublicKey)keyFactory.generatePublic(publicKeySpec);
		} catch(Throwable t) {
			throw new InvalidSignatureException(t);
		}

		boolean result = false;
		// Only RS256 is accepted, compared case-insensitively, before any verification is
		// attempted.
		if(!"RS256".equalsIgnoreCase(jwt.getHeader().getAlgorithm().getName())) {
			throw new InvalidSignatureException("Invalid signature. Token must be signed with RS256 algorithm.");
		}
		RSASSAVerifier verifier = new RSASSAVerifier(publicKey);
		try {
			result = jwt.verify(verifier);
		} catch (JOSEException e) {
			throw new InvalidSignatureException(e);
		}
		if (!result) {
			throw new InvalidSignatureException("JWT signature verification failed");
		}
	}

	public final String generateNonce() {
		nonce = createRandomNonce();
		return nonce;
	}

	/**
	 * Subclasses may override this; generateNonce is final, so the stored nonce always comes from
	 * this hook.
	 */
	protected String createRandomNonce() {
		return UUID.randomUUID().toString();
	}

	public void validate(String idToken) throws InvalidNonceException, InvalidSignatureException {
		// A null or blank token is reported as a signature failure, not a nonce failure.
		if(StringUtil.isBlank(idToken)) {
			throw new InvalidSignatureException("Empty token");
		}

		SignedJWT jwt;
		try {
			jwt = SignedJWT.parse(idToken);
		} catch (Throwable e) {
			throw new InvalidSignatureException(e);
		}

		if(jwt == null) {
			throw new InvalidSignatureException("Failed to parse id token");
		}

		// The nonce is checked first, so a token with a wrong nonce reports InvalidNonceException
		// even when its signature is also bad.
		validateNonce(jwt);
		verifySignature(jwt);
	}
}
