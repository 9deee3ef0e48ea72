/*
 * Tests the update check. A local UpdateServer serves a version file and latest.apk from a
 * temporary folder. Once allowed to write external storage, the app fetches them and compares the
 * version with its own 1.0.9. It saves the download under Android/data, checks its signer against
 * the installed package's, then offers or discards it. AsyncTasks run inline, so page both
 * performs the network work and delivers its results.
 */
package com.weltatia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.UpdateServer;

public class UpdateTest extends PortalTest {
    /**
     * Two different certificates: the installed package gets KEY, so an archive signed with
     * OTHER_KEY does not match.
     */
    static final Signature KEY = new Signature("30820122300d06092a864886f70d01010105"), OTHER_KEY = new Signature("3082010a0282010100c5");

    @Rule
    public TemporaryFolder files = new TemporaryFolder();
    UpdateServer server;
    File apk;

    @Before
    public void serveUpdates() throws Exception {
        server = new UpdateServer(files.getRoot(), 80);
        // AsyncTask work runs on the calling thread, so the download and its checks finish inside
        // the looper tasks that page runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(manager).getInternalMutablePackageInfo("com.weltatia.tv").signatures = new Signature[]{KEY};
        // The path where the app is expected to save the download; the archive info below is
        // registered for this exact path.
        apk = new File(Environment.getExternalStorageDirectory(), "Android/data/com.weltatia.tv/latest.apk");
    }

    @After
    public void stopServing() {
        server.stop();
    }

    // Serves the version and an APK of this app signed with the given key
    void serve(String version, Signature signature) throws Exception {
        // The trailing newline does not count: 1.0.9 served this way is still treated as the
        // current version.
        Files.write(new File(files.getRoot(), "version").toPath(), (version + "\n").getBytes());
        // These bytes are not a real APK; the signer the app sees for the saved path comes from
        // the archive info registered below.
        Files.write(new File(files.getRoot(), "latest.apk").toPath(), "PK apk".getBytes());
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.weltatia.tv";
        archive.signatures = new Signature[]{signature};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
    }

    static MainActivity startGranted() {
        // Granted before start, so the check runs at start-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start(null);
    }

    @Test
    public void installsANewerVersion() throws Exception {
        serve("1.1.0", KEY);
        MainActivity activity = startGranted();
        page(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update, "1.1.0"), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the work queued by the click, ending in the install intent, is done.
        page(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        // The APK is handed over through the app's content provider, not as a file path.
        assertEquals("content://com.weltatia.tv.provider/updates/latest.apk", install.getData().toString());
    }

    @Test
    public void refusesADownloadSignedByAnotherKey() throws Exception {
        serve("1.1.0", OTHER_KEY);
        page(startGranted());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(apk.exists());
    }

    @Test
    public void deletesAnOldDownloadWhenUpToDate() throws Exception {
        serve("1.0.9", KEY);
        // An older download sits at the save path; the served version equals the app's, so it is
        // removed and nothing is offered.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "old".getBytes());
        page(startGranted());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(apk.exists());
    }

    @Test
    public void leavesNothingWhenTheServerIsUnreachable() throws Exception {
        // Stopped before start, so the check cannot reach it.
        server.stop();
        page(startGranted());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(apk.exists());
    }

    @Test
    public void checksOnceThePermissionIsGranted() throws Exception {
        serve("1.1.0", KEY);
        MainActivity activity = start(null);
        page(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A denial for request code 0 changes nothing; only the grant below starts the check.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        page(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        page(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void followsTheConnection() throws Exception {
        serve("1.1.0", KEY);
        MainActivity activity = start(null);
        page(activity);

        // Before the portal is up, a connection coming back checks for an update
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        page(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // Once it is up, a lost connection reloads it, and a connection coming back checks nothing
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "http://portal.example/");
        activity.webView.loadUrl("http://portal.example/tv/");
        // EXTRA_NO_CONNECTIVITY set means the connection was lost, which reloads the portal's
        // start address.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        page(activity);
        assertEquals("http://portal.example/", shadowOf(activity.webView).getLastLoadedUrl());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        page(activity);
        // Still the dismissed dialog, so the restored connection opened none.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
