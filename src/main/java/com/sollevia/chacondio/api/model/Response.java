package com.sollevia.chacondio.api.model;

/**
 * Result of a box call: error 0 is success, 5 asks for box login, 401 for a new cloud token.
 */
public class Response<T> {
    public T data;
    public int error;
    public String message;
    public String error_description;

    public Response() {
    }

    public static <T> Response<T> error(int error) {
        Response<T> res = new Response<T>();
        res.error = error;
        return res;
    }
}
