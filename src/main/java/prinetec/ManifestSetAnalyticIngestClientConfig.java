/*
 * Java handle for a Go config value with one string field, BaseURL. Equality and hashing compare
 * BaseURL fetched through native calls, while toString hands off to the Go side's own string
 * method. Instances are tied to their Go counterpart by a reference number registered with Seq.
 */
package prinetec;

import go.Seq;

import java.util.Arrays;

public final class ManifestSetAnalyticIngestClientConfig implements Seq.Proxy {
    private final int refnum;

    static {
        Prinetec.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ManifestSetAnalyticIngestClientConfig(int ref) {
        this.refnum = ref;
        Seq.trackGoRef(refnum, this);
    }

    public ManifestSetAnalyticIngestClientConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ManifestSetAnalyticIngestClientConfig)) {
            return false;
        }
        ManifestSetAnalyticIngestClientConfig that = (ManifestSetAnalyticIngestClientConfig) o;
        String v1 = getBaseURL();
        String v2 = that.getBaseURL();
        // Two null BaseURLs count as equal, while a null on only one side makes the objects
        // unequal.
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
        // A null BaseURL hashes as 0, giving 31 for the whole array.
        return Arrays.hashCode(new Object[]{getBaseURL()});
    }

    @Override
    public String toString() {
        return string();
    }

    public final native String getBaseURL();

    public final native void setBaseURL(String x);

    public native String string();
}
