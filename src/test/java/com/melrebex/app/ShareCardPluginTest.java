/*
 * Tests the ShareCard plugin's share call. It decodes a base64 PNG, with or without a data URL
 * prefix, writes it into the cache share folder, exposes it through the app's file provider and
 * starts a send chooser. A call without image data is rejected and starts nothing.
 */
package com.melrebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;

public class ShareCardPluginTest extends BridgeTestBase {

    /**
     * The standard eight-byte PNG signature plus four zero bytes, which is enough for a
     * byte-for-byte comparison of what the provider serves back.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};

    @Test
    public void shareWritesThePngAndOpensTheChooser() throws Exception {
        String base64 = Base64.encodeToString(PNG, Base64.NO_WRAP);
        // The same bytes are sent once as bare base64 and once behind a data URL prefix, and both
        // must give identical results.
        for (String data : new String[] {base64, "data:image/png;base64," + base64}) {
            String options = "{\"base64\":\"" + data + "\",\"fileName\":\"card.png\",\"text\":\"My day\",\"title\":\"Share\"}";
            assertTrue(call("ShareCard", "share", options).getBoolean("opened"));

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/png", send.getType());
            assertEquals("My day", send.getStringExtra(Intent.EXTRA_TEXT));
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            assertEquals("content", uri.getScheme());
            assertEquals("com.melrebex.app.fileprovider", uri.getAuthority());
            File file = new File(new File(activity.getCacheDir(), "share"), "card.png");
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                // Reading through the content resolver proves that the provider URI maps to the
                // written file.
                assertArrayEquals(PNG, in.readAllBytes());
            }
            // Deleting the file checks that it was written under the given file name, and also
            // clears it before the next pass of the loop.
            assertTrue(file.delete());
        }
    }

    @Test
    public void shareWithoutAnImageIsRejected() throws Exception {
        assertTrue(call("ShareCard", "share", "{\"text\":\"no image\"}").has("message"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
