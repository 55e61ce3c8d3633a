/*
 * Checks that the splash shows its layout and then, after a delay, starts MainActivity, which
 * loads the stored server URL. A back press during the splash must stop that start. Both tests
 * idle the main looper for 1800 ms so that the delayed start has a chance to run.
 */
package org.dalrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashShowsItsLayoutThenOpensMainActivityWithTheServersPage() {
        // The URL is stored before MainActivity is built, because it is read in onCreate.
        AppConfig.setServerUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(splash.get().findViewById(R.id.splashRoot));

        // 1800 ms of looper time covers the splash's delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the very intent the splash started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The WebView is the only child of the content frame, and its last loaded URL must be the
        // stored one, unchanged.
        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:9/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backDuringTheSplashOpensNoMainActivity() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        // The splash is taken through to destroy so that any start still pending would have to
        // survive the teardown.
        splash.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        // The check is on the application, so a start from any context would be caught.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
