/*
 * Shows handwriting-note search results in a grid, built off the main thread from notes matched by
 * name and by recognized handwriting text, depending on the search type. initArguments reads type,
 * query and parent uuid, creates the adapter and starts the first load. setQuery and updateQuery
 * start later loads, and each new load cancels the previous one. Returning from an activity opened
 * from the list re-emits the current query through querySubject. The item menu, rename, share and
 * delete flows share the floatingMenu and popupMenuHelper state and toggle the host activity's
 * mask and status bar colour together.
 */
package com.calnefen.rydrawing.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import com.calnefen.hwr.HwrService2;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.activity.SearchActivity;
import com.calnefen.rydrawing.activity.SearchedNoteNameSalonActivity;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.gallery.GalleryAdapter;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.model.Status;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.cache.FloatingMenuHelper;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.ShareUtils;
import com.calnefen.rydrawing.util.StatusBarUtils;
import com.calnefen.rydrawing.util.SyncGuard;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.gallery.GalleryDecoration;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;
import com.calnefen.rydrawing.widget.popup.RenameNotePopup;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the gallery item callback target for menu-button and name taps. Plain item taps arrive
 * separately through the adapter's click subject subscribed in initData.
 */
public class SearchResultFragment extends BaseFragment implements GalleryItem.GalleryItemClickListener {
    /**
     * Bundle key read in initArguments and also put on the intent for the opened note, so that
     * screen receives the same query and search type.
     */
    public static final String QUERY_KEY = "query";
    public static final String TYPE_KEY = "type";

    /**
     * Both activities opened from the list use this code, and onActivityResult matches on it to
     * trigger a refresh.
     */
    private static final int REQUEST_CODE = 0x00000FA1;

    private static final String TAG = SearchResultFragment.class.getSimpleName();

    /**
     * Created in initArguments, not initView, so initData and loadData depend on initArguments
     * having run.
     */
    private GalleryAdapter adapter;
    /**
     * Created on the first rename and reused afterwards; its listener is replaced on every
     * showRenameDialog call.
     */
    private RenameNotePopup renameDialog;

    private FloatingMenuHelper popupMenuHelper;
    /**
     * Non-null from menu creation until dismissMenu. While set, it blocks a second menu and makes
     * onTouchOutside consume touches.
     */
    private com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu floatingMenu;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;

    /**
     * Holds only the newest load, so disposing it drops an older query's result instead of letting
     * it land after a newer one.
     */
    private io.reactivex.disposables.Disposable loadDisposable;

    private OnResultsChangedListener listener;

    private ProgressBar progressBar;

    /**
     * This fragment only emits into it, from onActivityResult; subscribers obtain it through
     * getQuerySubject.
     */
    private final io.reactivex.subjects.PublishSubject<String> querySubject = io.reactivex.subjects.PublishSubject.create();

    // 0 and 1 search names and recognized content (0 only inside the parent category),
    // 2 searches names only, 3 searches recognized content only
    @Retention(RetentionPolicy.SOURCE)
    public @interface SearchType {
    }

    /**
     * A SearchType value from the arguments; it picks which loaders run in createLoadObservable
     * and which header text addHeaders uses.
     */
    private int type;

    private String query;

    /**
     * Only read when type is 0, where it is compared with equals, so type 0 needs a non-null
     * value.
     */
    private String parentUuid;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler();


    /**
     * Hides both the grid and the empty view until updateEmptyState reveals one of them when
     * results arrive.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);
    }


    public void setOnResultListener(OnResultsChangedListener listener) {
        this.listener = listener;
    }

    public interface OnResultsChangedListener {
        void onResultsChanged(@SearchType int type, List<GalleryItem> items);
    }

    private void disposeLoad() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    /**
     * Cancels any running load, then runs createLoadObservable on the io scheduler and applies its
     * single list on the main thread. An empty result stays size 0, because addHeaders adds
     * nothing to an empty list, so updateEmptyState shows the empty layout. Errors go to RxJava's
     * missing-error handler, which forwards them to RxJavaPlugins.onError.
     */
    private void loadData() {
        disposeLoad();
        showLoading();
        loadDisposable = createLoadObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(List<GalleryItem> items) throws Exception {
                        // Taken before setItems replaces the list, so the diff compares the
                        // previous contents with the new ones.
                        List<GalleryItem> oldItems = adapter.getItems();
                        updateEmptyState(items.size());
                        adapter.setKeyword(query);
                        // The listener receives the full list, including header and spacer items,
                        // so callers counting results see more entries than matched notes.
                        if (listener != null) {
                            listener.onResultsChanged(type, items);
                        }
                        adapter.setItems(items);
                        DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, items)
                                , true).dispatchUpdatesTo(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }, io.reactivex.internal.functions.Functions.ON_ERROR_MISSING);
    }

    /**
     * Looks up the recognition service through the "/hwr/service" ARouter path. When the service
     * is absent or returns no results, an empty list comes back.
     */
    private List<GalleryItem> getRecognizedItems() {
        HwrService2 hwrService = (HwrService2) com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/hwr/service").navigation();
        List<RecoResult> recoResults = hwrService != null ? hwrService.getResults(query) : null;
        List<GalleryItem> items = new ArrayList<>();
        if (ListUtils.isListEmpty(recoResults)) {
            return items;
        }

        // A null target means only notes without a parent match. The comparison below needs
        // parentUuid non-null when type is 0.
        String targetCategoryUuid = parentUuid;
        // in the default category only notes without a parent match
        if (type == 0 && targetCategoryUuid.equals(CategoryDBHelper.getDefaultCategory().getUuid())) {
            targetCategoryUuid = null;
        }

        // Each result costs one note lookup by uuid, done on the io thread that runs the load.
        for (RecoResult result : recoResults) {
            Note note = NoteDbHelper.getNote(result.getNoteUuid());

            // skip missing notes and notes with status 4
            if (note == null || note.getStatus() == Status.DELETE) {
                continue;
            }

            // only type 0 is limited to the category
            if (type == 0) {

                // notes without a parent match the default category, child notes match their own category
                boolean inTargetCategory = (!TextUtils.isEmpty(note.getParentUuid()) || targetCategoryUuid == null) &&
                        (TextUtils.isEmpty(note.getParentUuid()) || targetCategoryUuid != null) &&
                        (TextUtils.isEmpty(note.getParentUuid()) || note.getParentUuid().equals(targetCategoryUuid));

                // Worked cases: a note with parent A and target A passes; a note without a parent
                // and a null target passes. A note with parent A and a null target fails the
                // second clause, and a note without a parent and target A fails the first.
                if (!inTargetCategory) {
                    // reg result not in target category
                    continue;
                }
            }

            // Unlike name matches, these items also carry the recognized text as their content.
            GalleryItem item = new GalleryItem();
            item.setNote(note);
            item.setContent(result.getRecoText());
            items.add(item);
        }

        // Sorted on its own, so in the combined types the name matches and content matches each
        // keep their own order and are then concatenated.
        if (!ListUtils.isListEmpty(items)) {
            Collections.sort(items, GalleryItem.SORT_DEFAULT);
        }
        return items;
    }

    /**
     * A position of -1 adds no middle section header, only the top header and the trailing items.
     */
    private void addDefaultHeaders(List<GalleryItem> items) {
        addHeaders(items, -1);
    }

    /**
     * Mutates the list in place. The middle header is inserted before the top header goes in at 0,
     * so defaultPosition counts from the start of the unheaded list. Example: 3 name and 2 content
     * matches give a top header that counts 5 (the size is read before any insertion), then
     * [T,n,n,n,H,r,r], and two foot items make 9 entries.
     */
    private void addHeaders(List<GalleryItem> items, int defaultPosition) {
        Context context = getContext();
        // With no context or no items nothing is added, which keeps an empty result at size 0 for
        // updateEmptyState.
        if (context == null || ListUtils.isListEmpty(items)) {
            return;
        }
        GalleryItem header = new GalleryItem();
        if (type == 0 || type == 1) {
            String headerContent = context.getResources().getString(
                    R.string.notelist_search_bar_result_all_android, items.size());
            header.setHeader(headerContent);
        } else if (type == 3) {
            String headerContent = context.getResources().getString(
                    R.string.notelist_search_bar_result_page_content_title_android);
            header.setHeader(headerContent);
        } else if (type == 2) {
            String headerContent = context.getResources().getString(
                    R.string.notelist_search_bar_result_page_name_android, items.size());
            header.setHeader(headerContent);
        }

        // Equal to size is allowed and appends the header at the end; -1 or a larger value skips
        // it.
        if (defaultPosition >= 0 && defaultPosition <= items.size()) {
            GalleryItem headerCN = new GalleryItem();
            String headerContentCN = context.getResources().getString(
                    R.string.notelist_search_bar_result_page_content_title_android);
            headerCN.setHeader(headerContentCN);
            items.add(defaultPosition, headerCN);
        }

        items.add(0, header);

        // Two TYPE_FOOT entries always follow the results, after both headers are in place.
        GalleryItem transparentItemTop = new GalleryItem();
        transparentItemTop.setType(GalleryItem.TYPE_FOOT);
        GalleryItem transparentItemBottom = new GalleryItem();
        transparentItemBottom.setType(GalleryItem.TYPE_FOOT);

        items.add(transparentItemTop);
        items.add(transparentItemBottom);
    }

    /**
     * Type 0 limits the search to the parent category. The default category stands for
     * notes without a parent, so its uuid is swapped for null. Every other type searches all notes
     * by name. The loop assumes the helpers return a non-null list.
     */
    private List<GalleryItem> getNoteItems() {
        List<GalleryItem> items = new ArrayList<>();
        List<Note> notes = null;
        // A local copy, so swapping the default category's uuid for null does not change the field
        // used by later loads.
        String parentUuid = this.parentUuid;
        // search notes by name, for type 0 inside the category
        if (type == 0) {
            String defaultCategoryUuid = CategoryDBHelper.getDefaultCategory().getUuid();
            if (parentUuid.equals(defaultCategoryUuid)) {
                parentUuid = null;
            }
            // Null here asks for notes without a parent, matching how getRecognizedItems treats
            // the default category.
            notes = NoteDbHelper.getNotesByNameAndParent(query, parentUuid);
        } else {
            notes = NoteDbHelper.getNotesByName(query);
        }

        for (Note note : notes) {
            GalleryItem item = new GalleryItem();
            item.setNote(note);
            items.add(item);
        }
        Collections.sort(items, GalleryItem.SORT_DEFAULT);
        return items;
    }


    /**
     * The subscribe body runs synchronously on whichever thread subscribes (io in loadData) and
     * reads type, query and parentUuid there. It emits exactly one list and completes; for a type
     * outside 0 to 3 that list is empty.
     */
    private Observable<List<GalleryItem>> createLoadObservable() {
        return Observable.create(new ObservableOnSubscribe<List<GalleryItem>>() {

            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<List<GalleryItem>> emitter) {
                List<GalleryItem> items = new ArrayList<>();
                if (type == 1 || type == 0) {
                    // load notes matched by name
                    List<GalleryItem> noteItems = getNoteItems();
                    // load notes matched by recognized content
                    List<GalleryItem> recoItems = getRecognizedItems();
                    items.addAll(noteItems);
                    items.addAll(recoItems);

                    // Example: 4 name matches and 0 content matches keep -1, so only a top header
                    // counting 4 appears. With 4 and 2, the content header goes at index 4.
                    int defaultPosition = -1;
                    if (!ListUtils.isListEmpty(recoItems) && !ListUtils.isListEmpty(noteItems)) {
                        // header item position = noteItems.size()
                        defaultPosition = ListUtils.sizeOf(noteItems);
                    }

                    addHeaders(items, defaultPosition);
                }

                // Types 2 and 3 replace the list with a single loader's output instead of
                // combining two.
                if (type == 2) {
                    items = getNoteItems();
                    addDefaultHeaders(items);
                }

                if (type == 3) {
                    items = getRecognizedItems();
                    addDefaultHeaders(items);
                }

                emitter.onNext(items);
                emitter.onComplete();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // Bound to the DESTROY event, so clicks stop being handled once the fragment is destroyed.
        adapter.getClickSubject().compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DESTROY)).subscribe(new Consumer<GalleryItem>() {
            @Override
            public void accept(GalleryItem item) {
                // This local shadows the field, so the search type forwarded below is read
                // explicitly through SearchResultFragment.this.
                int type = item.getType();
                if (type != GalleryItem.TYPE_NOTE
                        && type != GalleryItem.TYPE_CONTENT) {
                    // Items that are neither notes nor content matches are treated as categories
                    // and open the category gallery by its id.
                    Intent intent = new Intent(context, NoteGalleryActivity.class);
                    intent.putExtra("KEY_CATEGORY_ID", item.getCategory().getId());
                    startActivityForResult(intent, REQUEST_CODE);
                    return;
                }
                Intent intent = new Intent(context, SearchedNoteNameSalonActivity.class);
                intent.putExtra("KEY_NOTE_UUID", item.getNote().getUuid());
                // The parent extra is added only for notes that have a parent.
                if (!TextUtils.isEmpty(item.getNote().getParentUuid())) {
                    intent.putExtra("KEY_PARENT_UUID", item.getNote().getParentUuid());
                }

                intent.putExtra("isFromGallery", true);
                intent.putExtra("KEY_IS_FROM_GALLERY", 0);

                intent.putExtra(SearchResultFragment.QUERY_KEY, query);
                intent.putExtra(SearchResultFragment.TYPE_KEY, SearchResultFragment.this.type);

                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The column count here must match the modulus in isRowStart: 3 on large screens,
        // otherwise 2.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity()
                , UiUtils.isLargeScreen(getResources()) ? 3 : 2));
        recyclerView.addItemDecoration(new GalleryDecoration(getActivity(), new GalleryDecoration.SectionTypeProvider() {
            @Override
            public int getSectionType(int viewPosition) {
                return adapter.getItemViewType(viewPosition);
            }

            @Override
            public boolean isRowStart(int viewPosition) {
                // Negative positions, such as RecyclerView.NO_POSITION, count as a row start.
                if (viewPosition < 0) {
                    return true;
                }
                // view types 4, 0 and 5 are headers
                if (getSectionType(viewPosition) == GalleryItem.TYPE_TIMELINE
                        || getSectionType(viewPosition) == GalleryItem.TYPE_HEAD
                        || getSectionType(viewPosition) == GalleryItem.TYPE_CONTENT) {
                    Logger.logInfo(TAG, "header");
                    return true;
                }

                if (viewPosition <= 0) {
                    return true;
                }

                // Counts the entries back to the nearest header. The first entry after a header
                // gets count 1 and starts a row; with 2 columns, counts 1, 3 and 5 start rows. The
                // walk stops at position 0 even if that entry is not a header, and foot items are
                // counted like notes.
                int i = viewPosition, count = 0;
                while (i > 0 && getSectionType(i) != GalleryItem.TYPE_TIMELINE
                        && getSectionType(i) != GalleryItem.TYPE_HEAD
                        && getSectionType(i) != GalleryItem.TYPE_CONTENT) {
                    count++;
                    i--;
                }
                return count % (UiUtils.isLargeScreen(getResources()) ? 3 : 2) == 1;
            }
        }, getActivity().getResources().getDimensionPixelSize(R.dimen.gallery_item_left_padding)
                , getResources().getDimensionPixelOffset(R.dimen.search_result_padding_top)));

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_view);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_search_result;
    }

    public io.reactivex.subjects.PublishSubject<String> getQuerySubject() {
        return querySubject;
    }

    /**
     * Any result code, including a cancel, re-emits the current query. The fragment reloads only
     * if a subscriber of querySubject reacts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            querySubject.onNext(query);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // Cancels a load still running so its result is not delivered after the fragment is gone.
        disposeLoad();
    }

    /**
     * Allows one menu at a time and refuses items that are syncing. The menu opens after 300 ms;
     * the null check inside the runnable skips it if dismissMenu ran in between. dismissMenu
     * reverses the mask and status bar changes made here.
     */
    @Override
    public void onGalleryItemMenuClickListener(final int position, final GalleryItem item, View view) {
        if (popupMenuHelper == null) {
            popupMenuHelper = new FloatingMenuHelper();
        }

        if (floatingMenu != null) {
            return;
        }

        if (!SyncGuard.checkItemNotSyncing(getActivity(), item)) {
            return;
        }

        floatingMenu = popupMenuHelper.createMenu(getActivity(), view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Actions are told apart by the tag strings of the menu's views, so those tags
                // must be set by the menu helper.
                if (v.getTag().equals("TAG_EDIT")) {
                    // edit
                    editItem(item, position);
                } else if (v.getTag().equals("TAG_SHARE")) {
                    // share
                    shareItem(item);
                } else if (v.getTag().equals("TAG_DELETE")) {
                    deleteItem(item, position);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatingMenu != null) {
                    floatingMenu.toggle(true);
                }
            }
        }, 300);
        setHostMaskVisible(true);
        StatusBarUtils.setStatusBarColor(activity, R.color.half_transparent);
    }

    @Override
    public void onGalleryItemNameClickListener(int position, GalleryItem item) {
        showRenameDialog(position, item);
    }

    /**
     * Also clears the progress bar that showLoading made visible.
     */
    private void updateEmptyState(int count) {
        progressBar.setVisibility(View.INVISIBLE);
        if (count > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);
        } else {
            recyclerView.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the host is a SearchActivity.
     */
    private void setHostMaskVisible(boolean visible) {
        if (activity instanceof SearchActivity) {
            ((SearchActivity) activity).setMaskVisible(visible);
        }
    }

    /**
     * Reloads only when the text differs from the current query; use updateQuery with forceUpdate
     * to reload the same text.
     */
    public void setQuery(String query) {
        updateQuery(query, false);
    }

    /**
     * The message depends on whether the item is a note or a folder. The dialog is not cancelable,
     * so only its buttons close it. Confirming reloads the results right after the delete call
     * returns.
     */
    private void showDeleteDialog(final GalleryItem item, final int position) {
        CustomDialog.NormalDialogBuilder dialogBuilder
                = new CustomDialog.NormalDialogBuilder(context);
        String msg;
        if (item.getType() == GalleryItem.TYPE_NOTE) {
            msg = getString(R.string.notelist_alert_delete_mesg);
        } else {
            msg = getString(R.string.notelist_delete_folder);
        }

        Dialog dialog = dialogBuilder
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(msg)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (item.getType() == GalleryItem.TYPE_NOTE) {
                            NoteDbHelper.deleteNoteInBackground(item.getNote());
                        } else if (item.getType() == GalleryItem.TYPE_CATEGORY) {
                            CategoryDBHelper.markDeleted(item.getCategory());
                        }
                        loadData();
                    }
                }).create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The parent uuid uses the literal key "KEY_PARENT_UUID", the same one the note intent uses
     * for a note's parent.
     */
    public static SearchResultFragment newInstance(@SearchType int type, String query, String parentUuid) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE_KEY, type);
        bundle.putString(QUERY_KEY, query);
        bundle.putString("KEY_PARENT_UUID", parentUuid);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Requires non-null arguments, a host that is a BleBaseActivity, and recyclerView already
     * assigned by initView. It ends by starting the first load.
     */
    @Override
    protected void initArguments(Bundle arguments) {
        super.initArguments(arguments);
        adapter = new GalleryAdapter((BleBaseActivity) getActivity());
        recyclerView.setAdapter(adapter);
        query = arguments.getString(QUERY_KEY);
        type = arguments.getInt(TYPE_KEY);
        parentUuid = arguments.getString("KEY_PARENT_UUID");
        loadData();
    }

    /**
     * query must be non-null because equals is called on it; forceUpdate reloads even when the
     * text is unchanged.
     */
    public void updateQuery(String query, boolean forceUpdate) {
        if (!query.equals(this.query) || forceUpdate) {
            this.query = query;
            loadData();
        }
    }

    /**
     * Closes the menu first. With storage permission already held, it exports at once; otherwise
     * it asks, exporting on grant and showing a toast and restoring the status bar colour on
     * denial.
     */
    private void shareItem(final GalleryItem item) {
        dismissMenu();
        if (com.yanzhenjie.permission.AndPermission.hasPermissions(context, LanguageUtils.getStoragePermissions())) {
            exportItem(item);
        } else {
            com.yanzhenjie.permission.AndPermission.with(context).runtime().permission(LanguageUtils.getStoragePermissions())
                    .onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            AnalyticsTracker.requireInstance().trackAllowStorage();
                            exportItem(item);
                        }
                    }).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    // deny permission
                    AnalyticsTracker.requireInstance().trackRefuseStorage();
                    StatusBarUtils.setStatusBarColor(activity, R.color.alertview_bgColor_alert);
                    ToastUtils.makeToast(getActivity(), R.string.system_msg_open_storage_permission_android, Toast.LENGTH_SHORT).show();
                }
            }).start();
        }
    }

    private void editItem(GalleryItem item, int position) {
        dismissMenu();
        showRenameDialog(position, item);
    }

    /**
     * Waits 300 ms, then clears the mask and status bar tint before opening the share dialog.
     * Result callbacks post through BaseApplication.mainHandler before showing toasts or using the
     * clipboard.
     */
    private void exportItem(final GalleryItem item) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setHostMaskVisible(false);
                StatusBarUtils.setStatusBarColor(activity, R.color.alertview_bgColor_alert);

                ShareUtils.createShareDialog(getActivity(), item, new ShareFragment.ShareListener() {
                    @Override
                    public void onResult(boolean success, final String result) {
                        BaseApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.makeToast(getActivity(), result, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onCopyLine(final boolean success, final String content, final String result) {
                        BaseApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.makeToast(getActivity(), result, Toast.LENGTH_LONG).show();
                                // Content is copied only on success; the result toast appears in
                                // both cases.
                                if (success) {
                                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(content);
                                }
                            }
                        });
                    }

                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onShow() {

                    }
                });
            }
        }, 300);
    }

    /**
     * Only note deletions send the "tap_delete" analytics event; categories get the dialog without
     * it.
     */
    private void deleteItem(GalleryItem item, int position) {
        dismissMenu();
        showDeleteDialog(item, position);
        if (item.getType() == GalleryItem.TYPE_NOTE) {
            MobclickAgent.onEvent(context, "tap_delete");
        }
    }


    /**
     * While a menu exists every outside touch is consumed. The menu is dismissed only when
     * floatingMenu.isOpen() is true.
     */
    public boolean onTouchOutside(View view, MotionEvent event) {
        if (floatingMenu != null && floatingMenu.isOpen()) {
            dismissMenu();
            return true;
        }

        // Example: within the 300 ms before the menu opens, floatingMenu is set but not open, so
        // the touch is consumed without dismissing it. With no menu, the touch passes on.
        return floatingMenu != null;
    }

    /**
     * Does nothing if no menu was ever created. Clearing floatingMenu lets the next menu open and
     * makes onTouchOutside stop consuming touches.
     */
    private void dismissMenu() {
        if (popupMenuHelper == null) {
            return;
        }
        popupMenuHelper.dismissMenu();
        floatingMenu = null;
        setHostMaskVisible(false);
        StatusBarUtils.setStatusBarColor(activity, R.color.alertview_bgColor_alert);
    }

    /**
     * Reloads the note or category through its helper before setting the name and marking it
     * modified. Only the row at the clicked position is rebound.
     */
    private void renameItem(final int position, GalleryItem item, final String name) {
        if (item.getType() == GalleryItem.TYPE_NOTE) {
            Note note = item.getNote();
            NoteDbHelper.refreshNote(note);
            note.setNoteName(name);
            NoteDbHelper.markModified(note);
        } else if (item.getType() == GalleryItem.TYPE_CATEGORY) {
            Category category = item.getCategory();
            CategoryDBHelper.refresh(category);
            category.setName(name);
            CategoryDBHelper.markModified(category);
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Applies the same sync check as the menu. The listener is set again on each call so it
     * captures this position and item, and the input starts with the current name.
     */
    private void showRenameDialog(final int position, final GalleryItem item) {
        if (!SyncGuard.checkItemNotSyncing(getActivity(), item)) {
            return;
        }

        MobclickAgent.onEvent(context, "tap_rename");
        if (renameDialog == null) {
            renameDialog = new RenameNotePopup(context);
        }
        renameDialog.setListener(new RenameNotePopup.OnRenameListener() {
            @Override
            public void onConfirm() {
                String newName = renameDialog.getInputText();
                // An empty name keeps the dialog open and shows a toast; any other text renames
                // and closes it.
                if (newName.length() > 0) {
                    renameItem(position, item, newName);
                    renameDialog.dismiss();
                } else {
                    ToastUtils.makeToast(getActivity(), R.string.notelist_rename_view_name_nil, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDismiss() {
            }
        });
        if (item.getType() == GalleryItem.TYPE_NOTE) {
            renameDialog.setInputText(item.getNote().getNoteName());
        } else {
            renameDialog.setInputText(item.getCategory().getName());
        }

        // Centred over the grid and shifted upward by the x246 dimension.
        renameDialog.showAtLocation(recyclerView, Gravity.CENTER
                , 0, -((int) getResources().getDimension(R.dimen.x246)));
    }
}
