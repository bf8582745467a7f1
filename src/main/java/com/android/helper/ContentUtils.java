package com.android.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.draratro.playstation.NCJA10093_T.R;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Helper for the downloaded content: where it is kept, whether it is there and sound, its version,
 * and the state of the storage and network it depends on. Content paths are file URIs.
 */
public final class ContentUtils {

    /** Switch for the debug logs */
    public static final boolean DEBUG = false;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ContentUtils() {
    }

    /**
     * Returns the folder that holds a package's content on the external storage.
     */
    private static File getContentFolder(String packageName) {
        // For package "a.b" this is <external storage>/Android/data/a.b/files. The folder is not
        // created here; onPackageInstalled makes it.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/files");
    }

    /**
     * Returns the file URI that the content of the URL is stored under, or null when the URL
     * names no file.
     */
    public static String getContentPath(String url, String packageName) {
        String fileName = url == null ? null : Uri.parse(url).getLastPathSegment();
        // A null URL, or one with no last segment, has no file to store, so the caller gets null.
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        return Uri.fromFile(new File(getContentFolder(packageName), fileName)).toString();
    }

    /**
     * Returns the content path of the context's own content URL.
     */
    public static String getContentPath(Context context) {
        return getContentPath(context.getString(R.string.content_url), context.getPackageName());
    }

    /**
     * Returns the file path of a file URI.
     */
    public static String getFilePath(String uri) {
        // Uri.getPath decodes percent escapes, so a name stored through Uri.fromFile comes back as
        // the real file name.
        return Uri.parse(uri).getPath();
    }

    /**
     * True if the content file exists.
     */
    public static boolean isContentPresent(String uri) {
        // A null URI counts as absent. A directory with the content's name also counts as absent.
        return uri != null && new File(getFilePath(uri)).isFile();
    }

    /**
     * True if the content file exists and reads as a zip archive.
     */
    public static boolean isContentValid(String uri) {
        if (!isContentPresent(uri)) {
            return false;
        }
        try {
            // ZipFile reads the archive's central directory when it opens. A truncated or non-zip
            // file throws there and counts as invalid. It is closed at once because only the check
            // matters.
            new ZipFile(getFilePath(uri)).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the content file already in the package's content folder, as a file URI, or null.
     */
    public static String getExistingContent(String packageName) {
        // listFiles returns null when the folder is missing or unreadable, which is treated as no
        // content.
        File[] files = getContentFolder(packageName).listFiles();
        if (files != null) {
            for (File file : files) {
                // The first .zpak in listing order wins. File.listFiles guarantees no order, so
                // with several archives the pick is not fixed.
                if (file.isFile() && file.getName().endsWith(".zpak")) {
                    return Uri.fromFile(file).toString();
                }
            }
        }
        return null;
    }

    /**
     * Returns the version that a content file name or URL carries after its last underscore,
     * e.g. 2 for ".../NAME_2.zpak", or 0 when it carries none.
     */
    public static int getContentVersion(String nameOrUrl) {
        if (nameOrUrl == null) {
            return 0;
        }
        // With no '/' in the string, lastIndexOf gives -1 and the whole string is kept.
        String name = nameOrUrl.substring(nameOrUrl.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(0, dot);
        }
        // ".../NAME_2.zpak" becomes "NAME_2", then "2", giving 2. Without an underscore the whole
        // stem is parsed, so "7.zpak" gives 7. "NAME" or a number beyond int range throws and
        // gives 0.
        try {
            return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Deletes the content file.
     */
    public static void deleteContent(String uri) {
        if (uri != null) {
            // The result of delete is ignored, so a file that is already gone is not an error.
            new File(getFilePath(uri)).delete();
        }
    }

    /**
     * Deletes the package's existing content file.
     */
    public static void deleteExistingContent(String packageName) {
        deleteContent(getExistingContent(packageName));
    }

    /**
     * Deletes a folder and all in it.
     */
    public static void deleteFolder(String path) {
        deleteTree(new File(path));
    }

    /**
     * Children go first because File.delete removes only empty directories. For a plain file,
     * listFiles is null and the file itself is deleted. Failures are ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * True if the external storage is mounted.
     */
    public static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts. A read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True if the named connectivity service reports a connected network.
     */
    public static boolean isConnected(Context context, String serviceName) {
        // The cast holds only when serviceName names the connectivity service. Any other name
        // throws ClassCastException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(serviceName);
        // With no active network this is null, which reads as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns the app's data folder, with a trailing slash.
     */
    public static String getDataPath(Context context) {
        // Built from the package name alone, e.g. "/data/data/a.b/".
        return "/data/data/" + context.getPackageName() + "/";
    }

    /**
     * Makes the installed package's content folder, so a download has a place to land.
     */
    public static void onPackageInstalled(String packageName) {
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        getContentFolder(packageName).mkdirs();
    }
}
