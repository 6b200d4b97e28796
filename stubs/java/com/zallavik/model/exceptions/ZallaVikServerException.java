// Stand-in for the licence kit's ZallaVikServerException (the kit is not available here): a refusal
// or error answered by the licence server.
package com.zallavik.model.exceptions;

public class ZallaVikServerException extends ZallaVikException {
    public ZallaVikServerException(String message) {
        super(message);
    }
}
