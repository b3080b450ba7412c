package com.calnefen.rydrawing.ui.drawing;

import android.app.Application;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.hwr.HwrResultListener;
import com.calnefen.hwr.HwrService2;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.DeviceReporter;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.umeng.analytics.MobclickAgent;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The <code>HwrPresenter</code> is responsible to
 * provide the handwritten character recognition.
 */
public class HwrPresenter extends BaseViewModel<RecognitionContract.RecognitionPresenter, RecognitionContract.RecognitionView>
        implements RecognitionContract.RecognitionPresenter {

    private static final String TAG = "HwrPresenter";

    public static final String IS_HWR = "is_hwr";

    /**
     * Preference key for the no-remind choice. When it is true, a detected language change is
     * applied without asking first.
     */
    public static final String RECO_NO_REMIND = "reco_is_noremind";

    /**
     * getLanguages returns this same list, so reload refills it in place instead of replacing it.
     */
    private List<RecoLanguage> languages = new ArrayList<>();

    /**
     * The current handwritten character recognized.
     */
    private String recoText = "";
    /**
     * The drawing presenter that supplies the strokes and the note.
     */
    private DrawingPresenter2 drawingPresenter;

    private HwrService2 hwrEngine;
    private String language;
    /**
     * Null until the engine loads or creates a record. exitRecognitionMode clears it when the mode
     * is left outside gallery mode.
     */
    private RecoResult recoResult;
    private Disposable tipsSubscription;
    /**
     * When set, the next result replaces the whole text instead of being appended to it.
     */
    private boolean redoPending;
    /**
     * Set when a stroke arrives while a recognition is running. The next result then commits it.
     */
    private boolean pendingCommit;
    private boolean galleryMode;
    /**
     * Starts true, so the guide stays hidden until setGalleryMode(false) loads the stored flag.
     */
    private boolean guideShown = true;
    /**
     * Follows the panel visibility seen by the last stroke. While it is set, results are shown on
     * their own rather than after the saved text.
     */
    private boolean alternateMode;
    private boolean noRemind;
    /**
     * True from enterRecognitionMode until the mode is left.
     */
    private boolean recognizing;

    private boolean realTimeHwr;

    public HwrPresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * Recognition can start only when there is text and no recognition is running.
     */
    private boolean canStartRecognition() {
        if (TextUtils.isEmpty(view.getText())) {
            return false;
        }
        return !view.isInputEnabled();
    }

    private int getStrokeCount() {
        return ListUtils.sizeOf(drawingPresenter.getStrokes());
    }

    /**
     * The real start for handwritten character recognition.
     */
    private void enterRecognitionMode() {
        // Without a login or a bound device this falls back to the keyboard and changes no state.
        if (!LoginHelper.isLogin() || !SettingsManager.getDefault().getBoolean("has_bind_device")) {
            view.showKeyboard();
            return;
        }

        String text = "";
        // Shows the saved text at once, while the engine is re-initialized below.
        if (hwrEngine != null) {
            RecoResult reco = hwrEngine.loadResult(getNoteUuid());
            text = reco != null ? reco.getRecoText() : "";
        }

        if (TextUtils.isEmpty(text)) {
            view.hideProgress();
        } else {
            view.showText(text);
        }

        DeviceReporter.reportDevice(getTaskManager());
        // Registers the listener. Its onRecognitionReady then loads the saved record and
        // recognizes any newer strokes.
        retryRecognition();
        view.focusInput();
        // Tools, board input and eraser stay disabled until exitRecognitionMode restores them.
        drawingPresenter.setToolsEnabled(false);
        drawingPresenter.setInputEnabled(false);
        view.showAll();
        view.setInteractive(true);
        view.scrollToEnd();

        // In real-time mode the tips timer restarts on every entry.
        if (realTimeHwr) {
            startTipsTimer();
        }
        drawingPresenter.setEraserEnabled(false);
        recognizing = true;
    }

    /**
     * Hides the tips and cancels the pending tips timer.
     */
    private void cancelTips() {
        view.showCandidates();
        // Only a live subscription is disposed, so repeated calls do no harm. The reference itself
        // is kept.
        if (tipsSubscription != null && !tipsSubscription.isDisposed()) {
            tipsSubscription.dispose();
        }
    }

    /**
     * Checks the external storage permission before starting recognition.
     */
    private void checkPermissionAndStart() {
        // Both the already-granted path and the newly granted path start after the same 300 ms
        // delay.
        if (AndPermission.hasPermissions(getContext(), LanguageUtils.getStoragePermissions())) {
            startRecognitionDelayed();
        } else {
            AndPermission.with(getContext())
                         .runtime()
                         .permission(LanguageUtils.getStoragePermissions())
                         .onGranted(new Action<List<String>>() {
                             @Override
                             public void onAction(List<String> permissions) {
                                 AnalyticsTracker.requireInstance()
                                                 .trackAllowStorage();
                                 startRecognitionDelayed();
                             }
                         })
                         .onDenied(new Action<List<String>>() {
                             @Override
                             public void onAction(List<String> permissions) {
                                 AnalyticsTracker.requireInstance()
                                                 .trackRefuseStorage();
                                 // A denial only shows a message. Recognition is not started.
                                 view.showMessage(R.string.system_msg_open_storage_permission_android,
                                                  Toast.LENGTH_SHORT);
                             }
                         })
                         .start();
        }
    }

    /**
     * Invokes <code>enterRecognitionMode</code> after 300 milliseconds.
     */
    private void startRecognitionDelayed() {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                enterRecognitionMode();
            }
        }, 300L);
    }

    /**
     * Refreshes the language list and highlights the current language.
     */
    private void updateLanguageStates() {
        // language must be non-null here, since equalsIgnoreCase is called on it. Matching names
        // get state 1 and all others get 0.
        for (RecoLanguage recoLanguage : languages) {
            if (language.equalsIgnoreCase(recoLanguage.getName())) {
                recoLanguage.setState(1);
            } else {
                recoLanguage.setState(0);
            }
        }
        view.refreshLanguageList();
    }

    /**
     * Shows there is no language engine to recognize the language.
     */
    private void showEngineMissing() {
        view.onDismissed();
    }

    /**
     * Leaves the recognition mode and, outside the gallery, resets the recognition state.
     */
    @Override
    public void exitRecognitionMode() {
        view.hideKeyboard();
        if (!galleryMode) {
            drawingPresenter.setToolsEnabled(true);
            drawingPresenter.setInputEnabled(true);
            drawingPresenter.setEraserEnabled(true);
            view.setInteractive(false);
            // The in-memory record is dropped, so the next onRecognitionReady reloads it from the
            // engine.
            recognizing = false;
            recoText = "";
            recoResult = null;
        }
        cancelTips();
        view.hideSettings();
    }

    /**
     * Runs the recognition again on all strokes.
     */
    @Override
    public void redoRecognition() {
        view.hideProgress();
        // The snapshot of text and stroke count lets onError and onException roll back if this run
        // fails. redoPending makes the result replace the text.
        redoPending = true;
        if (recoResult != null) {
            recoResult.setLastRecoText(recoText);
            recoResult.setLastRecoNum(getStrokeCount());
        }
        MobclickAgent.onEvent(getContext(), "tap_edit_recognition_redo");
        if (hwrEngine != null) {
            // All strokes are sent, not only the new ones.
            hwrEngine.recognize(drawingPresenter.getStrokes(), true);
        }
    }

    /**
     * Leaves the recognition mode; in gallery mode the drawing board is reset too.
     */
    @Override
    public void resetRecognition() {
        // Both branches leave the mode. Only gallery mode also resets the board.
        if (galleryMode) {
            exitRecognitionMode();
            drawingPresenter.resetDrawing();
        } else {
            exitRecognitionMode();
        }
    }

    /**
     * Shows a message and returns {@code true} in gallery mode or while recognizing;
     * otherwise stores the current result and returns {@code false}.
     */
    @Override
    public boolean isBlockedElseSaveResult() {
        if (galleryMode) {
            view.showMessage(R.string.drawboard_recognition_gallery_toast, Toast.LENGTH_SHORT);
            return true;
        } else if (view.isInputEnabled()) {
            view.showMessage(R.string.drawboard_recognition_loading_toast, Toast.LENGTH_SHORT);
            return true;
        }
        // Stores the current text under the current stroke count and starts a fresh record; see
        // saveResultAndStartNew.
        saveResultAndStartNew(getStrokeCount());
        return false;
    }

    /**
     * Returns the supported language list.
     *
     * @return the supported language list
     */
    @Override
    public List<RecoLanguage> getLanguages() {
        return languages;
    }

    /**
     * Checks the storage permission and whether there is recognized text while no recognition is running.
     */
    @Override
    public boolean isConnected() {
        if (AndPermission.hasPermissions(getContext(), LanguageUtils.getStoragePermissions())) {
            view.setBusy(true);
            return canStartRecognition();
        } else {
            // Without the permission, onRecognitionClick requests it and this reports true.
            onRecognitionClick();
            return true;
        }
    }

    /**
     * Initializes the recognition engine and registers the result listener.
     */
    @Override
    public void retryRecognition() {
        if (hwrEngine != null) {
            // Each call re-initializes the engine with the current language and replaces the
            // listener.
            hwrEngine.initialize(getContext(), null, language);
            hwrEngine.registerOnResultListener(new HwrResultListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onEngineCreateError(String error) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(TAG, "onCreateEngineError : " + error);
                            view.showMessage(R.string.drawboard_recognition_no_network, Toast.LENGTH_SHORT);
                            // Leaves the mode before releasing the engine. No result is saved.
                            exitRecognitionMode();
                            hwrEngine.release();
                        }
                    });
                }

                @Override
                public void onException(final Exception exception) {
                    MobclickAgent.onEvent(getContext(), "transaction_too_large", exception.toString());
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.isDebugMode()) {
                                view.showMessage("RemoteException:" + exception.toString(), Toast.LENGTH_LONG);
                            }
                            view.showMessage(R.string.drawboard_recognition_failure_toast, Toast.LENGTH_SHORT);
                            view.showLanguagePicker();
                            // Rolls the record back to the snapshot taken before this run and
                            // saves it. The listener is unregistered before the engine is
                            // released.
                            if (recoResult != null) {
                                recoResult.setRecoNum(recoResult.getLastRecoNum());
                                recoResult.setRecoText(recoResult.getLastRecoText());
                                hwrEngine.saveResult(recoResult);
                                hwrEngine.registerOnResultListener(null);
                                hwrEngine.release();
                                view.enableInput();
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            view.showMessage(R.string.drawboard_recognition_failure_toast, Toast.LENGTH_SHORT);
                            view.showLanguagePicker();
                            // Same rollback as onException.
                            if (recoResult != null) {
                                recoResult.setRecoNum(recoResult.getLastRecoNum());
                                recoResult.setRecoText(recoResult.getLastRecoText());
                                hwrEngine.saveResult(recoResult);
                                hwrEngine.registerOnResultListener(null);
                                hwrEngine.release();
                                view.enableInput();
                            }
                        }
                    });
                }

                @Override
                public void onResult(final String reconText) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsTracker.requireInstance()
                                            .trackEvent("note_recognition_successful");
                            Logger.debug(TAG, "onReconResultGet : " + reconText);
                            // The first result for a note without a saved record creates one with
                            // this text and the current stroke count.
                            if (recoResult == null) {
                                recoResult = new RecoResult();
                                recoResult.setNoteUuid(getNoteUuid());
                                recoResult.setRecoText(reconText);
                                recoResult.setLanguage(language);
                                recoResult.setRecoNum(getStrokeCount());
                                hwrEngine.createResult(recoResult);
                            }
                            // A redo covers all strokes. So it replaces recoText, and the record
                            // is saved with the current stroke count.
                            if (redoPending) {
                                redoPending = false;
                                recoText = reconText;
                                view.onReady();
                                view.showText(recoText);
                                hwrEngine.clear();
                                if (recoResult != null) {
                                    recoResult.setRecoNum(getStrokeCount());
                                    recoResult.setRecoText(recoText);
                                    recoResult.setLanguage(language);
                                    hwrEngine.saveResult(recoResult);
                                }
                                return;
                            }
                            // Otherwise the result covers only the new strokes. It is shown alone
                            // in alternate mode, else after the saved text. recoText itself is
                            // unchanged here.
                            if (alternateMode) {
                                view.showText(reconText);
                            } else {
                                view.showText(recoText + reconText);
                            }
                            // Commits the stroke that addPath held back while this recognition
                            // ran.
                            if (pendingCommit) {
                                pendingCommit = false;
                                hwrEngine.commit();
                            }
                        }
                    });
                }

                @Override
                public void onRecognitionReady() {
                    recoResult = hwrEngine.loadResult(getNoteUuid());
                    final List<DrawingPath> pending = drawingPresenter.getStrokes();
                    if (recoResult == null) {
                        // With no saved record and no strokes there is nothing to recognize, so
                        // the language picker is shown.
                        if (pending == null || pending.size() <= 0) {
                            hwrEngine.clear();
                            view.showLanguagePicker();
                        } else {
                            view.hideProgress();
                            hwrEngine.recognize(pending, true);
                        }
                    } else {
                        int lastRecoNum = recoResult.getRecoNum();
                        recoText = recoResult.getRecoText();
                        // Snapshot that the failure callbacks and exitRecognitionIfActive
                        // restore on rollback.
                        recoResult.setLastRecoNum(lastRecoNum);
                        recoResult.setLastRecoText(recoText);

                        // A record saved in another language switches to that language. The engine
                        // and view follow only if the engine supports it.
                        if (recoResult.getLanguage() != null &&
                                !language.equals(recoResult.getLanguage())) {
                            language = recoResult.getLanguage();
                            if (hwrEngine.isLanguageSupported(language)) {
                                hwrEngine.selectLanguage(language);
                                view.showTitle(language);
                                view.showLanguageLogo(getLogoId(language));
                                updateLanguageStates();
                            }
                        }

                        // When the saved count covers every stroke, the saved text is already
                        // current.
                        if (lastRecoNum >= pending.size()) {
                            view.showText(recoText);
                        } else {
                            // Recognize only the strokes added after the saved result.
                            final List<DrawingPath> paths = new ArrayList<>(pending.size() - lastRecoNum);
                            // Example: 5 recognized of 8 strokes gives subList(5, 8), three paths.
                            // With 0 recognized the whole list is taken, the same paths as
                            // subList(0, size).
                            if (lastRecoNum == 0) {
                                paths.addAll(pending);
                            } else {
                                paths.addAll(pending.subList(lastRecoNum, pending.size()));
                            }
                            // The count is raised before recognition. A failure restores it from
                            // the lastRecoNum set above.
                            recoResult.setRecoNum(pending.size());
                            view.hideProgress();
                            // Saving and recognizing are deferred by 500 ms on the main handler.
                            BaseApplication.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hwrEngine.saveResult(recoResult);
                                    hwrEngine.recognize(paths, true);
                                }
                            }, 500);
                        }
                    }
                }

            });
        }
    }

    @Override
    public void startTipsTimer() {
        // Tips show only while hwr_tips is true, which is the default. disableTips() writes false,
        // so they stop from then on.
        if (SettingsManager.getDefault()
                     .getBoolean("hwr_tips", true)) {
            view.hideBanner();
            // The 6-second timer is tied to the CLEAR lifecycle event. It is kept so cancelTips
            // can dispose it.
            tipsSubscription = Observable.timer(6, TimeUnit.SECONDS)
                                         .compose(this.<Long>bindUntilEvent(LifecycleEvent.CLEAR))
                                         .observeOn(AndroidSchedulers.mainThread())
                                         .subscribe(new Consumer<Long>() {
                                             @Override
                                             public void accept(Long aLong) throws Exception {
                                                 view.clearInk();
                                             }
                                         });
        }
    }

    @Override
    public boolean isRealTimeHwr() {
        // Reports the real-time flag, loaded in setGalleryMode and set by enableRealTimeHwr.
        return realTimeHwr;
    }

    @Override
    public void enableRealTimeHwr() {
        // Persisted so setGalleryMode restores it later.
        realTimeHwr = true;
        SettingsManager.getDefault()
                 .putBoolean2("guid_real_time_HWR", realTimeHwr);
    }

    @Override
    public void exportIfIdle() {
        // Exports only when the view is busy, no recognition is running and no redo result is
        // awaited.
        if (view.isBusy() && !view.isInputEnabled() && !redoPending) {
            view.onExport();
        }
    }

    /**
     * Leaves the recognition mode if it is active, restoring the last saved result
     * when a recognition is still running.
     *
     * @return {@code true} if the recognition mode was left;
     * {@code false} otherwise
     */
    @Override
    public boolean exitRecognitionIfActive() {
        // Gallery mode always leaves and resets the board. Edit mode leaves only while
        // recognizing.
        if (galleryMode) {
            // A recognition still running is abandoned. The record goes back to its snapshot and
            // the listener is dropped.
            if (view.isInputEnabled()) {
                if (hwrEngine != null) {
                    hwrEngine.release();
                    if (recoResult != null) {
                        recoResult.setRecoNum(recoResult.getLastRecoNum());
                        recoResult.setRecoText(recoResult.getLastRecoText());
                        hwrEngine.saveResult(recoResult);
                        hwrEngine.registerOnResultListener(null);
                    }
                }
            }
            exitRecognitionMode();
            drawingPresenter.resetDrawing();
            return true;
        } else if (recognizing) {
            if (view.isInputEnabled()) {
                if (hwrEngine != null) {
                    hwrEngine.release();
                    if (recoResult != null) {
                        recoResult.setRecoNum(recoResult.getLastRecoNum());
                        recoResult.setRecoText(recoResult.getLastRecoText());
                        hwrEngine.saveResult(recoResult);
                        hwrEngine.registerOnResultListener(null);
                    }
                }
            }
            exitRecognitionMode();
            return true;
        }

        return false;
    }

    /**
     * Releases the recognition engine.
     */
    @Override
    public void releaseEngine() {
        if (hwrEngine != null) {
            hwrEngine.release();
        }
    }

    /**
     * Starts recognition after the tap, once the strokes have loaded and the storage permission is
     * granted.
     */
    @Override
    public void onRecognitionClick() {
        MobclickAgent.onEvent(getContext(), "tap_edit_recognition");
        // Until the strokes have loaded the tap is only logged.
        if (!drawingPresenter.areStrokesLoaded()) {
            return;
        }
        checkPermissionAndStart();
    }

    /**
     * Loads the current language and the language list from the engine.
     */
    @Override
    public void reload() {
        if (hwrEngine != null) {
            // Without an engine, the title shows the language already held.
            language = hwrEngine.getCurrentLanguage();
            List<RecoLanguage> list = hwrEngine.getLanguages(language);
            languages.clear();
            languages.addAll(list);
        }
        view.showTitle(language);
        view.showLanguageLogo(getLogoId(language));
    }

    /**
     * Shows the recognition guide once, if a device is bound.
     */
    @Override
    public void showGuideIfNotShown() {
        // Skipped while the guide flag is set. setGalleryMode(false) loads that flag from guid_HWR,
        // which is written below.
        if (guideShown) {
            return;
        }
        if (!SettingsManager.getDefault()
                      .getBoolean("has_bind_device", false)) {
            return;
        }
        // Stored so the next setGalleryMode(false) sets guideShown and the guide is not shown
        // again.
        SettingsManager.getDefault()
                 .putBoolean2("guid_HWR", true);
        view.showGuide();
    }

    /**
     * Toggles the no-remind option for language switching and stores it when it gets set.
     */
    @Override
    public void toggleNoRemind() {
        // Only a true value is written to the preference.
        noRemind ^= true;
        if (noRemind) {
            SettingsManager.getDefault()
                     .putBoolean2(RECO_NO_REMIND, noRemind);
        }
    }

    private String getNoteUuid() {
        return drawingPresenter.getNoteUuid();
    }

    /**
     * Checks whether the engine supports the given language.
     *
     * @param language The language code
     * @return {@code true} if the language is supported;
     * {@code false} otherwise
     */
    private boolean isLanguageAvailable(String language) {
        return hwrEngine != null && hwrEngine.isLanguageSupported(language);
    }

    /**
     * Returns whether the recognition guide has already been shown.
     *
     * @return the guide flag
     */
    @Override
    public boolean isGuideShown() {
        return guideShown;
    }

    /**
     * Sets whether the presenter works in gallery mode and loads the guide flags.
     *
     * @param value {@code true} for gallery mode; {@code false} otherwise
     */
    @Override
    public void setGalleryMode(boolean value) {
        galleryMode = value;
        // In gallery mode, guideShown keeps its current value.
        if (!value) {
            guideShown = SettingsManager.getDefault()
                                    .getBoolean("guid_HWR", false);
        }
        realTimeHwr = SettingsManager.getDefault()
                               .getBoolean("guid_real_time_HWR", false);
    }

    @Override
    public void setInputText(String value) {
        // Edits are ignored while there is no record. The stroke count is not updated.
        if (recoResult != null) {
            recoText = value;
            recoResult.setRecoText(recoText);
        }
    }

    /**
     * Checks whether the presenter works in gallery mode.
     *
     * @return {@code true} if it is gallery mode; {@code false} otherwise
     */
    @Override
    public boolean isGalleryMode() {
        return galleryMode;
    }

    /**
     * Gets the language logo by a given language code.
     *
     * @param value The language code
     * @return A drawable logo id
     */
    @DrawableRes
    @Override
    public int getLogoId(String value) {
        for (RecoLanguage recoLanguage : languages) {
            if (recoLanguage.getName()
                            .equalsIgnoreCase(value)) {
                return recoLanguage.getLogoId();
            }
        }
        // 0 when no language matches, including a null value.
        return 0;
    }

    /**
     * Records the recognition operation condition.
     *
     * @param value 0 : copy all
     *              1 : copy to WeChat
     *              2 : pdf export
     *              3 : txt export
     *              4 : copy to Messenger
     *              5 : copy to Evernote
     */
    @Override
    public void trackResultAction(int value) {
        // Values outside 0 to 5 are ignored. Gallery mode and edit mode log under different event
        // names.
        switch (value) {
            default:
                break;
            case 0:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_copyall");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_copyall");
                }
                break;
            case 1:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_copy_wechat");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_copy_wechat");
                }
                break;
            case 2:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_pdf");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_pdf");
                }
                break;
            case 3:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_txt");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_txt");
                }
                break;
            case 4:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_copy_messenger");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_copy_messenger");
                }
                break;
            case 5:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_copy_wechat");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_copy_evernote");
                }
        }
    }

    @Override
    public void saveResultAndStartNew(int recoNum) {
        // Only while recognizing with a record: the view text is saved under count recoNum. Then a
        // new record for the same note takes its place and the text is emptied.
        if (recognizing && recoResult != null) {
            recoResult.setRecoText(view.getText());
            recoResult.setRecoNum(recoNum);
            if (hwrEngine != null) {
                hwrEngine.saveResult(recoResult);
                // Without an engine, the old record stays and only the text is cleared.
                recoResult = new RecoResult();
                recoResult.setNoteUuid(getNoteUuid());
                hwrEngine.clear();
                hwrEngine.createResult(recoResult);
            }
            view.showText("");
            recoText = "";
        }
    }

    @Override
    public void disableTips() {
        SettingsManager.getDefault()
                 .putBoolean2("hwr_tips", false);
        cancelTips();
    }

    @Override
    public void saveEditedText(String value) {
        // Ignored while a recognition is running. Otherwise the edited text is saved under the
        // current stroke count.
        if (view.isInputEnabled()) {
            return;
        }
        if (recoResult != null) {
            recoText = value;
            recoResult.setRecoText(value);
            recoResult.setRecoNum(getStrokeCount());
            if (hwrEngine != null) {
                hwrEngine.saveResult(recoResult);
                hwrEngine.clear();
            }
            // Leaving alternate mode brings the banner back.
            if (alternateMode) {
                alternateMode = false;
                view.showBanner();
            }
        }
    }

    @Override
    public void setCallback(DrawingPresenter2 value) {
        drawingPresenter = value;
    }

    @Override
    public void setEditedText(String value) {
        // Unlike saveEditedText, this neither updates the stroke count nor saves the record.
        if (recoResult != null) {
            recoText = value;
            recoResult.setRecoText(value);
            if (alternateMode) {
                view.showError();
            }
            if (hwrEngine != null) {
                hwrEngine.clear();
            }
        }
    }

    /**
     * Sets the recognition engine.
     *
     * @param service the recognition engine
     */
    @Override
    public void setEngine(HwrService2 service) {
        hwrEngine = service;
    }

    /**
     * Saves the given text as the result and releases the engine.
     */
    @Override
    public void saveResultAndRelease(String text) {
        if (hwrEngine != null) {
            // Saves the text with the current stroke count before the release. Without a record,
            // only the release happens.
            if (recoResult != null) {
                recoResult.setRecoText(text);
                recoResult.setRecoNum(getStrokeCount());
                hwrEngine.saveResult(recoResult);
            }
            hwrEngine.release();
        }
    }

    @Override
    public void setLanguage(String language) {
        if (hwrEngine != null) {
            // The title and language list update even without an engine.
            hwrEngine.selectLanguage(language);
            hwrEngine.initialize(getContext(), language);
        }
        view.showTitle(language);
        view.showLanguageLogo(getLogoId(language));
        view.setAutoDetect(false);
        this.language = language;
        updateLanguageStates();
        // After 300 ms all strokes are recognized again as a redo. The snapshot lets a failure
        // roll back.
        runDelayed(new Runnable() {
            @Override
            public void run() {
                List<DrawingPath> drawingPaths = drawingPresenter.getStrokes();
                redoPending = true;
                view.hideProgress();
                if (recoResult != null) {
                    recoResult.setLastRecoText(recoText);
                    recoResult.setLastRecoNum(ListUtils.sizeOf(drawingPaths));
                }
                if (hwrEngine != null) {
                    hwrEngine.recognize(drawingPaths, true);
                }
            }
        }, 300L);
    }

    /**
     * In gallery mode, starts recognition if the language of the locale is available.
     *
     * @return {@code true} in gallery mode; {@code false} otherwise
     */
    @Override
    public boolean recognizeInGallery() {
        if (galleryMode) {
            // Uses the device locale's language. It returns true in gallery mode even when the
            // engine is missing.
            if (isLanguageAvailable(LocaleUtils.getLocaleCode())) {
                enterRecognitionMode();
            } else {
                showEngineMissing();
            }
            return true;
        }
        return false;
    }

    @Override
    public void addPath(DrawingPath path) {
        // Strokes reach the engine only while the view is busy.
        if (view.isBusy()) {
            if (hwrEngine == null) {
                return;
            }

            // Switching between panel and banner clears the engine, so strokes from the two modes
            // are not combined.
            if (!alternateMode && view.isPanelVisible()) {
                hwrEngine.clear();
                view.showError();
                alternateMode = true;
            } else if (alternateMode && !view.isPanelVisible()) {
                hwrEngine.clear();
                view.showBanner();
                alternateMode = false;
            }
            hwrEngine.addPath(path);
            // While a recognition runs, the commit waits for onResult. Otherwise it happens at
            // once.
            if (view.isInputEnabled()) {
                pendingCommit = true;
            } else {
                hwrEngine.commit();
            }
        }
    }

    @Override
    public void onLanguageChanged(@Nullable Object data) {
        // Null data and the current language are ignored.
        if (data == null) {
            return;
        }
        String language = data.toString();
        if (language.equals(this.language)) {
            return;
        }
        // The no-remind preference is read again on every change.
        noRemind = SettingsManager.getDefault()
                            .getBoolean(RECO_NO_REMIND, false);
        if (noRemind) {
            setLanguage(language);
        } else {
            view.showLanguageConfirm(language);
        }
    }

    @Override
    public void mergeNotes(Note oldNote, Note newNote) {
        // Only a note that already had a uuid has recognition data to move to the new uuid.
        if (!TextUtils.isEmpty(oldNote.getUuid()) && hwrEngine != null) {
            hwrEngine.mergeNoteUuids(oldNote.getUuid(), newNote.getUuid());
        }
    }

}
