package com.ixverix.services.object;

/**
 * The "meta" block of one search inside a multi-search venue answer; same shape as the outer one.
 */
public class ResponseVenuesInnerMeta extends ResponseVenuesMeta {
}
