package com.calnefen.hwr;

import android.content.Context;
import android.content.DialogInterface;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.model.RecoResult;

import java.util.List;

/**
 * A service to do handwriting recognition
 */
public interface HwrService2 extends common.framework.base.Destroyable, HwrRecognizer, HwrSession {
    String SERVICE_PATH = "/hwr/service";
    String LANGUAGE_PATH = "/hwr/language";

    void initialize(Context context, String language);

    /**
     * Takes both the id and the display name, so callers do not need a separate getLanguageName
     * lookup.
     */
    void setRecognitionLanguage(String id, String name);

    void showBindDeviceDialog(final Context context, final DialogInterface.OnClickListener listener);

    void dismissPanel();

    String getCurrentLanguage();

    List<RecoLanguage> getAllLanguages();

    List<RecoLanguage> getLanguages(String group);

    String getLanguageName(String languageId);

    List<RecoResult> getResults(String keyword);

    /**
     * The parameter is a short language code, unlike the language ids used elsewhere in this
     * interface.
     */
    boolean isLanguageSupported(String shortLanguage);

    void reset();

    void recognize(List<DrawingPath> paths, boolean isFinal);

    /**
     * Recognizes the paths added since the last result.
     */
    void commit();

    /**
     * Makes the language with this display name the current one and switches the engine to it.
     */
    void selectLanguage(String language);

    RecoResult loadResult(String noteUuid);

    /**
     * Stores the first result of a note.
     */
    void createResult(RecoResult result);

    /**
     * Stores a changed result of a note.
     */
    void saveResult(RecoResult result);

    /**
     * Gives the note newUuid the result of the note oldUuid, with its text cleared.
     */
    void mergeNoteUuids(String oldUuid, String newUuid);
}
