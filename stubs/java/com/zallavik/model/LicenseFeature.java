// Stand-in for the licence kit's LicenseFeature (the kit is not available here): only the type
// LicenseData holds.
package com.zallavik.model;

public class LicenseFeature {
}
