/*
 * Debug screen with five On/Off toggles stored in AppConfig; two of them also take a URL from an
 * edit field. Each click reads the current flag, shows a toast, applies any side effect and stores
 * the inverted flag. It then calls refreshState, so button text, color and field visibility always
 * match the stored values. Pressing back saves any visible URL field first, and it stays on the
 * screen while a visible field is empty.
 */
package com.calnefen.rydrawing.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.widget.ToastUtils;

public class DebugActivity extends BleBaseActivity implements View.OnClickListener {

    /**
     * Button labels that show each flag's stored value.
     */
    public static final String STATE_ON = "On";
    public static final String STATE_OFF = "Off";

    /**
     * Used when the shop toggle is switched on while its field is empty.
     */
    private static final String DEFAULT_SHOP_URL = "http://qa.maker.example/product-wordpad-show";
    
    private Button saveDataButton;
    private Button deleteButton;

    private Button testServerButton;

    private Button testShopUrlButton;
    private EditText testShopUrlEdit;

    private Button officialHostUrlButton;
    private EditText officialHostUrlEdit;

    private void initViews() {

        saveDataButton = findViewById(R.id.save_data_btn);
        saveDataButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);

        testServerButton = findViewById(R.id.test_server_btn);
        testServerButton.setOnClickListener(this);

        testShopUrlButton = findViewById(R.id.test_shop_url_btn);
        testShopUrlButton.setOnClickListener(this);
        testShopUrlEdit = findViewById(R.id.test_shop_url_et);

        officialHostUrlButton = findViewById(R.id.official_host_url_btn);
        officialHostUrlButton.setOnClickListener(this);
        officialHostUrlEdit = findViewById(R.id.official_host_url_et);

        refreshState();
    }

    /**
     * Rebuilds every toggle from AppConfig, green for On and red for Off. It runs at start and
     * after each click, so the buttons never keep a value that was not stored.
     */
    private void refreshState() {

        boolean isDebug = AppConfig.isFirstSetupDone();
        saveDataButton.setText(isDebug ? STATE_ON : STATE_OFF);
        saveDataButton.setTextColor(isDebug ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red));

        boolean isDelete = AppConfig.isDataAgreed();
        deleteButton.setText(isDelete ? STATE_ON : STATE_OFF);
        deleteButton.setTextColor(isDelete ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red));

        boolean isTest = AppConfig.isCrashReportEnabled();
        testServerButton.setText(isTest ? STATE_ON : STATE_OFF);
        testServerButton.setTextColor(isTest ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red));

        boolean isConnectedTest = AppConfig.isUserTrackingEnabled();
        testShopUrlButton.setText(isConnectedTest ? STATE_ON : STATE_OFF);
        testShopUrlButton.setTextColor(isConnectedTest ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red));
        // The URL field appears only while its toggle is on, and onBackPressed saves only visible
        // fields.
        testShopUrlEdit.setVisibility(isConnectedTest ? View.VISIBLE : View.GONE);

        String connectedUrl = AppConfig.getTrackingServer();
        // A null stored URL leaves whatever the field already holds.
        if (connectedUrl != null) {
            testShopUrlEdit.setText(connectedUrl);
        }

        boolean isOnline = AppConfig.isUploadEnabled();
        officialHostUrlButton.setText(isOnline ? STATE_ON : STATE_OFF);
        officialHostUrlButton.setTextColor(isOnline ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red));
        officialHostUrlEdit.setVisibility(isOnline ? View.VISIBLE : View.GONE);

        String onlineUrl = AppConfig.getServerUrl();
        // An empty stored URL also leaves the field text untouched.
        if (!TextUtils.isEmpty(onlineUrl)) {
            officialHostUrlEdit.setText(onlineUrl);
        }

    }

    @Override
    public void onBackPressed() {
        // Returning before super.onBackPressed keeps the screen open, so an empty visible field
        // blocks leaving until it is filled or its toggle is turned off.
        if (testShopUrlEdit.getVisibility() == View.VISIBLE) {
            String url = testShopUrlEdit.getText().toString();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            AppConfig.setTrackingServer(url);
        }

        if (officialHostUrlEdit.getVisibility() == View.VISIBLE) {
            String url = officialHostUrlEdit.getText().toString();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            AppConfig.setServerUrl(url);
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Besides flipping the flag, this switches the drawing manager's debug mode to match the
        // new value.
        if (v.getId() == R.id.save_data_btn) {
            boolean isDebug = AppConfig.isFirstSetupDone();

            if (!isDebug) {
                ToastUtils.makeToast(this, "写字板传输的数据可以在SD卡中Maker/debug文件夹下查看", Toast.LENGTH_SHORT).show();
                BleManager.getInstance().getDrawingManager().enableDebugMode(true);
            } else {
                ToastUtils.makeToast(this, "程序将不再保存从写字板同步过来的数据！", Toast.LENGTH_SHORT).show();
                BleManager.getInstance().getDrawingManager().enableDebugMode(false);
            }
            AppConfig.setFirstSetupDone(!isDebug);
            refreshState();

        } else if (v.getId() == R.id.delete_btn) {
            boolean isDelete = AppConfig.isDataAgreed();

            if (!isDelete) {
                ToastUtils.makeToast(this, "数据同步完成后写字板上数据将被清除！", Toast.LENGTH_SHORT).show();
            } else {
                ToastUtils.makeToast(this, "数据同步完成后将不会删除写字板上的数据。", Toast.LENGTH_SHORT).show();
            }
            AppConfig.setDataAgreed(!isDelete);
            refreshState();
        } else if (v.getId() == R.id.test_server_btn) {
            // This toggle only flips the stored flag; its toasts say the change takes effect after
            // the app restarts.
            boolean isTest = AppConfig.isCrashReportEnabled();

            if (!isTest) {
                ToastUtils.makeToast(this, "重新启动App后，会连接测试环境！", Toast.LENGTH_SHORT).show();
            } else {
                ToastUtils.makeToast(this, "重新启动App后，会连接正式环境！", Toast.LENGTH_SHORT).show();
            }
            AppConfig.setCrashReportEnabled(!isTest);
            refreshState();
        } else if (v.getId() == R.id.test_shop_url_btn) {
            boolean isConnect = AppConfig.isUserTrackingEnabled();
            // When switching on, typed text wins over DEFAULT_SHOP_URL. Switching off keeps the
            // stored URL, and refreshState hides the field.
            if (!isConnect) {
                ToastUtils.makeToast(this, "开启商城测试链接", Toast.LENGTH_SHORT).show();
                String url = testShopUrlEdit.getText().toString();
                if (!TextUtils.isEmpty(url)) {
                    AppConfig.setTrackingServer(url);
                } else {
                    AppConfig.setTrackingServer(DEFAULT_SHOP_URL);
                }
            } else {
                ToastUtils.makeToast(this, "关闭商城测试链接", Toast.LENGTH_SHORT).show();
            }
            AppConfig.setUserTrackingEnabled(!isConnect);
            refreshState();

        } else if (v.getId() == R.id.official_host_url_btn) {
            boolean isOnline = AppConfig.isUploadEnabled();
            // Same flow as the shop toggle, with its own built-in fallback URL when the field is
            // empty.
            if (!isOnline) {
                ToastUtils.makeToast(this, "开启官网测试链接", Toast.LENGTH_SHORT).show();
                String url = officialHostUrlEdit.getText().toString();
                if (!TextUtils.isEmpty(url)) {
                    AppConfig.setServerUrl(url);
                } else {
                    AppConfig.setServerUrl("http://qa2.maker.example/");
                }
            } else {
                ToastUtils.makeToast(this, "关闭官网测试链接", Toast.LENGTH_SHORT).show();
            }
            AppConfig.setUploadEnabled(!isOnline);
            refreshState();

        }

    }

    /**
     * Views are bound and filled from AppConfig in initViews, so the screen opens showing the
     * stored values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_debug);

        initViews();

    }

}
