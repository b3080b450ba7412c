/*
 * Loads the category to edit from the launching intent, or creates a new one, then runs saves and
 * deletes on an IO thread and delivers results to the view on the main thread. A new category is
 * inserted as it is. An existing one is merged into its stored copy, looked up by uuid, and the
 * merge also records whether the name changed or the default flag was newly set. Both operations
 * are bound to the CLEAR lifecycle event through bindUntilEvent. sourceId starts from the intent,
 * is rewritten by saveCategory, and goes back to the caller in the view's result intent.
 */
package com.calnefen.rydrawing.ui.category.info;

import android.app.Application;

import androidx.annotation.NonNull;

import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.cache.AnalyticsTracker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class CategoryInfoPresenter extends BaseViewModel<CategoryContract.CategoryPresenter, CategoryContract.CategoryView>
        implements CategoryContract.CategoryPresenter {

    /**
     * Intent keys: the Parcelable category to edit (absent means create), the source id, and the
     * deleted flag on delete results.
     */
    public static final String EXTRA_CATEGORY = "k_c";
    public static final String EXTRA_SOURCE_ID = "k_s_i";
    public static final String EXTRA_CATEGORY_DELETED = "key_cate_deleted";

    private static final String TAG = "b";

    private boolean isNewCategory;
    private Category category;
    private int categoryType;
    private boolean nameChanged; //record notebook name change
    private boolean defaultChanged; // record notebook default change

    /**
     * Read from the intent with a default of 0; saveCategory overwrites it.
     */
    private int sourceId;

    public CategoryInfoPresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * Returns early once a category is held, so repeated calls keep edits already made. A missing
     * category extra marks the screen as creating.
     */
    @Override
    protected void initData() {
        if (null != category) return;

        category = view.getActivity().getIntent().getParcelableExtra(EXTRA_CATEGORY);
        isNewCategory = null == category;
        sourceId = view.getActivity().getIntent().getIntExtra(EXTRA_SOURCE_ID, 0);

        // The count is read for existing categories too, but only the new-category branch uses it.
        final long count = CategoryDBHelper.getCategoryCount();
        if (isNewCategory) {
            // type 1 when the database holds no category yet, else type 2
            category = new Category(null);
            categoryType = (0 == count) ? Category.TYPE_DEFAULT : Category.TYPE_FAVORITE;
        } else {
            categoryType = category.getCategoryType();
        }
    }

    /**
     * Shows the loading dialog, then marks the row deleted by its id on an IO thread. Default-type
     * categories complete without emitting, so only the loading dialog closes. After a success,
     * completion calls hideLoading a second time, which does nothing because the dialog was
     * already cleared.
     */
    @Override
    public void deleteCategory() {
        if (category == null) {
            return;
        }
        view.showLoading();
        Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                if (Category.TYPE_DEFAULT == categoryType) {
                    // categories of type 1 are not deleted
                    emitter.onComplete();
                } else {
                    CategoryDBHelper.markDeletedByKey(category.getId());
                    AnalyticsTracker.requireInstance().trackEditNotebookDelete();
                    // Emitting a value is what leads to onDeleteSuccess; the value itself is
                    // ignored.
                    emitter.onNext(0L);
                    emitter.onComplete();
                }
            }
        })
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long result) throws Exception {
                        view.hideLoading();
                        view.onDeleteSuccess();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors close the loading dialog and are logged; onDeleteSuccess is not called.
                        view.hideLoading();
                        Logger.error(TAG, "delete category throw exception");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        view.hideLoading();
                    }
                });
    }

    @Override
    public Category getCategory() {
        return category;
    }

    @Override
    public int getCategoryType() {
        return categoryType;
    }

    @Override
    public int getSourceId() {
        return sourceId;
    }

    @Override
    public boolean isNew() {
        return isNewCategory;
    }

    /**
     * Runs on an IO thread without a loading dialog. A false result or any exception ends in
     * onSaveFailed.
     */
    @Override
    public void saveCategory() {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if (isNew()) {
                    AnalyticsTracker.requireInstance().trackCreateNotebookSure();
                    // A return of -1 from insertCategory counts as failure. A new default category
                    // then sets sourceId to 0, and a new non-default one sets it to 1.
                    emitter.onNext(-1L != CategoryDBHelper.insertCategory(category));
                    sourceId = category.isDefault() ? 0 : 1;
                } else {
                    AnalyticsTracker.requireInstance().trackEditNotebookSure();
                    // Merges the edits into the stored copy before saving. sourceId becomes 0 when
                    // that copy is default and otherwise keeps the intent's value.
                    Category localCategory = updateLocalCategory(category);
                    emitter.onNext(CategoryDBHelper.saveCategoryChanges(localCategory));
                    sourceId = !localCategory.isDefault() ? sourceId : 0;
                }
            }
        })
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        if (success) {
                            view.onSaveSuccess();
                        } else {
                            view.onSaveFailed();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        view.onSaveFailed();
                        Logger.error(TAG, "insert category throw exception");
                    }
                });
    }

    @Override
    public boolean isNameChanged() {
        return nameChanged;
    }

    @Override
    public boolean isDefaultChanged() {
        return defaultChanged;
    }

    /**
     * Returns the stored copy with cover, name, type and sort timestamp copied from the edited
     * object, or null when no row has that uuid. defaultChanged is true only when the flag goes
     * from false to true, so an already default category leaves it false.
     */
    private Category updateLocalCategory(Category category) {
        Category category_local = CategoryDBHelper.getByUuid(category.getUuid());
        if (category_local != null) {
            nameChanged = !category_local.getName().equals(category.getName());
            defaultChanged = !category_local.isDefault() && category.isDefault();
            // The change flags are computed from the copy as first loaded, before this refresh
            // through CategoryDBHelper and before the edited fields are copied over it.
            CategoryDBHelper.refresh(category_local);
            category_local.setCoverId(category.getCoverId());
            category_local.setName(category.getName());
            category_local.setCategoryType(category.getCategoryType());
            category_local.setSortTimeStamp(category.getSortTimeStamp());
        }
        return category_local;
    }

}
