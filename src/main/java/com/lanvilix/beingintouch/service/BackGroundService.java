/*
 * Uploads queued social posts in the background. A broadcast receiver takes commands. Image posts
 * are resized and recompressed on an AsyncTask, while video posts are transcoded with ffmpeg on a
 * worker thread and then uploaded from a main-thread handler. Both kinds go out as multipart
 * requests, and their results come back through onResult, which counts successes, removes the head
 * of the database queue and calls sendNextPost. sendNextPost rebroadcasts the next queued post to
 * the same receiver, so the queue drains one post at a time. One notification id is reused
 * throughout, its text rewritten from app.pendingPostCount, postCount and successCount, and no
 * command is handled until onStartCommand has registered the receiver.
 */
package com.lanvilix.beingintouch.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.database.DatabaseHelper;
import com.lanvilix.beingintouch.filter.JobFilter;
import com.lanvilix.beingintouch.network.ResponseCallback;
import com.lanvilix.beingintouch.network.ServerRequestTask;
import com.lanvilix.beingintouch.network.UploadTask;
import com.lanvilix.beingintouch.socialWall.SocialWallActivity;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Implements ResponseCallback so that UploadTask and ServerRequestTask can hand their server
 * responses back to onResult.
 */
public class BackGroundService extends Service implements ResponseCallback {

    /**
     * Holds this service so the anonymous Handler and the inner AsyncTask can pass it as the
     * ResponseCallback; inside those classes a plain this would name the inner object instead.
     */
    private BackGroundService serviceRef;
    /**
     * Replaced each time transcodeVideo starts. The stop message calls fExit on the latest
     * instance, and nothing happens when no transcode has run yet.
     */
    private LoadJNI loadJni;
    /**
     * userId is read from preferences, defaulting to "1", before each upload. workDir is the app
     * files directory with a trailing slash, used as the ffmpeg working directory and as the home
     * of the progress log.
     */
    private String userId, workDir, logFilePath, videoKitDir;
    private SKApp app;
    /**
     * Database-backed FIFO of pending posts: getQueue reads the head, and deleteFirstQueue drops
     * it after a success or after its media turns out to be unusable.
     */
    private DatabaseHelper postQueue;
    /**
     * Rebuilt before every upload, because parts added to an entity accumulate and would otherwise
     * be sent again with the next post.
     */
    private MultipartEntity multipartEntity;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * stopWhat and progressWhat are the message codes messageHandler dispatches on. notificationId
     * is shared by every notify and cancel call, so the service only ever shows a single
     * notification.
     */
    private final int stopWhat = -1, progressWhat = 0, notificationId = 1;
    private JobFilter currentPost = new JobFilter();
    /**
     * postCount is the batch size from pref_post_count, defaulting to 1. successCount only
     * increases on a status "1" response and is never reset while the service lives, so with
     * postCount 3 and successCount 2 the summary reads "2 successful, 1 Failed".
     */
    private int postCount = 0, successCount = 0;
    private String postData;
    /**
     * imagesFailed marks an image post with no existing files, videoFailed a transcode that threw,
     * destroyed blocks callbacks after onDestroy, and receiving guards receiver registration.
     */
    private boolean imagesFailed = false, videoFailed = false, destroyed = false, receiving = false;
    /**
     * Paths of the current image post. ImageUploadTask swaps each entry in place for its
     * compressed copy before attaching the files.
     */
    private ArrayList<String> imagePaths;

    @Override
    public void onCreate() {
        super.onCreate();
        // getFilesDir has no trailing separator, so one is appended here for the file names
        // concatenated later.
        workDir = getApplicationContext().getFilesDir() + "/";
        app = (SKApp) getApplicationContext();
        postQueue = app.getDatabase();
        serviceRef = this;
        // Placeholder only; every upload path builds a fresh entity before adding parts.
        multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        logFilePath = workDir + "vk.log";
        // A copy of the ffmpeg log goes here after a transcode completes without an exception.
        videoKitDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/videokit/";
    }

    /**
     * A no-argument Handler binds to the looper of the thread running the field initializer, the
     * service's main thread, so messages from the transcode thread are handled there and may touch
     * the notification and start AsyncTasks.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Asks LoadJNI to abort the running ffmpeg job; posted by the STOP_VIDEO command.
            if (msg.what == stopWhat) {
                if (loadJni != null) {
                    loadJni.fExit(getApplicationContext());
                }
            } else if (msg.what == progressWhat) {
                if (!destroyed) {
                    try {
                        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                            showNoInternet();
                        } else {
                            app.uploading = true;
                            if (!videoFailed) {
                                notificationBuilder.setContentText("Uploading...");
                                // With several posts queued the count replaces "Uploading..."; for
                                // example pendingPostCount 3 shows "3 post remaining".
                                if (app.pendingPostCount >= 1 || postCount > 1) {
                                    notificationBuilder.setContentText(app.pendingPostCount + " post remaining");
                                }
                                notificationManager.notify(notificationId, notificationBuilder.build());
                                // Must match the output path in the ffmpeg command of
                                // transcodeVideo, since this reads the file that command wrote.
                                String videoPath = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator + getString(R.string.dirVideoImages) + File.separator + getString(R.string.video_name);
                                multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                                multipartEntity.addPart("user_id", new StringBody(userId));
                                if (postData != null && !postData.equalsIgnoreCase("")) {
                                    // escapeJava turns quotes, backslashes, line breaks and
                                    // non-ASCII characters into Java escape sequences before the
                                    // text is sent.
                                    String escapedPostData = StringEscapeUtils.escapeJava(postData);
                                    multipartEntity.addPart("post_data", new StringBody(escapedPostData));
                                } else {
                                    multipartEntity.addPart("post_data", new StringBody(""));
                                }
                                File videoFile = new File(videoPath);
                                // When the transcoded file is missing, the post is still sent,
                                // with only user_id and post_data.
                                if (videoFile.exists()) {
                                    multipartEntity.addPart("video", new FileBody(videoFile, ContentType.create("video/mp4"), getString(R.string.video_name)));
                                }
                                // The empty request tag routes the response to the non-image
                                // branch of onResult, which then advances the queue.
                                UploadTask uploadTask = new UploadTask(getApplicationContext(), serviceRef, AppConstants.getWebServiceUrl() + "addPost", multipartEntity, "");
                                uploadTask.execute();
                            } else {
                                // On this failure path transcodeVideo has already removed the post
                                // from the queue. A lone post with no prior success only reports
                                // the failure and advances nothing.
                                if (successCount == 0 && postCount == 1) {
                                    if (notificationManager != null) {
                                        notificationBuilder.setContentText("Media not found, post Fail!");
                                        notificationManager.notify(notificationId, notificationBuilder.build());
                                    }
                                } else {
                                    // Otherwise the failed post is skipped: with more posts
                                    // pending, or with posts still in the queue, sendNextPost
                                    // starts the next one.
                                    if (app.pendingPostCount > 1) {
                                        notificationBuilder.setContentText(app.pendingPostCount + " post remaining");
                                        sendNextPost();
                                    } else if (postQueue.getQueueCount() == 0) {
                                        notificationBuilder.setOngoing(false);
                                        // The queue is empty here, so the batch is finished and
                                        // the summary compares successes with the batch size.
                                        if (successCount != postCount) {
                                            notificationBuilder.setContentText(successCount + " successful, " + (postCount - successCount) + " Failed");
                                        } else {
                                            notificationBuilder.setContentText("Post has been uploaded successfully!");
                                        }
                                    } else {
                                        sendNextPost();
                                    }
                                    notificationManager.notify(notificationId, notificationBuilder.build());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the notification from scratch and shows it, reloading postCount first so its text
     * reflects the current batch. Tapping it opens SocialWallActivity with comeFrom "AddPost",
     * reusing a running instance because of SINGLE_TOP with CLEAR_TOP.
     */
    private void showNotification(Context context) {
        postCount = SKApp.preferences.getInt(getString(R.string.pref_post_count), 1);
        Intent i = new Intent(context, SocialWallActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(getString(R.string.comeFrom), "AddPost");
        PendingIntent intent = PendingIntent.getActivity(context, 0, i, 0);

        // Nothing pending and nothing queued means the batch is done, so the notice is dismissable
        // and cancels itself when tapped.
        if (app.pendingPostCount == 0 && postQueue.getQueueCount() == 0) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText("Post has been uploaded successfully!")
                    .setOngoing(false).setAutoCancel(true).setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorNotification))
                    .setContentIntent(intent).setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(36);
        } else if (app.pendingPostCount != 0 && postCount > 1) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(app.pendingPostCount + " post remaining")
                    .setOngoing(true).setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorNotification))
                    .setContentIntent(intent).setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(36);
        } else if (app.pendingPostCount > 1 || postCount > 1) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(app.pendingPostCount + " post remaining")
                    .setOngoing(true).setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorNotification))
                    .setContentIntent(intent).setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(36);
        } else {
            if (postQueue.getQueueCount() == 0) {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText("Uploading...").setOngoing(true).setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorNotification))
                        .setContentIntent(intent).setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(36);
            } else {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText("Uploading...").setOngoing(true).setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorNotification))
                        .setContentIntent(intent).setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(36);
            }

        }
        // The manager is first obtained here. sendNextPost, showNoInternet and the handler call
        // notify on it and on the builder without a null check, so showNotification must run
        // before them.
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Dispatches on the intent action, compared case-insensitively with the action strings
     * registered in onStartCommand.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts processing from the head of the queue, or clears the notification when the
            // queue is empty.
            if (intent.getAction().equalsIgnoreCase(getString(R.string.service_start_thread))) {
                if (postQueue.getQueueCount() > 0) {
                    app.uploading = true;
                    currentPost = postQueue.getQueue();
                    postCount = SKApp.preferences.getInt(getString(R.string.pref_post_count), 1);
                    // Seeds the pending count from the queue size, so the decrements in onResult
                    // and ImageUploadTask count it down to zero.
                    app.pendingPostCount = postQueue.getQueueCount();
                    currentPost = postQueue.getQueue();
                    userId = SKApp.preferences.getString(getString(R.string.pref_user_id), "1");
                    postData = currentPost.getPostData();
                    // Only the type "image", in any case, takes the image route; every other type
                    // is treated as a video path.
                    if (currentPost.getPostType().equalsIgnoreCase("image")) {
                        imagePaths = currentPost.getImagePaths();
                        ImageUploadTask task = new ImageUploadTask();
                        task.execute();
                    } else {
                        String videoPath = currentPost.getVideoPath();
                        transcodeAndUpload(videoPath);
                    }
                    // This runs before the task or thread can report back, because their callbacks
                    // run later on this same main thread, so the builder and manager already exist
                    // when they do.
                    showNotification(context);
                } else {
                    cancelNotification();
                }
            } else if (intent.getAction().equalsIgnoreCase(getString(R.string.update_notification))) {
                showNotification(context);
            } else if (intent.getAction().equalsIgnoreCase(getString(R.string.image_upload_broadcast_msg))) {
                postCount = SKApp.preferences.getInt(getString(R.string.pref_post_count), 1);
                showNotification(context);
                currentPost = postQueue.getQueue();
                imagePaths = currentPost.getImagePaths();
                userId = SKApp.preferences.getString(getString(R.string.pref_user_id), "1");
                app.uploading = true;
                postData = currentPost.getPostData();
                ImageUploadTask task = new ImageUploadTask();
                task.execute();
            } else if (intent.getAction().equalsIgnoreCase("UPLOAD_VIDEO")) {
                postCount = SKApp.preferences.getInt(getString(R.string.pref_post_count), 1);
                showNotification(context);
                String videoPath = intent.getStringExtra("flag");
                userId = SKApp.preferences.getString(getString(R.string.pref_user_id), "1");
                app.uploading = true;
                currentPost = postQueue.getQueue();
                postData = currentPost.getPostData();
                transcodeAndUpload(videoPath);
            } else if (intent.getAction().equalsIgnoreCase("STOP_VIDEO")) {
                messageHandler.sendEmptyMessage(stopWhat);
            } else if (intent.getAction().equalsIgnoreCase("STOP_UPLOAD")) {
                app.uploading = true;
                String videoPath = intent.getStringExtra("flag");
                userId = SKApp.preferences.getString(getString(R.string.pref_user_id), "1");
                transcodeAndUpload(videoPath);
            }
        }
    };

    /**
     * Only when a notification was ever shown does this cancel it and reset the pending count.
     */
    private void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            app.pendingPostCount = 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * doInBackground builds the multipart entity and compressed image copies off the main thread;
     * onPostExecute then runs on the main thread to send the request or skip the post.
     */
    private class ImageUploadTask extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // Reset per post so a previous failure does not suppress this upload.
                imagesFailed = false;
                multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntity.addPart("user_id", new StringBody(userId));
                if (postData != null && !postData.equalsIgnoreCase("")) {
                    String escapedPostData = StringEscapeUtils.escapeJava(postData);
                    multipartEntity.addPart("post_data", new StringBody(escapedPostData));
                } else if (postData != null) {
                    multipartEntity.addPart("post_data", new StringBody(postData));
                }
                // An empty path list skips the image work, leaves imagesFailed false and sends the
                // post without photos.
                if (imagePaths.size() != 0) {
                    int handledImages = 0;
                    for (int i = 0; i < imagePaths.size(); i++) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        try {
                            File file = new File(imagePaths.get(i));
                            if (file.exists()) {
                                // Counts files that exist, even if decoding or writing the copy
                                // later throws inside this try.
                                handledImages++;
                                // The Glide get() blocks until the bitmap is decoded, which is why
                                // this runs in doInBackground; both dimensions use AddPost_height.
                                Bitmap bitmap = Glide.with(getApplicationContext()).load("file://" + imagePaths.get(i)).asBitmap().into(getResources().getDimensionPixelSize(R.dimen.AddPost_height), getResources().getDimensionPixelSize(R.dimen.AddPost_height)).get();
                                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                                // Appending the index keeps names distinct when several images
                                // share the same second, for example index 0 and 1 give names
                                // ending in 0 and 1 after the timestamp.
                                String imageName = "SK_" + timeStamp + i;
                                File storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "test");
                                if (!storageDir.exists()) {
                                    storageDir.mkdirs();
                                }
                                // Store a compressed copy and upload that instead of the original
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // Recompresses as JPEG at quality 40 into memory before the bytes
                                // are written to the copy.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
                                File f = new File(storageDir + File.separator + imageName);
                                // Replaces entry i with the copy's path at the same index, so the
                                // attach loop below uploads the copy instead of the original.
                                imagePaths.remove(imagePaths.get(i));
                                imagePaths.add(i, storageDir + "" + File.separator + imageName);
                                f.createNewFile();
                                FileOutputStream fo = new FileOutputStream(f);
                                fo.write(bytes.toByteArray());
                                fo.close();
                                bitmap.recycle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // If no file existed, the post is dropped from the queue and the pending count
                    // lowered, so onPostExecute can move on without a server call.
                    if (handledImages == 0) {
                        imagesFailed = true;
                        postQueue.deleteFirstQueue();
                        app.pendingPostCount -= 1;
                    }
                    // Attaches every path that exists as a photo[] part, named from the current
                    // millisecond time with a .jpg suffix.
                    if (imagePaths.size() != 0 && handledImages != 0) {
                        for (String imagePath : imagePaths) {
                            File file = new File(imagePath);
                            if (file.exists()) {
                                multipartEntity.addPart("photo[]", new FileBody(file, ContentType.create("image/jpeg"), System.currentTimeMillis() + ".jpg"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (!destroyed) {
                try {
                    if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                        showNoInternet();
                    } else {
                        app.uploading = true;
                        if (!imagesFailed) {
                            // The "image_upload" tag selects the image branch in onResult, which
                            // removes the post and advances the queue.
                            ServerRequestTask task = new ServerRequestTask(getApplicationContext(), serviceRef, AppConstants.getWebServiceUrl() + "addPost", multipartEntity, "image_upload");
                            task.execute();
                        }
                        notificationBuilder.setContentText("Uploading...");
                        // A failed image post before any success removes the notification entirely
                        // rather than reporting a count.
                        if (imagesFailed && successCount == 0) {
                            if (notificationManager != null) {
                                notificationManager.cancel(notificationId);
                            }
                        } else {
                            if (app.pendingPostCount > 1 || postCount > 1) {
                                notificationBuilder.setContentText(app.pendingPostCount + " post remaining");
                            } else if (postQueue.getQueueCount() == 0) {
                                notificationBuilder.setOngoing(false);
                                if (successCount != postCount) {
                                    notificationBuilder.setContentText(successCount + " successful, " + (postCount - successCount) + " Failed");
                                } else {
                                    notificationBuilder.setContentText("Post has been uploaded successfully!");
                                }
                            }
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        }
                        // A skipped post produces no server response, so the next post is started
                        // here instead of from onResult.
                        if (imagesFailed && postQueue.getQueueCount() > 0) {
                            sendNextPost();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Advances the queue. At zero pending it resets the shared upload flags and deletes the
     * temporary image folder. Otherwise it rebroadcasts the queue head as UPLOAD_VIDEO or as the
     * image broadcast for this service's own receiver to process. The notification is posted in
     * both cases, which requires showNotification to have run.
     */
    private void sendNextPost() {
        if (!destroyed) {
            if (app.pendingPostCount <= 0) {
                notificationBuilder.setAutoCancel(true);
                app.uploading = false;
                app.pendingPostCount = 0;
                AppConstants.isBusy = false;
                AppConstants.selectedVideoPath = "";
                AppUtils.deleteTestFolder();
            } else {
                // The head is the next post because the success and failure paths remove the
                // finished post before calling this.
                currentPost = postQueue.getQueue();
                if (postQueue.getQueueCount() > 0) {
                    // Stays false until the receiver handles the broadcast and sets it back to
                    // true.
                    app.uploading = false;
                    if (currentPost != null) {
                        if (currentPost.getPostType() != null && currentPost.getPostType().equalsIgnoreCase("video")) {
                            // This broadcast reaches the receiver registered with the upload
                            // permission, so its sender must hold that permission.
                            Intent uploadIntent = new Intent("UPLOAD_VIDEO");
                            uploadIntent.putExtra("flag", currentPost.getVideoPath());
                            uploadIntent.putExtra("user_id", currentPost.getUserId());
                            uploadIntent.putExtra("postData", currentPost.getPostData());
                            sendBroadcast(uploadIntent);
                        } else if (currentPost.getPostType() != null) {
                            Intent imageUploadIntent = new Intent(getString(R.string.image_upload_broadcast_msg));
                            imageUploadIntent.putExtra("user_id", currentPost.getUserId());
                            imageUploadIntent.putStringArrayListExtra("image_array", currentPost.getImagePaths());
                            imageUploadIntent.putExtra("postData", currentPost.getPostData());
                            sendBroadcast(imageUploadIntent);
                        }
                        notificationBuilder.setOngoing(true);
                    }
                    postCount = SKApp.preferences.getInt(getString(R.string.pref_post_count), 1);
                    if (app.pendingPostCount >= 1) {
                        notificationBuilder.setContentText(app.pendingPostCount + " post remaining");
                    }
                } else {
                    AppUtils.deleteTestFolder();
                }
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Runs synchronously on the transcode thread. A partial wake lock keeps the CPU running while
     * ffmpeg works with the screen off.
     */
    private void transcodeVideo(String videoPath) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
        wl.acquire();
        // Scales to 480x320 at 22 frames per second using the mpeg4 codec at 1048k, with 2-channel
        // audio at 22050 Hz, and writes to the fixed path the handler later uploads.
        String[] complexCommand = {"ffmpeg", "-y", "-i", videoPath, "-strict", "experimental", "-s", "480x320", "-r", "22", "-vcodec", "mpeg4", "-b", "1048k", "-ab", "48000", "-ac", "2", "-ar", "22050",
                Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator + getString(R.string.dirVideoImages) + File.separator + getString(R.string.video_name)};
        loadJni = new LoadJNI();
        try {
            videoFailed = false;
            // Blocks until ffmpeg finishes. The log copy only happens when run returns normally.
            loadJni.run(complexCommand, workDir, this);
            com.netcompss.ffmpeg4android.GeneralUtils.copyFileToFolder(logFilePath, videoKitDir);
        } catch (com.netcompss.ffmpeg4android.CommandValidationException e) {
            // A rejected command drops the post from the queue; a lone post with no prior success
            // gets the failure text.
            videoFailed = true;
            postQueue.deleteFirstQueue();
            if (successCount == 0 && postCount == 1) {
                if (notificationManager != null) {
                    notificationBuilder.setContentText("Media not found, post Fail !");
                }
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
            notificationBuilder.setAutoCancel(true);
            e.printStackTrace();
        } catch (Throwable e) {
            videoFailed = true;
            postQueue.deleteFirstQueue();
            e.printStackTrace();
        } finally {
            // The finally block releases the lock on every path, including failures.
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    /**
     * Starts two threads: one transcodes and then messages the handler to upload, the other polls
     * the ffmpeg log for progress.
     */
    private void transcodeAndUpload(final String path) {
        new Thread() {
            public void run() {
                try {
                    transcodeVideo(path);
                    messageHandler.sendEmptyMessage(progressWhat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        new Thread() {
            // Reads the same vk.log under workDir that the transcode writes.
            ProgressCalculator jobStatus = new ProgressCalculator(logFilePath);

            public void run() {
                try {
                    // Poll the transcoding log until progress reaches 100
                    int progress;
                    while (true) {
                        sleep(300);
                        progress = jobStatus.calcProgress();
                        // The loop ends only when progress reaches 100 or an exception escapes it.
                        if (progress == 100) {
                            break;
                        }
                    }
                    jobStatus.initCalcParamsForNextInter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Marks the upload as stopped and shows the offline text; the builder and manager must already
     * exist.
     */
    private void showNoInternet() {
        app.uploading = false;
        notificationBuilder.setContentText(getResources().getString(R.string.msg_internet_not_available));
        notificationManager.notify(notificationId, notificationBuilder.build());
    }


    @Override
    public void onResult(String result, String requestTag) {
        if (!destroyed) {
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                showNoInternet();
            }
            // A null result neither changes counts nor starts the next post.
            if (result != null) {
                try {
                    postCount = SKApp.preferences.getInt(getString(R.string.pref_post_count), 1);
                    app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventSubmitPost), getString(R.string.labelSubmitPost));
                    notificationBuilder.setOngoing(false);
                    if (requestTag.equalsIgnoreCase("image_upload")) {
                        JSONObject responseObject = new JSONObject(result);
                        JSONObject statusObject = responseObject.getJSONObject("response");
                        String status = statusObject.getString("status");

                        // Status "1" counts a success and removes the post; "-10", "-11" and "-12"
                        // show the logout dialog with the server message. Any other status leaves
                        // the post at the head of the queue.
                        if (status.equalsIgnoreCase("1")) {
                            successCount++;
                            postQueue.deleteFirstQueue();
                            notificationBuilder.setContentText("Post has been uploaded successfully!");
                            sendBroadcast(new Intent("com.skapp.skandroidapp.action.ACTION_NEW_POST"));
                        } else if (status.equalsIgnoreCase("-10") || status.equalsIgnoreCase("-11") || status.equalsIgnoreCase("-12")) {
                            String message = statusObject.getString("message");
                            AppUtils.showLogoutDialog(this, message);
                        }

                    } else {
                        JSONObject responseObject = new JSONObject(result);
                        JSONObject statusObject = responseObject.getJSONObject("response");
                        String status = statusObject.getString("status");

                        if (status.equalsIgnoreCase("1")) {
                            successCount++;
                            postQueue.deleteFirstQueue();
                            notificationBuilder.setContentText("Post has been uploaded successfully!");
                            sendBroadcast(new Intent("com.skapp.skandroidapp.action.ACTION_NEW_POST"));
                        } else if (status.equalsIgnoreCase("-10") || status.equalsIgnoreCase("-11") || status.equalsIgnoreCase("-12")) {
                            String message = statusObject.getString("message");
                            AppUtils.showLogoutDialog(this, message);
                        }
                    }
                    // Lowered for every parsed response whatever its status; for example 2 pending
                    // and a "-11" status leave 1 pending, after which sendNextPost reads the queue
                    // head again.
                    app.pendingPostCount = app.pendingPostCount - 1;
                    sendNextPost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        try {
            // Set first so that callbacks already scheduled return early instead of touching the
            // notification.
            destroyed = true;
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            if (commandReceiver != null) {
                // unregisterReceiver throws when the receiver was never registered, which the
                // catch absorbs.
                unregisterReceiver(commandReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start of the running service must not register the receiver a second time.
        if (receiving) {
            return super.onStartCommand(intent, flags, startId);
        }
        receiving = true;
        // Each call adds one action filter for the same receiver object, so a single onDestroy
        // unregister removes them all.
        registerReceiver(commandReceiver, new IntentFilter(getString(R.string.service_start_thread)));
        registerReceiver(commandReceiver, new IntentFilter(getString(R.string.image_upload_broadcast_msg)));
        // These two carry a file path to upload, so only senders holding the app's own
        // signature permission reach them.
        registerReceiver(commandReceiver, new IntentFilter("UPLOAD_VIDEO"), "com.lanvilix.beingintouch.permission.UPLOAD", null);
        registerReceiver(commandReceiver, new IntentFilter("STOP_VIDEO"));
        registerReceiver(commandReceiver, new IntentFilter("STOP_UPLOAD"), "com.lanvilix.beingintouch.permission.UPLOAD", null);
        registerReceiver(commandReceiver, new IntentFilter(getString(R.string.update_notification)));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }
}
