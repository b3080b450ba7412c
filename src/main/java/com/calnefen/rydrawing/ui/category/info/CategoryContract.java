/*
 * Defines the category editing screen's two halves: a view that reports save and delete outcomes,
 * toggles a loading indicator and exposes its activity, and a presenter that saves or deletes the
 * edited category and reports its state.
 */
package com.calnefen.rydrawing.ui.category.info;

import androidx.appcompat.app.AppCompatActivity;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.mvp.base.BaseView;
import com.calnefen.rydrawing.model.Category;

/**
 * The contract between the category info view and its presenter.
 */
public interface CategoryContract {

    interface CategoryView extends BaseView {

        void onSaveSuccess();

        void onDeleteSuccess();

        void onSaveFailed();

        void showLoading();

        void hideLoading();

        /**
         * The presenter reads the launching intent's category and source id through this activity.
         */
        AppCompatActivity getActivity();
    }

    interface CategoryPresenter extends BasePresenter<CategoryView> {

        void saveCategory();

        void deleteCategory();

        Category getCategory();

        int getCategoryType();

        int getSourceId();

        boolean isNew();

        boolean isNameChanged();

        boolean isDefaultChanged();
    }

}
