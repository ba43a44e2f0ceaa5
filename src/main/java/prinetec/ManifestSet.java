/*
 * Java handle for a Go value holding one double, Weight, which is read and written through native
 * getters and setters. Equality, hashing and printing all read Weight across the native boundary
 * on each call rather than from a Java copy.
 */
package prinetec;

import go.Seq;

import java.util.Arrays;

public final class ManifestSet implements Seq.Proxy {
    private final int refnum;

    static {
        Prinetec.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ManifestSet(int ref) {
        this.refnum = ref;
        Seq.trackGoRef(refnum, this);
    }

    public ManifestSet() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ManifestSet)) {
            return false;
        }
        ManifestSet that = (ManifestSet) o;
        return this.getWeight() == that.getWeight();
    }

    @Override
    public int hashCode() {
        // One element hashes to 31 plus Double.hashCode of the weight, so a weight of 0.0 gives
        // 31.
        return Arrays.hashCode(new Object[]{Double.valueOf(getWeight())});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ManifestSet").append("{");
        b.append("Weight:").append(getWeight()).append(",");
        return b.append("}").toString();
    }

    public final native double getWeight();

    public final native void setWeight(double x);
}
