/*
 * Java handle for a Go config value that nests a ManifestSetAnalyticIngestClientConfig. The getter
 * returns a Java proxy for the nested Go value, so equality and hashing delegate to that class's
 * BaseURL comparison. toString builds its text in Java and prints the nested config through that
 * class's own toString.
 */
package prinetec;

import go.Seq;

import java.util.Arrays;

public final class ManifestSetConfig implements Seq.Proxy {
    private final int refnum;

    static {
        Prinetec.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ManifestSetConfig(int ref) {
        this.refnum = ref;
        Seq.trackGoRef(refnum, this);
    }

    public ManifestSetConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ManifestSetConfig)) {
            return false;
        }
        ManifestSetConfig that = (ManifestSetConfig) o;
        ManifestSetAnalyticIngestClientConfig v1 = getAnalyticIngestClientConfig();
        ManifestSetAnalyticIngestClientConfig v2 = that.getAnalyticIngestClientConfig();
        // Both nested configs being null counts as equal; otherwise equality falls to the nested
        // object's equals, which compares BaseURL.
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
        // A null nested config contributes 0, so the result is 31.
        return Arrays.hashCode(new Object[]{getAnalyticIngestClientConfig()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ManifestSetConfig").append("{");
        b.append("AnalyticIngestClientConfig:").append(getAnalyticIngestClientConfig()).append(",");
        return b.append("}").toString();
    }

    public final native ManifestSetAnalyticIngestClientConfig getAnalyticIngestClientConfig();

    public final native void setAnalyticIngestClientConfig(ManifestSetAnalyticIngestClientConfig x);
}
