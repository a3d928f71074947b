/*
 * Stand-in for VasSonic's SonicSessionClient (com.tencent.sonic.sdk): the web view's side of a
 * session, subclassed by the app (util.SonicSessionClientImpl), which implements loadUrl.
 */
package com.tencent.sonic.sdk;

import android.os.Bundle;

public abstract class SonicSessionClient {

    SonicSession session;

    public SonicSession getSession() {
        return session;
    }

    /** The web view is set up: the session now loads its page through loadUrl. */
    public void clientReady() {
        if (session != null) {
            session.onClientReady();
        }
    }

    public boolean pageFinish(String url) {
        return session != null && session.onClientPageFinished(url);
    }

    /** The session's own copy of a resource; this stand-in keeps none, so the web view fetches it. */
    public Object requestResource(String url) {
        return null;
    }

    public abstract void loadUrl(String url, Bundle extraData);
}
