package com.obletec.howler.sticker;

import com.obletec.howler.AppError;
import com.obletec.howler.service.BundleLoader;
import com.obletec.howler.service.FileManager;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the stickers of the prepared bundle: each image "<id>.png" in its folder makes a sticker,
 * with the sound "<id>.wav" when there is one. The files are copied into the sticker folder, where
 * the UI and the players look for them.
 */
public class StickerLoader {
    private static final String IMAGE_EXTENSION = ".png";
    private static final String SOUND_EXTENSION = ".wav";
    /**
     * The same images inside the app, for Picasso when a copied file is missing.
     */
    private static final String ASSET_URI = "file:///android_asset/bundle/";

    private final BundleLoader bundleLoader;
    private final String stickerFilePath;
    private final FileManager fileManager;

    public StickerLoader(BundleLoader bundleLoader, RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory,
                         String stickerFilePath, FileManager fileManager) {
        this.bundleLoader = bundleLoader;
        this.stickerFilePath = stickerFilePath;
        this.fileManager = fileManager;
    }

    /**
     * In file name order. No sticker at all, or a file that cannot be copied, is an AppError, so
     * the caller loads them again next time.
     */
    public List<Sticker> getStickers() throws AppError {
        String folder = bundleLoader.getBundleFolderPath();
        String[] fileNames = fileManager.getFile(folder).list();
        if (fileNames == null) {
            throw new AppError(new IOException("No sticker bundle in " + folder));
        }
        Arrays.sort(fileNames);

        List<Sticker> stickers = new ArrayList<>();
        for (String fileName : fileNames) {
            if (!fileName.endsWith(IMAGE_EXTENSION)) {
                continue;
            }
            String id = fileName.substring(0, fileName.length() - IMAGE_EXTENSION.length());
            Sticker sticker = new Sticker();
            sticker.setId(id);
            sticker.setName(id);
            sticker.setCacheImageFileName(copy(folder, fileName));
            sticker.setIconFilePath(ASSET_URI + fileName);
            String soundFileName = id + SOUND_EXTENSION;
            if (fileManager.getFile(folder + soundFileName).exists()) {
                sticker.setSoundFileName(copy(folder, soundFileName));
            }
            stickers.add(sticker);
        }
        if (stickers.isEmpty()) {
            throw new AppError(new IOException("No sticker in " + folder));
        }
        return stickers;
    }

    private String copy(String folder, String fileName) throws AppError {
        if (!fileManager.copyFile(folder + fileName, stickerFilePath + fileName)) {
            throw new AppError(new IOException("Fail to copy sticker file " + fileName));
        }
        return fileName;
    }
}
