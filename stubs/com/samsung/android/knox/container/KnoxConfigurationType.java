// Stand-in for the device vendor's framework class of this name (not on a stock device): members the app's reflection helpers call, neutral answers.
package com.samsung.android.knox.container;

import com.samsung.android.knox.sso.config.GenericSSOConfig;

// Every member is called by name (KnoxConfigurationTypeReflection).
public class KnoxConfigurationType {
    public boolean isUserManaged() {
        return false;
    }

    public AuthenticationConfig getEnterpriseIdentityAuthentication() {
        return null;
    }

    public GenericSSOConfig getGenericSSOConfig() {
        return null;
    }

    public String getName() {
        return null;
    }
}
