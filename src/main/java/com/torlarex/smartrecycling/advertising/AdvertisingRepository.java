package com.torlarex.smartrecycling.advertising;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.torlarex.data.entity.AdEntity;
import com.torlarex.domain.session.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import caltevex.smartrecycling.base.common.StoragePaths;
import caltevex.smartrecycling.base.http.BasicService;
import caltevex.smartrecycling.base.http.HttpBuilder;
import caltevex.smartrecycling.base.utils.FileUtil;

/**
 * Model layer of the advertising facade: pulls the entry list, prefetches every
 * entry's media, and indexes the local cache.
 *
 * <ul>
 *   <li>the entry list is cached on disk as JSON
 *       ({@link StoragePaths#AD_CACHE_DIR}); an empty list is cached as {@code []};</li>
 *   <li>each entry's {@code imgHref} maps to a local file:
 *       images under {@link StoragePaths#AD_IMAGE_DIR}, videos under
 *       {@link StoragePaths#VIDEO_CACHE_DIR}, other types are skipped; an existing
 *       non-empty file is never re-downloaded (wipe the directories to force that);</li>
 *   <li>playback never downloads — entries without a local file simply do not
 *       appear until a refresh fetched them.</li>
 * </ul>
 */
public final class AdvertisingRepository extends HttpBuilder {
    private static final Gson GSON = new Gson();
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int READ_TIMEOUT_MILLIS = 30_000;

    private final BasicService basicService = getRetrofit().create(BasicService.class);

    // ==================== Refresh ====================

    /**
     * Fetches the entry list, caches it, and downloads missing media.
     * Blocking — call from a background thread.
     *
     * @throws IllegalStateException when the entry list itself cannot be fetched;
     *                               per-file download failures are logged and do not abort
     * @return a one-line summary of the refresh
     */
    public String refresh() {
        JsonArray array;
        try {
            array = basicService.getDeviceAdvert(UserSession.DEVICE_TOKEN)
                    .map(new HttpResultFunc<>())
                    .blockingFirst();
        } catch (Throwable t) {
            throw new IllegalStateException("advertising not available: " + message(t), t);
        }
        // An empty or null list overwrites the cache with "[]", so previously cached entries stop
        // playing. Fetch failures throw before this point and leave the old cache intact.
        if (array == null || array.size() == 0) {
            write(StoragePaths.AD_CACHE_DIR, "[]");
            return "no advertising configured";
        }
        // The list is cached before any media download. cached() sees the new entries at once, and
        // playable() admits each one only when its file lands.
        write(StoragePaths.AD_CACHE_DIR, array.toString());

        int cached = 0;
        int downloaded = 0;
        int failed = 0;
        for (int i = 0; i < array.size(); i++) {
            AdEntity entry;
            try {
                // A row that fails to parse is skipped without counting toward cached, downloaded
                // or failed. The summary total is still array.size().
                entry = GSON.fromJson(array.get(i), AdEntity.class);
            } catch (Throwable t) {
                continue; // one malformed row must not abort the whole refresh
            }
            String href = entry == null ? null : entry.getImgHref();
            String localPath = localPathFor(href);
            if (localPath == null) {
                continue; // unsupported type or no media
            }
            File file = new File(localPath);
            // A zero-length file counts as missing and is downloaded again. Any non-empty file is
            // kept as is, even if it is stale.
            if (file.exists() && file.length() > 0) {
                cached++;
                continue;
            }
            if (download(href, file)) {
                downloaded++;
            } else {
                failed++;
                AdLog.Holder.get().w("[AdvertisingRepository.refresh] download failed: " + href);
            }
        }
        String summary = array.size() + " entries, " + cached + " cached, "
                + downloaded + " downloaded"
                + (failed > 0 ? ", " + failed + " failed" : "");
        AdLog.Holder.get().i("[AdvertisingRepository.refresh] " + summary);
        return summary;
    }

    // ==================== Cache reading ====================

    /**
     * The cached entries with {@code localCache} filled for sources that map to a
     * local path. Corrupt/unreadable cache yields the entries read so far, never a throw.
     */
    public static List<AdEntity> cached() {
        List<AdEntity> out = new ArrayList<>();
        try {
            // A missing or blank cache file yields an empty list, the same as a cached "[]".
            if (!new File(StoragePaths.AD_CACHE_DIR).exists()) {
                return out;
            }
            String content = FileUtil.readFileSdcardFile(StoragePaths.AD_CACHE_DIR);
            if (content == null || content.trim().isEmpty()) {
                return out;
            }
            JsonArray array = JsonParser.parseString(content).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                AdEntity entry = GSON.fromJson(array.get(i), AdEntity.class);
                if (entry == null) {
                    continue;
                }
                String localPath = localPathFor(entry.getImgHref());
                if (localPath != null) {
                    // Entries with an unmapped type are still returned, without a localCache.
                    // playable() then drops them.
                    entry.setLocalCache(localPath);
                }
                out.add(entry);
            }
        } catch (Throwable t) {
            AdLog.Holder.get().w("[AdvertisingRepository.cached] unreadable cache: " + t);
        }
        return out;
    }

    /**
     * The playable subset for one slot: module matches the slot AND a non-empty
     * local file exists.
     */
    public static List<AdEntity> playable(AdvertisingSlot slot) {
        List<AdEntity> out = new ArrayList<>();
        // Re-reads and re-parses the cache file on every call. No in-memory copy is kept between
        // calls.
        for (AdEntity entry : cached()) {
            if (!slot.matches(entry.getModule())) {
                continue;
            }
            String localPath = entry.getLocalCache();
            if (localPath == null) {
                continue;
            }
            File file = new File(localPath);
            if (file.exists() && file.length() > 0) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * The fully-qualified local cache path for a URL, or null when the URL is
     * empty or its type is neither a known image nor a known video. The type is
     * taken from the extension, not from content sniffing.
     */
    public static String localPathFor(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String name = url;
        if (name.endsWith("q_70")) {
            name = name.split("\\?")[0]; // strip the query suffix first
        }
        int slash = name.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        String fileName = name.substring(slash);
        if (isImage(fileName)) {
            return StoragePaths.AD_IMAGE_DIR + fileName;
        }
        if (isVideo(fileName)) {
            return StoragePaths.VIDEO_CACHE_DIR + fileName;
        }
        return null;
    }

    public static boolean isImage(String fileName) {
        String n = fileName.toLowerCase();
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".gif") || n.endsWith(".webp") || n.endsWith(".bmp");
    }

    public static boolean isVideo(String fileName) {
        String n = fileName.toLowerCase();
        return n.endsWith(".mp4") || n.endsWith(".mkv") || n.endsWith(".webm")
                || n.endsWith(".3gp") || n.endsWith(".mov");
    }

    // ==================== Internals ====================

    /** Downloads to a sibling {@code .part} then renames, so an interrupted download never leaves a half file in place. */
    private static boolean download(String url, File target) {
        HttpURLConnection connection = null;
        try {
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            // Only 2xx responses are written. Redirect or error codes return false and count as
            // failed.
            if (code / 100 != 2) {
                return false;
            }
            File part = new File(target.getAbsolutePath() + ".part");
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // The target appears only after a complete copy. If the rename fails, false is
            // returned and the next refresh tries again.
            return part.renameTo(target);
        } catch (Throwable t) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void write(String path, String content) {
        try {
            FileUtil.writeFileSdcardFile(path, content);
        } catch (Throwable t) {
            AdLog.Holder.get().w("[AdvertisingRepository.write] could not write " + path + ": " + t);
        }
    }

    private static String message(Throwable t) {
        // Walks down the cause chain until a throwable with a message is found. It falls back to
        // toString() when none has one.
        while (t.getCause() != null && t.getMessage() == null) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }
}
