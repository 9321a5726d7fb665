/*
 * Loads a list of bottles from the local database in the background and returns it to Callback on
 * the main thread, passing withFetchPrice through unchanged. The first argument selects the
 * source: a value equal to the first WLMeListFragment tag loads favorite wines, and any other
 * value loads purchased wines.
 */
package com.ixverix.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.ixverix.bean.Bottle;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.database.PurchasedWineDBUtils;
import com.ixverix.fragment.WLMeListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GetBottlesFromDbTask extends AsyncTask<String, Void, List<Bottle>> {

	private WeakReference<Context> reference;

	public interface Callback {

		void onGetBottlesComplete(List<Bottle> bottles, boolean withFetchPrice);
	}

	private boolean withFetchPrice;
	private Callback callback;

	public GetBottlesFromDbTask(Context context, Callback callback, boolean withFetchPrice) {
		this.reference = new WeakReference<Context>(context);
		this.callback = callback;
		this.withFetchPrice = withFetchPrice;
	}

	@Override
	protected List<Bottle> doInBackground(String... params) {
		String type = params[0];
		// Starts as an empty list, so a collected context yields an empty list rather than null.
		List<Bottle> bottles = new ArrayList<Bottle>();
		Context context = reference.get();
		if (context != null) {
			if (type.equals(WLMeListFragment.ME_LIST_TAGS[0])) {
				bottles = BottleDBUtils.getMyFavoriteWines(context);
			} else {
				bottles = PurchasedWineDBUtils.getPurchasedWines(context);
			}
		}
		return bottles;
	}

	@Override
	protected void onPostExecute(List<Bottle> bottles) {
		if (callback != null) {
			callback.onGetBottlesComplete(bottles, withFetchPrice);
		}
	}
}
