// Stand-in for Intune MAM's MAMNotificationReceiverRegistry: receivers per notification type.
// send() delivers a notification as the service would, on the main thread.
package com.microsoft.intune.mam.client.notification;

import android.os.Handler;
import android.os.Looper;

import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;
import com.microsoft.intune.mam.policy.notification.MAMUserNotification;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MAMNotificationReceiverRegistry {
    private final Map<MAMNotificationType, Set<MAMNotificationReceiver>> receivers =
            new EnumMap<>(MAMNotificationType.class);

    public synchronized void registerReceiver(MAMNotificationReceiver receiver, MAMNotificationType type) {
        receivers.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(receiver);
    }

    public synchronized void unregisterReceiver(MAMNotificationReceiver receiver, MAMNotificationType type) {
        Set<MAMNotificationReceiver> set = receivers.get(type);
        if (set != null) {
            set.remove(receiver);
        }
    }

    /** Posts the notification to the main thread, where each receiver of its type gets it. */
    public void send(final MAMNotification notification) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<MAMNotificationReceiver> targets;
            synchronized (this) {
                Set<MAMNotificationReceiver> set = receivers.get(notification.getType());
                targets = set == null ? new ArrayList<>() : new ArrayList<>(set);
            }
            for (MAMNotificationReceiver receiver : targets) {
                receiver.onReceive(notification);
            }
        });
    }

    /** Sends WIPE_USER_DATA for the user, as the service does when the organisation wipes its data. */
    public void sendWipe(String upn) {
        send(new MAMUserNotification(MAMNotificationType.WIPE_USER_DATA, upn));
    }

    public synchronized void reset() {
        receivers.clear();
    }
}
