/*
 * Defines the MVP contract for the drawing editor as two nested interfaces: DrawingView2, which
 * the screen implements, and Presenter, which BasePresenter ties to a DrawingView2. Most view
 * members are void callbacks that a presenter can call. The presenter is fed input events, pen,
 * color and background choices, and save requests. Several operations appear in matching shape on
 * both sides, such as the pointer input signature and the List<DrawingPath> stroke lists. Saving
 * is scheduled on an RxJava Scheduler supplied by the caller, and setRouter links the presenter to
 * a presenter from the separate DrawingContract2 contract.
 */
package com.calnefen.rydrawing.ui.drawing;

import android.content.Intent;
import android.graphics.Bitmap;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.mvp.base.BaseView;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.model.Pen;

import io.reactivex.Scheduler;

import java.util.List;

/**
 * DrawingContract接口 — 绘图编辑模块的MVP契约定义。
 * <ul>
 *   <li>{@code DrawingView2} - View层接口</li>
 *   <li>{@code DrawingPresenter} - Presenter层接口</li>
 * </ul>
 */
public interface DrawingContract {

    /**
     * Implemented by the drawing screen's view layer. Most members are one-way callbacks;
     * getLaunchIntent, isColorPickerShowing, getPagePaths and captureBitmap are the only ones that
     * return a value to the caller.
     */
    interface DrawingView2 extends BaseView {

        Intent getLaunchIntent();

        boolean isColorPickerShowing();

        void finishWithResult(int resultCode, Intent data);

        void resetCanvas();

        void onBackPressed2();

        void invalidateCanvas();

        void undoStroke();

        void closeAfterSave();

        void dismissColorPicker();

        void onExport();

        void redoStroke();

        void onUndoRequested();

        void setNoteUuid(String uuid);

        void showPenPicker(int penType);

        void clearUndoHistory();

        void clearPagePaths();

        void cancelPenTabAnimation();

        void hidePenTab();

        /**
         * Returns the same List<DrawingPath> type as Presenter.getPaths.
         */
        List<DrawingPath> getPagePaths();

        void showDefaultPenTip();

        void onThumbnailReady(Bitmap thumbnail);

        void onTitleChanged(String title);

        Bitmap captureBitmap();

        void showNothingWritten();

        void onDeletePage();

        void onNewPage();

        void onLockToggled(boolean locked);

        /**
         * Takes the same x, y, pressure and time parameters, in the same order, as
         * Presenter.onPointerEvent.
         */
        void onBoardInput(int x, int y, int pressure, long time);

        void onPreviewBitmap(Bitmap bitmap);

        /**
         * The pen comes with a maximum and minimum width, so the settings UI receives the bounds
         * from its caller.
         */
        void showPenSettings(Pen pen, int maxWidth, int minWidth);

        void onEraserInput();

        void onPathSelected(PathUri path);

        void showReplay();
        void showPenTab(int penType);
        void onEraserToggled(boolean enabled);
        void setUpPenList(int penType);
        void onAutoSaveToggled(boolean enabled);
        void onGridToggled(boolean shown);
        void setPenTabEnabled(boolean enabled);
        void onPenSelected(Pen pen);
        void hideReplay();
        /**
         * Delivers the current pen type together with a list of the same Pen type returned by
         * Presenter.getPens.
         */
        void onPensLoaded(int currentType, List<Pen> pens);
        void onCanvasReady();
        void setBackgroundBitmap(Bitmap bitmap);
        void setEditingEnabled(boolean enabled);
        /**
         * Returns a boolean to the caller, as getLaunchIntent, isColorPickerShowing, getPagePaths
         * and captureBitmap also return values.
         */
        boolean isViewActive();
        void showSavingMessage(String message);
    }

    /**
     * The generic argument binds every implementation to a DrawingView2.
     */
    interface Presenter extends BasePresenter<DrawingView2> {

        void handleIntent(Intent intent);

        String getTitle();
        /**
         * Named as the query for the state bracketed by beginBackgroundChange and
         * endBackgroundChange.
         */
        boolean isChangingBackground();

        void saveUserColors();
        void setUpPenTab();
        void undo();
        void clearSavingFlag();
        void finishEditing();

        void setBrushStyle(ResultRecord resultRecord);
        void setStrokeWidth(float width);
        /**
         * The width is given together with an int alpha, whereas setStrokeWidth takes the width
         * alone.
         */
        void setPenWidth(float penWidth, int alpha);
        void selectBackground(int bgType);
        /**
         * Returns a boolean, so the caller learns whether a note was loaded.
         */
        boolean loadNote();
        List<DrawingPath> getPaths();
        Note getNote();
        void onPenTapped(int pen);
        void onPenPicked(int penType);
        boolean isEraser(int penType);

        void selectPenType(int penType);
        void setPenColor(int rgb, int category);
        void onDrawingStateChanged(boolean isDrawing, int drawingType);
        void clearAll();
        void onPenPickerClosed(int initialType);
        void setToolMode(int mode);

        String getBgFileName();
        boolean isStoredNote();
        PathUri getPathUri();
        String getNoteUuid();
        List<Pen> getPens();
        /**
         * The router is typed as a presenter from DrawingContract2, not from this contract.
         */
        void setRouter(DrawingContract2.Presenter router);
        int getBackgroundType();
        int getToolMode();
        /**
         * One of three default-pen-change calls, along with beginDefaultPenChange and
         * declineDefaultPenChange.
         */
        void endDefaultPenChange();
        void beginBackgroundChange();
        void redo();
        boolean isEditable();
        boolean isDrawing();
        boolean isAnnotationMode();
        void markImportant();
        void saveAndClose();
        void endBackgroundChange();

        void onPointerEvent(int x, int y, int pressure, long time);
        /**
         * The color is a long here, while setPenColor and selectColor take an int rgb plus a
         * category.
         */
        void setAnnotationColor(long color);
        void selectColor(int rgb, int category);
        void savePage(Scheduler scheduler);
        /**
         * Same Scheduler parameter as savePage, plus a Runnable named onComplete.
         */
        void savePageThen(Scheduler scheduler, Runnable onComplete);
        void saveAndStartNewNote();
        void saveBeforeClose();
        void beginDefaultPenChange();
        void declineDefaultPenChange();
    }
}
