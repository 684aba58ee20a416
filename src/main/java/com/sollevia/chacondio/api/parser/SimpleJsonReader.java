/*
 * Wraps Gson's JsonReader over a UTF-8 stream and exposes only the calls the parsers use, so they
 * depend on this class alone.
 */
package com.sollevia.chacondio.api.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Pull reader over a UTF-8 JSON stream. Numbers written as strings are read as numbers.
 */
public class SimpleJsonReader {

    private final JsonReader mReader;

    public SimpleJsonReader(InputStream in) throws IOException {
        // The stream is decoded as UTF-8 whatever the platform default is.
        mReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        // Lenient mode also accepts JSON that is not strict, such as unquoted names or
        // single-quoted strings.
        mReader.setLenient(true);
    }

    public void beginObject() throws IOException {
        mReader.beginObject();
    }

    public void endObject() throws IOException {
        mReader.endObject();
    }

    public void beginArray() throws IOException {
        mReader.beginArray();
    }

    public void endArray() throws IOException {
        mReader.endArray();
    }

    public boolean hasNext() throws IOException {
        return mReader.hasNext();
    }

    public String nextName() throws IOException {
        return mReader.nextName();
    }

    public int nextInt() throws IOException {
        // Gson parses a quoted value such as "12" as a number here, and throws when the value is
        // not exactly an int, such as 1.5.
        return mReader.nextInt();
    }

    public long nextLong() throws IOException {
        return mReader.nextLong();
    }

    public double nextDouble() throws IOException {
        return mReader.nextDouble();
    }

    public String nextString() throws IOException {
        return mReader.nextString();
    }

    public boolean nextBoolean() throws IOException {
        return mReader.nextBoolean();
    }

    public void skipValue() throws IOException {
        // Skips a whole value, nested objects and arrays included.
        mReader.skipValue();
    }

    public void close() throws IOException {
        // Closing the JsonReader also closes the stream given to the constructor.
        mReader.close();
    }
}
