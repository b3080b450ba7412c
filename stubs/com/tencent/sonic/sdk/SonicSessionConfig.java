// Stand-in for Tencent VasSonic SonicSessionConfig: per-session settings.
package com.tencent.sonic.sdk;

/**
 * The builder returns the same object on each build, so a later setter call changes configs it
 * already built.
 */
public class SonicSessionConfig {
    boolean supportLocalServer;

    private SonicSessionConfig() {
    }

    public static class Builder {
        private final SonicSessionConfig target = new SonicSessionConfig();

        public Builder setSupportLocalServer(boolean enable) {
            target.supportLocalServer = enable;
            return this;
        }

        public SonicSessionConfig build() {
            return target;
        }
    }
}
