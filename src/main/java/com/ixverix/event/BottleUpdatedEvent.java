/*
 * Wraps one Bottle in a public field that receivers may reassign.
 */
package com.ixverix.event;

import com.ixverix.bean.Bottle;

public class BottleUpdatedEvent {
    public Bottle bottle;

    public BottleUpdatedEvent(Bottle bottle) {
        this.bottle = bottle;
    }
}
