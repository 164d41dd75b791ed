/*
 * Tests the fwk_security channel's checkEnvironmentSafety call end to end. Before each test it
 * starts MainActivity, gives the app's package a known signing certificate, and computes that
 * certificate's colon-separated SHA-256 as the provision ID a passing device would send. The first
 * test expects success with that ID. The second changes one input at a time and expects false each
 * time: a changed digest, no ID, test-keys in the build tags, and a root manager package
 * installed. Build.TAGS is a static field the tests overwrite, so it is saved once and put back
 * after every test.
 */
package com.cytevia.fwk_security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.zenvenia.connectedcargo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.Collections;

import host.Host;
import io.flutter.embedding.engine.dart.DartSide;

@RunWith(RobolectricTestRunner.class)
public class FwkSecurityPluginTest {
    /**
     * Read at class load, before any test rewrites it, so tearDown can restore the original tags
     * even when an assertion fails partway through a test.
     */
    private static final String TAGS = Build.TAGS;
    private ActivityController<MainActivity> app;
    private DartSide dart;
    private PackageManager pm;
    private String sha;

    @Before
    public void setUp() throws Exception {
        app = Host.startApp(new Intent(Intent.ACTION_MAIN));
        dart = Host.dart(app.get());
        pm = app.get().getPackageManager();
        Signature cert = new Signature("30820122a0030201020204");
        // Replaces the signatures the package manager reports for this app, so the plugin hashes
        // this certificate and not whatever Robolectric assigned.
        shadowOf(pm).getInternalMutablePackageInfo(app.get().getPackageName()).signatures = new Signature[] {cert};
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes ":XX" in upper-case hex, so bytes 0x0A and 0xFF give ":0A:FF".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())) hex.append(String.format(":%02X", b));
        // Drops the leading colon, so ":0A:FF" becomes "0A:FF".
        sha = hex.substring(1);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "TAGS", TAGS);
        app.pause().stop().destroy();
    }

    /**
     * A null provisionID sends an empty argument map, so the key is absent rather than mapped to
     * null.
     */
    private String check(String provisionID) {
        return Host.call(dart, "fwk_security", "checkEnvironmentSafety",
                provisionID == null ? Collections.emptyMap() : Collections.singletonMap("provisionID", provisionID)).toString();
    }

    @Test
    public void anUnrootedDeviceSignedWithTheProvisionedCertificateIsSafe() {
        assertEquals("success: true", check(sha));
    }

    @Test
    public void aRootedDeviceOrAnotherCertificateIsNotSafe() {
        assertEquals("success: false", check(sha.replace(sha.substring(0, 2), "00")));
        assertEquals("success: false", check(null));

        // With the digest correct, only the test-keys tag can make this check fail; the tags are
        // restored at once so the next case tests the installed package alone.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        assertEquals("success: false", check(sha));
        ReflectionHelpers.setStaticField(Build.class, "TAGS", TAGS);

        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(pm).installPackage(magisk);
        assertEquals("success: false", check(sha));
    }
}
