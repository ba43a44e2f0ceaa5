/*
 * Package-level entry point whose static initializer loads the Seq runtime and runs native setup.
 * Each proxy class in this package calls the empty touch method from its own static block, which
 * forces this initialization before any of its native calls.
 */
package prinetec;

import go.Seq;

public abstract class Prinetec {
    private Prinetec() {
    }

    private static native void _init();

    public static native SDK newFromAPI(String originBaseURL, String originAPIKey, String originAPISecret, String userAgent, String initialSourceToken) throws Exception;

    /**
     * Takes the port as a string, while SDK stores Port as a long.
     */
    public static native SDK resumeFromAPI(String originBaseURL, String originAPIKey, String originAPISecret, String userAgent, String initialSourceToken, String port) throws Exception;

    public static native Exception getErrMissingManifestSets();

    public static native void setErrMissingManifestSets(Exception x);

    static {
        Seq.touch();
        _init();
    }

    public static final String Version = "2.0.0";
    public static final String ModeLocalDebug = "local_debug";
    public static final String ModePublicCloud = "public_cloud";

    public static void touch() {
    }
}
