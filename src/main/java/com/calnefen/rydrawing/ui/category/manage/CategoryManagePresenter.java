/*
 * Keeps a working copy of the categories for the management screen and writes changes back through
 * CategoryDBHelper. loadCategories reads the database once, caches copied Category objects, sorts
 * them and hands them to the view on the main thread. Later calls reuse that cache until
 * resetCategories clears it. Moves queued by addChangedCategory are applied by syncCategories, and
 * deleteCategory marks a row deleted and drops it from the queue. Database work runs on the io
 * scheduler and is disposed at the CLEAR lifecycle event.
 */
package com.calnefen.rydrawing.ui.category.manage;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calnefen.mvp.base.BasePresenter2;
import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.util.CategoryUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.cache.AnalyticsTracker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CategoryManagePresenter
        extends BasePresenter2<CategoryManageContract.Presenter, CategoryManageContract.View2>
        implements CategoryManageContract.Presenter {
    private static final String TAG = "CategoryManagePresenter";

    /**
     * Copy-on-write lets syncCategories remove entries while iterating, since its iterator walks a
     * snapshot. The list is touched from both the io and main threads.
     */
    private List<Category> changedCategories = new CopyOnWriteArrayList<>();
    /**
     * Null until the first load. It holds copies, so the grid can change these objects without
     * touching the stored ones until a sync.
     */
    private List<Category> categories;

    public CategoryManagePresenter(@NonNull Application application) {
        super(application);
    }

    @Override
    public void loadCategories() {
        Observable.create(new ObservableOnSubscribe<List<Category>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Category>> emitter) throws Exception {
                if (categories == null) {
                    List<Category> rawCategories = CategoryDBHelper.getAll();
                    // copyCategories gives null for an empty table, so categories stays null and
                    // the next load queries again.
                    categories = copyCategories(rawCategories);
                }
                CategoryUtils.sortCategories(categories, false);
                emitter.onNext(categories);
                emitter.onComplete();
            }
        }).compose(this.bindToLifecycle(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Category>>() {
                    @Override
                    public void accept(List<Category> results) throws Exception {
                        view.showCategories(results);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A load error is only logged, and the view keeps whatever it showed
                        // before.
                        Log.e(TAG, Log.getStackTraceString(throwable));
                    }
                });
    }

    @Override
    public Category findCategory(String categoryUuid) {
        // Always returns a new object, and a uuid with no stored row yields a blank Category
        // rather than null.
        return copyCategory(CategoryDBHelper.getByUuid(categoryUuid));
    }

    @Override
    public void resetCategories() {
        // Drops the helper's attached objects and the queue, then reloads so the cache is rebuilt
        // from the database.
        CategoryDBHelper.detachAll();
        changedCategories.clear();
        categories = null;
        loadCategories();
    }

    /**
     * Only these six fields are carried into the copy.
     */
    private Category copyCategory(Category category) {
        Category newCategory = new Category();

        if (category != null) {
            newCategory.setId(category.getId());
            newCategory.setUuid(category.getUuid());
            newCategory.setName(category.getName());
            newCategory.setSortTimeStamp(category.getSortTimeStamp());
            newCategory.setCoverId(category.getCoverId());
            newCategory.setCategoryType(category.getCategoryType());
        }

        return newCategory;
    }

    // Writes the sort order and type of moved categories back to the stored ones.
    @Override
    public void syncCategories(Runnable callback) {
        Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                // An empty queue completes at once, so the callback still runs, but no analytics
                // event is sent.
                if (ListUtils.isListEmpty(changedCategories)) {
                    emitter.onComplete();
                    return;
                }
                for (Category item : changedCategories) {
                    // Each entry leaves the queue even when its stored row no longer exists.
                    changedCategories.remove(item);
                    Category sourceItem = CategoryDBHelper.getCategoryById(item.getId());
                    if (null == sourceItem) {
                        continue;
                    }
                    // Only the sort timestamp and type are written back to the stored category.
                    sourceItem.setSortTimeStamp(item.getSortTimeStamp());
                    sourceItem.setCategoryType(item.getCategoryType());
                    CategoryDBHelper.markModified(sourceItem);
                }
                AnalyticsTracker.requireInstance().trackMoveNotebook();
                emitter.onComplete();
            }
        }).compose(this.bindToLifecycle(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, String.valueOf(throwable.getMessage()));
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
    }

    @Override
    public void addChangedCategory(Category category) {
        if (null == category) {
            return;
        }
        // Duplicates are detected with Category's equals, so repeated moves of one category queue
        // it once.
        if (changedCategories.contains(category)) {
            return;
        }
        changedCategories.add(category);
    }

    private List<Category> copyCategories(List<Category> categories) {
        // An empty input gives null, not an empty list.
        if (ListUtils.isListEmpty(categories)) {
            return null;
        }
        List<Category> results = new ArrayList<>(ListUtils.sizeOf(categories));
        for (Category category : categories) {
            results.add(copyCategory(category));
        }
        return results;
    }

    @Override
    public void deleteCategory(final Category category, final int position) {
        // The dialog is shown before the work starts and is hidden on both the error and
        // completion paths.
        view.showLoading();
        Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                // A default category completes without onNext, so its item stays in the grid and
                // only the dialog closes.
                if (category.isDefault()) {
                    emitter.onComplete();
                    return;
                }
                // Removed from the queue so that a later sync does not write to a deleted row.
                changedCategories.remove(category);
                CategoryDBHelper.markDeletedByKey(category.getId());
                emitter.onNext(0L);
                emitter.onComplete();
            }
        }).compose(this.bindToLifecycle(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Uses the position captured when the dialog opened to remove the item
                        // from the grid.
                        view.removeItemAt(position);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        view.hideLoading();
                        Logger.error(TAG, "delete category throw exception");
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        view.hideLoading();
                    }
                });
    }
}
