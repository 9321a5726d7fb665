/*
 * Root view contract through which a failure message is delivered.
 */
package com.ixverix.views;

public interface BaseView {
    void onFailure(String message);
}
