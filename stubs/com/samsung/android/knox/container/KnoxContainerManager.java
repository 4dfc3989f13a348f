// Stand-in for the device vendor's framework class of this name (not on a stock device): members the app's reflection helpers call, neutral answers.
package com.samsung.android.knox.container;

import com.samsung.android.knox.application.ApplicationPolicy;

// Every member is reached by name (KnoxContainerManagerReflection).
public class KnoxContainerManager {
    public boolean isMultifactorAuthenticationEnforced;

    public static KnoxConfigurationType getConfigurationType(int containerId) {
        return null;
    }

    public static int removeContainer(int containerId) {
        return 0;
    }

    public Object getContainerConfigurationPolicy() {
        return null;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return null;
    }

    public Object getRCPPolicy() {
        return null;
    }
}
