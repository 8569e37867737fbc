/*
 * Wraps the billing helper in one process-wide, static state machine that callers poll through
 * getState, getSubState and getLastError. open() resets the tables and the transaction queue, then
 * starts the helper's setup, which runs asynchronously; isAvailable turns true only once that
 * setup reports success. Product reads run on a background thread in batches and post their result
 * to the main looper, where a listener fills a table and moves the state to complete or except.
 * Purchases launch SSIAPActivity, and the incomplete-purchase flow queues inventory purchases as
 * Transactions. Receipt getters read the head of the queue (index 0), and finishPurchase consumes
 * and removes it, after which nextComplete sets the state for the next queued entry or clears it.
 */
package kr.co.torsavio.superstar;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import kr.co.torsavio.superstar.util.IabHelper;
import kr.co.torsavio.superstar.util.IabResult;
import kr.co.torsavio.superstar.util.Inventory;
import kr.co.torsavio.superstar.util.Purchase;
import kr.co.torsavio.superstar.util.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class SSIAP
{
	/**
	 * State codes are grouped in hundreds: 1xx is product reading, 2xx is purchasing and 3xx is
	 * incomplete purchases. Within each group, 1 means wait, 2 means complete and 3 means except;
	 * for example, 201 is PURCHASE_WAIT and 203 is PURCHASE_EXCEPT.
	 */
	public final static int STATE_NONE = 0; // 처리 되지 않는 No Action
	public final static int STATE_READ_PRODUCT_WAIT = 101;
	public final static int STATE_READ_PRODUCT_COMPLETE = 102;
	public final static int STATE_READ_PRODUCT_EXCEPT = 103;
	public final static int STATE_PURCHASE_WAIT = 201;
	public final static int STATE_PURCHASE_COMPLETE = 202;
	public final static int STATE_PURCHASE_EXCEPT = 203;
	public final static int STATE_INCOMPLETE_PURCHASE_WAIT = 301;
	public final static int STATE_INCOMPLETE_PURCHASE_COMPLETE = 302;
	public final static int STATE_INCOMPLETE_PURCHASE_EXCEPT = 303;
	public final static int STATE_INCOMPLETE_PURCHASE_NOTFOUND = 304;
	public final static int STATE_INCOMPLETE_PURCHASE_EMPTY = 305;

	/**
	 * These two states are the only ones cancelTransaction accepts, and finishPurchase sends them
	 * there when no transaction is queued.
	 */
	public final static int STATE_PURCHASE_MARKET_FAILURE = 221;
	public final static int STATE_PURCHASE_CANCEL = 222;

	/**
	 * CLOSED is the value before open() and after close(); open() replaces it with STATE_NONE.
	 */
	public final static int STATE_CLOSED = -1;
	public final static int STATE_EXCEPT = 1;						// 예외처리 되지 않은 Except

	/**
	 * Sub-state codes use the same hundreds as the states, and each flow ends on its x99 DONE
	 * value, which onExcept, nextComplete and the read listeners set.
	 */
	public final static int SUBSTATE_NONE = 0; // 처리 되지 않는 No State
	public final static int SUBSTATE_READ_PRODUCT_REQUEST = 101;
	public final static int SUBSTATE_READ_PRODUCT_DONE = 199;
	public final static int SUBSTATE_PURCHASE_LAUNCH_ACTIVITY = 201;
	public final static int SUBSTATE_PURCHASE_MAINFLOW = 202;
	public final static int SUBSTATE_PURCHASE_DONE = 299;
	public final static int SUBSTATE_INCOMPLETE_PURCHASE_READ = 301;
	public final static int SUBSTATE_INCOMPLETE_PURCHASE_DONE = 399;

	public final static int SUBSTATE_CLOSED = -1;
	public final static int SUBSTATE_EXCEPT = 1;					// 예외처리 되지 않은 Except

	/**
	 * Error codes are zero or negative and are stored in mLastErrorCode; clearLastError, open and
	 * close reset it to ERROR_NONE.
	 */
	public final static int ERROR_NONE = 0;
	public final static int ERROR_BADLOGIC = -2;
	public final static int ERROR_CLOSED = -1;
	public final static int ERROR_IAP_NOT_AVAILABLE = -101;
	public final static int ERROR_PRODUCT_NOT_FOUND = -201;
	public final static int ERROR_PRODUCT_NOT_AVAILABLE = -202;
	public final static int ERROR_PRODUCT_REQUEST_FAILED = -211;
	public final static int ERROR_PRODUCT_APPLICATION_CANCELED = -212;
	public final static int ERROR_TRANSACTION_INVALID_HANDLE = -501;
	public final static int ERROR_TRANSACTION_BAD_LOGIC = -502;
	public final static int ERROR_TRANSACTION_EXCEPT = -503;
	public final static int ERROR_TRANSACTION_PRODUCT_REQUEST_FAILED = -511;
	public final static int ERROR_INCOMPLETE_PURCHASE_REQUEST_FAILED = -601;
	public final static int ERROR_INCOMPLETE_PURCHASE_CONNECTION_ERROR = -602;
	public final static int ERROR_INCOMPLETE_PURCHASE_JSON_ERROR = -603;
	public final static int ERROR_INCOMPLETE_PURCHASE_FAILED = -604;
	public final static int ERROR_PACKAGE_CONTEXT_IS_NULL = -30001;

	public final static int ERROR_VERIFY_PURCHASE_FAILED_BADJSON = -21000;
	public final static int ERROR_VERIFY_PURCHASE_FAILED_BADDATA = -21002;
	public final static int ERROR_VERIFY_PURCHASE_FAILED_INVALID_RECEIPT = -21003;
	public final static int ERROR_VERIFY_PURCHASE_FAILED_INVALID_SHARED_SECRET_KEY = -21004;
	public final static int ERROR_VERIFY_PURCHASE_FAILED_INVALID_RECEIVE_SERVER = -21005;
	public final static int ERROR_VERIFY_PURCHASE_FAILED_SUBSCRIPTION = -21006;

	public final static int ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED = -31001;

	/**
	 * Gates most of the logging here and is passed to the helper's debug logging only once, inside
	 * loadBillingSystem, so a later setDebug call does not change the logging of an already
	 * created helper.
	 */
	public static boolean mDebug = false;

	public final static long mVersion = 2;

	/**
	 * Request code passed to handleActivityResult when a pending purchase flow is force-failed in
	 * close, forceCloseTransaction or startIncompleteTransactionFlow.
	 */
	public final static int REQUEST_PURCHASE = 1001;

	public final static int GoogleInAppBillingVer = 3;

	/**
	 * Transaction types: fresh purchases use TYPE_DEFAULT, and purchases found by the inventory
	 * query use TYPE_INCOMPLETE_PURCHASE. nextComplete and onExceptByTransaction choose states
	 * from this value.
	 */
	public final static int TYPE_DEFAULT = 0;
	public final static int TYPE_INCOMPLETE_PURCHASE = 1;

	/**
	 * Shared static state. It is written by the caller's thread and by callbacks posted to the
	 * main looper, and the product read thread also polls mReadProductThreadActivated.
	 */
	static protected int mLastErrorCode = ERROR_NONE;
	static protected int mState = STATE_CLOSED;
	static protected int mSubState = SUBSTATE_CLOSED;

	/**
	 * Set by open() and cleared by close(); most internal helpers return early when it is false.
	 */
	static protected boolean mIsOpened = false;

	/**
	 * Non-null from loadBillingSystem until unloadBillingSystem; isAvailable also requires
	 * mIsIAPReady.
	 */
	static protected IabHelper mHelper; // Google In-App Billing Interface

	/**
	 * Stored before the helper is created, so a failed load clears it again in
	 * unloadBillingSystem; startPurchaseFlow and getMCCInteger read it.
	 */
	static protected Context mPackageContext = null;

	/**
	 * mIsIAPReady becomes true only in the successful setup callback. mIsReadedProductInfos
	 * becomes true when a read listener gets COMPLETE. This file only reads and clears
	 * mIsCallPurchaseFlow; when it is true, the force-close paths end the helper's pending flow.
	 */
	static protected boolean mIsIAPReady = false;
	static protected boolean mIsReadedProductInfos = false;
	static protected boolean mIsCallPurchaseFlow = false;

	/**
	 * mProductInfoTable is filled by readProductInfos and feeds the price and title getters;
	 * mRegionCheckInfoTable is filled by readProductInfoForRegionCheck and is read only by
	 * getPriceCurrencyCodeString.
	 */
	static protected Hashtable<String, SkuDetails> mProductInfoTable;
	static protected Hashtable<String, SkuDetails> mRegionCheckInfoTable;

	/**
	 * FIFO of pending receipts. Index 0 is the current one every receipt getter reads, and removal
	 * goes by object identity in finishTransaction and forceCloseTransaction.
	 */
	static protected Vector<Transaction> mTransactions;

	/**
	 * Cancellation flag polled by the read thread between steps. Both read methods set and share
	 * this single flag, and cancelReadProductInfos clears it.
	 */
	static protected boolean mReadProductThreadActivated = false;

	/**
	 * Held only for callers through the setter and getter, and reset to "" whenever a transaction
	 * is finished or force-closed.
	 */
	static protected String mStoreAuthToken;
	/**
	 * Passed to the IabHelper constructor in loadBillingSystem.
	 */
	static protected String mBase64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Pre-incremented for each incomplete purchase queued, so the handles issued there start at 1;
	 * a Transaction's own default handle is 0.
	 */
	static protected int mTransactionHandlingCounter = 0;

	/**
	 * Rounding choices for getPriceAmountAdvanced; any other value behaves like NONE because its
	 * switch has no default.
	 */
	public final static int PRICE_AMOUNT_OPTION_NONE = 0;
	public final static int PRICE_AMOUNT_OPTION_ROUND = 1;
	public final static int PRICE_AMOUNT_OPTION_UPPER = 2;
	/**
	 * Regex class of letters, digits and space; getPriceSymbolWithoutCurrencyCode deletes every
	 * such character, so "US$" becomes "$" and a code-only symbol such as "EUR" becomes empty.
	 */
	static final String SSIAP_PRICE_SYMBOL_CHARS = "[a-zA-Z0-9 ]";

	/**
	 * Runs on the main looper with READ_PRODUCT_COMPLETE or READ_PRODUCT_EXCEPT. On except, infos
	 * is null and the exception may be null.
	 */
	static public interface ReadProductInfosListener
	{
		public void onFinish(final int state, final int lastErrorCode, final Exception exception, final Hashtable<String, SkuDetails> infos);
	}

	/**
	 * One queued purchase: the helper's Purchase plus its parsed JSON, signature, SKU and the byte
	 * form returned by getReceipt; handle identifies it.
	 */
	public static class Transaction
	{
		public int handle = 0;
		public int type = TYPE_DEFAULT;
		public Purchase receipt = null;
		public String receiptJsonStr = "";
		public JSONObject receiptJson = null;
		public String receiptSigStr;
		public String receiptSku;
		public String receiptSSNetStr;
		public byte receiptSSNetBytes[];

		/**
		 * Assigns handle, type, receipt and the raw JSON before parsing, so a JSONException leaves
		 * those fields set; insertTransaction then does not queue the object.
		 */
		public void open(final int handle, final int type, final Purchase receipt) throws JSONException
		{
			this.handle = handle;
			this.type = type;
			this.receipt = receipt;
			this.receiptJsonStr = receipt.getOriginalJson();
			this.receiptJson = new JSONObject(this.receiptJsonStr);
			this.receiptSigStr = receipt.getSignature();
			this.receiptSku = receipt.getSku();
			// Parsing and re-serialising through JSONObject may change escaping or layout, so
			// these bytes need not match receiptJsonStr exactly. getPurchaseData returns the
			// original string, while getReceipt returns these bytes.
			this.receiptSSNetStr = new JSONObject(this.receiptJsonStr).toString();
			// String.getBytes uses the platform default charset, which on Android is UTF-8.
			this.receiptSSNetBytes = this.receiptSSNetStr.getBytes();
		}

		/**
		 * Drops every receipt reference but keeps handle and type. getToken on a closed
		 * transaction fails because receiptJson is then null.
		 */
		public void close()
		{
			this.receipt = null;
			this.receiptJsonStr = null;
			this.receiptJson = null;
			this.receiptSigStr = null;
			this.receiptSku = null;
			this.receiptSSNetStr = null;
			this.receiptSSNetBytes = null;
		}

		/**
		 * Throws JSONException when the purchase JSON has no purchaseToken key.
		 */
		public String getToken() throws JSONException
		{
			return this.receiptJson.getString("purchaseToken");
		}
	}

	/**
		@return number of current transactions
	*/
	protected static int getTransactionCount()
	{
		// Returns 0 rather than failing when the system is not open; every receipt getter checks
		// for a count above zero before it reads index 0.
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return 0;
		}
		if (SSIAP.mTransactions == null && SSIAP.mTransactions.size() <= 0)
			return 0;
		return SSIAP.mTransactions.size();
	}

	/**
		@param index
		@return index 번째 트랜젝션 객체를 반환 합니다. 없는 경우 null
	*/
	protected static Transaction getTransaction(final int index)
	{
		// Callers in this class pass only index 0, and only after getTransactionCount has returned
		// more than zero.
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return null;
		}
		if (SSIAP.mTransactions == null && index >= SSIAP.mTransactions.size())
			return null;
		return SSIAP.mTransactions.get(index);
	}

	/**
		@param handle 트랜젝션 데이터 핸들 번호
		@return 지정된 핸들에 해당하는 트랜젝션 객체를 반환 합니다. 없는 경우 null
	*/
	protected static Transaction findTransaction(final int handle)
	{
		// Linear scan that returns the first transaction whose handle matches, or null when none
		// matches.
		Transaction transaction = null;
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return null;
		}
		if (SSIAP.mTransactions == null && SSIAP.mTransactions.size() <= 0)
			return null;
		for (int i = 0; i < SSIAP.mTransactions.size(); ++i)
		{
			Transaction curTransaction = SSIAP.mTransactions.get(i);
			if (handle == curTransaction.handle)
			{
				transaction = curTransaction;
				break;
			}
		}
		return transaction;
	}

	/**
		@param productId 상품 ID
		@return 지정된 상품 ID 에 해당하는 트랜젝션 객체를 반환 합니다. 없는 경우 null
	*/
	protected static Transaction findTransactionByProductId(final String productId)
	{
		// startIncompleteTransactionFlow uses this to skip SKUs that are already queued, so that
		// flow queues each SKU at most once. productId must be non-null because equals is called
		// on it.
		Transaction transaction = null;
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return null;
		}
		if (SSIAP.mTransactions == null && SSIAP.mTransactions.size() <= 0)
			return null;
		for (int i = 0; i < SSIAP.mTransactions.size(); ++i)
		{
			Transaction curTransaction = SSIAP.mTransactions.get(i);
			if (productId.equals(curTransaction.receiptSku))
			{
				transaction = curTransaction;
				break;
			}
		}
		return transaction;
	}

	/**
	 * A transaction is queued only if Transaction.open parses the receipt.
	 */
	protected static void insertTransaction(final int handle, final int type, final Purchase receipt)
	{
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}
		Transaction transaction = new Transaction();
		try
		{
			transaction.open(handle, type, receipt);
			SSIAP.mTransactions.add(transaction);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e("SSIAP-java", "insertTransaction - except");
			// onExcept runs before the error code is set and maps the current wait state to its
			// except state; for example, INCOMPLETE_PURCHASE_WAIT becomes
			// INCOMPLETE_PURCHASE_EXCEPT.
			SSIAP.onExcept();
			SSIAP.mLastErrorCode = SSIAP.ERROR_TRANSACTION_EXCEPT;
		}
	}

	/**
		@param transaction 구매 정보가 들어있는 객체
		@return 트랜젝션 종료 성공 여부
	*/
	protected static boolean finishTransaction(final Transaction transaction)
	{
		// Needs an available system, a non-null transaction, a helper and a transaction present in
		// the queue by identity (== and not equals). It returns true as soon as the consume is
		// scheduled, not when it succeeds.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return false;
		}
		if (transaction == null)
		{
			Log.e("SSIAP-java", "finishTransaction - error:invalid transaction: null");
			SSIAP.onExcept();
			SSIAP.mLastErrorCode = SSIAP.ERROR_TRANSACTION_BAD_LOGIC;
			return false;
		}
		if (null == SSIAP.mHelper)
		{
			Log.e("SSIAP-java", "finishTransaction - error:invalid billing system: null");
			SSIAP.onExceptByTransaction(transaction);
			SSIAP.mLastErrorCode = SSIAP.ERROR_TRANSACTION_BAD_LOGIC;
			return false;
		}
		// Remains -1 when the object is not in the queue, which is reported as
		// ERROR_TRANSACTION_INVALID_HANDLE without changing state.
		int removeIndex = -1;
		if (SSIAP.mTransactions == null && SSIAP.mTransactions.size() <= 0)
			return false;
		for (int i = 0; i < SSIAP.mTransactions.size(); ++i)
		{
			if (transaction == SSIAP.mTransactions.get(i))
			{
				removeIndex = i;
				break;
			}
		}
		if (-1 == removeIndex)
		{
			Log.e("SSIAP-java", "finishTransaction - error:invalid transaction:" + transaction.handle + ", receipt:" + transaction.receipt);
			SSIAP.mLastErrorCode = SSIAP.ERROR_TRANSACTION_INVALID_HANDLE;
			return false;
		}
		try
		{
			Log.v("SSIAP-java", "finishTransaction - consumeAsync:" + transaction.handle + ", receipt:" + transaction.receipt);
			// Posting with zero delay runs consumeAsync on the main thread at a later turn of its
			// looper, even when the caller is already on it.
			android.os.Handler mainhandler = new android.os.Handler(Looper.getMainLooper());
			mainhandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Five retries allow up to six consume attempts in total. Failures after the
					// last retry are only logged, because the transaction has already left the
					// queue.
					SSIAP.mHelper.consumeAsync(transaction.receipt, new OnConsumeListener(transaction.handle, transaction.receipt, 5));
				}
			}, 0);
			// Removal and the state change happen at once, before the consume result arrives, so
			// the caller can move straight to the next queued receipt.
			SSIAP.mTransactions.remove(removeIndex);
			SSIAP.mStoreAuthToken = "";
			// If, for example, a TYPE_INCOMPLETE_PURCHASE entry remains at the head, the state
			// becomes INCOMPLETE_PURCHASE_COMPLETE; if the queue is empty, the state becomes NONE.
			nextComplete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("SSIAP-java", "finishTransaction - except.");
			SSIAP.onExceptByTransaction(transaction);
			SSIAP.mLastErrorCode = SSIAP.ERROR_TRANSACTION_EXCEPT;
			return false;
		}
		return true;
	}

	/**
		@return 트랜젝션 종료 성공 여부
	*/
	protected static boolean cancelTransaction()
	{
		// Valid only from PURCHASE_CANCEL or PURCHASE_MARKET_FAILURE. Any other state leaves the
		// state unchanged and sets ERROR_BADLOGIC.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return false;
		}
		if (SSIAP.STATE_PURCHASE_CANCEL != SSIAP.mState && SSIAP.STATE_PURCHASE_MARKET_FAILURE != SSIAP.mState)
		{
			Log.e("SSIAP-java", "cancelTransaction - bad logic. state:" + SSIAP.mState);
			SSIAP.mLastErrorCode = SSIAP.ERROR_BADLOGIC;
			return false;
		}
		SSIAP.clearState();
		SSIAP.clearLastError();
		return true;
	}

	/**
		@param transaction : 해당 객체가 리스트에 있는 경우 제거합니다.
	*/
	protected static void forceCloseTransaction(final Transaction transaction)
	{
		// Drops a transaction without consuming it, so the store purchase stays unconsumed and a
		// later inventory query can list it again. A null transaction skips the removal but still
		// runs the reset steps.
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}
		if (transaction != null)
		{
			int removeIndex = -1;
			for (int i = 0; i < SSIAP.mTransactions.size(); ++i)
			{
				if (transaction == SSIAP.mTransactions.get(i))
				{
					removeIndex = i;
					break;
				}
			}
			if (-1 != removeIndex)
			{
				// close() runs only when the object was found in the queue; a transaction that is
				// not queued is left untouched.
				transaction.close();
				SSIAP.mTransactions.remove(removeIndex);
			}
		}
		if (SSIAPActivity.isOpened())
		{
			Log.w("SSIAP-java", "forceCloseTransaction - force close purchase activity. state:" + SSIAP.mState);
			SSIAPActivity.closePurchaseActivity();
		}
		if (SSIAP.mIsCallPurchaseFlow)
		{
			SSIAP.mIsCallPurchaseFlow = false;
			Log.w("SSIAP-java", "forceCloseTransaction - force clear purchase flow. state:" + SSIAP.mState);
			// Delivering RESULT_FIRST_USER with no data makes the helper treat the pending
			// purchase request as ended, so the helper can start a new flow later.
			mHelper.handleActivityResult(REQUEST_PURCHASE, Activity.RESULT_FIRST_USER, null);
		}
		// The cleared state is provisional, because nextComplete sets a complete state again when
		// other transactions remain queued.
		SSIAP.clearState();
		SSIAP.clearLastError();
		SSIAP.mStoreAuthToken = "";
		nextComplete();
	}

	/**
		현재 트랜젝션 상태에 따라 남은 리스트에 따라 다음 단계를 셋팅합니다.
	*/
	protected static void nextComplete()
	{
		// Derives the state from the head of the queue. An empty queue gives NONE with the error
		// cleared, TYPE_DEFAULT gives PURCHASE_COMPLETE/DONE, and any other type gives
		// INCOMPLETE_PURCHASE_COMPLETE/DONE. mTransactions must exist, which holds between open
		// and close.
		if (SSIAP.mTransactions.size() == 0)
		{
			SSIAP.clearState();
			SSIAP.clearLastError();
		}
		else
		{
			Transaction transaction = SSIAP.mTransactions.get(0);
			if (TYPE_DEFAULT == transaction.type)
			{
				SSIAP.mState = STATE_PURCHASE_COMPLETE;
				SSIAP.mSubState = SUBSTATE_PURCHASE_DONE;
			}
			else
			{
				SSIAP.mState = STATE_INCOMPLETE_PURCHASE_COMPLETE;
				SSIAP.mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
			}
		}
	}

	/**
		예외처리 상태 설정
	*/
	protected static void onExcept()
	{
		// Maps each wait state to its except state; for example, PURCHASE_WAIT (201) becomes
		// PURCHASE_EXCEPT (203) with PURCHASE_DONE (299). Any other state, NONE included, becomes
		// the generic STATE_EXCEPT (1).
		final int oldState = SSIAP.mState;
		if (STATE_READ_PRODUCT_WAIT == SSIAP.mState)
		{
			SSIAP.mState = STATE_READ_PRODUCT_EXCEPT;
			SSIAP.mSubState = SUBSTATE_READ_PRODUCT_DONE;
		}
		else if (STATE_PURCHASE_WAIT == SSIAP.mState)
		{
			SSIAP.mState = STATE_PURCHASE_EXCEPT;
			SSIAP.mSubState = SUBSTATE_PURCHASE_DONE;
		}
		else if (STATE_INCOMPLETE_PURCHASE_WAIT == SSIAP.mState)
		{
			SSIAP.mState = STATE_INCOMPLETE_PURCHASE_EXCEPT;
			SSIAP.mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
		}
		else
		{
			SSIAP.mState = STATE_EXCEPT;
			SSIAP.mSubState = SUBSTATE_EXCEPT;
		}
		Log.e("SSIAP-java", "onExcept - oldState:" + oldState + ", newState:" + SSIAP.mState + "susState:" + SSIAP.mSubState);
	}

	/**
		@param transaction the transaction object
	*/
	protected static void onExceptByTransaction(final Transaction transaction)
	{
		// Chooses the except state from the transaction's type instead of the current state, so a
		// failure while finishing an incomplete purchase reports INCOMPLETE_PURCHASE_EXCEPT
		// whatever the state was.
		final int oldState = SSIAP.mState;
		if (TYPE_DEFAULT == transaction.type)
		{
			SSIAP.mState = STATE_PURCHASE_EXCEPT;
			SSIAP.mSubState = SUBSTATE_PURCHASE_DONE;
		}
		else if (TYPE_INCOMPLETE_PURCHASE == transaction.type)
		{
			SSIAP.mState = STATE_INCOMPLETE_PURCHASE_EXCEPT;
			SSIAP.mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
		}
		else
		{
			SSIAP.mState = STATE_EXCEPT;
			SSIAP.mSubState = SUBSTATE_EXCEPT;
		}
		Log.e("SSIAP-java", "onExceptByTransaction - oldState:" + oldState + ", newState:" + SSIAP.mState + "susState:" + SSIAP.mSubState);
	}

	/**
	 * A second call while a helper exists is ignored. Setup finishes asynchronously, and until its
	 * callback succeeds isAvailable stays false, so most public calls return early.
	 */
	private static void loadBillingSystem(final Context packageContext)
	{
		if (SSIAP.mHelper != null)
		{
			Log.e("SSIAP-java", "loadBillingSystem - error:already loaded !!!");
			return;
		}
		if (packageContext == null)
		{
			Log.e("SSIAP-java", "loadBillingSystem - error:packageContext is null !!!");
			return;
		}
		// Stored before creating the helper, so unloadBillingSystem can clear it on either failure
		// path.
		SSIAP.mPackageContext = packageContext;
		try
		{
			SSIAP.mHelper = new IabHelper(packageContext, SSIAP.mBase64EncodedPublicKey);
			SSIAP.mHelper.enableDebugLogging(SSIAP.mDebug, "SSIAP-java");
			SSIAP.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(final IabResult result)
				{
					if (!result.isSuccess())
					{
						// On setup failure mIsOpened stays true, so calling open() again logs a
						// duplicate; recovering needs close() first.
						SSIAP.mState = STATE_EXCEPT;
						SSIAP.mSubState = SUBSTATE_EXCEPT;
						SSIAP.mLastErrorCode = SSIAP.ERROR_IAP_NOT_AVAILABLE;
						SSIAP.unloadBillingSystem();
					}
					else
					{
						SSIAP.mIsIAPReady = true; // Ready
					}
				}
			});
		}
		catch (Exception e)
		{
			Log.e("SSIAP-java", "loadBillingSystem - iabHelper except:" + e);
			SSIAP.mState = STATE_EXCEPT;
			SSIAP.mSubState = SUBSTATE_EXCEPT;
			SSIAP.mLastErrorCode = SSIAP.ERROR_IAP_NOT_AVAILABLE;
			unloadBillingSystem();
		}
	}

	/**
	 * Exceptions from dispose are logged and swallowed, so the helper reference is set to null on
	 * every path.
	 */
	private static void unloadBillingSystem()
	{
		if (SSIAP.mHelper != null)
		{
			try
			{
				SSIAP.mHelper.dispose();
			}
			catch (Exception e)
			{
				Log.e("SSIAP-java", "unloadBillingSystem - iabHelper dispose except:" + e);
			}
			SSIAP.mHelper = null;
		}
		SSIAP.mPackageContext = null;
	}

	/**
	 * The inventory query is posted to the main looper, and no wait state is set before posting,
	 * so getState shows the previous state until the callback runs.
	 */
	private static void startIncompleteTransactionFlow()
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return;
		}
		try
		{
			android.os.Handler mainhandler = new android.os.Handler(Looper.getMainLooper());
			mainhandler.postDelayed(new Runnable()
			{
				public void run()
				{
					SSIAP.mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
					{
						public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
						{
							if (result.isSuccess())
							{
								List<Purchase> list = inventory.getAllPurchases();
								if (list.size() > 0)
								{
									// Wait state for the duration of the loop, so
									// insertTransaction's onExcept maps a parse failure to
									// INCOMPLETE_PURCHASE_EXCEPT.
									SSIAP.mState = STATE_INCOMPLETE_PURCHASE_WAIT;
									SSIAP.mSubState = SUBSTATE_INCOMPLETE_PURCHASE_READ;
									boolean bNewItemExists = false;
									for (int i = 0; i < list.size(); ++i)
									{
										Purchase purchase = list.get(i);
										if (findTransactionByProductId(purchase.getSku()) == null)
										{
											// Handles count up across the process, so the first
											// purchase queued here gets 1 and the next gets 2.
											insertTransaction(++mTransactionHandlingCounter, TYPE_INCOMPLETE_PURCHASE, purchase);
											bNewItemExists = true;
										}
									}
									// NOTFOUND here means the inventory held purchases but every
									// SKU was already queued.
									if (bNewItemExists)
									{
										SSIAP.mState = STATE_INCOMPLETE_PURCHASE_COMPLETE;
										SSIAP.mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
									}
									else
									{
										SSIAP.mState = STATE_INCOMPLETE_PURCHASE_NOTFOUND;
										SSIAP.mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
									}
								}
								else
								{
									SSIAP.mState = STATE_INCOMPLETE_PURCHASE_EMPTY;
									SSIAP.mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
								}
							}
							else
							{
								Log.e("SSIAP-java", "SSIAP bad inventory:" + result.getResponse() + ", RAW:" + result.getRawResponse());
								// A failed query reports NOTFOUND rather than an except state, and
								// finishPurchase clears it through forceClearPurchase.
								SSIAP.mState = STATE_INCOMPLETE_PURCHASE_NOTFOUND;
								SSIAP.mSubState = SUBSTATE_INCOMPLETE_PURCHASE_DONE;
							}
						}
					});
				}
			}, 0);
		}
		catch (Exception e)
		{
			// This catch covers only errors thrown while posting; exceptions inside the posted
			// runnable or its callback are raised later on the main thread.
			e.printStackTrace();
			if (SSIAPActivity.isOpened())
			{
				Log.w("SSIAP-java", "startIncompleteTransactionFlow - force close purchase activity. state:" + SSIAP.mState);
				SSIAPActivity.closePurchaseActivity();
			}
			if (SSIAP.mIsCallPurchaseFlow)
			{
				SSIAP.mIsCallPurchaseFlow = false;
				Log.w("SSIAP-java", "startIncompleteTransactionFlow - force clear purchase flow. state:" + SSIAP.mState);
				mHelper.handleActivityResult(REQUEST_PURCHASE, Activity.RESULT_FIRST_USER, null);
			}
		}
	}

	/**
		@return SSIAP 시스템 open 상태
	*/
	public static boolean isOpened()
	{
		return SSIAP.mIsOpened;
	}

	/**
		@return SSIAP 시스템 사용 가능 여부 (인 앱 시스템이 가능한 기기 상태 여부)
	*/
	public static boolean isAvailable()
	{
		if (null != SSIAP.mHelper && SSIAP.mIsIAPReady)
			return true;
		return false;
	}

	/**
	 * Empty; SSIAP keeps all of its data in static fields, so instances hold nothing to release.
	 */
	@Override
	protected void finalize() throws Throwable
	{
	}

	/**
		SSIAP(Superstar In App Purchase system) 시스템 초기화 함수
		@param packageContext
	*/
	public static void open(final Context packageContext)
	{
		// Ignores a repeated call or a null context. On success it resets the tables, state, error
		// and queue, then starts loading the billing helper.
		if (SSIAP.mIsOpened)
		{
			Log.e("SSIAP-java", "open - duplicated");
			return;
		}
		if (packageContext == null)
		{
			Log.e("SSIAP-java", "open - packageContext is null");
			return;
		}
		// isOpened is true from here on, but isAvailable waits for the asynchronous setup
		// callback.
		SSIAP.mIsOpened = true;
		SSIAP.mIsReadedProductInfos = false;
		SSIAP.mProductInfoTable = new Hashtable<String, SkuDetails>();
		SSIAP.mRegionCheckInfoTable = new Hashtable<String, SkuDetails>();

		SSIAP.mReadProductThreadActivated = false;
		SSIAP.mState = STATE_NONE;
		SSIAP.mSubState = SUBSTATE_NONE;
		SSIAP.mLastErrorCode = ERROR_NONE;
		SSIAP.mTransactions = new Vector<Transaction>();

		SSIAP.loadBillingSystem(packageContext);
	}

	/**
		SSIAP 시스템 종료 함수
	*/
	public static void close()
	{
		// Clears the flags first, then closes the purchase activity, then ends any pending helper
		// flow while the helper still exists, and only then disposes the helper. Queued
		// transactions are discarded without being consumed.
		if (!SSIAP.mIsOpened)
			return;
		SSIAP.mIsOpened = false;
		SSIAP.mIsIAPReady = false;
		SSIAP.mIsReadedProductInfos = false;
		if (SSIAPActivity.isOpened())
		{
			Log.w("SSIAP-java", "close - force close purchase activity. state:" + SSIAP.mState);
			SSIAPActivity.closePurchaseActivity();
		}
		if (SSIAP.mIsCallPurchaseFlow)
		{
			SSIAP.mIsCallPurchaseFlow = false;
			Log.w("SSIAP-java", "close - force clear purchase flow. state:" + SSIAP.mState);
			if (SSIAP.mHelper != null)
			{
				SSIAP.mHelper.handleActivityResult(REQUEST_PURCHASE, Activity.RESULT_FIRST_USER, null);
			}
		}
		SSIAP.unloadBillingSystem();
		SSIAP.mProductInfoTable = null;
		SSIAP.mRegionCheckInfoTable = null;
		SSIAP.mReadProductThreadActivated = false;
		SSIAP.mState = STATE_CLOSED;
		SSIAP.mSubState = SUBSTATE_CLOSED;
		SSIAP.mLastErrorCode = ERROR_NONE;
		SSIAP.mTransactions = null;
	}

	/**
		SSIAP 시스템 모든 처리가 끝났는지 체크합니다.
		@return boolean
	*/
	public static boolean isDone()
	{
		// True only when the state is NONE and the queue is empty; for example, PURCHASE_COMPLETE
		// (202) stays not done until finishPurchase empties the queue and nextComplete clears the
		// state.
		if (STATE_READ_PRODUCT_WAIT == SSIAP.mState)
			return false;
		if (STATE_PURCHASE_WAIT == SSIAP.mState)
			return false;
		if (STATE_INCOMPLETE_PURCHASE_WAIT == SSIAP.mState)
			return false;
		if (SSIAP.mState != STATE_NONE)
			return false;
		if (SSIAP.getTransactionCount() == 0)
			return true;
		return false;
	}
	
	/**
		SSIAP 시스템 인앱 상품 정보 읽기 완료 여부를 획득합니다.
		@return boolean
	*/
	public static boolean isReadedProductInfos()
	{
		return SSIAP.mIsReadedProductInfos;
	}

	/**
		인앱 구매 가능 상품 정보를 읽어 들입니다.
		multi thread 입니다 !!!
		@param productIds
	*/
	public static void readProductInfoForRegionCheck(final String[] productIds)
	{
		// Reads product details into mRegionCheckInfoTable, which only getPriceCurrencyCodeString
		// reads. The work happens on a new thread, and the listener applies the result on the main
		// looper.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return;
		}
		SSIAP.mState = SSIAP.STATE_READ_PRODUCT_WAIT;
		SSIAP.mSubState = SSIAP.SUBSTATE_READ_PRODUCT_REQUEST;
		final ReadProductInfosListener listener = new ReadProductInfosListener()
		{
			// putAll overwrites SKUs that are already present and keeps the others, so repeated
			// reads accumulate entries in the table.
			public void onFinish(final int state, final int lastErrorCode, final Exception exception, final Hashtable<String, SkuDetails> infos)
			{
				if (SSIAP.STATE_READ_PRODUCT_COMPLETE != state)
				{
					if (exception != null)
						exception.printStackTrace();
					SSIAP.mLastErrorCode = lastErrorCode;
				}
				else
				{
					if (infos != null)
					{
						SSIAP.mRegionCheckInfoTable.putAll(infos);
						if (SSIAP.mDebug)
							Log.d("SSIAP-java", "READ_PRODUCT_PUSHED!");
					}
					if (SSIAP.mDebug)
					{
						Log.d("SSIAP-java", "CHECK:mRegionCheckInfoTable");
						Enumeration<String> enumeration = SSIAP.mRegionCheckInfoTable.keys();
						while (enumeration.hasMoreElements())
						{
							String key = enumeration.nextElement();
							SkuDetails detail = SSIAP.mRegionCheckInfoTable.get(key);
							Log.d("SSIAP-java", "DONE_SKU:" + key + ", INFO:" + detail.toString());
						}
					}
					SSIAP.mIsReadedProductInfos = true;
				}
				// The state is set after the table, so a caller that sees READ_PRODUCT_COMPLETE
				// already finds the entries.
				SSIAP.mState = state;
				SSIAP.mSubState = SSIAP.SUBSTATE_READ_PRODUCT_DONE;
			}
		};
		SSIAP.mReadProductThreadActivated = true;
		// Handler bound to the main looper, so the listener runs there and not on the worker
		// thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				// Each cancellation check returns without calling the listener, leaving the state
				// as cancelReadProductInfos set it: READ_PRODUCT_EXCEPT with
				// ERROR_PRODUCT_APPLICATION_CANCELED.
				if (!SSIAP.mReadProductThreadActivated)
				{
					if (SSIAP.mDebug)
						Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
					return;
				}
				boolean error = false;
				Exception exception = null;
				final Hashtable<String, SkuDetails> outSkus = new Hashtable<String, SkuDetails>();
				Hashtable<String, SkuDetails> mergedSkus = new Hashtable<String, SkuDetails>();
				// Batches of 20 IDs: for example, 45 IDs make three getSkus calls covering 0–19,
				// 20–39 and 40–44. An empty array still makes one call with an empty list, because
				// the do-while runs once.
				int startIndex = 0;
				do
				{
					if (!SSIAP.mReadProductThreadActivated)
					{
						if (SSIAP.mDebug)
							Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
						return;
					}
					int len = 0;
					ArrayList<String> skus = new ArrayList<String>();
					// startIndex advances in step with i, so the next batch resumes right after
					// the last ID added.
					for (int i = startIndex; i < productIds.length && len < 20; ++startIndex, ++i, ++len)
					{
						if (!SSIAP.mReadProductThreadActivated)
						{
							if (SSIAP.mDebug)
								Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
							return;
						}
						if (SSIAP.mDebug)
							Log.d("SSIAP-java", "READ_PRODUCT_INFO[" + i + "]:" + productIds[i]);
						skus.add(productIds[i]);
					}
					try
					{
						if (!SSIAP.mReadProductThreadActivated)
						{
							if (SSIAP.mDebug)
								Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
							return;
						}
						// Fills outSkus. A nonzero result ends all batches, and the SKUs merged
						// from earlier batches are thrown away. The listener then gets null.
						int iapResult = SSIAP.mHelper.getSkus("inapp", skus, outSkus);
						if (SSIAP.mDebug)
						{
							Log.d("SSIAP-java", "CHECK:outSkus");
							Enumeration<String> enumeration = outSkus.keys();
							while (enumeration.hasMoreElements())
							{
								if (!SSIAP.mReadProductThreadActivated)
								{
									if (SSIAP.mDebug)
										Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
									return;
								}
								String key = enumeration.nextElement();
								SkuDetails detail = outSkus.get(key);
								Log.d("SSIAP-java", "OUT_SKU:" + key + ", INFO:" + detail.toString());
							}
						}
						if (iapResult != IabHelper.BILLING_RESPONSE_RESULT_OK)
						{
							error = true;
							break;
						}
						// outSkus is reused across batches, so it is cleared after each merge;
						// mergedSkus is the map handed to the listener.
						mergedSkus.putAll(outSkus);
						outSkus.clear();
					}
					catch (Exception e)
					{
						error = true;
						exception = e;
						break;
					}
				}
				while (startIndex < productIds.length);
				if (error)
				{
					// an exception is reported even after cancellation
					if (exception == null && !SSIAP.mReadProductThreadActivated)
					{
						if (SSIAP.mDebug)
							Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
						return;
					}
					final Exception e = exception;
					handler.post(new Runnable()
					{
						public void run()
						{
							// The error code is ERROR_TRANSACTION_EXCEPT whether the billing
							// result was not OK or getSkus threw; the billing response code is not
							// passed on.
							listener.onFinish(SSIAP.STATE_READ_PRODUCT_EXCEPT, SSIAP.ERROR_TRANSACTION_EXCEPT, e, null);
						}
					});
					return;
				}
				if (!SSIAP.mReadProductThreadActivated)
				{
					if (SSIAP.mDebug)
						Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
					return;
				}
				handler.post(new Runnable()
				{
					public void run()
					{
						listener.onFinish(SSIAP.STATE_READ_PRODUCT_COMPLETE, SSIAP.ERROR_NONE, null, mergedSkus);
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Same batching and cancellation as readProductInfoForRegionCheck, but the result fills
	 * mProductInfoTable, which the price and title getters read.
	 */
	public static void readProductInfos(final String[] productIds)
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return;
		}
		SSIAP.mState = SSIAP.STATE_READ_PRODUCT_WAIT;
		SSIAP.mSubState = SSIAP.SUBSTATE_READ_PRODUCT_REQUEST;
		final ReadProductInfosListener listener = new ReadProductInfosListener()
		{
			public void onFinish(final int state, final int lastErrorCode, final Exception exception, final Hashtable<String, SkuDetails> infos)
			{
				if (SSIAP.STATE_READ_PRODUCT_COMPLETE != state)
				{
					if (exception != null)
						exception.printStackTrace();
					SSIAP.mLastErrorCode = lastErrorCode;
				}
				else
				{
					if (infos != null)
					{
						SSIAP.mProductInfoTable.putAll(infos);
						if (SSIAP.mDebug)
							Log.d("SSIAP-java", "READ_PRODUCT_PUSHED!");
					}
					if (SSIAP.mDebug)
					{
						Log.d("SSIAP-java", "CHECK:mProductInfoTable");
						Enumeration<String> enumeration = SSIAP.mProductInfoTable.keys();
						while (enumeration.hasMoreElements())
						{
							String key = enumeration.nextElement();
							SkuDetails detail = SSIAP.mProductInfoTable.get(key);
							Log.d("SSIAP-java", "DONE_SKU:" + key + ", INFO:" + detail.toString());
						}
					}
					// Set only on COMPLETE; clearProductInfos, open and close reset it, and
					// eraseProductInfos leaves it as it is.
					SSIAP.mIsReadedProductInfos = true;
				}
				SSIAP.mState = state;
				SSIAP.mSubState = SSIAP.SUBSTATE_READ_PRODUCT_DONE;
			}
		};
		SSIAP.mReadProductThreadActivated = true;
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				if (!SSIAP.mReadProductThreadActivated)
				{
					if (SSIAP.mDebug)
						Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
					return;
				}
				boolean error = false;
				Exception exception = null;
				final Hashtable<String, SkuDetails> outSkus = new Hashtable<String, SkuDetails>();
				Hashtable<String, SkuDetails> mergedSkus = new Hashtable<String, SkuDetails>();
				int startIndex = 0;
				do
				{
					if (!SSIAP.mReadProductThreadActivated)
					{
						if (SSIAP.mDebug)
							Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
						return;
					}
					int len = 0;
					ArrayList<String> skus = new ArrayList<String>();
					for (int i = startIndex; i < productIds.length && len < 20; ++startIndex, ++i, ++len)
					{
						if (!SSIAP.mReadProductThreadActivated)
						{
							if (SSIAP.mDebug)
								Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
							return;
						}
						if (SSIAP.mDebug)
							Log.d("SSIAP-java", "READ_PRODUCT_INFO[" + i + "]:" + productIds[i]);
						skus.add(productIds[i]);
					}
					try
					{
						if (!SSIAP.mReadProductThreadActivated)
						{
							if (SSIAP.mDebug)
								Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
							return;
						}
						// As in the region-check read, a result other than OK stops the remaining
						// batches and the merged results are dropped.
						int iapResult = SSIAP.mHelper.getSkus("inapp", skus, outSkus);
						if (SSIAP.mDebug)
						{
							Log.d("SSIAP-java", "CHECK:outSkus");
							Enumeration<String> enumeration = outSkus.keys();
							while (enumeration.hasMoreElements())
							{
								if (!SSIAP.mReadProductThreadActivated)
								{
									if (SSIAP.mDebug)
										Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
									return;
								}
								String key = enumeration.nextElement();
								SkuDetails detail = outSkus.get(key);
								Log.d("SSIAP-java", "OUT_SKU:" + key + ", INFO:" + detail.toString());
							}
						}
						if (iapResult != IabHelper.BILLING_RESPONSE_RESULT_OK)
						{
							error = true;
							break;
						}
						mergedSkus.putAll(outSkus);
						outSkus.clear();
					}
					catch (Exception e)
					{
						error = true;
						exception = e;
						break;
					}
				}
				while (startIndex < productIds.length);
				if (error)
				{
					// an exception is reported even after cancellation
					if (exception == null && !SSIAP.mReadProductThreadActivated)
					{
						if (SSIAP.mDebug)
							Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
						return;
					}
					final Exception e = exception;
					handler.post(new Runnable()
					{
						public void run()
						{
							listener.onFinish(SSIAP.STATE_READ_PRODUCT_EXCEPT, SSIAP.ERROR_TRANSACTION_EXCEPT, e, null);
						}
					});
					return;
				}
				if (!SSIAP.mReadProductThreadActivated)
				{
					if (SSIAP.mDebug)
						Log.d("SSIAP-java", "READ_PRODUCT_INFO_CANCELD");
					return;
				}
				handler.post(new Runnable()
				{
					public void run()
					{
						listener.onFinish(SSIAP.STATE_READ_PRODUCT_COMPLETE, SSIAP.ERROR_NONE, null, mergedSkus);
					}
				});
			}
		});
		thread.start();
	}

	/**
		인앱 상품 정보 읽기를 마치고 상태를 초기화합니다.
	*/
	public static void finishReadProductInfos()
	{
		// Allowed only after a read has ended, in COMPLETE or EXCEPT; it returns the state to NONE
		// and leaves the product tables as they are.
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}
		if (SSIAP.STATE_READ_PRODUCT_COMPLETE != SSIAP.mState && SSIAP.STATE_READ_PRODUCT_EXCEPT != SSIAP.mState)
		{
			Log.d("SSIAP-java", "SSIAP finishReadProductInfos except! state:" + SSIAP.mState + ", subState:" + SSIAP.mSubState);
			SSIAP.mLastErrorCode = ERROR_BADLOGIC;
			return;
		}
		SSIAP.clearState();
		SSIAP.clearLastError();
		if (SSIAP.mDebug)
			Log.d("SSIAP-java", "SSIAP finishReadProductInfos done");
	}

	/**
		진행 중인 인앱 상품 정보 읽기를 취소합니다.
	*/
	public static void cancelReadProductInfos()
	{
		// Cancels only while the state is READ_PRODUCT_WAIT. A getSkus call already running
		// finishes first, and then the thread drops its results at the next flag check.
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}
		if (SSIAP.STATE_READ_PRODUCT_WAIT == SSIAP.mState)
		{
			SSIAP.mReadProductThreadActivated = false;
			SSIAP.mState = STATE_READ_PRODUCT_EXCEPT;
			SSIAP.mSubState = SUBSTATE_READ_PRODUCT_DONE;
			SSIAP.mLastErrorCode = SSIAP.ERROR_PRODUCT_APPLICATION_CANCELED;
			if (SSIAP.mDebug)
				Log.d("SSIAP-java", "SSIAP cancelReadProductInfos done");
			return;
		}
		else if (SSIAP.STATE_READ_PRODUCT_COMPLETE == SSIAP.mState)
		{
			if (SSIAP.mDebug)
				Log.d("SSIAP-java", "SSIAP cancelReadProductInfos already completed");
			return;
		}
		else if (SSIAP.STATE_READ_PRODUCT_EXCEPT == SSIAP.mState)
		{
			if (SSIAP.mDebug)
				Log.d("SSIAP-java", "SSIAP cancelReadProductInfos already excepted");
			return;
		}
		Log.d("SSIAP-java", "SSIAP cancelReadProductInfos except! state:" + SSIAP.mState + ", subState:" + SSIAP.mSubState);
		SSIAP.mLastErrorCode = ERROR_BADLOGIC;
	}

	/**
		지정된 제품 정보를 삭제합니다.
		@param productIds
	*/
	public static void eraseProductInfos(final String[] productIds)
	{
		// Removes the given SKUs from mProductInfoTable only; mRegionCheckInfoTable and the read
		// flag are left unchanged.
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}
		String sku;
		for (int i = 0; i < productIds.length; ++i)
		{
			sku = productIds[i];
			if (SSIAP.mProductInfoTable.containsKey(sku))
				SSIAP.mProductInfoTable.remove(sku);
		}
	}

	/**
		제품 정보 테이블을 지웁니다.
	*/
	public static void clearProductInfos()
	{
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}
		// Clears the read flag along with mProductInfoTable, so isReadedProductInfos reports false
		// until the next completed read.
		SSIAP.mIsReadedProductInfos = false;
		SSIAP.mProductInfoTable.clear();
	}


	/**
		인앱 결재 상품정보 를 얻습니다.
		@param productId 얻고자 하는 주문 상품 ID (플랫폼에 정의된 인앱 상품 구분자)
		@return SkuDetails 객체의 json 스트링 값
	*/
	public static String getSkuDetail(final String productId)
	{
		// Returns the raw SKU JSON from mProductInfoTable, or null when the system is unavailable
		// or the SKU has not been read.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		SkuDetails detail = SSIAP.mProductInfoTable.get(productId);
		if (detail != null)
		{
			return detail.getJsonStr();
		}
		return null;
	}

	/**
		인독 결재 상품의 가격(통화 심볼)을 가져옵니다.
		@param productId 얻고자 하는 주문 상품 ID (플랫폼에 정의된 인앱 상품 구분자)
		@return 가격(통화 심볼)
	*/
	public static String getPriceSymbol(final String productId)
	{
		// Returns null when the system is unavailable or the SKU is unknown, and "" when the
		// currency code cannot be resolved, so callers can tell the two apart.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		SkuDetails detail = SSIAP.mProductInfoTable.get(productId);
		if (detail != null)
		{
			JSONObject iapSku = detail.getJson();
			try
			{
				// Currency.getInstance throws for a missing or unknown code (optString yields ""
				// when the key is absent). getSymbol uses the default locale and returns the code
				// itself when the locale has no symbol; for example, USD gives "$" in a US locale.
				Currency instance = Currency.getInstance(iapSku.optString("price_currency_code"));
				return instance.getSymbol();
			}
			catch (Exception e)
			{
				// 런타임 비정상 처리
				Log.w("SSIAP-java", "SSIAP currency except:" + e);
				return "";
			}
		}
		return null;
	}

	/**
		인독 결재 상품의 가격(통화 심볼 (콤마, 통화,, 등의 부호만))을 가져옵니다.
		@param productId 얻고자 하는 주문 상품 ID (플랫폼에 정의된 인앱 상품 구분자)
		@return 가격(통화 심볼)
	*/
	public static String getPriceSymbolWithoutCurrencyCode(final String productId)
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		// The symbol comes from getPriceSymbol and depends on the locale. Stripping
		// SSIAP_PRICE_SYMBOL_CHARS removes letters, digits and spaces, so a symbol that is only a
		// currency code becomes empty.
		String str = SSIAP.getPriceSymbol(productId);
		if (str != null)
		{
			return str.replaceAll(SSIAP_PRICE_SYMBOL_CHARS, "");
		}
		return null;
	}

	/**
		인앱 결재 상품의 가격(수치)을 가져옵니다.
		@param productId 얻고자 하는 주문 상품 ID (플랫폼에 정의된 인앱 상품 구분자)
		@return 가격(수치)
	*/
	public static double getPriceAmount(final String productId)
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return 0;
		}
		SkuDetails detail = SSIAP.mProductInfoTable.get(productId);
		if (detail != null)
		{
			JSONObject iapSku = detail.getJson();
			// The price is stored in millionths: a price_amount_micros of 1990000 gives about
			// 1.99. A missing key makes optLong return 0, so the result is 0.
			return iapSku.optLong("price_amount_micros") * 0.000001;
		}
		return 0;
	}
	
	/**
		인앱 결재 상품의 가격(수치)을 가져옵니다. 결과를 계산하는 반올림 등의 처리가 포함 되어 있습니다.
		@param productId 얻고자 하는 주문 상품 ID (플랫폼에 정의된 인앱 상품 구분자)
		@param decimal 소숫점 자리수
		@param option [PRICE_AMOUNT_OPTION_NONE, PRICE_AMOUNT_OPTION_ROUND, PRICE_AMOUNT_OPTION_UPPER] 실제 처리되는 자리수의 다음 처리 방법
		@return 가격
		[0 : PRICE_AMOUNT_OPTION_NONE(None), 1 : PRICE_AMOUNT_OPTION_ROUND, 2 : PRICE_AMOUNT_OPTION_UPPER]
	*/
	public static double getPriceAmountAdvanced(final String productId, final int decimal, final int option)
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return 0;
		}
		double value = SSIAP.getPriceAmount(productId);
		// Zero also stands for "unavailable" or "unknown SKU", and it is returned unrounded.
		if (0 == value)
			return value;
		// A decimal of zero or less returns the raw amount, because no rounding step applies.
		if (decimal <= 0)
		{
			return value;
		}
		// Worked example with value 1.234 and decimal 2, so p is 100. NONE gives 123.4, truncated
		// to 1.23. ROUND adds 0.005, giving 123.9, truncated to 1.23. UPPER adds 0.009, giving
		// 124.3, which becomes 1.24.
		final int p = (int)Math.pow(10, decimal);
		switch (option)
		{
			case PRICE_AMOUNT_OPTION_NONE:
				break;
			case PRICE_AMOUNT_OPTION_ROUND:
				value += 0.5 / p;
				break;
			case PRICE_AMOUNT_OPTION_UPPER:
				// UPPER raises only remainders of at least a tenth of the last digit: 1.2305 plus
				// 0.009 is 1.2395, which still truncates to 1.23.
				value += 0.9 / p;
				break;
		}
		value *= p;
		// The int cast truncates toward zero and clamps at Integer.MAX_VALUE, so with decimal 2
		// any amount above about 21 million is capped.
		value = (int)value;
		value /= p;
		return value;
	}

	/**
		인앱 결재 상품의 가격을 지역 정보 없이 문자열로 가져옵니다.
		@param productId 얻고자 하는 주문 상품 ID (플랫폼에 정의된 인앱 상품 구분자)
		@return 가격(문자열)
	*/
	public static String getPriceAmountLocalizedString(final String productId)
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		SkuDetails detail = SSIAP.mProductInfoTable.get(productId);
		if (null == detail)
			return null;
		// Removes the locale symbol from the store's formatted price: for example, "$1.99" with
		// symbol "$" gives "1.99".
		String symbol = SSIAP.getPriceSymbol(productId);
		String full = SSIAP.getPriceCurrencyString(productId);
		return full.replace(symbol, "").trim();
	}

	/**
		인앱 결재 상품의 가격(심볼, 수치 통합)을 가져옵니다.
		@param productId 얻고자 하는 주문 상품 ID (플랫폼에 정의된 인앱 상품 구분자)
		@return 가격(통화 심볼, 수치 통합)
	*/
	public static String getPriceCurrencyString(final String productId)
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		SkuDetails detail = SSIAP.mProductInfoTable.get(productId);
		if (detail != null)
		{
			// The store's formatted price string, symbol included, from mProductInfoTable.
			return detail.getPrice();
		}
		return null;
	}

	/**
		인앱 결재 지역 국가의 ISO 4217 통화 코드를 가져옵니다.
		@param productId
		@return 통화 코드
	*/
	public static String getPriceCurrencyCodeString(final String productId)
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		// Looks in mRegionCheckInfoTable, so this returns null until readProductInfoForRegionCheck
		// has completed for the SKU.
		SkuDetails detail = SSIAP.mRegionCheckInfoTable.get(productId);
		if (detail != null)
		{
			return detail.getPriceCurrencyCode();
		}
		return null;
	}

	/**
		인앱 결재 상품의 titile을 가져옵니다.
		@param productId 얻고자 하는 주문 상품 ID (플랫폼에 정의된 인앱 상품 구분자)
		@return 제목(일부 스트링)
	*/
	public static String getTitleString(final String productId)
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		// Title from mProductInfoTable, or null when the SKU is unknown.
		SkuDetails detail = SSIAP.mProductInfoTable.get(productId);
		if (detail != null)
			return detail.getTitle();
		return null;
	}

	/**
		Mobile Country Code
	*/
	public static double getMCCInteger()
	{
		double value = 0;
		// Needs mPackageContext, which is null before open and after close. A network operator
		// such as "12345" yields 123.0, an operator shorter than three characters yields 0, and a
		// non-numeric prefix makes parseInt throw.
		TelephonyManager manager = (TelephonyManager)mPackageContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			String operator = manager.getNetworkOperator();
			Log.i("SSIAP-java", "getMCCInteger: networkOperator:" + operator);
			if (operator != null && operator.length() >= 3)
			{
				value = Integer.parseInt(operator.substring(0, 3));
			}
		}
		return value;
	}

	/**
		서버에서 받은 인증 토큰을 설정합니다.
		@param authToken 해당 스트링 값
	*/
	public static void setStoreAuthToken(final String authToken)
	{
		// The token is only stored here; finishTransaction and forceCloseTransaction reset it to
		// "".
		SSIAP.mStoreAuthToken = authToken;
	}

	/**
		서버에 전송할 인증 토큰 값을 얻습니다.
		@return 저장된 토큰 스트링 값
	*/
	public static String getStoreAuthToken()
	{
		return SSIAP.mStoreAuthToken;
	}

	/**
		구매 상품을 구매 합니다.
		@param productId 주문할 상품 ID (플랫폼에 정의된 인앱 상품 구분자)
	*/
	public static void startPurchaseFlow(final String productId)
	{
		// Sets PURCHASE_WAIT/LAUNCH_ACTIVITY before launching SSIAPActivity, so a launch failure
		// can be reported as PURCHASE_EXCEPT with ERROR_TRANSACTION_EXCEPT.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return;
		}
		final Context packageContext = SSIAP.mPackageContext;
		if (packageContext == null)
		{
			SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT;
			SSIAP.mSubState = SUBSTATE_PURCHASE_DONE;
			SSIAP.mLastErrorCode = SSIAP.ERROR_PACKAGE_CONTEXT_IS_NULL;
			Log.e("SSIAP-java", "startPurchaseFlow - error:activity is null");
			return;
		}
		SSIAP.mState = SSIAP.STATE_PURCHASE_WAIT;
		SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_LAUNCH_ACTIVITY;
		try
		{
			SSIAPActivity.launchPurchaseActivity(packageContext, productId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT;
			SSIAP.mSubState = SUBSTATE_PURCHASE_DONE;
			SSIAP.mLastErrorCode = SSIAP.ERROR_TRANSACTION_EXCEPT;
		}
	}


	/**
		이전의 완료되지 않은 구매 요청 요청 정보를 가져올 시작합니다.
	*/
	public static void startIncompletePurchaseFlow()
	{
		// Starts the inventory query; the outcome appears later through getState as one of the
		// INCOMPLETE_PURCHASE states.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return;
		}
		if (SSIAP.isAvailable())
		{
			startIncompleteTransactionFlow();
		}
		else
		{
			Log.w("SSIAP-java", "startIncompletePurchaseFlow - except:plaese wait.");
		}
	}

	/**
		SSIAP 현재 상태 정보를 얻습니다.
		@return state
	*/
	public static int getState()
	{
		return SSIAP.mState;
	}

	/**
		SSIAP 현재 서브 상태 정보를 얻습니다.
		@return substate
	*/
	public static int getSubState()
	{
		return SSIAP.mSubState;
	}

	/**
		SSIAP 현재 상태 정보를 클리어 합니다.
	*/
	public static void clearState()
	{
		// Resets only the state and sub-state; the error code and the queue are left unchanged.
		SSIAP.mState = SSIAP.STATE_NONE;
		SSIAP.mSubState = SSIAP.SUBSTATE_NONE;
	}

	/**
		SSIAP 시스템에 최근에 발생된 에러정보를 얻습니다.
		@return error
	*/
	public static int getLastError()
	{
		return SSIAP.mLastErrorCode;
	}

	/**
		SSIAP 시스템에 최근에 발생된 에러정보를 클리어 합니다.
	*/
	public static void clearLastError()
	{
		SSIAP.mLastErrorCode = SSIAP.ERROR_NONE;
	}

	/**
		구매 완료 정보의 byte 길이를 얻습니다.
	*/
	public static int getReceiptLength()
	{
		// Byte length of the head transaction's re-serialised receipt, or 0 when nothing is
		// queued.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return 0;
		}
		int length = 0;
		if (SSIAP.getTransactionCount() > 0)
		{
			Transaction transaction = SSIAP.getTransaction(0);
			length = transaction.receiptSSNetBytes.length;
		}
		else
		{
			Log.e("SSIAP-java", "getReceiptLength - bad logic");
		}
		return length;
	}

	/**
		구매 완료 정보를 반환 합니다.
	*/
	public static byte[] getReceipt()
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		byte[] rt = null;
		if (SSIAP.getTransactionCount() > 0)
		{
			Transaction transaction = SSIAP.getTransaction(0);
			// Returns the stored array itself, so changes the caller makes alter the queued
			// receipt's bytes.
			rt = transaction.receiptSSNetBytes;
		}
		else
		{
			Log.e("SSIAP-java", "getReceipt - bad logic");
		}
		return rt;
	}

	/**
		이전에 구매된 정보가 있는 여부를 판별 합니다.
	*/
	public static boolean isIncompletePurchase()
	{
		// True only when the head of the queue came from the inventory query.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return false;
		}
		if (SSIAP.getTransactionCount() > 0)
		{
			Transaction transaction = SSIAP.getTransaction(0);
			return (TYPE_INCOMPLETE_PURCHASE == transaction.type);
		}
		else
		{
			Log.e("SSIAP-java", "isIncompletePurchase - transaction not found");
			return false;
		}
	}

	/**
		미완료 구매 트랜젝션의 상품 ID 를 반환 합니다.
	*/
	public static String getSkuFromIncompletePurchase()
	{
		// Returns null when the head is a fresh purchase, so a fresh purchase at index 0 hides any
		// incomplete purchase queued behind it.
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		if (SSIAP.getTransactionCount() > 0)
		{
			Transaction transaction = SSIAP.getTransaction(0);
			if (SSIAP.TYPE_INCOMPLETE_PURCHASE != transaction.type)
			{
				Log.e("SSIAP-java", "getSkuFromIncompletePurchase - not old transaction");
				return null;
			}
			return transaction.receiptSku;
		}
		else
		{
			Log.e("SSIAP-java", "getSkuFromIncompletePurchase - transaction not found");
			return null;
		}
	}

	/**
	 * Ends whatever the current state calls for. A queued head is consumed through
	 * finishTransaction. With an empty queue, CANCEL or MARKET_FAILURE goes to cancelTransaction,
	 * and the except states or NOTFOUND go to forceClearPurchase. Any other state, such as
	 * INCOMPLETE_PURCHASE_EMPTY, returns false without a change.
	 */
	public static boolean finishPurchase()
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return false;
		}
		if (SSIAP.getTransactionCount() > 0)
		{
			Transaction transaction = SSIAP.getTransaction(0);
			if (SSIAP.finishTransaction(transaction))
			{
				return true;
			}
			else
			{
				Log.e("SSIAP-java", "finishPurchase - failure!!");
			}
		}
		else
		{
			if (SSIAP.STATE_PURCHASE_MARKET_FAILURE == SSIAP.mState || SSIAP.STATE_PURCHASE_CANCEL == SSIAP.mState)
			{
				if (!SSIAP.cancelTransaction())
				{
					Log.e("SSIAP-java", "finishPurchase - failed cancel!!");
				}
				// Returns true even when cancelTransaction fails; the state check above already
				// guarantees that cancelTransaction accepts the state.
				return true;
			}
			else if (SSIAP.STATE_INCOMPLETE_PURCHASE_EXCEPT == SSIAP.mState || SSIAP.STATE_PURCHASE_EXCEPT == SSIAP.mState)
			{
				SSIAP.forceClearPurchase();
				return true;
			}
			else if (SSIAP.STATE_INCOMPLETE_PURCHASE_NOTFOUND == SSIAP.mState)
			{
				SSIAP.forceClearPurchase();
				return true;
			}
			else
			{
				Log.e("SSIAP-java", "finishPurchase - bad logic !!! state:" + SSIAP.mState + ", lastErr:" + SSIAP.mLastErrorCode);
			}
		}
		return false;
	}

	/**
	 * Force-closes the head transaction without consuming it, or, with an empty queue, only closes
	 * the activity, ends any pending flow and resets the state.
	 */
	public static void forceClearPurchase()
	{
		if (!SSIAP.isOpened())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not opened!!");
			return;
		}
		if (SSIAP.getTransactionCount() > 0)
		{
			Transaction transaction = SSIAP.getTransaction(0);
			SSIAP.forceCloseTransaction(transaction);
		}
		else
		{
			SSIAP.forceCloseTransaction(null);
		}
	}

	/**
		Debug 메시지 모드를 설정합니다.
		@param debug
	*/
	public static void setDebug(final boolean debug)
	{
		// Affects later log calls in this class only; the helper keeps the debug setting it was
		// given at load time.
		SSIAP.mDebug = debug;
	}

	/**
		Debug 메시지 모드 여부를 반환 합니다.
		@return boolean
	*/
	public static boolean isDebug()
	{
		return SSIAP.mDebug;
	}

	public static String getDataSignature()
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		if (SSIAP.getTransactionCount() > 0)
		{
			Transaction transaction = SSIAP.getTransaction(0);
			// Signature of the head transaction, which matches getPurchaseData's original JSON
			// string rather than getReceipt's re-serialised bytes.
			return transaction.receiptSigStr;
		}
		else
		{
			Log.e("SSIAP-java", "getDataSignature - transaction not found");
			return null;
		}
	}

	public static String getPurchaseData()
	{
		if (!SSIAP.isAvailable())
		{
			if (SSIAP.mDebug)
				Log.e("SSIAP-java", "SSIAP not available!!");
			return null;
		}
		if (SSIAP.getTransactionCount() > 0)
		{
			Transaction transaction = SSIAP.getTransaction(0);
			// Original purchase JSON of the head transaction, unchanged; getReceipt returns the
			// re-serialised form.
			return transaction.receiptJsonStr;
		}
		else
		{
			Log.e("SSIAP-java", "getPurchaseData - transaction not found");
			return null;
		}
	}

	//==============================================================================
	// Inline Classes
	//==============================================================================

	static class OnConsumeListener implements IabHelper.OnConsumeFinishedListener
	{
		/**
		 * handleKeep is kept only for log messages; receiptKeep is the purchase each retry
		 * consumes again.
		 */
		public int handleKeep;
		public Purchase receiptKeep;
		public int retryCount;
		public int retryMaxNum;

		public OnConsumeListener(final int handle, final Purchase receipt, final int retryNum)
		{
			this.handleKeep = handle;
			this.receiptKeep = receipt;
			this.retryCount = 0;
			this.retryMaxNum = retryNum;
		}

		/**
		 * Success does nothing, because finishTransaction has already removed the transaction.
		 * Each failure retries with this same listener, so retryCount carries across attempts
		 * until retryMaxNum is reached.
		 */
		public void onConsumeFinished(final Purchase purchase, final IabResult result)
		{
			if (!result.isSuccess())
			{
				if (this.retryCount < this.retryMaxNum)
				{
					++this.retryCount;
					Log.w("SSIAP-java", "finishTransaction - error:consume failed! handle:" + this.handleKeep + ", retry:(" + this.retryCount + "/" + this.retryMaxNum + ")");
					// Retries consume receiptKeep rather than the purchase passed to this
					// callback.
					SSIAP.mHelper.consumeAsync(this.receiptKeep, this);
				}
				else
				{
					Log.e("SSIAP-java", "finishTransaction - error:consume failed!!!! handle:" + this.handleKeep + ", fatal error!!!");
				}
			}
		}
	};
}
