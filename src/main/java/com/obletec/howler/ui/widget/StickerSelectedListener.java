/*
 * Callbacks that RecordingPanel fires after a sticker's tap or upward-swipe animation finishes.
 */
package com.obletec.howler.ui.widget;

import com.obletec.howler.sticker.Sticker;

public interface StickerSelectedListener {
	void stickerDidSelected(Sticker sticker);

	void stickerFling(Sticker sticker);
}
