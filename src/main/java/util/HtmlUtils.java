/*
 * createUpdateHtml writes the page to update.html in the app's files directory, and
 * openUpdateHtmlInChrome opens that same file later through a FileProvider content URI. The page
 * must therefore be written first, and both methods must use the same file name.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The update page: the update server's HTML is kept in the app's files and shown in Chrome, or in
 * another browser where Chrome is missing.
 */
public final class HtmlUtils {
    private static final String UPDATE_PAGE = "update.html";
    private static final String CHROME = "com.android.chrome";

    public static void createUpdateHtml(String html, Context context) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), UPDATE_PAGE))) {
            // A null page is written as an empty file; an IOException is only printed, so opening
            // it afterwards may show an older page or none.
            out.write((html == null ? "" : html).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void openUpdateHtmlInChrome(Activity activity) {
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the files directory.
        Uri page = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(activity.getFilesDir(), UPDATE_PAGE));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(page, "text/html")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setPackage(CHROME);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Clearing the package lets any app that views text/html handle the page; if there is
            // none, the exception is not caught here.
            activity.startActivity(intent.setPackage(null));
        }
    }
}
