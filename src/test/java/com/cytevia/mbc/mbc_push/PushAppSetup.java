/*
 * Shared setup for the push tests. Before each test it launches MainActivity with a main intent
 * and keeps its Dart side for channel calls. After each test it runs the activity through pause,
 * stop and destroy.
 */
package com.cytevia.mbc.mbc_push;

import android.app.Application;
import android.content.Intent;

import com.zenvenia.connectedcargo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.Host;
import io.flutter.embedding.engine.dart.DartSide;

/** MainActivity started as the launcher does; it registers the push receivers. */
abstract class PushAppSetup {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    DartSide dart;

    @Before
    public void start() {
        controller = Host.startApp(new Intent(Intent.ACTION_MAIN));
        dart = Host.dart(controller.get());
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }
}
