/*
 * Checks that the upload queue in DatabaseHelper behaves first in, first out. Posts added with
 * insertQueue come back from getQueue oldest first, with their type, text, video path and image
 * paths, and deleteFirstQueue removes the head so the next post moves up. The post helper builds
 * each JobFilter and wraps the image paths in a mutable list.
 */
package com.lanvilix.beingintouch.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.filter.JobFilter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static JobFilter post(String queueId, String type, String text, String video, String... images) {
        JobFilter post = new JobFilter();
        post.setQueueId(queueId);
        post.setPostType(type);
        post.setPostData(text);
        post.setVideoPath(video);
        post.setImagePaths(new ArrayList<>(Arrays.asList(images)));
        return post;
    }

    @Test
    public void uploadQueueKeepsPostsInOrderWithTheirImages() {
        DatabaseHelper db = SKApp.getInstance().getDatabase();
        db.insertQueue(post("1", "image", "two photos", null, "/sdcard/a.jpg", "/sdcard/b.jpg"));
        // No images are passed, so this post carries an empty list.
        db.insertQueue(post("2", "video", "a video", "/sdcard/v.mp4"));
        // The count of 2 after two inserts shows the queue started empty.
        assertEquals(2, db.getQueueCount());

        JobFilter first = db.getQueue();
        assertEquals("1", first.getQueueId());
        assertEquals("image", first.getPostType());
        assertEquals("two photos", first.getPostData());
        assertEquals(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.jpg"), first.getImagePaths());

        db.deleteFirstQueue();
        assertEquals(1, db.getQueueCount());
        JobFilter second = db.getQueue();
        assertEquals("2", second.getQueueId());
        assertEquals("/sdcard/v.mp4", second.getVideoPath());
        // The stored empty list reads back as null, not as an empty list.
        assertNull("a video post has no image paths", second.getImagePaths());

        db.deleteFirstQueue();
        assertEquals(0, db.getQueueCount());
        // An empty queue makes getQueue return a JobFilter with no fields set rather than null, so
        // callers check the id.
        assertNull("an empty queue gives an empty record", db.getQueue().getQueueId());
    }
}
