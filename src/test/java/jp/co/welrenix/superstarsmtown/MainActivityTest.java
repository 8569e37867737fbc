/*
 * Robolectric tests of how MainActivity's creation and destruction drive SSIAP and env. One test
 * binds PlayStoreStandIn as the service for the package com.android.vending, the package that
 * IabHelper's bind intent targets, and the other registers nothing to bind.
 */
package jp.co.welrenix.superstarsmtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.quariro.env;

import kr.co.torsavio.superstar.SSIAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startHandsOverAssetsAndOpensBillingThenDestroyUndoesBoth()
    {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "PlayStore"), new PlayStoreStandIn(RuntimeEnvironment.getApplication()));
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper lets the queued service connection and its setup callback run
        // before SSIAP's state is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(launcher.get().getAssets(), env.getAssetManager());
        assertTrue(SSIAP.isAvailable());
        assertEquals(SSIAP.STATE_NONE, SSIAP.getState());

        // destroy runs onDestroy, which the test expects to close SSIAP and clear env's
        // AssetManager.
        launcher.destroy();
        assertFalse(SSIAP.isOpened());
        assertEquals(SSIAP.STATE_CLOSED, SSIAP.getState());
        assertNull(env.getAssetManager());
    }

    @Test
    public void startWithNoStoreToBindReportsBillingUnavailable()
    {
        // With no service registered for the bind, the test expects SSIAP to report billing as
        // unavailable.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SSIAP.isAvailable());
        assertEquals(SSIAP.STATE_EXCEPT, SSIAP.getState());
        assertEquals(SSIAP.ERROR_IAP_NOT_AVAILABLE, SSIAP.getLastError());
        launcher.destroy();
    }
}
