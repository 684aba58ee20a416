package com.sollevia.chacondio.api.parser;

/**
 * For calls that give no data: only the envelope counts.
 */
public class VoidParser extends AbstractEasylinkParser<Void> {

    @Override
    protected Void parseData(SimpleJsonReader reader) throws Exception {
        reader.skipValue();
        return null;
    }
}
