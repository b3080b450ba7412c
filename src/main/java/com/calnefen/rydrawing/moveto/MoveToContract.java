/*
 * Defines the move-notes MVP pair: MoveToView shows the notebook list and learns of a finished
 * move, and Presenter loads notebooks and moves notes into one.
 */
package com.calnefen.rydrawing.moveto;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.mvp.base.BaseView;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;

import java.util.List;

public class MoveToContract {
    /**
     * 移动笔记MVP中的View
     */
    public interface MoveToView extends BaseView {
        /**
         * 展示笔记本列表
         * @param categories 要展示的笔记本列表
         */
        void showCategories(List<Category> categories);

        /**
         * 移动完成
         * @param category 笔记要被移动到的笔记本
         */
        void onMoveSuccess(Category category);
    }

    /**
     * Package-private while MoveToView is public, so only code in this package can refer to the
     * presenter type.
     */
    interface Presenter extends BasePresenter<MoveToView> {
        /**
         * 获取全部笔记本
         */
        void loadCategories();

        /**
         * 将笔记移动到指定的笔记本
         */
        void moveNotes(List<Note> notes, Category category);

        void dispose();

        /**
         * 获取目标笔记本后移动笔记
         */
        void selectCategoryAndMove(List<Note> notes);
    }
}
