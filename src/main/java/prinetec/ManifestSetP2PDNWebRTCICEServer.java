/*
 * Java handle for a Go ICE server value with no fields visible to Java. It is tied to its Go
 * object through a reference number tracked by Seq, and its text form comes from the Go string
 * method.
 */
package prinetec;

import go.Seq;

import java.util.Arrays;

public final class ManifestSetP2PDNWebRTCICEServer implements Seq.Proxy {
    private final int refnum;

    static {
        Prinetec.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ManifestSetP2PDNWebRTCICEServer(int ref) {
        this.refnum = ref;
        Seq.trackGoRef(refnum, this);
    }

    public ManifestSetP2PDNWebRTCICEServer() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ManifestSetP2PDNWebRTCICEServer)) {
            return false;
        }
        ManifestSetP2PDNWebRTCICEServer that = (ManifestSetP2PDNWebRTCICEServer) o;

        // With no fields to compare, any two instances are equal, and hashCode returns 1 for all
        // of them to match.
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        return string();
    }

    public native String string();
}
