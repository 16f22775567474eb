/*
 * Checks the update prompt the activity shows after launch, based on the version info that
 * AppTest's backend serves: forced, optional, none, and the backend unreachable. setVersion must
 * run before launch so that the version request made at start sees the new values. The answer
 * arrives asynchronously, so tests poll with waitFor before reading dialogs or toasts.
 */
package com.ixvenor.hlc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.action.hgy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VersionTest extends AppTest {

    /**
     * Launches, then polls until any dialog exists and returns the latest one; callers must set
     * the version first.
     */
    private Dialog updateDialog() throws InterruptedException {
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void forcedUpdateHidesCancelAndConfirmOpensDownload() throws Exception {
        // The second argument is "1" here and "0" in the optional test, and the tests expect a
        // hidden cancel button for "1" and a visible one for "0".
        setVersion("1.0.5", "1");
        Dialog dialog = updateDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.txt_cancel).getVisibility());
        dialog.findViewById(R.id.txt_confirm).performClick();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/hlc.apk", download.getDataString());
        // Confirming also stores firstLogin as true in the preferences named after the app and
        // finishes the activity.
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.app_name), Activity.MODE_PRIVATE)
                .getBoolean("firstLogin", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalUpdateCanBeCancelled() throws Exception {
        setVersion("1.0.10", "0");
        Dialog dialog = updateDialog();
        View cancel = dialog.findViewById(R.id.txt_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        launch();
        // When nothing should appear there is no event to wait for, so a fixed one-second sleep
        // gives the version answer time to arrive before checking for no dialog and no toast.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backendDownToastsConnectionFailure() throws Exception {
        // Stopping the backend before launch makes the version request fail, and the test then
        // waits for the connection-failure toast text.
        backend.stop();
        launch();
        waitFor(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
