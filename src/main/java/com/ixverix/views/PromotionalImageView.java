/*
 * Receives a movie link for a promotional image, or a failure.
 */
package com.ixverix.views;

public interface PromotionalImageView extends BaseView {
    void onResponsePromotionalImage(String movieLink);
}
