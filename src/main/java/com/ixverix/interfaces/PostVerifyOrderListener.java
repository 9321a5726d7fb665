/*
 * Reports how post-verify-order ended, finished or failed, each time with a map of string fields.
 */
package com.ixverix.interfaces;

import java.util.HashMap;

public interface PostVerifyOrderListener {
	public void postVerifyOrderFinished(HashMap<String, String> data);
	public void postVerifyOrderFailed(HashMap<String, String> data);
}
