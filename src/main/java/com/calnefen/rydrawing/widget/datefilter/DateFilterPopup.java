/*
 * Shows a month calendar in a full-width popup where the user picks a start and an end day, and
 * reports the chosen range as epoch milliseconds to a DateRangeListener when submit is pressed.
 * The constructor inflates the layout and binds the views, then wires the listeners. That wiring
 * also limits the selectable days and starts a background load of every note's creation day, so
 * those days are marked on the calendar. Range taps update startCalendar, endCalendar and the two
 * date labels, and submit reads both fields. Dismissing the popup disposes the note load if it is
 * still running.
 */
package com.calnefen.rydrawing.widget.datefilter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.haibin.calendarview.CalendarView;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.TimeLineUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class DateFilterPopup extends PopupWindow implements View.OnClickListener {
    /**
     * Receives the picked range; it may stay null, in which case submit only dismisses the popup.
     */
    private DateRangeListener listener;
    private Disposable loadDisposable;

    private View contentView;
    private CalendarView calendarView;
    private TextView monthText;
    private TextView startDateText;
    private TextView endDateText;
    private ImageView prevMonthButton;
    private ImageView nextMonthButton;
    private Button submitButton;
    /**
     * The library's day objects for the picked start and end; they are null until a start day is
     * chosen, and are reset to null when the range is cleared.
     */
    private com.haibin.calendarview.Calendar startCalendar;
    private com.haibin.calendarview.Calendar endCalendar;

    public DateFilterPopup(Context context) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(
                R.layout.note_popup_calendar, null, false);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(contentView);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);

        // bindViews must run first because setupListeners reads the bound views and attaches
        // listeners to them.
        bindViews();
        setupListeners();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == prevMonthButton.getId()) {
            calendarView.scrollToPre(true);
        } else if (v.getId() == nextMonthButton.getId()) {
            calendarView.scrollToNext(true);
        } else if (v.getId() == submitButton.getId()) {
            AnalyticsTracker.requireInstance().trackSortCalendarSearchButton();

            if (listener != null) {
                // The library counts months from 1 while java.util.Calendar counts from 0, hence
                // the - 1; the end is placed at 23:59:59 of its day so that notes created during
                // that day fall inside the range.
                Calendar endCal = Calendar.getInstance();
                endCal.set(endCalendar.getYear(), endCalendar.getMonth() - 1,
                        endCalendar.getDay(), 23, 59, 59);
                Calendar startCal = Calendar.getInstance();
                // The start is set to 00:00:00 local time of its day, and its millisecond field is
                // cleared just below.
                startCal.set(startCalendar.getYear(), startCalendar.getMonth() - 1,
                        startCalendar.getDay(), 0, 0, 0);
                startCal.set(Calendar.MILLISECOND, 0);

                listener.onRangeSelected(startCal.getTimeInMillis(), endCal.getTimeInMillis());
            }
            // The popup closes after submit whether or not a listener is set.
            dismiss();
        }
    }

    public void setListener(DateRangeListener listener) {
        this.listener = listener;
    }

    private void setupListeners() {
        monthText.setText(TimeLineUtils.formatYearMonth(
                calendarView.getCurYear(), calendarView.getCurMonth()));
        // Selectable days run from year 2014, month 1, day 1 up to the view's current day.
        calendarView.setRange(2014, 1, 1,
                calendarView.getCurYear(),
                calendarView.getCurMonth(),
                calendarView.getCurDay());
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                monthText.setText(TimeLineUtils.formatYearMonth(year, month));
                com.haibin.calendarview.Calendar maxCalendar = calendarView.getMaxRangeCalendar();
                nextMonthButton.setEnabled((year < maxCalendar.getYear()
                        || month < maxCalendar.getMonth()));
                com.haibin.calendarview.Calendar minCalendar = calendarView.getMinRangeCalendar();
                prevMonthButton.setEnabled((year > minCalendar.getYear()
                        || month > minCalendar.getMonth()));
            }
        });
        calendarView.setOnCalendarRangeSelectListener(new CalendarView.OnCalendarRangeSelectListener() {
            @Override
            public void onCalendarSelectOutOfRange(com.haibin.calendarview.Calendar calendar) {
            }

            @Override
            public void onCalendarRangeSelect(com.haibin.calendarview.Calendar calendar, boolean isEnd) {
                // picking the start day again as the end clears the selected range
                if (isEnd && (startCalendar != null && startCalendar.equals(calendar))) {
                    calendarView.clearSelectRange();
                    startCalendar = null;
                    endCalendar = null;
                    startDateText.setText(R.string
                            .notelist_default_sort_calendar_start);
                    endDateText.setText(R.string
                            .notelist_default_sort_calendar_end);
                    submitButton.setEnabled(false);
                } else {
                    Calendar selectedDay = Calendar.getInstance();
                    // Only the date part is set, so the time of day comes from the moment
                    // getInstance ran; with only FORMAT_SHOW_YEAR the label shows the date and not
                    // that time.
                    selectedDay.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
                    String date = DateUtils.formatDateTime(AppHolder.getAppContext(),
                            selectedDay.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR);

                    // A start tap also sets the end to the same day, so a single picked day is a
                    // one-day range and submit works before an end is chosen.
                    if (!isEnd) {
                        startDateText.setText(date);
                        startCalendar = calendar;
                    }
                    endDateText.setText(date);
                    endCalendar = calendar;
                    // Submit is enabled as soon as a start exists, and endCalendar is always set
                    // along with it, so both fields are non-null whenever the button can be
                    // pressed.
                    submitButton.setEnabled(startCalendar != null);
                }
            }

            @Override
            public void onSelectOutOfRange(com.haibin.calendarview.Calendar calendar, boolean isEnd) {
            }
        });
        prevMonthButton.setOnClickListener(this);
        nextMonthButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        loadSchemes();

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (loadDisposable != null && !loadDisposable.isDisposed()) {
                    loadDisposable.dispose();
                }
            }
        });
    }

    private void bindViews() {
        calendarView = contentView.findViewById(R.id.calendar_view);
        monthText = contentView.findViewById(R.id.text_month);
        prevMonthButton = contentView.findViewById(R.id.prev_month);
        nextMonthButton = contentView.findViewById(R.id.next_month);
        startDateText = contentView.findViewById(R.id.start_date_text);
        endDateText = contentView.findViewById(R.id.end_date_text);
        submitButton = contentView.findViewById(R.id.submit);
    }

    private void loadSchemes() {
        loadDisposable = Observable.create(new ObservableOnSubscribe<HashMap<String, com.haibin.calendarview.Calendar>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, com.haibin.calendarview.Calendar>> emitter) {
                // Keys are the library day's toString, so several notes on the same day collapse
                // into one entry.
                HashMap<String, com.haibin.calendarview.Calendar> map = new HashMap<>(16);

                List<Note> notes = NoteDbHelper.getNotes("");
                for (Note note : notes) {
                    long time = note.getCreateDate();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(time);

                    com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
                    calendar.setYear(cal.get(Calendar.YEAR));
                    calendar.setMonth(cal.get(Calendar.MONTH) + 1);
                    calendar.setDay(cal.get(Calendar.DAY_OF_MONTH));
                    map.put(calendar.toString(), calendar);
                    // publish the marked days in batches while the notes are still being read
                    if (map.size() % 20 == 0) {
                        emitter.onNext(new HashMap<>(map));
                    }
                }

                // The full map is emitted last; when there are no notes it is empty and the
                // calendar gets an empty scheme map.
                emitter.onNext(map);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HashMap<String, com.haibin.calendarview.Calendar>>() {
                    @Override
                    public void accept(HashMap<String, com.haibin.calendarview.Calendar> schemeMap) {
                        // Each emission replaces the calendar's scheme dates with that snapshot,
                        // which grows as the batches arrive.
                        calendarView.setSchemeDate(schemeMap);
                    }
                });
    }

    public interface DateRangeListener {
        void onRangeSelected(long startTime, long endTime);
    }
}
