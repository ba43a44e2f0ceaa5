/*
 * Checked exception that carries request failures to listeners, built from a message, a cause,
 * both, or neither.
 */
package com.cydadex.radios.lared.network;

public class RequestException extends Exception{


    public RequestException() {
    }


    public RequestException(String message) {
        super(message);
    }


    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }


    public RequestException(Throwable cause) {
        super(cause);
    }
}
