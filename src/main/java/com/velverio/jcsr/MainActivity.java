/*
 * Home screen of the app: a grid of entry views, each routed by one shared click listener to
 * another screen. While it lives it binds LocationService, asks the user to turn Bluetooth on if
 * it is off, and initialises the TTSController singleton. Each onResume with a stored token
 * fetches the user profile on a background thread into personProfileBean. The encounter, news and
 * fellow entries read that bean to choose between a profile prompt and SpaceFindActivity. Entries
 * that need a token send the user to LoginActivity for a result, and onActivityResult only reports
 * when no token appeared.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.bean.PersonProfileBean;
import com.velverio.jcsr.data.JCAliPOIDataSource;
import com.velverio.jcsr.data.PoiWrap;
import com.velverio.jcsr.data.ScenicData;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.popwin.DialogPopupWindow;
import com.velverio.jcsr.service.LocationService;
import com.velverio.jcsr.util.TTSController;
import com.velverio.map.solution.SolutionConfig;

import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Set by bluetoothOpen; null when the device has no Bluetooth adapter.
     */
    private BluetoothAdapter mBluetoothAdapter;
    // 定位 服务
    private ServiceConn _serviceConn = new ServiceConn();

    /**
     * Request code for the login screen, distinct from the code 1 used for the Bluetooth enable
     * request, so onActivityResult can tell the two results apart.
     */
    private static final int requestCodeLogin = 1339;
    private LinearLayout main_naviga_layout, main_wish_layout,
            main_treasure_layout, main_spot_layout, main_encounter_layout,
            main_news_layout, main_tour_layout, main_fellow_layout,
            main_person_layout;
    private RelativeLayout main_phone_call_layout;

    private JCApplication jcApplication;

    /**
     * Written on the AsyncTask's worker thread and read on the UI thread by the click listener,
     * hence volatile; null until the first successful profile fetch.
     */
    private volatile PersonProfileBean personProfileBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Binding LocationService here pairs with the unbindService call in onDestroy.
        initControl();

        bluetoothOpen();

        // Assigned after the listeners are attached, which works because clicks and onResume are
        // only delivered after onCreate returns.
        jcApplication = (JCApplication) this.getApplication();

        // 语音播放
        TTSController.getInstance(this).init();

    }

    /**
     * Binds the location service and attaches the same clickListener to all ten entry views;
     * dispatch by view id happens in onClick.
     */
    private void initControl() {
        // 定位 服务
        bindService(new Intent(this, LocationService.class), _serviceConn,
                BIND_AUTO_CREATE);

        main_phone_call_layout = (RelativeLayout) findViewById(R.id.main_phone_call_layout);
        main_naviga_layout = (LinearLayout) findViewById(R.id.main_naviga_layout);
        main_wish_layout = (LinearLayout) findViewById(R.id.main_wish_layout);
        main_treasure_layout = (LinearLayout) findViewById(R.id.main_treasure_layout);
        main_spot_layout = (LinearLayout) findViewById(R.id.main_spot_layout);
        main_encounter_layout = (LinearLayout) findViewById(R.id.main_encounter_layout);
        main_news_layout = (LinearLayout) findViewById(R.id.main_news_layout);
        main_tour_layout = (LinearLayout) findViewById(R.id.main_tour_layout);
        main_fellow_layout = (LinearLayout) findViewById(R.id.main_fellow_layout);
        main_person_layout = (LinearLayout) findViewById(R.id.main_person_layout);

        main_phone_call_layout.setOnClickListener(clickListener);
        main_naviga_layout.setOnClickListener(clickListener);
        main_wish_layout.setOnClickListener(clickListener);
        main_treasure_layout.setOnClickListener(clickListener);
        main_spot_layout.setOnClickListener(clickListener);
        main_encounter_layout.setOnClickListener(clickListener);
        main_news_layout.setOnClickListener(clickListener);
        main_tour_layout.setOnClickListener(clickListener);
        main_fellow_layout.setOnClickListener(clickListener);
        main_person_layout.setOnClickListener(clickListener);
    }

    @Override
    public void onResume() {
        // Refetched on every resume, so a login just completed is picked up; with no token the
        // last fetched bean is left as it is.
        if (jcApplication.getToken() != null) {
            // Runs in the background; until it finishes, clicks still see the previous bean or
            // null.
            new GetProfileAsyncTask().execute();
        }
        super.onResume();
    }

    /**
     * Each click builds a fresh Intent; entries that need a login check the token first and, if it
     * is missing, open LoginActivity with requestCodeLogin and the upward transition instead of
     * their own screen.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.main_phone_call_layout:// 便民电话
                    intent.setClass(MainActivity.this,
                            ServicePhoneActivity.class);
                    startActivity(intent);
                    break;
                case R.id.main_naviga_layout:// 景区导览
                    intent.setClass(MainActivity.this,
                            NavigationCategoryActivity.class);
                    startActivity(intent);
                    MainActivity.this.overridePendingTransition(
                            R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.main_wish_layout:// 星愿空间
                    if (jcApplication.getToken() == null) {
                        intent.setClass(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intent, requestCodeLogin);
                        MainActivity.this.overridePendingTransition(
                                R.anim.push_up_in, R.anim.push_zreo_out);
                    } else {
                        intent.setClass(MainActivity.this,
                                SpaceWishActivity.class);
                        startActivity(intent);
                        MainActivity.this.overridePendingTransition(
                                R.anim.push_left_in, R.anim.push_left_out);
                    }

                    break;
                case R.id.main_treasure_layout:// 寻宝天地
                    if (jcApplication.getToken() == null) {
                        intent.setClass(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intent, requestCodeLogin);
                        MainActivity.this.overridePendingTransition(
                                R.anim.push_up_in, R.anim.push_zreo_out);
                    } else {
                        // Started through the static helper, which sets treasure mode before
                        // launching MapActivity.
                        MapActivity.startWithTreasure(MainActivity.this);
                    }

                    break;
                case R.id.main_spot_layout:// 景区卡口
                    intent.setClass(MainActivity.this, ScenicListActivity.class);
                    startActivity(intent);

                    MainActivity.this.overridePendingTransition(
                            R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.main_encounter_layout:// 邂逅
                    if (jcApplication.getToken() == null) {
                        intent.setClass(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intent, requestCodeLogin);
                        MainActivity.this.overridePendingTransition(
                                R.anim.push_up_in, R.anim.push_zreo_out);
                    } else {
                        // personProfileBean is only assigned by GetProfileAsyncTask, which
                        // onResume starts while a token exists. Until a fetch has succeeded it is
                        // null, and the entry asks for the profile as for a missing hometown.
                        String nickName = personProfileBean == null ? null : personProfileBean.getNickname();
                        String homeTown = personProfileBean == null ? null : personProfileBean.getHometown();
                        // A profile counts as incomplete when the nickname equals the fixed
                        // literal or the hometown is null or empty; a null bean gives a null
                        // hometown, so it takes this branch too. The popup is anchored to the
                        // clicked view and receives the bean as is, possibly null.
                        if ("无名氏".equals(nickName) || homeTown == null
                                || homeTown.isEmpty()) {
                            DialogPopupWindow dialogPopupWindow = new DialogPopupWindow(
                                    MainActivity.this, v, personProfileBean);
                            dialogPopupWindow.showWindow();

                        } else {
                            intent.setClass(MainActivity.this,
                                    SpaceFindActivity.class);
                            // The type extra is the only difference between the encounter (2),
                            // news (1) and fellow (3) launches of SpaceFindActivity; each also
                            // passes the fetched bean.
                            intent.putExtra("type", 2);
                            intent.putExtra("bean", personProfileBean);
                            startActivity(intent);

                            MainActivity.this.overridePendingTransition(
                                    R.anim.push_left_in, R.anim.push_left_out);
                        }

                    }
                    break;
                case R.id.main_news_layout:// 资讯
                    if (jcApplication.getToken() == null) {
                        intent.setClass(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intent, requestCodeLogin);
                        MainActivity.this.overridePendingTransition(
                                R.anim.push_up_in, R.anim.push_zreo_out);
                    } else {
                        // Same profile completeness check as the encounter entry.
                        String nickName = personProfileBean == null ? null : personProfileBean.getNickname();
                        String homeTown = personProfileBean == null ? null : personProfileBean.getHometown();
                        if ("无名氏".equals(nickName) || homeTown == null
                                || homeTown.isEmpty()) {
                            DialogPopupWindow dialogPopupWindow = new DialogPopupWindow(
                                    MainActivity.this, v, personProfileBean);
                            dialogPopupWindow.showWindow();
                        } else {
                            intent.setClass(MainActivity.this,
                                    SpaceFindActivity.class);
                            intent.putExtra("type", 1);
                            intent.putExtra("bean", personProfileBean);
                            startActivity(intent);
                            MainActivity.this.overridePendingTransition(
                                    R.anim.push_left_in, R.anim.push_left_out);
                        }

                    }
                    break;
                case R.id.main_tour_layout:// 景点导览

                    // No login check here: the AR view gets the POI list held by ScenicData and a
                    // start position read from SolutionConfig.
                    ScenicData sc = ScenicData.getInstance(MainActivity.this);
                    List<PoiWrap> poiWraps = sc.getPoiWraps();
                    JCAliPOIDataSource jclocalData = new JCAliPOIDataSource(
                            MainActivity.this, new LatLng(SolutionConfig.getLat(),SolutionConfig.getLon()),poiWraps);
                    ActivityARAli.startWithDataSource(MainActivity.this,jclocalData, true);

                    break;
                case R.id.main_fellow_layout:// 找旅伴
                    if (jcApplication.getToken() == null) {
                        intent.setClass(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intent, requestCodeLogin);
                        MainActivity.this.overridePendingTransition(
                                R.anim.push_up_in, R.anim.push_zreo_out);
                    } else {
                        String nickName = personProfileBean == null ? null : personProfileBean.getNickname();
                        String homeTown = personProfileBean == null ? null : personProfileBean.getHometown();
                        if ("无名氏".equals(nickName) || homeTown == null
                                || homeTown.isEmpty()) {
                            DialogPopupWindow dialogPopupWindow = new DialogPopupWindow(
                                    MainActivity.this, v, personProfileBean);
                            dialogPopupWindow.showWindow();
                        } else {
                            intent.setClass(MainActivity.this,
                                    SpaceFindActivity.class);
                            intent.putExtra("type", 3);
                            intent.putExtra("bean", personProfileBean);
                            startActivity(intent);
                            MainActivity.this.overridePendingTransition(
                                    R.anim.push_left_in, R.anim.push_left_out);
                        }

                    }
                    break;
                case R.id.main_person_layout:// 登录和个人信息
                    intent.setClass(MainActivity.this,
                            PersonCenterActivity.class);
                    // Here type is a string, unlike the integer type extras given to
                    // SpaceFindActivity.
                    intent.putExtra("type", "person");
                    startActivity(intent);
                    MainActivity.this.overridePendingTransition(
                            R.anim.push_left_in, R.anim.push_left_out);
                    break;
                default:
                    break;
            }
        }
    };

    /*
     * 开启蓝牙
     */
    private void bluetoothOpen() {
        // A missing BLE feature only shows a toast; execution continues and the adapter is still
        // checked below.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "该设备不支持蓝牙.", Toast.LENGTH_SHORT).show();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null when the device has no Bluetooth adapter, which the else branch
        // reports with the same toast.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Shows the system enable dialog; its result, request code 1, gets no handling in
                // onActivityResult beyond the call to super.
                startActivityForResult(enableBtIntent, 1);
            }
        } else {
            Toast.makeText(this, "该设备不支持蓝牙.", Toast.LENGTH_SHORT).show();
        }
    }

    // 个人资料获取
    class GetProfileAsyncTask extends AsyncTask<JSONObject, Void, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            // Stays false unless a profile is parsed; the value reaches onPostExecute, which takes
            // no action on it.
            boolean results = false;
            try {
                String result = HttpUtils.getByHttpClient(MainActivity.this,
                        "https://tour-api.example/auth.app/profile", null, jcApplication.getToken());

                System.out.println("获取个人资料：" + result);
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    // getInt and getString throw if the key is absent; the catch below then yields
                    // a false result.
                    int code = jsonObject.getInt("status");
                    // Status 0 means success. results becomes true only if parse returns a bean. A
                    // null response or parse result, or an exception before parsing, leaves
                    // personProfileBean untouched and results false.
                    if (code == 0) {
                        String data = jsonObject.getString("data");
                        PersonProfileBean bean = PersonProfileBean.parse(data);
                        if (bean != null) {
                            personProfileBean = bean;
                            results = true;
                        }
                    } else {
                        // If the message contains either fixed phrase the stored token is cleared,
                        // so later resumes skip the fetch and token-gated entries open the login
                        // screen again.
                        String msg = jsonObject.getString("msg");
                        if (msg.contains("尚未登录") || msg.contains("用户不存在")) {
                            jcApplication.setToken(null);
                        }
                    }
                }

            } catch (Exception e) {
                // Network or JSON failures are only printed; the previous bean stays in place.
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
            }
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; only the token shows whether login succeeded, and the toast
        // appears if it is still null.
        if (requestCode == requestCodeLogin) {
            String token = jcApplication.getToken();
            if (token == null) {
                Toast.makeText(MainActivity.this, "您尚未登录,请登录后再试!", Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in initControl using the same connection object, which
        // unbindService requires.
        unbindService(_serviceConn);
        super.onDestroy();
    }

    // 定位 服务
    private class ServiceConn implements ServiceConnection {
        /**
         * Both callbacks are empty and the binder is unused; the binding, made with
         * BIND_AUTO_CREATE, only creates LocationService and keeps it running while this activity
         * stays bound.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

}
