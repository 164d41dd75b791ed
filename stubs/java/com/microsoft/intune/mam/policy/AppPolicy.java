// Stand-in for Intune MAM's AppPolicy: whether the app is managed, with a readable toString.
package com.microsoft.intune.mam.policy;

public class AppPolicy {
    private final boolean managed;

    public AppPolicy(boolean managed) {
        this.managed = managed;
    }

    @Override
    public String toString() {
        return "AppPolicy{managed=" + managed + ", pinRequired=false, screenCaptureAllowed=" + !managed + "}";
    }
}
