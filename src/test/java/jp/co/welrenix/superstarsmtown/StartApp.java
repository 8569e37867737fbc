package jp.co.welrenix.superstarsmtown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/**
 * The README's example, not a test: it does the host's part (binds the stand-in store as the
 * Play Store and launches the app's start under Robolectric) and prints what the app reports.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "PlayStore"), new PlayStoreStandIn(RuntimeEnvironment.getApplication()));
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("SSIAP.isAvailable(): " + SSIAP.isAvailable());
        System.out.println("SSIAP.getState(): " + SSIAP.getState());
        System.out.println("SSIAP.getLastError(): " + SSIAP.getLastError());
        System.out.println("env holds the activity's AssetManager: " + (env.getAssetManager() == launcher.getAssets()));
    }
}
