/*
 * Quantity picker callbacks: the picked int quantity, or cancel with no value.
 */
package com.ixverix.interfaces;

public interface QuantityPickListener {
    public void onQuantityPicked(int quantity);

    void onCancel();

}
