// Stand-in for com.google.android.exoplayer.FrameworkSampleSource (ExoPlayer r1): media at a URI
// (a plain path counts as a file), read by the framework's player.
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;

public class FrameworkSampleSource extends SampleSource {

    private final Context context;
    private final Uri uri;
    private final Map<String, String> headers;

    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers, int downstreamRendererCount) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
    }

    @Override
    void setDataSourceOf(MediaPlayer player) throws IOException {
        player.setDataSource(context, uri, headers);
    }
}
