/*
 * Tests label scanning from the search tab through the camera screen, the preview screen and back
 * to the main screen with matches or the no-match message. Helpers set up a back camera and
 * permissions, open ScanActivity, feed its preview surface by hand, and then either pick a gallery
 * picture or press the shutter. The resulting PreviewActivity's reply to the main screen is
 * delivered through newIntent. Started activities are drained with lastStarted after each step, so
 * each step reads only the intents started since the last one. The upload test runs
 * ImageScanService against a local HTTP server and inspects the multipart body it receives.
 */
package com.ixverix.tnb;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.ixverix.activity.PreviewActivity;
import com.ixverix.activity.ScanActivity;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.components.Camera2Preview;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.fragment.WLPdpFragment;
import com.ixverix.fragment.WLSearchFragment;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.utils.ImageScanService;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.utilities.AppConstants;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import static com.ixverix.tnb.SearchTest.click;
import static com.ixverix.tnb.SearchTest.find;
import static com.ixverix.tnb.SearchTest.settle;
import static com.ixverix.tnb.SearchTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Label scan: the search tab's scan button opens the camera screen, whose picture, or a
 * picture picked from the gallery, is cropped, sent to the server and matched; the matches (or
 * the no-match message) come back to the search tab. Robolectric's camera shadows are the device's
 * camera.
 */
public class ScanTest extends AppTest {

    /**
     * Runs before each test, so every test saves pictures under the external storage folder named
     * by the build config.
     */
    @Before
    public void freshPictureFolder() {
        // The folder is fixed when the app's process starts; each test here is a fresh start.
        AppConstants.imageDirectory = Environment.getExternalStorageDirectory() + File.separator + BuildConfig.APP_DATA_DIR_NAME;
    }

    @Test
    public void labelFromTheGalleryShowsItsWineFirst() throws Exception {
        ActivityController<WLMainActivity> main = SearchTest.startOnSearchTab();
        ScanActivity scan = openScanner(main.get());

        // Each click toggles the flash button's background between its on and off drawables.
        View flash = scan.findViewById(R.id.btnflash);
        flash.performClick();
        assertEquals(R.drawable.flashbutton_on, shadowOf(flash.getBackground()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.flashbutton_off, shadowOf(flash.getBackground()).getCreatedFromResId());

        backWithResult(main, fromGallery(scan, "5001"));
        waitFor(() -> shown("A Full-bodied wine from Napa Valley") != null);
        // Two results are one highlighted card plus one card in the list below it.
        assertEquals("Showing 2 results", main.get().getSupportActionBar().getTitle());
        View top = main.get().findViewById(R.id.containerHighlight);
        assertEquals("Cedar Ridge Cabernet Sauvignon", ((TextView) top.findViewById(R.id.textWineTitle)).getText().toString());
        RecyclerView others = (RecyclerView) main.get().findViewById(R.id.listWine);
        assertTrue(others.isShown());
        assertEquals(Arrays.asList("Cedar Ridge Cabernet Sauvignon"), SearchTest.cards(others));
        // The picked picture itself is left as it was.
        try (InputStream in = ScanTest.class.getResourceAsStream("/com/ixverix/server/labels/5001.png")) {
            // The gallery file still matches the bundled resource byte for byte after the scan.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "label5001.png").toPath()));
        }

        // Scanned again once its vintages are stored, the one other match is priced from them, as lists of more are.
        waitFor(() -> !VintageDbUtils.getVintagesForWine(main.get(), "5001").isEmpty());
        main.get().onBackPressed();
        settle();
        // Permissions and camera set up by openScanner still hold, so starting the scanner alone
        // is enough this time.
        main.get().findViewById(R.id.buttonSearchByLabel).performClick();
        backWithResult(main, fromGallery(startScanner(lastStarted(main.get())), "5001"));
        // Polls until the list card's price view is shown and its text begins with "$".
        waitFor(() -> {
            RecyclerView again = (RecyclerView) main.get().findViewById(R.id.listWine);
            SearchTest.cards(again);
            TextView price = again.findViewById(R.id.textWineCardPrice);
            return price.isShown() && price.getText().toString().startsWith("$");
        });

        top = main.get().findViewById(R.id.containerHighlight);
        top.performClick();
        Fragment product = main.get().getCurrentFragmentContainer().getTopFragment();
        assertTrue(product instanceof WLPdpFragment);
        // The product page is told it was opened from a scan.
        assertEquals("scanbottle", product.getArguments().getString("from"));
    }

    @Test
    public void galleryPictureThatIsNotALocalFileStartsNoScan() throws Exception {
        ActivityController<WLMainActivity> main = SearchTest.startOnSearchTab();
        ScanActivity scan = openScanner(main.get());
        scan.findViewById(R.id.btngallery).performClick();
        // The gallery button leads to PreviewActivity, which is built from the intent the scan
        // screen started.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, lastStarted(scan)).setup().get();

        // A picture from a remote provider is not scanned; the picker opens again.
        shadowOf(preview).receiveResult(lastStarted(preview), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.gallery3d.provider/picasa/item/1")));
        // The toast text is compared exactly as the app writes it.
        assertEquals("Sorry ,This pic is not available", ShadowToast.getTextOfLatestToast());
        Intent picker = lastStarted(preview);
        // The picker is a chooser whose EXTRA_INTENT wraps ACTION_PICK, and it is started again
        // after the refusal.
        assertEquals(Intent.ACTION_PICK, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The scan screen stays open, unlike after a usable pick, where fromGallery sees it
        // finishing.
        assertFalse(scan.isFinishing());

        // Nor is a picture whose provider gives no file path.
        Robolectric.buildContentProvider(NoPathPictures.class).create("pictures.nopath");
        // The reopened picker intent is the request this result answers.
        shadowOf(preview).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures.nopath/1")));
        assertEquals("Sorry ,This pic is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void pictureOfNoLabelSaysSoThenTryAgainAndTextSearch() throws Exception {
        ActivityController<WLMainActivity> main = SearchTest.startOnSearchTab();
        ScanActivity scan = openScanner(main.get());

        PreviewActivity preview = takePicture(scan);
        // The picture sent has the shape of the frame shown on screen.
        Intent shot = preview.getIntent();
        // Visible frame width over height: a visible area 600 wide and 800 tall gives 0.75, which
        // the saved picture's aspect must match.
        float frame = (float) (shot.getIntExtra("visibleright", 0) - shot.getIntExtra("visibleleft", 0))
                / (shot.getIntExtra("visiblebottom", 0) - shot.getIntExtra("visibletop", 0));
        BitmapFactory.Options sent = new BitmapFactory.Options();
        // Reads only the picture's dimensions without decoding its pixels.
        sent.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new IxverixPref(preview).getDealPic(), sent);
        // Allows 0.01 of difference for rounding when the picture is cropped to whole pixels.
        assertEquals(frame, (float) sent.outWidth / sent.outHeight, 0.01f);
        backWithResult(main, preview);
        waitFor(() -> shown("No wine matches this label. Try again, or search by text.") != null);
        assertEquals("Scan results", main.get().getSupportActionBar().getTitle());

        click("Try again");
        // "Try again" starts the scanner afresh, so the camera surface is brought up again.
        scan = startScanner(lastStarted(main.get()));
        backWithResult(main, takePicture(scan));
        waitFor(() -> shown("No wine matches this label. Try again, or search by text.") != null);

        click("Text search");
        assertTrue(main.get().getCurrentFragmentContainer().getTopFragment() instanceof WLSearchFragment);
        // Text search opens the search page with its search field focused.
        assertTrue(find(SearchView.class).hasFocus());
    }

    @Test
    public void labelUploadServiceSendsTheShipToState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The upload reads the picture path from preferences, so it is stored first.
        new IxverixPref(app).setDealPic(label("5001").getPath());
        // The last argument is the ship-to state that must appear in the upload.
        new IxverixApi().reqForImageScan(app, "2026-12-18 10:00:00 +0000", "xml", "tnb", "true", "device-1", "1", "MA");
        // The request is only captured here; the service runs later with the local server's URL.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(ImageScanService.class.getName(), request.getComponent().getClassName());

        // The upload goes to a host that keeps what it receives.
        StringBuilder received = new StringBuilder();
        // Port 0 lets the system pick a free port, read back below through getAddress().getPort().
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/search", exchange -> {
            received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 202 with length -1 answers with no body.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        host.start();
        try {
            request.putExtra("url", "http://127.0.0.1:" + host.getAddress().getPort() + "/search");
            // handleIntent runs on this thread, so the whole body is in received before the server
            // stops.
            Robolectric.buildIntentService(ImageScanService.class, request).create().handleIntent();
        } finally {
            // Stopped in finally so the port is released even if the service throws.
            host.stop(0);
        }
        // Splits the multipart body on its boundary and needs one part that names ship_to_state
        // and ends with the header gap, MA and a line break.
        assertTrue(Arrays.stream(received.toString().split("--Boundary\\+0xAbCdEfGbOuNdArY"))
                .anyMatch(part -> part.contains("name=\"ship_to_state\"") && part.endsWith("\r\n\r\nMA\r\n")));
    }

    @Test
    public void scanButtonNeedsACameraAndItsPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WLMainActivity main = SearchTest.openSearchTab();
        // Without any camera, the scan button only shows a toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        main.findViewById(R.id.buttonSearchByLabel).performClick();
        assertEquals("This device has no camera.", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        main.findViewById(R.id.buttonSearchByLabel).performClick();
        settle();
        // An explanation dialog comes first; pressing OK is what triggers the permission request.
        click("OK");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Drains started activities, so the null check below sees only starts caused by the
        // permission result.
        lastStarted(main);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, lastStarted(main));
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    /** A device with a back camera whose use the user allowed: the scan button opens the camera screen. */
    private static ScanActivity openScanner(WLMainActivity main) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants camera and storage up front, so the scan button goes straight to the camera
        // screen without a permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // A back-facing camera with id "0" and sensor orientation 90 is all the camera manager
        // reports.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);

        main.findViewById(R.id.buttonSearchByLabel).performClick();
        return startScanner(lastStarted(main));
    }

    /** The camera screen, opened as Android opens it; its preview surface comes up as the window system brings it. */
    private static ScanActivity startScanner(Intent intent) {
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        // visible() attaches the window, so the views are laid out and have a size.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().visible().get();
        settle();
        Camera2Preview camera = find(Camera2Preview.class);
        assertNotNull("the camera preview is shown", camera);
        // Robolectric brings up no preview surface, so one is set and the listener is told it is
        // available with the view's size.
        SurfaceTexture texture = new SurfaceTexture(0);
        camera.setSurfaceTexture(texture);
        camera.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, camera.getWidth(), camera.getHeight());
        settle();
        return scan;
    }

    /** Picks a catalogue label from the gallery on the camera screen; the preview screen opens with it. */
    private static PreviewActivity fromGallery(ScanActivity scan, String wineId) throws Exception {
        scan.findViewById(R.id.btngallery).performClick();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, lastStarted(scan)).setup().get();
        Intent picker = lastStarted(preview);
        assertEquals(Intent.ACTION_PICK, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(preview).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(label(wineId))));
        assertTrue(scan.isFinishing());
        return preview;
    }

    /** Presses the shutter; the picture, saved, opens the preview screen, which crops it and sends it off. */
    private static PreviewActivity takePicture(ScanActivity scan) throws Exception {
        scan.findViewById(R.id.btncapture).performClick();
        // The capture completes asynchronously; each poll draws a frame and peeks, so the started
        // intent is not consumed.
        waitFor(() -> {
            drawFrame(scan);
            return shadowOf(scan).peekNextStartedActivity() != null;
        });
        Intent toPreview = lastStarted(scan);
        assertEquals(PreviewActivity.class.getName(), toPreview.getComponent().getClassName());
        // The saved picture must be non-empty before the preview screen gets its path.
        assertTrue(new File(toPreview.getStringExtra("imagePath")).length() > 0);
        assertTrue(scan.isFinishing());
        return Robolectric.buildActivity(PreviewActivity.class, toPreview).setup().get();
    }

    /** The activity the app started last, as Android opens it next; the started list is emptied. */
    private static Intent lastStarted(Activity activity) {
        // Keeps only the last of the started activities; returns null if none were started.
        Intent last = null;
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            last = next;
        }
        // The for-result list is drained too, with an empty body, so it starts empty for the next
        // step.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // emptied with the list above
        }
        return last;
    }

    /** A catalogue label as a picture in the device's gallery. */
    private static File label(String wineId) throws Exception {
        // Named label<id>.png in the public pictures folder, as in the byte comparison in the
        // gallery test.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "label" + wineId + ".png");
        // The pictures folder may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        try (InputStream in = ScanTest.class.getResourceAsStream("/com/ixverix/server/labels/" + wineId + ".png")) {
            // REPLACE_EXISTING lets the same label be copied again for a second scan.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** A pictures app's provider that gives no file path for its pictures. */
    public static class NoPathPictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // One row holding a single null, so a query for one column, such as the file path,
            // gets null back.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{null});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not supported and change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Waits for the preview screen's answer and hands it to the main screen as Android does. */
    private static void backWithResult(ActivityController<WLMainActivity> main, PreviewActivity preview) throws Exception {
        // Waits until the preview screen has started the main screen with its result.
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent back = lastStarted(preview);
        assertEquals(WLMainActivity.class.getName(), back.getComponent().getClassName());
        // Delivered to the running main screen as a new intent, not as a new instance.
        main.newIntent(back);
        settle();
    }

    /** Draws the next frame of the window, which moves its animations on. */
    private static void drawFrame(Activity activity) {
        // Moves the main looper's clock on 100 ms, so posted work and animations advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View decor = activity.getWindow().getDecorView();
        // Width and height are at least 1, because createBitmap refuses zero sizes before layout.
        decor.draw(new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888)));
    }
}
