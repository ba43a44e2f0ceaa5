/*
 * Java handle for a Go client config with one string field, BaseURL, plus a native buildURL that
 * derives a URL from a path and may throw. Equality and hashing compare BaseURL read from the Go
 * side, and toString defers to the Go string method.
 */
package prinetec;

import go.Seq;

import java.util.Arrays;

public final class ManifestSetP2PDNClientConfig implements Seq.Proxy {
    private final int refnum;

    static {
        Prinetec.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ManifestSetP2PDNClientConfig(int ref) {
        this.refnum = ref;
        Seq.trackGoRef(refnum, this);
    }

    public ManifestSetP2PDNClientConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ManifestSetP2PDNClientConfig)) {
            return false;
        }
        ManifestSetP2PDNClientConfig that = (ManifestSetP2PDNClientConfig) o;
        String v1 = getBaseURL();
        String v2 = that.getBaseURL();
        // A null BaseURL on both sides is equal, and a null on only one side is unequal.
        if (v1 == null) {
            if (v2 != null) {
                return false;
            }
        } else if (!v1.equals(v2)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getBaseURL()});
    }

    @Override
    public String toString() {
        return string();
    }

    public final native String getBaseURL();

    public final native void setBaseURL(String x);

    /**
     * Declared to throw, so callers must handle a failure from the native side.
     */
    public native String buildURL(String path) throws Exception;

    public native String string();
}
