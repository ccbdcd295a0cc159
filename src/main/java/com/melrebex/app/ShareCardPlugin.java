/*
 * Decodes a base64 PNG sent from JS, writes it into a "share" folder under the app cache and
 * offers it to other apps through a chooser wrapped around an ACTION_SEND intent. The file is
 * exposed through FileProvider with the package name plus ".fileprovider" as authority, and read
 * permission is granted on both the send intent and the chooser so the chosen app can open it. The
 * call resolves with opened true as soon as the chooser is started, not when a target is picked.
 * Any exception while writing or launching rejects the call with its message.
 */
package com.melrebex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * ShareCardPlugin: shares a PNG card image, rendered by the web app, through the system share
 * sheet.
 */
@CapacitorPlugin(name = "ShareCard")
public class ShareCardPlugin extends Plugin {

    private static final String DATA_URL_PREFIX = "data:image/png;base64,";

    @PluginMethod
    public void share(PluginCall call) {
        String base64 = call.getString("base64", "");
        if (base64.isEmpty()) {
            call.reject("base64 image is required");
            return;
        }
        // A full data URL loses its prefix so only the payload reaches the decoder; bare base64 is
        // used as it is.
        if (base64.startsWith(DATA_URL_PREFIX)) base64 = base64.substring(DATA_URL_PREFIX.length());
        String fileName = call.getString("fileName", "share-card.png");
        String text = call.getString("text");
        String title = call.getString("title");
        try {
            Context ctx = getContext();
            File dir = new File(ctx.getCacheDir(), "share");
            dir.mkdirs();
            File file = new File(dir, fileName);
            // An existing file of the same name is overwritten, so repeated shares with the
            // default name reuse one cache file.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(base64, Base64.DEFAULT));
            }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            if (text != null) send.putExtra(Intent.EXTRA_TEXT, text);
            if (title != null) send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, title);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Without an activity the chooser is started from the context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (getActivity() != null) {
                getActivity().startActivity(chooser);
            } else {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(chooser);
            }

            JSObject ret = new JSObject();
            ret.put("opened", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("share_failed: " + e.getMessage(), e);
        }
    }
}
