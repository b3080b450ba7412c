/*
 * Single-field name editor used to rename a note, rename a category, or create a category from a
 * set of notes, chosen by an intent extra. onCreate binds the views first, then initData reads the
 * target from EXTRA_NOTE_DATA into the editor and raises the keyboard after 200 ms. Save rejects
 * blank input and dispatches on editType: the rename paths close at once, while the new-category
 * path closes only when the asynchronous note assignment emits. The keyboard is hidden on cancel,
 * on save and on pause.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.LengthLimitFilter;
import com.calnefen.rydrawing.widget.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.List;

public class EditorActivity extends BleBaseActivity implements View.OnClickListener {


  /**
   * Values for EXTRA_KEY_TYPE; for each, EXTRA_NOTE_DATA holds a note uuid, a category uuid or a
   * long array of note ids.
   */
  public static final int TYPE_NOTE = 0;
  public static final int TYPE_CATEGORY = 1;
  public static final int TYPE_NEW_CATEGORY = 2;
  public static final String EXTRA_NOTE_DATA = "NOTE_DATA";
  private static final String TAG = "EditorActivity";
  public static final String EXTRA_KEY_TYPE = "KEY_TYPE";
  private int editType;
  private Note note;
  private Category category;
  /**
   * Filled only for TYPE_NEW_CATEGORY and handed to createCategory.
   */
  private List<Note> notes;
  private InputMethodManager inputMethodManager;


  private void initData() {
    // A missing type defaults to TYPE_NOTE. With no note ids, the method returns before loading
    // notes or showing the keyboard.
    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    editType = getIntent().getIntExtra(EXTRA_KEY_TYPE, TYPE_NOTE);
    switch (editType) {
      case TYPE_NOTE:
        loadNote(getIntent().getStringExtra(EXTRA_NOTE_DATA));
        break;
      case TYPE_CATEGORY:
        titleText.setText(R.string.notelist_rename_view_rename);
        String categoryUuid = getIntent().getStringExtra(EXTRA_NOTE_DATA);
        loadCategory(categoryUuid);
        break;
      case TYPE_NEW_CATEGORY:
        titleText.setText(R.string.notelist_rename_view_rename);
        long[] noteIds = getIntent().getLongArrayExtra(EXTRA_NOTE_DATA);
        if (noteIds == null || noteIds.length <= 0) {
          Log.e(TAG, "initData: error note data or notes data!!");
          return;
        }
        loadNotes(noteIds);
        break;
      default:
        break;
    }
    nameEditor.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Runs 200 ms after the content is set, through the editor's message queue.
        inputMethodManager.showSoftInput(nameEditor, InputMethodManager.SHOW_FORCED);
      }
    }, 200);
  }

  private TextView titleText;
  ImageView cancelBtn;
  ImageView saveBtn;
  EditText nameEditor;

  /**
   * onCreate must call this before initData, which writes to titleText and nameEditor.
   */
  private void initViews() {
    cancelBtn = (ImageView) findViewById(R.id.cancel_btn);
    cancelBtn.setOnClickListener(this);

    saveBtn = (ImageView) findViewById(R.id.save_btn);
    saveBtn.setOnClickListener(this);
    titleText = (TextView) findViewById(R.id.title);

    nameEditor = (EditText) findViewById(R.id.name_editor);
    // Limits input through LengthLimitFilter with a limit of 24.
    nameEditor.setFilters(new InputFilter[]{new LengthLimitFilter(24)});
  }


  /**
   * Inserts the category under the trimmed name, then assigns the loaded notes to it. A null
   * Observable leaves the screen open with no result set.
   */
  private void createCategory(String categoryName) {
    Category category = new Category(categoryName.trim());
    CategoryDBHelper.insertCategory(category);

    Observable<Boolean> obs = NoteDbHelper.assignNotesToCategory(null, notes, category);
    if (obs != null) {
      obs.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
        @Override
        public void accept(Boolean createSuccess) throws Exception {
          // Result code 100 is set whatever value the assignment emits.
          setResult(100);
          inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
          onBackPressed();
        }
      });
    }
  }

  private void loadCategory(String categoryUuid) {
    category = CategoryDBHelper.getByUuid(categoryUuid);
    // Puts the cursor after the loaded name.
    nameEditor.setText(category.getName());
    nameEditor.setSelection(nameEditor.length());
  }

  private void loadNote(String noteUuid) {
    note = NoteDbHelper.getNote(noteUuid);
    nameEditor.setText(note.getNoteName());
    nameEditor.setSelection(nameEditor.length());
  }

  private void renameCategory(String newName) {
    // Refreshing first means only the name differs from the stored record when it is saved.
    CategoryDBHelper.refresh(category);
    category.setName(newName);
    CategoryDBHelper.updateCategory(category);
  }

  /**
   * The note is refreshed from the database before renaming, so only the name changes. Its
   * category, or the default category for a default note, is marked modified, and a null category is
   * skipped.
   */
  private void renameNote(final String newName) {
    NoteDbHelper.refreshNote(note);
    note.setNoteName(newName);
    NoteDbHelper.updateNoteAsync(note);
    Category category;
    if (note.isDefault()) {
      category = CategoryDBHelper.getDefaultCategory();
    } else {
      category = CategoryDBHelper.getByUuid(note.getParentUuid());
    }
    if (category != null) {
      CategoryDBHelper.markModified(category);
    }
  }

  @Override
  public void onBackPressed() {
    finish();
    overridePendingTransition(0, R.anim.note_up_slide_out);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.cancel_btn) { //cancel
      inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
      onBackPressed();
    } else if (v.getId() == R.id.save_btn) { //save
      // Only the blank check trims; the rename paths store the name as typed, and createCategory
      // trims it.
      String newName = nameEditor.getText().toString();
      if (TextUtils.isEmpty(newName.trim())) {
        ToastUtils.makeToast(this, R.string.notelist_rename_view_name_nil, Toast.LENGTH_LONG).show();
      } else {
        switch (editType) {
          case TYPE_NOTE:
            renameNote(newName);
            inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
            onBackPressed();
            break;
          case TYPE_CATEGORY:
            renameCategory(newName);
            inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
            onBackPressed();
            break;
          case TYPE_NEW_CATEGORY:
            createCategory(newName);
            break;
          default:
            break;
        }
      }
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.note_activity_editor);
    initViews();
    initData();
  }

  @Override
  protected void onPause() {
    // Hides the keyboard before pausing so it does not stay open over the next screen.
    inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
    super.onPause();
  }

  private void loadNotes(long[] noteIds) {
    // Notes whose ids were passed with TYPE_NEW_CATEGORY, to be assigned to the new category.
    notes = NoteDbHelper.getNotesByIds(noteIds);
  }
}
