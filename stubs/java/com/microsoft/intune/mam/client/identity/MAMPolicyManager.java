// Stand-in for Intune MAM's MAMPolicyManager: reports the app policy in force.
package com.microsoft.intune.mam.client.identity;

import android.content.Context;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.AppPolicy;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

public final class MAMPolicyManager {
    private MAMPolicyManager() {
    }

    public static AppPolicy getPolicy(Context context) {
        return new AppPolicy(MAMComponents.get(MAMEnrollmentManager.class).hasEnrolledAccount());
    }
}
