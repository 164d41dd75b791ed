/*
 * Ties Intune MAM enrollment to the MSAL single-account client and the Keycloak sign-in through
 * one shared instance. initEnrollmentCallback stores the activity, gives the MAM SDK a
 * MAMAuthenticationCallback for tokens, and registers one receiver for four notification types.
 * compliance reads the current MSAL account, raises the isEnrollCalled gate and asks
 * MAMComplianceManager to remediate. The enrollment result notification that follows either starts
 * Keycloak sign-in on success or sends ERR_194 to Flutter. A wipe notification shows a dialog
 * whose OK button clears the app's user data, and while the static MSAL client is null, compliance
 * and checkEnrollStatus return at once.
 */
package com.drasato.keycloak_intune.intune;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import com.drasato.keycloak_intune.Constant;
import com.drasato.keycloak_intune.handler.FlutterResultHandler;
import com.drasato.keycloak_intune.keycloak.KeycloakUtil;
import com.drasato.keycloak_intune.util.NetworkLogUtil;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.MultiTenantAccount;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiver;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMComplianceManager;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.notification.MAMComplianceNotification;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

public class EnrollUtil {
    /**
     * Created eagerly when the class loads, and getInstance hands out this one object, so the
     * activity, mgr and the gate are shared by all callers.
     */
    private static final EnrollUtil instance = new EnrollUtil();
    /**
     * Shared MSAL client read by compliance, checkEnrollStatus and MAMAuthenticationCallback;
     * while it is null they do nothing or return no token.
     */
    public static ISingleAccountPublicClientApplication mSingleAccountApp;
    /**
     * Written by MAMAuthenticationCallback.acquireToken with the latest silent token result.
     */
    public static IAuthenticationResult lastauthenticationResult;
    /**
     * Set by initEnrollmentCallback; the receiver, the wipe dialog and the MSAL callbacks in
     * compliance use this stored activity for logging and for Flutter error events.
     */
    private Activity activity;
    String TAG = getClass().getName();
    MAMEnrollmentManager mgr;
    /**
     * Gate for enrollment notifications: compliance sets it true just before remediation and
     * unEnroll sets it false; while it is false, enrollment results are only logged.
     */
    private boolean isEnrollCalled = false;
    long startTime = System.currentTimeMillis();

    public static EnrollUtil getInstance() {
        return instance;
    }

    /**
     * Must run before unEnroll, since mgr is assigned only here, and before any notification
     * arrives, since the receiver and the dialog use the activity stored here.
     */
    public void initEnrollmentCallback(Activity activity) {
        this.activity = activity;

        mgr = MAMComponents.get(MAMEnrollmentManager.class);
        mgr.registerAuthenticationCallback(new MAMAuthenticationCallback());

        // One receiver serves all four types and tells them apart by getType.
        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(mamNotificationReceiver, MAMNotificationType.MAM_ENROLLMENT_RESULT);

        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(mamNotificationReceiver, MAMNotificationType.COMPLIANCE_STATUS);

        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(mamNotificationReceiver, MAMNotificationType.MANAGEMENT_REMOVED);

        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(mamNotificationReceiver, MAMNotificationType.WIPE_USER_DATA);

    }

    /**
     * The four type checks are separate ifs on distinct types, so each notification runs only the
     * branch for its own type.
     */
    MAMNotificationReceiver mamNotificationReceiver = notification -> {

        if (notification.getType() == MAMNotificationType.MAM_ENROLLMENT_RESULT) {
            MAMEnrollmentNotification mamEnrolledNotification = (MAMEnrollmentNotification) notification;
            String TAG = "IntuneApp";
            Log.d(TAG, "onReceive MAMEnrollmentNotification = " + mamEnrolledNotification.getEnrollmentResult().toString());

            //only handle the callback when the enroll has been called
            if (isEnrollCalled) {
                long endTime = System.currentTimeMillis();
                // Success is recognised by the result's string name; any other name, for example a
                // failure result, takes the else branch, which logs ENROLL FAIL with that name and
                // returns ERR_194.
                if ("ENROLLMENT_SUCCEEDED".equals(mamEnrolledNotification.getEnrollmentResult().toString())) {
                    // The log entry uses endTime for both time values and "_undefined" where
                    // compliance passes the account's user name.
                    NetworkLogUtil.recordNetworkLog(activity, "ENROLL SUCCESS", endTime, "_undefined", endTime, "200", "");
                    // Enrollment succeeded, so sign-in continues with the config stored in
                    // KeycloakUtil.
                    KeycloakUtil.getInstance().signin(activity, KeycloakUtil.keycloakConfig, null);
                } else {
                    NetworkLogUtil.recordNetworkLog(activity, "ENROLL FAIL", endTime, "_undefined", endTime, "200", mamEnrolledNotification.getEnrollmentResult().toString());
                    FlutterResultHandler.getInstance().returnErrorEvent(activity, "ERR_194", "MAMEnrollment failed");
                }
            }
        }

        // Compliance status is only logged; nothing is reported to Flutter.
        if (notification.getType() == MAMNotificationType.COMPLIANCE_STATUS) {
            MAMComplianceNotification mamComplianceNotification = (MAMComplianceNotification) notification;

            String TAG = "IntuneApp";
            Log.d(TAG, "onReceive MAMComplianceNotification = " + mamComplianceNotification.getComplianceStatus().toString());
        }

        // Management removal is only logged.
        if (notification.getType() == MAMNotificationType.MANAGEMENT_REMOVED) {
            String TAG = "IntuneApp";
            Log.d(TAG, "onReceive MAMUserNotification = " + notification.getType());
        }

        if (notification.getType() == MAMNotificationType.WIPE_USER_DATA) {
            String TAG = "IntuneApp";

            Log.d(TAG, "onReceive MAMEnrollmentNotification = " + notification.getType());

            // Of the four types, only the wipe notification reaches the user, through the dialog
            // below.
            showWipeDialog();
        }
        return false;
    };

    private void showWipeDialog() {
        // The dialog must be built and shown on the UI thread, so the whole builder chain runs
        // through runOnUiThread; setCancelable(false) leaves OK as the only way to close it.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Org Data Removal")
                .setCancelable(false)
                .setMessage(
                        "Your organization has removed its data associated with this app.(607) To " +
                                "continue you must restart this app. To reconnect to your organization, " +
                                "sign-in to your work or school account.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // clearApplicationUserData exists from API level 19 (KITKAT) onward; on
                        // older devices OK only closes the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                        }
                    }
                })
                .create().show());
    }

    /**
     * Lowers the gate first so that a later enrollment result is not acted on, then unregisters
     * the given UPN from MAM through mgr.
     */
    public void unEnroll(String upn) {
        isEnrollCalled = false;
        mgr.unregisterAccountForMAM(upn);
        Log.i(TAG, "unEnroll: unregisterAccountForMAM:" + upn);
    }

    /**
     * Starts enrollment by reading the current MSAL account asynchronously and, if a user is
     * signed in, requesting MAM remediation; the outcome arrives later in the receiver's
     * enrollment branch.
     */
    public void compliance(Activity activity) {
        startTime = System.currentTimeMillis();
        String TAG = "IntuneApp";
        Log.d(TAG, "Check Compliance");
        if (mSingleAccountApp == null) {
            return;
        }
        mSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount iAccount) {
                Log.d(TAG, "onAccountLoaded = " + iAccount);
                // Only a MultiTenantAccount counts as signed in; a null account or any other type
                // returns ERR_195.
                if (iAccount instanceof MultiTenantAccount) {

                    MultiTenantAccount account = (MultiTenantAccount) iAccount;
                    long endTime = System.currentTimeMillis();
                    NetworkLogUtil.recordNetworkLog(EnrollUtil.this.activity, "Enroll", endTime, account.getUsername(), endTime, "200", "");
                    // Set before remediateCompliance so that the enrollment notification it
                    // triggers passes the gate.
                    isEnrollCalled = true;
                    MAMComponents.get(MAMComplianceManager.class).remediateCompliance(
                            account.getUsername(),// userId
                            account.getId(),// oid
                            account.getTenantId(),// tenantId
                            Constant.kMSALAuthority,// authority
                            true// getComplianceStatusFromServer
                    );
                } else {
                    Log.d(TAG, "Check Compliance failed, user not yet sign-in");
                    FlutterResultHandler.getInstance().returnErrorEvent(EnrollUtil.this.activity, "ERR_195", "Check Compliance failed, user not yet sign-in");
                }
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                Log.d(TAG, "onAccountChanged = " + currentAccount);
            }

            @Override
            public void onError(MsalException e) {
                Log.d(TAG, "onError = " + e.toString());
                // MSAL's own error code and message go to Flutter unchanged.
                FlutterResultHandler.getInstance().returnErrorEvent(EnrollUtil.this.activity, e.getErrorCode(), e.getMessage());
            }
        });
    }

    /**
     * Diagnostic only: logs the app's current MAM policy and returns nothing.
     */
    public void checkPolicy(Activity activity) {
        String TAG = "IntuneApp";
        Log.d(TAG, "AppPolicy = " + MAMPolicyManager.getPolicy(activity.getApplicationContext()).toString());
    }

    /**
     * Diagnostic only: logs the MAM registration status of the signed-in user; failures are logged
     * and never reported to Flutter.
     */
    public void checkEnrollStatus(Activity activity) {
        String TAG = "IntuneApp";
        if (mSingleAccountApp == null) {
            return;
        }
        mSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount iAccount) {
                Log.d(TAG, "onAccountLoaded = " + iAccount);
                if (iAccount instanceof MultiTenantAccount) {
                    MultiTenantAccount account = (MultiTenantAccount) iAccount;
                    Log.d(TAG, "Enroll Status = " + MAMComponents.get(MAMEnrollmentManager.class).getRegisteredAccountStatus(account.getUsername()));
                } else {
                    Log.d(TAG, "Check Enrollment failed, user not yet sign-in");
                }
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                Log.d(TAG, "onAccountChanged = " + currentAccount);
            }

            @Override
            public void onError(MsalException e) {
                Log.d(TAG, "onError = " + e.toString());
            }
        });
    }

}
