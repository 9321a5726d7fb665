/*
 * Carries no data: it has no fields, so a receiver learns only that it occurred.
 */
package com.ixverix.event;

public class ChangeStoreEvent {
  public ChangeStoreEvent(String fulfillerName) {}
}
