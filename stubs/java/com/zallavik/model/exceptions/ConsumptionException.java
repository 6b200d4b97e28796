// Stand-in for the licence kit's ConsumptionException (the kit is not available here): the licence
// has no consumptions left.
package com.zallavik.model.exceptions;

public class ConsumptionException extends ZallaVikException {
    public ConsumptionException(String message) {
        super(message);
    }
}
