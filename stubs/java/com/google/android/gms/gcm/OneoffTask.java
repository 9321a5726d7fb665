// Stand-in for Google Play services' GCM Network Manager OneoffTask: a one-off job; only its tag
// is kept, since the stand-in manager runs nothing.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private OneoffTask(String tag) {
        super(tag);
    }

    public static class Builder {
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(tag);
        }
    }
}
