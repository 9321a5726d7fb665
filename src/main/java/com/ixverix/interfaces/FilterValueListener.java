/*
 * Reports a selected SegmentValue, passed together with the Segment it was selected in.
 */
package com.ixverix.interfaces;

import com.ixverix.services.response.Segment;
import com.ixverix.services.response.SegmentValue;

public interface FilterValueListener {
    void onSegmentValueSelected(Segment segment, SegmentValue segmentValue);
}
