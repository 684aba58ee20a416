/*
 * Turns one response stream into a T, throwing on bad input.
 */
package com.sollevia.chacondio.api.parser;

import java.io.InputStream;

public interface Parser<T> {
    T parse(InputStream in) throws Exception;
}
