/*
 * Easylink discovery over UDP broadcast on port 30303. It sends a fixed text probe and turns each
 * reply whose whitespace-separated fields number exactly two into a LocalEasylink, using the
 * sender's address.
 */
package com.sollevia.chacondio.api.provider;

import android.content.Context;

import com.sollevia.chacondio.api.model.LocalEasylink;

import java.util.regex.Pattern;

public class EasylinkDiscovery extends BroadcastDiscovery<LocalEasylink> {

    private static final int DISCOVERY_PORT = 30303;
    private static final byte[] DISCOVERY_MESSAGE = "Discovery: Who is out there?\0\n".getBytes();
    private static final Pattern splitPattern = Pattern.compile("\\s+");

    public EasylinkDiscovery(Context context, Listener<LocalEasylink> listener) {
        super(context, listener);
    }

    public EasylinkDiscovery(Context context) {
        super(context);
    }

    @Override
    protected int getPort() {
        return DISCOVERY_PORT;
    }

    @Override
    protected byte[] getMessage() {
        return DISCOVERY_MESSAGE;
    }

    @Override
    protected LocalEasylink processResponse(String hostAddress, int port, String response) {
        final LocalEasylink res;
        String[] info = splitPattern.split(response);
        if (info.length == 2) {
            res = LocalEasylink.create(info[0], hostAddress, info[1]);
        } else {
            res = null;
        }

        return res;
    }

}
