/*
 * Calls onGetWinePrice for each bottle in argument order on the background thread. Each bottle is
 * published after its call so the weakly held PriceView can refresh it on the main thread. Once
 * the loop ends, the list built from the arguments goes to onGetWinesPricesComplete.
 */
package com.ixverix.asynctask;

import android.os.AsyncTask;

import com.ixverix.bean.Bottle;
import com.ixverix.views.PriceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches the price of each bottle through the callback and updates the price view
 * 
 */
public class GetWinesPricesTask extends AsyncTask<Bottle, Bottle, List<Bottle>> {

	private WeakReference<PriceView> reference;

	public interface Callback {
		boolean onGetWinePrice(Bottle bottle);

		void onGetWinesPricesComplete(List<Bottle> bottles);
	}

	private Callback callback;

	public GetWinesPricesTask(Callback callback, PriceView view) {
		this.callback = callback;
		this.reference = new WeakReference<PriceView>(view);
	}

	@Override
	protected List<Bottle> doInBackground(Bottle... params) {
		List<Bottle> bottles = new ArrayList<Bottle>(Arrays.asList(params));
		for (Bottle bottle : bottles) {
			if (callback != null) {
				// The returned boolean is not checked, so every bottle is published whatever the
				// price lookup reported.
				callback.onGetWinePrice(bottle);
				publishProgress(bottle);
			} else {
				break;
			}
		}
		return bottles;
	}

	@Override
	protected void onProgressUpdate(Bottle... values) {
		Bottle bottle = values[0];
		PriceView view = reference.get();
		if (bottle != null && view != null) {
			view.priceFetchUpdated(bottle);
		}
	}

	@Override
	protected void onPostExecute(List<Bottle> bottles) {
		if (callback != null) {
			callback.onGetWinesPricesComplete(bottles);
		}
	}
}
