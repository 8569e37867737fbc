/*
 * Tests SSIAP's product-info reads against the store that BillingHost binds, which already holds a
 * gem product priced CA$1.24 in CAD and added with 1236000, which getPriceAmount reads as 1.236.
 * read starts a read and waits until the state leaves STATE_READ_PRODUCT_WAIT. The tests then
 * check the product table, the price getters, the separate region-check table, error and cancel
 * states, and finishing, erasing and clearing.
 */
package kr.co.torsavio.superstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SSIAPProductsTest extends BillingHost
{
	private void read(String... ids) throws InterruptedException
	{
		SSIAP.readProductInfos(ids);
		// await idles the main looper repeatedly for up to five seconds, so results that SSIAP
		// posts from its worker threads can arrive.
		await(() -> SSIAP.getState() != SSIAP.STATE_READ_PRODUCT_WAIT);
	}

	@Test
	public void readsMoreThanTwentyIdsInBatchesOfTwenty() throws Exception
	{
		// 46 ids, 45 new ones plus gem. Read twenty at a time, as the test name says, that makes
		// 20, 20 and 6, but the assertions check only that all 46 reach the table.
		String[] ids = new String[46];
		ids[45] = "gem";
		for (int i = 0; i < 45; ++i)
		{
			ids[i] = "item" + i;
			store.addProduct(ids[i], "Item " + i, "$1", 1000000, "USD");
		}
		read(ids);

		assertEquals(SSIAP.STATE_READ_PRODUCT_COMPLETE, SSIAP.getState());
		assertTrue(SSIAP.isReadedProductInfos());
		assertEquals(46, SSIAP.mProductInfoTable.size());
		assertEquals("Item 44", SSIAP.getTitleString("item44"));
		// Finishing a completed read is expected to return the state to STATE_NONE.
		SSIAP.finishReadProductInfos();
		assertEquals(SSIAP.STATE_NONE, SSIAP.getState());
	}

	@Test
	public void gettersGiveTheProductsValuesAndNothingForAnUnknownId() throws Exception
	{
		read("gem", "unknown");

		assertEquals("gem", new org.json.JSONObject(SSIAP.getSkuDetail("gem")).getString("productId"));
		assertEquals("Gem pack", SSIAP.getTitleString("gem"));
		assertEquals("CA$1.24", SSIAP.getPriceCurrencyString("gem"));
		// From 1.236, two digits with NONE cut down to 1.23 and ROUND gives 1.24, while one digit
		// with ROUND gives 1.2 and with UPPER gives 1.3.
		assertEquals(1.236, SSIAP.getPriceAmount("gem"), 1e-9);
		assertEquals(1.23, SSIAP.getPriceAmountAdvanced("gem", 2, SSIAP.PRICE_AMOUNT_OPTION_NONE), 1e-9);
		assertEquals(1.24, SSIAP.getPriceAmountAdvanced("gem", 2, SSIAP.PRICE_AMOUNT_OPTION_ROUND), 1e-9);
		assertEquals(1.2, SSIAP.getPriceAmountAdvanced("gem", 1, SSIAP.PRICE_AMOUNT_OPTION_ROUND), 1e-9);
		assertEquals(1.3, SSIAP.getPriceAmountAdvanced("gem", 1, SSIAP.PRICE_AMOUNT_OPTION_UPPER), 1e-9);
		// The symbol keeps the currency-code prefix CA$, while the WithoutCurrencyCode form drops
		// the letters, leaving $.
		assertEquals("CA$", SSIAP.getPriceSymbol("gem"));
		assertEquals("$", SSIAP.getPriceSymbolWithoutCurrencyCode("gem"));
		assertEquals("1.24", SSIAP.getPriceAmountLocalizedString("gem"));

		// An id the store does not know is expected to give null from the string getters and 0 for
		// the amount.
		assertNull(SSIAP.getSkuDetail("unknown"));
		assertNull(SSIAP.getPriceSymbol("unknown"));
		assertNull(SSIAP.getPriceAmountLocalizedString("unknown"));
		assertEquals(0, SSIAP.getPriceAmountAdvanced("unknown", 2, SSIAP.PRICE_AMOUNT_OPTION_UPPER), 0);
	}

	@Test
	public void regionCheckKeepsItsOwnTable() throws Exception
	{
		SSIAP.readProductInfoForRegionCheck(new String[] { "gem" });
		await(() -> SSIAP.getState() == SSIAP.STATE_READ_PRODUCT_COMPLETE);

		// The region read fills a table apart from the one getSkuDetail reads, so gem has a
		// currency code but no detail.
		assertEquals("CAD", SSIAP.getPriceCurrencyCodeString("gem"));
		assertNull(SSIAP.getSkuDetail("gem"));
	}

	@Test
	public void storeErrorEndsTheReadAsAnException() throws Exception
	{
		start(new PlayStoreStandIn(app)
		{
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				Bundle answer = new Bundle();
				// Response code 6 from the product query is expected to end the read in
				// STATE_READ_PRODUCT_EXCEPT with ERROR_TRANSACTION_EXCEPT.
				answer.putInt("RESPONSE_CODE", 6);
				return answer;
			}
		});
		read("gem");

		assertEquals(SSIAP.STATE_READ_PRODUCT_EXCEPT, SSIAP.getState());
		assertEquals(SSIAP.ERROR_TRANSACTION_EXCEPT, SSIAP.getLastError());
		// Finishing an ended read is expected to reset the last error to ERROR_NONE.
		SSIAP.finishReadProductInfos();
		assertEquals(SSIAP.ERROR_NONE, SSIAP.getLastError());
	}

	@Test
	public void cancelDuringAReadWinsOverTheStoresAnswer() throws Exception
	{
		// asked opens once the worker is inside getSkuDetails, and cancelled holds the worker
		// there until cancelReadProductInfos has run, so the cancel lands while the store call is
		// still in flight.
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		final Thread[] worker = new Thread[1];
		start(new PlayStoreStandIn(app)
		{
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				worker[0] = Thread.currentThread();
				asked.countDown();
				try
				{
					cancelled.await();
				}
				catch (InterruptedException e)
				{
					throw new IllegalStateException(e);
				}
				return super.getSkuDetails(apiVersion, packageName, type, skusBundle);
			}
		});
		SSIAP.readProductInfos(new String[] { "gem" });
		asked.await();
		SSIAP.cancelReadProductInfos();
		cancelled.countDown();
		// Joining the worker and then idling delivers whatever it posted before the state is
		// checked, and the cancel is still expected to win.
		worker[0].join();
		idle();

		assertEquals(SSIAP.STATE_READ_PRODUCT_EXCEPT, SSIAP.getState());
		assertEquals(SSIAP.ERROR_PRODUCT_APPLICATION_CANCELED, SSIAP.getLastError());
		assertFalse(SSIAP.isReadedProductInfos());
	}

	@Test
	public void finishWithNoEndedReadIsBadLogicAndEraseAndClearDropProducts() throws Exception
	{
		// No read has ended yet, so finishing is expected to set ERROR_BADLOGIC.
		SSIAP.finishReadProductInfos();
		assertEquals(SSIAP.ERROR_BADLOGIC, SSIAP.getLastError());

		store.addProduct("coin", "Coins", "$2", 2000000, "USD");
		read("gem", "coin");
		// Erasing removes only the listed id; clearing then drops all products and resets
		// isReadedProductInfos.
		SSIAP.eraseProductInfos(new String[] { "gem" });
		assertNull(SSIAP.getTitleString("gem"));
		assertEquals("Coins", SSIAP.getTitleString("coin"));

		SSIAP.clearProductInfos();
		assertNull(SSIAP.getTitleString("coin"));
		assertFalse(SSIAP.isReadedProductInfos());
	}
}
