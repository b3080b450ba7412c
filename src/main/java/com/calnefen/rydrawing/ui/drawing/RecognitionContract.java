/*
 * Defines the MVP contract for the handwriting recognition panel: RecognitionView, implemented by
 * the UI, and RecognitionPresenter, which BasePresenter ties to a RecognitionView. A presenter
 * receives its recognition engine through setEngine and strokes one DrawingPath at a time through
 * addPath. It also receives a DrawingPresenter2 through setCallback, which links it to the drawing
 * side. Languages are handled as strings on both sides, and the presenter can map a language
 * string to an int through getLogoId.
 */
package com.calnefen.rydrawing.ui.drawing;

import androidx.annotation.Nullable;
import androidx.annotation.DrawableRes;

import com.calnefen.hwr.HwrService2;
import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.mvp.base.BaseView;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoLanguage;

import java.util.List;

/**
 * RecognitionContract接口 — 手写识别模块的MVP契约定义。
 *
 * @see RecognitionView
 * @see RecognitionPresenter
 */
public interface RecognitionContract {

    interface RecognitionView extends BaseView {

        void showLanguagePicker();

        void onDismissed();

        void onCancel();

        String getSelectedLanguage();

        void setBusy(boolean busy);

        void showError();

        boolean isPanelVisible();

        void hidePanel();

        void showTitle(String title);

        void clearInk();

        void showText(String text);

        void showKeyboard();

        void showBanner();

        void scrollToEnd();

        void onReady();

        void onRestoreState();

        void onExport();

        /**
         * Takes an int resource id, while the overload below takes a literal string, and both
         * carry a duration.
         */
        void showMessage(int resId, int duration);

        void showMessage(String message, int duration);

        String getText();

        void refreshLanguageList();

        void showAll();

        void showGuide();

        void showLanguageConfirm(String language);

        void showLanguageLogo(int index);

        void setInteractive(boolean interactive);

        void setAutoDetect(boolean autoDetect);

        void showSettings();

        void hideBanner();

        void hideSettings();

        void focusInput();

        void showCandidates();

        void disableInput();

        void showResults();

        boolean isInputEnabled();

        boolean isBusy();

        void hideKeyboard();

        void showProgress();

        void hideProgress();

        void refresh();

        void enableInput();

        void setTemplate(@DrawableRes int templateRes);
    }

    interface RecognitionPresenter extends BasePresenter<RecognitionView> {
        void enableRealTimeHwr();
        void resetRecognition();
        void exportIfIdle();
        void startTipsTimer();
        void exitRecognitionMode();

        void redoRecognition();

        void setLanguage(String language);

        /**
         * Returns a boolean that the caller can branch on.
         */
        boolean isBlockedElseSaveResult();

        List<RecoLanguage> getLanguages();

        boolean isGuideShown();

        /**
         * Returns a boolean that the caller can branch on.
         */
        boolean exitRecognitionIfActive();

        boolean isRealTimeHwr();

        void saveEditedText(String text);
        void setEditedText(String text);
        boolean isConnected();
        void retryRecognition();
        void disableTips();
        void reload();

        void releaseEngine();
        void saveResultAndRelease(String text);
        /**
         * Strokes arrive one DrawingPath per call.
         */
        void addPath(DrawingPath path);
        int getLogoId(String language);
        /**
         * Takes an int count named recoNum.
         */
        void saveResultAndStartNew(int recoNum);
        void trackResultAction(int action);
        boolean recognizeInGallery();

        void toggleNoRemind();
        boolean isGalleryMode();
        void setCallback(DrawingPresenter2 callback);
        void setEngine(HwrService2 engine);
        void onLanguageChanged(@Nullable Object data);
        void setInputText(String text);
        /**
         * The argument order is old note first, then new note.
         */
        void mergeNotes(Note oldNote, Note newNote);
        void showGuideIfNotShown();
        /**
         * Setter for the flag read by isGalleryMode.
         */
        void setGalleryMode(boolean value);
        void onRecognitionClick();
    }
}
