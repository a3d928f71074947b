/*
 * Stand-in for VasSonic's SonicSession (com.tencent.sonic.sdk): one page load. With no cache of
 * its own, the session loads its URL through the bound client once the client is ready, and has
 * no resource of its own to hand the web view.
 */
package com.tencent.sonic.sdk;

public class SonicSession {

    final String url;
    final SonicSessionConfig config;
    private SonicSessionClient sessionClient;
    private boolean destroyed;

    SonicSession(String url, SonicSessionConfig config) {
        this.url = url;
        this.config = config;
    }

    public boolean bindClient(SonicSessionClient client) {
        if (destroyed || sessionClient != null) {
            return false;
        }
        sessionClient = client;
        client.session = this;
        return true;
    }

    public SonicSessionClient getSessionClient() {
        return sessionClient;
    }

    void onClientReady() {
        if (!destroyed && sessionClient != null) {
            sessionClient.loadUrl(url, null);
        }
    }

    /** Whether the finished page is this session's own; nothing else is kept to refresh. */
    boolean onClientPageFinished(String pageUrl) {
        return url != null && url.equals(pageUrl);
    }

    public void destroy() {
        destroyed = true;
        if (sessionClient != null) {
            sessionClient.session = null;
            sessionClient = null;
        }
    }
}
