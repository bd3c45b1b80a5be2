package drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A decoded image (a country flag from assets) ready for an ImageView.
 */
public class ImageDrawable extends BitmapDrawable {
    public ImageDrawable(Resources res, Bitmap bitmap) {
        // Passing the resources sets the bitmap's density, so the flag is scaled like other
        // drawables.
        super(res, bitmap);
    }
}
