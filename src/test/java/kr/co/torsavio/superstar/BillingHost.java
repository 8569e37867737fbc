package kr.co.torsavio.superstar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.welrenix.superstarsmtown.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the billing tests: binds a stand-in store as the Play Store, starts the
 * launcher activity, creates the purchase activity that the app asks for, hands it the purchase
 * screen's answer, and idles the main looper while SSIAP's worker threads run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingHost
{
	protected final Application app = RuntimeEnvironment.getApplication();
	protected PlayStoreStandIn store;
	private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

	@Before
	public void startWithStore() throws Exception
	{
		start(new PlayStoreStandIn(app));
		store.addProduct("gem", "Gem pack", "CA$1.24", 1236000, "CAD");
	}

	@After
	public void destroyAll()
	{
		for (int i = activities.size() - 1; i >= 0; --i)
			activities.get(i).destroy();
		activities.clear();
	}

	/** Destroys what runs and starts the launcher again with this store bound. */
	protected void start(PlayStoreStandIn newStore)
	{
		destroyAll();
		store = newStore;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"), store);
		activities.add(Robolectric.buildActivity(MainActivity.class).setup());
		idle();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void await(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		for (idle(); !done.getAsBoolean() && System.currentTimeMillis() < end; idle())
			Thread.sleep(5);
		assertTrue(done.getAsBoolean());
	}

	/** Creates the purchase activity that the app started last. */
	protected SSIAPActivity openPurchaseActivity()
	{
		ActivityController<SSIAPActivity> purchase = Robolectric.buildActivity(SSIAPActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		activities.add(purchase);
		shadowOf(app).clearNextStartedActivities();
		return purchase.get();
	}

	/** Hands the store's purchase screen answer to the activity that asked for it. */
	protected void answerPurchaseScreen(SSIAPActivity activity) throws Exception
	{
		Instrumentation.ActivityResult answer = store.answerPurchaseScreen();
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, answer.getResultCode(), answer.getResultData());
	}
}
