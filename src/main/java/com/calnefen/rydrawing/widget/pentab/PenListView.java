/*
 * A horizontal RecyclerView shows a tray of pen icons in which exactly one selected pen sits
 * raised and the rest sit lowered, and it animates pens sliding up into view and between the two
 * heights. The outer view owns the shared state (the Y offsets from loadDimensions, the animating,
 * showing and initialLayout flags, and penViews, which maps pen type to the holder currently bound
 * for it), while the inner PenAdapter owns the pen list, the selection and all the animations.
 * Holders register themselves in penViews when bound, and every later move, select or replace step
 * finds its views through that map. Callers get results through PenTabListener and hear about
 * animation start and end through PenUpDownAnimListener.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ClickThrottle;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PenListView extends RecyclerView {
    private static final String TAG = "PenListView";
    /**
     * Not read anywhere in this class.
     */
    private static final int PEN_ID_DEFAULT = 100;

    /**
     * Stamp pen ids; the click handler treats these two types apart, only reporting them as
     * selected and never raising or lowering them.
     */
    public static final int PEN_ID_STAMP_1 = 101;
    public static final int PEN_ID_STAMP_2 = 102;

    /**
     * Set by showPens and cleared when the show animation ends; while it is true, a tap on the
     * raised pen switches pens instead of only re-reporting it.
     */
    private boolean showing;
    /**
     * True from beginPenAnimation to endPenAnimation; switchPens and showPensWithAnimation drop
     * new requests while it is set.
     */
    private boolean animating;

    private PenAdapter penAdapter;
    /**
     * Y for a lowered (unselected) pen, and also the height of the strip above which empty touches
     * are passed through in onTouchEvent.
     */
    protected int unselectedOffset;
    /**
     * Y for the raised (selected) pen; setPenVisible and bind copy one of these two values into
     * PenItem.priority.
     */
    protected int selectedOffset;
    /**
     * Distance a pen moves when it is raised or lowered, unselectedOffset minus selectedOffset.
     */
    protected int travelDistance;

    /**
     * Extra downward Y used to hold pens out of view before showPensWithAnimation slides them up
     * to their priority.
     */
    protected int scrollOffset;
    private PenTabListener penTabListener;
    private PenUpDownAnimListener penUpDownAnimListener;

    /**
     * Field initializers run after the View super constructor, so getContext() already returns the
     * context here; these items are only added to the tray by the set*Enabled methods.
     */
    private PenItem stampPen1 = new PenItem(getContext(), PEN_ID_STAMP_1,
            R.drawable.note_skin_btn_home_stamp, R.dimen.x78,
            R.dimen.pen_item_width, R.dimen.pen_item_height, 120);
    private PenItem stampPen2 = new PenItem(getContext(), PEN_ID_STAMP_2,
            R.drawable.note_skin_btn_home_stamp, R.dimen.x78,
            R.dimen.pen_item_width, R.dimen.pen_item_height, 120);
    private PenItem eraserPen = new PenItem(getContext(), PenType.ERASER,
            R.drawable.note_skin_btn_home_eraser, 0,
            R.dimen.pen_item_width, R.dimen.pen_item_height, 100);
    /**
     * Keyed by pen type, so a pen is found by id rather than by adapter position; SparseArray
     * keeps keys in ascending order, which decides which entry counts as "first" in the loops
     * below.
     */
    private SparseArray<PenAdapter.PenViewHolder> penViews = new SparseArray<>(10);
    /**
     * Receives every pen tap before throttling; see setOnClickListener.
     */
    private OnClickListener itemClickListener;

    private boolean eraserEnabled;
    private boolean stampEnabled;
    private boolean stamp2Enabled;
    /**
     * True until the first show animation ends; while set, freshly bound pens and switch positions
     * include scrollOffset because the tray is still hidden.
     */
    private boolean initialLayout = true;

    public PenListView(Context context) {
        this(context, null);
    }

    public boolean isEraserEnabled() {
        return eraserEnabled;
    }

    public boolean isStampEnabled() {
        return stampEnabled;
    }

    /**
     * Puts every bound pen at its priority plus scrollOffset, the hidden start position from which
     * showPensWithAnimation slides them up. Only holders whose image carries a PenItem tag are
     * moved.
     */
    public void applyScrollOffset() {
        for (int i = 0; i < penViews.size(); i++) {
            int penId = penViews.keyAt(i);
            View penImageView = penViews.get(penId).penImage;
            Object tag = penImageView.getTag();
            if (tag instanceof PenItem) {
                PenItem penItem = (PenItem) tag;
                penImageView.setY(penItem.priority + scrollOffset);
            }
        }
    }

    /**
     * 获取笔列表显示状态
     *
     * @return true : 显示 ; false : 隐藏
     */
    public boolean isPenListVisible() {
        return getVisibility() == VISIBLE;
    }

    protected void endPenAnimation() {
        animating = false;
        if (penUpDownAnimListener != null) {
            penUpDownAnimListener.onUpDownAnimEnd();
        }
    }

    protected void beginPenAnimation() {
        animating = true;
        if (penUpDownAnimListener != null) {
            penUpDownAnimListener.onUpDownAnimStart();
        }
    }

    /**
     * Moves the pens to their resting positions, without the scroll offset.
     */
    public void resetPenPositions() {
        for (int i = 0; i < penViews.size(); i++) {
            int penId = penViews.keyAt(i);
            PenAdapter.PenViewHolder pvh = penViews.get(penId);
            View penImageView = pvh.penImage;
            Object tag = penImageView.getTag();
            if (tag instanceof PenItem) {
                PenItem penItem = (PenItem) tag;
                penImageView.setY(penItem.priority);
            }
        }
    }

    public void selectLastPenAnimated() {
        penAdapter.selectLastPenAnimated();
    }

    public void showPens() {
        // Becomes true when no animation is running and keeps any earlier true value, so a call
        // made mid-animation does not start a new show sequence.
        showing = showing || !animating;
        setVisibility(VISIBLE);
        penAdapter.showPensWithAnimation();
    }

    public void setStampEnabled(boolean stampEnabled) {
        // Appended at the end of the tray (index -1); addPen ignores the call if a pen of this
        // type is already present.
        PenItem penItem =  stampPen1;
        if (stampEnabled) {
            penAdapter.addPen(-1, penItem);
        } else {
            penAdapter.removePen(penItem);
        }
        this.stampEnabled = stampEnabled;
    }

    /**
     * Selects the last selected pen again.
     *
     * @param show true to animate the switch, false to switch immediately.
     */
    public void selectLastPen(boolean show) {
        penAdapter.selectLastPen(show);
    }

    public int getLastPen() {
        return penAdapter.getLastPenType();
    }

    protected List<PenItem> getPenList() {
        return PenPresets.createAllPenItems(getContext());
    }

    public int getSelectedPen() {
        return penAdapter.getSelectedPenType();
    }

    public void selectPen(int penId) {
        penAdapter.selectPen(penId, false);
    }

    /**
     * Dimensions depend on configuration, so they are reloaded, the decoration at index 0 is
     * rebuilt, and the view cache and recycled pool are emptied so every holder is re-inflated and
     * rebound with the new sizes before the cache is set to 2.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        loadDimensions(getContext());
        removeItemDecorationAt(0);
        addItemDecoration(new PenItemDecoration(), 0);
        invalidateItemDecorations();
        setItemViewCacheSize(0);
        getRecycledViewPool().clear();
        penAdapter.notifyDataSetChanged();
        setItemViewCacheSize(2);
    }

    /**
     * On ACTION_DOWN within the top unselectedOffset pixels, a touch that hits no child is not
     * consumed, so it reaches views behind this list; touches lower down, or other actions, go to
     * RecyclerView as usual.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (y < unselectedOffset && action == MotionEvent.ACTION_DOWN) {
            boolean matched = false;
            Rect rect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                if (childView != null) {
                    childView.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        matched = true;
                        break;
                    }
                }
            }
            if (!matched) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 选中笔并且显示笔列表
     */
    public void selectPenAndShow(int penId) {
        selectPen(penId);
        applyScrollOffset();
        showPens();
    }

    /**
     * Changes the type of a tray slot in place rather than switching to another slot; see
     * PenAdapter.replacePenId.
     */
    public void replacePenAnimated(int penId) {
        penAdapter.replacePenId(penId, true);
    }

    /**
     * Select pen but no show
     */
    public void selectPenAnimated(int penId) {
        penAdapter.selectPenAnimated(penId);
    }

    /**
     * Also enables or disables each bound pen image, because taps are handled on the images rather
     * than on this view.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (int i = 0; i < penViews.size(); i++) {
            int penId = penViews.keyAt(i);
            penViews.get(penId).penImage.setEnabled(enabled);
        }
    }

    /**
     * Overridden so the listener is not attached to this RecyclerView; the adapter's per-pen click
     * handler calls it with the tapped image view instead.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        this.itemClickListener = l;
    }

    public void setPenList(List<PenItem> penList) {
        penAdapter.setPens(penList);
    }

    public void setPenTabListener(PenTabListener penTabListener) {
        this.penTabListener = penTabListener;
    }

    public void setPenUpDownAnimListener(PenUpDownAnimListener penUpDownAnimListener) {
        this.penUpDownAnimListener = penUpDownAnimListener;
    }

    /**
     * Called with start when a show or switch animation begins and with end from each animator
     * that finishes.
     */
    interface PenUpDownAnimListener {
        void onUpDownAnimStart();

        void onUpDownAnimEnd();
    }

    public PenListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Same as setStampEnabled but for the second stamp pen, also appended at the end.
     */
    public void setStamp2Enabled(boolean stampEnabled) {
        PenItem penItem = stampPen2;
        if (stampEnabled) {
            penAdapter.addPen(-1, penItem);
        } else {
            penAdapter.removePen(penItem);
        }
        this.stamp2Enabled = stampEnabled;
    }

    /**
     * The eraser goes in at index 0, so it becomes the leftmost pen and shifts every other pen's
     * index by one.
     */
    public void setEraserEnabled(boolean eraserEnabled) {
        PenItem penItem = eraserPen;
        if (eraserEnabled) {
            penAdapter.addPen(0, penItem);
        } else {
            penAdapter.removePen(penItem);
        }
        this.eraserEnabled = eraserEnabled;
    }

    /**
     * The adapter is built before initView so setAdapter has it; getPenList is protected, so a
     * subclass can supply a different starting list.
     */
    public PenListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        penAdapter = new PenAdapter(context, getPenList());
        initView(context);
    }

    private void initView(Context context) {
        loadDimensions(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(HORIZONTAL);
        setLayoutManager(layoutManager);

        // Inserted at index 0 because onConfigurationChanged replaces the decoration by removing
        // index 0.
        addItemDecoration(new PenItemDecoration(), 0);
        setAdapter(penAdapter);
    }

    private PenImageView findPenImage(View view) {
        return view.findViewById(R.id.iv_pen);
    }

    /**
     * Initializes dimension fields. These will be used later when
     * animating the pens
     */
    protected void loadDimensions(Context context) {
        Resources resources = context.getResources();
        unselectedOffset = resources.getDimensionPixelSize(R.dimen.x57);
        selectedOffset = resources.getDimensionPixelOffset(R.dimen.x11);
        // Example, using made-up pixel values: if unselectedOffset is 60 and selectedOffset is 20,
        // travelDistance is 40, so a lowered pen at Y 60 rises to Y 20 when selected.
        scrollOffset = resources.getDimensionPixelSize(R.dimen.x384);
        travelDistance = unselectedOffset - selectedOffset;
    }

    private void notifyPenSelected(PenItem penItem) {
        if (penTabListener != null) {
            penTabListener.onPenSelected(penItem.type);
        }
    }

    private void notifyPenTypeChanged(PenItem penItem) {
        if (penTabListener != null) {
            penTabListener.onPenTypeChanged(penItem.type);
        }
    }

    /**
     * Empty hooks for subclasses: the -ing pair runs just before a switch animation starts and the
     * -ed pair runs from its end listeners, only on the animated path.
     */
    protected void onPenDeactivated(PenImageView pen) {
    }

    protected void onPenActivated(PenImageView pen) {
    }

    protected void onPenDeactivating(PenImageView oldPen) {
    }

    protected void onPenActivating(PenImageView pen) {
    }

    /**
     * Duration of the raise and lower animations in switchPens; the show animation in
     * showPensWithAnimation uses its own 200 ms.
     */
    protected int getAnimateDuration() {
        return 240; // ms
    }

    /**
     * Sets each pen's left gap from its PenItem offset; the PenItem is read from the image tag set
     * in PenViewHolder.bind, so a view with no tag yet gets no horizontal offset.
     */
    private class PenItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // 先获取子项的位置
            parent.getChildAdapterPosition(view);
            // 再获取相应位置上的PenItem，由 PenViewHolder 绑定时设定
            PenImageView penImage = findPenImage(view);
            if (penImage != null) {
                Object tag = penImage.getTag();
                if (tag instanceof PenItem) {
                    PenItem penItem = (PenItem) tag;
                    // 设置子项之间的水平间距
                    outRect.left = penItem.getOffsetX();
                    outRect.right = 0;
                }
            }
        }

    }

    /**
     * Keeps pens (display order) and pensById (lookup by type) in step, and tracks selectedPen and
     * lastPen; PenItem.index mirrors the position in pens and is what switchPens scrolls to.
     */
    private class PenAdapter extends RecyclerView.Adapter<PenAdapter.PenViewHolder> {
        private List<PenItem> pens = new LinkedList<>();
        private SparseArray<PenItem> pensById = new SparseArray<>(10);
        private LayoutInflater inflater;
        private PenItem selectedPen;
        private PenItem lastPen;

        /**
         * Overshoot curve 1.125 - 2(x - 0.75)^2: input 0 gives 0, input 0.75 peaks at 1.125 and
         * input 1 gives 1.0, so a raised pen passes its target by 12.5% of the distance and drops
         * back.
         */
        private BounceInterpolator bounceInterpolator = new BounceInterpolator() {

            @Override
            public float getInterpolation(float input) {
                return 1.125f - square(input - 0.75f);
            }

            private float square(float s) {
                return 2.0f * s * s;
            }
        };

        public PenAdapter(Context context, List<PenItem> penList) {
            inflater = LayoutInflater.from(context);

            // An empty or null starting list leaves the adapter empty until setPens or addPen is
            // called.
            if (!ListUtils.isListEmpty(penList)) {
                setPens(penList);
            }
        }

        private PenItem getFirstPen() {
            return ListUtils.isListEmpty(pens) ? null : pens.get(0);
        }

        /**
         * Must run after any insert or removal so each index again equals the list position used
         * by scrollToPosition.
         */
        private void reindexPens() {
            int i = 0;
            for (PenItem penItem : pens) {
                penItem.index = i++;
            }
        }

        public int getLastPenType() {
            return lastPen.type;
        }

        /**
         * Select the pen with the given penCode
         */
        public void selectPenAnimated(int newPenId) {
            selectPen(newPenId, true);
        }

        /**
         * Selects the last pen again, with animation
         */
        public void selectLastPenAnimated() {
            if (lastPen != null) {
                selectPen(lastPen.type, true);
            }
        }

        /**
         * 显示笔列表
         */
        public void showPensWithAnimation() {
            // Dropped rather than queued while another animation runs.
            if (animating) {
                Logger.logInfo(TAG, "showPensWithAnimation: doingAnim = " + animating);
                return;
            }
            // animation just beginning: notify listener of the fact
            beginPenAnimation();
            AnimatorEndListener listener = new AnimatorEndListener() {
                @Override
                public void onEnd(Animator animator) {
                    // animation just finish: notify listener of the fact
                    endPenAnimation();

                    showing = false;
                    initialLayout = false;
                }
            };
            if (penViews.size() > 0) {
                for (int i = 0; i < penViews.size(); i++) {
                    int penId = penViews.keyAt(i);
                    PenViewHolder pvh = penViews.get(penId);
                    View penImageView = pvh.penImage;
                    Object tag = penImageView.getTag();
                    if (tag instanceof PenItem) {
                        PenItem penItem = (PenItem) tag;
                        AnimatorEndListener endListener;
                        switch (i) {
                            case 0:
                                endListener = listener;
                                break;
                            default:
                                endListener = null;
                                break;
                        }
                        animateY(penImageView, 200, penItem.sortKey, (scrollOffset + penItem.priority), penItem.priority, endListener);
                    }
                }
            } else {
                endPenAnimation();

                showing = false;
                initialLayout = false;
            }
        }

        public int getSelectedPenType() {
            return selectedPen.type;
        }

        @Override
        public PenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.note_pen_list_item, parent, false);
            return new PenViewHolder(view);
        }

        /**
         * Loads all pens into PenTray.
         */
        public void setPens(List<PenItem> addedPens) {
            int i = 0;
            pensById.clear();
            pens.clear();
            pens.addAll(addedPens);

            // The visible pen becomes the selected one
            selectedPen = null;
            for (PenItem penItem : pens) {
                penItem.index = i++;
                pensById.put(penItem.type, penItem);
                // Also resets priority to the raised or lowered offset so it matches the visible
                // flag.
                setPenVisible(penItem, penItem.visible);

                if (penItem.visible) {
                    selectedPen = penItem;
                    lastPen = penItem;
                }
            }
            // If there was no selected pen, select the first one
            if (selectedPen == null) {
                selectedPen = getFirstPen();
                setPenVisible(selectedPen, true);
                lastPen = selectedPen;
            }
            if (!ListUtils.isListEmpty(addedPens)) {
                notifyDataSetChanged();
            }
        }

        /**
         * Selects the last pen again
         */
        public void selectLastPen(boolean doSelect) {
            if (lastPen != null) {
                selectPen(lastPen.type, doSelect, true);
            }
        }

        /**
         * Replace the viewedPenId pen with the newly selected pen
         */
        private void replacePenId(int newPenId, boolean isSelectedNewPen) {
            boolean oldPenVisible = PenPresets.isSupportedPenType(selectedPen.type);

            // Ends the call with nothing changed.
            if (!PenPresets.isSupportedPenType(newPenId)) {
                // only supported pen types can be replaced
                return;
            }
            if (!oldPenVisible) {
                // Stays -1 if no bound holder has a supported type; penViews.get(-1) then finds no
                // holder and nothing is changed.
                int oldPenId = -1;
                for (int i = 0; i < penViews.size(); i++) {
                    int penId = penViews.keyAt(i);
                    if (PenPresets.isSupportedPenType(penId)) {
                        oldPenId = penId;
                        break;
                    }
                }
                // The slot already has the wanted type, so it only needs to be selected.
                if (oldPenId == newPenId) {
                    PenItem newPenItem = pensById.get(oldPenId);
                    switchPens(selectedPen, newPenItem, isSelectedNewPen, true);
                    return;
                }
                PenViewHolder pvh = penViews.get(oldPenId);
                if (pvh != null) {
                    // update the pen icon
                    pvh.penImage.setImageResource(PenPresets.getPenIconRes(newPenId));
                    // replace the current viewed pen id
                    penViews.remove(oldPenId);
                    penViews.put(newPenId, pvh);
                    // update the pens holder
                    PenItem oldPenItem = pensById.get(oldPenId);
                    if (oldPenItem != null) {
                        oldPenItem.type = newPenId;
                        oldPenItem.setIcon(PenPresets.getPenIconRes(newPenId));
                        pensById.put(newPenId, oldPenItem);
                        pensById.remove(oldPenId);

                        PenItem newPenItem = oldPenItem;
                        switchPens(selectedPen, newPenItem, isSelectedNewPen, true);
                    }
                }
            } else {
                int viewedPenId = selectedPen.type;
                // 当前选中笔和新笔类型不同
                if (viewedPenId != newPenId) {
                    PenViewHolder pvh = penViews.get(viewedPenId);
                    if (pvh != null) {
                        // update the pen icon
                        PenImageView penImage = pvh.penImage;
                        // update the viewed pen holder
                        PenItem viewedPenItem = selectedPen;
                        viewedPenItem.type = newPenId;
                        viewedPenItem.setIcon(PenPresets.getPenIconRes(newPenId));
                        viewedPenItem.setSelectedIcon(PenPresets.getPenIconRes(newPenId));
                        penImage.setImageResource(viewedPenItem.getIcon());

                        // The decoration's offset and the bound sizes are read from the PenItem,
                        // so a new layout pass is asked for after the type change.
                        requestLayout();

                        // replace the current viewed pen id
                        penViews.remove(viewedPenId);

                        penViews.put(newPenId, pvh);
                        // Same PenItem object, now stored under its new type.
                        pensById.put(newPenId, pensById.get(viewedPenId));
                        pensById.remove(viewedPenId);
                    }
                }
            }
        }

        /**
         * Sets the visibility attribute and priority
         */
        private void setPenVisible(PenItem penItem, boolean visible) {
            penItem.visible = visible;
            penItem.priority = visible ? selectedOffset : unselectedOffset;
        }

        @Override
        public void onBindViewHolder(final PenViewHolder holder, int position) {
            PenItem penItem = pens.get(position);
            // Taps are taken on the pen image, whose tag is the PenItem, which is why the click
            // handler reads the tag of the tapped view.
            holder.penImage.setOnClickListener(clickListener);
            holder.bind(penItem);
        }

        @Override
        public int getItemCount() {
            return ListUtils.isListEmpty(pens) ? 0 : pens.size();
        }

        /**
         * Removes a pen from the list (without disturbing others)
         */
        public void removePen(PenItem penItem) {
            boolean handled = false;
            Iterator<PenItem> iter = pens.iterator();
            // find and remove this pen
            while (iter.hasNext()) {
                PenItem curItem = iter.next();
                if (penItem.type == curItem.type) {
                    iter.remove();
                    pensById.remove(curItem.type);

                    // If we are removing the pen we are currently using
                    // start using the leftmost one in the tray
                    if (selectedPen == penItem) {
                        selectPenAnimated(getFirstPen().type);
                    }
                    handled = true;
                    break;
                }
            }
            // if removed, update pens and notifyDataSetChanged
            if (handled) {
                reindexPens();
                notifyDataSetChanged();
            }
        }

        /**
         * A pen whose type is already present is ignored, so repeated enable calls are harmless. A
         * negative index appends; the new pen always starts lowered.
         */
        public void addPen(int index, PenItem item) {
            Iterator<PenItem> iter = pens.iterator();
            boolean exist = false;
            // check whether this pen is already in the list
            while (iter.hasNext()) {
                PenItem curItem = iter.next();
                if (item.type == curItem.type) {
                    exist = true;
                    break;
                }
            }

            if (exist) {
                return;
            }
            setPenVisible(item, false);
            if (index >= 0) {
                pens.add(index, item);
            } else {
                pens.add(item);
            }
            pensById.put(item.type, item);
            reindexPens();
            notifyDataSetChanged();
        }

        /**
         * Selects a pen.
         * Nothing happens if the pen is already selected.
         */
        public void selectPen(int penId, boolean show) {
            selectPen(penId, show, true);
        }

        /**
         * First lowers any pen still flagged visible other than the selected one, so at most one
         * pen stays raised. An id equal to the current selection does nothing; an id not in the
         * tray falls back to the first pen.
         */
        public void selectPen(int penId, boolean show, boolean notify) {
            // Hide any other pen that is still marked as visible
            for (PenItem item : pens) {
                if (item.visible && selectedPen.type != item.type) {
                    setPenVisible(item, false);
                }
            }
            // Don't select the same pen again
            if (selectedPen.type == penId) {
                return;
            }
            PenItem newPenItem = pensById.get(penId);
            if (newPenItem != null) {
                switchPens(selectedPen, newPenItem, show, notify);
            } else {
                PenItem defPenItem = getFirstPen();
                PenItem oldPenItem = selectedPen;
                if (oldPenItem.type != penId) {
                    switchPens(oldPenItem, defPenItem, show, notify);
                }
            }
        }

        /**
         * Handles the click events on pens.
         */
        private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outside listener is called before the throttle check, so it sees even taps
                // that are then ignored.
                if (itemClickListener != null) {
                    itemClickListener.onClick(view);
                }

                if (ClickThrottle.isRapidClick()) {
                    return;
                }

                Object tag = view.getTag();
                if (tag instanceof PenItem) {
                    PenItem penItem = (PenItem) tag;
                    switch (penItem.type) {
                        case PEN_ID_STAMP_1:
                        case PEN_ID_STAMP_2:
                            // 响应笔列表中的 PEN_STAMP 的点击事件
                            notifyPenSelected(penItem);
                            break;
                        default:
                            // 若当前penItem已经被选中且不在显示笔列表过程中，则只通知选中，否则切换笔
                            if (penItem.visible && !showing) {
                                notifyPenSelected(penItem);
                            } else {
                                PenItem oldPenItem = selectedPen;
                                switchPens(oldPenItem, penItem, true, true);
                            }
                            break;
                    }
                }
            }
        };

        /**
         * Switching from prevPen to newPen involves selecting and animating
         * newPen, and de-selecting and animating prevPen.
         */
        private void switchPens(PenItem prevPen, PenItem newPen, boolean show, boolean notify) {
            // same pen, nothing to switch
            if (prevPen == newPen) {
                return;
            }
            PenViewHolder oldHolder, newHolder;
            // During the first show the pens still sit scrollOffset lower, so both positions are
            // measured from there.
            int initScrollOffset = initialLayout ? scrollOffset : 0;
            int oldPenStartY = prevPen.priority + initScrollOffset;
            int newPenEndY = newPen.priority + initScrollOffset;

            // Brings the new pen on screen so that its holder is likely to be bound and found in
            // penViews.
            PenListView.this.scrollToPosition(newPen.index);

            if (show) {
                // A switch asked for mid-animation is dropped, and the selection stays unchanged.
                if (animating) {
                    Logger.logInfo(TAG, "switchPens: doingAnim = " + animating);
                    return;
                }
                if (notify) {
                    updateSelection(prevPen, newPen);
                }
                // animation just beginning: notify listener of the fact
                beginPenAnimation();

                // Animating the previously selected pen (from selectedOffset to unselectedOffset)
                oldHolder = penViews.get(prevPen.type);
                if (oldHolder != null) {
                    PenImageView oldPen = oldHolder.penImage;
                    onPenDeactivating(oldPen);
                    // Example with made-up values selectedOffset 20 and travelDistance 40: the old
                    // pen, at priority 20, moves from Y 20 to Y 60.
                    ObjectAnimator prevPenReset =
                            ObjectAnimator.ofFloat(oldPen, "Y", oldPenStartY, oldPenStartY + travelDistance)
                                    .setDuration(getAnimateDuration());
                    prevPenReset.addListener(new AnimatorEndListener() {
                        @Override
                        public void onEnd(Animator animation) {
                            endPenAnimation();
                            onPenDeactivated(oldPen);
                        }
                    });
                    prevPenReset.start();
                    // Animates the image's faction value, the same value setFaction sets on the
                    // immediate path, from 1 (selected look) to 0.
                    ObjectAnimator.ofFloat(oldPen, "faction", new float[]{1, 0}).setDuration(getAnimateDuration()).start();
                }

                // Animating the selected pen (from unselectedOffset to selectedOffset)
                newHolder = penViews.get(newPen.type);
                if (newHolder != null) {
                    PenImageView newPenImage = newHolder.penImage;
                    onPenActivating(newPenImage);
                    // The new pen starts at its lowered priority, 60 in the same example, and ends
                    // at Y 20 with the overshoot curve.
                    ObjectAnimator newPenReset =
                            ObjectAnimator.ofFloat(newPenImage, "Y", newPenEndY, newPenEndY - travelDistance)
                                    .setDuration(getAnimateDuration());
                    newPenReset.setInterpolator(bounceInterpolator);
                    newPenReset.addListener(new AnimatorEndListener() {
                        @Override
                        public void onEnd(Animator animation) {
                            if (!notify) {
                                updateSelection(prevPen, newPen);
                            }
                            endPenAnimation();
                            onPenActivated(newPenImage);
                        }
                    });
                    newPenReset.start();
                    ObjectAnimator.ofFloat(newPenImage, "faction", new float[]{0, 1}).setDuration(getAnimateDuration()).start();
                } else {
                    if (!notify) {
                        updateSelection(prevPen, newPen);
                    }
                    endPenAnimation();
                }
            } else {
                oldHolder = penViews.get(prevPen.type);
                if (oldHolder != null) {
                    PenImageView oldPen = oldHolder.penImage;
                    // Immediate path: same end positions and faction values as the animated path,
                    // with no listener calls for the start or end of an animation.
                    oldPen.setY(oldPenStartY + travelDistance);
                    oldPen.setFaction(0);
                }
                newHolder = penViews.get(newPen.type);
                if (newHolder != null) {
                    PenImageView newPenImage = newHolder.penImage;
                    newPenImage.setY(newPenEndY - travelDistance);
                    newPenImage.setFaction(1);
                    updateSelection(prevPen, newPen);
                } else {
                    updateSelection(prevPen, newPen);
                }
            }
        }

        /**
         * The old pen becomes lastPen, which selectLastPen and getLastPen use to go back to it.
         */
        private void updateSelection(PenItem oldPen, PenItem newPen) {
            // switch across visibility settings and priorities
            setPenVisible(oldPen, false);
            setPenVisible(newPen, true);
            lastPen = oldPen;
            selectedPen = newPen;
            notifyPenTypeChanged(newPen);
        }

        /**
         * Not called by any code shown here; the show animation uses the overload that takes a
         * listener.
         */
        private void animateY(View v, long duration, long delay, float fromY, float toY) {
            animateY(v, duration, delay, fromY, toY, null);
        }

        /**
         * Animates the y coordinate of a view
         */
        private void animateY(View v, long duration, long delay, float fromY, float toY, AnimatorEndListener listener) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "Y", fromY, toY);
            objectAnimator.setDuration(duration);
            // A zero delay leaves the animator's default start delay unchanged.
            if (delay != 0) {
                objectAnimator.setStartDelay(delay);
            }
            if (listener != null) {
                objectAnimator.addListener(listener);
            }
            objectAnimator.start();
        }

        /**
         * ViewHolder for pen views
         */
        class PenViewHolder extends RecyclerView.ViewHolder {

            PenImageView penImage;

            public PenViewHolder(View itemView) {
                super(itemView);
                penImage = findPenImage(itemView);
            }

            /**
             * Moves this holder's penViews entry from the pen it showed before to the new pen,
             * removing the old key only if it still points to this holder, because another holder
             * may have taken that type meanwhile.
             */
            public void bind(PenItem penItem) {
                boolean replace = false;
                Object tag = penImage.getTag();
                if (tag != null && tag instanceof PenItem) {
                    PenItem oldPenItem = (PenItem) tag;
                    if (penViews.get(oldPenItem.type) == this) {
                        penViews.remove(oldPenItem.type);
                    }
                    replace = true;
                }
                penViews.put(penItem.type, this);
                // 数据与视图绑定
                penImage.setTag(penItem);

                // 设置宽高
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) penImage.getLayoutParams();
                lp.width = penItem.getWidth();
                lp.height = penItem.getHeight();
                penImage.setLayoutParams(lp);
                // 设置笔列表数据，选中或非选中状态看 penItem.visible 字段
                penImage.setFaction(penItem.visible ? 1 : 0);
                penImage.setImageResource(penItem.getIcon());
                // 设置收起状态位置
                penItem.priority = penItem.visible ? selectedOffset : unselectedOffset;
                // Before the first show animation ends, a pen bound for the first time is placed
                // scrollOffset lower so it can slide up; rebinds and later binds go straight to
                // the resting position.
                if (replace || !initialLayout) {
                    penImage.setY(penItem.priority);
                } else {
                    penImage.setY(penItem.priority + scrollOffset);
                }
            }
        }
    }
}
