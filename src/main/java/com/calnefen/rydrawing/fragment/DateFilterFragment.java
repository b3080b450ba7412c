/*
 * Shows a full-screen, top-anchored date-range picker whose calendar marks the days on which notes
 * or categories were created, then reports the chosen range to a listener as epoch milliseconds.
 * The marked days come from one of two sources picked in onCreate: a gallery list passed as
 * arguments, or database queries scoped by an optional category id. loadSchemeDates builds those
 * marks on an IO thread and hands growing snapshots to the calendar on the main thread.
 * Range-select callbacks keep startDate and endDate in step with the two date labels and the
 * submit button, and onClick turns them into a start-of-day to end-of-day span before dismissing.
 */
package com.calnefen.rydrawing.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.haibin.calendarview.CalendarView;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.cache.AnalyticsTracker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DateFilterFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = DateFilterFragment.class.getSimpleName();

    private static final String GALLERY_LIST_KEY = "KEY_GALLERY_LIST";
    private static final String CATEGORY_ID_KEY = "KEY_CATEGORY_ID";

    private LinearLayout backgroundLayout;
    private TextView monthText;
    private ImageView prevMonthButton;
    private ImageView nextMonthButton;
    private CalendarView calendarView;
    private TextView startDateText;
    private TextView endDateText;
    private Button submitButton;
    /**
     * First day of the current selection; null when nothing is picked or after a selection is
     * cleared, which also disables submit.
     */
    private com.haibin.calendarview.Calendar startDate;
    /**
     * Last day of the current selection; equals startDate right after the first tap, so a single
     * day is a valid range.
     */
    private com.haibin.calendarview.Calendar endDate;
    /**
     * Held so onDestroy can stop a still-running scheme load from delivering into views that are
     * gone.
     */
    private Disposable schemeDisposable;
    private OnSearchListener onSearchListener;
    /**
     * Non-null only for instances made by newGalleryInstance; this is what selects the gallery
     * source over the database source.
     */
    private ArrayList<GalleryItem> galleryItems;
    /**
     * Empty means no category filter, which also adds every category's creation date to the marks.
     */
    private String categoryId = "";

    @Override
    public int getTheme() {
        return R.style.DateFilterDialog;
    }

    /**
     * With no arguments, galleryItems stays null and categoryId stays empty, so the marks come
     * from all categories plus the unfiltered note query.
     */
    public static DateFilterFragment newInstance() {
        return new DateFilterFragment();
    }

    public static DateFilterFragment newGalleryInstance(ArrayList<GalleryItem> galleryItems) {
        DateFilterFragment instance = new DateFilterFragment();
        Bundle data = new Bundle();
        data.putParcelableArrayList(GALLERY_LIST_KEY, galleryItems);
        instance.setArguments(data);

        return instance;
    }

    public static DateFilterFragment newCategoryInstance(String categoryId) {
        DateFilterFragment instance = new DateFilterFragment();
        Bundle data = new Bundle();
        data.putString(CATEGORY_ID_KEY, categoryId);
        instance.setArguments(data);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the theme from getTheme so the frameless dialog and its window both take the
        // DateFilterDialog style.
        setStyle(STYLE_NO_FRAME, getTheme());

        if (getArguments() != null && getArguments().containsKey(GALLERY_LIST_KEY)) {
            galleryItems = getArguments().getParcelableArrayList(GALLERY_LIST_KEY);
        }

        if (getArguments() != null && getArguments().containsKey(CATEGORY_ID_KEY)) {
            categoryId = getArguments().getString(CATEGORY_ID_KEY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside the content cancels the dialog, matching the background-click dismissal
        // in onClick.
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();

            //dialog top
            params.gravity = Gravity.TOP | Gravity.CENTER;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The platform applies setStatusBarColor only when this flag is set on the window, so
            // the next line depends on it.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(Color.WHITE);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Logger.debug(TAG, "showed ");
                // Runs after the window is shown so the calendar is laid out before jumping to
                // today's month.
                calendarView.scrollToCurrent();
            }
        });
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_dialog_date_filter, container, false);
        backgroundLayout = (LinearLayout) view;
        monthText = view.findViewById(R.id.text_month);
        prevMonthButton = view.findViewById(R.id.prev_month);
        nextMonthButton = view.findViewById(R.id.next_month);
        calendarView = view.findViewById(R.id.calendar_view);
        startDateText = view.findViewById(R.id.start_date_text);
        endDateText = view.findViewById(R.id.end_date_text);
        submitButton = view.findViewById(R.id.submit);
        // The calendar opens on the current month, which setRange makes the last allowed month, so
        // there is nothing later to move to yet.
        nextMonthButton.setEnabled(false);

        loadSchemeDates();
        bindListeners();

        return view;
    }

    private void loadSchemeDates() {
        updateMonthTitle(calendarView.getCurYear(), calendarView.getCurMonth());

        // Limits selection and scrolling to the span from 2014-01-01 through today, which the
        // month-change listener reads back to enable or disable the arrows.
        calendarView.setRange(2014, 1, 1, calendarView.getCurYear(), calendarView.getCurMonth(), calendarView.getCurDay());
        Observable<HashMap<String, com.haibin.calendarview.Calendar>> observable;
        if (galleryItems == null) {
            observable = buildCategorySchemes();
        } else {
            observable = buildGallerySchemes();
        }

        // Subscribing starts the query on the IO scheduler; each emitted map replaces the
        // calendar's marks on the main thread, so later emissions supersede earlier partial ones.
        schemeDisposable = observable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HashMap<String, com.haibin.calendarview.Calendar>>() {
                    @Override
                    public void accept(HashMap<String, com.haibin.calendarview.Calendar> map) {
                        calendarView.setSchemeDate(map);
                    }
                });
    }

    /**
     * Emits a copy of the map each time its size lands on a multiple of 20, so marks appear while
     * large tables are still being read, then emits the full map and completes. Copies are sent
     * because the original keeps being filled on the IO thread. A repeated day leaves the size
     * unchanged, so the same snapshot can be sent again while the size sits on a multiple of 20.
     */
    Observable<HashMap<String, com.haibin.calendarview.Calendar>> buildCategorySchemes() {
        return Observable.create(new ObservableOnSubscribe<HashMap<String, com.haibin.calendarview.Calendar>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, com.haibin.calendarview.Calendar>> emitter) {
                HashMap<String, com.haibin.calendarview.Calendar> map = new HashMap<>(16);

                // Category creation dates are added only when no category id is set; a scoped
                // instance marks only its notes' dates.
                if (TextUtils.isEmpty(categoryId)) {
                    for (Category category : CategoryDBHelper.getAll()) {
                        long timestamp = category.getCreateDate();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(timestamp);
                        com.haibin.calendarview.Calendar calendarObj = new com.haibin.calendarview.Calendar();
                        calendarObj.setYear(calendar.get(Calendar.YEAR));
                        // java.util.Calendar months run from 0, the calendar view's from 1: a
                        // March timestamp gives MONTH 2, stored as month 3.
                        calendarObj.setMonth(calendar.get(Calendar.MONTH) + 1);
                        calendarObj.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                        // Keyed by the calendar's toString, the form setSchemeDate matches days
                        // against; several items created on one day share one entry.
                        map.put(calendarObj.toString(), calendarObj);
                        if (map.size() % 20 == 0) {
                            emitter.onNext(new HashMap<>(map));
                        }
                    }
                }

                for (Note note : NoteDbHelper.getNotes(categoryId)) {
                    long timestamp = note.getCreateDate();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(timestamp);
                    com.haibin.calendarview.Calendar calendarObj = new com.haibin.calendarview.Calendar();
                    calendarObj.setYear(calendar.get(Calendar.YEAR));
                    calendarObj.setMonth(calendar.get(Calendar.MONTH) + 1);
                    calendarObj.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                    map.put(calendarObj.toString(), calendarObj);
                    if (map.size() % 20 == 0) {
                        emitter.onNext(new HashMap<>(map));
                    }
                }

                // Sends the final complete map, which covers any remainder after the last multiple
                // of 20 and also covers an empty result.
                emitter.onNext(map);
                emitter.onComplete();
            }
        });
    }

    /**
     * Same batching as buildCategorySchemes, but reads the passed gallery list and keeps only note
     * and category items, skipping any other item type.
     */
    Observable<HashMap<String, com.haibin.calendarview.Calendar>> buildGallerySchemes() {
        return Observable.create(new ObservableOnSubscribe<HashMap<String, com.haibin.calendarview.Calendar>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, com.haibin.calendarview.Calendar>> emitter) {
                HashMap<String, com.haibin.calendarview.Calendar> map = new HashMap<>(16);
                for (GalleryItem galleryItem : galleryItems) {
                    if (galleryItem.getType() == GalleryItem.TYPE_NOTE || galleryItem.getType() == GalleryItem.TYPE_CATEGORY) {
                        long timestamp = galleryItem.getCreateDate();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(timestamp);
                        com.haibin.calendarview.Calendar calendarObj = new com.haibin.calendarview.Calendar();
                        calendarObj.setYear(calendar.get(Calendar.YEAR));
                        calendarObj.setMonth(calendar.get(Calendar.MONTH) + 1);
                        calendarObj.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                        Logger.debug(TAG, "category create date: " + calendarObj.toString());
                        map.put(calendarObj.toString(), calendarObj);
                        if (map.size() % 20 == 0) {
                            emitter.onNext(new HashMap<>(map));
                        }
                    }
                }
                emitter.onNext(map);
                emitter.onComplete();
            }
        });
    }

    private void bindListeners() {
        backgroundLayout.setOnClickListener(this);

        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                updateMonthTitle(year, month);
                com.haibin.calendarview.Calendar maxCalendar = calendarView.getMaxRangeCalendar();
                // Disables the next arrow once the shown month reaches the range's last month;
                // with the range ending today, the current month triggers it.
                if (year >= maxCalendar.getYear() && month >= maxCalendar.getMonth()) {
                    nextMonthButton.setEnabled(false);
                } else {
                    nextMonthButton.setEnabled(true);
                }

                com.haibin.calendarview.Calendar minCalendar = calendarView.getMinRangeCalendar();
                // Mirror check for the first allowed month, so the previous arrow goes off at
                // January 2014.
                if (year <= minCalendar.getYear() && month <= minCalendar.getMonth()) {
                    prevMonthButton.setEnabled(false);
                } else {
                    prevMonthButton.setEnabled(true);
                }
            }
        });

        calendarView.setOnCalendarRangeSelectListener(new CalendarView.OnCalendarRangeSelectListener() {
            @Override
            public void onCalendarSelectOutOfRange(com.haibin.calendarview.Calendar minRangeCalendar) {

            }

            @Override
            public void onCalendarRangeSelect(com.haibin.calendarview.Calendar calendar, boolean isEnd) {
                // picking the start date again as the end clears the selection
                if (isEnd && null != startDate && startDate.equals(calendar)) {
                    calendarView.clearSelectRange();
                    startDate = null;
                    endDate = null;
                    startDateText.setText(R.string.notelist_default_sort_calendar_start);
                    endDateText.setText(R.string.notelist_default_sort_calendar_end);
                    submitButton.setEnabled(false);
                    return;
                }

                Calendar theCalendar = Calendar.getInstance();
                // Converts back to a zero-based month for java.util.Calendar before formatting the
                // label.
                theCalendar.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
                String calendarText = DateUtils.formatDateTime(getActivity(), theCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR);
                // A first tap sets both labels and both fields to the same day, so submit can be
                // used before an end is picked; a second tap only moves the end.
                if (!isEnd) {
                    startDateText.setText(calendarText);
                    startDate = calendar;
                }
                endDateText.setText(calendarText);
                endDate = calendar;
                // Submit stays off until a start exists, which guarantees onClick has both dates
                // when it reads them.
                submitButton.setEnabled(null != startDate);
            }

            @Override
            public void onSelectOutOfRange(com.haibin.calendarview.Calendar calendar, boolean isEnd) {

            }
        });

        prevMonthButton.setOnClickListener(this);
        nextMonthButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void updateMonthTitle(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // Day 1 is fixed because only the month and year are shown in the title.
        calendar.set(year, month - 1, 1);
        String dispText = DateUtils.formatDateTime(getActivity(), calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
        monthText.setText((dispText));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == prevMonthButton.getId()) {
            calendarView.scrollToPre(true);
        } else if (v.getId() == nextMonthButton.getId()) {
            calendarView.scrollToNext(true);
        } else if (v.getId() == submitButton.getId()) {
            // The tap is recorded even when no listener is set; the dialog is dismissed in both
            // cases.
            AnalyticsTracker.requireInstance().trackSortCalendarSearchButton();

            // onSearch
            if (null != onSearchListener) {
                Calendar endObj = Calendar.getInstance();
                // The end is pushed to 23:59:59 so items created during the final day fall inside
                // the range; its milliseconds keep whatever getInstance returned.
                endObj.set(endDate.getYear(), endDate.getMonth() - 1, endDate.getDay(), 23, 59, 59);
                Calendar startObj = Calendar.getInstance();
                // The start is pinned to 00:00:00.000: picking 5 to 7 March yields 5 March
                // 00:00:00.000 through 7 March 23:59:59 in the device time zone.
                startObj.set(startDate.getYear(), startDate.getMonth() - 1, startDate.getDay(), 0, 0, 0);
                startObj.set(Calendar.MILLISECOND, 0);

                onSearchListener.onRangeSelected(startObj.getTimeInMillis(), endObj.getTimeInMillis());
            }
            dismiss();
        } else if (v.getId() == backgroundLayout.getId()) {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // Disposing stops an unfinished scheme load from calling setSchemeDate after the fragment
        // is destroyed.
        if (null != schemeDisposable && !schemeDisposable.isDisposed()) {
            schemeDisposable.dispose();
        }
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.onSearchListener = listener;
    }

    /**
     * Receives the chosen range as inclusive epoch-millisecond bounds, start before end.
     */
    public interface OnSearchListener {
        void onRangeSelected(long startDate, long endDate);
    }
}
