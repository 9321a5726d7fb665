// Small replacement for the Hawk library's builder: Hawk.init(context).build() opens the store.
package com.orhanobut.hawk;

import android.content.Context;

public class HawkBuilder {

    private final Context context;

    public HawkBuilder(Context context) {
        this.context = context;
    }

    public void build() {
        Hawk.build(context);
    }
}
