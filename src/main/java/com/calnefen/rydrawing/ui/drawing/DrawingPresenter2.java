package com.calnefen.rydrawing.ui.drawing;

import android.app.Application;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.ui.drawing.DrawingContract2.Presenter;
import com.calnefen.rydrawing.ui.drawing.DrawingContract2.View2;

import java.util.List;

/**
 * Routes recognition calls between the drawing board, the HWR presenter and the playback callback.
 * Each must be set through its setter before the calls that use it, since none is null-checked.
 */
public class DrawingPresenter2 extends BaseViewModel<Presenter, View2> implements Presenter
{

    private DrawingPresenter drawingBoard;

    private HwrPresenter hwrPresenter;

    private DrawingPlaybackPresenterImpl callback;

    public DrawingPresenter2(@NonNull Application application)
    {
        super(application);
    }

    /**
    * 设置手写识别器
    * @param hwrPresenter 手写识别器
    */
    @Override
    public void setHwrPresenter(HwrPresenter hwrPresenter)
    {
        this.hwrPresenter = hwrPresenter;
    }

    /**
    * 设置工具是否可点击
    * @param enabled 是否可点击标志
    */
    @Override
    public void setToolsEnabled(boolean enabled)
    {
        view.setToolsEnabled(enabled);
    }

    /**
    * 获取笔记id
    * @return noteId
    */
    @Override
    public String getNoteUuid()
    {
        return drawingBoard.getNoteUuid();
    }

    @Override
    public void playIfPending()
    {
        // Starts a playback that was waiting for the strokes.
        callback.playIfPending();
    }

    /**
    * 画布重新绘制
    */
    public void resetDrawing() {
        view.resetBoard();
    }

    /**
    * 是否是画廊模式的标志
    * @return true 画廊模式或者false笔记编辑模式
    */
    @Override
    public boolean isGalleryMode()
    {
        // Gallery mode comes from the HWR presenter's isGalleryMode.
        return hwrPresenter.isGalleryMode();
    }

    /**
    * 通过画布调用 DrawingPresenter 获取线段信息
    * @return paths集合
    */
    @Override
    public List<DrawingPath> getStrokes()
    {
        return drawingBoard.getPaths();
    }


    @Override
    public boolean areStrokesLoaded()
    {
        // The board becomes editable once its strokes have loaded.
        return drawingBoard.isEditable();
    }

    /**
     * Sets the <code>DrawingBoard</code> to receive the
     * hand written information.
     *
     * @param drawingBoard {@link DrawingPresenter}
     */
    @Override
    public void setDrawingBoard(DrawingPresenter drawingBoard)
    {
        this.drawingBoard = drawingBoard;
    }

    /**
    * 设置橡皮擦是否可用
    * @param enabled 橡皮擦是否可用
    */
    @Override
    public void setEraserEnabled(boolean enabled)
    {
        view.setEraserEnabled(enabled);
    }

    @Override
    public void setDrawingCallback(DrawingPlaybackPresenterImpl presenter)
    {
        callback = presenter;
    }

    @Override
    public void setInputEnabled(boolean enabled)
    {
        view.setInputEnabled(enabled);
    }

    /**
    * Tells the view that the board's strokes have loaded.
    */
    @Override
    public void notifyStrokesLoaded() {
        view.onStrokesLoaded();
    }

    /**
    * 手写识别相关id和笔记信息合并更新。
    * @param oldNote 旧笔记
    * @param newNote 新笔记
    */
    @Override
    public void onNoteIdChanged(Note oldNote, Note newNote)
    {
        // Forwards to mergeNotes, which skips an old note without a uuid.
        hwrPresenter.mergeNotes(oldNote, newNote);
    }
}
