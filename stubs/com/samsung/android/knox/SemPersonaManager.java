// Stand-in for the device vendor's framework class of this name (not on a stock device): members the app's reflection helpers call, neutral answers.
package com.samsung.android.knox;

import android.content.IRCPInterface;
import android.os.IBinder;

public class SemPersonaManager {
    // Looked up by name (KnoxContainerVersionReflection); no version is known here.
    public enum KnoxContainerVersion {
    }

    public static KnoxContainerVersion getKnoxContainerVersion() {
        return null;
    }

    public IRCPInterface getRCPInterface() {
        return null;
    }

    // Called by name (PersonaPolicyManagerReflection).
    public IBinder getPersonaService(String serviceName) {
        return null;
    }
}
