package com.obletec.howler.sticker;

import com.obletec.howler.Entity;

/**
 * A bundled sound sticker. File names are relative to the sticker folder
 * (SystemServiceProvider.getStickerFilePath()); the icon path is a URI Picasso can load.
 */
public class Sticker extends Entity {
    private String id;
    private String name;
    private String cacheImageFileName;
    private String iconFilePath;
    private String soundFileName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCacheImageFileName() {
        return cacheImageFileName;
    }

    public void setCacheImageFileName(String cacheImageFileName) {
        this.cacheImageFileName = cacheImageFileName;
    }

    public String getIconFilePath() {
        return iconFilePath;
    }

    public void setIconFilePath(String iconFilePath) {
        this.iconFilePath = iconFilePath;
    }

    /**
     * Null for a sticker without sound.
     */
    public String getSoundFileName() {
        return soundFileName;
    }

    public void setSoundFileName(String soundFileName) {
        this.soundFileName = soundFileName;
    }
}
