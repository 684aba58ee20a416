/*
 * Holds a room's id and name, which are changed through setters and parcelled as an int followed
 * by a string. toString returns the name, which is null until it is set.
 */
package com.sollevia.chacondio.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Room implements Parcelable {

    private int mId;
    private String mName;

    public Room() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, id then name, must match the read order in createFromParcel.
        dest.writeInt(mId);
        dest.writeString(mName);
    }

    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel source) {
            // Fields are filled directly rather than through the setters.
            Room room = new Room();
            room.mId = source.readInt();
            room.mName = source.readString();
            return room;
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };
}
