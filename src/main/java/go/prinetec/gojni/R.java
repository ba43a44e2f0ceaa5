package go.prinetec.gojni;

public final class R {
    private R() {
    }
}
