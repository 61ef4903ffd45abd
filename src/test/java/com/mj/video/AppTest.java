/*
 * Robolectric tests that drive the app from MainActivity through the privacy notice and the update
 * dialog against a real local HTTP update server. Each test writes a random APK and a release note
 * into a temporary release folder and serves it. Plain-HTTP traffic is proxied to that server, so
 * requests to any host reach it. Work sent to RxJava's io scheduler is queued rather than run, and
 * settle() drains it alternately with the main looper, so each test decides when network work
 * happens. Dialogs are found by fragment tag and their views by id.
 */
package com.mj.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.*;
import android.provider.Settings;
import android.text.*;
import android.text.style.ClickableSpan;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.fragment.app.*;

import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import updateserver.UpdateServer;

/** start() is also the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Granted before every test so downloads and installs need no prompt; the permission test
     * denies them again.
     */
    static final String[] PERMISSIONS = {"android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Tasks handed to the io scheduler wait here until settle() runs them on the test thread.
     */
    final Queue<Runnable> io = new ArrayDeque<>();
    /**
     * Random bytes each run, so a byte-for-byte match proves the download copied the served file.
     */
    final byte[] apk = new byte[100_000];
    /**
     * Where getAppFile puts an update whose URL ends in app.apk.
     */
    final File apkOnDevice = new File(Environment.getExternalStorageDirectory(), "Download/app.apk");
    File release;
    HttpServer server;
    FragmentActivity activity;

    @Before
    public void startServer() throws Exception {
        // The server is rooted at the parent folder, so this folder's name must match the appn the
        // app asks about.
        release = Files.createDirectories(Files.createTempDirectory("releases").resolve("com.xskj.mv3397")).toFile();
        new Random().nextBytes(apk);
        Files.write(new File(release, "app.apk").toPath(), apk);
        Files.writeString(new File(release, "note.html").toPath(), "<b>1.1 版</b><br>修复播放卡顿");
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = UpdateServer.start(release.getParentFile(), 0);
        // The server then sees the request path and the Host header, which it uses to build the
        // APK URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // The handler replaces Schedulers.io() on every call, so nothing on the network runs until
        // settle().
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io::add));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Prints the first-start notice and the update dialog that follows accepting it, then checks
     * that consent was stored under key private of file privacy.html and that the notice is gone.
     */
    @Test
    public void start() throws Exception {
        launch(false);
        System.out.println("Privacy dialog: " + privacy(R.id.tvPrivacy).getText()
                + "\n  [" + privacy(R.id.cancel).getText() + "] [" + privacy(R.id.ok).getText() + "]");
        privacy(R.id.ok).performClick();
        // Lets the work started by accepting finish, so the update dialog can be read.
        settle();
        System.out.println("Tapped 同意. Update dialog: " + updateText(R.id.tvContent) + " (" + updateText(R.id.tvSize)
                + ")\n  [" + updateText(R.id.tvUpdate) + "]");
        assertTrue(SpUtils.getBoolean(activity, "privacy.html", "private", false));
        assertNull(dialog("PrivacyDialog"));
    }

    /**
     * Stores the consent flag before the activity exists, so its first check already sees it.
     */
    void launch(boolean consented) throws Exception {
        SpUtils.setBoolean(RuntimeEnvironment.getApplication(), "privacy.html", "private", consented);
        activity = Robolectric.setupActivity(MainActivity.class);
        settle();
    }

    /** Runs the main thread, then each io task. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled again after each task, because a result delivered there can
        // queue more io work, as download progress does; the loop ends only when the queue is
        // empty.
        for (Runnable task; (task = io.poll()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            task.run();
        }
    }

    /**
     * Null when no fragment has that tag, which the tests use to check that a dialog was dismissed
     * or never shown.
     */
    DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    TextView privacy(int id) {
        // requireView throws if the notice has no view, so call this only while the notice is
        // shown.
        return dialog("PrivacyDialog").requireView().findViewById(id);
    }

    <T extends View> T update(int id) {
        // Generic so callers pick the view type, as this.<ProgressBar>update does, without a cast.
        return dialog("UpdateDialog").requireView().findViewById(id);
    }

    String updateText(int id) {
        return this.<TextView>update(id).getText().toString();
    }

    @Test
    public void firstStartShowsNoticeWhoseLinkOpensPolicyAndRefusingFinishes() throws Exception {
        launch(false);
        Spanned text = (Spanned) privacy(R.id.tvPrivacy).getText();
        // The first clickable span must cover exactly the bracketed policy title.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("《用户协议及隐私政策》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // Running the span's draw-state update on a fresh paint shows its styling: accent colour
        // and no underline.
        TextPaint paint = new TextPaint();
        link.updateDrawState(paint);
        assertEquals(activity.getColor(R.color.colorAccent), paint.getColor());
        assertFalse(paint.isUnderlineText());
        link.onClick(privacy(R.id.tvPrivacy));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) shadowOf(page).getContentView()).getLastLoadedUrl());
        // Opening the asset throws if privacy.html is not packaged, so this checks that the page's
        // file exists.
        page.getAssets().open("privacy.html").close();

        // Refusing must dismiss the notice and finish the activity.
        privacy(R.id.cancel).performClick();
        settle();
        assertNull(dialog("PrivacyDialog"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartShowsUpdateThatCannotBeDismissed() throws Exception {
        launch(true);
        // A second MainActivity is stopped before settle(), so its update reply arrives while it
        // is in the background; once resumed, it must still show the dialog.
        var away = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        settle();
        activity = away.start().resume().get();
        assertNull(dialog("PrivacyDialog"));
        // 0.10M comes from the server: 100,000 / 1,048,576 ≈ 0.095, printed with two decimals.
        assertEquals("1.1 版\n修复播放卡顿 0.10M 立即升级",
                updateText(R.id.tvContent) + " " + updateText(R.id.tvSize) + " " + updateText(R.id.tvUpdate));
        Dialog dialog = dialog("UpdateDialog").getDialog();
        // Back and an outside touch are both tried, and the dialog must still be showing after
        // them.
        dialog.onBackPressed();
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        settle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void noReleaseShowsNoDialog() throws Exception {
        // Without app.apk the server answers update No, so no dialog appears and nothing is logged
        // under 错误.
        new File(release, "app.apk").delete();
        launch(true);
        assertNull(dialog("UpdateDialog"));
        assertTrue(ShadowLog.getLogsForTag("错误").isEmpty());
    }

    @Test
    public void unreachableServerIsLoggedAndAppGoesOn() throws Exception {
        server.stop(0);
        launch(true);
        // Two activities start a check but only one 错误 entry is allowed: this second one is
        // destroyed before settle() runs its request.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        settle();
        assertNull(dialog("UpdateDialog"));
        assertEquals(1, ShadowLog.getLogsForTag("错误").size());
    }

    @Test
    public void failedDownloadOffersUpdateAgainThenDownloadFillsProgressAndOffersInstall() throws Exception {
        launch(true);
        File served = new File(release, "app.apk");
        // Deleting the served APK once the dialog is up makes the download get a 404, after which
        // the button must offer 立即升级 again and be enabled.
        served.delete();
        update(R.id.tvUpdate).performClick();
        settle();
        assertEquals("立即升级", updateText(R.id.tvUpdate));
        assertTrue(update(R.id.tvUpdate).isEnabled());

        Files.write(served.toPath(), apk);
        update(R.id.tvUpdate).performClick();
        // Only the main looper runs here, so the download is still queued and the button shows its
        // in-progress state, disabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在下载", updateText(R.id.tvUpdate));
        assertFalse(update(R.id.tvUpdate).isEnabled());
        settle();
        assertEquals(100, this.<ProgressBar>update(R.id.progress).getProgress());
        assertArrayEquals(apk, Files.readAllBytes(apkOnDevice.toPath()));
        assertEquals("安装", updateText(R.id.tvUpdate));
        assertTrue(update(R.id.tvUpdate).isEnabled());
    }

    @Test
    public void downloadedReleaseInstallsThroughPackageInstaller() throws Exception {
        // With the APK already where getAppFile looks, the dialog offers 安装 at full progress
        // straight away.
        apkOnDevice.getParentFile().mkdirs();
        Files.write(apkOnDevice.toPath(), apk);
        launch(true);
        assertEquals("安装", updateText(R.id.tvUpdate));
        assertEquals(100, this.<ProgressBar>update(R.id.progress).getProgress());
        update(R.id.tvUpdate).performClick();
        settle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The install intent must have the form installApp builds: ACTION_VIEW, the APK MIME type
        // and a content: URI from FileProvider.
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive content",
                intent.getAction() + " " + intent.getType() + " " + intent.getData().getScheme());
    }

    @Test
    public void refusedPermissionOpensSettingsOnlyWhenRefusedForGood() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        launch(true);
        // In each pass every permission is refused; with forGood true the rationale flag is false,
        // which counts as never asking again, and only then may the app-details settings page
        // open.
        for (boolean forGood : new boolean[] {true, false}) {
            update(R.id.tvUpdate).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            for (String permission : asked.requestedPermissions) {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !forGood);
            }
            // Called by hand with the app's own request code in place of the system's answer; -1
            // is PackageManager.PERMISSION_DENIED.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1, -1});
            assertEquals(forGood, Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(shadowOf(activity).getNextStartedActivity().getAction()));
        }
    }
}
