package com.alteno.magnesium;

public final class R {

    private R() { }

}
