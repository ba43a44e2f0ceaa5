/*
 * Java handle for a Go value with no exported fields. The constructor either adopts a reference
 * number or asks native code for a new one, then registers it with Seq so both sides track the
 * same object.
 */
package prinetec;

import go.Seq;

import java.util.Arrays;

public final class Manifest implements Seq.Proxy {
    private final int refnum;

    static {
        Prinetec.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Manifest(int ref) {
        this.refnum = ref;
        Seq.trackGoRef(refnum, this);
    }

    public Manifest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Manifest)) {
            return false;
        }
        Manifest that = (Manifest) o;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashing an empty array yields 1, so every Manifest has hash code 1, consistent with
        // equals accepting any Manifest.
        return Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Manifest").append("{");
        return b.append("}").toString();
    }
}
