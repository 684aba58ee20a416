/*
 * Loads the device list in the background from whichever cloud server the stored isOldURL flag
 * selects, turning old-server results into GetDeviceResponse so that callers handle a single type.
 */
package com.sollevia.chacondio.cloud.loader;

import android.content.Context;

import com.sollevia.chacondio.cloud.DataProvider;
import com.sollevia.chacondio.cloud.model.GetDeviceResponse;
import com.sollevia.chacondio.cloud.model.GetDeviceResponseOld;
import com.sollevia.chacondio.helper.PreferencesHelper;
import com.sollevia.common.loader.AbstractAsyncTaskLoader;

public final class GetDevicesLoader extends AbstractAsyncTaskLoader<GetDeviceResponse> {

    public GetDevicesLoader(final Context context) {
        super(context);
    }

    public GetDeviceResponse loadInBackground() {
        GetDeviceResponse response = null;

        if (PreferencesHelper.isOldURL(getContext())) {
            GetDeviceResponseOld responseOld = DataProvider.getRemoteBoxesOld();
            // An old reply that is missing or flagged as an error gives null; otherwise devices,
            // code and message are copied, the message going into the error field.
            if (responseOld != null && !responseOld.error) {
                response = new GetDeviceResponse();
                response.boxes = responseOld.devices;
                response.code = responseOld.code;
                response.error = responseOld.message;
            }
        }
        else {
            response = DataProvider.getRemoteBoxes();
        }

        return response;
    }
}
