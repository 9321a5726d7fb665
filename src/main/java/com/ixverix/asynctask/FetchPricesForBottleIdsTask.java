/*
 * Splits the given bottle ids into batches of at most 20 and asks Callback to fetch prices for
 * each batch in turn on the background thread. Each batch's status is published to the main
 * thread, where it drives the weakly held PriceView: 0 reports failure and stops further batches,
 * 1 reports finished, and 2 reports an update.
 */
package com.ixverix.asynctask;

import android.os.AsyncTask;

import com.ixverix.views.PriceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FetchPricesForBottleIdsTask extends AsyncTask<String, Integer, Void> {

	private WeakReference<PriceView> reference;

	public interface Callback {
		int onFetchBottlesPrices(List<String> bottlesIds, boolean isLast);
	}

	private Callback callback;

	public FetchPricesForBottleIdsTask(Callback callback, PriceView view) {
		this.callback = callback;
		this.reference = new WeakReference<PriceView>(view);
	}

	@Override
	protected Void doInBackground(String... params) {
		List<String> ids = new ArrayList<String>(Arrays.asList(params));
		int start, length;
		int fetchPer = 20;
		int endAt = ids.size();
		boolean isLast = false;

		for (start = 0; start < endAt; start += length) {
			length = fetchPer;
			// Example: 45 ids give batches 0–20, 20–40 and 40–45, and isLast is true only for the
			// third, whose end equals the list size.
			if (start + fetchPer >= endAt) {
				length = endAt - start;
			}

			isLast = ids.size() == start + length;
			if (callback != null) {
				int status = callback.onFetchBottlesPrices(ids.subList(start, start + length), isLast);
				publishProgress(status);
				if (status == 0) { // Failed
					break;
				}
			} else {
				// Without a callback nothing is fetched and no progress is published.
				break;
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		PriceView view = reference.get();
		if (view != null) {
			if (values[0] == 0) {
				view.priceFetchFailed();
			} else if (values[0] == 1) {
				view.priceFetchFinished();
			} else if (values[0] == 2) {
				view.priceFetchUpdated(null);
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}
