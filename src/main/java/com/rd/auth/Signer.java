package com.rd.auth;

/**
 * Signs the auth headers: SHA-1 hex, as the live requests are signed.
 */
class Signer {

	public static String sign(String str) {
		return RdHttpClient.sha1(str);
	}
}
