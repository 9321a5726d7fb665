// Stand-in for the legacy Places API's AutocompletePredictionBuffer: a list of predictions with
// the status of the query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {
    private final List<AutocompletePrediction> predictions;
    private final Status status;

    public AutocompletePredictionBuffer(List<AutocompletePrediction> predictions, Status status) {
        this.predictions = predictions;
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return predictions.size();
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    public void release() {
    }
}
