/*
 * Shows the stored categories in a four-column grid and lets the user open, reorder or delete
 * them. The grid has a favorites header and an "other" header. onCreate binds the views, creates
 * the adapter and asks the presenter to load, and the presenter answers through showCategories.
 * Moves are queued in the presenter and written back when edit mode ends or back is pressed, and
 * back waits for that write before finishing. ResultEvents posted on the RxBus after deletes and
 * saves elsewhere patch the matching grid item in place.
 */
package com.calnefen.rydrawing.ui.category.manage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.event.ResultEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.gallery.CategoryManageAdapter;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class AllCategoryActivity extends BaseActivity<CategoryManagePresenter>
        implements View.OnClickListener, CategoryManageContract.View2 {

    /**
     * Bundle key holding whether the adapter was in edit mode, so the mode survives recreation.
     */
    private static final String STATE_MANAGE_MODE = "k_m_f";

    private TextView manageButton;
    private CategoryManageAdapter galleryAdapter;
    private RecyclerView categoryRecyclerView;
    private ImageView backButton;
    /**
     * Set by showLoading and cleared by hideLoading, so it is non-null only while a progress
     * dialog is up.
     */
    private CustomDialog.ProgressDialog2 loadingDialog;

    /**
     * Binds the views. It must run before initListeners and initRecyclerView, which use
     * them.
     */
    private void findViews() {
        manageButton = findViewById(R.id.tv_manage);
        categoryRecyclerView = findViewById(R.id.rv_all_category);
        backButton = findViewById(R.id.iv_back);
    }

    /**
     * The adapter must exist before loadCategories, because the presenter's result reaches
     * showCategories later on the main thread and fills this adapter.
     */
    private void initAdapter() {
        galleryAdapter = new CategoryManageAdapter();
        presenter.loadCategories();
    }

    private void initListeners() {
        manageButton.setOnClickListener(this);

        galleryAdapter.setListener(new CategoryManageAdapter.CategoryActionListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(AllCategoryActivity.this, NoteGalleryActivity.class);
                // Items with no category, or a category with no stored id, are ignored, so only
                // real categories open the gallery screen.
                GalleryItem item = (GalleryItem) galleryAdapter.getItem(position);
                Category category = item.getCategory();
                if (category == null) {
                    return;
                }
                if (category.getId() == null) {
                    return;
                }
                intent.putExtra("KEY_CATEGORY_ID", category.getId());
                startActivity(intent);
            }

            @Override
            public void onCategoryChanged(Category category) {
                // Here `this` is the listener, so a changed category is queued exactly like a
                // moved one.
                this.onCategoryMoved(category);
            }

            @Override
            public void onEditModeChanged(boolean isEditMode) {
                // While editing, the button reads as "complete", because pressing it then ends
                // edit mode and syncs.
                manageButton.setText(getString(isEditMode ? R.string.common_complete : R.string.notebook_manage));
            }

            @Override
            public void onCategoryMoved(Category category) {
                // This only queues the category, and the presenter drops nulls and duplicates.
                // Nothing is stored until syncCategories runs.
                presenter.addChangedCategory(category);
            }

            @Override
            public void onCategoryMenuClick(Category category, int position) {
                showDeleteDialog(category, position);
            }
        });

        // Goes through onBackPressed so that queued moves are synced before the screen closes.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The subscription ends at DESTROY, and events are handled on the main thread because they
     * touch the adapter.
     */
    private void subscribeEvents() {
        RxBus.getInstance().
                observe(ResultEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultEvent>() {
                    @Override
                    public void accept(ResultEvent resultEvent) throws Exception {
                        // The message carries a category uuid, and -1 means that category is not
                        // in the grid, so nothing changes.
                        if (resultEvent.getCode() == ResultEvent.CODE_DELETED) {
                            int position = galleryAdapter.findCategoryPosition(resultEvent.getMessage());
                            if (position != -1) {
                                removeItemAt(position);
                            }
                        } else if (resultEvent.getCode() == ResultEvent.CODE_SAVED) {
                            // For a save, a fresh copy is read by uuid and replaces the grid item
                            // at the same position. Only that one cell is redrawn.
                            Category category = presenter.findCategory(resultEvent.getMessage());
                            GalleryItem item = new GalleryItem();
                            item.setCategory(category);
                            int position = galleryAdapter.findCategoryPosition(resultEvent.getMessage());
                            if (position != -1) {
                                galleryAdapter.setItem(position, item);
                                galleryAdapter.refreshItem(position);
                            }
                        }
                    }
                });
    }

    private void initRecyclerView() {
        // Four cells per row, and header items take cells like any other item.
        categoryRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        categoryRecyclerView.setAdapter(galleryAdapter);
    }

    @Override
    public void removeItemAt(int position) {
        // Called both for delete events and by the presenter after its own delete. The data is
        // removed before the adapter is notified.
        galleryAdapter.removeItem(position);
        galleryAdapter.notifyRemoved(position);
    }

    @Override
    public void onBackPressed() {
        // Finishing is deferred into the sync callback. The presenter runs it only when the sync
        // completes on the main thread, and not when the sync fails.
        presenter.syncCategories(new Runnable() {
            @Override
            public void run() {
                // Hands the launching intent back as a RESULT_OK result.
                setResult(RESULT_OK, getIntent());
                AllCategoryActivity.super.onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_manage) {
            // Leaving edit mode flushes queued moves with no callback, while entering it only
            // records an analytics event. The toggle then happens in both cases.
            if (galleryAdapter.isEditMode()) {
                presenter.syncCategories(null);
            } else {
                AnalyticsTracker.requireInstance().trackManageAllNotebook();
            }
            galleryAdapter.toggleEditMode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_all_category);
        findViews();
        initAdapter();
        initListeners();
        initRecyclerView();
        subscribeEvents();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The adapter is created fresh in onCreate, so the mode is toggled only when it differs
        // from the saved flag. A missing key reads as false.
        if (galleryAdapter.isEditMode() != savedInstanceState.getBoolean(STATE_MANAGE_MODE)) {
            galleryAdapter.toggleEditMode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_MANAGE_MODE, galleryAdapter.isEditMode());
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks for confirmation. The presenter then deletes and removes the item at the position
     * captured here.
     */
    private void showDeleteDialog(Category category, int position) {
        new CustomDialog.NormalDialogBuilder(this)
                .setMessage(R.string.notebook_alert_delete)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        presenter.deleteCategory(category, position);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void showLoading() {
        // Each call replaces the field, so hideLoading dismisses only the most recent dialog.
        loadingDialog = new CustomDialog.ProgressDialog2(this, true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    public void showCategories(List<Category> categories) {
        List<GalleryItem> results = buildGalleryItems(categories);
        galleryAdapter.replaceItems(results);
    }

    // Favorites header first; the other header goes before the first non-favorite, or at the end.
    private List<GalleryItem> buildGalleryItems(List<Category> categories) {
        List<GalleryItem> results = new ArrayList<>();

        GalleryItem favoriteStringItem = new GalleryItem();
        GalleryItem defaultStringItem = new GalleryItem();

        favoriteStringItem.setContent(getResources().getString(R.string.notebook_frequently_notebooks));
        defaultStringItem.setContent(getResources().getString(R.string.notebook_other_notebooks));

        results.add(favoriteStringItem);

        // flag becomes 1 once the "other" header is added. For example, [F1, F2, N1] gives
        // [favorites, F1, F2, other, N1], [F1] gives [favorites, F1, other] and an empty list
        // gives just the two headers. This relies on favorites coming first, since any favorite
        // after a non-favorite lands under "other".
        int flag = 0;
        for (int i = 0; i < ListUtils.sizeOf(categories); i++) {
            GalleryItem noteItem = new GalleryItem();

            if ((0 == flag) && (!categories.get(i).isFavorite())) {
                results.add(defaultStringItem);
                flag = 1;
            }

            noteItem.setCategory(categories.get(i));
            results.add(noteItem);
        }

        if (0 == flag) {
            results.add(defaultStringItem);
        }

        return results;
    }
}
