/*
 * Represents one Easylink device whose public fields are filled in from outside this class. From
 * those fields it builds a local URL out of local_ip and a remote proxy URL out of id. The static
 * EasylinkProvider.isOldURL flag decides which remote host is used. Equality and hashing depend
 * only on the MAC address.
 */
package com.sollevia.chacondio.cloud.model;

import android.text.TextUtils;

import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import java.util.Locale;

public class RemoteEasylink implements Easylink {

	private static final String CGI_PATH = "/cgi-bin/api.cgi";

	public String id;
	public String owner_id;
	public String mac;
	public String name;
	public String description;
	public String icon;
	public String fw_version;
	public String app_version;
	public String local_ip;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getMacAddress() {
		return mac;
	}

	@Override
	public String getLocalServerAddress() {
		if (!TextUtils.isEmpty(local_ip)) {
			return String.format(Locale.getDefault(), "http://%s:80%s", local_ip, CGI_PATH);
		}
		return null;
	}

	@Override
	public String getRemoteServerAddress() {
		// Re-read on every call, so flipping the flag changes the address returned. Each branch
		// appends id as the last path segment, and a null id prints as "null".
		if (EasylinkProvider.isOldURL) {
			return String.format(Locale.getDefault(), "http://homebox.example:8090/api/proxy/%s", id);
		} else {
			return String.format(Locale.getDefault(), "https://connect.homebox.example/api/proxy/%s", id);
		}
	}

	@Override
	public String[] getServerAddresses() {
		// The local address comes first and the remote one second. The first element is null when
		// there is no local IP.
		return new String[]{getLocalServerAddress(), getRemoteServerAddress()};
	}

	@Override
	public String getId() {
		return id;
	}

	public String getOwnerId() {
		return owner_id;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public String getFirmwareVersion() {
		return fw_version;
	}

	public String getWebappVersion() {
		return app_version;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Easylink)) return false;
		Easylink that = (Easylink) o;
		// Any Easylink with an equal MAC counts as equal, whatever its class or other fields. A
		// null mac on this object throws NullPointerException.
		return mac.equals(that.getMacAddress());
	}

	@Override
	public int hashCode() {
		// Built from mac alone so that it stays consistent with equals.
		return mac.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getInfo() {
		// Produces four lines: name, remote URL, local URL and MAC. A missing local IP prints as
		// "null".
		return String.format(Locale.getDefault(), "%s\n%s\n%s\n%s", name, getRemoteServerAddress(), getLocalServerAddress(), mac);
	}
}
