/*
 * Covers making a post end to end. AddPostActivity sends a text post directly. Photo and video
 * posts go through CustomGalleryActivity, and the preview for a video, back to AddPostActivity;
 * they are then written to the database queue and uploaded by BackGroundService to the stub's
 * addPost. The setup signs in, clears the static AppConstants state the screens share, installs a
 * MediaStore provider backed by two MatrixCursors, and starts the service. Tests check what the
 * stub received, its stored wall_posts, the queue count, notifications and broadcasts, and cover
 * ordering, waiting offline, missing files and repeated service starts.
 */
package com.lanvilix.beingintouch.addpost;

import static com.lanvilix.beingintouch.socialWall.SocialWallActivityTest.key;
import static com.lanvilix.beingintouch.socialWall.SocialWallActivityTest.setOnline;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.customgallery.CustomGalleryActivity;
import com.lanvilix.beingintouch.filter.JobFilter;
import com.lanvilix.beingintouch.service.BackGroundService;
import com.lanvilix.beingintouch.service.NetworkChangeReceiver;
import com.lanvilix.beingintouch.socialWall.SocialPostVideoActivity;
import com.lanvilix.beingintouch.socialWall.SocialWallActivity;
import com.lanvilix.beingintouch.socialWall.SocialWallActivityTest;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.stub.WebServiceStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddPostActivityTest {

    @Rule
    public StubServer server = new StubServer();

    /**
     * Robolectric's application, the same instance the activities and the service use.
     */
    private final SKApp app = SKApp.getInstance();
    /**
     * Rows added here are the photos the gallery lists; both cursors start empty in each test.
     */
    private final MatrixCursor images = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
    /**
     * DURATION is in milliseconds; the gallery reads it to refuse long clips.
     */
    private final MatrixCursor videos = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION});
    /**
     * Kept so a test can start the running service a second time.
     */
    private ServiceController<BackGroundService> service;

    @Before
    public void signInAsAdminWithTheUploadServiceRunning() {
        StubServer.signIn("2", "token-2");
        // Granted up front so the gallery and camera open without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // These statics outlive an activity and a test, so each test starts with no pending posts,
        // picks, draft text or selected video.
        AppConstants.pendingList.clear();
        AppConstants.pickedPaths.clear();
        AppConstants.draftPostText = "";
        AppConstants.selectedVideoPath = "";
        // the device's media: what MediaStore lists
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // Only query and call matter: query picks the cursor by Uri, and the other methods do
        // nothing.
        ContentProvider provider = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                // MediaStore's video Uris contain /video/; every other Uri gets the photo rows.
                return uri.toString().contains("/video/") ? videos : images;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
            // a file handed to the camera is scanned in under its own Uri
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle scanned = new Bundle();
                scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                return scanned;
            }
        };
        // attachInfo gives the provider its authority before it is registered with the resolver.
        provider.attachInfo(app, media);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        // Created and started before any post, so the receivers it registers are in place when a
        // post is queued.
        service = Robolectric.buildService(BackGroundService.class).create().startCommand(0, 0);
    }

    private static File photo(String name, int rgb) throws Exception {
        // Written to external storage so that the path the gallery row points to exists.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        // 1600x1200, so a resized upload can be told apart by its smaller area.
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        // One pixel in the given colour makes each test photo's bytes differ.
        image.setRGB(0, 0, rgb);
        ImageIO.write(image, "png", file);
        return file;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent.getComponent() == null) {
            // an implicit action: the manifest's filter names the screen
            intent.setComponent(from.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the screen from that very intent, so its extras arrive as the app sent them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void pick(CustomGalleryActivity gallery, int position) {
        GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
        // performItemClick needs the cell view, which getView builds for the position. Position 0
        // is the grid's extra cell, so the device's items start at 1.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static void post(AddPostActivity add, String text) {
        ((EditText) add.findViewById(R.id.post_data_me)).setText(text);
        // edit_tv is the post button, here and on the gallery screen alike.
        add.findViewById(R.id.edit_tv).performClick();
    }

    private JsonObject stored(String postId) {
        // Searches the stub's stored wall posts; returns null when no post has that id.
        for (JsonElement post : server.stub.state.getAsJsonArray("wall_posts")) {
            if (post.getAsJsonObject().get("post_id").getAsString().equals(postId)) return post.getAsJsonObject();
        }
        return null;
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read, and null is returned when none is shown.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return null;
    }

    private void awaitUploaded(int posts) throws Exception {
        // The stub starts with 7 wall posts, so awaitUploaded(1) waits for 8 and the new post is
        // id 8; the queue count must also reach 0, so the service has finished with its entry.
        StubServer.await(() -> server.stub.state.getAsJsonArray("wall_posts").size() == 7 + posts
                && app.getDatabase().getQueueCount() == 0);
    }

    @Test
    public void textPostIsPublishedAndTheWallShowsIt() throws Exception {
        // Quotes and a non-ASCII dash exercise the escaping on the way up and the unescaping on
        // the wall.
        String text = "Shooting \"day 1\" \u2014 thank you";
        post(Robolectric.buildActivity(AddPostActivity.class).setup().get(), text);
        StubServer.await(() -> server.stub.last("addPost") != null);
        WebServiceStub.Call call = server.stub.last("addPost");
        assertEquals("2", call.params.get("user_id"));
        // post_data is sent Java-escaped: the quotes go as backslash-quote and the dash as a
        // backslash-u escape.
        assertEquals(StringEscapeUtils.escapeJava(text), call.params.get("post_data"));
        // The sign-in token goes in the auth-token header.
        assertEquals("token-2", call.headers.get("auth-token"));

        SocialWallActivity wall = Robolectric.buildActivity(SocialWallActivity.class).setup().get();
        RecyclerView feed = (RecyclerView) wall.findViewById(R.id.socialWall_rv_post);
        StubServer.await(() -> feed.getAdapter() != null);
        // Position 1 holds the newest post's row, whose text must read unescaped.
        TextView newest = (TextView) SocialWallActivityTest.laidOut(feed).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.socialWall_post_tv_content);
        assertEquals(text, newest.getText().toString());
    }

    @Test
    public void aTextPostThatFailsIsReportedAndKeptAsTheDraft() throws Exception {
        // With the stub stopped, the request cannot connect.
        server.stub.stop();
        post(Robolectric.buildActivity(AddPostActivity.class).setup().get(), "Lost on the way");
        StubServer.await(() -> key(R.string.server_error_msg).equals(ShadowToast.getTextOfLatestToast()));
        // A text post is not queued, so a failure leaves nothing pending.
        assertEquals(0, app.pendingPostCount);
        AddPostActivity again = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        // A new screen gets the text back as the draft.
        assertEquals("Lost on the way", ((EditText) again.findViewById(R.id.post_data_me)).getText().toString());
    }

    @Test
    public void photoPostIsPickedInTheGalleryAndUploadedByTheService() throws Exception {
        File first = photo("a.png", 0xff0000);
        File second = photo("b.png", 0x00ff00);
        // Two gallery rows pointing at the two files, with ids 1 and 2.
        images.addRow(new Object[]{first.getPath(), 1});
        images.addRow(new Object[]{second.getPath(), 2});
        AddPostActivity add = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.post_data_me)).setText("Two photos");
        add.findViewById(R.id.camera_iv).performClick();
        // The camera icon closes the post screen and opens the gallery; the text typed survives as
        // the draft.
        assertTrue(add.isFinishing());

        CustomGalleryActivity gallery = next(add, CustomGalleryActivity.class);
        // The two photos plus the grid's extra first cell.
        assertEquals(1 + 2, ((GridView) gallery.findViewById(R.id.gridGallery)).getAdapter().getCount());
        pick(gallery, 1);
        pick(gallery, 2);
        gallery.findViewById(R.id.edit_tv).performClick();

        add = next(gallery, AddPostActivity.class);
        // One tile per picked photo.
        assertEquals(2, ((LinearLayout) add.findViewById(R.id.image_container)).getChildCount());
        assertEquals("Two photos", ((EditText) add.findViewById(R.id.post_data_me)).getText().toString());
        add.findViewById(R.id.edit_tv).performClick();
        // Queued at once; the service uploads it afterwards.
        assertEquals(1, app.getDatabase().getQueueCount());

        awaitUploaded(1);
        WebServiceStub.Call call = server.stub.last("addPost");
        assertEquals("Two photos", call.params.get("post_data"));
        // Both photos go up under the photo[] field.
        assertEquals(2, call.files.get("photo[]").size());
        byte[] sent = call.files.get("photo[]").get(0);
        // Every JPEG starts with the bytes 0xFF 0xD8, so the PNG was re-encoded before upload.
        assertTrue("a JPEG", (sent[0] & 0xff) == 0xff && (sent[1] & 0xff) == 0xd8);
        BufferedImage resized = ImageIO.read(new ByteArrayInputStream(sent));
        // Fewer pixels than the 1600x1200 original.
        assertTrue("shrunk", resized.getWidth() * resized.getHeight() < 1600 * 1200);
        // The stored post is id 8, the first after the seven seeded ones.
        assertEquals("4", stored("8").get("post_type").getAsString());
        // The app broadcasts this action once the post is up.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.skapp.skandroidapp.action.ACTION_NEW_POST".equals(i.getAction())));
        // The service's notification once it has finished.
        StubServer.await(() -> "Post has been uploaded successfully!".equals(notificationText()));
    }

    @Test
    public void videoPostIsPreviewedThenTranscodedAndUploaded() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        clip.getParentFile().mkdirs();
        // The clip's bytes are only compared after upload, so any small content serves.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // Both rows share the file and differ only in duration: 60000 ms is one minute, and 181000
        // ms is 181 seconds.
        videos.addRow(new Object[]{clip.getPath(), 1, 60000L});
        videos.addRow(new Object[]{clip.getPath(), 2, 181000L});
        AddPostActivity add = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.post_data_me)).setText("New trailer");
        add.findViewById(R.id.video_iv).performClick();

        CustomGalleryActivity gallery = next(add, CustomGalleryActivity.class);
        // Row 2, the long clip, is tried first.
        pick(gallery, 2);
        // longer than three minutes: refused
        assertNull(shadowOf(gallery).getNextStartedActivity());
        pick(gallery, 1);
        // A short clip opens the preview, playing the clip's path.
        SocialPostVideoActivity preview = next(gallery, SocialPostVideoActivity.class);
        assertEquals(clip.getPath(), shadowOf((android.widget.VideoView) preview.findViewById(R.id.videoView)).getVideoURIString());
        preview.findViewById(R.id.action_bar_use_textView).performClick();
        // Using the clip closes the gallery behind the preview.
        assertTrue(gallery.isFinishing());

        add = next(preview, AddPostActivity.class);
        // A video post shows a single tile.
        assertEquals(1, ((LinearLayout) add.findViewById(R.id.image_container)).getChildCount());
        add.findViewById(R.id.edit_tv).performClick();

        awaitUploaded(1);
        WebServiceStub.Call call = server.stub.last("addPost");
        assertEquals("New trailer", call.params.get("post_data"));
        // The uploaded video bytes equal the file on disk.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), call.files.get("video").get(0));
        // Video posts are stored with post_type 3, photo posts with 4.
        assertEquals("3", stored("8").get("post_type").getAsString());
        // the finished upload no longer answers a cancel
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("CANCEL_VIDEO")));
    }

    @Test
    public void aPhotoTakenOnAnOlderAndroidIsTheOneAdded() throws Exception {
        // An earlier camera Uri is already in the preferences, and the new photo must not be taken
        // for it.
        SKApp.preferences.edit().putString(key(R.string.uri), "file:///sdcard/earlier.jpg").apply();
        AddPostActivity add = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        add.findViewById(R.id.camera_iv).performClick();
        CustomGalleryActivity gallery = next(add, CustomGalleryActivity.class);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 18 for the click alone and is restored in finally, so no later test runs on
        // the changed value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            // imgNoMedia opens the camera from the gallery.
            gallery.findViewById(R.id.imgNoMedia).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The camera was started for a result, with an EXTRA_OUTPUT Uri naming the file to write.
        Intent camera = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // RESULT_OK with no data, as a camera that writes to EXTRA_OUTPUT returns.
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
        // The picked path is the file EXTRA_OUTPUT named, not the Uri stored before.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Uri.fromFile(new File(AppConstants.pickedPaths.get(0))));
    }

    /** Opens the post screen the way the gallery returns to it, with these picks. */
    private AddPostActivity withPicks(File... files) {
        // pickedPaths is the static list the gallery fills.
        for (File f : files) AppConstants.pickedPaths.add(f.getPath());
        // comeFrom camera is the extra the screen is reopened with after picking.
        return Robolectric.buildActivity(AddPostActivity.class, new Intent(app, AddPostActivity.class).putExtra("comeFrom", "camera")).setup().get();
    }

    @Test
    public void postsQueuedBehindAnUploadGoUpInTurn() throws Exception {
        // the stand-in answers no call while its state is held, so the first upload is still going
        synchronized (server.stub.state) {
            post(withPicks(photo("a.png", 0xff0000)), "first");
            post(withPicks(photo("b.png", 0x0000ff)), "second");
            // Both are queued while the first is still held.
            assertEquals(2, app.getDatabase().getQueueCount());
            // The post count preference tracks the queued posts.
            assertEquals(2, SKApp.preferences.getInt(key(R.string.pref_post_count), 0));
        }

        awaitUploaded(2);
        // Uploaded in the order posted: ids 8, then 9.
        assertEquals("first", stored("8").get("post_data").getAsString());
        assertEquals("second", stored("9").get("post_data").getAsString());
        StubServer.await(() -> "Post has been uploaded successfully!".equals(notificationText()));
    }

    @Test
    public void aPostQueuedAfterTheFirstWentUpIsNotDroppedWithTheOneBeforeIt() throws Exception {
        CountDownLatch secondSent = new CountDownLatch(1);
        // The reply to the second post is held until the third has been queued.
        server.stub.on("addPost", call -> {
            if ("second".equals(call.params.get("post_data"))) secondSent.await();
            return WebServiceStub.reply(1, "Post added", null);
        });
        // Holding the stub's state makes both posts queue before either goes up.
        synchronized (server.stub.state) {
            post(withPicks(photo("a.png", 0xff0000)), "first");
            post(withPicks(photo("b.png", 0x0000ff)), "second");
        }
        // Waits until the second post's request has reached the stub.
        StubServer.await(() -> server.stub.last("addPost") != null && "second".equals(server.stub.last("addPost").params.get("post_data")));
        // Queued while the second upload is in flight.
        post(withPicks(photo("c.png", 0x00ff00)), "third");
        secondSent.countDown();

        // The queue must empty: finishing the second must not remove the third's entry.
        StubServer.await(() -> app.getDatabase().getQueueCount() == 0);
        // The third went up last.
        assertEquals("third", server.stub.last("addPost").params.get("post_data"));
    }

    @Test
    public void uploadWaitsOfflineAndResumesWhenTheNetworkComesBack() throws Exception {
        post(withPicks(photo("a.png", 0xff0000)), "while travelling");
        // Offline right after posting: the service waits and says so in its notification.
        setOnline(false);
        StubServer.await(() -> key(R.string.msg_internet_not_available).equals(notificationText()));
        assertEquals(1, app.getDatabase().getQueueCount());
        // Nothing has reached the stub.
        assertNull(server.stub.last("addPost"));

        setOnline(true);
        // Robolectric sends no connectivity broadcast, so the receiver is called directly.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Moves the clock on five seconds so delayed work the receiver posted can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitUploaded(1);
        assertEquals("while travelling", server.stub.last("addPost").params.get("post_data"));
    }

    @Test
    public void aQueuedPhotoPostWhosePhotoIsGoneIsSkippedAndTheNextGoesUp() throws Exception {
        // two photo posts left in the queue; the first one's photo has since been deleted
        String[][] posts = {{"0", "gone", "/sdcard/DCIM/deleted.png"}, {"1", "kept", photo("a.png", 0xff0000).getPath()}};
        for (String[] p : posts) {
            JobFilter queued = new JobFilter();
            queued.setQueueId(p[0]);
            queued.setPostData(p[1]);
            queued.setImagePaths(new ArrayList<>(Arrays.asList(p[2])));
            queued.setPostType("image");
            // Rows written straight to the queue, the state a run that never finished would leave.
            app.getDatabase().insertQueue(queued);
        }
        // This broadcast starts the service's upload thread.
        app.sendBroadcast(new Intent(key(R.string.service_start_thread)));

        // Only one post reaches the stub, yet the queue still empties, so the entry with the
        // missing photo was removed too.
        awaitUploaded(1);
        assertEquals("kept", server.stub.last("addPost").params.get("post_data"));
    }

    @Test
    public void theServiceStartedAgainListensOnceAndAnEarlyStopIsHarmless() {
        // A second start command to the same running service.
        service.startCommand(0, 1);
        // Still exactly one receiver, so starting again does not register it twice.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(key(R.string.image_upload_broadcast_msg))).size());
        // a stop before any transcode has run does nothing
        app.sendBroadcast(new Intent("STOP_VIDEO"));
        // The test passes as long as handling STOP_VIDEO with nothing running throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
