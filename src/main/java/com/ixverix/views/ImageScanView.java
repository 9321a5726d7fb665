/*
 * Receives bottles matched by an image scan, or a processing notice.
 */
package com.ixverix.views;

import com.ixverix.bean.Bottle;

import java.util.List;

public interface ImageScanView extends BaseView {

    void onResponseImageScan(List<Bottle> listScanedBottle);
    void onResponseProcessingImage();
}
