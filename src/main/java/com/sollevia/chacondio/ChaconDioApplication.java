/*
 * Builds one shared OkHttpClient when the process starts and hands it to two data providers. The
 * client retries responses that are not successful and keeps cookies in private SharedPreferences.
 * A static reference to the Application is also kept, so code without a Context can reach app
 * resources.
 */
package com.sollevia.chacondio;

import android.app.Application;
import android.content.SharedPreferences;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sollevia.chacondio.cloud.DataProvider;
import com.sollevia.chacondio.cloud.PersistentCookieStore;
import com.sollevia.common.util.DebugLog;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class ChaconDioApplication extends Application {

	private static ChaconDioApplication sApplication;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before anything else runs, so getApplication() returns this instance from then on.
		sApplication = this;
		DebugLog.setEnabled( false );

        OkHttpClient client = new OkHttpClient();

        client.interceptors().add( new Interceptor() {
            @Override
            public Response intercept( Interceptor.Chain chain ) throws IOException {

                Request request = chain.request();
                // At most three attempts are made. The loop stops at the first successful
                // response, and otherwise the last failed response is returned. An IOException
                // from proceed propagates at once, with no further attempts.
                int tryCount = 3;
                Response response = null;
                while ( tryCount != 0 ) {
                    --tryCount;
                    response = chain.proceed( request );

                    if ( response.isSuccessful() ) {
                        break;
                    }
                }

                return response;
            }
        } );

        SharedPreferences cookiePreferences = getSharedPreferences( "cookies", MODE_PRIVATE );
        // Every cookie is accepted and stored through the "cookies" preferences, so it is still
        // there after the process restarts.
        CookieManager cookieManager = new CookieManager( new PersistentCookieStore( cookiePreferences ), CookiePolicy.ACCEPT_ALL );
        client.setCookieHandler( cookieManager );

        // Both providers receive the same client, so they share its retry interceptor and cookie
        // jar. The client must be fully configured before these calls.
        DataProvider.init( this, client );
        com.sollevia.chacondio.api.provider.DataProvider.init( client );
	}

	public static ChaconDioApplication getApplication() {
		return sApplication;
	}
}
