package com.sollevia.chacondio.api.provider;

/**
 * Box account a call needs; its ordinal travels in the ACTION_LOGIN broadcast.
 */
public enum AuthType {
    USER,
    ADMIN
}
