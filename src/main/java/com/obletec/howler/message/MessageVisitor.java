/*
 * Each message class's acceptVisitor calls its matching method here and returns the result.
 */
package com.obletec.howler.message;

public interface MessageVisitor {
    Object processTextMessage(TextMessage textMessage);

    Object processAudioMessage(AudioMessage audioMessage);

    Object processPhotoMessage(PhotoMessage photoMessage);

    Object processStickerMessage(StickerMessage stickerMessage);
}
