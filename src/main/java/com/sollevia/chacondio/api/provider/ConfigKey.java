/*
 * Names the settings that can be read from an Easylink box. Each constant pairs the key string
 * sent on the wire with whether reading it needs admin rights rather than user rights.
 */
package com.sollevia.chacondio.api.provider;

public enum ConfigKey {

    IRMODE1("irmode1"),
    IRMODE2("irmode2"),
    IRMODE3("irmode3"),
    IRMODE4("irmode4"),
    WGSERVER("wgserver"),
    WGAPIKEY("wgapikey"),
    WGAUTOIP("wgautoip"),
    WGCTRY("wgctry"),
    WGCITY("wgcity"),
    VSERVER("vserver"),
    VPORT("vport"),
    HEATING_ECO("h_eco"),
    HEATING_CONFORT("h_comfort"),
    HEATING_HOLIDAY("h_holiday"),
    COOLING_ECO("c_eco"),
    COOLING_CONFORT("c_comfort"),
    COOLING_HOLIDAY("c_holiday"),
    MAC("mac", true),
    IPDHCP("ipdhcp"),
    IPMYADDR("ipmyaddr"),
    IPMASK("ipmask"),
    IPGATEWAY("ipgatewy"),
    IPDNS1("ipdns1"),
    IPDNS2("ipdns2"),
    HOSTNAME("hostname"),
    HTTPPORT("httpport"),
    HOMENAME("homename"),
    AUTOREFRESH("autorefresh"),
    BEEPLOWBAT("beeplowbat"),
    ENABLEBEEP("enablebeep"),
    ENABLEENOCEAN("enableenocean"),
    THERMAL_MODE("thermal_mode"),
    FRAUTH("frauth", true),
    USRPASS("usrpass", true),
    SETPASS("setpass", true),
    TIMEZONE("timezone"),
    AUTO_UPDATE_TIME("auitime", true),
    LANG("lang"),
    APPVER("appver", true),
    ;

    private final String mValue;
    /**
     * Set only through the two-argument constructor. The constants built with one argument default
     * to user-level access.
     */
    private boolean mAuthTypeAdmin;

    private ConfigKey(String value) {
        this(value, false);
    }

    private ConfigKey(String value, boolean admin) {
        mValue = value;
        mAuthTypeAdmin = admin;
    }

    String getValue() {
        return mValue;
    }

    /**
     * Turns the flag into the AuthType that package code needs to read this key, for example ADMIN
     * for MAC or USRPASS and USER for LANG.
     */
    AuthType getReadAuthType() {
        return mAuthTypeAdmin ? AuthType.ADMIN : AuthType.USER;
    }
}
