/*
 * Loads station logos into ImageViews on a four-thread pool, with an in-memory cache keyed by URL.
 * load shows the placeholder at once, stores the requested URL in the view's tag, then either
 * shows a cached bitmap or starts a download. showIfCurrent displays a bitmap only while the tag
 * still holds the same URL, so a view reused for another station never receives an older logo.
 * Downloads are capped at 3 MB and scaled down to fit within 256 by 256 pixels.
 */
package com.velvador.radiowelt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    private static final int MAX_BYTES = 3 * 1024 * 1024;
    /**
     * Sizes are counted in units of 256 KB, at least one per bitmap, against a limit of 32. A full
     * 256×256 RGB_565 bitmap is 131,072 bytes, which is 128 KB and rounds down to 0 units; it is
     * raised to 1, so up to 32 such logos fit.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(32) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024 / 256);
        }
    };

    private ImageLoader() {
    }

    /**
     * Must be called on the main thread because it changes views directly. A null or blank URL
     * leaves the placeholder visible, and failed downloads are not cached, so the next load of
     * that URL tries again.
     */
    public static void load(String url, ImageView imageView, View placeholder) {
        imageView.setTag(url);
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.GONE);
        placeholder.setVisibility(View.VISIBLE);
        if (url == null || url.trim().isEmpty()) return;

        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            showIfCurrent(url, imageView, cached, placeholder);
            return;
        }

        EXECUTOR.execute(() -> {
            Bitmap bitmap = download(url);
            if (bitmap == null) return;
            CACHE.put(url, bitmap);
            // post runs the display step on the view's UI thread.
            imageView.post(() -> showIfCurrent(url, imageView, bitmap, placeholder));
        });
    }

    private static void showIfCurrent(String url, ImageView imageView, Bitmap bitmap, View placeholder) {
        if (!url.equals(imageView.getTag())) return;
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        placeholder.setVisibility(View.GONE);
    }

    private static Bitmap download(String urlText) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlText).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "RadioWelt/1.5 Android");

            int code = connection.getResponseCode();
            // Non-2xx statuses, declared lengths above the cap and undecodable data all return
            // null, which leaves the placeholder showing.
            if (code < 200 || code >= 300) return null;
            int length = connection.getContentLength();
            if (length > MAX_BYTES) return null;

            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream(length > 0 ? length : 32 * 1024)) {
                byte[] chunk = new byte[8192];
                int read;
                int total = 0;
                while ((read = input.read(chunk)) != -1) {
                    total += read;
                    // The running total enforces the cap even when no length was declared or the
                    // server sends more than it declared.
                    if (total > MAX_BYTES) return null;
                    buffer.write(chunk, 0, read);
                }
                byte[] bytes = buffer.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel and drops alpha, half the memory of the default
                // ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (source == null) return null;
                if (source.getWidth() <= 256 && source.getHeight() <= 256) return source;
                // The smaller ratio keeps the aspect ratio: a 1024×512 image gets min(0.25, 0.5) =
                // 0.25 and becomes 256×128.
                float ratio = Math.min(256f / source.getWidth(), 256f / source.getHeight());
                return Bitmap.createScaledBitmap(source,
                        Math.max(1, Math.round(source.getWidth() * ratio)),
                        Math.max(1, Math.round(source.getHeight() * ratio)),
                        true);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
