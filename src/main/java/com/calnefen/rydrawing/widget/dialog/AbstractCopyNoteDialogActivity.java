/*
 * Base for the copy-note dialog activities. It reads the note's sign, id and oprNo from the
 * launching intent and reads them again on each new intent. It closes itself when an IntValue
 * event on the RxBus carries the subclass's mode.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.event.IntValue;
import com.calnefen.rydrawing.event.RxBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public abstract class AbstractCopyNoteDialogActivity extends BleBaseActivity {
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final String KEY_SIGN = "key_sign";
    public static final String KEY_NOTE_ID = "key_note_id";
    public static final String KEY_OPR_NO = "key_opr_no";

    protected String sign;
    protected String noteId;
    protected int oprNo;


    private void readIntent(Intent intent) {
        sign = intent.getStringExtra(KEY_SIGN);
        noteId = intent.getStringExtra(KEY_NOTE_ID);
        // Missing extras leave sign and noteId null and oprNo 0.
        oprNo = intent.getIntExtra(KEY_OPR_NO, 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent(getIntent());

        subscribeCloseEvents();
    }

    private void subscribeCloseEvents() {
        // The subscription is tied to the DESTROY event, and finish runs on the main thread;
        // MODE_FIRST events close the preview dialog and MODE_SECOND events close the login
        // dialog.
        RxBus.getInstance().observe(IntValue.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<IntValue>() {
                    @Override
                    public void accept(IntValue event) throws Exception {
                        if (event.value == getMode()) {
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
    }

    abstract int getMode();

    /**
     * Back presses are swallowed, so the dialog closes only through its buttons or a bus event.
     */
    @Override
    public void onBackPressed() {
        //ignore
    }
}
