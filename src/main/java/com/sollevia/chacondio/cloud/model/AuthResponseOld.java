/*
 * Holds a single public token string, with no logic.
 */
package com.sollevia.chacondio.cloud.model;

public class AuthResponseOld {

	public String token;
}
