/*
 * Single callback for a footer click, which carries no arguments.
 */
package com.ixverix.interfaces;

public interface OnFooterItemClickListener {
    void onFooterClick();
}
