/*
 * Shows a screen for creating or editing a notebook category. The screen is a grid list whose
 * header holds the name field and default switch, followed by three titled groups of three covers
 * and, only when editing, a footer with a delete button. Edits go straight into the presenter's
 * Category object, so the confirm button only checks that a name is present before asking the
 * presenter to save. The presenter answers through onSaveSuccess, onDeleteSuccess or onSaveFailed;
 * both success paths post a ResultEvent on RxBus, set RESULT_OK and finish. Each finish runs the
 * tracking report, which logs a create-cancel event unless a save or delete succeeded.
 */
package com.calnefen.rydrawing.ui.category.info;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.event.ResultEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.gallery.mvp.GalleryFragment;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.CategoryUtils;
import com.calnefen.rydrawing.util.LengthLimitFilter;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.SlideTwinklingRefreshLayout;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.gallery.WrapContentGridLayoutManager;

/**
 * This class adds/edits notebook info, like name/cover/set default.
 */
@Route(path = "/note/category/create")
public class CategoryInfoActivity extends BaseActivity<CategoryInfoPresenter> implements CategoryContract.CategoryView {

    private RecyclerView coverList;

    private TextView confirmButton;
    private ImageView backButton;

    /**
     * Assigned by HeaderHolder when the header row is created, so it stays null until the list
     * creates that row; the confirm listener reads it.
     */
    private AppCompatEditText nameEdit;
    /**
     * Assigned together with nameEdit and defaultLayout by HeaderHolder.
     */
    private ImageView defaultSwitch;

    private RelativeLayout defaultLayout;

    private CoverAdapter coverAdapter;

    private SlideTwinklingRefreshLayout refreshLayout;

    /**
     * Replaced on every showLoading and set back to null by hideLoading, so a second hideLoading
     * does nothing.
     */
    private CustomDialog.ProgressDialog2 loadingDialog;

    /**
     * Built on first use and reused for later delete taps.
     */
    private CustomDialog deleteDialog;

    // Becomes RESULT_OK once saved or deleted; the create-cancel event is only reported while RESULT_CANCELED
    private int resultStatus = RESULT_CANCELED;

    /**
     * Order matters: findViews must fill the button, list and refresh fields before initListeners
     * and initCoverList use them. Both of those dereference presenter.getCategory(), which stays
     * null until the presenter's initData has run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_create_category);
        findViews();
        initListeners();
        initCoverList();
    }

    /**
     * Clears the background name set in initListeners and detaches the refresh listener from the
     * layout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NoteUtils.clearCurrentBgName();
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
        }
    }

    private void findViews() {
        coverList = findViewById(R.id.rv_cover);
        confirmButton = findViewById(R.id.tv_ok);
        backButton = findViewById(R.id.iv_back);
        refreshLayout = findViewById(R.id.parent_layout);
    }

    /**
     * Wires the confirm and back buttons and publishes the category uuid as the current background
     * name, which onDestroy clears.
     */
    private void initListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name blocks saving with a toast. The name is not passed on, since the
                // header's text watcher has already copied it into the category.
                if (TextUtils.isEmpty(nameEdit.getText())) {
                    ToastUtils.showToast(CategoryInfoActivity.this, R.string.notebook_create_notebook_name_not_null,
                            Toast.LENGTH_SHORT);
                    return;
                }
                presenter.saveCategory();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An explicit cancel leaves resultStatus at RESULT_CANCELED, so finish reports the
                // create-cancel event for new categories.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        NoteUtils.setCurrentBgName(presenter.getCategory().getUuid());
    }

    /**
     * Sets the title for create or edit mode and builds the cover adapter, preselecting the
     * category's cover id. It adds spacing only to cover cells and turns off change animations, so
     * notifyItemChanged in selectCover swaps the checkmark without a cross-fade.
     */
    private void initCoverList() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(presenter.isNew() ? getText(R.string.notebook_create_notebook) : getText(R.string.notebook_edit_notebook));

        coverAdapter = new CoverAdapter(presenter.getCategory().getCoverId());
        coverList.setLayoutManager(new WrapContentGridLayoutManager(this, CoverAdapter.SPAN_COUNT));
        coverList.setAdapter(coverAdapter);
        coverList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                    @NonNull RecyclerView.State state) {
                // Only cover cells get offsets. The column comes from the cover id's last three
                // digits modulo SPAN_COUNT, not from the position.
                int position = coverList.getChildAdapterPosition(view);
                if (CoverAdapter.VIEW_TYPE_COVER == coverAdapter.getItemViewType(position)) {
                    // Example: 2001 % 1000 = 1 and 1 % 3 = 1, giving the left column; 2002 gives
                    // 2, the middle; 2003 gives 3 % 3 = 0, the right column.
                    int spanColumnIndex = coverAdapter.coverIds.get(position) % 1000 % CoverAdapter.SPAN_COUNT;

                    switch (spanColumnIndex) {
                        // The left column gets an outer left margin, the middle column a centre
                        // left margin and the right column an outer right margin.
                        case 1:
                            outRect.set(getResources().getDimensionPixelSize(R.dimen.note_category_cover_holder_margin_horizontal),
                                    0, 0, 0);
                            break;
                        case 2:
                            outRect.set(getResources().getDimensionPixelSize(R.dimen.note_category_cover_holder_center_margin),
                                    0, 0, 0);
                            break;
                        case 0:
                            outRect.set(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.note_category_cover_holder_margin_horizontal), 0);
                            break;
                    }
                }
            }
        });
        confirmButton.setText(confirmButton.getText().toString());
        ((SimpleItemAnimator) coverList.getItemAnimator()).setSupportsChangeAnimations(false);
        refreshLayout.setOverScrollRefreshShow(false);
        refreshLayout.initLayout();
    }

    /**
     * The tracking report runs after the superclass call on every finish, whether from the back
     * button or either success callback.
     */
    @Override
    public void finish() {
        super.finish();
        reportTracking();
    }

    private void reportTracking() {
        // A new category that was neither saved nor deleted counts as a cancelled create.
        if (presenter.isNew() && resultStatus == RESULT_CANCELED) {
            //only new notebook will report the cancel tracking
            AnalyticsTracker.requireInstance().trackCreateNotebookCancel();
        }
        // These flags are only set by the presenter's update path, so they stay false for new
        // categories and for edits that were never saved.
        if (presenter.isNameChanged()) {
            AnalyticsTracker.requireInstance().trackTypeNotebookName();
        }
        if (presenter.isDefaultChanged()) {
            AnalyticsTracker.requireInstance().trackSetNotebookDefault();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The isShowing check keeps repeated delete taps from showing the dialog twice. The positive
     * button dismisses it before deleting, so it is gone when the loading dialog appears.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new CustomDialog.NormalDialogBuilder(this)
                    .setMessage(R.string.notebook_alert_delete)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDialog.dismiss();
                            presenter.deleteCategory();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDialog.dismiss();
                        }
                    })
                    .create();
        }
        if (deleteDialog.isShowing()) {
            return;
        }
        deleteDialog.show();
    }

    /**
     * Posts the category uuid with the given code on RxBus; nothing is posted when the presenter
     * holds no category.
     */
    private void notifyCategoryChanged(int resultCode) {
        Category category = presenter.getCategory();
        if (category != null) {
            RxBus.getInstance().post(new ResultEvent(category.getUuid(), resultCode));
        }
    }

    @Override
    public void onSaveSuccess() {
        notifyCategoryChanged(ResultEvent.CODE_SAVED);

        // The result carries the presenter's source id, which saveCategory may have rewritten, for
        // example to 0 when the category became default.
        final Intent intent = new Intent(this, GalleryFragment.class);
        intent.putExtra(CategoryInfoPresenter.EXTRA_SOURCE_ID, presenter.getSourceId());
        // resultStatus must change before finish, or reportTracking would log a cancelled create
        // for a new category.
        resultStatus = RESULT_OK;
        setResult(RESULT_OK, intent);
        // Uses the application context because this activity finishes right after the toast is
        // shown. The message picks create or edit wording from isNew.
        ToastUtils.showToast(AppHolder.getAppContext(),
                presenter.isNew() ? R.string.notebook_create_notebook_success : R.string.notebook_modifying_notebook_success,
                Toast.LENGTH_SHORT);
        finish();
    }

    @Override
    public void onDeleteSuccess() {
        notifyCategoryChanged(ResultEvent.CODE_DELETED);

        Intent intent = new Intent();
        // The delete result carries a fixed source id plus the deleted flag. resultStatus again
        // changes before finish.
        intent.putExtra(CategoryInfoPresenter.EXTRA_SOURCE_ID, 2);
        intent.putExtra(CategoryInfoPresenter.EXTRA_CATEGORY_DELETED, true);
        resultStatus = RESULT_OK;
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only shows a toast; the screen stays open with the edits still in the category, so confirm
     * can be pressed again.
     */
    @Override
    public void onSaveFailed() {
        ToastUtils.showToast(AppHolder.getAppContext(),
                presenter.isNew() ? R.string.notebook_create_notebook_failed : R.string.notebook_modifying_notebook_failed,
                Toast.LENGTH_SHORT);
    }

    @Override
    public void showLoading() {
        // Each call makes a fresh non-cancelable dialog. In the presenter only deleteCategory
        // calls this.
        loadingDialog = new CustomDialog.ProgressDialog2(this, true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    /**
     * Adapter over the fixed layout in coverIds: a header, three titled groups of three covers,
     * and a footer only when editing. Each position's view type and span come from its stored
     * value.
     */
    private class CoverAdapter extends RecyclerView.Adapter {

        /**
         * Number of grid columns. It also sets the width of full-row items and drives the column
         * math in the item decoration.
         */
        public static final int SPAN_COUNT = 3;

        private static final int VIEW_TYPE_TITLE = 1;
        private static final int VIEW_TYPE_COVER = 2;
        private static final int VIEW_TYPE_HEADER = 3;
        private static final int VIEW_TYPE_FOOTER = 4;

        private boolean dirty;

        /**
         * Holds the adapter position of the checked cover (a key in coverIds), not a cover id. The
         * constructor replaces the initial value.
         */
        private int selectedCoverKey = VIEW_TYPE_COVER;

        /**
         * Maps positions to cover ids; negative values mark titles, 0 marks the header and the footer.
         */
        private SparseIntArray coverIds = new SparseIntArray(12);

        /**
         * Keys are adapter positions 0 to 12, or 0 to 13 in edit mode. Cover ids carry their group
         * in the thousands digit, from 1001 to 3003. The selected position is found by reverse
         * lookup of the category's cover id; for example, 2002 sits at key 7.
         */
        CoverAdapter(int coverId) {
            coverIds.append(0, 0);
            coverIds.append(1, -1); // use -1 to represent title 1 just for convenient view type judgement
            coverIds.append(2, 1001);
            coverIds.append(3, 1002);
            coverIds.append(4, 1003);
            coverIds.append(5, -2); // use -2 to represent title 2 just for convenient view type judgement
            coverIds.append(6, 2001);
            coverIds.append(7, 2002);
            coverIds.append(8, 2003);
            coverIds.append(9, -3); //use -3 to represent title 3
            coverIds.append(10, 3001);
            coverIds.append(11, 3002);
            coverIds.append(12, 3003);
            // Only existing categories get the footer with the delete button, so there are 13
            // items when creating and 14 when editing.
            if (!presenter.isNew()) {
                coverIds.append(13, 0); //use 0 to represent the footer of recycler-view
            }
            selectedCoverKey = coverIds.keyAt(coverIds.indexOfValue(coverId));
        }

        /**
         * Tapping the cover already checked does nothing. Otherwise the old and new positions are
         * both rebound so only one checkmark shows, and the cover id at the new position is
         * written to the category; for example, position 10 stores 3001.
         */
        private void selectCover(int position) {
            if (selectedCoverKey == position) {
                return;
            }
            AnalyticsTracker.requireInstance().trackChooseNotebookCover();

            int previousSelectedPosition = selectedCoverKey;
            selectedCoverKey = position;

            notifyItemChanged(previousSelectedPosition);
            notifyItemChanged(selectedCoverKey);

            presenter.getCategory().setCoverId(coverIds.get(selectedCoverKey));
        }

        /**
         * Any type other than title, cover or header gets the footer layout.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (VIEW_TYPE_TITLE == viewType) {

                vh = new TitleHolder(inflater.inflate(R.layout.note_rv_holder_title, parent, false));

            } else if (VIEW_TYPE_COVER == viewType) {

                vh = new CoverHolder(inflater.inflate(R.layout.note_rv_holder_cover, parent, false));

            } else if (VIEW_TYPE_HEADER == viewType) {

                vh = new HeaderHolder(
                        inflater.inflate(R.layout.note_category_cover_list_header, parent, false));
            } else {

                vh = new FooterHolder(
                        inflater.inflate(R.layout.note_category_cover_list_footer, parent, false));
            }
            return vh;
        }

        /**
         * Covers take one of SPAN_COUNT columns, while the header, titles and footer take a full
         * row. The lookup is installed only when the attached manager is a GridLayoutManager.
         */
        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        switch (getItemViewType(position)) {
                            case VIEW_TYPE_COVER: {
                                return 1;
                            }
                            default: {//header, titles and footer span the whole row
                                return SPAN_COUNT;
                            }
                        }
                    }
                });
            }
        }

        /**
         * Header and footer holders bind themselves in their constructors, so only titles and
         * covers are bound here.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
            int type = getItemViewType(position);
            if (VIEW_TYPE_TITLE == type) {
                TitleHolder titleVh = (TitleHolder) vh;
                int principalKey = coverIds.get(position);
                // The negative marker picks the group heading; any other value leaves the title
                // unchanged.
                switch (principalKey) {
                    case -3:
                        titleVh.setTitle("艺术风");
                        break;
                    case -2:
                        titleVh.setTitle("宇宙风");
                        break;
                    case -1:
                        titleVh.setTitle("商务风");
                        break;
                    default:
                        break;
                }
            } else if (VIEW_TYPE_COVER == type) {

                CoverHolder coverVh = (CoverHolder) vh;
                // CategoryUtils maps the cover id to a drawable resource.
                int cover = CategoryUtils.getCoverResId(coverIds.get(position));
                coverVh.getCoverView().setBackgroundResource(cover);
                // The listener captures this bind's position, which stays valid because the list
                // never changes shape.
                coverVh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectCover(position);
                    }
                });
                // notifyItemChanged from selectCover rebinds here, which refreshes this checkmark.
                coverVh.setChecked(position == selectedCoverKey);
            }
        }

        @Override
        public int getItemCount() {
            return coverIds.size();
        }

        /**
         * Position 0 is always the header, even though its value is 0 like the footer. Examples:
         * position 5 holds -2, a title; position 7 holds 2002, a cover; position 13 holds 0, the
         * footer. A missing key also reads as 0 from SparseIntArray and so resolves to the footer.
         */
        @Override
        public int getItemViewType(int position) {//find view type of pinpointed position format: 2xxx 3xxx 1xxx 0
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            } else if (coverIds.get(position) < 0) {
                return VIEW_TYPE_TITLE;
            }
            if (coverIds.get(position) > 0) {
                return VIEW_TYPE_COVER;
            }
            return VIEW_TYPE_FOOTER;
        }

    }

    /**
     * Looks up the title view on each call instead of keeping it.
     */
    private class TitleHolder extends RecyclerView.ViewHolder {

        TitleHolder(@NonNull View itemView) {
            super(itemView);
        }

        private void setTitle(String title) {
            TextView tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvTitle.setText(title);
        }
    }

    private class CoverHolder extends RecyclerView.ViewHolder {

        CoverHolder(@NonNull View itemView) {
            super(itemView);
        }

        private ImageView getCoverView() {
            return (ImageView) itemView.findViewById(R.id.iv_cover);
        }

        /**
         * An unchecked mark is INVISIBLE rather than GONE, so it still takes up its space in the
         * cell.
         */
        private void setChecked(boolean checked) {
            ImageView ivChecked = itemView.findViewById(R.id.iv_checked);
            ivChecked.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * Binding happens once, in the constructor, and writes the activity's nameEdit, defaultSwitch
     * and defaultLayout fields. A newly created header holder would rebind them.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {

        HeaderHolder(@NonNull View itemView) {
            super(itemView);
            bindViews();
        }

        private void bindViews() {
            nameEdit = itemView.findViewById(R.id.et_name);
            if (null != presenter.getCategory()) {
                nameEdit.setText(presenter.getCategory().getName());
            }
            // LengthLimitFilter caps names at 24 and shows a toast when input goes over.
            nameEdit.setFilters(new InputFilter[]{
                    new LengthLimitFilter(24)
                            .setOverLimitListener(new LengthLimitFilter.OverLimitListener() {
                                @Override
                                public void onOverLimit() {
                                    ToastUtils.showToast(CategoryInfoActivity.this,
                                            R.string.notelist_rename_view_name_too_long, Toast.LENGTH_SHORT);
                                }
                            })});
            defaultSwitch = itemView.findViewById(R.id.switch_set_default);
            defaultLayout = itemView.findViewById(R.id.rl_set_default);
            // Default-type categories cannot toggle the flag, so the row is hidden.
            if (Category.TYPE_DEFAULT == presenter.getCategoryType()) {
                defaultLayout.setVisibility(View.GONE);
            } else {
                defaultSwitch.setBackgroundResource(presenter.getCategory().isDefault() ? R.drawable.checked : R.drawable.unchecked);
                defaultSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.requireInstance().trackSetNotebookDefault();
                        // If the category is not default, setDefault is called; otherwise the type
                        // is reset to the one the presenter loaded at start. Either way, each tap
                        // is tracked and the switch image is redrawn from isDefault.
                        if (!presenter.getCategory().isDefault()) {
                            presenter.getCategory().setDefault();
                        } else {
                            presenter.getCategory().setCategoryType(presenter.getCategoryType());
                        }
                        defaultSwitch.setBackgroundResource(
                                presenter.getCategory().isDefault() ? R.drawable.checked : R.drawable.unchecked);
                    }
                });
            }
            nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The hint is hidden while the field has focus and comes back when focus
                    // leaves.
                    if (hasFocus) {
                        nameEdit.setHint(null);
                    } else {
                        nameEdit.setHint(R.string.notebook_create_notebook_name);
                    }
                }
            });
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is copied into the category at once; an empty field stores null.
                    presenter.getCategory().setName(TextUtils.isEmpty(s) ? null : s.toString());
                }
            });
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // consume every editor action; saving goes through the confirm button
                    return true;
                }
            });
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(@NonNull View itemView) {
            super(itemView);
            bindView();
        }

        /**
         * The delete button is hidden for default-type categories; otherwise it opens the
         * confirmation dialog.
         */
        private void bindView() {
            AppCompatTextView delete = itemView.findViewById(R.id.btn_delete);
            delete.setVisibility(Category.TYPE_DEFAULT == presenter.getCategoryType() ? View.GONE : View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }
    }

}
