/*
 * Holds a reply code, a list of RemoteEasylink boxes and two error strings.
 */
package com.sollevia.chacondio.cloud.model;

import java.util.List;

public class GetDeviceResponse {

	public int code;
	public List<RemoteEasylink> boxes;
	public String error;
	public String error_description;
}
