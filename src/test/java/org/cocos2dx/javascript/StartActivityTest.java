/*
 * Robolectric tests drive StartActivity through the app's launcher intent and check which screen
 * it shows, which activity it starts and when it finishes. Each launch first sets the static
 * agreement flag in LySdk, which persists across launches and is what decides between the consent
 * screen and going straight to the game. On the consent path, tapping 同意 checks the box, records
 * agreement and, 100 ms later, either requests the still-missing permissions or starts the game.
 * Any permission result after such a request starts AppActivity with the launch URI and finishes
 * StartActivity.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvirex.LySdk;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Launch data that must reach AppActivity unchanged, so the tests can tell the game intent was
     * built from the launch intent.
     */
    private static final Uri URI = Uri.parse("game://open?room=7");
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The flag is set before the activity is built because setup() runs onCreate, which reads it;
     * the launcher lookup also proves the manifest marks StartActivity as the launch entry.
     */
    private StartActivity launch(boolean agreed, int flags) {
        LySdk.setUserAgreement(agreed);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        intent.setData(URI).addFlags(flags);
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /**
     * Consumes exactly one started intent and then requires none left, so a second start of the
     * game would fail the test.
     */
    private void assertStartedGame() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(URI, started.getData());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Taps 同意 with the given permissions granted, and returns what was requested 100 ms later. */
    private String[] agree(StartActivity activity, String... granted) {
        // Grants happen before the click because the permission check runs only after agreement.
        shadowOf(app).grantPermissions(granted);
        activity.findViewById(R.id.permission_btn_agree).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.permission_btn_agree_check)).isChecked());
        assertTrue(LySdk.isAgreeUserAgreement());
        // Idling 99 ms and then 1 ms more pins the request to a delay of exactly 100 ms after the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        var request = shadowOf(activity).getLastRequestedPermission();
        // No request after 100 ms means every permission was already granted, and the caller then
        // expects the game to have started.
        if (request == null) {
            return null;
        }
        // Robolectric records requestPermissions as a started activity, so it is consumed here to
        // keep assertStartedGame's count exact.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        return request.requestedPermissions;
    }

    @Test
    public void firstLaunchShowsAgreementWithUncheckableBox() {
        StartActivity activity = launch(false, 0);
        CheckBox check = activity.findViewById(R.id.permission_btn_agree_check);
        assertFalse(check.isChecked());
        assertFalse(check.isClickable());
        int[] ids = {R.id.permission_btn_yhxy, R.id.permission_btn_yszc, R.id.permission_btn_agree, R.id.permission_btn_cancel};
        String[] words = {"用户协议", "隐私政策", "同意", "取消"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(words[i], ((TextView) activity.findViewById(ids[i])).getText().toString());
        }
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelFinishesAndStartsNothing() {
        StartActivity activity = launch(false, 0);
        activity.findViewById(R.id.permission_btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void agreeRequestsMissingPermissionsThenAnyResultStartsGame() {
        StartActivity activity = launch(false, 0);
        // The requested order matches the manifest order checked by getManifestPermissions below.
        assertArrayEquals(new String[] {PHONE, STORAGE}, agree(activity));
        // Both permissions denied still start the game: a result only has to arrive, not to grant.
        activity.onRequestPermissionsResult(2, new String[] {PHONE, STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertStartedGame();
        assertTrue(activity.isFinishing());

        activity = launch(false, 0);
        // PHONE granted beforehand, so only STORAGE is left to request.
        assertArrayEquals(new String[] {STORAGE}, agree(activity, PHONE));
        activity.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertStartedGame();
    }

    @Test
    public void agreeWithAllGrantedStartsGameWithoutRequest() {
        StartActivity activity = launch(false, 0);
        assertNull(agree(activity, PHONE, STORAGE));
        assertStartedGame();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightToGame() {
        StartActivity activity = launch(true, 0);
        assertNull(activity.findViewById(R.id.permission_btn_agree));
        assertStartedGame();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broughtToFrontFinishesAndStartsNothing() {
        // Even with agreement given, a launch that merely brings the task forward finishes without
        // starting the game again.
        StartActivity activity = launch(true, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void documentButtonsOpenTheirDocuments() {
        StartActivity activity = launch(false, 0);
        activity.findViewById(R.id.permission_btn_yhxy).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议", shadowOf(dialog).getTitle());
        activity.findViewById(R.id.permission_btn_yszc).performClick();
        assertEquals("隐私政策", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void backKeyAndUnrequestedResultLeaveTheScreenOpen() {
        StartActivity activity = launch(false, 0);
        // The back key is consumed on ACTION_DOWN, and the later isFinishing check shows it does
        // not close the consent screen.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Keys other than back fall through and return false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // A result arriving without a request from 同意 is ignored, even with a matching request
        // code.
        activity.onRequestPermissionsResult(2, new String[] {PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void manifestPermissionsAreListedOrEmptyWhenLookupFails() {
        assertEquals(Arrays.asList(PHONE, STORAGE), StartActivity.getManifestPermissions(app));
        // The overridden package name makes the package lookup fail, which must yield an empty
        // list rather than an exception.
        assertTrue(StartActivity.getManifestPermissions(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "no.such.package";
            }
        }).isEmpty());
    }

    @Test
    public void finishAllFinishesShowingScreenAndToleratesNone() {
        StartActivity activity = launch(false, 0);
        StartActivity.finishAll();
        assertTrue(activity.isFinishing());
        // The second call, after the screen is already finishing, must not throw.
        StartActivity.finishAll();
    }
}
