/*
 * Sets the order's shipping address from the first argument on a background thread, then notifies
 * Callback on the main thread. The work is delegated to WLOrder.setShippingAddress, which receives
 * the context taken from the weak reference, null if it has been collected.
 */
package com.ixverix.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.ixverix.bean.AppAddress;
import com.ixverix.model.WLOrder;

import java.lang.ref.WeakReference;

public class SetShippingAddressTask extends AsyncTask<AppAddress, Void, Void> {

	private WeakReference<Context> reference;

	public interface Callback {
		void onShippingAddressSet();
	}

	private Callback callback;
	private WLOrder order;

	public SetShippingAddressTask(Context context, Callback callback, WLOrder order) {
		this.reference = new WeakReference<Context>(context);
		this.callback = callback;
		this.order = order;
	}

	@Override
	protected Void doInBackground(AppAddress... params) {
		AppAddress selectedAddress = params[0];
		Context context = reference.get();
		order.setShippingAddress(selectedAddress, context);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onShippingAddressSet();
	}
}
