/*
 * Lists notes that match a search query. It asks NoteFetcher for matches using the query, search
 * type and parent uuid, then re-reads each match from the database. Missing notes and those with
 * status 4 are removed. The type and query come from intent extras and are kept across state
 * saves.
 */
package com.calnefen.rydrawing.activity;

import android.os.Bundle;

import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.NoteFetcher;

import java.util.List;
import java.util.ListIterator;

public class SearchedNoteNameSalonActivity extends SalonActivity {

    private static final String TAG = SearchedNoteNameSalonActivity.class.getSimpleName();
    private int searchType;
    private String query;

    @Override
    protected List<Note> loadNoteList() {
        List<Note> resultNotes = NoteFetcher.queryNotes(query, searchType, parentUuid);
        // The ListIterator lets each entry be replaced in place with its current database copy, or
        // removed, during a single pass.
        for (ListIterator<Note> iterator = resultNotes.listIterator(); iterator.hasNext(); ) {
            Note note = iterator.next();
            note = NoteDbHelper.getNote(note.getUuid());
            // status 4 marks a note that must not be listed
            if (note == null || note.getStatus() == 4) {
                iterator.remove();
            } else {
                iterator.set(note);
            }
        }
        return resultNotes;
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        // When no "type" extra is supplied, the search type defaults to 1.
        searchType = getIntent().getIntExtra("type", 1);
        query = getIntent().getStringExtra("query");
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        if (outState != null) {
            if (outState.containsKey("type")) {
                searchType = outState.getInt("type");
            }
            if (outState.containsKey("query")) {
                query = outState.getString("query");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", searchType);
        outState.putString("query", query);
    }
}
