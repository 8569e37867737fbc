package kr.co.torsavio.superstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayStoreStandIn;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.torsavio.superstar.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class SSIAPTransactionsTest extends BillingHost
{
	/** Queues a purchase the way SSIAPActivity does once the signature check has passed. */
	private void queue(int type, String json) throws JSONException
	{
		// The pre-increment gives each queued purchase a new handling id. The signature ends with
		// the type, so TYPE_DEFAULT yields "signature-of-0", as asserted below.
		SSIAP.insertTransaction(++SSIAP.mTransactionHandlingCounter, type, new Purchase(json, "signature-of-" + type));
		SSIAP.nextComplete();
	}

	private int ownedInStore()
	{
		// Counts the products the store still owns; a successful consume removes one.
		return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
	}

	@Test
	public void receiptsFollowTheHeadAndFinishPurchaseConsumesIt() throws Exception
	{
		// gem is queued first, so it is the head whose receipt and signature are read below. coin
		// follows as an incomplete purchase.
		String gem = store.addPurchase("gem", "auth");
		String coin = store.addPurchase("coin", "");
		queue(SSIAP.TYPE_DEFAULT, gem);
		queue(SSIAP.TYPE_INCOMPLETE_PURCHASE, coin);
		assertEquals(SSIAP.STATE_PURCHASE_COMPLETE, SSIAP.getState());

		// The receipt is the purchase JSON re-serialised through JSONObject, as UTF-8 bytes, and
		// its length matches the byte count.
		byte[] receipt = new JSONObject(gem).toString().getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(receipt, SSIAP.getReceipt());
		assertEquals(receipt.length, SSIAP.getReceiptLength());
		assertEquals(gem, SSIAP.getPurchaseData());
		assertEquals("signature-of-0", SSIAP.getDataSignature());
		assertFalse(SSIAP.isIncompletePurchase());
		assertNull(SSIAP.getSkuFromIncompletePurchase());

		assertTrue(SSIAP.finishPurchase());
		// The consume is awaited rather than checked at once. Once gem is gone (2 owned down to
		// 1), the head moves to coin.
		await(() -> ownedInStore() == 1);
		assertEquals(SSIAP.STATE_INCOMPLETE_PURCHASE_COMPLETE, SSIAP.getState());
		assertTrue(SSIAP.isIncompletePurchase());
		assertEquals("coin", SSIAP.getSkuFromIncompletePurchase());

		// Clearing drops the queue without consuming, so coin stays owned.
		SSIAP.forceClearPurchase();
		assertEquals(SSIAP.STATE_NONE, SSIAP.getState());
		assertNull(SSIAP.getPurchaseData());
		assertEquals(1, ownedInStore());
		assertTrue(SSIAP.isDone());
	}

	@Test
	public void failedConsumeIsRetriedFiveTimes() throws Exception
	{
		final AtomicInteger consumes = new AtomicInteger();
		// Wraps the store so that every consume call is counted.
		start(new PlayStoreStandIn(app)
		{
			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			{
				consumes.incrementAndGet();
				return super.consumePurchase(apiVersion, packageName, purchaseToken);
			}
		});
		String json = store.addPurchase("gem", "");
		// Consuming the token here first makes every consume by SSIAP answer ITEM_NOT_OWNED (8).
		// The counter is then reset so that only SSIAP's calls count.
		store.consumePurchase(3, app.getPackageName(), new JSONObject(json).getString("purchaseToken"));
		consumes.set(0);
		queue(SSIAP.TYPE_DEFAULT, json);

		assertTrue(SSIAP.finishPurchase());
		// 6 is the first attempt plus five retries.
		await(() -> consumes.get() == 6);
		// The pause and idle give room for a seventh attempt, which the next assertion rules out.
		Thread.sleep(50);
		idle();
		assertEquals(6, consumes.get());
	}

	@Test
	public void incompletePurchaseFlowFindsNothingOrOnlyPurchasesFailingTheSignatureCheck() throws Exception
	{
		// With nothing owned, the scan ends in STATE_INCOMPLETE_PURCHASE_EMPTY.
		SSIAP.startIncompletePurchaseFlow();
		await(() -> SSIAP.getState() == SSIAP.STATE_INCOMPLETE_PURCHASE_EMPTY);
		SSIAP.clearState();

		// One owned purchase with a digest signature fails the check, so the scan ends NOTFOUND
		// rather than reporting an incomplete purchase.
		store.addPurchase("gem", "");
		SSIAP.startIncompletePurchaseFlow();
		await(() -> SSIAP.getState() != SSIAP.STATE_NONE);
		assertEquals(SSIAP.STATE_INCOMPLETE_PURCHASE_NOTFOUND, SSIAP.getState());
		assertFalse(SSIAP.isIncompletePurchase());
		assertTrue(SSIAP.finishPurchase());
		assertEquals(SSIAP.STATE_NONE, SSIAP.getState());
	}

	@Test
	public void pollingAndHousekeeping()
	{
		assertTrue(SSIAP.isOpened());
		assertTrue(SSIAP.isAvailable());
		assertTrue(SSIAP.isDone());

		// Finishing a product read that was never started records ERROR_BADLOGIC.
		SSIAP.finishReadProductInfos();
		assertEquals(SSIAP.ERROR_BADLOGIC, SSIAP.getLastError());
		SSIAP.clearLastError();
		assertEquals(SSIAP.ERROR_NONE, SSIAP.getLastError());
		SSIAP.startPurchaseFlow("gem");
		assertFalse(SSIAP.isDone());
		SSIAP.clearState();
		assertEquals(SSIAP.SUBSTATE_NONE, SSIAP.getSubState());

		// The MCC is the first three digits of operator "45005", giving 450. It is compared as a
		// floating value with delta 0.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
		assertEquals(450, SSIAP.getMCCInteger(), 0);

		// close() moves both the state and the substate to closed and makes the service
		// unavailable.
		SSIAP.close();
		assertFalse(SSIAP.isOpened());
		assertFalse(SSIAP.isAvailable());
		assertEquals(SSIAP.STATE_CLOSED, SSIAP.getState());
		assertEquals(SSIAP.SUBSTATE_CLOSED, SSIAP.getSubState());
	}
}
