/*
 * Marker type with no fields, so only its class tells receivers anything.
 */
package com.ixverix.event;

public class PermissionDeniedEvent {
}
