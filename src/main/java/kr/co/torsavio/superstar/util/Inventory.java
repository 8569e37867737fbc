package kr.co.torsavio.superstar.util;

import java.util.List;

/**
 * The purchases that the store reports as owned.
 */
public class Inventory
{
	private final List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases)
	{
		mPurchases = purchases;
	}

	public List<Purchase> getAllPurchases()
	{
		return mPurchases;
	}
}
