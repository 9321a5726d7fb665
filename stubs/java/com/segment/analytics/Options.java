// Stand-in for Segment's Options: per-call options (none are set by the app).
package com.segment.analytics;

public class Options {
}
