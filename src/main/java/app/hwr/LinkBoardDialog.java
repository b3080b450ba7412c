/*
 * Full-screen dialog showing a board with a title, a detail text with one keyword highlighted, a
 * jump button and a close image. Both constructors build the views immediately, so the content
 * exists before show. The jump button forwards to the DialogInterface.OnClickListener given at
 * construction, with which set to 0. The close image dismisses the dialog. The background drawable
 * depends on the app language.
 */
package app.hwr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.util.KeywordHighlighter;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.UiUtils;

public class LinkBoardDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView detailView;

    private Button jumpButton;
    private ImageView closeButton;
    private DialogInterface.OnClickListener clickListener;
    private RelativeLayout boardLayout;
    private View contentView;

    /**
     * With this constructor clickListener stays null, so the jump button does nothing.
     */
    public LinkBoardDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initViews();
    }

    public LinkBoardDialog(@NonNull Context context, DialogInterface.OnClickListener listener) {
        this(context, R.style.UpdateDialog);
        clickListener = listener;
        initViews();
    }

    private void initViews() {
        // MATCH_PARENT on both axes makes the dialog window fill the screen.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        contentView = getLayoutInflater().inflate(R.layout.note_link_board_dialog, null);
        boardLayout = contentView.findViewById(R.id.link_board_dialog);
        titleView = contentView.findViewById(R.id.link_board_dialog_title);
        detailView = contentView.findViewById(R.id.link_board_dialog_detail);
        String finalString = getContext().getString(R.string.drawboard_recognition_close_window_detail);
        String SpecialString = getContext().getString(R.string.drawboard_recognition_close_window_keyword);
        // Colors the keyword string wherever it appears in the detail string, using
        // guide_highlight_text.
        KeywordHighlighter keywordHighlighter = new KeywordHighlighter(getContext(), finalString, SpecialString, R.color.guide_highlight_text).highlight();
        detailView.setText(keywordHighlighter.getSpannable());
        jumpButton = contentView.findViewById(R.id.link_board_btn_jump);
        // When isSupportedLanguage returns true, the button text size switches to the
        // european_text_size dimension, applied in pixels.
        if (LocaleUtils.isSupportedLanguage()) {
            jumpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    UiUtils.getDimen(getContext(), R.dimen.european_text_size));
        }

        jumpButton.setOnClickListener(this);
        closeButton = contentView.findViewById(R.id.link_board_close);
        closeButton.setOnClickListener(this);
        updateBackground();
        setContentView(contentView);
    }

    public void updateBackground() {
        // Only the language code "zh" selects the Chinese popup image; every other language gets
        // the English one. The method is public, so it can be re-run on an open dialog.
        if ("zh".equals(LocaleUtils.getLanguage())) {
            boardLayout.setBackgroundResource(R.drawable.handwritten_recognition_popup_ch);
        } else {
            boardLayout.setBackgroundResource(R.drawable.handwritten_recognition_popup_en);
        }
    }

    public void showDialog() {
        // The back key cancels the dialog, but a touch outside it does not.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.link_board_btn_jump) {
            if (clickListener != null) {
                // The dialog is not dismissed here; it stays open unless the listener closes it.
                clickListener.onClick(this, 0);
            }
        } else if (v.getId() == R.id.link_board_close) {
            dismiss();
        }
    }
}
