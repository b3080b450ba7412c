/*
 * ARouter service at "/hwr/service" that exposes handwriting recognition to other modules. Many
 * methods forward straight to the HwrManager singleton: paths, conversion, stored results and the
 * recognition language. Language display names are turned into locale keys through
 * RecoLanguageManager.getLocaleForName, and the available-language lists come from the same
 * manager. init calls RecoLanguageManager.getInstance(context) before the requireInstance calls
 * used elsewhere. The dialog field is shared by showBindDeviceDialog and dismissPanel.
 */
package com.calnefen.rydrawing.service;

import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.hwr.HwrResultListener;
import com.calnefen.hwr.HwrService;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.store.RecoResultManager;
import com.calnefen.rydrawing.update.LangUpdateManager;
import com.calnefen.rydrawing.util.KeywordHighlighter;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.umeng.analytics.MobclickAgent;
import app.hwr.HwrManager;
import app.hwr.RecoLanguageManager;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/hwr/service")
public class HwrServiceImpl implements HwrService {
    /**
     * Holds the dialog opened by showBindDeviceDialog until dismissPanel sets it back to null.
     */
    private CustomDialog dialog;

    /**
     * Starts LangUpdateManager, then gets RecoLanguageManager with the context before setting its
     * language code from the app locale.
     */
    @Override
    public void init(Context context) {
        LangUpdateManager.initialize(context);
        RecoLanguageManager.getInstance(context);
        RecoLanguageManager.requireInstance().setLanguageCode(LocaleUtils.getLanguage());
    }

    /**
     * Binds the recognition service with the default certificate in the given language.
     */
    @Override
    public void initialize(Context context, String languageName) {
        initialize(context, null, languageName);
    }

    /**
     * id is ignored. name is passed unchanged as the key to selectLanguage and is not resolved
     * through resolveLanguage.
     */
    @Override
    public void setRecognitionLanguage(String id, String name) {
        selectLanguage(name);
    }

    /**
     * Linear search that compares each language key with languageId and returns the name of the
     * first match, or null when none matches.
     */
    @Override
    public String getLanguageName(String languageId) {
        for (RecoLanguage lang : RecoLanguageManager.requireInstance().getLanguages()) {
            if (lang.getKey().equals(languageId)) {
                return lang.getName();
            }
        }
        return null;
    }

    @Override
    public void convert() {
        HwrManager.getInstance().convert();
    }

    @Override
    public void convertWaitForIdle() {
        HwrManager.getInstance().convertWaitForIdle();
    }

    /**
     * Alias of getResult. createResult below is likewise an alias of addResult.
     */
    @Override
    public RecoResult loadResult(String noteUuid) {
        return getResult(noteUuid);
    }

    @Override
    public void createResult(RecoResult recoResult) {
        addResult(recoResult);
    }

    @Override
    public void updateResult(RecoResult recoResult) {
        // saveResult below makes the same HwrManager.updateResult call.
        HwrManager.getInstance().updateResult(recoResult);
    }

    @Override
    public void removeResult(String noteUuid) {
        HwrManager.getInstance().removeResult(noteUuid);
    }

    @Override
    public void destroy() {
        LangUpdateManager.getInstance().destroy();
    }

    /**
     * True only when the name resolves to a locale and a non-empty saved version exists for that
     * locale.
     */
    @Override
    public boolean isLanguageSupported(String languageName) {
        String locale = resolveLanguage(languageName);
        return locale != null && !RecoLanguageManager.requireInstance().getSavedVersion(locale).isEmpty();
    }

    @Override
    public String getCurrentLanguage() {
        return RecoLanguageManager.requireInstance().resolveCurrentLanguage();
    }

    /**
     * Does nothing while HwrManager reports that recognition is running. The two-argument overload
     * reaches this method with a null buffer.
     */
    @Override
    public void initialize(Context context, byte[] buffer, String languageName) {
        if (!HwrManager.getInstance().isRecognizing()) {
            HwrManager.getInstance().initialize(context,
                    buffer,
                    resolveLanguage(languageName));
        }
    }

    @Override
    public void cancel() {
        HwrManager.getInstance().cancel();
    }

    @Override
    public RecoResult getResult(String noteUuid) {
        return HwrManager.getInstance().getResult(noteUuid);
    }

    @Override
    public void mergeNoteUuids(String oldUuid, String newUuid) {
        HwrManager.getInstance().copyRecoResult(oldUuid, newUuid);
    }

    @Override
    public void saveResult(RecoResult recoResult) {
        HwrManager.getInstance().updateResult(recoResult);
    }

    /**
     * The key goes to HwrManager as given, while setLanguage first resolves a display name to a
     * key.
     */
    @Override
    public void selectLanguage(String key) {
        HwrManager.getInstance().setLanguageKey(key);
    }

    @Override
    public void registerOnResultListener(HwrResultListener listener) {
        HwrManager.getInstance().registerOnResultListener(listener);
    }

    @Override
    public void setLanguage(String languageName) {
        HwrManager.getInstance().setLanguage(resolveLanguage(languageName));
    }

    @Override
    public void addResult(RecoResult recoResult) {
        HwrManager.getInstance().addResult(recoResult);
    }

    @Override
    public void addPath(DrawingPath path) {
        HwrManager.getInstance().addPath(path);
    }

    /**
     * Same call as convert().
     */
    @Override
    public void commit() {
        HwrManager.getInstance().convert();
    }

    @Override
    public void clear() {
        HwrManager.getInstance().clear();
    }

    /**
     * Text search over stored results is handled by RecoResultManager, not HwrManager.
     */
    @Override
    public List<RecoResult> getResults(String recoData) {
        return RecoResultManager.searchByText(recoData);
    }

    @Override
    public void recognize(List<DrawingPath> paths, boolean sync) {
        HwrManager.getInstance().addDrawingPaths(paths, sync);
    }

    @Override
    public List<RecoLanguage> getAllLanguages() {
        return RecoLanguageManager.requireInstance().getLanguages();
    }

    /**
     * Builds a new list with only the languages that have a non-empty saved version. Each one is
     * copied with a third argument of 1 when its key equals the locale resolved from languageName,
     * and 0 otherwise. Example: the name resolves to "en_US" and both en_US and zh_CN are saved,
     * giving two entries with en_US marked 1.
     */
    @Override
    public List<RecoLanguage> getLanguages(String languageName) {
        List<RecoLanguage> languages = new ArrayList<>();
        RecoLanguageManager manager = RecoLanguageManager.requireInstance();
        String locale = manager.getLocaleForName(languageName);

        for (RecoLanguage lang : RecoLanguageManager.requireInstance().getLanguages()) {
            if (!manager.getSavedVersion(lang.getKey()).isEmpty()) {
                languages.add(new RecoLanguage(
                        lang.getKey(),
                        lang.getName(),
                        locale.equals(lang.getKey()) ? 1 : 0,
                        lang.getLogoId()));
            }
        }

        return languages;
    }

    /**
     * Maps a display name to its locale key. isLanguageSupported, setLanguage, initialize and
     * trackLanguageTap all use it.
     */
    public String resolveLanguage(String languageName) {
        return RecoLanguageManager.requireInstance().getLocaleForName(languageName);
    }

    @Override
    public void addPaths(List<DrawingPath> paths) {
        HwrManager.getInstance().addPaths(paths);
    }

    @Override
    public void release() {
        HwrManager.getInstance().release();
    }

    @Override
    public void reset() {
        HwrManager.getInstance().reset();
    }

    /**
     * Dismisses the dialog only if it is still showing, and always clears the field, so further
     * calls do nothing until a new dialog is shown.
     */
    @Override
    public void dismissPanel() {
        if (null != dialog) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Builds the dialog: the message text has its keyword highlighted in the theme color, the
     * positive button runs the caller's listener, and the negative button calls dismissPanel. The
     * new dialog is stored in the field.
     */
    @Override
    public void showBindDeviceDialog(Context context, DialogInterface.OnClickListener listener) {
        String text = context.getString(R.string.drawboard_recognition_close_window);
        String highlight = context.getString(R.string.drawboard_recognition_close_window_keyword);
        dialog = new CustomDialog.NormalDialogBuilder(context)
                .setTheme(R.style.UpdateDialog)
                .setLayout(R.layout.hwr_link_board_dialog)
                .setPositiveButton(R.string.drawboard_recognition_close_window_button, listener)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissPanel();
                    }
                })
                .setMessage(new KeywordHighlighter(context, text, highlight, R.color.color_theme).highlight().getSpannable())
                .create();

        // A touch outside the dialog does not close it, but the back key can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
        // Any later dismissal calls dismissPanel. The dialog is then no longer showing, so
        // that call only clears the field.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissPanel();
            }
        });
    }

    /**
     * Resolves the name to a locale key and logs the matching analytics event.
     */
    public void trackLanguageTap(Context context, String languageName) {
        trackEditRecognitionEvent(context, resolveLanguage(languageName));
    }

    /**
     * Sends one Umeng event per known locale key. "no_NO" and "nb_NO" share an event, and any
     * other key sends nothing.
     */
    private void trackEditRecognitionEvent(Context context, String key) {
        switch (key) {
            case "zh_CN":
                MobclickAgent.onEvent(context, "tap_edit_recognition_chinese");
                break;

            case "en_US":
                MobclickAgent.onEvent(context, "tap_edit_recognition_us");
                break;

            case "en_GB":
                MobclickAgent.onEvent(context, "tap_edit_recognition_uk");
                break;

            case "ja_JP":
                MobclickAgent.onEvent(context, "tap_edit_recognition_japanese");
                break;

            case "de_DE":
                MobclickAgent.onEvent(context, "tap_edit_recognition_german");
                break;

            case "fr_FR":
                MobclickAgent.onEvent(context, "tap_edit_recognition_french");
                break;

            case "it_IT":
                MobclickAgent.onEvent(context, "tap_edit_recognition_italian");
                break;

            case "nl_NL":
                MobclickAgent.onEvent(context, "tap_edit_recognition_dutch");
                break;

            case "es_ES":
                MobclickAgent.onEvent(context, "tap_edit_recognition_spanish");
                break;

            case "fi_FI":
                MobclickAgent.onEvent(context, "tap_edit_recognition_finnish");
                break;

            case "da_DK":
                MobclickAgent.onEvent(context, "tap_edit_recognition_danish");
                break;

            case "zh_HK":
                MobclickAgent.onEvent(context, "tap_edit_recognition_traditional");
                break;

            case "no_NO":
            case "nb_NO":
                MobclickAgent.onEvent(context, "tap_edit_recognition_norge");
                break;

            case "sv_SE":
                MobclickAgent.onEvent(context, "tap_edit_recognition_swedish");
                break;
        }
    }
}
