/*
 * Holds client credentials, a grant type and a refresh token as public strings.
 */
package com.sollevia.chacondio.cloud.model;

public class GetTokenRequest {

	public String client_secret;
	public String grant_type;
	public String client_id;
	public String refresh_token;
}
