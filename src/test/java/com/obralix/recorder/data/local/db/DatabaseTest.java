/*
 * Exercises the Room database's two DAOs on the single MyDatabase instance: the video DAO over
 * CropEffect rows and the image DAO over MediaItem rows. Each part inserts rows, reads them back
 * through blocking Rx calls, path and id lookups and LiveData, then deletes them. Deletion goes
 * one row at a time, by path, and for images in bulk. Inserts return the row id and replace a row
 * with the same id. Lists come back newest first by creation time.
 */
package com.obralix.recorder.data.local.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.model2.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Builds a row with a fixed size of 1024. Only the name, path, creation time and length vary.
     */
    private static CropEffect video(String name, String path, long created, long length) {
        CropEffect video = new CropEffect();
        video.setName(name);
        video.setPath(path);
        video.setTimeCreate(created);
        video.setSize(1024);
        video.setProbedDuration(length);
        return video;
    }

    /** Waits for the LiveData's first value (computed on Room's query thread, posted to main). */
    private static <T> T firstValue(LiveData<T> liveData) throws InterruptedException {
        List<T> values = new ArrayList<>();
        liveData.observeForever(values::add);
        for (int i = 0; i < 500 && values.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return values.get(0);
    }

    @Test
    public void videoAndImageRowsAreInsertedReadAndDeleted() throws Exception {
        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        VideoDao videos = db.videoDao();
        ImageDao images = db.imageDao();

        // Two recordings of the same length are two rows.
        long id1 = videos.insert(video("VD_1", "/rec/VD_1.mp4", 1000L, 5000L));
        long id2 = videos.insert(video("VD_2", "/rec/VD_2.mp4", 2000L, 5000L));
        // Two rows with equal lengths must not collide, so the inserts get distinct ids.
        assertNotEquals(id1, id2);
        // INSERT OR REPLACE: the same id overwrites the row.
        CropEffect renamed = video("VD_1b", "/rec/VD_1b.mp4", 1000L, 5000L);
        renamed.setSourceId(id1);
        // An insert with an existing id returns that id. The count below stays at 2.
        assertEquals(id1, videos.insert(renamed));

        List<CropEffect> all = videos.getAllVideos().blockingGet();
        assertEquals(2, all.size());
        // VD_2 was created at 2000 and VD_1b at 1000, so VD_2 comes first.
        assertEquals("VD_2", all.get(0).getName()); // newest first
        CropEffect byPath = videos.getByPath("/rec/VD_1b.mp4");
        assertEquals(id1, byPath.getSourceId());
        assertEquals(1000L, byPath.getTimeCreate());
        // getDurationValue returns what setProbedDuration stored.
        assertEquals(5000L, byPath.getDurationValue());
        assertEquals(1024L, byPath.getSize());
        assertEquals("VD_2", videos.getByPathRx("/rec/VD_2.mp4").blockingGet().getName());
        // A path with no row gives null from blockingGet instead of an error.
        assertNull(videos.getByPathRx("/rec/none.mp4").blockingGet());
        assertEquals(2, firstValue(videos.observeVideos()).size());

        videos.delete(byPath);
        assertNull(videos.getByPath("/rec/VD_1b.mp4"));
        videos.deleteByPath("/rec/VD_2.mp4");
        assertEquals(0, videos.getAllVideos().blockingGet().size());
        // The table is empty at this point, so the two bulk-inserted rows are the only ones.
        videos.insertAll(new ArrayList<>(Arrays.asList(video("A", "/a.mp4", 1L, 1L), video("B", "/b.mp4", 2L, 1L))));
        assertEquals(2, videos.getAllVideos().blockingGet().size());

        MediaItem shot = new MediaItem("IMG_1", 3000L, "/shot/IMG_1.jpg", 777L);
        images.insert(shot);
        images.insert(new MediaItem("IMG_2", 4000L, "/shot/IMG_2.jpg", 888L));
        MediaItem stored = images.getImageByPath("/shot/IMG_1.jpg").blockingGet();
        assertEquals("IMG_1", stored.getName());
        assertEquals(3000L, stored.getTimeCreate());
        assertEquals(777L, stored.getSize());
        // getSequence holds the id the insert assigned, and it is used here to look the row up by
        // id.
        assertEquals("/shot/IMG_1.jpg", images.getImageById(stored.getSequence()).blockingGet().getPath());
        stored.setName("IMG_1_edit");
        // The stored object still carries its id, so inserting it again replaces the row, and the
        // count stays at 2.
        images.insert(stored);
        List<MediaItem> allImages = images.getAllImages().blockingGet();
        assertEquals(2, allImages.size());
        // IMG_2 (created 4000) sorts before IMG_1_edit (created 3000).
        assertEquals("IMG_2", allImages.get(0).getName());
        assertEquals("IMG_1_edit", allImages.get(1).getName());
        assertEquals(2, firstValue(images.getAllImagesLive()).size());

        images.delete(stored);
        // Looking up the deleted id gives null.
        assertNull(images.getImageById(stored.getSequence()).blockingGet());
        images.deleteByPath("/shot/IMG_2.jpg");
        assertEquals(0, images.getAllImages().blockingGet().size());
        images.insertAll(new ArrayList<>(Arrays.asList(new MediaItem("C", 1L, "/c.jpg", 1L), new MediaItem("D", 2L, "/d.jpg", 1L))));
        // deleteAll takes the rows just read, C and D, and removes both.
        images.deleteAll(images.getAllImages().blockingGet());
        assertEquals(0, images.getAllImages().blockingGet().size());
    }
}
