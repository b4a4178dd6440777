package com.obletec.howler.ui.lesson;

/**
 * The group a lesson belongs to.
 */
public enum LessonSeries {
    Welcome,
    Record,
    PhotoMessage,
    PhotoAttachAudio,
    Gesture,
    Sticker
}
