package com.sollevia.chacondio.api.model;

import java.util.Locale;

/**
 * A box that answered the UDP discovery on the LAN: its name, its MAC address and the address
 * that the answer came from.
 */
public class LocalEasylink implements Easylink {

    private static final String CGI_PATH = "/cgi-bin/api.cgi";

    private final String mName;
    private final String mHostAddress;
    private final String mMacAddress;

    private LocalEasylink(String name, String hostAddress, String macAddress) {
        mName = name;
        mHostAddress = hostAddress;
        mMacAddress = macAddress;
    }

    /** The two tokens of the discovery reply are the box's name and MAC address, in that order. */
    public static LocalEasylink create(String name, String hostAddress, String macAddress) {
        return new LocalEasylink(name, hostAddress, macAddress);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getMacAddress() {
        return mMacAddress;
    }

    @Override
    public String getLocalServerAddress() {
        return String.format(Locale.US, "http://%s:80%s", mHostAddress, CGI_PATH);
    }

    @Override
    public String getRemoteServerAddress() {
        return null;
    }

    @Override
    public String[] getServerAddresses() {
        return new String[]{getLocalServerAddress()};
    }

    /** The LAN address: it names the box for the box's own web pages. */
    @Override
    public String getId() {
        return mHostAddress;
    }

    @Override
    public String getInfo() {
        return String.format(Locale.getDefault(), "%s\n%s\n%s", mName, getLocalServerAddress(), mMacAddress);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Easylink)) return false;
        return mMacAddress.equals(((Easylink) o).getMacAddress());
    }

    @Override
    public int hashCode() {
        return mMacAddress.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
