package kr.co.torsavio.superstar.util;

/**
 * The outcome of an in-app billing call: the store's response code or IabHelper's own negative
 * one, and the raw response that the store gave with it.
 */
public class IabResult
{
	private final int mResponse;
	private final int mRawResponse;

	public IabResult(int response)
	{
		this(response, response);
	}

	public IabResult(int response, int rawResponse)
	{
		mResponse = response;
		mRawResponse = rawResponse;
	}

	public boolean isSuccess()
	{
		return IabHelper.BILLING_RESPONSE_RESULT_OK == mResponse;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public int getRawResponse()
	{
		return mRawResponse;
	}
}
