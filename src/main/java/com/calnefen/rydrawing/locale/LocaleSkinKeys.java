package com.calnefen.rydrawing.locale;

/**
 * Values kept under these keys are found only by these exact strings.
 */
public interface LocaleSkinKeys {

    /**
     * app locale key
     */

    String localeKey = "app_locale";

    /**
     * app skin key
     */

    String skinKey = "app_skin";

    /**
     * app skin title key
     */

    String skinTitleKey = "app_skin_title";

}
