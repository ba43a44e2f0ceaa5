// Stand-in for Google Analytics' HitBuilders (play-services-analytics): builders of a hit's
// parameters (hit type t; ec/ea/el for events; sn/sa/st for social hits).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    @SuppressWarnings("unchecked")
    static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();

        HitBuilder(String hitType) {
            params.put("t", hitType);
        }

        /**
         * This is package-private in the stub, while the real HitBuilder.set is public, so code
         * outside this package can only use the typed setters or setAll.
         */
        T set(String name, String value) {
            params.put(name, value);
            return (T) this;
        }

        public T setAll(Map<String, String> params) {
            this.params.putAll(params);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder() {
            super("social");
        }

        public SocialBuilder setNetwork(String network) {
            return set("sn", network);
        }

        public SocialBuilder setAction(String action) {
            return set("sa", action);
        }

        public SocialBuilder setTarget(String target) {
            return set("st", target);
        }
    }
}
