// Stand-in for the licence kit's IdentityProvider (the kit is not available here): only the type
// the configuration holds.
package com.zallavik;

public interface IdentityProvider {
}
