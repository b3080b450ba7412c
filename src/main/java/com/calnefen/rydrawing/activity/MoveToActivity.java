/*
 * Loads the notes named by the incoming id array and asks the presenter for the notebooks. The
 * result fills two parallel lists: the categories and the names the adapter shows. A tap hands the
 * notes and the category at that position to the presenter, and its success callback sets the
 * result and finishes.
 */
package com.calnefen.rydrawing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.moveto.MoveToContract;
import com.calnefen.rydrawing.moveto.MoveToPresenter;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.NoteDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the notebooks; tapping one moves the notes whose ids came in "KEY_MOVE_NOTE_IDS" into it
 * and returns result code 100, which ends the gallery's batch mode.
 */
public class MoveToActivity extends BaseActivity implements MoveToContract.MoveToView {
    public static final int RESULT_MOVED = 100;

    private MoveToPresenter movePresenter;
    private List<Note> notes;
    /**
     * Kept index-aligned with the adapter rows; showCategories clears and refills both together.
     */
    private final List<Category> categories = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_move_to);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        long[] ids = getIntent().getLongArrayExtra("KEY_MOVE_NOTE_IDS");
        // Without ids the note list is empty, so a tap still reaches the presenter, but with no
        // notes.
        notes = ids == null ? new ArrayList<Note>() : NoteDbHelper.getNotesByIds(ids);

        listAdapter = new ArrayAdapter<>(this, R.layout.note_item_move_to, R.id.tv_name);
        ListView listView = findViewById(R.id.lv_categories);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes categories directly, which relies on that alignment
                // with the adapter.
                movePresenter.moveNotes(notes, categories.get(position));
            }
        });

        movePresenter = new MoveToPresenter(this);
        movePresenter.loadCategories();
    }

    @Override
    protected void onDestroy() {
        // Releases the presenter before the activity is torn down.
        movePresenter.dispose();
        super.onDestroy();
    }

    @Override
    public void showCategories(List<Category> list) {
        categories.clear();
        listAdapter.clear();
        // A null list leaves both lists empty, so no rows show.
        if (list == null) {
            return;
        }
        categories.addAll(list);
        for (Category category : list) {
            listAdapter.add(category.getName());
        }
    }

    @Override
    public void onMoveSuccess(Category category) {
        // Only the result code reaches the caller; the category itself is not passed back.
        setResult(RESULT_MOVED);
        finish();
    }
}
