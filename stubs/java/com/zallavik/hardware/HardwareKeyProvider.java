// Stand-in for the licence kit's HardwareKeyProvider (the kit is not available here): the default
// identity provider of ZallaVikConfiguration.
package com.zallavik.hardware;

import com.zallavik.IdentityProvider;

public class HardwareKeyProvider implements IdentityProvider {
}
