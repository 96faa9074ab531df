/*
 * Runs the package's own DownloadManager end to end against a local JDK HttpServer. The first
 * transfer stops after 1000 of 50000 bytes. A resume must then ask for the rest with a Range
 * header, end in the completion broadcast, and be undone by remove. awaitStatus polls status
 * through query cursors, and the main looper is idled by hand so the broadcast reaches the
 * receiver.
 */
package com.elbebex.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void aBrokenDownloadResumesFromItsBytesAndRemoveDeletesRowAndFile() throws Exception {
        // A patterned body, so a resumed file with misplaced bytes fails the array comparison;
        // (byte)(i * 7) wraps, e.g. i = 40 gives 280, stored as 24.
        byte[] body = new byte[50000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7);
        }
        List<String> ranges = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf turns an absent header into the text null, which is what the ranges
            // assertion expects first.
            ranges.add(String.valueOf(range));
            try (OutputStream out = exchange.getResponseBody()) {
                if (range == null) {
                    // the first transfer breaks off after 1000 bytes
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body, 0, 1000);
                } else {
                    // Strips every non-digit, so bytes=1000- yields 1000 and the 206 reply carries
                    // the remaining 49000 bytes.
                    int from = Integer.parseInt(range.replaceAll("\\D", ""));
                    exchange.sendResponseHeaders(206, body.length - from);
                    out.write(body, from, body.length - from);
                }
            }
        });
        server.start();
        // Public external storage points at the temporary folder, where the file is later looked
        // for under Download.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        Application app = RuntimeEnvironment.getApplication();
        List<Long> completed = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the id of each completion broadcast, or 0 when the extra is absent.
                completed.add(intent.getLongExtra("extra_download_id", 0));
            }
        }, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
        DownloadManager dm = new DownloadManager(app);
        try {
            long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk"))
                    .setDestinationInExternalFilesDir("Download", "Wifi-2.0.0.apk"));
            // The broken transfer must settle on status 4 with exactly the 1000 received bytes on
            // disk.
            awaitStatus(dm, id, 4);
            File file = new File(Environment.getExternalStoragePublicDirectory("Download"), "Wifi-2.0.0.apk");
            assertEquals(1000, file.length());

            // The resume must send bytes=1000-, matching the length already written, and must end
            // at status 8 with the full body.
            dm.resumeDownload(id);
            awaitStatus(dm, id, 8);
            assertEquals(Arrays.asList("null", "bytes=1000-"), ranges);
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each time so
            // the receiver can run.
            for (int i = 0; i < 500 && completed.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Exactly one completion broadcast, and it is for this id.
            assertEquals(Arrays.asList(id), completed);

            // remove returns 1 for the single row, and afterwards neither the row nor the file
            // remains.
            assertEquals(1, dm.remove(id));
            try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
                assertEquals(0, cursor.getCount());
            }
            assertFalse(file.exists());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Polls up to 500 times at 10 ms intervals. Whenever status 8 is read, it also checks that
     * total_size equals bytes_so_far. It fails with the last status read if the wanted one never
     * comes.
     */
    private static void awaitStatus(DownloadManager dm, long id, int status) throws InterruptedException {
        int last = -1;
        for (int i = 0; i < 500 && last != status; i++) {
            Thread.sleep(10);
            try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
                cursor.moveToFirst();
                last = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                if (last == 8) {
                    assertEquals(cursor.getLong(cursor.getColumnIndexOrThrow("total_size")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far")));
                }
            }
        }
        assertEquals(status, last);
    }
}
