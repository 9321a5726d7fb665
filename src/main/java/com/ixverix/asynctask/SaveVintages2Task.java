/*
 * Stores each given wine's vintages in the local database on a background thread. The wine id is
 * published after each wine so the PriceView can refresh, and the view is then told the fetch
 * finished. The context is read from its weak reference once, before the loop. If it has been
 * collected, no vintages are saved, but progress and completion are still reported.
 */
package com.ixverix.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.ixverix.database.VintageDbUtils;
import com.ixverix.model.WLWine;
import com.ixverix.views.PriceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveVintages2Task extends AsyncTask<WLWine, String, Void> {

	private WeakReference<Context> reference;
	private PriceView view;

	public SaveVintages2Task(Context context, PriceView view) {
		this.reference = new WeakReference<Context>(context);
		this.view = view;
	}

	@Override
	protected Void doInBackground(WLWine... params) {
		List<WLWine> wines = new ArrayList<WLWine>(Arrays.asList(params));

		Context context = reference.get();

		for (int i = 0; i < wines.size(); i++) {
			WLWine wine = wines.get(i);
			if (context != null) {
				VintageDbUtils.saveVintages(context, wine.getId(), wine.getVintages());
			}
			publishProgress(wine.getId());
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (view != null) {
			view.priceFetchUpdated(null);
		}
		super.onProgressUpdate();
	}

	@Override
	protected void onPostExecute(Void result) {
		if (view != null) {
			view.priceFetchFinished();
		}
	}
}
