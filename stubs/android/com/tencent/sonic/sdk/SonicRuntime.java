/*
 * Stand-in for VasSonic's SonicRuntime (com.tencent.sonic.sdk), which no registry serves: the
 * host's side of the engine, subclassed by the app (util.SonicRuntimeImpl). It holds the context.
 */
package com.tencent.sonic.sdk;

import android.content.Context;

public abstract class SonicRuntime {

    protected final Context context;

    public SonicRuntime(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
