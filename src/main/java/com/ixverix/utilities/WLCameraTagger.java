/*
 * Tags camera-screen usage. onStart sets the flash and source defaults and reports them as a
 * screen event under "Camera". Flash toggles, gallery picks and camera shots each call
 * resetAttribute, set their keys and tag a plain event. onDestroy names the event before handing
 * off to the base class.
 */
package com.ixverix.utilities;

import android.content.Context;

/**
 * Class that holds logic related to logging the camera usage to localytics
 */

public class WLCameraTagger extends WLLocalyticsTagger {

    private static final String CAMERA_TAG = "Camera";
    private static final String CAMERA_START_TAG = CAMERA_TAG + " - Start";
    private static final String CAMERA_FLASH_TAG = CAMERA_TAG + " - Flash";
    private static final String SOURCE_PICK_TAG = CAMERA_TAG + " - Pick Source";

    private static final String FLASH_STATUS_KEY = "FlashStatus";
    private static final String PIC_SOURCE_KEY = "PicSource";
    private static final String TINEYE_MATCH_KEY = "TineyeMatch";

    /**
     * The flag picks the index, so false gives "Off" and true gives "On"; SOURCE maps Gallery to
     * index 0 and Camera to index 1 the same way.
     */
    private static final String[] FLASH_STATUS = new String[] {"Off", "On"};
    private static final String[] SOURCE = new String[] {"Gallery", "Camera"};

    /**
     * Instantiate new Tagger with current context
     *
     * @param context
     */
    public WLCameraTagger(Context context) {
        super(context);
    }

    /**
     * @see WLLocalyticsTagger#onStart(long)
     */
    @Override
    public void onStart(long elapsedTime) {
        super.onStart(elapsedTime);
        setAttribute(FLASH_STATUS_KEY, "N/A");
        setAttribute(PIC_SOURCE_KEY, "None");
        logAttributes(CAMERA_START_TAG);
        // Only the start is sent through tagScreenEvent with the "Camera" screen name; the other
        // camera events use tagEvent.
        tagScreenEvent(CAMERA_TAG, CAMERA_START_TAG, this.getAttributes());
    }

    /**
     * @see WLLocalyticsTagger#onDestroy(long)
     */
    @Override
    public void onDestroy(long elapsedTime) {
        // The event name is set before the base onDestroy runs, so it is already in place there.
        setEventName(CAMERA_TAG);
        logAttributes(CAMERA_TAG);
        super.onDestroy(elapsedTime);
    }

    public void onFlashToggle(boolean isOn) {
        resetAttribute();
        // The toggle reports only the flash state under "Camera - Flash".
        setAttribute(FLASH_STATUS_KEY, (isOn ? FLASH_STATUS[1] : FLASH_STATUS[0]));
        logAttributes(CAMERA_FLASH_TAG);
        tagEvent(CAMERA_FLASH_TAG, getAttributes());
    }

    public void onGalleryPick() {
        resetAttribute();
        setAttribute(PIC_SOURCE_KEY, SOURCE[0]);
        logAttributes(SOURCE_PICK_TAG);
        tagEvent(SOURCE_PICK_TAG, getAttributes());
    }

    public void onCameraShot(boolean tineyeMatched) {
        resetAttribute();
        setAttribute(PIC_SOURCE_KEY, SOURCE[1]);
        // A camera shot always reports source "Camera" together with a match flag of "TRUE" or
        // "FALSE"; a gallery pick sends no match flag.
        setAttribute(TINEYE_MATCH_KEY, (tineyeMatched ? "TRUE" : "FALSE"));
        logAttributes(SOURCE_PICK_TAG);
        tagEvent(SOURCE_PICK_TAG, getAttributes());
    }

}
