/*
 * Re-encodes a local video to H.264 video and AAC audio at a smaller size, or hands back the
 * original file whenever the source is HDR, unreadable, outside the limits, already small enough,
 * or the result fails its checks. prepare runs on a background thread and reads the source
 * metadata to pick a target short edge. It then posts a Media3 Transformer export to the main
 * looper and waits on a latch, which the export listener, the progress poller or a start failure
 * releases. The caller's BooleanSupplier is checked on both threads to cancel. Once the export is
 * posted, a finally block cancels the transformer on the main thread and deletes the output unless
 * it is returned.
 */
package am.iri.next;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NativeVideoPreparation {
    /**
     * Codes outside 0..10000 are logged as -1, so an export error code of 20000 shows as code=-1.
     */
    private static void diagnostic(Context context, String reason, int code) {
        Log.d("iRi7MediaTiming",
                "op=video_fallback reason=" + reason + " code=" +
                        (code < 0 || code > 10_000 ? -1 : code));
    }

    /**
     * Returns either input itself or a new file beside it, and throws IOException when the caller
     * stops being current or the thread is interrupted.
     */
    public File prepare(
            Context context, File input, boolean hd, java.util.function.BooleanSupplier current,
            Consumer<Integer> progress) throws Exception {
        // The method blocks on a latch while the export work is posted to the main looper, so
        // calling it on the main thread would leave that posted work unable to run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Video preparation must be off the main thread");
        }
        if (!current.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new IOException("Video preparation cancelled");
        }
        // HD caps the long edge at 1920 and requests 6 Mbps; otherwise the cap is 960 and 1.2
        // Mbps.
        int maxEdge = hd ? 1920 : 960;
        int targetBitrate = hd ? 6_000_000 : 1_200_000;
        int width, height;
        long videoBitrate = 0L;
        long durationMs;
        boolean hasAudio;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input.getPath());
            // A missing width, height or duration makes parsing throw, which the catch below turns
            // into keeping the original.
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // A missing bitrate leaves 0, which the already-optimized check treats as acceptable.
            if (bitrate != null) videoBitrate = Long.parseLong(bitrate);
            hasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            if (Build.VERSION.SDK_INT >= 30) {
                String hdr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER);
                // HDR sources (PQ or HLG transfer) are sent as they are.
                if ("6".equals(hdr) || "7".equals(hdr)) {
                    diagnostic(context, "hdr_original", 0);
                    return input;
                }
            }
        } catch (Exception error) {
            diagnostic(context, "metadata_unavailable", 0);
            return input;
        } finally {
            // Runs on the HDR and failure returns as well as on success.
            retriever.release();
        }
        // Only sources with sides from 1 to 8192, a duration of up to ten minutes and a size of at
        // least 1 MiB are re-encoded.
        if (width < 1 || height < 1 || width > 8192 || height > 8192 || durationMs <= 0 ||
                durationMs > 10L * 60_000L || input.length() < 1_048_576L) {
            diagnostic(context, "below_threshold_or_limits", 0);
            return input;
        }
        // A source counts as optimized if its long edge fits and its bitrate is within 15% of the
        // target; a 1920x1080 HD source at 6.5 Mbps passes because the limit is 6.9 Mbps.
        if (Math.max(width, height) <= maxEdge &&
                (videoBitrate == 0 || videoBitrate <= targetBitrate * 1.15d)) {
            diagnostic(context, "already_optimized", 0);
            return input;
        }
        // Scale so the long side fits maxEdge without upscaling; the short side is
        // rounded down to an even value.
        int shortEdge = Math.max(2, (int) Math.floor(Math.min(width, height)
                * Math.min(1.0, (double) maxEdge / Math.max(width, height)) / 2.0) * 2);
        // A random name in the input's directory keeps concurrent preparations from writing the
        // same file.
        File output = new File(input.getParentFile(), "video-" + java.util.UUID.randomUUID() + ".mp4");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Released by whichever comes first: completion, error, cancellation by the poller, or a
        // failure to start. Extra countDown calls have no effect.
        CountDownLatch done = new CountDownLatch(1);
        // Set in the finally block so that a start task or poller that runs late does nothing.
        AtomicBoolean abandoned = new AtomicBoolean();
        // Lets the finally block reach the transformer, which is created on the main thread.
        AtomicReference<Transformer> transformerRef = new AtomicReference<>();
        AtomicReference<ExportResult> exportResult = new AtomicReference<>();
        long started = SystemClock.elapsedRealtime();
        Runnable[] progressPoller = new Runnable[1];
        // The transformer is built, started, polled and cancelled only on the main looper, so
        // every one of these calls goes through mainHandler.
        mainHandler.post(() -> {
            // If the caller gave up before this task ran, the latch is released without starting
            // an export.
            if (abandoned.get() || !current.getAsBoolean()) { done.countDown(); return; }
            try {
                // Fallback lets the encoder factory adjust the requested settings when the device
                // encoder cannot meet them exactly.
                DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(context)
                        .setEnableFallback(true)
                        .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder()
                                .setBitrate(targetBitrate).build())
                        .build();
                Transformer transformer = new Transformer.Builder(context)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .setEncoderFactory(encoderFactory)
                        .addListener(new Transformer.Listener() {
                            @Override public void onCompleted(
                                    @NonNull Composition composition, @NonNull ExportResult result) {
                                // The result is stored before the countdown, so the waiting thread
                                // sees it once await returns.
                                exportResult.set(result);
                                done.countDown();
                            }
                            @Override public void onError(@NonNull Composition composition,
                                    @NonNull ExportResult result, @NonNull ExportException error) {
                                // An error leaves exportResult null, which is later reported as
                                // no_completed_export.
                                diagnostic(context, "export", error.errorCode);
                                done.countDown();
                            }
                        })
                        .build();
                transformerRef.set(transformer);
                EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(input)))
                        .setEffects(new Effects(Collections.emptyList(),
                                Collections.singletonList(Presentation.createForShortSide(shortEdge))))
                        .build();
                transformer.start(item, output.getPath());
                progressPoller[0] = new Runnable() {
                    @Override public void run() {
                        // Polling stops once the latch is released or the worker has abandoned the
                        // export.
                        if (abandoned.get() || done.getCount() == 0) return;
                        try {
                            // Cancellation is detected here on the main thread as well, so the
                            // export stops without waiting for the worker's next check.
                            if (!current.getAsBoolean()) { transformer.cancel(); done.countDown();
                                return; }
                            ProgressHolder holder = new ProgressHolder();
                            if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                                progress.accept(holder.progress);
                            }
                        } catch (RuntimeException error) {
                            transformer.cancel(); done.countDown(); return;
                        }
                        // Reschedules itself every 150 ms while the export runs.
                        mainHandler.postDelayed(this, 150L);
                    }
                };
                mainHandler.post(progressPoller[0]);
            } catch (RuntimeException error) {
                diagnostic(context, "export_start_unavailable", 0);
                done.countDown();
            }
        });
        boolean prepared = false;
        try {
            // Waits in 200 ms slices so that cancellation and the timeout are checked while the
            // export is still running.
            while (!done.await(200L, TimeUnit.MILLISECONDS)) {
                if (!current.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                    throw new IOException("Video preparation cancelled");
                }
                // Give up after two minutes and keep the original.
                if (SystemClock.elapsedRealtime() - started > 120_000L) {
                    diagnostic(context, "export_timeout", 0);
                    return input;
                }
            }
            // The poller may have released the latch because of cancellation, so currency is
            // checked again before using the result.
            if (!current.getAsBoolean()) throw new IOException("Video preparation cancelled");
            ExportResult result = exportResult.get();
            if (result == null) { diagnostic(context, "no_completed_export", 0); return input; }
            if (!output.isFile() || output.length() == 0L) {
                diagnostic(context, "empty_output", 0); return input;
            }
            // The output must save at least 20%: for a 10 MB input, anything of 8 MB or more is
            // rejected.
            if (output.length() >= input.length() * 0.80d) {
                diagnostic(context, "insufficient_size_gain", 0); return input;
            }
            // Outputs over 25 MiB are rejected even when they are smaller than the input.
            if (output.length() > 25L * 1024L * 1024L) {
                diagnostic(context, "size_limit", 0); return input;
            }
            MediaMetadataRetriever verify = new MediaMetadataRetriever();
            try {
                verify.setDataSource(output.getPath());
                long resultDuration = Long.parseLong(verify.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION));
                boolean resultAudio = "yes".equals(verify.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
                // The tolerance is the larger of 250 ms and 1%: a 60 s video may differ by 600 ms,
                // but a 10 s video only by 250 ms.
                if (Math.abs(resultDuration - durationMs) > Math.max(250L, durationMs / 100L)) {
                    diagnostic(context, "duration_mismatch", 0); return input;
                }
                if (hasAudio != resultAudio) {
                    diagnostic(context, "audio_mismatch", 0); return input;
                }
            } finally { verify.release(); }
            // Used only for the log line; it stays false below API 29 or when no codec matches the
            // encoder name.
            boolean hardware = false;
            if (Build.VERSION.SDK_INT >= 29) {
                MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
                for (MediaCodecInfo codec : codecs) {
                    if (codec.getName().equals(result.videoEncoderName)) {
                        hardware = codec.isHardwareAccelerated(); break;
                    }
                }
            }
            Log.d("iRi7MediaTiming", "op=video_prepare beforeBytes=" + input.length() +
                    " afterBytes=" + output.length() + " prepareMs=" +
                    (SystemClock.elapsedRealtime() - started) + " hd=" + hd +
                    " encoder=" + result.videoEncoderName + " hardware=" + hardware);
            prepared = true;
            return output;
        } finally {
            // Stop the export on every path; the output is kept only when prepared.
            abandoned.set(true);
            CountDownLatch cancelled = new CountDownLatch(1);
            mainHandler.post(() -> {
                try { Transformer transformer = transformerRef.get();
                    if (transformer != null) transformer.cancel();
                } finally { cancelled.countDown(); }
            });
            // The interrupt flag is cleared so the await below is not cut short, and it is
            // restored afterwards.
            boolean interrupted = Thread.interrupted();
            // The output is deleted only after the cancel has run on the main thread, and only if
            // the file is not the one being returned.
            if (cancelled.await(10L, TimeUnit.SECONDS) && cancelled.getCount() == 0L && !prepared) {
                output.delete();
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
