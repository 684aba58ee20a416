/*
 * Reads each array element into a Room, keeping "id" and "name" and skipping every other key.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Room;

/**
 * Items: {"id","name"}.
 */
public class RoomsParser extends AbstractListParser<Room> {

    @Override
    protected Room parseItem(SimpleJsonReader reader) throws Exception {
        // A key missing from the element leaves that field as new Room() sets it.
        Room room = new Room();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                room.setId(reader.nextInt());
            } else if (name.equals("name")) {
                room.setName(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return room;
    }
}
