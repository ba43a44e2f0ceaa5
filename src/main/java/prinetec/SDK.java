/*
 * Java handle for a Go SDK object, obtained from Prinetec.newFromAPI or resumeFromAPI or built
 * empty here, carrying user agent, origin base URL, initial source token and port as native-backed
 * fields. Its other native methods report the local server address and current source token,
 * rewrite origin URLs, and close the SDK. Equality, hashing and printing read the four fields
 * across the native boundary each time; the API key and secret passed at creation are not among
 * them.
 */
package prinetec;

import go.Seq;

import java.util.Arrays;

public final class SDK implements Seq.Proxy {
    private final int refnum;

    static {
        Prinetec.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    SDK(int ref) {
        this.refnum = ref;
        Seq.trackGoRef(refnum, this);
    }

    public SDK() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SDK)) {
            return false;
        }
        SDK that = (SDK) o;
        String v1 = getUserAgent();
        String v2 = that.getUserAgent();
        if (v1 == null) {
            if (v2 != null) {
                return false;
            }
        } else if (!v1.equals(v2)) {
            return false;
        }
        String v3 = getOriginBaseURL();
        String v4 = that.getOriginBaseURL();
        if (v3 == null) {
            if (v4 != null) {
                return false;
            }
        } else if (!v3.equals(v4)) {
            return false;
        }
        String v5 = getInitialSourceToken();
        String v6 = that.getInitialSourceToken();
        if (v5 == null) {
            if (v6 != null) {
                return false;
            }
        } else if (!v5.equals(v6)) {
            return false;
        }
        // Port is a primitive long, so it is compared directly rather than null-checked like the
        // strings.
        if (getPort() != that.getPort()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Port is boxed to Long so all four values share one array hash, and each null string
        // contributes 0.
        return Arrays.hashCode(new Object[]{getUserAgent(), getOriginBaseURL(), getInitialSourceToken(), Long.valueOf(getPort())});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SDK").append("{");
        b.append("UserAgent:").append(getUserAgent()).append(",");
        b.append("OriginBaseURL:").append(getOriginBaseURL()).append(",");
        b.append("InitialSourceToken:").append(getInitialSourceToken()).append(",");
        b.append("Port:").append(getPort()).append(",");
        return b.append("}").toString();
    }

    public final native String getUserAgent();

    public final native void setUserAgent(String x);

    public final native String getOriginBaseURL();

    public final native void setOriginBaseURL(String x);

    public final native String getInitialSourceToken();

    public final native void setInitialSourceToken(String x);

    public final native long getPort();

    public final native void setPort(long x);

    public native String localServerAddress();

    public native String sourceToken();

    public native String rewriteURL(String originURL);

    public native boolean isClosed();

    /**
     * Declared to throw, so a failure while closing reaches the caller as an exception.
     */
    public native void close() throws Exception;
}
