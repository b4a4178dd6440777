// Stand-in for com.invisibi.audio.EnhanceAudioRecorder (not served): records the microphone with
// android.media.AudioRecord into an AAC MPEG-4 file (MediaCodec and MediaMuxer, API 18+). It can
// pause, stops itself at the maximum duration and tells the level of the latest block.
package com.invisibi.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class EnhanceAudioRecorder {

    public interface OnInfoListener {
        void onInfo(EnhanceAudioRecorder audioRecorder, int what, int extra);
    }

    public interface OnStoppedHandler {
        void onStopped(EnhanceAudioRecorder audioRecorder);
    }

    public static class RecordingParameters {
        private String outputFilePath;

        public void setOutputFilePath(String outputFilePath) {
            this.outputFilePath = outputFilePath;
        }
    }

    /** Sent when a recording has ended and its file is closed; extra is 0 when the file was written. */
    private static final int INFO_FINISHED = 7879;
    private static final String TAG = "EnhanceAudioRecorder";
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /** One AAC frame of 16-bit mono samples. */
    private static final int BLOCK_BYTES = 2048;
    private static final long TIMEOUT_US = 10000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecordingParameters parameters = new RecordingParameters();
    private OnInfoListener infoListener;
    private OnStoppedHandler maxDurationHandler;
    private int maxDurationMs;
    private Session session;

    /** The context is not needed to record. */
    public EnhanceAudioRecorder(Context context) {
    }

    public void setOnInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /** 0 records without limit. */
    public void setMaxDuration(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    /** Called on the main thread once a recording stopped at the maximum duration is written. */
    public void setOnReachMaxDurationStoppedHandler(OnStoppedHandler handler) {
        this.maxDurationHandler = handler;
    }

    public RecordingParameters getRecordingParameter() {
        return parameters;
    }

    public void setRecordingParameter(RecordingParameters parameters) {
        this.parameters = parameters;
    }

    /** Opens the microphone, the encoder and the output file of the parameters. */
    public void prepare() throws IOException {
        if (session != null && session.thread == null) {
            session.release();
        }
        session = new Session(parameters.outputFilePath);
    }

    /** Starts the prepared recording, or continues a paused one. */
    public void start() {
        session.start();
    }

    public void pause() {
        session.pause();
    }

    /** Returns once the file is written; the handler is called on the main thread after that. */
    public void stop(OnStoppedHandler handler) {
        if (session == null || session.thread == null) {
            throw new IllegalStateException("No recording was started");
        }
        session.stop(handler);
    }

    public int getCurrentPosition() {
        return session == null ? 0 : (int) (session.samples * 1000 / SAMPLE_RATE);
    }

    public double getVoiceVolumePercentage() {
        return session == null ? 0 : session.peak * 100.0 / Short.MAX_VALUE;
    }

    /** The peak of the latest block in dB below full scale; silence gives about -90. */
    public double getPeakVolumeDb() {
        int peak = session == null ? 0 : session.peak;
        return 20 * Math.log10(Math.max(peak, 1) / (double) Short.MAX_VALUE);
    }

    /** One recording into one file, run on its own thread. */
    private final class Session implements Runnable {
        private final AudioRecord audioRecord;
        private final MediaCodec encoder;
        private final MediaMuxer muxer;
        private Thread thread;
        private boolean recording;
        private boolean stopping;
        private volatile long samples;
        private volatile int peak;
        private int track = -1;
        /** Main thread only. */
        private boolean finished;
        private OnStoppedHandler stoppedHandler;

        Session(String outputFilePath) throws IOException {
            int bufferSize = Math.max(BLOCK_BYTES * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            MediaCodec codec = null;
            try {
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IOException("The microphone cannot be opened");
                }
                codec = MediaCodec.createEncoderByType(MIME);
                MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BLOCK_BYTES);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException | RuntimeException e) {
                audioRecord.release();
                if (codec != null) {
                    codec.release();
                }
                throw e;
            }
            encoder = codec;
        }

        synchronized void start() {
            audioRecord.startRecording();
            recording = true;
            if (thread == null) {
                encoder.start();
                thread = new Thread(this, TAG);
                thread.start();
            }
            notifyAll();
        }

        synchronized void pause() {
            if (recording) {
                recording = false;
                audioRecord.stop();
            }
        }

        void stop(OnStoppedHandler handler) {
            if (finished) {
                mainHandler.post(() -> handler.onStopped(EnhanceAudioRecorder.this));
                return;
            }
            stoppedHandler = handler;
            synchronized (this) {
                stopping = true;
                notifyAll();
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            boolean written = false;
            boolean reachedMax = false;
            try {
                byte[] block = new byte[BLOCK_BYTES];
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (awaitRecording()) {
                    int read = audioRecord.read(block, 0, block.length);
                    if (read > 0) {
                        measure(block, read);
                        encode(block, read, 0, info);
                        samples += read / 2;
                    }
                    if (maxDurationMs > 0 && getCurrentPosition() >= maxDurationMs) {
                        reachedMax = true;
                        break;
                    }
                }
                encode(block, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, info);
                if (track >= 0) {
                    muxer.stop();
                    written = true;
                }
            } catch (RuntimeException | InterruptedException e) {
                Log.e(TAG, "Recording failed", e);
            } finally {
                release();
            }
            final boolean ok = written;
            final boolean max = reachedMax;
            mainHandler.post(() -> finish(ok, max));
        }

        private synchronized boolean awaitRecording() throws InterruptedException {
            while (!recording && !stopping) {
                wait();
            }
            return !stopping;
        }

        private void measure(byte[] block, int length) {
            int max = 0;
            for (int i = 0; i + 1 < length; i += 2) {
                max = Math.max(max, Math.abs((short) ((block[i] & 0xff) | (block[i + 1] << 8))));
            }
            peak = max;
        }

        @SuppressWarnings("deprecation")
        private void encode(byte[] block, int length, int flags, MediaCodec.BufferInfo info) {
            int index;
            while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(info, false);
            }
            ByteBuffer input = encoder.getInputBuffers()[index];
            input.clear();
            input.put(block, 0, length);
            encoder.queueInputBuffer(index, 0, length, samples * 1000000L / SAMPLE_RATE, flags);
            drain(info, flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** Moves encoded frames into the file; at the end, until the encoder's last one. */
        @SuppressWarnings("deprecation")
        private void drain(MediaCodec.BufferInfo info, boolean toEnd) {
            ByteBuffer[] outputs = encoder.getOutputBuffers();
            while (true) {
                int index = encoder.dequeueOutputBuffer(info, toEnd ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !toEnd) {
                    return;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputs = encoder.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        ByteBuffer data = outputs[index];
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        synchronized void release() {
            recording = false;
            audioRecord.release();
            encoder.release();
            muxer.release();
        }

        private void finish(boolean written, boolean reachedMax) {
            finished = true;
            if (infoListener != null) {
                infoListener.onInfo(EnhanceAudioRecorder.this, INFO_FINISHED, written ? 0 : 1);
            }
            if (reachedMax && maxDurationHandler != null) {
                maxDurationHandler.onStopped(EnhanceAudioRecorder.this);
            }
            if (stoppedHandler != null) {
                stoppedHandler.onStopped(EnhanceAudioRecorder.this);
            }
        }
    }
}
