/*
 * Hosts the note editor. onCreate gets four presenters as ViewModels, links them through the
 * routing presenter and attaches this activity as the view of each one. It then loads the note and
 * closes at once if the note is missing. Board points arrive through BleManager and are passed to
 * the drawing presenter on the UI thread; touches, pen tab picks and toolbar taps go to the same
 * presenter. The presenters call back through the many view methods, most of which forward to the
 * canvas, the pen tab, the title or the recognition text.
 */
package com.calnefen.rydrawing.ui.drawing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.hwr.HwrService2;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.drawingview.DrawingView;
import com.calnefen.rydrawing.widget.drawingview.PenSelectDialog;
import com.calnefen.rydrawing.widget.drawingview.PenSettingDialog;
import com.calnefen.rydrawing.widget.pentab.PenPresets;
import com.calnefen.rydrawing.widget.pentab.PenTabListener;
import com.calnefen.rydrawing.widget.pentab.PenTabView;

import java.util.List;

/**
 * Drawing screen (route /note/draw): a note's page on the canvas, the pen tab, and the strokes
 * the board sends while the screen is open. Extras: "uuid" (the note, or for uuidType 1 the
 * notebook a new note goes into), "uuidType", "key_is_annotation_mode" and
 * "key_start_recognition".
 * It is the view of the drawing presenter and of the recognition, playback and routing
 * presenters it wires together.
 */
@Route(path = "/note/draw")
public class DrawingMvpActivity extends BleBaseActivity implements DrawingContract2.View2,
        View.OnClickListener {
    /**
     * Boolean extra that only startForRecognition sets; onStrokesLoaded reads it.
     */
    private static final String KEY_START_RECOGNITION = "key_start_recognition";
    /**
     * Both start methods use this request code, so the caller gets the result that
     * finishWithResult sets.
     */
    private static final int REQUEST_NOTE_EDIT = 300;

    private DrawingPresenter drawingPresenter;
    private HwrPresenter hwrPresenter;

    private DrawingView drawingView;
    private PenTabView penTabView;
    private TextView titleView;
    private TextView recognitionText;
    private CustomDialog.ProgressDialog2 progressDialog;

    /**
     * Lock set by setToolsEnabled. setPenTabEnabled and setEditingEnabled AND their argument with
     * it, so while it is false the drawing presenter cannot turn the pen tab controls back on.
     */
    private boolean toolsEnabled = true;
    /**
     * The same lock for canvas touch: setInputEnabled stores it, and setEditingEnabled enables
     * touch only while it is true.
     */
    private boolean inputEnabled = true;
    /**
     * Only written through setBusy and read back through isBusy, on behalf of the recognition
     * presenter.
     */
    private boolean busy;

    public static void start(Activity activity, String uuid, int uuidType) {
        activity.startActivityForResult(buildIntent(activity, uuid, uuidType), REQUEST_NOTE_EDIT);
    }

    /**
     * Opens the note and starts handwriting recognition on it once it is loaded.
     */
    public static void startForRecognition(Activity activity, String uuid, int uuidType) {
        Intent intent = buildIntent(activity, uuid, uuidType);
        intent.putExtra(KEY_START_RECOGNITION, true);
        activity.startActivityForResult(intent, REQUEST_NOTE_EDIT);
    }

    /**
     * Both start methods share this builder, so the "uuid" and "uuidType" extra keys are spelled
     * in one place.
     */
    private static Intent buildIntent(Activity activity, String uuid, int uuidType) {
        Intent intent = new Intent(activity, DrawingMvpActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("uuidType", uuidType);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_drawing);
        titleView = findViewById(R.id.title_tv);
        recognitionText = findViewById(R.id.tv_hwr);
        drawingView = findViewById(R.id.drawing_view);
        penTabView = findViewById(R.id.pen_tab_view);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.iv_undo).setOnClickListener(this);
        findViewById(R.id.iv_redo).setOnClickListener(this);
        findViewById(R.id.iv_background).setOnClickListener(this);
        progressDialog = new CustomDialog.ProgressDialog2(this, true);

        // ViewModelProviders ties each presenter to this activity. After a configuration change
        // the same instances come back, and the lines below wire them again.
        drawingPresenter = ViewModelProviders.of(this).get(DrawingPresenter.class);
        DrawingPresenter2 router = ViewModelProviders.of(this).get(DrawingPresenter2.class);
        hwrPresenter = ViewModelProviders.of(this).get(HwrPresenter.class);
        DrawingPlaybackPresenterImpl playback =
                ViewModelProviders.of(this).get(DrawingPlaybackPresenterImpl.class);
        // All the links between presenters are set before the first attachView call, so every
        // presenter already holds its partners by the time it can reach this view.
        router.setDrawingBoard(drawingPresenter);
        router.setHwrPresenter(hwrPresenter);
        router.setDrawingCallback(playback);
        playback.setDrawingPresenter(router);
        hwrPresenter.setCallback(router);
        drawingPresenter.setRouter(router);
        drawingPresenter.attachView(this);
        router.attachView(this);
        hwrPresenter.attachView(this);
        // The recognition engine is the /hwr/service route; the title and language list follow it.
        hwrPresenter.setEngine((HwrService2) com.alibaba.android.arouter.launcher.ARouter.getInstance()
                .build(HwrService2.SERVICE_PATH).navigation());
        // reload runs after setEngine, so it works with the engine that was just looked up.
        hwrPresenter.reload();
        playback.attachView(this);

        drawingView.setOnDrawingListener(new DrawingView.OnDrawingListener() {
            @Override
            public void onPathAdded(DrawingPath path) {
            }

            @Override
            public void onDrawingStateChanged(boolean isDrawing, int pointerType) {
                // Only drawing state changes from the canvas are forwarded; onPathAdded does
                // nothing here.
                drawingPresenter.onDrawingStateChanged(isDrawing, pointerType);
            }
        });
        // A tap on the pen already in hand (or a stamp) opens its settings; switching pens selects one.
        penTabView.setTabListener(new PenTabListener() {
            @Override
            public void onPenSelected(int pen) {
                drawingPresenter.onPenTapped(pen);
            }

            @Override
            public void onColorChanged(int color, int category) {
                drawingPresenter.selectColor(color, category);
            }

            @Override
            public void onPenTypeChanged(int type) {
                drawingPresenter.selectPenType(type);
            }

            @Override
            public void onTabVisibilityChanged(boolean visible) {
            }
        });

        // Loads the note named by the intent; false means there is no such note.
        if (!drawingPresenter.loadNote()) {
            // Closes before anything is registered with BleManager; the return skips the board
            // listener and the pen tab setup.
            finish();
            return;
        }
        // The board listener is registered only after the note has loaded, and onDestroy removes
        // it again.
        BleManager.requireInstance().setDrawingDataListener(new IDrawingDataListener() {
            @Override
            public void onDrawingDataChange(final int x, final int y, final int pressure, final long time) {
                // runOnUiThread runs each point on the main thread, where the presenter and the
                // views are touched. The parameters are final so that the Runnable can capture
                // them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawingPresenter.onPointerEvent(x, y, pressure, time);
                    }
                });
            }
        });
        // Brings in the pen tab (or, for an annotation, the fixed marker).
        drawingPresenter.setUpPenTab();
    }

    @Override
    protected void onDestroy() {
        // Removed first, so no further board point is delivered while the screen is torn down.
        BleManager.requireInstance().setDrawingDataListener(null);
        // The dialog is dismissed here so that it is not left showing over a destroyed activity.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Back saves the page, then the presenter closes the screen with its result.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called: the screen closes only when the presenter later calls
        // finishWithResult or closeAfterSave.
        drawingPresenter.saveAndClose();
    }

    @Override
    public void onClick(View v) {
        // The back button goes through onBackPressed, so it saves the page as well.
        if (v.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (v.getId() == R.id.iv_undo) {
            drawingPresenter.undo();
        } else if (v.getId() == R.id.iv_redo) {
            drawingPresenter.redo();
        } else if (v.getId() == R.id.iv_background) {
            // Next background paper (types 0-9); beginBackgroundChange()/endBackgroundChange() open
            // and close the change.
            drawingPresenter.beginBackgroundChange();
            // Example: background type 9 gives (9 + 1) % 10 = 0, so after the last paper it wraps
            // back to type 0.
            drawingPresenter.selectBackground((drawingPresenter.getBackgroundType() + 1) % 10);
            drawingPresenter.endBackgroundChange();
        }
    }

    // ---- drawing board (DrawingContract.DrawingView2) ----

    @Override
    public Intent getLaunchIntent() {
        return getIntent();
    }

    /**
     * True while the colour picker is open, so writing closes it first.
     */
    @Override
    public boolean isColorPickerShowing() {
        return penTabView.isColorPickerShowing();
    }

    @Override
    public void finishWithResult(int resultCode, Intent data) {
        // The result is set before finish, so the caller that used REQUEST_NOTE_EDIT receives it.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void resetCanvas() {
        drawingView.reset();
    }

    @Override
    public void onBackPressed2() {
    }

    @Override
    public void invalidateCanvas() {
        drawingView.invalidate();
    }

    @Override
    public void undoStroke() {
        drawingView.undo();
    }

    @Override
    public void closeAfterSave() {
        // The saving dialog is closed first; the presenter then finishes editing.
        hideSaving();
        drawingPresenter.finishEditing();
    }

    @Override
    public void dismissColorPicker() {
        penTabView.dismissColorPicker();
    }

    @Override
    public void onExport() {
        penTabView.hideTab();
    }

    @Override
    public void redoStroke() {
        drawingView.redo();
    }

    @Override
    public void onUndoRequested() {
    }

    @Override
    public void setNoteUuid(String uuid) {
        drawingView.setUuid(uuid);
    }

    /**
     * Pen, pencil or brush tapped again: the pen picker with width and opacity.
     */
    @Override
    public void showPenPicker(int penType) {
        // The dialog is given the presenter's pens and both width limit arrays, and opens on the
        // current pen type.
        final PenSelectDialog dialog = new PenSelectDialog(this);
        dialog.setPens(drawingPresenter.getPens());
        dialog.setMaxWidths(DrawingPresenter.maxPenWidths);
        dialog.setMinWidths(DrawingPresenter.minPenWidths);
        dialog.setInitialIndex(penType);
        // One-element array so the anonymous listeners can update it. It starts at penType and
        // ends up holding the last pen the user picked.
        final int[] chosen = {penType};
        dialog.setOnPenChangeListener(new PenSelectDialog.OnPenChangeListener() {
            @Override
            public void onPenSelected(int index) {
                chosen[0] = index;
                drawingPresenter.onPenPicked(index);
            }
        });
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                // On close, the presenter gets the dialog's initial index and the pen tab moves to
                // the last pick, or stays on penType if nothing was picked.
                drawingPresenter.onPenPickerClosed(dialog.getInitialIndex());
                penTabView.selectPenType(chosen[0]);
            }
        });
        dialog.show();
    }

    @Override
    public void clearUndoHistory() {
        drawingView.clearHistory();
    }

    @Override
    public void clearPagePaths() {
        drawingView.clearPaths();
    }

    @Override
    public void cancelPenTabAnimation() {
        penTabView.cancelAnimation();
    }

    @Override
    public void hidePenTab() {
        penTabView.hideTab();
    }

    @Override
    public List<DrawingPath> getPagePaths() {
        return drawingView.getPaths();
    }

    @Override
    public void showDefaultPenTip() {
        ToastUtils.makeToast(this, R.string.app_setting_default_pen, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onThumbnailReady(Bitmap thumbnail) {
    }

    @Override
    public void onTitleChanged(String title) {
        titleView.setText(title);
    }

    @Override
    public Bitmap captureBitmap() {
        return drawingView.getBitmap();
    }

    @Override
    public void showNothingWritten() {
        ToastUtils.makeToast(this, R.string.drawboard_tip_no_write, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDeletePage() {
        drawingView.reset();
    }

    @Override
    public void onNewPage() {
        penTabView.dismissColorPicker();
    }

    @Override
    public void onLockToggled(boolean locked) {
        drawingView.setDrawingEnabled(!locked);
    }

    @Override
    public void onBoardInput(int x, int y, int pressure, long time) {
        drawingView.onBoardInput(x, y, pressure, time);
    }

    @Override
    public void onPreviewBitmap(Bitmap bitmap) {
        drawingView.setPreBitmap(bitmap);
    }

    /**
     * Gel pen or eraser tapped again: width (and opacity) between the pen's limits; the eraser
     * also offers "erase all".
     */
    @Override
    public void showPenSettings(final Pen pen, int maxWidth, int minWidth) {
        final PenSettingDialog dialog = new PenSettingDialog(this);
        // Type 4 puts the dialog in eraser mode, whose confirm action clears the page through
        // clearAll.
        dialog.setEraserMode(pen.getType() == 4);
        dialog.setColor(pen.getLineColor());
        dialog.setAlpha(pen.getAlpha());
        dialog.setPenWidth(pen.getLineWidth(), maxWidth, minWidth);
        dialog.setOnConfirmListener(new PenSettingDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                drawingPresenter.clearAll();
            }
        });
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                // Width and opacity are applied once, when the dialog closes, not on each step of
                // the sliders.
                drawingPresenter.setPenWidth(dialog.getPenWidth(), dialog.getAlpha());
            }
        });
    }

    /**
     * Board points while the eraser is selected are not drawn.
     */
    @Override
    public void onEraserInput() {
    }

    @Override
    public void onPathSelected(PathUri path) {
    }

    @Override
    public void showReplay() {
        penTabView.showReplay();
    }

    @Override
    public void showPenTab(int penType) {
        penTabView.showPenTab(penType);
    }

    @Override
    public void onEraserToggled(boolean enabled) {
        penTabView.setPenListEnabled(enabled);
    }

    /**
     * The loaded note's pens: the eraser, the changeable pen (pen, pencil or brush) and the gel pen.
     */
    @Override
    public void setUpPenList(int penType) {
        // The list is built from the presenter's current pens, enabled, and then set to the given
        // pen type.
        penTabView.setPenList(PenPresets.createPenItemsFromPens(this, drawingPresenter.getPens(), penType));
        penTabView.setPenListEnabled(true);
        penTabView.selectPenType(penType);
    }

    @Override
    public void onAutoSaveToggled(boolean enabled) {
    }

    @Override
    public void onGridToggled(boolean shown) {
    }

    @Override
    public void setPenTabEnabled(boolean enabled) {
        // Example: the presenter enables the tab (true) while routing has locked the tools
        // (toolsEnabled false); true && false = false, so the controls stay disabled.
        penTabView.setControlsEnabled(enabled && toolsEnabled);
    }

    @Override
    public void onPenSelected(Pen pen) {
        // Type, colour, opacity and width are copied one by one to the canvas paint, so later
        // strokes use this pen.
        drawingView.setPaintType(pen.getType());
        drawingView.setPaintColor(pen.getLineColor());
        drawingView.setPaintAlpha(pen.getAlpha());
        drawingView.setPaintWidth(pen.getLineWidth());
    }

    @Override
    public void hideReplay() {
        penTabView.hideReplay();
    }

    @Override
    public void onPensLoaded(int currentType, List<Pen> pens) {
        // currentType is used as an index into pens, so it must lie between 0 and pens.size() - 1,
        // or get throws.
        onPenSelected(pens.get(currentType));
    }

    @Override
    public void onCanvasReady() {
        drawingView.resetLayout(true);
    }

    @Override
    public void setBackgroundBitmap(Bitmap bitmap) {
        drawingView.setBackground(bitmap);
    }

    @Override
    public void setEditingEnabled(boolean enabled) {
        // Canvas touch needs both the presenter's flag and inputEnabled; the tab controls need
        // both the flag and toolsEnabled.
        drawingView.setTouchEnabled(enabled && inputEnabled);
        penTabView.setControlsEnabled(enabled && toolsEnabled);
    }

    @Override
    public boolean isViewActive() {
        // Turns false once finish has been called or the activity is destroyed.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void showSavingMessage(String message) {
        progressDialog.setMessage(message);
        // Shown only when hidden, so repeated messages just update the text of the one dialog.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideSaving() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // ---- routing (DrawingContract2.View2) ----

    @Override
    public void setToolsEnabled(boolean enabled) {
        // Stored before it is applied, so later setPenTabEnabled or setEditingEnabled calls
        // respect this lock.
        toolsEnabled = enabled;
        penTabView.setControlsEnabled(enabled);
    }

    @Override
    public void setEraserEnabled(boolean enabled) {
        penTabView.setPenListEnabled(enabled);
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        // Stored for the same reason: setEditingEnabled will not turn touch back on while this is
        // false.
        inputEnabled = enabled;
        drawingView.setTouchEnabled(enabled);
    }

    @Override
    public void resetBoard() {
        drawingView.resetLayout(true);
    }

    @Override
    public void onStrokesLoaded() {
        // Clearing the history means the strokes just loaded cannot be undone as if they had been
        // newly drawn.
        drawingView.clearHistory();
        // The note's strokes have loaded (off the main thread): recognition asked for by
        // startForRecognition starts now, as it needs them.
        if (getIntent().getBooleanExtra(KEY_START_RECOGNITION, false)) {
            hwrPresenter.onRecognitionClick();
        }
    }

    // ---- handwriting recognition (RecognitionContract.RecognitionView) ----

    @Override
    public void showLanguagePicker() {
        // Opens the /hwr/language route with this activity as the context.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/hwr/language").navigation(this);
    }

    @Override
    public void onDismissed() {
        recognitionText.setVisibility(View.GONE);
    }

    @Override
    public void onCancel() {
        recognitionText.setVisibility(View.GONE);
    }

    @Override
    public String getSelectedLanguage() {
        // showTitle stores the language as the title's tag. String.valueOf turns a missing tag
        // into the string "null".
        return String.valueOf(titleView.getTag());
    }

    @Override
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    @Override
    public void showError() {
        ToastUtils.makeToast(this, R.string.drawboard_recognition_failure_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isPanelVisible() {
        // The recognition panel is the recognition text view, so "visible" means that view is
        // VISIBLE.
        return recognitionText.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hidePanel() {
        recognitionText.setVisibility(View.GONE);
    }

    @Override
    public void showTitle(String language) {
        // Only the tag changes; the title's visible text stays as it was.
        titleView.setTag(language);
    }

    @Override
    public void clearInk() {
        recognitionText.setText("");
    }

    @Override
    public void showText(String text) {
        // Setting the text also makes the panel visible.
        recognitionText.setText(text);
        recognitionText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showKeyboard() {
    }

    @Override
    public void showBanner() {
        recognitionText.setVisibility(View.VISIBLE);
    }

    @Override
    public void scrollToEnd() {
    }

    @Override
    public void onReady() {
        recognitionText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRestoreState() {
    }

    @Override
    public void showMessage(int resId, int duration) {
        ToastUtils.makeToast(this, resId, duration).show();
    }

    @Override
    public void showMessage(String message, int duration) {
        ToastUtils.makeToast(this, message, duration).show();
    }

    @Override
    public String getText() {
        return recognitionText.getText().toString();
    }

    @Override
    public void refreshLanguageList() {
    }

    @Override
    public void showAll() {
        recognitionText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showGuide() {
    }

    @Override
    public void showLanguageConfirm(String language) {
        // The language is applied directly, without a confirmation dialog.
        hwrPresenter.setLanguage(language);
    }

    @Override
    public void showLanguageLogo(int index) {
    }

    @Override
    public void setInteractive(boolean interactive) {
        recognitionText.setEnabled(interactive);
    }

    @Override
    public void setAutoDetect(boolean autoDetect) {
    }

    @Override
    public void showSettings() {
    }

    @Override
    public void hideBanner() {
        recognitionText.setVisibility(View.GONE);
    }

    @Override
    public void hideSettings() {
    }

    @Override
    public void focusInput() {
        recognitionText.requestFocus();
    }

    @Override
    public void showCandidates() {
    }

    @Override
    public void disableInput() {
        recognitionText.setEnabled(false);
    }

    @Override
    public void showResults() {
        recognitionText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isInputEnabled() {
        // Counts as enabled only when the text view is both enabled and focused.
        return recognitionText.isEnabled() && recognitionText.hasFocus();
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public void hideKeyboard() {
    }

    @Override
    public void showProgress() {
        // Uses the same dialog as saving, showing whatever message was set last.
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // Goes through hideSaving, which dismisses the dialog only if it is showing.
        hideSaving();
    }

    @Override
    public void refresh() {
        drawingView.invalidate();
    }

    @Override
    public void enableInput() {
        recognitionText.setEnabled(true);
    }

    @Override
    public void setTemplate(int templateRes) {
        // The template resource becomes the canvas view's own background.
        drawingView.setBackgroundResource(templateRes);
    }

    // ---- playback panel (DrawingPanelContract.View2) ----

    @Override
    public void showPlayButton() {
        penTabView.showPlayButton();
    }

    @Override
    public void showStopButton() {
        penTabView.showStopButton();
    }

    @Override
    public void dismissGuide() {
    }

    /**
     * Plays the page back by drawing its strokes again from an empty canvas.
     */
    @Override
    public void renderStrokes(List<DrawingPath> rawStroke) {
        // The canvas is cleared first, so only the given strokes appear during playback; the
        // layout is then reset.
        drawingView.reset();
        drawingView.addPaths(rawStroke);
        drawingView.resetLayout(true);
    }

    @Override
    public void showToast(int resId, int duration) {
        ToastUtils.makeToast(this, resId, duration).show();
    }

    @Override
    public void showTip(int resId) {
        // Tips are shown as toasts through setTipText.
        setTipText(getString(resId));
    }

    // ---- tips (app.tip) ----

    @Override
    public void setTitleResId(int titleResId) {
        titleView.setText(titleResId);
    }

    @Override
    public void dismissTip() {
        recognitionText.setVisibility(View.GONE);
    }

    @Override
    public void setTipText(String tipStr) {
        // A null or empty tip shows nothing.
        if (TextUtils.isEmpty(tipStr)) {
            return;
        }
        ToastUtils.makeToast(this, tipStr, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isTipShowing() {
        // Tips are short toasts, so none is ever reported as showing.
        return false;
    }

    @Override
    public void notifyTip(int resId, int duration) {
        ToastUtils.makeToast(this, resId, duration).show();
    }

    @Override
    public void notifyTip(String tip, int duration) {
        ToastUtils.makeToast(this, tip, duration).show();
    }
}
