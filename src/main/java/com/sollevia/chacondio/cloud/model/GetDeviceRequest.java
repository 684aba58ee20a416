/*
 * Holds a client secret and an access token as public string fields.
 */
package com.sollevia.chacondio.cloud.model;

public class GetDeviceRequest {

	public String client_secret;
	public String access_token;
}
