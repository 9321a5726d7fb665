/*
 * Splits a search result list into two labeled groups for sectioned display. Bottles for which
 * wineHasRetailPrice(ctx) is true go under "Wines for Sale" with setShowPrice(true); the rest go
 * under "All wines" with setShowPrice(false).
 */
package com.ixverix.utilities;

import android.content.Context;
import android.util.Pair;

import com.ixverix.bean.Bottle;

import java.util.ArrayList;
import java.util.List;

public class Data {

	/**
	 * Null entries are skipped, input order is kept within each group, and both pairs are always
	 * returned, possibly with empty lists. For three bottles where only the second has a retail
	 * price, the result is "Wines for Sale" with b2, then "All wines" with b1 and b3.
	 */
	public static ArrayList<Pair<String, List<Bottle>>> getAllData(Context ctx,ArrayList<Bottle> arrListBottlefinalsearch) {
		ArrayList<Pair<String, List<Bottle>>> res = new ArrayList<>();
		ArrayList<Bottle> for_sale = new ArrayList<>();
		ArrayList<Bottle> not_for_sale = new ArrayList<>();
		for (int index_wine = 0; index_wine < arrListBottlefinalsearch.size(); index_wine++) {
			Bottle objBottle = arrListBottlefinalsearch.get(index_wine);
			if (objBottle != null && objBottle.wineHasRetailPrice(ctx)) {
				objBottle.setShowPrice(true);
				for_sale.add(objBottle);
			} else if (objBottle != null) {
				objBottle.setShowPrice(false);
				not_for_sale.add(objBottle);
			}
		}

		res.add(new Pair("Wines for Sale", for_sale));
		res.add(new Pair("All wines", not_for_sale));

		return res;
	}
}
