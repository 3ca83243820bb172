/*
 * Robolectric tests of the update check the tabs run when they open. When the server offers a
 * newer version, confirming downloads the file into the app's files directory and hands it to the
 * installer, which answers by broadcast. No dialog appears when nothing is newer or when a
 * download is already marked running. BaseTabActivity.tag_for_downloading is static and outlives a
 * test, so the test that sets it puts it back.
 */
package com.obdelia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.obdelia.service.common.MyCommon;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends AppTest {

    @Test
    public void newerVersionDownloadsAndHandsTheFileToTheInstaller() throws Exception {
        // 1.0.1 is above the app's 1.0.0, as shown on the profile, so the tabs offer the download.
        server.version = "1.0.1";
        storeRecord(RECORD);
        Robolectric.buildActivity(BaseTabActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_positive).performClick();

        // The installer's answer to the session's commit comes back to the app.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.obdelia.service.UPDATE_INSTALL".equals(intent.getAction()))
                && BaseTabActivity.tag_for_downloading.equals(""));
        // The saved file must match the served files/update.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/update.apk").toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "update.apk").toPath()));
    }

    /** Gives the replies to the tabs' checks time to arrive. */
    private void openTabsAndWait() throws Exception {
        tabs();
        Thread.sleep(500);
        waitFor(() -> true);
    }

    @Test
    public void sameVersionAndSameDeviceShowNothing() throws Exception {
        openTabsAndWait();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aResumeDuringTheDownloadDoesNotAskAgain() throws Exception {
        server.version = "1.0.1";
        // A non-empty tag marks a running download, so the tabs stay silent even though 1.0.1 is
        // newer.
        BaseTabActivity.tag_for_downloading = "downloading";
        try {
            openTabsAndWait();
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            BaseTabActivity.tag_for_downloading = "";
        }
    }

    @Test
    public void versionsCompareByNumberPartByPart() {
        assertEquals(1, MyCommon.checkVersionNameDaxiao("1.0.10", "1.0.9"));
        assertEquals(0, MyCommon.checkVersionNameDaxiao("1.2.0", "1.2.0"));
        assertEquals(-1, MyCommon.checkVersionNameDaxiao("1.1.9", "1.2"));
        assertEquals(1, MyCommon.checkVersionNameDaxiao("1.2.0.1", "1.2"));
        assertEquals(0, MyCommon.checkVersionNameDaxiao("1.2", "1.2.0"));
    }
}
