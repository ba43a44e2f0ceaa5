// Stand-in for gomobile's go.Seq: loads the gojni stand-in and keeps each Go-side value
// alive while its Java proxy lives.
package go;

import java.lang.ref.Cleaner;

public class Seq {
    private static final Cleaner cleaner = Cleaner.create();

    static {
        System.loadLibrary("gojni");
    }

    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static void trackGoRef(int refnum, Proxy obj) {
        cleaner.register(obj, () -> destroyRef(refnum));
    }

    public static native void incGoRef(int refnum, Proxy obj);

    private static native void destroyRef(int refnum);
}
