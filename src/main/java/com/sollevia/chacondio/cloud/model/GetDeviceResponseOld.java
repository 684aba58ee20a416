/*
 * Holds an error flag, a code, a message and a list of RemoteEasylink devices.
 */
package com.sollevia.chacondio.cloud.model;

import java.util.List;

public class GetDeviceResponseOld {

	public boolean error;
	public int code;
	public String message;
	public List<RemoteEasylink> devices;

	public GetDeviceResponseOld() {
		error = false;
	}
}
