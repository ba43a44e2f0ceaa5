package com.altetra.insight;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the parameters of one event. T is the concrete builder, so the setters can be chained.
 */
public abstract class EventBuilder<T extends EventBuilder<T>> {
    private final Map<String, String> params = new HashMap<>();

    @SuppressWarnings("unchecked")
    public T set(String key, String value) {
        // A repeated key replaces the earlier value.
        params.put(key, value);
        // The cast holds only while each subclass names itself as T, as in X extends
        // EventBuilder<X>.
        return (T) this;
    }

    /**
     * Custom parameters carry the same "cp_" prefix as Tracker.setCustomParameter.
     */
    public T setCustomParameter(String name, String value) {
        return set("cp_" + name, value);
    }

    /**
     * Returns a copy, so building twice gives two independent maps.
     */
    public Map<String, String> build() {
        return new HashMap<>(params);
    }
}
