/*
 * Lets the user redraw every stroke of a stored note with one chosen pen and save the result as
 * another note. initData loads the note, its pens and its strokes (the strokes on an io thread),
 * and takes preview bitmaps from a sticky BitmapsEvent. PenTabView callbacks then edit the pen at
 * pens index penType, which is also currentPen. startReset copies each non-eraser stroke with that
 * pen, redraws the copies into resetBitmap off the main thread and composes the preview.
 * onDialogStep waits for both that redraw and a 500 ms timer before saving or closing the progress
 * dialog, and the overridden finish tidies shared state before the activity closes after an
 * animation.
 */
package com.calnefen.rydrawing.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.cloud.model.UserColors;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.event.ActionEvent;
import com.calnefen.rydrawing.event.BitmapsEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.util.ClickThrottle;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.StatusBarUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.SaveVideoDialog;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;
import com.calnefen.rydrawing.widget.drawingview.PenSettingDialog;
import com.calnefen.rydrawing.widget.guideview.Guide;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;
import com.calnefen.rydrawing.widget.pentab.PenPresets;
import com.calnefen.rydrawing.widget.pentab.PenTabListener;
import com.calnefen.rydrawing.widget.pentab.PenTabView;
import com.calnefen.rydrawing.widget.pentab.PenType;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 一键换笔
 */

public class ResetDrawingActivity extends BleBaseActivity implements View.OnClickListener, PenTabListener {
    private static final String TAG = "ResetDrawingActivity";

    /**
     * intent key : 笔记的uuid
     */
    private static final String EXTRA_UUID = "uuid";

    /**
     * Static flag set true by finish and never cleared in this class, so it outlives the activity
     * instance.
     */
    public static boolean finished = false;

    /**
     * 用于 换笔保存 提示弹窗 显示之前 不予处理 保存 的回调逻辑
     */
    private boolean waitingConfirm = false;

    /**
     * Source note; stays null when no uuid is passed or none is stored.
     */
    private Note note;
    /**
     * Strokes of the source note, filled on the io thread; startReset reads them only after
     * dataLoaded is true.
     */
    private List<DrawingPath> operationPaths;
    private UserColors userColors;

    /**
     * Pens of the note indexed by pen type value: pens.get(penType) is the pen used for that type
     * throughout.
     */
    private List<Pen> pens;
    /**
     * Set from pens.get(penType) whenever penType changes, so edits made through onColorChanged
     * land on this same object.
     */
    private Pen currentPen;
    /**
     * Copy of the pen used by the last completed redraw. When currentPen equals it, the preview
     * already shows that pen, so confirm saves directly and preview does nothing.
     */
    private Pen resetPen;
    private int selectedColor;
    /**
     * Color category reported by the tab; 0 until onColorChanged runs, and used as an index into
     * colorCategoryNames when saving.
     */
    private int selectedColorCategory;

    /**
     * Pen type being edited; it indexes pens, widthLimits and widthSteps, and is written into each
     * redrawn non-eraser stroke.
     */
    private int penType;

    /**
     * 各笔类型画笔宽度的范围
     */
    private float[] widthLimits;

    /**
     * 各笔类型画笔宽度的精度
     */
    private float[] widthSteps;

    /**
     * Redraws stroke lists onto canvases and reports each drawn index back through
     * OnPathDrawnListener.
     */
    private DrawingHelper drawer;
    /**
     * Copies of operationPaths made by the latest startReset; when empty, saveResetNote writes no
     * note.
     */
    private List<DrawingPath> resetPaths;
    /**
     * A 1080 by 1512 layer holding only the redrawn strokes; it is saved as the image of the new
     * note.
     */
    private Bitmap resetBitmap;
    private Canvas resetCanvas;
    /**
     * Same-size scratch layer, used only when the pen alpha is below 255.
     */
    private Bitmap resetAlphaBitmap;
    private Canvas resetAlphaCanvas;

    /**
     * Target note, filled from note at save time; its uuid is given to each copied stroke before
     * that.
     */
    private Note resetNote;
    private Bitmap backgroundBitmap;
    private Bitmap overlayBitmap;
    /**
     * Background, overlay and redrawn strokes composed for the preview; created from the note
     * image in the sticky event handler.
     */
    private Bitmap resultBitmap;
    private Canvas resultCanvas;

    /**
     * 换笔处理中弹窗
     */
    private SaveVideoDialog processingDialog;

    /**
     * 画笔宽度与透明度的设置弹窗
     */
    private PenSettingDialog widthDialog;

    RelativeLayout rootLayout;
    private ImageView cancelView;
    private ImageView confirmView;
    private ImageView previewView;
    private ImageView resetView;

    private PenTabView penTabView;
    private View maskView;
    private GuideView firstGuide;
    private GuideView secondGuide;
    private boolean showGuide;

    /**
     * 换笔重绘完成的 任务流 disposable 需要处理中断
     */
    private Disposable drawSubscription;
    /**
     * 换笔 提示弹窗显示的 任务流 disposable 需要处理中断
     */
    private Disposable timerSubscription;

    /**
     * True once the io task has loaded operationPaths; startReset returns early until then.
     */
    private boolean dataLoaded;

    /**
     * 是否正在退出页面
     */
    boolean finishing;

    /**
     * Analytics event ids for the color categories, read from resources and indexed by
     * selectedColorCategory.
     */
    private String[] colorCategoryNames;

    /**
     * Opens the screen for the note with this uuid and no transition animation; context must be an
     * Activity for the cast below.
     */
    public static void startWithNote(Context context, String uuid) {
        Intent intent = new Intent(context, ResetDrawingActivity.class);
        intent.putExtra(EXTRA_UUID, uuid);
        context.startActivity(intent);

        ((Activity) context).overridePendingTransition(0, 0);
    }

    @Override
    protected void setStatusBarColor(Activity activity) {
        // Colors this activity's status bar; the activity argument is not used.
        StatusBarUtils.setColor(this, R.color.color_fbfbfb);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_reset_drawing);
        // 初始化
        findViews();
        // initData needs the views found by findViews, and initListeners reads showGuide set by
        // initData, so this order is required.
        initData();
        initListeners();
    }


    /**
     * Loads the note and sets up all editing state. A null uuid skips the
     * note block. A uuid with no stored note returns at once, so resetPen, showGuide and
     * colorCategoryNames are also left unset.
     */
    private void initData() {
        String uuid = getIntent().getStringExtra(EXTRA_UUID);
        if (uuid != null) {
            // 判断笔记是否存在
            note = NoteDbHelper.getNote(uuid);
            if (note == null) {
                return;
            }
            // Paired with NoteUtils.clearBgNames in finish.
            NoteUtils.setBgNames(uuid, note.getParentUuid());
            // The bitmaps are posted as a sticky event, so one posted before this screen opened is
            // still delivered; any bitmap missing from it is loaded from the note's files.
            RxBus.getInstance().observeSticky(BitmapsEvent.class)
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<BitmapsEvent>() {
                        @Override
                        public void accept(BitmapsEvent event) throws Exception {

                            // 预览图显示
                            backgroundBitmap = event.background;
                            if (backgroundBitmap == null) {
                                backgroundBitmap = NoteUtils.loadBackgroundBitmapById(note.getBgImgType());
                            }
                            overlayBitmap = event.overlay;
                            if (overlayBitmap == null) {
                                overlayBitmap = NoteUtils.loadBitmap(note.getBgFileName());
                            }
                            Bitmap bitmap = event.image;
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeFile(MediaFiles.getRoWritePath(note.getImageFileName()));
                            }

                            // The preview is drawn on a mutable copy, layered background, overlay,
                            // then image, so backgroundBitmap itself stays unchanged for composing
                            // in onComplete.
                            if (backgroundBitmap != null) {
                                Bitmap previewSrc = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                Canvas previewCanvas = new Canvas(previewSrc);
                                if (overlayBitmap != null) {
                                    previewCanvas.drawBitmap(overlayBitmap, new Matrix(), null);
                                }
                                if (bitmap != null) {
                                    previewCanvas.drawBitmap(bitmap, new Matrix(), null);
                                }
                                previewView.setImageBitmap(previewSrc);
                            }

                            // Both layers are fixed at 1080 by 1512 pixels; the redraw and the
                            // saved image use this size.
                            resetBitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
                            resetCanvas = new Canvas(resetBitmap);
                            resetAlphaBitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
                            resetAlphaCanvas = new Canvas(resetAlphaBitmap);

                            if (bitmap != null) {
                                // Mutable copy of the note image, later cleared and reused as the
                                // composite in onComplete.
                                resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                resultCanvas = new Canvas(resultBitmap);
                            }

                            // Removing the sticky event keeps a later subscriber from receiving
                            // these bitmaps again.
                            RxBus.getInstance().removeSticky(BitmapsEvent.class);
                        }
                    });
            // Loads the operation paths on Schedulers.io(). dataLoaded only becomes true when this
            // finishes, and startReset does nothing until then.
            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<Boolean> e) throws Exception {
                    // 抽象子线程 加载 DrawingPath -- 》》》》》 造副本用于换笔
                    operationPaths = note.getOperationArray();
                    int operationPathCount = operationPaths.size();
                    // 操作序号为 0 时, 同步为操作数
                    if (note.getCurOprNo() == 0) {
                        note.setCurOprNo(operationPathCount);
                        // note.update stores the change; for example, 25 loaded paths turn a
                        // stored 0 into 25.
                        note.update();
                    }
                    // 遍历 DrawingPath
                    for (DrawingPath dp : operationPaths) {
                        // The return value is discarded; the call is made for every path here, on
                        // the io thread, before dataLoaded turns true.
                        dp.getPoints();
                    }
                    e.onNext(true);
                    e.onComplete();
                }
            })
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean res) throws Exception {
                            // 数据处理结束
                            dataLoaded = res;
                        }
                    });


            pens = note.getPens();
            penType = note.getCurrentPenType();
            if (penType == PenType.ERASER) {
                // 避免默认以 橡皮 笔开始 换笔逻辑
                penType = DefaultPenUtils.getDefaultPen().getType();
            }
            // 当前笔类型 对应的 Pen
            currentPen = pens.get(penType);
            // 笔类型宽度范围 与 其精度
            widthLimits = new float[]{40, 125, 100, 100};
            // Both arrays are indexed by penType, so types 0 to 3 are covered; for example, type 2
            // gets a maximum width of 100 with steps of 10.
            widthSteps = new float[]{1, 1, 10, 5};

            userColors = UserConfig.getInstance().getUserColors();
            // Set back to false in finish.
            userColors.setDrawing(true);

            // 初始化 画笔的窗口
            penTabView.setTabListener(this);
            // This activity receives onColorChanged, onPenSelected and onPenTypeChanged from the
            // tab set up here.
            penTabView.setColorPanelType(1);
            penTabView.setPenColor(currentPen.getLineColor(), currentPen.getColorCategory());

            // 需要长态换笔 更新的目标数据, 初始化
            resetPaths = new ArrayList<>();
            // resetNote must exist before any redraw, because startReset stamps its uuid into
            // every copied stroke.
            resetNote = new Note();
            drawer = new DrawingHelper();
        }
        // A fresh Pen, so unless currentPen equals a new Pen, the first preview or confirm
        // redraws.
        resetPen = new Pen();
        // Stays false until the first guide is dismissed; after that the guides are not shown
        // again.
        showGuide = SettingsManager.getDefault().getBoolean("guid_reset_drawing", false);
        colorCategoryNames = getResources().getStringArray(R.array.color_category_type);
    }

    /**
     * Confirm saves at once when the preview already shows currentPen; otherwise it redraws in
     * save mode and saves once onDialogStep completes.
     */
    private void confirmReset() {
        if (currentPen.equals(resetPen)) {
            // 与上次换笔的笔相同, 直接保存
            saveResetNote();
        } else {
            // 不同
            startReset(true);
        }
    }

    /**
     * Wires the three buttons to onClick and, while showGuide is false, schedules the two-step
     * guide.
     */
    private void initListeners() {
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        resetView.setOnClickListener(this);

        if (!showGuide) {
            // Runs 200 ms later on the main handler; rootLayout's measured height is read when the
            // guide shows.
            BaseApplication.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstGuide = new GuideView(penTabView, 3,
                            ResetDrawingActivity.this,
                            false,
                            new Guide.GuideListener() {
                                @Override
                                public void onShow() {
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.MATCH_PARENT);
                                    // The mask leaves a bottom strip of 0.146875 of the root
                                    // height uncovered, for example 235 px of a 1600 px root.
                                    params.setMargins(0, 0, 0, (int) (0.146875f * rootLayout.getMeasuredHeight()));
                                    maskView.setLayoutParams(params);
                                    maskView.setVisibility(View.VISIBLE);
                                    StatusBarUtils.setColor(ResetDrawingActivity.this, R.color.half_black);
                                }

                                @Override
                                public void onDismiss() {
                                    StatusBarUtils.setColor(ResetDrawingActivity.this, R.color.color_ececec);
                                    maskView.setVisibility(View.GONE);
                                    // The second guide, on the preview button, appears only after
                                    // the first is dismissed, and the setting is stored at that
                                    // point.
                                    secondGuide = new GuideView(resetView, 4, ResetDrawingActivity.this, true, null, false)
                                            .show();
                                    SettingsManager.getDefault().putBoolean2("guid_reset_drawing", true);
                                }
                            },
                            false)
                            .show();
                }
            }, 200L);
        }
    }

    private void findViews() {
        rootLayout = findViewById(R.id.rlyt_root);
        cancelView = findViewById(R.id.iv_cancel);
        confirmView = findViewById(R.id.iv_confirm);
        previewView = findViewById(R.id.iv_drawing);
        resetView = findViewById(R.id.iv_reset);
        penTabView = findViewById(R.id.pen_tab_view);
        maskView = findViewById(R.id.view_mask);
    }

    /**
     * Called from confirmReset or after a save-mode redraw. A visible dialog has its buttons
     * disabled; otherwise finishing is set so that onClick ignores further taps.
     */
    private void saveResetNote() {
        if (processingDialog != null && processingDialog.isShowing()) {
            processingDialog.setButtonsClickable(false);
        } else {
            finishing = true;
        }
        // With no copied strokes nothing is stored and the screen just closes.
        if (resetPaths.size() > 0) {
            resetNote.copyNote(note);
            NoteUtils.copyCustomBackground(note, resetNote);
            resetNote.setStatus(1);
            // The copy is named after the source with -2 appended, passed through truncateTitle.
            String newName = NoteUtils.truncateTitle(note.getNoteName() + "-2");
            resetNote.setNoteName(newName);
            resetNote.setCreateDate(note.getCreateDate());

            // 笔墨类型
            List<Pen> penList = note.getPens();

            // 设置 笔墨类型 对应的 Pen
            String penGSString = null;
            // Looks for the entry in the note's own pen list whose type equals penType. If one
            // matches, it is replaced by pens.get(penType) and that list is serialized; if none
            // matches, pens is serialized instead.
            int index = -1;
            for (int i = 0; i < penList.size(); i++) {
                if (penList.get(i).getType() == penType) {
                    index = i;
                    break;
                }
            }
            // 变更 Pen
            penGSString = new Gson().toJson(pens);
            if (index != -1) {
                penList.set(index, pens.get(penType));
                penGSString = new Gson().toJson(penList);
            }

            resetNote.setPenArray(penGSString);
            resetNote.setCurrentPenType(penType);

            // The operation number equals the copied stroke count; for example, 25 strokes give
            // 25.
            resetNote.setCurOprNo(resetPaths.size());
            resetNote.setSize(note.getSize());

            // A random file name keeps the new image apart from the source note's image.
            String imageFileName = UUID.randomUUID() + ".png";
            resetNote.setImageFileName(imageFileName);

            // 图片存储 到 文件
            if (NoteUtils.saveBitmapToFile(resetBitmap, imageFileName)) {
                // The database rows for the note and strokes, and the category refresh, are
                // written only when the image file was saved.
                NoteDbHelper.markAddOrModified(resetNote);
                DrawingPathDBHelper.insertAll(resetPaths);
                CategoryDBHelper.refreshCoverAndCount(resetNote.getParentUuid());
            }


            // 换笔后保存后, 通知管理笔记的界面更新管理页面
            ActionEvent event = new ActionEvent(ActionEvent.TYPE_PEN_RESET);
            // The event carries the new note's uuid in its name field for screens listening for
            // TYPE_PEN_RESET.
            event.setName(resetNote.getUuid());
            RxManager.getInstance().post(event);

            AnalyticsTracker.requireInstance().trackEvent("replace_brush_successful");

            // Category 1 skips the detailed pen event; other categories log currentPen's preset
            // color name, alpha, type and width.
            if (selectedColorCategory != 1) {
                Map<String, String> keyMap = new HashMap<>(4);
                keyMap.put("color", "tap_color_" + PenPresets.getPresetColorName(currentPen.getLineColor()));
                keyMap.put("alpha", String.valueOf(currentPen.getAlpha()));
                keyMap.put("penType", String.valueOf(currentPen.getType()));
                keyMap.put("width", String.valueOf(currentPen.getLineWidth()));

                MobclickAgent.onEvent(this, "tap_replace_pen_save", keyMap);
            }

            // The category's resource string is the event id, so selectedColorCategory must lie
            // within colorCategoryNames.
            MobclickAgent.onEvent(this, colorCategoryNames[selectedColorCategory]);
        }

        // In save mode the dialog is closed before finishing.
        if (processingDialog != null && processingDialog.isShowing()) {
            processingDialog.dismiss();
        }
        finish();
    }

    @Override
    public void finish() {
        // userColors is null when no note was loaded, hence the check.
        if (userColors != null) {
            userColors.setDrawing(false);
        }

        // finishing blocks onClick while the slide animation runs; the calls below tidy shared
        // note, path and background-name state.
        finishing = true;
        finished = true;
        NoteDbHelper.detachAllNotes();

        DrawingPathDBHelper.clear();
        NoteUtils.clearBgNames();

        // The real finish waits until the pen tab's slide animation ends.
        penTabView.slideIn(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ResetDrawingActivity.super.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped, and nothing runs once finishing is set.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (finishing) {
            return;
        }
        if (v.getId() == R.id.iv_cancel) {
            finish();
        } else if (v.getId() == R.id.iv_confirm) {
            confirmReset();
        } else if (v.getId() == R.id.iv_reset) {
            MobclickAgent.onEvent(this, "tap_preview");

            startReset(false);
        }
    }

    @Override
    public void onColorChanged(int color, int colorId) {
        this.selectedColor = color;
        this.selectedColorCategory = colorId;

        // Writes into the pen for the current type, which is the same object as currentPen, so it
        // can now differ from resetPen and the next preview or confirm redraws.
        Pen pen = pens.get(penType);
        pen.setLineColor(color);
        pen.setColorCategory(colorId);
    }

    @Override
    public void onTabVisibilityChanged(boolean show) {

    }

    @Override
    public void onPenSelected(int type) {
        // The dialog is created once; its dismiss listener copies width and alpha into whichever
        // pen is currentPen at dismissal.
        if (widthDialog == null) {
            widthDialog = new PenSettingDialog(this);
            widthDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 变更当前笔
                    currentPen.setLineWidth(widthDialog.getPenWidth());
                    currentPen.setAlpha(widthDialog.getAlpha());
                }
            });
        }

        // 设置 dialog 初始被调节的值
        widthDialog.setEraserMode(false);
        widthDialog.setColor(currentPen.getLineColor());
        widthDialog.setAlpha(currentPen.getAlpha());
        // Limit and step come from the arrays at penType and are cast to int; for example, type 1
        // gives 125 and 1.
        widthDialog.setPenWidth(currentPen.getLineWidth(), (int) (widthLimits[penType]), (int) (widthSteps[penType]));
    }

    @Override
    public void onPenTypeChanged(int penType) {
        // The parameter shadows the field; currentPen and the tab's color follow the new type.
        this.penType = penType;

        // 换笔动作 变更当前笔
        currentPen = pens.get(penType);
        penTabView.setPenColor(currentPen.getLineColor(), currentPen.getColorCategory());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs when the activity handles a configuration change without being recreated, so each
        // view's sizes and margins are read again from dimension resources.
        Resources resource = getResources();
        Map<Integer, Integer> ruleMap = new HashMap<>(10);
        ruleMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_reset_drawing_margin_top);
        ruleMap.put(LayoutUtils.ParamType.WIDTH, R.dimen.salon_preview_img_width);
        ruleMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.salon_preview_img_height);
        LayoutUtils.updateLayoutParams(resource, previewView, ruleMap);

        // The map is reused: it is cleared before each view, while cancel and confirm share the
        // same width and height rules.
        ruleMap.clear();
        ruleMap.put(LayoutUtils.ParamType.WIDTH, R.dimen.reset_drawing_toolbar_icon_width);
        ruleMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.x126);
        LayoutUtils.updateLayoutParams(resource, cancelView, ruleMap);
        // Padding is mirrored: on the left for cancel and on the right for confirm.
        cancelView.setPadding(getResources().getDimensionPixelSize(R.dimen.x42), 0, 0, 0);

        LayoutUtils.updateLayoutParams(resource, confirmView, ruleMap);
        confirmView.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.x42), 0);

        ruleMap.clear();
        ruleMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.x400);
        LayoutUtils.updateLayoutParams(resource, penTabView, ruleMap);

        ruleMap.clear();
        ruleMap.put(LayoutUtils.ParamType.RIGHT_MARGIN, R.dimen.x69);
        ruleMap.put(LayoutUtils.ParamType.BOTTOM_MARGIN, R.dimen.x372);
        LayoutUtils.updateLayoutParams(resource, resetView, ruleMap);

        // Guides that exist are refreshed after the relayout.
        if (firstGuide != null) {
            firstGuide.refresh();
        }
        if (secondGuide != null) {
            secondGuide.refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the transition animation when the screen is paused or left.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the tab selection in line with penType when the screen returns; the first time the
        // pens slide in.
        penTabView.selectPenType(penType);
        penTabView.showPenTab(penType);
    }

    /**
     * 定时器与重绘均结束后才处理: 保存, 或关闭处理中弹窗
     *
     * @param isSave 是否保存
     */
    private void onDialogStep(boolean isSave) {
        // The 500 ms timer and the finished redraw each call this once: the first call only sets
        // waitingConfirm, and the second saves or closes the dialog. For example, a redraw done in
        // 200 ms waits for the timer at 500 ms, so the dialog stays up at least that long.
        if (waitingConfirm) {
            if (isSave) {
                saveResetNote();
            } else {
                processingDialog.dismiss();
                // Cleared so that the next reset starts the two-call count again.
                waitingConfirm = false;
            }
        } else {
            waitingConfirm = true;
        }
    }

    /**
     * @param isSave 是否是保存状态
     */
    private void startReset(final boolean isSave) {
        // 换笔前, 笔记加载完成, 并且换笔对象的笔需要变更为不同
        if (!dataLoaded || currentPen.equals(resetPen)) {
            return;
        }

        // The dialog is built once. Cancelling it disposes the timer and the redraw, resets the
        // count and drops the copied strokes, so a later save writes nothing; resetPen changes
        // only on a completed redraw.
        if (processingDialog == null) {
            processingDialog = new SaveVideoDialog(this, R.style.DialogInCenter);
            processingDialog.setTitle(getResources().getString(R.string.change_pen_view_processing));
            processingDialog.setOnCancelListener(new SaveVideoDialog.CancelListener() {
                @Override
                public void onCancel() {
                    timerSubscription.dispose();
                    drawSubscription.dispose();
                    waitingConfirm = false;
                    processingDialog.dismiss();
                    resetPaths = new ArrayList<>();
                }
            });
        }
        processingDialog.show();

        // Sets the minimum display time of the dialog; its tick is one of the two calls
        // onDialogStep waits for.
        timerSubscription =
                Observable.timer(500, TimeUnit.MILLISECONDS)
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long tick) throws Exception {
                                onDialogStep(isSave);
                            }
                        });
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<Integer> emitter) throws Exception {
                //利用这个类似stream的回调逻辑
                final Emitter<Integer> listenerEmitter = emitter;
                final List<DrawingPath> paths = new ArrayList<>();
                // resetPaths points at this list before it is filled, so the field refers to this
                // run's copies.
                resetPaths = paths;
                for (int i = 0; i < operationPaths.size(); i++) {
                    DrawingPath path = operationPaths.get(i);
                    DrawingPath resetPath = new DrawingPath();
                    resetPath.copyFrom(path);
                    // Copies are numbered from 1 (the third source stroke becomes number 3) and
                    // belong to resetNote.
                    resetPath.setNumber(i + 1);
                    resetPath.setNoteUuid(resetNote.getUuid());
                    // 橡皮路径保持不变
                    if (path.getPaintType() != PenType.ERASER) {
                        // Non-eraser strokes take all four paint values from currentPen.
                        resetPath.setPaintType(penType);
                        resetPath.setPaintAlpha(currentPen.getAlpha());
                        resetPath.setPaintColor(currentPen.getLineColor());
                        resetPath.setPaintWidth(currentPen.getLineWidth());
                    }
                    paths.add(resetPath);
                }

                // 重绘全部路径
                BitmapUtils.clearCanvas(resetCanvas);
                // resetCanvas was cleared just before, so no earlier redraw shows; the listener
                // emits each drawn index and completes only when the last index, size minus 1, is
                // reported.
                DrawingHelper.OnPathDrawnListener listener = new DrawingHelper.OnPathDrawnListener() {
                    @Override
                    public void onPathDrawn(int index) {
                        if (index == operationPaths.size() - 1) {
                            listenerEmitter.onNext(index);
                            listenerEmitter.onComplete();
                        } else {
                            listenerEmitter.onNext(index);
                        }
                    }
                };
                // Opaque pens draw straight onto resetCanvas; any other alpha draws through the
                // freshly cleared resetAlphaBitmap before reaching resetCanvas.
                if (currentPen.getAlpha() == 255) {
                    drawer.drawPaths(paths, resetCanvas, listener);

                } else {
                    BitmapUtils.clearCanvas(resetAlphaCanvas);
                    drawer.drawPathsWithBitmap(paths, resetAlphaBitmap, resetAlphaCanvas, resetCanvas, listener);
                }
            }
        })
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        // Kept so that the dialog's cancel listener can dispose the redraw.
                        drawSubscription = disposable;
                    }

                    // Progress shows strokes drawn out of the total; for example, index 9 with 40
                    // paths shows 10 of 40.
                    @Override
                    public void onNext(@NonNull Integer index) {
                        // 进度条 预览
                        processingDialog.setProgress(operationPaths.size(), index + 1);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // A failure stops the timer and closes the dialog at once, so it never
                        // saves.
                        timerSubscription.dispose();
                        waitingConfirm = true;
                        onDialogStep(false);

                        ToastUtils.makeToast(ResetDrawingActivity.this, R.string.reset_drawing_fail, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug(TAG, "Reset onComplete");
                        // Recording the pen used lets confirm save without redrawing while the pen
                        // stays unchanged.
                        resetPen.copyPen(currentPen);
                        resetPen.setType(penType);
                        // The composite is rebuilt from scratch: background, then the overlay if
                        // present, then the redrawn strokes.
                        BitmapUtils.clearCanvas(resultCanvas);
                        resultCanvas.drawBitmap(backgroundBitmap, new Matrix(), null);
                        if (overlayBitmap != null) {
                            resultCanvas.drawBitmap(overlayBitmap, new Matrix(), null);
                        }
                        resultCanvas.drawBitmap(resetBitmap, new Matrix(), null);

                        previewView.setImageBitmap(resultBitmap);

                        // This is the first or second of the two calls onDialogStep needs,
                        // depending on whether the timer has already fired.
                        onDialogStep(isSave);
                    }
                });
    }
}
