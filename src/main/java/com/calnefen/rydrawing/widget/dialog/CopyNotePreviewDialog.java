/*
 * Shows the preview bitmap of a note about to be copied, with a save button and a cloud-sync
 * checkbox. Saving copies the note named by the base class's intent extras, stores the chosen sync
 * setting, schedules a sync and closes the dialog. The save button can be pressed only while
 * auto-sync is on, either from the stored settings or because the box is checked.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.CloudSettings;
import com.calnefen.rydrawing.cloud.ShareNoteManager;
import com.calnefen.rydrawing.cloud.SyncState;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.umeng.analytics.MobclickAgent;

public class CopyNotePreviewDialog extends AbstractCopyNoteDialogActivity implements View.OnClickListener {
    private static final String TAG = "CopyNotePreviewDialog";

    private ShareNoteManager noteExporter;
    private CloudManager cloudManager;
    /**
     * Settings loaded when the views are built; the checkbox writes autoSync into them, and
     * saveAndSync hands them to CloudManager.
     */
    private CloudSettings saveTask;

    private TextView titleView;
    private ImageView previewView;
    private CheckBox cloudSyncCheck;
    private LoadingButton2 saveButton;
    private Button closeButton;

    private void initViews() {
        cloudManager = CloudManager.getInstance();
        noteExporter = ShareNoteManager.getInstance();
        saveTask = CloudSettings.load();

        titleView = findViewById(R.id.tv_title);
        previewView = findViewById(R.id.iv_note);

        saveButton = findViewById(R.id.btn_confirm);
        saveButton.setOnClickListener(this);
        saveButton.setContentText(R.string.social_share_save_page);
        if (LanguageUtils.isSupportedLanguage()) {
            saveButton.setContentTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimen(this, R.dimen.x32));
        }
        saveButton.setEnabled(saveTask.autoSync);

        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        cloudSyncCheck = findViewById(R.id.cb_cloud_sync);
        cloudSyncCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveButton.setEnabled(isChecked);
                saveTask.autoSync = isChecked;

                if (isChecked) {
                    MobclickAgent.onEvent(CopyNotePreviewDialog.this, "tap_save_sync");
                }
            }
        });
        // With auto-sync already on, the box is hidden but keeps its place. Otherwise it is shown
        // and checked, which, if it was unchecked, fires the listener above and turns on both the
        // save button and autoSync.
        if (saveTask.autoSync) {
            cloudSyncCheck.setVisibility(View.INVISIBLE);
        } else {
            cloudSyncCheck.setVisibility(View.VISIBLE);
            cloudSyncCheck.setChecked(true);
        }
    }

    private void loadPreview() {
        Bitmap previewBitmap = noteExporter.getPreviewBitmap();
        // A null bitmap leaves the current image in place.
        if (previewBitmap != null) {
            previewView.setImageBitmap(previewBitmap);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            MobclickAgent.onEvent(this, "tap_save_page_list");
            // The copy is requested before the sync is scheduled, and finish runs last.
            noteExporter.copyNote(sign, noteId, oprNo);
            saveAndSync(cloudManager);
            finish();
        } else if (v.getId() == R.id.btn_close) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_layout_copy_note_dialog);
        initViews();

        loadPreview();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The base class has already re-read the extras, so the preview is reloaded for the new
        // note.
        loadPreview();
    }

    @Override
    int getMode() {
        return MODE_FIRST;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    private void saveAndSync(CloudManager cloudManager) {
        // A sync that is already running is finished first; then a new sync is scheduled and the
        // settings are saved.
        if (cloudManager.getSyncState() == SyncState.STATE_SYNCING) {
            cloudManager.finishSync(true);
        }
        cloudManager.scheduleSync();
        this.cloudManager.updateSettings(saveTask);
        this.cloudManager.dismissDialog();
    }

}
