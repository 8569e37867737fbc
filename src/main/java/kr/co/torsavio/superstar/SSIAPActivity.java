/*
 * Runs a single in-app purchase flow inside a short-lived activity and reports the outcome through
 * SSIAP's shared static fields. launchPurchaseActivity sets mIsOpened and starts the activity with
 * a product id. onCreate records the instance, refuses to start if SSIAP reports a flow already
 * running, and otherwise starts the helper's purchase flow. The listener maps the result onto
 * mState, mSubState and mLastErrorCode, then calls closePurchaseActivity, which clears mIsOpened
 * and finishes the instance. onActivityResult forwards the purchase screen's result to the helper
 * so that the listener fires.
 */
package kr.co.torsavio.superstar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import kr.co.torsavio.superstar.util.IabHelper;
import kr.co.torsavio.superstar.util.IabResult;
import kr.co.torsavio.superstar.util.Purchase;

public class SSIAPActivity extends Activity
{
	/**
	 * mInstance is set in onCreate and cleared in onDestroy. mIsOpened blocks a second launch
	 * until closePurchaseActivity runs. mIsCalled is true from the start of the flow until its
	 * listener runs, so a recreated activity does not start a second flow.
	 */
	static protected SSIAPActivity	mInstance   = null;
	static protected boolean		mIsOpened	= false;
	static protected boolean		mIsCalled	= false;
	
	/**
	 * SSIAP 결제창 열기
	 * @param
	 * @return void
	 */
	public  static void	launchPurchaseActivity(Context context, final String productId)
	{
		// A call made while the activity is open is dropped, and its productId never reaches
		// onCreate.
		if ( mIsOpened )
		{
			return;
		}

		mIsOpened = true;
		
		Intent intent = new Intent(context, SSIAPActivity.class);
		intent.putExtra("productId", productId);
		context.startActivity(intent);
	}

	/**
	 * SSIAP 결제창 닫기
	 * @param void
	 * @return void
	 */
	public  static void				closePurchaseActivity()
	{			
		if ( false == mIsOpened )
		{
			return;
		}
		
		// The flag is cleared first. If the activity was already destroyed, mInstance is null and
		// only the flag is reset.
		mIsOpened = false;
		if ( null != mInstance )
		{
			mInstance.finish();
		}
	}
	
	/**
	 * SSIAP 객체 접근하기
	 * @param void
	 * @return SSIAP
	 */
	public static SSIAPActivity		getPurchaseActivity()
	{
		if( null == mInstance )
			Log.e( "SSIAP-java", "SSIAPActivity is null" );
		
		return mInstance;
	}

	/**
	 * 구글 IAP 결제창활성화 질의
	 * @return  boolean
	 */
	public static boolean			isOpened()
	{
		return mIsOpened;
	}
	
	/**
	 * 구글 IAP 결제창 활성화 및 호출 상태 질의
	 * @param void
	 * @return boolean
	 */
	public static boolean			isLaunched()
	{
		// This is true only while the flag is set and an activity exists, that is, between
		// onCreate and onDestroy of an opened activity.
		if (null == mInstance)
		{
			return false;
		}

		return SSIAPActivity.isOpened();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// An activity that was not started through launchPurchaseActivity, or that was recreated
		// after closePurchaseActivity, closes at once without touching SSIAP state.
		if(false == SSIAPActivity.isOpened())
		{
			this.finish();
			return;
		}
		
		SSIAPActivity.mInstance = this;
		
		// When the activity is recreated while a flow is pending, only mInstance is refreshed, and
		// the listener already registered will still report the result and close.
		if ( true == SSIAPActivity.mIsCalled )
		{
			return;
		}
		
		if (SSIAP.mIsCallPurchaseFlow)
		{
			// PurchaseFlow 가 이미 호출 중 결과 전까지 호출 막음.
			SSIAP.mLastErrorCode	= SSIAP.ERROR_BADLOGIC;
			// The caller sees an exception state with ERROR_BADLOGIC. finish is called directly
			// here, not closePurchaseActivity, so mIsOpened stays set.
			SSIAP.mState			= SSIAP.STATE_PURCHASE_EXCEPT;
			SSIAP.mSubState			= SSIAP.SUBSTATE_PURCHASE_DONE;
			this.finish();
			return;
		}
		
		Intent intent = this.getIntent();
		final String productId = intent.getStringExtra("productId");
		
		// Both flags are set before the launch so that any re-entry during the flow hits the
		// guards above, and the listener clears them before anything else.
		SSIAP.mIsCallPurchaseFlow	= true;
		SSIAPActivity.mIsCalled = true;		
		SSIAP.mSubState				= SSIAP.SUBSTATE_PURCHASE_MAINFLOW;
		SSIAP.mHelper.launchPurchaseFlow(this, productId, SSIAP.REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener(){
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info)
			{
				// SUBSTATE_BUY_PURCHASETRY  무조건 종료를 아래에서 처리.
				SSIAP.mIsCallPurchaseFlow	= false;	
				SSIAPActivity.mIsCalled = false;
									
				if (result.isSuccess())
				{
					try
					{
						// The counter is pre-incremented, so each successful purchase is stored
						// under a handle one above the last one used.
						SSIAP.insertTransaction(++SSIAP.mTransactionHandlingCounter, SSIAP.TYPE_DEFAULT, info );
	
						SSIAP.mState		= SSIAP.STATE_PURCHASE_COMPLETE;
						SSIAP.mSubState		= SSIAP.SUBSTATE_PURCHASE_DONE;
					}
					catch (Exception e)
					{
						e.printStackTrace();
	
						// 트랜잭션 데이터 처리 실패
						SSIAP.mState	= SSIAP.STATE_PURCHASE_EXCEPT;
						SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
	
						SSIAP.mLastErrorCode	= SSIAP.ERROR_TRANSACTION_EXCEPT;
					}				
				}
				else
				{
					switch (result.getResponse())
					{
					// IABHELPER_USER_CANCELLED is split on the raw response: raw 7 is handled like
					// response 7, anything else like response 1.
					case IabHelper.IABHELPER_USER_CANCELLED:
						if (7 == result.getRawResponse())
						{
							// 마켓 오류
							SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT; 
							SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
							SSIAP.mLastErrorCode = SSIAP.ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED;
							Log.w("SSIAP-java", "startPurchaseFlow - market error:" + result.getResponse() );
						}
						else
						{
							// 구매 취소
							SSIAP.mState	= SSIAP.STATE_PURCHASE_CANCEL;
							SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
						}
						break;
					case 1:
						// 구매 취소
						SSIAP.mState	= SSIAP.STATE_PURCHASE_CANCEL;
						SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
						break;
					case 7:
						// 마켓 오류
						SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT; 
						SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
						SSIAP.mLastErrorCode= SSIAP.ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED;
						Log.w("SSIAP-java", "startPurchaseFlow - market error:" + result.getResponse() );
						break;
					// These responses end as a market failure and set no error code, so
					// mLastErrorCode keeps its earlier value.
					case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
					case 4:
					case 5:
					case 6:
					case 8:
						SSIAP.mState = SSIAP.STATE_PURCHASE_MARKET_FAILURE; 
						SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
						Log.e("SSIAP-java", "startPurchaseFlow - bad logic:" + result.getResponse() );
						break;
					default:						
						// Responses outside the listed cases fall back to the raw store code,
						// which is mapped the same way: 1 means cancel, 7 means the already-owned
						// error, and anything else means market failure.
						int rawResponse = result.getRawResponse();
						
						switch (rawResponse)
						{
						case 1:
							SSIAP.mState = SSIAP.STATE_PURCHASE_CANCEL; 
							SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
							break;
						case 7:
                            SSIAP.mState = SSIAP.STATE_PURCHASE_EXCEPT; 
                            SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
                            
							SSIAP.mLastErrorCode        = SSIAP.ERROR_VERIFY_PURCHASE_FAILED_GOOGLE_IABV3_ALREADY_OWNED;
							Log.e("SSIAP-java", "startPurchaseFlow- market error:" + result.getResponse() );
							break;
						default:
							SSIAP.mState = SSIAP.STATE_PURCHASE_MARKET_FAILURE; 
							SSIAP.mSubState = SSIAP.SUBSTATE_PURCHASE_DONE;
							Log.e("SSIAP-java", "startPurchaseFlow - unknown error:" + result.getResponse() );
							break;
						}
					}
				}
				
				// Reached on every result path, success or failure, and clears mIsOpened and
				// finishes this activity.
				SSIAPActivity.closePurchaseActivity();
			}
		}, SSIAP.mStoreAuthToken );
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cleared so the static field does not keep a destroyed activity. A listener that is still
		// pending then reaches closePurchaseActivity, which only resets the flag.
		SSIAPActivity.mInstance = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// REQUEST_PURCHASE is the request code passed to launchPurchaseFlow; results the helper
		// does not consume fall through to the default handling.
		if (SSIAP.REQUEST_PURCHASE == requestCode)
		{
            if (!SSIAP.mHelper.handleActivityResult(SSIAP.REQUEST_PURCHASE, resultCode, data))
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
		}
		else
		{
            super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
