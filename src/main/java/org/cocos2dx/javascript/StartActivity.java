/*
 * Gates app start behind a user-agreement screen and a runtime permission request, then hands off
 * to AppActivity. On create, if the SDK reports the agreement was already accepted, it goes
 * straight to next(); otherwise it shows a layout whose agree button records acceptance and,
 * shortly after, checks READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE. Any of these that the
 * manifest declares but that are not yet granted are requested, and the result callback calls
 * next() whatever the user chose. A static reference to the live instance lets finishAll() close
 * it from elsewhere.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import androidx.core.app.ActivityCompat;

import com.garvirex.LySdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartActivity extends Activity  {
    /**
     * Static handle to the current instance, set in onCreate and cleared by onDestroy, finishAll
     * and next.
     */
    private static StartActivity mStartActivity;

    private boolean mIsNext = false; // 是否已进入下一步
    /**
     * Lets onRequestPermissionsResult act only on a request that requestPermission started.
     */
    private boolean mIsRequesting = false; // 是否请求中
    private long mRequestTimeMillis; // 请求权限的时间
    private List<String> mManifestPermissions = null; // Manifest文件中的权限列表

    /**
     * Reads the requested-permission list of this app's own package; on any exception, or when
     * none are declared, it returns an empty list rather than null, so checkPermission can call
     * contains() without a null check.
     */
    public static List<String> getManifestPermissions(Context context) {
        final List<String> list = new ArrayList<>();

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo != null ? packageInfo.requestedPermissions : null;

            if (permissions != null && permissions.length > 0) {
                list.addAll(Arrays.asList(permissions));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Finishes the tracked instance unless it is already finishing, then drops the reference; does
     * nothing when no instance is tracked.
     */
    public static void finishAll() {
        if (mStartActivity != null) {
            if (!mStartActivity.isFinishing())
                mStartActivity.finish();
            mStartActivity = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // An instance created with FLAG_ACTIVITY_BROUGHT_TO_FRONT closes at once and returns
        // early, so mStartActivity and the agreement flow are left untouched.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            finish();
            return;
        }

        mStartActivity = this;
        // Loaded before any permission check, since checkPermission calls contains() on this list.
        mManifestPermissions = getManifestPermissions(this);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (LySdk.isAgreeUserAgreement()) {
            next();
        } else {
            this.setContentView(R.layout.layout_permission);
            findViewById(R.id.permission_btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StartActivity.this.finish();
                }
            });

            // The checkbox ignores direct taps; it becomes checked only through the agree button
            // below.
            findViewById(R.id.permission_btn_agree_check).setClickable(false);
            findViewById(R.id.permission_btn_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = findViewById(R.id.permission_btn_agree_check);
                    cb.setChecked(true);
                    LySdk.setUserAgreement(true);

                    // Posted to the main looper, so the permission check runs 100 ms after this
                    // click handler has returned.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkAndRequestPermission(StartActivity.this, 2);
                        }
                    }, 100);

                }
            });

            findViewById(R.id.permission_btn_yhxy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LySdk.openUserAgreement(StartActivity.this);
                }
            });

            findViewById(R.id.permission_btn_yszc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LySdk.openPrivacyPolicy(StartActivity.this);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        mStartActivity = null;
        super.onDestroy();
    }

    /**
     * 进入下一个界面
     */
    private void next() {
        // The lock plus mIsNext makes the hand-off happen at most once, even if both the agreement
        // path and the permission callback reach here.
        synchronized (this) {
            if (mIsNext) {
                return;
            }
            mIsNext = true;

            LySdk.initPermissionFinish();
            Intent intent = new Intent();
            intent.setClass(this, AppActivity.class);
            // Forwards the launch intent's data URI so AppActivity receives any data the app was
            // started with.
            intent.setData(getIntent().getData());
            startActivity(intent);
            if (!isFinishing()) {
                finish();
                mStartActivity = null;
            }
        }
    }

    /**
     * 检查并请求权限
     */
    private void checkAndRequestPermission(Activity activity, int requestCode) {
        // An empty list (all granted, none declared, or below API 23) means no dialog is shown, so
        // next() runs directly.
        List<String> permissions = checkPermission(activity, requestCode);
        if (!permissions.isEmpty()) {
            requestPermission(activity, permissions, requestCode);
        } else {
            next();
        }
    }

    /**
     * 检查是否有权限
     */
    private List<String> checkPermission(Activity activity, int requestCode) {
        mRequestTimeMillis = System.currentTimeMillis();
        List<String> permissions = new ArrayList<>();

        // Below API 23 nothing is collected and an empty list is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // A permission is requested only if the manifest declares it; the system would deny
            // one that is not declared.
            if (mManifestPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                }
            }
            if (mManifestPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        }
        return permissions;
    }

    /**
     * 请求权限
     */
    private void requestPermission(Activity activity, List<String> permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionArray = new String[permissions.size()];
            permissions.toArray(permissionArray);
            // Set before the request so the result callback knows this activity asked.
            mIsRequesting = true;
            ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Proceeds whether or not the permissions were granted; grantResults is not examined.
        if (mIsRequesting) {
            mIsRequesting = false;
            next();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are consumed, so this screen cannot be left with the back key; other keys
        // get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
