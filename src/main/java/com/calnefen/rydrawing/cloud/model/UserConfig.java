/*
 * Process-wide holder of the current account's UserColors, created when the class loads.
 * initConfig writes the old instance's pending color edits, then reloads for the current login.
 */
package com.calnefen.rydrawing.cloud.model;

public class UserConfig {

    private UserColors mUserColors;

    private static UserConfig sUserConfig = new UserConfig();

    private UserConfig() {
        initConfig();
    }

    public static UserConfig getInstance() {
        return sUserConfig;
    }

    public UserColors getUserColors() {
        return mUserColors;
    }

    public void initConfig() {
        if (mUserColors != null) {
            mUserColors.saveUserColors();
        }
        mUserColors = new UserColors();
    }

}
