// Stand-in for the licence kit's License (the kit is not available here): what Licensing reads from
// a licence. The stand-in LicenseManager never hands one out.
package com.zallavik;

public interface License {
    boolean isExpired();

    boolean getEnabled();

    boolean getActive();

    LicenseData getData();
}
