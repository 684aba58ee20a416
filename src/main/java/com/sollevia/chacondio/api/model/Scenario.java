/*
 * Holds a scenario's id and name, parcelled as an int followed by a string. The protected Parcel
 * constructor reads in the same order, so a subclass can call it to read these two fields first
 * and then read its own.
 */
package com.sollevia.chacondio.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Scenario implements Parcelable {

    private int mId;
    private String mName;

    public Scenario() {
    }

    /**
     * Must read exactly what writeToParcel writes, in the same order, because ScenarioDetail keeps
     * reading from the same Parcel afterwards.
     */
    protected Scenario(Parcel source) {
        mId = source.readInt();
        mName = source.readString();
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
        dest.writeInt(mId);
        dest.writeString(mName);
    }

    public static final Creator<Scenario> CREATOR = new Creator<Scenario>() {
        @Override
        public Scenario createFromParcel(Parcel source) {
            return new Scenario(source);
        }

        @Override
        public Scenario[] newArray(int size) {
            return new Scenario[size];
        }
    };
}
