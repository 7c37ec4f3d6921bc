// Stand-in for the publisher's SDK com.garvirex.LySdk, which no registry serves: only the members that StartActivity calls.
package com.garvirex;

import android.app.Activity;
import android.app.AlertDialog;

public class LySdk {
    private static boolean sAgreeUserAgreement = false; // 用户最后的选择

    public static boolean isAgreeUserAgreement() {
        return sAgreeUserAgreement;
    }

    public static void setUserAgreement(boolean agree) {
        sAgreeUserAgreement = agree;
    }

    public static void openUserAgreement(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("用户协议").show();
    }

    public static void openPrivacyPolicy(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("隐私政策").show();
    }

    public static void initPermissionFinish() {
        // The SDK starts its own services here; the stand-in has none to start.
    }
}
