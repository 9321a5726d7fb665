/*
 * Single callback for an item click, passing only the item's int position.
 */
package com.ixverix.interfaces;

public interface OnItemClickListener {
    void onItemClick(int position);
}
