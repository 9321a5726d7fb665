/*
 * Saves each wine's vintages to the local database in the background. For each wine it finds the
 * bottle in winesToFetch with the same wine id and passes the pair to Callback.onSetVintage, still
 * on the background thread. Once every wine is processed, the PriceView is told on the main thread
 * that the fetch finished.
 */
package com.ixverix.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.ixverix.bean.Bottle;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.model.WLWine;
import com.ixverix.views.PriceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveVintagesTask extends AsyncTask<WLWine, Bottle, Void> {

	private WeakReference<Context> reference;

	public interface Callback {
		void onSetVintage(WLWine wine, Bottle bottle);
	}

	private Callback callback;
	private PriceView view;
	private List<Bottle> winesToFetch;

	public SaveVintagesTask(Context context, Callback callback, PriceView view, List<Bottle> winesToFetch) {
		this.reference = new WeakReference<Context>(context);
		this.callback = callback;
		this.view = view;
		this.winesToFetch = winesToFetch;
	}

	@Override
	protected Void doInBackground(WLWine... params) {
		List<WLWine> wines = new ArrayList<WLWine>(Arrays.asList(params));

		Context context = reference.get();

		for (int i = 0; i < wines.size(); i++) {
			WLWine wine = wines.get(i);
			// A collected context skips the save, but bottle matching and the callback still run.
			if (context != null) {
				VintageDbUtils.saveVintages(context, wine.getId(), wine.getVintages());
			}

			Bottle bottle = null;
			// Only the first bottle with a matching non-null wine id is paired, and a wine with no
			// match gets no callback.
			for (Bottle currentBottle : winesToFetch) {

				if (currentBottle.getWine_id() != null && wine.getId() != null
						&& currentBottle.getWine_id().equals(wine.getId())) {
					bottle = currentBottle;
					if (callback != null) {
						callback.onSetVintage(wine, bottle);
					}
					break;
				}

			}

		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Bottle... values) {
	}

	@Override
	protected void onPostExecute(Void result) {
		if (view != null) {
			view.priceFetchFinished();
		}
	}
}
