/*
 * Plays PCM through one streaming AudioTrack at 48000 Hz, stereo, 16-bit, on a dedicated thread.
 * Control methods run on caller threads and set a play state under lock. run waits on that lock
 * while paused or stopped, then pulls buffers from the AudioDataSource and writes them to the
 * track. The thread's own monitor guards audioTrack and source, and run copies both under it
 * before use. stopPlayback releases the track, play builds a new one, and quit ends the loop.
 */
package com.torletro.cesar.renderengine.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.util.Log;

public final class AudioRendererThread extends Thread {
    private AudioTrack audioTrack = null;
    private AudioDataSource source = null;

    /**
     * Guards state and is where run waits; play and quit notify it to wake the loop.
     */
    private final Object lock = new Object();
    /**
     * Play state kept in Java; run and the control methods read it under lock instead of asking
     * the track.
     */
    private int state = AudioTrack.PLAYSTATE_STOPPED;
    /**
     * Set only by quit; ends the run loop.
     */
    private boolean stopped = false;

    public AudioRendererThread() {
        super("AudioRenderer");
        initAudioTrack();
    }

    /**
     * Builds a track only when none exists, so it serves both the constructor and play after
     * stopPlayback; the buffer is the platform minimum for this format.
     */
    private void initAudioTrack() {
        if (audioTrack == null) {
            Log.i("AudioRenderer", "initAudioTrack");

            // set player state to STOPPED
            state = AudioTrack.PLAYSTATE_STOPPED;

            // create AudioTrack
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    AudioOutputFormat.DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(AudioOutputFormat.DEFAULT_SAMPLE_RATE,
                            AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
            // Periodic notifications, turned on by enablePeriodicNotification, are forwarded to
            // the source's onPlaybackPosition; markers are not used.
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                    if (source != null) {
                        final AudioDataSource graph = source;
                        track.getPlaybackHeadPosition();
                        graph.onPlaybackPosition();
                    }
                }

                @Override
                public void onMarkerReached(AudioTrack track) {
                }
            });
        }
    }

    public final synchronized void play() {
        // re-create AudioTrack
        initAudioTrack();

        Log.d("AudioRenderer", "playAudio");
        synchronized (lock) {
            // Skips play only if both the Java state and the track report playing, so a track
            // paused elsewhere is restarted; notifyAll wakes run from its wait.
            if (!(state == AudioTrack.PLAYSTATE_PLAYING &&
                    audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
                audioTrack.play();
                state = AudioTrack.PLAYSTATE_PLAYING;
                lock.notifyAll();
            }
        }
    }

    public synchronized void pause() {
        if (audioTrack == null) {
            Log.w("AudioRenderer", "pauseAudio: mAudioTrack == null");
        } else {
            Log.d("AudioRenderer", "pauseAudio");
            synchronized (lock) {
                // Pausing changes only state and the track; run is not woken and blocks at its
                // next check of state.
                if (state == AudioTrack.PLAYSTATE_PLAYING) {
                    state = AudioTrack.PLAYSTATE_PAUSED;
                    audioTrack.pause();
                }
            }
        }
    }

    final synchronized int getPlaybackState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Releases the track and drops it, so later calls log a warning until play recreates it; state
     * is set to STOPPED so run waits at its next check.
     */
    final synchronized void stopPlayback() {
        if (audioTrack == null) {
            Log.w("AudioRenderer", "stopAudio: mAudioTrack == null");
        } else {
            Log.d("AudioRenderer", "stopAudio");
            synchronized (lock) {
                state = AudioTrack.PLAYSTATE_STOPPED;
            }
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public synchronized void setSource(AudioDataSource graph) {
        this.source = graph;
    }

    public synchronized void enablePeriodicNotification() {
        if (audioTrack == null) {
            Log.w("AudioRenderer", "setPeriodicNotification: mAudioTrack == null");
        } else {
            final int period = AudioOutputFormat.DEFAULT_SAMPLE_RATE; // every second
            audioTrack.setPositionNotificationPeriod(period);
        }
    }

    /**
     * Returns 0 both when there is no track and when the call throws, so callers cannot tell these
     * from a real position of 0.
     */
    final synchronized int getPlaybackHeadPosition() {
        if (audioTrack == null) {
            Log.w("AudioRenderer", "getPlaybackHeadPosition: mAudioTrack == null || mIsStopPlay");
            return 0;
        } else {
            try {
                return audioTrack.getPlaybackHeadPosition();
            } catch (Throwable e) {
                Log.w("AudioRenderer", "getPlaybackHeadPosition: ERROR!!", e);
            }
        }

        return 0;
    }

    /**
     * stopped is set before notifying so the woken loop sees it and leaves its wait; run is the
     * only waiter on lock in this class.
     */
    final synchronized void quit() {
        stopped = true;

        // notify thread
        synchronized (lock) {
            lock.notify();
        }

        // stop playing audio
        stopPlayback();
    }

    @Override
    public final void run() {
        // set thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Each pass blocks while paused or stopped, then writes at most one buffer.
        while (!stopped) {
            synchronized (lock) {
                while ((state == AudioTrack.PLAYSTATE_PAUSED || state == AudioTrack.PLAYSTATE_STOPPED) && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // if graph is ready
            if (source != null && !stopped) {
                final AudioTrack audio;
                final AudioDataSource graph;
                // Takes the track and source under the object monitor so setSource or stopPlayback
                // cannot change them partway through a pass.
                synchronized (this) {
                    audio = audioTrack;
                    graph = source;
                }

                // is render audio?
                if (audio != null) {
                    // read PCM data
                    final SampleBuffer buffer = graph.nextBuffer();
                    if (buffer != null) {
                        // is end of stream?
                        if (buffer.buffer == null && (buffer.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            if (audio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && audio.getState() != AudioTrack.STATE_UNINITIALIZED) {
                                audio.pause();
                            }
                            graph.onEndOfStream();
                        } else {
                            // play audio
                            int writeRet = 0;
                            try {
                                // Writes from the buffer's cursor through its remaining bytes; in
                                // MODE_STREAM this call blocks until the track takes the data. An
                                // exception leaves writeRet at 0, so it is only logged.
                                writeRet = audio.write(buffer.getArray(), buffer.getPosition(), buffer.remaining());
                            } catch (Exception e) {
                                Log.e("AudioRenderer", "render write exception: " + e.getMessage());
                            }

                            // Negative error codes are logged and the loop goes on; a positive
                            // byte count is not compared with the amount requested.
                            switch (writeRet) {
                                case AudioTrack.ERROR_INVALID_OPERATION: {
                                    Log.w("AudioRenderer", "ERROR_INVALID_OPERATION");
                                }
                                break;
                                case AudioTrack.ERROR_BAD_VALUE: {
                                    Log.w("AudioRenderer", "ERROR_BAD_VALUE");
                                }
                                break;
                                case AudioTrack.ERROR: {
                                    Log.w("AudioRenderer", "ERROR");
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public final synchronized void flush() {
        if (audioTrack != null) {
            audioTrack.flush();
        }
    }
}
