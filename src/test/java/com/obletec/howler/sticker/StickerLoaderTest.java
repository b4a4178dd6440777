/*
 * Checks the sticker loader in two ways. Through the injected service it checks that the bundled
 * stickers are imported with their image and sound files, and that importing again after the
 * preferences are cleared updates rows rather than adding them. With a hand-made bundle folder
 * holding no stickers, it checks that loading fails with an AppError.
 */
package com.obletec.howler.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obletec.howler.AppError;
import com.obletec.howler.HowlerService;
import com.obletec.howler.TestServer;
import com.obletec.howler.service.BundleLoader;
import com.obletec.howler.service.FileManagerImpl;
import com.obletec.howler.service.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerLoaderTest {

    @Test
    public void bundledStickersAreImportedOnceWithTheirFiles() {
        HowlerService service = TestServer.injectedService();
        // The file checks below join this path straight to a file name, so it has to end with a
        // separator for the files to be found.
        String stickerFolder = service.getProvider().getStickerFilePath();

        List<String> ids = new ArrayList<>();
        for (Sticker sticker : service.getStickerManager().getStickers()) {
            ids.add(sticker.getId());
            // A length above zero means the file exists and is not empty.
            assertTrue(new File(stickerFolder + sticker.getCacheImageFileName()).length() > 0);
            assertTrue(new File(stickerFolder + sticker.getSoundFileName()).length() > 0);
        }
        // The bundled set is exactly these three ids, in this order.
        assertEquals(Arrays.asList("circle", "square", "triangle"), ids);

        // A reset forgets the asset version but keeps the sticker rows: importing again updates them.
        service.getProvider().getSharedPreferences().clear();
        service.setUpBundleContent();
        // Still three after the second import, not six, so the import matched the existing rows by
        // id.
        assertEquals(3, service.getStickerManager().getStickers().size());
    }

    @Test
    public void aBundleWithoutStickersIsAnError() throws Exception {
        // The folder holds only a text file, so the loader finds no stickers in it.
        File empty = Files.createTempDirectory("bundle").toFile();
        new File(empty, "readme.txt").createNewFile();
        // Preparing does nothing, and the folder path ends with a slash so the loader can append
        // file names to it.
        BundleLoader bundleLoader = new BundleLoader() {
            @Override
            public void prepareBundleContent(SharedPreferences sharedPreferences, float assetVersion) {
            }

            @Override
            public String getBundleFolderPath() {
                return empty.getAbsolutePath() + "/";
            }
        };
        try {
            // The test requires this call to throw AppError; if it returns, fail() ends the test.
            new StickerLoader(bundleLoader, null, empty.getAbsolutePath() + "/", new FileManagerImpl()).getStickers();
            fail();
        } catch (AppError expected) {
        }
    }
}
