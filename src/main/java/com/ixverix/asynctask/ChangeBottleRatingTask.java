/*
 * Writes a changed bottle back to the local database on a background thread, then reports the
 * outcome on the main thread through Callback. doInBackground takes the first bottle argument,
 * updates its row keyed by bottle id, cork id and UUID, and returns it; onPostExecute counts any
 * non-null result as success.
 */
package com.ixverix.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.ixverix.bean.Bottle;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.utilities.Utils;

import java.lang.ref.WeakReference;

public class ChangeBottleRatingTask extends AsyncTask<Bottle, Void, Bottle> {

	private WeakReference<Context> reference;

	public interface Callback {
		void onRatingChangeComplete(boolean success, Bottle bottle);
	}

	private Callback callback;

	public ChangeBottleRatingTask(Context context, Callback callback) {
		this.reference = new WeakReference<Context>(context);
		this.callback = callback;
	}

	@Override
	protected Bottle doInBackground(Bottle... params) {
		Bottle bottle = null;
		// If the weakly held context has been collected, no update happens and the null result
		// reaches the callback as success false.
		Context context = reference.get();
		if (context == null) {
			Utils.log("/// ChangeBottleRatingTask update bottle failed: context is null");
		} else {
			bottle = params[0];
			BottleDBUtils.updateBottle(context, bottle.getBottle_id(), bottle.getCork_id(), bottle.getUUID(), bottle);
		}
		return bottle;
	}

	@Override
	protected void onPostExecute(Bottle bottle) {
		if (callback != null) {
			callback.onRatingChangeComplete(bottle != null, bottle);
		} else {
			Utils.log("/// ChangeBottleRatingTask failed: callback is null");
		}
	}
}
