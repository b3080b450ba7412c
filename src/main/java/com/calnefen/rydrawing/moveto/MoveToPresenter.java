/*
 * Moves notes between notebooks with RxJava, reading from the database on the io scheduler and
 * delivering results to the view on the main thread. loadCategories feeds the notebook list to
 * showCategories. moveNotes reassigns notes to a target notebook and, on success, tells the view
 * and posts an IdsEvent. selectCategoryAndMove looks up the default notebook and then calls
 * moveNotes. Each subscription goes into one CompositeDisposable, which dispose clears.
 */
package com.calnefen.rydrawing.moveto;

import com.calnefen.rydrawing.event.IdsEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MoveToPresenter implements MoveToContract.Presenter {

    private static final String TAG = "MoveToPresenter.java";
    public MoveToContract.MoveToView view;

    /**
     * Collects each subscription made in this presenter so dispose can cancel any that are still
     * running.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public MoveToPresenter(MoveToContract.MoveToView view) {
        this.view = view;
    }

    @Override
    public void loadCategories() {
        // Errors are not handled here: Functions.ON_ERROR_MISSING hands them to
        // RxJavaPlugins.onError.
        disposables.add(Observable.create(new ObservableOnSubscribe<List<Category>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Category>> emitter) throws Exception {
                // Runs on the io scheduler because of subscribeOn below; the list then reaches
                // showCategories on the main thread.
                emitter.onNext(CategoryDBHelper.getAll());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Category>>() {
                    @Override
                    public void accept(List<Category> categories) throws Exception {
                        // An empty result is only logged; the view still receives it.
                        if (ListUtils.isListEmpty(categories)) {
                            Logger.error(TAG,"rowrite2 没有笔记本？ 考虑其他地方可能出错");
                        }
                        view.showCategories(categories);
                    }
                }, Functions.ON_ERROR_MISSING));
    }

    @Override
    public void moveNotes(final List<Note> notes, final Category category) {
        // Nothing happens for a null or empty note list or a null target.
        if (ListUtils.isListEmpty(notes) || category == null) {
            return;
        }

        // The source notebook is read from the first note only, so the notes are taken to share
        // one parent.
        Observable<Boolean> booleanObservable = NoteDbHelper.assignNotesToCategory(notes.get(0).getParentUuid(), notes, category);
        // A null observable means no move is started and the view is never told.
        if (booleanObservable == null) {
            return;
        }
        disposables.add(
                booleanObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean success) throws Exception {
                                // A false result is ignored; on success the view is told first,
                                // then an IdsEvent carrying the target's id goes out on RxBus.
                                if (success) {
                                    view.onMoveSuccess(category);
                                    RxBus.getInstance().post(new IdsEvent(new long[]{category.getId().longValue()}));
                                }
                            }
                        }, Functions.ON_ERROR_MISSING)
        );
    }

    @Override
    public void dispose(){
        // clear() disposes the current subscriptions but leaves the CompositeDisposable usable, so
        // later calls can still add to it.
        disposables.clear();
    }

    @Override
    public void selectCategoryAndMove(final List<Note> notes){
        // getDefaultCategory runs on the io scheduler; with no observeOn here, moveNotes also
        // starts on that thread and adds its subscription from there, and only its result moves to
        // the main thread.
        disposables.add(Observable.create(new ObservableOnSubscribe<Category>() {
            @Override
            public void subscribe(ObservableEmitter<Category> emitter) throws Exception {
                // The default notebook is the target.
                Category category = CategoryDBHelper.getDefaultCategory();
                emitter.onNext(category);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Category>() {
                    @Override
                    public void accept(Category category) throws Exception {
                        moveNotes(notes, category);
                    }
                }, Functions.ON_ERROR_MISSING));
    }
}
