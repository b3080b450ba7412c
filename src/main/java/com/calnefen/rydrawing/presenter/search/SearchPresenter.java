/*
 * Runs the date query on an io thread, wraps each Note in a GalleryItem and hands the list to the
 * view on the main thread. The chain is bound through bindUntilEvent to the CLEAR lifecycle event,
 * so results stop being delivered once the view model is cleared.
 */
package com.calnefen.rydrawing.presenter.search;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.mvp.search.SearchContract;
import com.calnefen.rydrawing.presenter.search.contract.SearchResultView;
import com.calnefen.rydrawing.store.NoteDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Searches the notes by creation date, off the main thread, and hands the found notes to the
 * view.
 */
public class SearchPresenter extends BaseViewModel<SearchContract.Presenter, SearchResultView>
        implements SearchContract.Presenter {

    public SearchPresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * Notes created from startTime to endTime, both included; with a category uuid only that
     * category's notes, with null all notes.
     */
    public void searchByDate(final long startTime, final long endTime, final String categoryUuid) {
        Observable.fromCallable(new Callable<List<GalleryItem>>() {
            @Override
            public List<GalleryItem> call() {
                // TextUtils.isEmpty treats an empty string like null here, so either one runs the
                // query over all categories.
                List<Note> notes = TextUtils.isEmpty(categoryUuid)
                        ? NoteDbHelper.getNotesBetween(startTime, endTime)
                        : NoteDbHelper.getNotesBetween(categoryUuid, startTime, endTime);
                // Each note becomes one item, in the same order; no notes gives an empty list,
                // which is still passed to the view.
                List<GalleryItem> items = new ArrayList<>();
                for (Note note : notes) {
                    GalleryItem item = new GalleryItem();
                    item.setNote(note);
                    items.add(item);
                }
                return items;
            }
        }).compose(this.<List<GalleryItem>>bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(List<GalleryItem> items) {
                        // Runs on the main thread because of observeOn above.
                        view.showNotes(items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors are only logged, and the view is not told, so its list keeps
                        // whatever it showed before.
                        Log.e("SearchPresenter", "Date search failed", throwable);
                    }
                });
    }
}
