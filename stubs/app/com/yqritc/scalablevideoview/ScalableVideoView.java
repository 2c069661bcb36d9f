// Stand-in for the ScalableVideoView library (not served). Video playback is a renderer, and
// Android's MediaPlayer can't decode here: this plain view keeps the raw video's id and hands the
// prepared listener a player that decodes and draws nothing. Its clip is as long as the video's
// movie header says, and its position runs on the clock while it plays, looping.
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.RawRes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ScalableVideoView extends View {
    @RawRes
    private int rawId;
    private int duration;
    private long startedAt = -1;
    private int from;

    private final MediaPlayer mediaPlayer = new MediaPlayer() {
        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public void seekTo(int position) {
            from = position;
            startedAt = isPlaying() ? SystemClock.uptimeMillis() : -1;
        }

        @Override
        public void start() {
            startedAt = SystemClock.uptimeMillis();
        }

        @Override
        public void stop() {
            from = getCurrentPosition();
            startedAt = -1;
        }

        @Override
        public boolean isPlaying() {
            return startedAt >= 0;
        }

        @Override
        public void setLooping(boolean looping) {
        }

        @Override
        public int getCurrentPosition() {
            return isPlaying() ? (int) ((from + SystemClock.uptimeMillis() - startedAt) % duration) : from;
        }
    };

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRawData(@RawRes int id) throws IOException {
        rawId = id;
    }

    /** Reads the clip's length from its movie header ("mvhd": timescale, then duration) and calls back. */
    public void prepare(MediaPlayer.OnPreparedListener listener) throws IOException {
        try (InputStream in = getResources().openRawResource(rawId)) {
            byte[] video = in.readAllBytes();
            int header = new String(video, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 16;
            ByteBuffer fields = ByteBuffer.wrap(video);
            duration = (int) (fields.getInt(header + 4) * 1000L / fields.getInt(header));
        }
        listener.onPrepared(mediaPlayer);
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }
}
