package com.ixverix.interfaces;

/**
 * OutputListener
 *
 * Listener for the output viewFinder.
 */
public interface OutputListener {
    /**
     * Gives the output size and whether the camera is front-facing, or reports a denied
     * permission.
     */
    public void onOutputSizeDefined(int outWidth, int outHeight, boolean frontFacing);
    public void onCameraPermissionDenied();
}
