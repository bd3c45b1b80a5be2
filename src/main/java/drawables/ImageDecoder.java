package drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image stream (closing it) into an ImageDrawable; a stream that is no image throws.
 */
public class ImageDecoder {
    public static ImageDrawable decode(Resources res, InputStream is) throws IOException {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // decodeStream returns null, not an exception, for data it cannot decode. This turns
            // that into the IOException.
            if (bitmap == null) throw new IOException("not an image");
            return new ImageDrawable(res, bitmap);
        } finally {
            // The stream is closed on success and on failure.
            is.close();
        }
    }
}
