/*
 * Holds one endpoint string, fixed at construction because there is no setter.
 */
package com.ixverix.event;

public class ResponseImageScanEvent {

  private String endpoint;

  public ResponseImageScanEvent(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getEndpoint() {
    return endpoint;
  }
}
