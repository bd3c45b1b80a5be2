// Stand-in for strongSwan's LocalCertificateKeyStoreProvider: a java.security.Provider the app registers at
// start-up. The strongSwan engine can't be had here, so it offers no key store of its own.
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", "1.0", "strongSwan local certificate key store (stand-in)");
    }
}
