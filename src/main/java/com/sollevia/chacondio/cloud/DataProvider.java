/*
 * Wraps both Retrofit cloud APIs in static calls that log in, refresh tokens and fetch the user's
 * devices, saving tokens through PreferencesHelper and copying them into EasylinkProvider's static
 * fields. init must run before any other method, because they all read the services and context it
 * sets. Login tries the current server and falls back to the older one when the answer has code
 * 700, recording the choice in the isOldURL flag. Device fetches on the current server refresh an
 * expired token once and retry. Failures are caught and become null or synthetic error responses.
 */
package com.sollevia.chacondio.cloud;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.cloud.model.AuthRequest;
import com.sollevia.chacondio.cloud.model.AuthRequestOld;
import com.sollevia.chacondio.cloud.model.AuthResponse;
import com.sollevia.chacondio.cloud.model.AuthResponseOld;
import com.sollevia.chacondio.cloud.model.GetDeviceRequest;
import com.sollevia.chacondio.cloud.model.GetDeviceResponse;
import com.sollevia.chacondio.cloud.model.GetDeviceResponseOld;
import com.sollevia.chacondio.cloud.model.GetTokenRequest;
import com.sollevia.chacondio.helper.PreferencesHelper;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class DataProvider {

    /**
     * Null until init runs; every method below dereferences these statics.
     */
    private static CloudService sService = null;
    private static CloudServiceOld sServiceOld = null;
    private static Context sApplicationContext = null;

    public static void init(Context context, OkHttpClient httpClient) {
        // The application context is kept so that the static field does not hold on to the
        // caller's Activity.
        sApplicationContext = context.getApplicationContext();

        // One Gson instance serves both adapters, so dates from either API must use the pattern
        // yyyy-MM-dd HH:mm:ss.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(sApplicationContext.getString(R.string.cloud_endpoit))
                .setClient(new OkClient(httpClient))
                .setConverter(new GsonConverter(gson))
                .build();

        // Differs from the adapter above only in its endpoint resource; the OkHttp client and
        // converter are the same.
        RestAdapter restAdapterOld = new RestAdapter.Builder()
                .setEndpoint(sApplicationContext.getString(R.string.cloud_endpoit_old))
                .setClient(new OkClient(httpClient))
                .setConverter(new GsonConverter(gson))
                .build();

        sService = restAdapter.create(CloudService.class);
        sServiceOld = restAdapterOld.create(CloudServiceOld.class);
    }

    public static boolean hasToken() {
        return PreferencesHelper.hasCloudToken(sApplicationContext);
    }

    /**
     * Logs in with the app's client id and secret and returns true when a token came from either
     * server. The token and refresh token, null on failure, are handed to preferences whether or
     * not login worked.
     */
    public static boolean auth(final String login, final String password) {
        String token = null;
        String refreshToken = null;

        AuthRequest authRequest = new AuthRequest();
        authRequest.username = login;
        authRequest.password = password;
        authRequest.client_id = sApplicationContext.getString(R.string.client_id);
        authRequest.client_secret = sApplicationContext.getString(R.string.client_secret);

        try {
            AuthResponse authResponse = sService.auth(authRequest);
            if (authResponse != null) {

                // Code 700 sends the login to the older server; authOld supplies the token, and
                // the refresh token stays null because that API returns none.
                if (authResponse.code == 700) {
                    Log.i("SLR", "Authenticating to old server");
                    token = authOld(login, password);
                }
                else {
                    // Any other code counts as a current-server answer: both tokens are taken as
                    // returned, even if null, and the flag is set to the new URL.
                    token = authResponse.access_token;
                    refreshToken = authResponse.refresh_token;
                    Log.i("SLR", "auth response received");
                    PreferencesHelper.setIsOldURL(sApplicationContext, false);
                    EasylinkProvider.isOldURL = false;
                }
            }
        } catch (Exception e) {
            // A network or parsing failure leaves token null, so false is returned.
            e.printStackTrace();
        }

        PreferencesHelper.setCloudToken(sApplicationContext, token);
        PreferencesHelper.setRefreshToken(sApplicationContext, refreshToken);

        return token != null;
    }

    /**
     * Logs in to the older API with username and password only and returns the token or null. It
     * marks the old server in use and sets EasylinkProvider.accessToken even when no token came
     * back.
     */
    public static String authOld(final String login, final String password) {
        String token = null;

        AuthRequestOld authRequest = new AuthRequestOld();
        authRequest.username = login;
        authRequest.password = password;

        try {
            AuthResponseOld authResponse = sServiceOld.auth(authRequest);
            if (authResponse != null) {
                if (authResponse.token != null) {
                    Log.i("SLR", "auth old - token received");
                    token = authResponse.token;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PreferencesHelper.setCloudToken(sApplicationContext, token);
        PreferencesHelper.setIsOldURL(sApplicationContext, true);
        EasylinkProvider.accessToken = token;
        EasylinkProvider.isOldURL = true;

        Log.i("SLR", "Token saved in preferences");

        return token;
    }

    /**
     * Trades the stored refresh token for a new pair. A 401 or a thrown call returns false and
     * leaves stored tokens untouched; otherwise the received pair is stored, both null if no
     * access token arrived, and the result tells whether an access token was obtained.
     */
    public static boolean getToken() {

        Log.i("SLR", "try to get token ");

        String token = null;
        String refreshToken = null;


        GetTokenRequest getTokenRequest = new GetTokenRequest();
        getTokenRequest.grant_type = "refresh_token";
        getTokenRequest.client_id = sApplicationContext.getString(R.string.client_id);
        getTokenRequest.client_secret = sApplicationContext.getString(R.string.client_secret);
        getTokenRequest.refresh_token = PreferencesHelper.getRefreshToken(sApplicationContext);

        try {
            AuthResponse authResponse = sService.getToken(getTokenRequest.grant_type, getTokenRequest.client_id,
                    getTokenRequest.client_secret, getTokenRequest.refresh_token);
            if (authResponse != null) {

                if (authResponse.code == 401) {
                    return false;
                }

                if (authResponse.access_token != null) {
                    token = authResponse.access_token;
                    refreshToken = authResponse.refresh_token;

                    Log.i("SLR", "get token response received");
                    Log.i("SLR", "get refresh token response received");
                }
            }
        } catch (Exception e) {
            Log.i("SLR", "get token failure = " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        PreferencesHelper.setCloudToken(sApplicationContext, token);
        PreferencesHelper.setRefreshToken(sApplicationContext, refreshToken);
        EasylinkProvider.accessToken = token;
        EasylinkProvider.refreshToken = refreshToken;

        return token != null;
    }

    /**
     * Fetches devices with the stored access token. Returns the server's reply, a synthetic 400
     * "expiration_error" when refresh fails, the HTTP status with "retrofit_error" on an HTTP
     * error, or null on other failures.
     */
    public static GetDeviceResponse getRemoteBoxes() {

        Log.i("SLR", "get remote boxes");

        GetDeviceResponse response = null;

        GetDeviceRequest getDeviceRequest = new GetDeviceRequest();
        getDeviceRequest.access_token = PreferencesHelper.getCloudToken(sApplicationContext);
        getDeviceRequest.client_secret = sApplicationContext.getString(R.string.client_secret);

        try {
            response = sService.getDevice(getDeviceRequest);

            // An expired token triggers one refresh, then the request runs once more.
            if (response.error != null && response.error.equals("token_expired")) {
                Log.i("SLR", "token expired");
                boolean getToken = getToken();
                Log.i("SLR", "get token = " + getToken);

                if (!getToken) {
                    // the token could not be refreshed
                    response = new GetDeviceResponse();
                    response.code = 400;
                    response.error = "expiration_error";
                }
                else {
                    // Re-reads the token getToken just stored; the retry's reply is returned as it
                    // is, so each call refreshes at most once.
                    getDeviceRequest.access_token = PreferencesHelper.getCloudToken(sApplicationContext);
                    response = sService.getDevice(getDeviceRequest);
                }

            }
        } catch (RetrofitError e) {
            e.printStackTrace();
            // Only an error that carries an HTTP response is turned into a synthetic reply;
            // otherwise response keeps its last value.
            Response r = e.getResponse();
            if (r != null) {
                // HTTP error response
                response = new GetDeviceResponse();
                response.code = r.getStatus();
                response.error = "retrofit_error";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Fetches devices from the older API with the stored token in a header and never refreshes. An
     * HTTP error gives that status with error true; other failures give null.
     */
    public static GetDeviceResponseOld getRemoteBoxesOld() {
        GetDeviceResponseOld response = null;
        try {
            response = sServiceOld.getDevice(PreferencesHelper.getCloudToken(sApplicationContext));
        } catch (RetrofitError e) {
            e.printStackTrace();
            Response r = e.getResponse();
            if (r != null) {
                // HTTP error response
                response = new GetDeviceResponseOld();
                response.code = r.getStatus();
                response.error = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }
}
