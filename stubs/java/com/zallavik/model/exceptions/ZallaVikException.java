// Stand-in for the licence kit's base exception (the kit is not available here).
package com.zallavik.model.exceptions;

public class ZallaVikException extends Exception {
    public ZallaVikException(String message) {
        super(message);
    }
}
