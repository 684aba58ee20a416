/*
 * Turns the data value, which must be a JSON array, into a list by giving each element to the
 * subclass's parseItem.
 */
package com.sollevia.chacondio.api.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads "data" as an array, one item at a time.
 */
public abstract class AbstractListParser<T> extends AbstractEasylinkParser<List<T>> {

    @Override
    protected List<T> parseData(SimpleJsonReader reader) throws Exception {
        // An empty array gives an empty list, never null.
        List<T> res = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            res.add(parseItem(reader));
        }
        reader.endArray();
        return res;
    }

    protected abstract T parseItem(SimpleJsonReader reader) throws Exception;
}
