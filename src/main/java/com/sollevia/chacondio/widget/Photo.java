/*
 * Serializable holder pairing a name with an image string; both fields are public and mutable.
 */
package com.sollevia.chacondio.widget;

import java.io.Serializable;

public final class Photo implements Serializable {

	/**
	 * A fixed id keeps stored instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	public String name;
	public String image;

	public Photo(String name, String image) {
		this.name = name;
		this.image = image;
	}

}
