/*
 * Declares the contract between the drawing screen's view and its presenter. The shown presenter
 * passes tool, eraser and input switches on to the view. It answers stroke and note queries from
 * the board given to setDrawingBoard, and gallery and note-merge calls from the HwrPresenter, so
 * those setters must run first.
 */
package com.calnefen.rydrawing.ui.drawing;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Note;

import java.util.List;

public interface DrawingContract2 {

    interface View2 extends
            DrawingPanelContract.View2,
            RecognitionContract.RecognitionView,
            DrawingContract.DrawingView2 {

        void setToolsEnabled(boolean enabled);

        void setEraserEnabled(boolean enabled);

        void setInputEnabled(boolean enabled);

        void resetBoard();

        void onStrokesLoaded();
    }

    interface Presenter extends BasePresenter<View2> {

        void setDrawingBoard(DrawingPresenter board);

        void playIfPending();

        String getNoteUuid();

        void setToolsEnabled(boolean enabled);

        void setHwrPresenter(HwrPresenter presenter);

        void notifyStrokesLoaded();

        void setInputEnabled(boolean enabled);

        void setEraserEnabled(boolean enabled);

        void setDrawingCallback(DrawingPlaybackPresenterImpl presenter);

        /**
         * HwrPresenter ignores recognition taps until this returns true.
         */
        boolean areStrokesLoaded();

        boolean isGalleryMode();

        List<DrawingPath> getStrokes();

        void onNoteIdChanged(Note oldNote, Note newNote);

    }
}
