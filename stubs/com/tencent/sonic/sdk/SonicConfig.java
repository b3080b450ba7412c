// Stand-in for Tencent VasSonic (com.tencent.sonic:sdk) SonicConfig: engine-wide settings.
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
