package com.sollevia.chacondio.api.model;

/**
 * A box, found on the LAN or through the cloud.
 */
public interface Easylink {
    String getName();

    String getMacAddress();

    /** Box API URL on the LAN, or null. */
    String getLocalServerAddress();

    /** Box API URL through the cloud proxy, or null. */
    String getRemoteServerAddress();

    /** Addresses to try in order; entries may be null. */
    String[] getServerAddresses();

    String getId();

    String getInfo();
}
