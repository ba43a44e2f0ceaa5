package com.altetra.insight.policy;

/**
 * Enum class that defines in which mode to dispatch collected info.
 */
public enum DispatchMode {
    /**
     * Dispatches events as they are added.
     */
    ONLINE,

    /**
     * Does not dispatch events as they are added.
     */
    OFFLINE
}
