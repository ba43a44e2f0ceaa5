package com.altetra.insight.policy;

/**
 * Network restriction policy to be used on data dispatch.
 */
public enum NetworkRestriction {
    /**
     * Dispatch on all network interfaces.
     */
    NONE,

    /**
     * Dispatch only on GPRS interface.
     */
    GPRS,

    /**
     * Dispatch only on Mobile interface.
     */
    MOBILE,

    /**
     * Dispatch only when Wi-Fi is present.
     */
    WIFI
}
