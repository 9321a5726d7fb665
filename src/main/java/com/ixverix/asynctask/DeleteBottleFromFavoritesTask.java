/*
 * Removes one bottle from the local database in the background and hands it back to Callback on
 * the main thread. A non-null result becomes isNeedRefresh true. A collected context or a
 * NullPointerException during the delete yields null, and so false.
 */
package com.ixverix.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.ixverix.bean.Bottle;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;

import java.lang.ref.WeakReference;

/**
 * Delete a favorite bottle
 * 
 */
public class DeleteBottleFromFavoritesTask extends AsyncTask<Bottle, Void, Bottle> {

	private WeakReference<Context> reference;

	public interface Callback {
		void onDeleteBottleComplete(boolean isNeedRefresh, Bottle bottle);
	}

	private Callback callback;

	public DeleteBottleFromFavoritesTask(Context context, Callback callback) {
		this.reference = new WeakReference<Context>(context);
		this.callback = callback;
	}

	@Override
	protected Bottle doInBackground(Bottle... params) {
		Bottle bottle = null;
		try {
			Context context = reference.get();
			bottle = params[0];

			// With no context nothing is deleted, and a null result is returned so no refresh is
			// reported.
			if (context != null) {
				// A bottle with a non-blank cork id is deleted by cork id and UUID; any other
				// bottle is removed as a favorited bottle by its bottle id.
				if (!StringUtils.isBlank(bottle.getCork_id())) {
					BottleDBUtils.deleteBottle(context, null, bottle.getCork_id(), bottle.getUUID());
				} else {
					BottleDBUtils.deleteFavoritedBottle(context, bottle.getBottle_id());
				}
			} else {
				Utils.log("/// DeleteBottlesFromDbTask failed: context is null");
				bottle = null;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			// A null bottle argument also ends here, so the callback gets isNeedRefresh false with
			// a null bottle.
			bottle = null;
		}
		return bottle;
	}

	@Override
	protected void onPostExecute(Bottle bottle) {
		if (callback != null) {
			callback.onDeleteBottleComplete(bottle != null, bottle);
		} else {
			Utils.log("/// DeleteBottleFromFavoritesTask failed: callback is null");
		}
	}
}
