/*
 * Keeps the catalog of handwriting-recognition languages and decides which one is current. A
 * lazily created singleton reads fourteen localized display names from resources. It fills two
 * static collections from them: a map from display name to locale code, and a list of RecoLanguage
 * entries with code, name, "1.0" and a logo. The current choice is stored as a display name under
 * KEY_CUR_LANGUAGE. resolveCurrentLanguage reads that name back and otherwise falls back to
 * autoSelectLanguage, which picks by the two-letter code given to setLanguageCode. Per-locale
 * version strings kept in settings decide whether a language other than Chinese or English can be
 * auto-selected.
 */
package app.hwr;

import android.content.Context;
import android.util.ArrayMap;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.util.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public final class RecoLanguageManager {
    public static final String KEY_CUR_LANGUAGE = "reco_cur_language";
    public static final String KEY_LANG_ZH_HK = "reco_language_zh_hk";
    public static final String KEY_LANG_DE_DE = "reco_language_de_de";
    public static final String KEY_LANG_FR_FR = "reco_language_fr_fr";
    public static final String KEY_LANG_IT_IT = "reco_language_it_it";
    public static final String KEY_LANG_NL_NL = "reco_language_nl_nl";
    public static final String KEY_LANG_ES_ES = "reco_language_es_es";
    public static final String KEY_LANG_FI_FI = "reco_language_fi_fi";
    public static final String KEY_LANG_DA_DK = "reco_language_da_dk";
    public static final String KEY_LANG_SV_SE = "reco_language_sv_se";
    public static final String KEY_LANG_NO_NO = "reco_language_no_no";
    public static final String KEY_LANG_JA_JA = "reco_language_ja_ja";
    /**
     * Gives languageCodes room for its fourteen entries up front.
     */
    private static final int INITIAL_CAPACITY = 20;
    private static volatile RecoLanguageManager instance = null;
    /**
     * Keyed by the localized display name, not by locale code, so callers must pass names exactly
     * as the resources give them. Static, and refilled by populateLanguages.
     */
    private static ArrayMap<String, String> languageCodes = new ArrayMap<>(INITIAL_CAPACITY);
    /**
     * Returned directly by getLanguages, so callers share and can change this list.
     */
    private static List<RecoLanguage> languages = new ArrayList<>();
    private Context context;
    private final String chineseName;
    private final String englishUsName;
    private final String englishUkName;
    private final String germanName;
    private final String traditionalChineseName;
    private final String frenchName;
    private final String dutchName;
    private final String italianName;
    private final String spanishName;
    private final String finnishName;
    private final String danishName;
    private final String swedishName;
    private final String norwegianName;
    private final String japaneseName;
    /**
     * Two-letter code read only by autoSelectLanguage; the empty default matches no branch there,
     * so US English is chosen.
     */
    private String languageCode = "";
    /**
     * Holds a display name, one of the languageCodes keys, not a locale code; null until resolved
     * or set.
     */
    private String currentLanguage;

    private RecoLanguageManager(Context context) {

        // The application context is kept so the long-lived singleton does not hold on to the
        // caller's Activity or other short-lived context.
        this.context = context.getApplicationContext();
        chineseName = this.context.getString(R.string.app_setting_recognition_language_Chinese);
        englishUsName = this.context.getString(R.string.app_setting_recognition_language_English_us);
        englishUkName = this.context.getString(R.string.app_setting_recognition_language_English_uk);
        germanName = this.context.getString(R.string.app_setting_recognition_language_English_german);
        traditionalChineseName = this.context.getString(R.string.app_setting_recognition_language_English_traditional_chinese);
        frenchName = this.context.getString(R.string.app_setting_recognition_language_English_french);
        dutchName = this.context.getString(R.string.app_setting_recognition_language_English_dutch);
        italianName = this.context.getString(R.string.app_setting_recognition_language_English_italian);
        spanishName = this.context.getString(R.string.app_setting_recognition_language_English_spanish);
        finnishName = this.context.getString(R.string.app_setting_recognition_language_English_finnish);
        danishName = this.context.getString(R.string.app_setting_recognition_language_English_danish);
        swedishName = this.context.getString(R.string.app_setting_recognition_language_English_swedish);
        norwegianName = this.context.getString(R.string.app_setting_recognition_language_English_norge);
        japaneseName = this.context.getString(R.string.app_setting_recognition_language_English_japanese);
        // Must run after all names are loaded, because the names become the map keys.
        populateLanguages();
    }

    /**
     * Double-checked locking on the volatile field creates one instance. Only the first caller's
     * context is used; later ones are ignored.
     */
    public static RecoLanguageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RecoLanguageManager.class) {
                if (instance == null) {
                    instance = new RecoLanguageManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * For callers without a Context; getInstance must have run first, or this throws.
     */
    public static RecoLanguageManager requireInstance() {
        if (instance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return instance;
    }

    public static ArrayMap<String, String> getLanguageCodes() {
        return languageCodes;
    }

    /**
     * Both collections are cleared first, so a repeated call does not duplicate entries. ArrayMap
     * orders keys by hash, so getSupportedLanguages may list names in a different order than
     * languages.
     */
    private void populateLanguages() {
        languageCodes.clear();
        languageCodes.put(chineseName, "zh_CN");
        languageCodes.put(englishUsName, "en_US");
        languageCodes.put(englishUkName, "en_GB");
        languageCodes.put(germanName, "de_DE");
        languageCodes.put(traditionalChineseName, "zh_HK");
        languageCodes.put(frenchName, "fr_FR");
        languageCodes.put(dutchName, "nl_NL");
        languageCodes.put(italianName, "it_IT");
        languageCodes.put(spanishName, "es_ES");
        languageCodes.put(finnishName, "fi_FI");
        languageCodes.put(danishName, "da_DK");
        languageCodes.put(swedishName, "sv_SE");
        languageCodes.put(norwegianName, "no_NO");
        languageCodes.put(japaneseName, "ja_JP");
        languages.clear();
        languages.add(new RecoLanguage("zh_CN", chineseName, "1.0", R.drawable.chinese_language_logo));
        languages.add(new RecoLanguage("en_US", englishUsName, "1.0", R.drawable.american_language_logo));
        languages.add(new RecoLanguage("en_GB", englishUkName, "1.0", R.drawable.british_language_logo));
        languages.add(new RecoLanguage("de_DE", germanName, "1.0", R.drawable.deutsch_language_logo));
        languages.add(new RecoLanguage("zh_HK", traditionalChineseName, "1.0", R.drawable.chinese_language_logo));
        languages.add(new RecoLanguage("fr_FR", frenchName, "1.0", R.drawable.francais_language_logo));
        languages.add(new RecoLanguage("nl_NL", dutchName, "1.0", R.drawable.nederlands_language_logo));
        languages.add(new RecoLanguage("it_IT", italianName, "1.0", R.drawable.italiano_language_logo));
        languages.add(new RecoLanguage("es_ES", spanishName, "1.0", R.drawable.espanol_language_logo));
        languages.add(new RecoLanguage("fi_FI", finnishName, "1.0", R.drawable.finland_language_logo));
        languages.add(new RecoLanguage("da_DK", danishName, "1.0", R.drawable.denmark_language_logo));
        languages.add(new RecoLanguage("sv_SE", swedishName, "1.0", R.drawable.sverige_language_logo));
        languages.add(new RecoLanguage("no_NO", norwegianName, "1.0", R.drawable.norway_language_logo));
        languages.add(new RecoLanguage("ja_JP", japaneseName, "1.0", R.drawable.japanese_language_logo));
    }

    /**
     * zh_CN, en_US and en_GB report a fixed "1.0" without reading settings. Other known locales
     * return their stored value, or "" if none was saved; an unknown locale returns "". A null
     * locale throws, since switch on a null String does.
     */
    public String getSavedVersion(String locale) {
        String version = "";
        switch (locale) {
            case "zh_CN":
            case "en_US":
            case "en_GB":
                version = "1.0";
                break;
            case "de_DE":
                version = SettingsManager.getDefault().getString(KEY_LANG_DE_DE, "");
                break;
            case "fr_FR":
                version = SettingsManager.getDefault().getString(KEY_LANG_FR_FR, "");
                break;
            case "it_IT":
                version = SettingsManager.getDefault().getString(KEY_LANG_IT_IT, "");
                break;
            case "nl_NL":
                version = SettingsManager.getDefault().getString(KEY_LANG_NL_NL, "");
                break;
            case "zh_HK":
                version = SettingsManager.getDefault().getString(KEY_LANG_ZH_HK, "");
                break;
            case "es_ES":
                version = SettingsManager.getDefault().getString(KEY_LANG_ES_ES, "");
                break;
            case "fi_FI":
                version = SettingsManager.getDefault().getString(KEY_LANG_FI_FI, "");
                break;
            case "da_DK":
                version = SettingsManager.getDefault().getString(KEY_LANG_DA_DK, "");
                break;
            case "sv_SE":
                version = SettingsManager.getDefault().getString(KEY_LANG_SV_SE, "");
                break;
            case "no_NO":
                version = SettingsManager.getDefault().getString(KEY_LANG_NO_NO, "");
                break;
            case "ja_JP":
                version = SettingsManager.getDefault().getString(KEY_LANG_JA_JA, "");
                break;
        }
        return version;
    }

    public void setLanguageCode(String language) {
        languageCode = language;
    }

    /**
     * Persisting at once lets a later resolveCurrentLanguage find this choice.
     */
    public void setCurrentLanguage(String language) {
        currentLanguage = language;
        // 保存当前选择的语言
        SettingsManager.getDefault().putString(KEY_CUR_LANGUAGE, language);
    }

    /**
     * Example: languageCode "de" with no saved de_DE version fails its branch and falls to the
     * final else, giving US English. "zh" and "en" need no saved version, and zh_HK and en_GB are
     * never picked here.
     */
    public void autoSelectLanguage() {
        // 按语言代码选择识别语言，中英文以外的语言需已保存对应版本，否则选择美式英语
        if ("zh".equals(languageCode)) {
            currentLanguage = chineseName;
        } else if ("en".equals(languageCode)) {
            currentLanguage = englishUsName;
        } else if ("de".equals(languageCode) && !getSavedVersion("de_DE").isEmpty()) {
            currentLanguage = germanName;
        } else if ("es".equals(languageCode) && !getSavedVersion("es_ES").isEmpty()) {
            currentLanguage = spanishName;
        } else if ("fr".equals(languageCode) && !getSavedVersion("fr_FR").isEmpty()) {
            currentLanguage = frenchName;
        } else if ("it".equals(languageCode) && !getSavedVersion("it_IT").isEmpty()) {
            currentLanguage = italianName;
        } else if ("nl".equals(languageCode) && !getSavedVersion("nl_NL").isEmpty()) {
            currentLanguage = dutchName;
        } else if ("fi".equals(languageCode) && !getSavedVersion("fi_FI").isEmpty()) {
            currentLanguage = finnishName;
        } else if ("da".equals(languageCode) && !getSavedVersion("da_DK").isEmpty()) {
            currentLanguage = danishName;
        } else if ("sv".equals(languageCode) && !getSavedVersion("sv_SE").isEmpty()) {
            currentLanguage = swedishName;
        } else if ("no".equals(languageCode) && !getSavedVersion("no_NO").isEmpty()) {
            currentLanguage = norwegianName;
        } else if ("ja".equals(languageCode) && !getSavedVersion("ja_JP").isEmpty()) {
            currentLanguage = japaneseName;
        } else {
            currentLanguage = englishUsName;
        }
        setCurrentLanguage(currentLanguage);
    }

    /**
     * Always replaces currentLanguage with the stored value. A saved name counts only if it is
     * still a key of languageCodes; for example, a name saved when the resources gave another
     * string is not found, and auto-selection runs instead.
     */
    public String resolveCurrentLanguage() {
        // 取出之前保存的语言
        currentLanguage = SettingsManager.getDefault().getString(KEY_CUR_LANGUAGE, null);
        // 该语言是否存在于支持的语言中
        if (currentLanguage != null && languageCodes.get(currentLanguage) != null) {
            return currentLanguage;
        }
        // 没有有效的已保存语言时，按语言代码选择
        autoSelectLanguage();
        return currentLanguage;
    }

    public List<String> getSupportedLanguages() {
        // Returns a copy, so changes made by the caller do not reach the map.
        return new ArrayList<>(languageCodes.keySet());
    }

    public String getLocaleForName(String name) {
        // Returns null for a name that is not a current key.
        return languageCodes.get(name);
    }

    /**
     * zh_CN, en_US, en_GB and unknown locales have no case, so writes for them are dropped;
     * getSavedVersion gives the first three a fixed "1.0".
     */
    public void setSavedVersion(String locale, String version) {
        switch (locale) {
            case "de_DE":
                SettingsManager.getDefault().putString(KEY_LANG_DE_DE, version);
                break;
            case "fr_FR":
                SettingsManager.getDefault().putString(KEY_LANG_FR_FR, version);
                break;
            case "it_IT":
                SettingsManager.getDefault().putString(KEY_LANG_IT_IT, version);
                break;
            case "nl_NL":
                SettingsManager.getDefault().putString(KEY_LANG_NL_NL, version);
                break;
            case "zh_HK":
                SettingsManager.getDefault().putString(KEY_LANG_ZH_HK, version);
                break;
            case "es_ES":
                SettingsManager.getDefault().putString(KEY_LANG_ES_ES, version);
                break;
            case "fi_FI":
                SettingsManager.getDefault().putString(KEY_LANG_FI_FI, version);
                break;
            case "da_DK":
                SettingsManager.getDefault().putString(KEY_LANG_DA_DK, version);
                break;
            case "sv_SE":
                SettingsManager.getDefault().putString(KEY_LANG_SV_SE, version);
                break;
            case "no_NO":
                SettingsManager.getDefault().putString(KEY_LANG_NO_NO, version);
                break;
            case "ja_JP":
                SettingsManager.getDefault().putString(KEY_LANG_JA_JA, version);
                break;
        }
    }


    /**
     * Resolves lazily on first use. Gives null if setCurrentLanguage was given a name that is not
     * in the map.
     */
    public String getCurrentLocale() {
        if (currentLanguage == null) {
            resolveCurrentLanguage();
        }
        return languageCodes.get(currentLanguage);
    }

    public List<RecoLanguage> getLanguages() {
        return languages;
    }
}
