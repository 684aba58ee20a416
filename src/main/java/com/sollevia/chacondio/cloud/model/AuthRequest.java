/*
 * Holds four public string fields for an authentication request, with no logic.
 */
package com.sollevia.chacondio.cloud.model;

public class AuthRequest {

	public String client_secret;
	public String username;
	public String password;
	public String client_id;
}
