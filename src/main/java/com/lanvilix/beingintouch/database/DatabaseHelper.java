/*
 * Keeps a local SQLite cache of profile details, post-wall items with their photos and videos,
 * wall-only photo and video lists, about entries with media, and a queue of pending posts with
 * their image paths. Writers turn network envelope models into rows spread across parent and child
 * tables joined by post_id, about_id or queue_id. Readers rebuild the same models and pull child
 * rows for each parent. Most methods go through the database field, which stays null until open()
 * is called; several readers take their own handle from getReadableDatabase() but still call child
 * readers that rely on the field. No step runs in a transaction, and most public methods catch and
 * print exceptions, then return defaults or partial results.
 */
package com.lanvilix.beingintouch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.model.media.ImageItem;
import com.lanvilix.beingintouch.model.media.MediaWrapper;
import com.lanvilix.beingintouch.model.media.VideoItem;
import com.lanvilix.beingintouch.filter.JobFilter;
import com.lanvilix.beingintouch.model.PostDetailsEnvelope;
import com.lanvilix.beingintouch.model.PostsEnvelope;
import com.lanvilix.beingintouch.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Writable handle set by open() and null until then, so every method that reads or writes
     * through it needs open() first, or it fails inside its own catch.
     */
    private SQLiteDatabase database;
    /**
     * Used only to resolve the preference key string for the user id stored with queue and about
     * rows.
     */
    private Context context;

    public DatabaseHelper(Context context) {
        // Database file name and schema version 2; raising this number sends existing installs
        // through onUpgrade.
        super(context, "beingintouch.db", null, 2);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Every CREATE statement uses IF NOT EXISTS, so onUpgrade can reuse this to restore
        // dropped tables without touching the others.
        createTables(sqLiteDatabase);
    }

    public void open() {
        // Must run before any method that uses the database field; the first getWritableDatabase()
        // call may trigger onCreate or onUpgrade.
        database = getWritableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // version 2 rebuilds the post wall table
            if (newVersion == 2) {
                // Logs under a fixed tag whenever the target version is 2, whatever the old
                // version was.
                Logger.logError("onUpgrade", "onUpgrade");
                // Only the parent table is dropped, so its image and video child tables keep their
                // rows until deletePostWall or deleteAll clears them.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS post_wall_master");
            }
            // Runs on every upgrade, not only to version 2, and IF NOT EXISTS recreates just the
            // dropped table. Example: going from 1 to 2 leaves post_wall_master recreated and
            // empty, with every other table untouched.
            onCreate(sqLiteDatabase);
        } catch (Exception e) {
            // A failure here is printed and swallowed, so the upgrade is treated as complete even
            // if tables are missing.
            e.printStackTrace();
        }
    }

    /**
     * Every column is TEXT and no table has a key or unique constraint, so repeated inserts add
     * duplicate rows instead of replacing old ones.
     */
    public void createTables(SQLiteDatabase sqLiteDatabase) {
        String createProfileDetailTable =
                "CREATE TABLE IF NOT EXISTS profile_detail_master (profile_name TEXT, profile_surname TEXT, profile_thumb_image TEXT,profile_image TEXT)";

        String createPostWallMasterTable =
                "CREATE TABLE IF NOT EXISTS post_wall_master (user_id TEXT, post_id TEXT, created_on TEXT, post_type TEXT, share_url TEXT, post_data TEXT, profile_image TEXT, likes_count TEXT, is_post_liked TEXT )";

        String createPostWallImageTable =
                "CREATE TABLE IF NOT EXISTS post_wall_image_master (user_id TEXT, post_id TEXT, image_thumb_url TEXT, image_url TEXT )";

        String createPostWallVideoTable =
                "CREATE TABLE IF NOT EXISTS post_wall_video_master (user_id TEXT, post_id TEXT, video_thumb_url TEXT, video_url TEXT )";

        String createWallImageMasterTable =
                "CREATE TABLE IF NOT EXISTS wall_image_master (user_id TEXT, post_id TEXT, created_on TEXT, post_type TEXT, photo_image_thumb_url TEXT, photo_image_url TEXT )";

        String createWallVideoMasterTable =
                "CREATE TABLE IF NOT EXISTS wall_video_master (user_id TEXT, post_id TEXT, created_on TEXT, post_type TEXT, video_thumb_url TEXT, video_url TEXT )";

        String createAboutMasterTable =
                "CREATE TABLE IF NOT EXISTS about_master (user_id TEXT, about_id TEXT, about_detail TEXT )";


        String createAboutImageMasterTable =
                "CREATE TABLE IF NOT EXISTS about_image_master (user_id TEXT, about_id TEXT, about_image_url TEXT, about_image_thumb_url TEXT)";

        String createAboutVideoMasterTable =
                "CREATE TABLE IF NOT EXISTS about_video_master (user_id TEXT, about_id TEXT, about_video_url TEXT, about_video_thumb_url TEXT)";

        String createQueueMasterTable =
                "CREATE TABLE IF NOT EXISTS queue_master (queue_id TEXT, user_id TEXT, queue_post_type TEXT, queue_post_video_path TEXT, queue_post_data TEXT)";

        String createQueueImageMasterTable =
                "CREATE TABLE IF NOT EXISTS queue_image_master (queue_id TEXT, user_id TEXT, queue_post_image_path TEXT)";

        // No table references another, so each statement stands alone and their order has no
        // effect.
        sqLiteDatabase.execSQL(createProfileDetailTable);
        sqLiteDatabase.execSQL(createPostWallMasterTable);
        sqLiteDatabase.execSQL(createPostWallImageTable);
        sqLiteDatabase.execSQL(createPostWallVideoTable);
        sqLiteDatabase.execSQL(createWallImageMasterTable);
        sqLiteDatabase.execSQL(createWallVideoMasterTable);
        sqLiteDatabase.execSQL(createAboutMasterTable);
        sqLiteDatabase.execSQL(createAboutImageMasterTable);
        sqLiteDatabase.execSQL(createAboutVideoMasterTable);
        sqLiteDatabase.execSQL(createQueueMasterTable);
        sqLiteDatabase.execSQL(createQueueImageMasterTable);
    }

    /**
     * Appends one profile row. With no key, calling this twice without deleteProfile leaves two
     * rows, and getProfile reads only the first one returned.
     */
    public void insertProfile(PostDetailsEnvelope.PostDetailsResponse.PostUser postUser) {
        try {
            ContentValues values = new ContentValues();
            values.put("profile_name", postUser.firstName);
            values.put("profile_surname", postUser.lastName);
            // A null profileImage throws here before the insert, and the catch skips the whole
            // row.
            values.put("profile_thumb_image", postUser.profileImage.imageThumbUrl);
            values.put("profile_image", postUser.profileImage.imageUrl);
            database.insert("profile_detail_master", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one post_wall_master row per item, then its media rows under the same post_id;
     * user_id and profile_image are left null.
     */
    public void insertPostWall(PostDetailsEnvelope postDetailsEnvelope) {
        try {
            // One try wraps the whole loop, so an exception on item i, such as a null postType or
            // photo list, stops every later item. Rows already written stay because there is no
            // transaction.
            for (int i = 0; i < postDetailsEnvelope.response.data.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("post_id", postDetailsEnvelope.response.data.get(i).postId);
                values.put("created_on", postDetailsEnvelope.response.data.get(i).createdOn);
                values.put("post_type", postDetailsEnvelope.response.data.get(i).postType);
                values.put("share_url", postDetailsEnvelope.response.data.get(i).shareUrl);
                values.put("post_data", postDetailsEnvelope.response.data.get(i).postData);
                values.put("likes_count", postDetailsEnvelope.response.data.get(i).likesCount);
                // Goes into a TEXT column; getPostWalls turns it back into a number with
                // Integer.parseInt.
                values.put("is_post_liked", postDetailsEnvelope.response.data.get(i).postLiked);

                // The insert result is ignored. insert reports failure through its return value
                // rather than by throwing, so a failed parent row still lets the media rows below
                // be written.
                database.insert("post_wall_master", null, values);

                // type 3 posts carry a video, type 1 posts store no media, all others carry photos
                if (postDetailsEnvelope.response.data.get(i).postType.equalsIgnoreCase("3")) {
                    insertPostWallVideo(postDetailsEnvelope.response.data.get(i).postId, postDetailsEnvelope.response.data.get(i).video);
                } else if (!postDetailsEnvelope.response.data.get(i).postType.equalsIgnoreCase("1"))
                    for (int j = 0; j < postDetailsEnvelope.response.data.get(i).photo.size(); j++) {
                        // Passes the whole list plus an index, and the helper reads only element
                        // j. A post with three photos gives three post_wall_image_master rows that
                        // share one post_id.
                        insertPostWallImage(postDetailsEnvelope.response.data.get(i).postId, j, postDetailsEnvelope.response.data.get(i).photo);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the like state on every row with this post_id, so duplicates from repeated
     * insertPostWall calls all change together. The values are bound as arguments, not joined into
     * the SQL text.
     */
    public void updatePostLike(String postId, String status, String likesCount) {
        try {
            String strSQL = "UPDATE post_wall_master SET is_post_liked = ?, likes_count = ? WHERE post_id = ?";

            database.execSQL(strSQL, new Object[]{status, likesCount, postId});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the new row id, -1 when insert fails, or 0 when an exception is thrown before the
     * insert.
     */
    private long insertPostWallImage(String postId, int index, ArrayList<PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemPhoto> postPhotos) {
        long id = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("post_id", postId);
            values.put("image_thumb_url", postPhotos.get(index).imageThumbUrl);
            values.put("image_url", postPhotos.get(index).imageUrl);

            id = database.insert("post_wall_image_master", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Same return rule as insertPostWallImage; a null postVideo throws, returns 0 and writes no
     * row.
     */
    private long insertPostWallVideo(String postId, PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemVideo postVideo) {
        long id = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("post_id", postId);
            values.put("video_thumb_url", postVideo.videoThumbUrl);
            values.put("video_url", postVideo.videoUrl);

            id = database.insert("post_wall_video_master", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Fills wall_image_master from a PostsEnvelope with one row per photo of every post, whatever
     * the post type.
     */
    public void insertWallImages(PostsEnvelope wallEnvelope) {
        try {
            // only the photos are stored; the post values are not inserted
            for (int i = 0; i < wallEnvelope.response.data.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("post_id", wallEnvelope.response.data.get(i).postId);
                values.put("created_on", wallEnvelope.response.data.get(i).createdOn);
                values.put("post_type", wallEnvelope.response.data.get(i).postType);
                // A post whose photo list is null throws, and the shared catch stops all the posts
                // after it.
                for (int j = 0; j < wallEnvelope.response.data.get(i).photo.size(); j++) {
                    insertWallImage(wallEnvelope.response.data.get(i).postId, j, wallEnvelope.response.data.get(i).photo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only post_id and the two URLs are set, so created_on and post_type stay null in these rows.
     */
    private long insertWallImage(String postId, int index, ArrayList<PostsEnvelope.PostsResponse.Post.PostPhoto> postPhotos) {
        long id = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("post_id", postId);
            values.put("photo_image_thumb_url", postPhotos.get(index).imageThumbUrl);
            values.put("photo_image_url", postPhotos.get(index).imageUrl);

            id = database.insert("wall_image_master", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Calls insertWallVideo once for each post, so each post with a video gets one
     * wall_video_master row.
     */
    public void insertWallVideos(PostsEnvelope wallEnvelope) {
        try {
            // only the videos are stored; the post values are not inserted
            for (int i = 0; i < wallEnvelope.response.data.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("post_id", wallEnvelope.response.data.get(i).postId);
                values.put("created_on", wallEnvelope.response.data.get(i).createdOn);
                values.put("post_type", wallEnvelope.response.data.get(i).postType);

                // A post without a video passes null, which fails inside insertWallVideo's own
                // catch and skips only that post; the loop goes on.
                insertWallVideo(wallEnvelope.response.data.get(i).postId, wallEnvelope.response.data.get(i).video);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row id, -1 when insert fails, or 0 when an exception occurs first.
     */
    private long insertWallVideo(String postId, PostsEnvelope.PostsResponse.Post.PostVideo postVideo) {
        long id = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("post_id", postId);
            values.put("video_thumb_url", postVideo.videoThumbUrl);
            values.put("video_url", postVideo.videoUrl);

            id = database.insert("wall_video_master", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns the image paths of one queue entry in cursor order, or an empty list when there are
     * none or on error.
     */
    public ArrayList<String> getQueueImages(String q_id) {
        ArrayList<String> strings = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.query("queue_image_master", new String[]{"*"}, "queue_id=?", new String[]{q_id}, null, null, null);

            // The cursor starts before the first row, so moveToNext alone visits every row; the
            // count check only skips empty results.
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    strings.add(c.getString(c.getColumnIndex("queue_post_image_path")));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return strings;
    }

    /**
     * Builds a JobFilter from the first row of queue_master. An empty queue or an error gives a
     * fresh empty JobFilter, never null.
     */
    public JobFilter getQueue() {
        JobFilter queue = new JobFilter();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT  * FROM queue_master";

            // Uses its own readable handle, but getQueueImages below goes through the database
            // field, so open() must still have run for image posts.
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);

            // There is no ORDER BY, so "first" is whichever row SQLite returns first.
            // deleteFirstQueue picks its row the same way, and callers that pair the two rely on
            // both reads agreeing.
            if (cursor.moveToFirst()) {
                JobFilter firstQueue = new JobFilter();
                firstQueue.setQueueId(cursor.getString(cursor.getColumnIndex("queue_id")));
                firstQueue.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                firstQueue.setPostType(cursor.getString(cursor.getColumnIndex("queue_post_type")));
                firstQueue.setVideoPath(cursor.getString(cursor.getColumnIndex("queue_post_video_path")));
                firstQueue.setPostData(cursor.getString(cursor.getColumnIndex("queue_post_data")));
                // Image paths load only for the type "image", in any case, matching how
                // insertQueue stored them; other types leave imagePaths unset. A null type throws
                // here, and the empty JobFilter is returned.
                if (cursor.getString(cursor.getColumnIndex("queue_post_type")).equalsIgnoreCase("image")) {
                    firstQueue.setImagePaths(getQueueImages(cursor.getString(cursor.getColumnIndex("queue_id"))));
                }
                queue = firstQueue;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return queue;
    }

    /**
     * Has no try block, so a database error reaches the caller instead of being printed.
     */
    public int getQueueCount() {
        String countQuery = "SELECT  * FROM queue_master";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // Each queued post is one row, so this is the number of pending posts, however many images
        // each one has.
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    // removes the first queued post and its images; always returns 0
    public int deleteFirstQueue() {
        int result = 0;
        Cursor cursor = null;
        try {
            String q_id;
            // Reads every column of every row only to take the first queue_id.
            cursor = database.query("queue_master", null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                q_id = cursor.getString(cursor.getColumnIndex("queue_id"));
                // Deletes by queue_id, so every row sharing that id goes at once, and the next
                // line removes its image paths.
                database.delete("queue_master", "queue_id=?", new String[]{q_id});
                database.delete("queue_image_master", "queue_id=?", new String[]{q_id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Stores a pending post under the caller's queue id; user_id comes from shared preferences and
     * falls back to "1" when the key is missing.
     */
    public void insertQueue(JobFilter post) {
        try {
            ContentValues values = new ContentValues();
            values.put("queue_id", post.getQueueId());
            values.put("user_id", SKApp.preferences.getString(context.getString(R.string.pref_user_id), "1"));
            values.put("queue_post_type", post.getPostType());
            values.put("queue_post_video_path", post.getVideoPath());
            values.put("queue_post_data", post.getPostData());
            // The parent row is written before the image rows, so a failure in the image loop
            // leaves the parent with fewer images, since nothing is rolled back.
            database.insert("queue_master", null, values);

            // A null post type throws here after the parent row is already in the table.
            if (post.getPostType().equalsIgnoreCase("image")) {
                for (int i = 0; i < post.getImagePaths().size(); i++)
                    insertQueueImage(post.getQueueId(), post.getImagePaths().get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each path becomes one row, written in list order, which getQueueImages returns in cursor
     * order.
     */
    private long insertQueueImage(String q_id, String imagePath) {
        long id = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("queue_id", q_id);
            values.put("user_id", SKApp.preferences.getString(context.getString(R.string.pref_user_id), "1"));
            values.put("queue_post_image_path", imagePath);
            id = database.insert("queue_image_master", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Writes one about_master row, then every image and video row under aboutId. Earlier rows are
     * not replaced, so a caller refreshing an entry needs deleteAbout first, or getAboutDetail
     * will return repeated media.
     */
    public void insertAbout(MediaWrapper post, String aboutId) {
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", SKApp.preferences.getString(context.getString(R.string.pref_user_id), "1"));
            values.put("about_id", aboutId);
            // Reads details through the public fields while the media lists use getters; a null
            // response or data throws before any row is written.
            values.put("about_detail", post.response.data.details);

            database.insert("about_master", null, values);

            // Images go in before videos, so an exception in the image loop skips every video.
            for (int i = 0; i < post.getResponse().getData().getMedia().getImages().size(); i++) {
                insertAboutImage(aboutId, i, post.getResponse().getData().getMedia().getImages());
            }
            for (int j = 0; j < post.getResponse().getData().getMedia().getVideos().size(); j++) {
                insertAboutVideo(aboutId, j, post.getResponse().getData().getMedia().getVideos());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only about_id and the two URLs are set, and user_id stays null in this table.
     */
    private long insertAboutImage(String about_id, int index, ArrayList<ImageItem> imageItems) {
        long id = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("about_id", about_id);
            values.put("about_image_thumb_url", imageItems.get(index).getMediaUrl().getThumbUrl());
            values.put("about_image_url", imageItems.get(index).getMediaUrl().getUrl());

            id = database.insert("about_image_master", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Same shape as insertAboutImage for the video table; returns the row id, -1 on insert failure
     * or 0 on an exception.
     */
    private long insertAboutVideo(String about_id, int index, ArrayList<VideoItem> videoItems) {
        long id = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("about_id", about_id);
            values.put("about_video_thumb_url", videoItems.get(index).getMediaUrl().getThumbUrl());
            values.put("about_video_url", videoItems.get(index).getMediaUrl().getUrl());

            id = database.insert("about_video_master", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Rebuilds a MediaWrapper for one about id from about_master details plus images and videos
     * read through the database field. When no row matches, the wrapper comes back with no
     * response set.
     */
    public MediaWrapper getAboutDetail(String aboutId) {

        Cursor cursor = null;
        MediaWrapper resultResponse = new MediaWrapper();
        try {
            String selectQuery = "SELECT  * FROM about_master WHERE about_id = ?";

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, new String[]{aboutId});
            if (cursor.moveToFirst()) {
                // Each matching row overwrites the response, so with duplicate about rows the last
                // one read wins. The media lists are the same on every pass because they are
                // queried by aboutId, not by row.
                do {
                    MediaWrapper.MediaResult.MediaDetails tempResult = new MediaWrapper.MediaResult.MediaDetails();
                    tempResult.setDetails(cursor.getString(cursor.getColumnIndex("about_detail")));

                    MediaWrapper.MediaResult.MediaDetails.MediaFiles tempFiles = new MediaWrapper.MediaResult.MediaDetails.MediaFiles();
                    tempFiles.setImages(getAboutImages(aboutId));
                    tempFiles.setVideos(getAboutVideos(aboutId));

                    tempResult.setMedia(tempFiles);

                    MediaWrapper.MediaResult tempResults = new MediaWrapper.MediaResult();
                    tempResults.setData(tempResult);

                    resultResponse.setResponse(tempResults);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultResponse;
    }

    /**
     * Maps each about_image_master row to an ImageItem that holds the thumb and full URLs; the
     * list is empty when there are none or on error.
     */
    public ArrayList<ImageItem> getAboutImages(String about_id) {
        ArrayList<ImageItem> itemPhotos = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.query("about_image_master", new String[]{"*"}, "about_id=?", new String[]{about_id}, null, null, null);

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    ImageItem photo = new ImageItem();

                    ImageItem.ImageUrls item = new ImageItem.ImageUrls();
                    item.setThumbUrl(c.getString(c.getColumnIndex("about_image_thumb_url")));
                    item.setUrl(c.getString(c.getColumnIndex("about_image_url")));

                    photo.setMediaUrl(item);

                    itemPhotos.add(photo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return itemPhotos;
    }

    /**
     * Maps each about_video_master row to a VideoItem in cursor order; the list is empty when
     * there are none or on error.
     */
    public ArrayList<VideoItem> getAboutVideos(String about_id) {
        ArrayList<VideoItem> videoItems = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.query("about_video_master", new String[]{"*"}, "about_id=?", new String[]{about_id}, null, null, null);

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    VideoItem video = new VideoItem();

                    VideoItem.VideoUrls videos = new VideoItem.VideoUrls();
                    videos.setThumbUrl(c.getString(c.getColumnIndex("about_video_thumb_url")));
                    videos.setUrl(c.getString(c.getColumnIndex("about_video_url")));

                    video.setMediaUrl(videos);
                    videoItems.add(video);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return videoItems;
    }

    /**
     * Removes the about entry and its media from three tables. The value returned is the count
     * from the last delete, the video table. Example: one about row, two images and no videos
     * returns 0.
     */
    public int deleteAbout(String about_id) {
        int result = 0;
        try {
            result = database.delete("about_master", "about_id=?", new String[]{about_id});
            result = database.delete("about_image_master", "about_id=?", new String[]{about_id});
            result = database.delete("about_video_master", "about_id=?", new String[]{about_id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns every cached wall photo across all posts, unfiltered, in cursor order.
     */
    public List<PostsEnvelope.PostsResponse.Post.PostPhoto> getWallImages() {
        List<PostsEnvelope.PostsResponse.Post.PostPhoto> photoList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT  * FROM wall_image_master";

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    PostsEnvelope.PostsResponse.Post.PostPhoto photo = new PostsEnvelope.PostsResponse.Post.PostPhoto();
                    photo.imageThumbUrl = cursor.getString(cursor.getColumnIndex("photo_image_thumb_url"));
                    photo.imageUrl = cursor.getString(cursor.getColumnIndex("photo_image_url"));
                    photoList.add(photo);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photoList;
    }

    /**
     * Returns every cached wall video; rows stored with null URLs come back with null fields.
     */
    public List<PostsEnvelope.PostsResponse.Post.PostVideo> getWallVideos() {
        List<PostsEnvelope.PostsResponse.Post.PostVideo> videoList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT  * FROM wall_video_master";

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    PostsEnvelope.PostsResponse.Post.PostVideo video = new PostsEnvelope.PostsResponse.Post.PostVideo();
                    video.videoThumbUrl = cursor.getString(cursor.getColumnIndex("video_thumb_url"));
                    video.videoUrl = cursor.getString(cursor.getColumnIndex("video_url"));
                    videoList.add(video);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videoList;
    }

    /**
     * Returns the photos of one post id in cursor order, or an empty list when the post has none.
     */
    public ArrayList<PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemPhoto> getPostWallImages(String postId) {
        ArrayList<PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemPhoto> itemPhotos = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("post_wall_image_master", new String[]{"*"}, "post_id=?", new String[]{postId}, null, null, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemPhoto photo = new PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemPhoto();
                    photo.imageThumbUrl = cursor.getString(cursor.getColumnIndex("image_thumb_url"));
                    photo.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));

                    itemPhotos.add(photo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return itemPhotos;
    }

    /**
     * Always returns an ItemVideo object. With no rows its fields stay unset, and with several
     * rows for one post the last row read wins.
     */
    public PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemVideo getPostWallVideo(String postId) {
        PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemVideo itemVideo = new PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem.ItemVideo();
        Cursor cursor = null;
        try {

            cursor = database.query("post_wall_video_master", new String[]{"*"}, "post_id=?", new String[]{postId}, null, null, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    itemVideo.videoThumbUrl = cursor.getString(cursor.getColumnIndex("video_thumb_url"));
                    itemVideo.videoUrl = cursor.getString(cursor.getColumnIndex("video_url"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return itemVideo;
    }

    /**
     * Rebuilds post-wall items and attaches media by the same type rule insertPostWall used. The
     * child lookups go through the database field, so open() must have run.
     */
    public List<PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem> getPostWalls() {
        List<PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem> postList = new ArrayList<>();

        Cursor cursor = null;

        try {
            String selectQuery = "SELECT  * FROM post_wall_master";

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem post = new PostDetailsEnvelope.PostDetailsResponse.PostDetailsItem();
                    post.postId = cursor.getString(cursor.getColumnIndex("post_id"));
                    post.createdOn = cursor.getString(cursor.getColumnIndex("created_on"));
                    post.postType = cursor.getString(cursor.getColumnIndex("post_type"));
                    post.shareUrl = cursor.getString(cursor.getColumnIndex("share_url"));
                    post.postData = cursor.getString(cursor.getColumnIndex("post_data"));
                    post.likesCount = cursor.getString(cursor.getColumnIndex("likes_count"));
                    // A null or non-numeric value throws NumberFormatException, and the catch then
                    // returns only the posts read before that row. Example: a stored "1" parses to
                    // 1, while a stored null ends the read.
                    post.postLiked = Integer.parseInt(cursor.getString(cursor.getColumnIndex("is_post_liked")));
                    // A null post_type throws here, with the same early return.
                    if (post.postType.equalsIgnoreCase("3")) {
                        post.video = getPostWallVideo(cursor.getString(cursor.getColumnIndex("post_id")));

                    } else if (!post.postType.equalsIgnoreCase("1")) {
                        post.photo = getPostWallImages(cursor.getString(cursor.getColumnIndex("post_id")));
                    }

                    postList.add(post);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return postList;
    }

    /**
     * Returns the first profile row, or a PostUser with every field unset when the table is empty.
     */
    public PostDetailsEnvelope.PostDetailsResponse.PostUser getProfile() {
        PostDetailsEnvelope.PostDetailsResponse.PostUser user = new PostDetailsEnvelope.PostDetailsResponse.PostUser();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT  * FROM profile_detail_master";

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                user.firstName = cursor.getString(cursor.getColumnIndex("profile_name"));
                user.lastName = cursor.getString(cursor.getColumnIndex("profile_surname"));
                PostDetailsEnvelope.PostDetailsResponse.PostUser.ProfileImage image = new PostDetailsEnvelope.PostDetailsResponse.PostUser.ProfileImage();
                image.imageThumbUrl = cursor.getString(cursor.getColumnIndex("profile_thumb_image"));
                image.imageUrl = cursor.getString(cursor.getColumnIndex("profile_image"));
                user.profileImage = image;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Clears the post wall and both of its media tables; the count returned comes only from the
     * last delete, on post_wall_video_master.
     */
    public int deletePostWall() {
        int rowsAffected = 0;

        try {
            rowsAffected = database.delete("post_wall_master", null, null);
            rowsAffected = database.delete("post_wall_image_master", null, null);
            rowsAffected = database.delete("post_wall_video_master", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Returns the number of wall photo rows removed, or 0 on error.
     */
    public int deleteWallImages() {
        int rowsAffected = 0;

        try {
            rowsAffected = database.delete("wall_image_master", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Returns the number of wall video rows removed, or 0 on error.
     */
    public int deleteWallVideos() {
        int rowsAffected = 0;

        try {
            rowsAffected = database.delete("wall_video_master", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Clearing the table before the next insertProfile leaves a single row for getProfile to read.
     */
    public int deleteProfile() {
        int rowsAffected = 0;

        try {
            rowsAffected = database.delete("profile_detail_master", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Empties every table made in createTables but keeps the schema. The value returned counts
     * only queue_image_master rows, and if one delete throws, the tables after it keep their rows.
     */
    public int deleteAll() {
        int rowsAffected = 0;

        try {
            rowsAffected = database.delete("profile_detail_master", null, null);
            rowsAffected = database.delete("post_wall_master", null, null);
            rowsAffected = database.delete("post_wall_image_master", null, null);
            rowsAffected = database.delete("post_wall_video_master", null, null);
            rowsAffected = database.delete("wall_image_master", null, null);
            rowsAffected = database.delete("wall_video_master", null, null);
            rowsAffected = database.delete("about_master", null, null);
            rowsAffected = database.delete("about_image_master", null, null);
            rowsAffected = database.delete("about_video_master", null, null);
            rowsAffected = database.delete("queue_master", null, null);
            rowsAffected = database.delete("queue_image_master", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowsAffected;
    }
}
