package com.sollevia.chacondio.api.parser;

import java.io.InputStream;

/**
 * Parses a JSON stream by pulling its tokens from a SimpleJsonReader.
 */
public abstract class AbstractJsonPullParser<T> implements Parser<T> {

    @Override
    public T parse(InputStream in) throws Exception {
        SimpleJsonReader reader = new SimpleJsonReader(in);
        try {
            return parse(reader);
        } finally {
            reader.close();
        }
    }

    protected abstract T parse(SimpleJsonReader reader) throws Exception;
}
