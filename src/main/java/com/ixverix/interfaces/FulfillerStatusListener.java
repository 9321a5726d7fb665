package com.ixverix.interfaces;

/**
 * FulfillerStatusListener
 *
 * Listener for the fulfiller's active or inactive status.
 */
public interface FulfillerStatusListener {
    /**
     * Called when the fulfiller is found active; onFulfillerInactive covers the inactive case.
     */
    public void onFulfillerActive();

    public void onFulfillerInactive();
}
