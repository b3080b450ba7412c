/*
 * Edits the user's nickname through NicknamePresenter. The starting value arrives in the "nick"
 * intent extra; it goes to the presenter, and the field shows what the presenter returns. The save
 * button is enabled only while the text is non-empty and differs from the presenter's nickname.
 * Saving is delegated to presenter.saveNickname, which uses the view methods here for input,
 * loading state and results. The keyboard shows 200 ms after setup and is hidden on pause, on
 * success and on back. Every finish also calls presenter.onResume and detaches the view.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.rydrawing.account.nickname.NicknameContract;
import com.calnefen.rydrawing.account.nickname.NicknamePresenter;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.LengthLimitFilter;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;

public class ChangeNameActivity extends BaseActivity<NicknamePresenter>
        implements View.OnClickListener, NicknameContract.View {
    private ImageView backButton;
    private TextView titleView;
    private LoadingButton2 saveButton;
    private EditText nameEdit;
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        initViews();
    }


    @Override
    protected void onPause() {
        // Hides the keyboard before the activity loses the foreground.
        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(),0);
        super.onPause();
    }

    private void fillNickname() {
        String nick = getIntent().getStringExtra("nick");
        // getNickname is expected not to return null.
        presenter.setNickname(nick);
        // The field shows the presenter's value rather than the raw extra.
        String nickname = presenter.getNickname();
        nameEdit.setText(nickname);
        // Puts the cursor after the last character.
        nameEdit.setSelection(nameEdit.getText().length());
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title_tv);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.user_info_nickname);

        saveButton = (LoadingButton2) findViewById(R.id.save_btn);
        saveButton.setContentText(R.string.common_complete);
        saveButton.setOnClickListener(this);
        // Stays disabled until the text differs from the current nickname.
        saveButton.setEnabled(false);

        nameEdit = (EditText) findViewById(R.id.rename_edit);

        // The filter is set before fillNickname, so setText also passes the initial nickname
        // through it.
        nameEdit.setFilters(new InputFilter[]{new LengthLimitFilter(presenter
                .getMaxNicknameLength())});
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares the untrimmed text, so "Ann " against "Ann" enables saving, while
                // getNicknameInput trims it back to "Ann".
                if (s.toString().length() > 0
                       && !s.toString().equals(presenter.getNickname())) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }
        });
        // Runs after the watcher is attached; the filled text equals the presenter's nickname, so
        // the button stays disabled.
        fillNickname();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        nameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                // SHOW_FORCED asks for the keyboard even without a user touch; the 200 ms delay
                // lets the layout settle first.
                inputMethodManager.showSoftInput(nameEdit,
                        InputMethodManager.SHOW_FORCED);
            }
        },200);
    }

    @Override
    public void showLoading() {
        saveButton.showLoading();
    }

    @Override
    public void hideLoading() {
        saveButton.showContentText();
    }

    @Override
    public void showUpdateSuccess() {
        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(),0);
        finish();
    }

    @Override
    public void showUpdateFailed() {
        ToastUtils.makeToast(getApplication(), R.string.user_info_nickname_change_failed,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getNicknameInput() {
        // Trimmed so surrounding spaces are never saved.
        return nameEdit.getText().toString().trim();
    }

    @Override
    public void showEmptyNameError() {
        ToastUtils.makeToast(this, R.string.user_info_nickname_empty, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void showNoNetworkTip() {
        ToastUtils.makeToast(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            // Back reuses showUpdateSuccess to hide the keyboard and finish, without saving.
            showUpdateSuccess();
        } else if (v.getId() == R.id.save_btn) {
            presenter.saveNickname();
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, whether from back or from a successful update, and the view is
        // detached afterwards.
        presenter.onResume();
        presenter.detachView();
    }
}
