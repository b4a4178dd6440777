package com.obletec.howler.service.audio;

import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.sticker.StickerManager;

import java.io.File;

/**
 * Finds the audio of a message: my own recording while it is on the device, else the server's
 * audio cached as "<message id>.m4a" in the audio folder, or a sticker's sound in the sticker
 * folder.
 */
public class RemoteAudioPlayerItemFactory {
    private final StickerManager stickerManager;
    private final String stickerFilePath;
    private final String audioFilePath;

    public RemoteAudioPlayerItemFactory(StickerManager stickerManager, String stickerFilePath, String audioFilePath) {
        this.stickerManager = stickerManager;
        this.stickerFilePath = stickerFilePath;
        this.audioFilePath = audioFilePath;
    }

    /**
     * Null when the message has nothing to play.
     */
    public RemoteAudioPlayerItem getRemoteItem(Message message) {
        if (message instanceof AudioMessage) {
            AudioMessage audioMessage = (AudioMessage) message;
            String localPath = audioMessage.getLocalAudioPath();
            if (localPath != null && new File(localPath).exists()) {
                return new RemoteAudioPlayerItem(null, localPath);
            }
            if (audioMessage.getAudioUrl() != null) {
                return new RemoteAudioPlayerItem(audioMessage.getAudioUrl(), audioFilePath + message.getId() + ".m4a");
            }
        } else if (message instanceof StickerMessage) {
            StickerMessage stickerMessage = (StickerMessage) message;
            Sticker sticker = stickerMessage.getSticker() != null ? stickerMessage.getSticker()
                    : stickerManager.getSticker(stickerMessage.getStickerId());
            if (sticker != null && sticker.getSoundFileName() != null) {
                return new RemoteAudioPlayerItem(null, stickerFilePath + sticker.getSoundFileName());
            }
        }
        return null;
    }
}
