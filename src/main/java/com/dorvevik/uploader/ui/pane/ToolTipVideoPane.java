/*
 * Plays a looping video preview on a background thread while the tooltip is shown. The constructor
 * sizes frames from the media's aspect ratio. show starts a thread that decodes frames with
 * FFmpeg, encodes each one as JPEG and hands it to the JavaFX thread, pausing for one frame time
 * between frames. hide clears isPlaying and interrupts the thread before the base class removes
 * the view; frames queued after that find imageView null and are skipped. Because play is
 * synchronized, a new thread waits until the previous one has left its loop.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.media.VideoMedia;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public class ToolTipVideoPane extends ToolTipPane {

    private static final int WIDTH = 480;
    private static final int HEIGHT = 270;

    /**
     * Written on the JavaFX thread and read by the grab loop, so it is volatile.
     */
    private volatile boolean isPlaying;

    private int width;
    private int height;
    private Thread th;

    public ToolTipVideoPane(VideoMedia media, Pane owner) {
        super(media.file(), owner);
        // Wide video keeps height 270: a ratio of 16/9 gives width 480. Tall video keeps width
        // 270: a ratio of 0.5 gives height 540. A ratio of exactly 1 gives a 480 square.
        if (media.aspectRatio() > 1) {
            width = (int) (HEIGHT * media.aspectRatio());
            height = HEIGHT;
        } else if (media.aspectRatio() < 1) {
            width = HEIGHT;
            height = (int) (HEIGHT / media.aspectRatio());
        } else {
            width = WIDTH;
            height = WIDTH;
        }
    }

    @Override
    public void show() {
        super.show();
        th = new Thread(new GrabberShow(file));
        if (!th.isAlive()) {
            // The grab loop runs while isPlaying is true; hide sets it false to end it.
            isPlaying = true;
            th.start();
        }
    }

    @Override
    public void hide() {
        if (th != null && th.isAlive()) {
            isPlaying = false;
            // The interrupt ends this thread's loop after the current frame even when a quick show
            // has set the flag again.
            th.interrupt();
        }
        th = null;
        super.hide();
    }

    /**
     * Synchronized on this pane, so a thread started by a quick second show waits for the earlier
     * thread to finish and close its grabber before opening the file.
     */
    private synchronized void play(final File file) {
        // The grabber is closed however the loop ends, which stops it and frees the decoder.
        try (FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(file)) {
            // silence FFmpeg logging
            avutil.av_log_set_level(avutil.AV_LOG_QUIET);
            frameGrabber.setImageWidth(width);
            frameGrabber.setImageHeight(height);
            frameGrabber.start();
            while (isPlaying && !Thread.currentThread().isInterrupted()) {
                // The flags ask for processed video frames only, with no audio and not limited to
                // key frames. A new converter is made for each frame.
                BufferedImage bufferedImage = new Java2DFrameConverter().getBufferedImage(frameGrabber.grabFrame(false, true, true, false));
                if (bufferedImage != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The frame is encoded to JPEG bytes, and toByteArray makes a copy, so the
                    // JavaFX thread decodes from its own bytes while the grabber moves on. At 25
                    // fps the pause after each frame is 40,000,000 ns.
                    ImageIO.write(bufferedImage, "jpg", baos);
                    InputStream imageStream = new ByteArrayInputStream(baos.toByteArray());
                    Platform.runLater(() -> {
                        if (imageView != null) {
                            imageView.setImage(new Image(imageStream, width, height, true, true));
                        }
                        try {
                            baos.close();
                            imageStream.close();
                        } catch (IOException e) {
                            PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
                        }
                    });
                    // One frame's time at the video's rate; hide's interrupt ends the wait at once.
                    LockSupport.parkNanos((long) (1_000_000_000L / frameGrabber.getFrameRate()));
                } else {
                    // A null image, as at the end of the stream, rewinds the grabber so the
                    // preview loops.
                    frameGrabber.restart();
                }
            }
            // Reached once the flag is cleared or the thread is interrupted; the
            // try-with-resources then closes the grabber.
            frameGrabber.stop();
        } catch (IOException e) {
            PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Only forwards to play, so the thread works on this pane's width, height and isPlaying.
     */
    private class GrabberShow implements Runnable {
        private File file;

        GrabberShow(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            play(file);
        }
    }
}
