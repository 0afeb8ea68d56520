/*
 * Exercises the app's media bridge calls under Robolectric, one test per job: voice playback,
 * opening a file, downloading a video, the live player, showing and saving an image, uploading,
 * and picking images. Before each test a user is logged in through the page bridge. Each test then
 * calls a bridge method with a file the local portal server serves, and checks one or more
 * results: the cache directory, the intent the app started, the screen rebuilt from that intent,
 * or the javascript events sent back to the page. Results from child screens are handed back
 * through Opened, innermost screen first. Two replacements stand in for Android pieces: a
 * BitmapFactory shadow that fails every decode, and a small content provider that acts as the
 * media store.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import portal.PortalServer;

/** Media jobs: the caches (voice, file, video, image), upload, the image screen and the image picker. */
public class MediaJobsTest extends AppTest {
    /**
     * Bytes of a small PNG image, used as the payload that is served, cached and uploaded. Tests
     * compare cached and downloaded files byte for byte against it.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    /**
     * Both fields are rebuilt for every test by logIn, so no screen or bridge state carries from
     * one test to the next.
     */
    MainActivity main;
    Education edu;

    /** The main screen as the splash starts it, ANN logged in as homepage.html does. */
    @Before
    public void logIn() throws Exception {
        // The caches sit under the external storage directory, which is also where cached() looks,
        // so storage is reported mounted before the main screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = startMain();
        edu = edu(main);
        // Logs in with the JSON login reply the portal gives for these credentials, passed as a
        // string, the way the home page hands it to the bridge.
        edu.call("logoncallback", "ANN", portalLogin("ANN", "ann1").toString());
    }

    /** A file the portal serves under <root>files/<name>. */
    String serve(String name, byte[] bytes) throws Exception {
        // Reads the portal server's private upload directory by reflection. The file is written
        // there directly, replacing any earlier file of the same name, and is then reachable by
        // URL; for example serve("v.mp3", ...) returns portal.root() + "files/v.mp3".
        Field f = PortalServer.class.getDeclaredField("uploads");
        f.setAccessible(true);
        Files.write(((Path) f.get(portal)).resolve(name), bytes);
        return portal.root() + "files/" + name;
    }

    List<String> events(String action) {
        // Keeps the events whose text contains "invokeAction", "<action>" with the quotes, so
        // events("send_img") matches only that action's calls. The list is empty when none were
        // sent.
        return events().stream().filter(u -> u.contains("\"invokeAction\", \"" + action + "\"")).collect(Collectors.toList());
    }

    static File cached(String dir) {
        // Lists <external storage>/com.evmelin.android.edu/<dir> and returns its file only when
        // exactly one exists. A missing directory, an empty one, or one with several files all
        // give null, so a null check covers removal whether or not the directory itself stays.
        File[] files = new File(Environment.getExternalStorageDirectory(), "com.evmelin.android.edu/" + dir).listFiles();
        return files == null || files.length != 1 ? null : files[0];
    }

    @Test
    public void voiceIsCachedPlayedAndStopped() throws Exception {
        // Every data source reports a 500 ms duration and no preparation delay, so the voice has a
        // short, finite playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        edu.call("openvoice", serve("v.mp3", new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(cached("voice/cache").toPath()));
        // Right after the call no stop_voice has been sent yet; the next line requires one to
        // appear later, after the finite playback.
        assertTrue(events("stop_voice").isEmpty()); // playing
        assertTrue(waitFor(() -> !events("stop_voice").isEmpty()));
    }

    @Test
    public void fileIsCachedAndOpened() throws Exception {
        edu.call("openfile", "report", serve("r.pdf", new byte[] {4, 5}));
        // One-element array so the lambda inside waitFor can hand the started intent out to the
        // assertions below.
        Intent[] view = new Intent[1];
        assertTrue(waitFor(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // Reads the bytes back through the content resolver from the intent's data URI, proving
        // the viewer is given the cached copy of the served bytes.
        assertArrayEquals(new byte[] {4, 5}, app.getContentResolver().openInputStream(view[0].getData()).readAllBytes());
    }

    @Test
    public void videoIsDownloadedAndRemoved() throws Exception {
        edu.call("openvideo", "Lesson", serve("l.mp4", new byte[] {6}));
        // The video screen is started for a result; its recorded intent is reused to build the
        // real VideoActivity.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, open).setup().get();
        Button operate = video.findViewById(R.id.operateBtn);
        assertEquals("Download", operate.getText());
        operate.performClick();
        // the FILE_OPERATED broadcast makes the screen refresh
        assertTrue(waitFor(() -> "Remove download".contentEquals(operate.getText()) && operate.isEnabled()));
        assertTrue(cached("video/cache").isFile());
        operate.performClick();
        // Runs what the second click posted to the main looper before the button text and the
        // cache directory are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", operate.getText());
        assertEquals(null, cached("video/cache"));
    }

    /** The live player noting the result its first finish() goes out with, as Android sends it then. */
    public static class LiveBack extends VideoLiveActivity {
        /**
         * Starts as RESULT_CANCELED, so the value stays cancelled if finish() is never called.
         */
        int resultAtFinish = Activity.RESULT_CANCELED;

        @Override
        public void finish() {
            // isFinishing() is false only until the first finish(), so later calls do not
            // overwrite the result captured then.
            if (!isFinishing()) resultAtFinish = shadowOf(this).getResultCode();
            super.finish();
        }
    }

    @Test
    public void backKeyEndsLiveVideoWithItsResult() throws Exception {
        // An rtmp address that the portal does not serve, so the live screen gets no download.
        edu.call("openvideo", "Live", "rtmp://127.0.0.1/live/1");
        LiveBack live = Robolectric.buildActivity(LiveBack.class, new Opened(main).intent).setup().get();
        live.onBackPressed();
        // Back must finish the live player with result code 10 already set.
        assertEquals(10, live.resultAtFinish);
    }

    /** A photo too large for the memory left: decoding it runs out of memory. */
    @Implements(BitmapFactory.class)
    public static class NoMemoryBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
            throw new OutOfMemoryError();
        }
    }

    @Test
    @Config(shadows = NoMemoryBitmapFactory.class)
    public void tooLargeImageIsToldNotCrashing() throws Exception {
        edu.call("openimage", serve("big.png", PNG));
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, new Opened(main).intent).setup().get();
        // The screen has to catch the error and show msg_image_too_large as a toast. An uncaught
        // error would end the test instead.
        assertTrue(waitFor(() -> image.getString(R.string.msg_image_too_large).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void imageIsUploaded() throws Exception {
        // The upload source is a local file in the app's cache directory, not a served one.
        File png = new File(app.getCacheDir(), "u.png");
        Files.write(png.toPath(), PNG);
        edu.call("uploadimage", "ch", "t1", png.getPath());
        assertTrue(waitFor(() -> !events("send_img").isEmpty()));
        String sent = events("send_img").get(0);
        String url = sent.replaceAll("^.*\"url\\\\\":\\\\\"([^\\\\]*)\\\\\".*$", "$1");
        assertTrue(sent, url.startsWith(portal.root() + "files/") && url.endsWith(".png") && sent.contains("\"t1\""));
        // Downloads the reported URL and requires the PNG bytes exactly, so the upload reached the
        // portal unchanged.
        assertArrayEquals(PNG, new URL(url).openStream().readAllBytes());
    }

    @Test
    public void imageShowsAndGoesToAlbumAndBack() throws Exception {
        edu.call("openimage", serve("i.png", PNG));
        Opened opened = new Opened(main);
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, opened.intent).setup().get();
        ImageView view = image.findViewById(R.id.image);
        Button album = image.findViewById(R.id.header_optionBtn);
        // Both must hold: the bitmap is shown and the album button is enabled, which means the
        // album state is known.
        assertTrue(waitFor(() -> view.getDrawable() != null && album.isEnabled()));
        assertEquals(View.VISIBLE, image.findViewById(R.id.layout_header).getVisibility());
        // The shown image is also cached, in a directory named after the app's short name followed
        // by Images.
        assertArrayEquals(PNG, Files.readAllBytes(cached(app.getString(R.string.app_shortname) + "Images").toPath()));
        album.performClick();
        // Each click waits for the label to flip and for the button to be enabled again before the
        // next click.
        assertTrue(waitFor(() -> "Remove from album".contentEquals(album.getText()) && album.isEnabled()));
        album.performClick();
        assertTrue(waitFor(() -> "Save to album".contentEquals(album.getText()) && album.isEnabled()));
        image.findViewById(R.id.header_exit).performClick();
        // Exit finishes the screen; its result then goes to main, which must tell the page exactly
        // once with page_return, "1", "32".
        opened.deliver(image);
        assertEquals(1, events().stream().filter(u -> u.contains("\"page_return\", \"1\", \"32\"")).count());
    }

    @Test
    public void openOrFullAlbumBlocksSaving() throws Exception {
        // With the user listed in albumOpen, the album check is expected to leave the save button
        // disabled.
        portal.albumOpen.add("ANN");
        edu.call("openimage", serve("i.png", PNG));
        ImageActivity open = Robolectric.buildActivity(ImageActivity.class, new Opened(main).intent).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) // the image load and the album check
            if (t.getClass().getName().startsWith(ImageActivity.class.getName() + "$")) t.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(open.findViewById(R.id.header_optionBtn).isEnabled());
        // Cleared so the second half of the test sees a closed album and is blocked only because
        // it is full.
        portal.albumOpen.clear();

        // A fresh token from a new login authorises the direct album/save RPC calls below.
        String token = portalLogin("ANN", "ann1").getString("token");
        for (int i = 0; i < 9; i++) { // the stand-in's album holds 9
            HttpURLConnection c = (HttpURLConnection) new URL(portal.root() + "rpc/album/save/").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("name=ANN&token=" + token + "&src=s" + i).getBytes());
            // Each save must answer errcode 0, so the album is filled without error before the
            // image screen opens again.
            assertTrue(new String(c.getInputStream().readAllBytes()).contains("\"errcode\":0"));
        }
        edu.call("openimage", serve("i.png", PNG));
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, new Opened(main).intent).setup().get();
        // The full album is reported by toast; the label stays on saving, but the button is
        // disabled.
        assertTrue(waitFor(() -> "The album is full".equals(ShadowToast.getTextOfLatestToast())));
        shadowOf(Looper.getMainLooper()).idle();
        Button album = image.findViewById(R.id.header_optionBtn);
        assertEquals("Save to album", album.getText());
        assertFalse(album.isEnabled());
    }

    @Test
    public void pickedImagesAreUploaded() throws Exception {
        // Registers Media under the MediaStore authority, so the app's queries and the inserts
        // below reach the provider defined at the end of this file.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (int i = 0; i < 3; i++) {
            File f = new File(camera, "p" + i + ".png");
            Files.write(f.toPath(), PNG);
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, f.getPath());
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // One row per file, with its path and MIME type, the two columns Media stores.
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        // The last argument is the limit: picking three images later triggers the "at most 2"
        // toast.
        edu.call("pickimage", "ch", "t2", "2");
        Opened picking = new Opened(main);
        // The picker is started with request code 3.
        assertEquals(3, picking.requestCode);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, picking.intent).setup().get();
        GridView albums = picker.findViewById(R.id.imagesGrid);
        // All three files sit in one directory, and the album grid must list a single entry for
        // it.
        assertTrue(waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1));
        albums.performItemClick(null, 0, 0);
        Opened choosing = new Opened(picker);
        ImagePickerGridsActivity grids = Robolectric.buildActivity(ImagePickerGridsActivity.class, choosing.intent).setup().get();
        GridView images = grids.findViewById(R.id.image_grid);
        // Selects all three images, one over the limit given to pickimage.
        for (int i = 0; i < 3; i++) images.performItemClick(null, i, i);
        grids.findViewById(R.id.header_confirmBtn).performClick();
        assertEquals("Choose at most 2 images", ShadowToast.getTextOfLatestToast());
        // The refused confirm leaves the grid screen open, so the selection can be corrected.
        assertFalse(grids.isFinishing());
        images.performItemClick(null, 1, 1); // deselect
        grids.findViewById(R.id.header_confirmBtn).performClick();
        // Results go back innermost first: the grid screen to the picker, then the picker to main.
        choosing.deliver(grids);
        picking.deliver(picker);
        assertTrue(waitFor(() -> events("send_img").size() == 2));
        String sent = String.join("\n", events("send_img"));
        // The two uploads carry t2 with "0:2" and "1:2", one event per chosen image.
        assertTrue(sent, sent.contains("\"t2\", \"0:2\"") && sent.contains("\"t2\", \"1:2\""));
    }

    /** The media store as far as the picker reads it: the rows inserted, any query. */
    public static class Media extends ContentProvider {
        /**
         * All inserted rows are kept in this cursor. Its two columns are the only ones query()
         * returns.
         */
        final MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE});

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Each query ignores its projection, selection and order, and gets a fresh copy of
            // every row. Closing or moving the returned cursor therefore leaves the stored rows
            // alone.
            MatrixCursor c = new MatrixCursor(rows.getColumnNames());
            // moveToPosition(-1) rewinds the shared cursor, which an earlier copy left at its end.
            for (rows.moveToPosition(-1); rows.moveToNext(); ) c.addRow(new Object[] {rows.getString(0), rows.getString(1)});
            return c;
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            rows.addRow(new Object[] {v.get(MediaStore.Images.Media.DATA), v.get(MediaStore.Images.Media.MIME_TYPE)});
            // Returns the table URI with the new row count appended, so the third insert yields
            // .../3.
            return Uri.withAppendedPath(u, String.valueOf(rows.getCount()));
        }
        @Override public String getType(Uri u) { return null; }
        /**
         * Nothing is ever removed or changed: delete and update report zero rows.
         */
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
