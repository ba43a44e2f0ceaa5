/*
 * Java handle for a Go WebRTC config value that exposes no fields to Java. It is created or
 * adopted by reference number and registered with Seq, and only toString reaches the Go side,
 * through the native string method.
 */
package prinetec;

import go.Seq;

import java.util.Arrays;

public final class ManifestSetP2PDNWebRTCConfig implements Seq.Proxy {
    private final int refnum;

    static {
        Prinetec.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ManifestSetP2PDNWebRTCConfig(int ref) {
        this.refnum = ref;
        Seq.trackGoRef(refnum, this);
    }

    public ManifestSetP2PDNWebRTCConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ManifestSetP2PDNWebRTCConfig)) {
            return false;
        }
        ManifestSetP2PDNWebRTCConfig that = (ManifestSetP2PDNWebRTCConfig) o;

        return true;
    }

    @Override
    public int hashCode() {
        // An empty array hashes to 1, so every instance shares hash code 1, in line with equals
        // accepting any instance.
        return Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        return string();
    }

    public native String string();
}
