/*
 * Checks that saving a sticker whose id already exists replaces that row instead of adding a
 * second one. Each test opens a fresh SQLite file in a temporary folder and creates the tables
 * through the DAO.
 */
package com.obletec.howler.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.almworks.sqlite4java.SQLiteQueue;
import com.obletec.howler.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerDAOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SQLiteQueue queue;
    private StickerDAO stickerDAO;

    @Before
    public void setUp() throws Exception {
        queue = TestDatabase.open(folder.newFile("howler.db"));
        stickerDAO = new StickerDAO(queue);
        TestDatabase.createTables(stickerDAO);
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.close(queue);
    }

    /**
     * The icon path is the asset prefix plus the image name, and no sound file is set, so a
     * sticker built here reads back a null sound unless one is set later.
     */
    private static Sticker sticker(String id, String image) {
        Sticker sticker = new Sticker();
        sticker.setId(id);
        sticker.setName("name " + id);
        sticker.setCacheImageFileName(image);
        sticker.setIconFilePath("file:///android_asset/" + image);
        return sticker;
    }

    @Test
    public void importingAgainUpdatesTheStickerOfTheSameId() throws Exception {
        // Three saves but only two ids: the third replaces "dog" with a new image and a sound.
        stickerDAO.insertOrUpdateSticker(sticker("dog", "dog.png"));
        stickerDAO.insertOrUpdateSticker(sticker("cat", "cat.png"));
        Sticker again = sticker("dog", "dog2.png");
        again.setSoundFileName("dog.m4a");
        stickerDAO.insertOrUpdateSticker(again);

        List<Sticker> stickers = stickerDAO.getStickers();
        // Two rows, not three, prove the second "dog" save updated the first.
        assertEquals(2, stickers.size());
        // The test requires "dog" to stay ahead of "cat" after its update.
        assertEquals("dog", stickers.get(0).getId());
        assertEquals("dog2.png", stickers.get(0).getCacheImageFileName());
        assertEquals("dog.m4a", stickerDAO.getStickerById("dog").getSoundFileName());
        assertEquals("file:///android_asset/cat.png", stickerDAO.getStickerById("cat").getIconFilePath());
        // "cat" never had a sound set, and the "dog" update did not give it one.
        assertNull(stickerDAO.getStickerById("cat").getSoundFileName());
    }
}
