/*
 * Filter callbacks: a reset with no arguments, or a selected Segment.
 */
package com.ixverix.interfaces;

import com.ixverix.services.response.Segment;

public interface FilterListener {
    void onReset();

    void onSegmentSelected(Segment segment);
}
