/*
 * Stand-in for VasSonic's SonicConfig (com.tencent.sonic.sdk): the engine's settings, made by its
 * Builder. The app builds it with the defaults only.
 */
package com.tencent.sonic.sdk;

public class SonicConfig {

    private SonicConfig() {
    }

    public static class Builder {
        public SonicConfig build() {
            return new SonicConfig();
        }
    }
}
