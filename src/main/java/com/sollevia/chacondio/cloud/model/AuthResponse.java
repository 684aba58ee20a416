/*
 * Holds an authentication reply: an int code plus token, box and expiry strings.
 */
package com.sollevia.chacondio.cloud.model;

public class AuthResponse {

	public int code;
	public String access_token;
	public String refresh_token;
	public String box_id;
	public String expires_in;
	public String token_type;
}
