package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Response;

/**
 * Easylink responses come as normal json object with some metadata in it. So every class parsing responses from easylink must extends this one.
 */
public abstract class AbstractEasylinkParser<T> extends AbstractJsonPullParser<Response<T>> {

    @Override
    protected Response<T> parse(SimpleJsonReader reader) throws Exception {
        final Response<T> res = new Response<T>();

        // Tri-state: null until the first "error" or "code" key decides the format. "error" first
        // means a numeric box error. "code" first means any later "error" is text. A "code" after
        // a numeric "error" overwrites res.error.
        Boolean isBoxResponse = null;
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
                case "error":
                    if (isBoxResponse == null) {
                        isBoxResponse = true;
                    }
                    if (isBoxResponse) {
                        res.error = reader.nextInt();
                    } else {
                        // Once a "code" has been seen, "error" holds a textual description
                        res.message = reader.nextString();
                    }
                    break;
                case "code":
                    // Error with a code + a message instead of an error tag
                    isBoxResponse = false;
                    res.error = reader.nextInt();
                    break;
                case "message":
                    res.message = reader.nextString();
                    break;
                case "data":
                    res.data = parseData(reader);
                    break;
                case "error_description":
                    res.error_description = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        
        return res;
    }
    
    /**
     * Called only when a "data" key is present. It must consume exactly that one value, or the
     * outer loop loses its place.
     */
    protected abstract T parseData(SimpleJsonReader reader) throws Exception;
}
