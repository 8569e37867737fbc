package kr.co.torsavio.superstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class SSIAPPurchaseTest extends BillingHost
{
	@Test
	public void unpaidPurchaseEndsCancelledAndFinishPurchaseResetsIt() throws Exception
	{
		SSIAP.setStoreAuthToken("auth-1");
		SSIAP.startPurchaseFlow("gem");
		assertEquals(SSIAP.STATE_PURCHASE_WAIT, SSIAP.getState());
		assertTrue(SSIAPActivity.isOpened());
		assertFalse(SSIAPActivity.isLaunched());

		SSIAPActivity activity = openPurchaseActivity();
		assertSame(activity, SSIAPActivity.getPurchaseActivity());
		assertTrue(SSIAPActivity.isLaunched());
		assertEquals(SSIAP.SUBSTATE_PURCHASE_MAINFLOW, SSIAP.getSubState());

		// A second start while the activity is launched must not start another activity, so no
		// started activity is left to read.
		SSIAP.startPurchaseFlow("gem");
		assertNull(shadowOf(app).getNextStartedActivity());

		answerPurchaseScreen(activity);
		assertEquals(SSIAP.STATE_PURCHASE_CANCEL, SSIAP.getState());
		assertFalse(SSIAPActivity.isOpened());
		assertTrue(activity.isFinishing());

		// finishPurchase accepts the cancelled state and resets it.
		assertTrue(SSIAP.finishPurchase());
		assertEquals(SSIAP.STATE_NONE, SSIAP.getState());
	}

	@Test
	public void paidPurchaseCarriesTheTokenAndFailsTheSignatureCheck() throws Exception
	{
		store.setPays(true);
		SSIAP.setStoreAuthToken("auth-2");
		SSIAP.startPurchaseFlow("gem");
		answerPurchaseScreen(openPurchaseActivity());

		assertEquals(SSIAP.STATE_PURCHASE_MARKET_FAILURE, SSIAP.getState());
		assertEquals(0, SSIAP.getTransactionCount());
		String owned = store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
		assertEquals("auth-2", new JSONObject(owned).getString("developerPayload"));

		SSIAP.forceClearPurchase();
		assertEquals(SSIAP.STATE_NONE, SSIAP.getState());
		assertEquals("", SSIAP.getStoreAuthToken());
	}

	@Test
	public void productAlreadyOwnedEndsAsMarketError() throws Exception
	{
		// An owned product makes getBuyIntent answer ITEM_ALREADY_OWNED (7), so the flow fails on
		// opening, before any screen answer.
		store.addPurchase("gem", "");
		SSIAP.startPurchaseFlow("gem");
		SSIAPActivity activity = openPurchaseActivity();

		assertEquals(SSIAP.STATE_PURCHASE_EXCEPT, SSIAP.getState());
		assertEquals(SSIAP.ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED, SSIAP.getLastError());
		assertTrue(activity.isFinishing());
		assertTrue(SSIAP.finishPurchase());
		assertEquals(SSIAP.ERROR_NONE, SSIAP.getLastError());
	}

	@Test
	public void closeDuringAFlowEndsIt() throws Exception
	{
		SSIAP.startPurchaseFlow("gem");
		SSIAPActivity activity = openPurchaseActivity();
		SSIAP.close();

		assertEquals(SSIAP.STATE_CLOSED, SSIAP.getState());
		assertTrue(activity.isFinishing());
		assertFalse(SSIAPActivity.isOpened());
		// close() also clears both call flags, not just the state.
		assertFalse(SSIAPActivity.mIsCalled);
		assertFalse(SSIAP.mIsCallPurchaseFlow);
	}
}
