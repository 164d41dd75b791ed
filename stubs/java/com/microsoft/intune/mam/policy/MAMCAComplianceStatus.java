// Stand-in for Intune MAM's compliance status values.
package com.microsoft.intune.mam.policy;

public enum MAMCAComplianceStatus {
    UNKNOWN,
    COMPLIANT,
    NOT_COMPLIANT
}
