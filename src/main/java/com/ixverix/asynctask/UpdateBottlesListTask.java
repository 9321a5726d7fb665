/*
 * Produces a bottle list in the background and hands it, with withFetchPrice, to Callback on the
 * main thread. When a list was passed to the constructor, its contents replace the execute
 * arguments entirely; otherwise the result holds the arguments.
 */
package com.ixverix.asynctask;

import android.os.AsyncTask;

import com.ixverix.bean.Bottle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateBottlesListTask extends AsyncTask<Bottle, Void, List<Bottle>> {

	public interface Callback {

		void onUpdateListComplete(List<Bottle> bottles, boolean withFetchPrice);
	}

	private Callback callback;
	private boolean withFetchPrice;
	private List<Bottle> bottles;

	public UpdateBottlesListTask(Callback callback, List<Bottle> bottles, boolean withFetchPrice) {
		this.callback = callback;
		this.bottles = bottles;
		this.withFetchPrice = withFetchPrice;
	}

	@Override
	protected List<Bottle> doInBackground(Bottle... params) {
		List<Bottle> bgBottles = new ArrayList<Bottle>(Arrays.asList(params));
		if (bottles != null) {

			// The result is a new list holding the same bottles, so the constructor's list object
			// itself is not passed to the callback.
			bgBottles.clear();
			bgBottles.addAll(bottles);

		}

		return bgBottles;
	}

	@Override
	protected void onPostExecute(List<Bottle> bottles) {
		super.onPostExecute(bottles);
		if (callback != null) {
			callback.onUpdateListComplete(bottles, withFetchPrice);
		}
	}
}
