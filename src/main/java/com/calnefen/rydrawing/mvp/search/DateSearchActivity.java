/*
 * Screen that searches notes by date range. On first window focus it opens a date-filter popup
 * under the title bar; picking a range writes the formatted range into the search bar and asks the
 * presenter to search, and results return through showNotes, which diffs them into a grid adapter.
 * Tapping a note or content item opens it in SalonActivity. The popup is built lazily, reused,
 * closed by back press and dismissed on destroy.
 */
package com.calnefen.rydrawing.mvp.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.presenter.search.SearchPresenter;
import com.calnefen.rydrawing.presenter.search.contract.SearchResultView;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.TimeLineUtils;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.widget.datefilter.DateFilterPopup;
import com.calnefen.rydrawing.widget.gallery.GalleryAdapter;
import com.calnefen.rydrawing.widget.gallery.GalleryDecoration;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;

import java.util.List;

@Route(path = "/note/search/date")
public class DateSearchActivity extends BaseActivity<SearchPresenter> implements SearchContract.View2,
    SearchResultView {
  private static final String TAG = "DateSearchActivity";
  // Title bar
  private RelativeLayout titleBar;
  private LinearLayout searchBar;
  private TextView filterDateView;
  private DateFilterPopup datePopup;

  private RecyclerView recyclerView;
  private GalleryAdapter galleryAdapter;
  private LinearLayout noNoteLayout;

  /**
   * Cleared after the first focused window, so the popup opens by itself only once; later focus
   * gains, such as returning from SalonActivity, do not reopen it.
   */
  private boolean shouldShowFilter = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.note_activity_date_search);

    // Views are found first because the list and search bar setup read the fields findViews
    // assigns.
    findViews();
    setUpResultList();
    setUpSearchBar();
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (datePopup != null && datePopup.isShowing()) {
      datePopup.dismiss();
    }
    datePopup = null;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Waiting for focus means the title bar anchor is attached to a shown window when
    // showAsDropDown runs.
    if (hasFocus && shouldShowFilter) {
      showDateFilter();
      shouldShowFilter = false;
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open popup; only a second back leaves the screen.
    if (datePopup != null && datePopup.isShowing()) {
      datePopup.dismiss();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void showDateFilter() {
    // Built once and reused. The listener formats both times with TimeLineUtils and joins them
    // with a hyphen, so start A and end B show as A-B.
    if (datePopup == null) {
      datePopup = new DateFilterPopup(this);
      datePopup.setListener((startTime, endTime) -> {
        String startDate = TimeLineUtils.formatDateTime(startTime);
        String endDate = TimeLineUtils.formatDateTime(endTime);
        String text = startDate + "-" + endDate;
        filterDateView.setText(text);
        presenter.searchByDate(startTime, endTime, null);
      });
    }
    if (!datePopup.isShowing()) {
      datePopup.showAsDropDown(titleBar);
    }
  }

  private void findViews() {
    titleBar = (RelativeLayout) findViewById(R.id.rl_title);
    searchBar = (LinearLayout) findViewById(R.id.ll_search_bar);
    filterDateView = (TextView) findViewById(R.id.tv_filter_date);
    recyclerView = (RecyclerView) findViewById(R.id.rv_search_note);
    noNoteLayout = (LinearLayout) findViewById(R.id.ll_no_note);
  }

  private void setUpSearchBar() {
    searchBar.setOnClickListener(v -> {
      if (datePopup == null || !datePopup.isShowing()) {
        showDateFilter();
      }
    });
  }

  private void setUpResultList() {
    galleryAdapter = new GalleryAdapter(this);
    galleryAdapter.setListener(new GalleryAdapter.GalleryActionListener() {

      @Override
      public void onPopupMenuClick(View view, GalleryItem item) {

      }

      @Override
      public void onTitleClick(GalleryItem item, TextView view) {

      }

      @Override
      public void onItemClick(View view, int position, GalleryItem item) {
        // Only item types 1 and 5 open the note
        if(item.getType() != GalleryItem.TYPE_NOTE && item.getType() != GalleryItem.TYPE_CONTENT){
          return;
        }
        // The note's uuid is always passed, the parent uuid only when non-empty; both
        // gallery-origin extras are set, one boolean and one int 0.
        Intent intent = new Intent(DateSearchActivity.this, SalonActivity.class);
        intent.putExtra("KEY_NOTE_UUID", item.getNote().getUuid());
        if (!TextUtils.isEmpty(item.getNote().getParentUuid())) {
          intent.putExtra("KEY_PARENT_UUID", item.getNote().getParentUuid());
        }
        intent.putExtra("isFromGallery", true);
        intent.putExtra("KEY_IS_FROM_GALLERY", 0);
        startActivity(intent);

      }

      @Override
      public void onItemChecked(int count) {

      }

      @Override
      public boolean onItemLongClick(int position, GalleryItem item) {
        return false;
      }

    });
    // Two columns, or three on a large screen; isRowStart repeats this rule, so both must change
    // together.
    int spanCount = 2;
    if (UiUtils.isLargeScreen(getResources())) {
      spanCount = 3;
    }


    recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
    recyclerView.addItemDecoration(new GalleryDecoration(this,
        new GalleryDecoration.SectionTypeProvider() {
          @Override
          public int getSectionType(int position) {
            return galleryAdapter.getContentItemType(position);
          }

          // Tells the decoration whether a position begins a grid row. Negative positions and
          // section rows count as starts; otherwise it walks back to the nearest section row,
          // counting steps in pos, and the item starts a row when pos % spanCount is 1. With
          // spanCount 2 and a section at 3: item 4 gives pos 1, true; item 5 gives pos 2, false;
          // item 6 gives pos 3, true.
          @Override
          public boolean isRowStart(int position) {
            if (position < 0) {
              return true;
            }
            // Section types 4, 0 and 5 are title rows
            if (getSectionType(position) == GalleryItem.TYPE_TIMELINE
                || getSectionType(position) == GalleryItem.TYPE_HEAD
                || getSectionType(position) == GalleryItem.TYPE_CONTENT) {
              return true;
            }
            // Position 0 skips the walk and counts as a start; when no section row precedes, the
            // loop stops at 0 without checking it, so pos equals the original position.
            if (position > 0) {
              int pos = 0;
              while (position > 0) {
                if (getSectionType(position) == GalleryItem.TYPE_TIMELINE
                    || getSectionType(position) == GalleryItem.TYPE_HEAD
                    || getSectionType(position) == GalleryItem.TYPE_CONTENT) {
                  break;
                }
                pos++;
                position--;
              }

              int spanCount = 2;
              if (UiUtils.isLargeScreen(getResources())) {
                spanCount = 3;
              }
              if (pos % (spanCount) != 1) {
                return false;
              }
            }

            return true;
          }
        },
        getResources().getDimensionPixelSize(R.dimen.gallery_item_left_padding),
        getResources().getDimensionPixelOffset(R.dimen.search_result_padding_top)));

    recyclerView.setAdapter(galleryAdapter);


    // The back arrow goes through onBackPressed, so it also closes an open popup first.
    findViewById(R.id.iv_back).setOnClickListener((v) -> onBackPressed());
  }

  @Override
  public void showNotes(List<GalleryItem> notes) {
    noNoteLayout.setVisibility(ListUtils.isListEmpty(notes) ? View.VISIBLE : View.GONE);

    // The diff is computed against the adapter's current items before setItems replaces them, then
    // dispatched so only changed rows rebind; detecting moves is on.
    List<GalleryItem> oldItems = galleryAdapter.getItems();
    DiffUtil.DiffResult result = DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, notes), true);
    galleryAdapter.setItems(notes);
    result.dispatchUpdatesTo(galleryAdapter);
  }
}
