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
     * getResultIntent, checkDirty, loadPaths and captureBitmap are the only ones that return a
     * value to the caller.
     */
    interface DrawingView2 extends BaseView {

        Intent getResultIntent();

        boolean checkDirty();

        void onActivityResult2(int requestCode, Intent data);

        void onFinish();

        void onBackPressed2();

        void onResume2();

        void onStop2();

        void onDestroy2();

        void onSave();

        void onExport();

        void onClear();

        void onUndoRequested();

        void onTextInput(String text);

        void onSizeChanged(int size);

        void onPrint();

        void onRefresh();

        void onShow2();

        void onHide();

        List<DrawingPath> loadPaths();

        void onNewNote();

        void onThumbnailReady(Bitmap thumbnail);

        void onTitleChanged(String title);

        Bitmap captureBitmap();

        void onPageChangeRequested();

        void onDeletePage();

        void onNewPage();

        void onLockToggled(boolean locked);

        void onTouchEvent(int device, int x, int y, long timestamp);

        void onPreviewBitmap(Bitmap bitmap);

        void onPenChanged(Pen pen, int mode, int style);

        void onRotate();

        void onPathSelected(PathUri path);

        void onNoteLoaded();
        void onOpacityChanged(int opacity);
        void onEraserToggled(boolean enabled);
        void onColorSelected(int color);
        void onAutoSaveToggled(boolean enabled);
        void onGridToggled(boolean shown);
        void onFullscreenToggled(boolean fullscreen);
        void onPenSelected(Pen pen);
        void onShareRequested();
        void onPensLoaded(int category, List<Pen> pens);
        void onCanvasReady();
        void onBitmapCaptured(Bitmap bitmap);
        void onVisibilityChanged(boolean visible);
        boolean isViewActive();
        void showSavingMessage(String message);
    }

    /**
     * Bound through BasePresenter to DrawingView2, so it attaches only to a DrawingView2 or a
     * subtype of it.
     */
    interface Presenter extends BasePresenter<DrawingView2> {

        void handleIntent(Intent intent);

        String getTitle();
        boolean hasChanges();

        void syncToServer();
        void saveNote();
        void exportNote();
        void refresh();
        void clearPaths();

        void setBrushStyle(ResultRecord r);
        void setStrokeWidth(float width);
        void setPenWidth(float width, int penType);
        void selectPen(int indexInCategory);
        boolean isLocked();
        List<DrawingPath> getPaths();
        Note getNote();
        void setZoom(int zoom);
        void onPageChanged(int pageIndex);
        boolean hasPage(int pageIndex);

        void setPageIndex(int pageIndex);
        void scrollTo(int mode, int source);
        void setPageState(boolean isReady, int l);
        void onSaved();
        void setEraserSize(int size);
        void setBackground(int opacity);

        String getSource();
        boolean isSaved();
        PathUri getPathUri();
        String getFilePath();
        List<Pen> getPens();
        void setResultRecordListener(DrawingContract2.Presenter listener);
        int getPageCount();
        int getCurrentPageIndex();
        void dismissDialog();
        void undo();
        void redo();
        boolean isEditable();
        boolean isReadOnly();
        boolean isErasing();
        void enableEditing();
        void updateToolbar();
        void clearSelection();

        void onPointerEvent(int x, int y, int pressure, long time);
        void setTimestamp(long timestamp);
        void setSelection(int position, int x);
        void observeSync(Scheduler scheduler);
        void observeSyncThen(Scheduler scheduler, Runnable onComplete);
        void hideToolbar();
        void hideLoading();
        void showLoading();
        void resetCanvas();
    }
}
