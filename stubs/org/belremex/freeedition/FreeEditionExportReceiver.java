// A stand-in for the free edition of the notepad (org.belremex.simplenotepad.android), another app:
// its ExportReceiver answers the main screen's import broadcasts with the free edition's pages.
// Written from the app's calls only; the tests register it, it is not part of the app.
package org.belremex.freeedition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.belremex.notepad_shared.api.Utils;

public class FreeEditionExportReceiver extends BroadcastReceiver {
    private static final String PREFIX = "org.belremex.simplenotepad.android.activity.ExportReceiver.";
    public static final String ACTION = PREFIX + "ACTION";
    private static final String ACTION_V2 = PREFIX + "ACTION_V2";
    private static final String CMD = PREFIX + "CMD";
    private static final String PAGES = PREFIX + "PAGES";

    private final List<String> pages;
    private final boolean streams;

    /**
     * @param streams true for a free edition that knows ACTION_V2 (hands the pages as a gzipped
     *                stream with its PONG); false for one that knows only ACTION and EXPORT
     */
    public FreeEditionExportReceiver(List<String> pages, boolean streams) {
        this.pages = new ArrayList<String>(pages);
        this.streams = streams;
    }

    public static IntentFilter filter() {
        return new IntentFilter(ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String cmd = intent.getStringExtra(CMD);
        if ("PING".equals(cmd)) {
            String replyV2 = streams ? intent.getStringExtra(ACTION_V2) : null;
            Intent reply = new Intent(replyV2 != null ? replyV2 : intent.getStringExtra(ACTION)).putExtra(CMD, "PONG");
            if (replyV2 != null) {
                reply.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(writePages(context)));
            }
            context.sendBroadcast(reply);
        } else if ("EXPORT".equals(cmd)) {
            context.sendBroadcast(new Intent(intent.getStringExtra(ACTION)).putExtra(CMD, "EXPORT")
                    .putExtra(PAGES, new ArrayList<String>(pages)));
        }
    }

    /**
     * Page count, then each page as its UTF-8 length and bytes (Utils' little-endian ints), gzipped.
     */
    private File writePages(Context context) {
        File file = new File(context.getCacheDir(), "free_edition_pages.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            Utils.writeInt(out, pages.size());
            for (String page : pages) {
                byte[] data = page.getBytes(Utils.CHARSET);
                Utils.writeInt(out, data.length);
                out.write(data);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
