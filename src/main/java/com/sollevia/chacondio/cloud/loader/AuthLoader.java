/*
 * Runs DataProvider.auth with the given login and password on a background thread and delivers
 * true when either cloud server supplied a token.
 */
package com.sollevia.chacondio.cloud.loader;

import android.content.Context;

import com.sollevia.chacondio.cloud.DataProvider;
import com.sollevia.common.loader.AbstractAsyncTaskLoader;

public class AuthLoader extends AbstractAsyncTaskLoader<Boolean> {

    private String mLogin;
    private String mPassword;

    public AuthLoader(Context context, String login, String password) {
        super(context);
        mLogin = login;
        mPassword = password;
    }

    @Override
    public Boolean loadInBackground() {
        return DataProvider.auth(mLogin, mPassword);
    }
}
