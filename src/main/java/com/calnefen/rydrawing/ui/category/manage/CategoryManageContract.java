/*
 * Defines the screen's view and presenter pair: the presenter loads, finds, syncs and deletes
 * categories, and the view receives the list, loading state and single-item removals.
 */
package com.calnefen.rydrawing.ui.category.manage;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.mvp.base.BaseView;
import com.calnefen.rydrawing.model.Category;

import java.util.List;

public interface CategoryManageContract {

    interface View2 extends BaseView {
        void showCategories(List<Category> results);

        void hideLoading();

        void showLoading();

        void removeItemAt(int position);
    }

    interface Presenter extends BasePresenter<View2> {
        void loadCategories();
        Category findCategory(String categoryUuid);
        void resetCategories();
        void syncCategories(Runnable callback);
        void addChangedCategory(Category category);
        void deleteCategory(Category category, int position);
    }
}
