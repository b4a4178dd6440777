package com.obletec.howler.sticker;

import com.obletec.howler.service.Handler;
import com.obletec.howler.service.http.HttpClient;

import java.util.List;

/**
 * Keeps the stickers in the database. They all come bundled with the app, so nothing is fetched
 * from the server.
 */
public class StickerManager {
    private final StickerDAO stickerDAO;

    public StickerManager(StickerDAO stickerDAO, HttpClient httpClient, Handler mainHandler) {
        this.stickerDAO = stickerDAO;
    }

    /**
     * A sticker already stored under the same id is replaced.
     */
    public void updateStickers(List<Sticker> stickers) {
        for (Sticker sticker : stickers) {
            stickerDAO.insertOrUpdateSticker(sticker);
        }
    }

    /**
     * In the order they were first stored.
     */
    public List<Sticker> getStickers() {
        return stickerDAO.getStickers();
    }

    /**
     * Null for an id not stored.
     */
    public Sticker getSticker(String id) {
        return stickerDAO.getStickerById(id);
    }
}
