/*
 * Lists locale, language and country strings. A locale is built as the language code, then
 * localeSeparator, then the country code. For example, languageDe + "_" + countryDe gives "de_DE",
 * which equals localeDeDe.
 */
package com.calnefen.rydrawing.locale;

public interface LocaleCodes {

    String localeEnUs = "en_US";
    String localeEnGb = "en_GB";
    String localeDeDe = "de_DE";
    String localeZhHk = "zh_HK";
    String localeFrFr = "fr_FR";
    String localeNlNl = "nl_NL";
    String localeItIt = "it_IT";
    String localeEsEs = "es_ES";
    String localeFiFi = "fi_FI";
    String localeDaDk = "da_DK";
    String localeSvSe = "sv_SE";
    String localeNoNo = "no_NO";
    /**
     * Both nb_NO and no_NO pair a different language code with the same countryNo.
     */
    String localeNbNo = "nb_NO";
    String localeJaJp = "ja_JP";



    String localeSeparator = "_";

    String languageZh = "zh";
    String languageEn = "en";
    String languageDe = "de";
    String languageEs = "es";
    String languageFr = "fr";
    String languageIt = "it";
    String languageNl = "nl";
    String languageFi = "fi";
    String languageDa = "da";
    String languageSv = "sv";
    String languageNo = "no";
    String languageNb = "nb";
    String languageJa = "ja";




    String countryCn = "CN";
    String countryGb = "GB";
    String countryDe = "DE";
    String countryEs = "ES";
    String countryFr = "FR";
    String countryIt = "IT";
    String countryNl = "NL";
    String countryFi = "FI";
    String countryDk = "DK";
    String countrySe = "SE";
    String countryNo = "NO";
    /**
     * This equals languageZh + localeSeparator + countryCn, i.e. "zh_CN", even though it is named
     * differently from the locale constants above.
     */
    String zhCnLocale = "zh_CN";

}
