// Stand-in for Intune MAM's MAMNotification: a notification of one type.
package com.microsoft.intune.mam.policy.notification;

public interface MAMNotification {
    MAMNotificationType getType();
}
