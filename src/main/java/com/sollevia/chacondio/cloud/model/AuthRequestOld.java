/*
 * Holds a username and password as public fields, with no logic.
 */
package com.sollevia.chacondio.cloud.model;

public class AuthRequestOld {

	public String username;
	public String password;
}
