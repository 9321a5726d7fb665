/*
 * Wraps one WLContactInfo in a public field, set by the constructor and open to reassignment.
 */
package com.ixverix.event;

import com.ixverix.model.WLContactInfo;

public class ContactInfoUpdatedEvent {
    public WLContactInfo contactInfo;

    public ContactInfoUpdatedEvent(WLContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }
}
