/*
 * Copies an asset stream into memory in 4096-byte chunks and decodes all the bytes as UTF-8 at
 * once, so a multi-byte character split across two chunks still decodes correctly.
 */
package util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's assets as text.
 */
public class AssetReader {

    /**
     * Reads an asset as UTF-8 text.
     *
     * @param context the application context
     * @param path    the asset's path
     * @return its text
     * @throws FileNotFoundException when there is no such asset
     * @throws IOException when it can't be read
     */
    public static String readAsset(Context context, String path) throws IOException {
        // try-with-resources closes the stream whether reading succeeds or throws.
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at the end of the asset.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
