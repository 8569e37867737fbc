/*
 * Keeps one product's details from the store both as the raw JSON string, which toString and
 * getJsonStr return, and as a parsed JSONObject whose optString getters give an empty string for a
 * missing key.
 */
package kr.co.torsavio.superstar.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store details it, kept as the store's JSON.
 */
public class SkuDetails
{
	private final String mJsonStr;
	private final JSONObject mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		mJsonStr = jsonSkuDetails;
		mJson = new JSONObject(jsonSkuDetails);
	}

	public String getJsonStr()
	{
		return mJsonStr;
	}

	public JSONObject getJson()
	{
		return mJson;
	}

	public String getPrice()
	{
		return mJson.optString("price");
	}

	public String getPriceCurrencyCode()
	{
		return mJson.optString("price_currency_code");
	}

	public String getTitle()
	{
		return mJson.optString("title");
	}

	@Override
	public String toString()
	{
		return mJsonStr;
	}
}
