// Stand-in for the licence kit's LicenseType (the kit is not available here).
package com.zallavik.model;

public enum LicenseType {
    PERPETUAL
}
