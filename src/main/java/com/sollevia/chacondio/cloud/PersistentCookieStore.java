/*
 * Keeps cookies in an in-memory java.net cookie store and mirrors them into SharedPreferences, one
 * entry per URI whose value is the Gson JSON of that URI's cookie list. The constructor rebuilds
 * the memory store from every preference entry, so the preferences must hold only such string
 * entries for the cast to succeed. Reads go to memory alone; only add, remove and removeAll write
 * the preferences.
 */
package com.sollevia.chacondio.cloud;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * CookieStore which persists cookies to SharedPreferences
 */
public class PersistentCookieStore implements CookieStore {

    private SharedPreferences mPrefs;
    private CookieStore mCookieStore;
    private Gson mGson = new Gson();

    public PersistentCookieStore(SharedPreferences prefs) {
        mPrefs = prefs;
        mCookieStore = new CookieManager().getCookieStore();

        Map<String, ?> prefsMap = mPrefs.getAll();
        for (String key : prefsMap.keySet()) {
            URI uriKey;
            try {
                uriKey = new URI(key);
            } catch (URISyntaxException e) {
                return;
            }

            // Each value is the JSON list written by add, decoded back into HttpCookie objects.
            String encodedCookiesList = (String) prefsMap.get(key);
            Type cookieListType = new TypeToken<List<HttpCookie>>() {
            }.getType();
            List<HttpCookie> cookieList = mGson.fromJson(encodedCookiesList, cookieListType);
            for (HttpCookie cookie : cookieList) {
                mCookieStore.add(uriKey, cookie);
            }
        }
    }

    public void add(URI uri, HttpCookie cookie) {
        mCookieStore.add(uri, cookie);
        // The URI's whole current list is written again as JSON, replacing the earlier entry
        // instead of appending to it.
        mPrefs.edit().putString(uri.toString(), mGson.toJson(mCookieStore.get(uri))).apply();
    }

    public List<HttpCookie> get(URI uri) {
        return mCookieStore.get(uri);
    }

    public List<HttpCookie> getCookies() {
        return mCookieStore.getCookies();
    }

    public List<URI> getURIs() {
        return mCookieStore.getURIs();
    }

    public boolean remove(URI uri, HttpCookie cookie) {
        if (mCookieStore.remove(uri, cookie)) {
            mPrefs.edit().remove(uri.toString()).apply();
            return true;
        }
        return false;
    }

    public boolean removeAll() {
        if (mCookieStore.removeAll()) {
            // clear wipes every key in these preferences, not only cookie entries.
            mPrefs.edit().clear().apply();
            return true;
        }
        return false;
    }

}
