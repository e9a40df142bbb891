// Stand-in for pl.droidsonroids.gif.GifImageView, whose native GIF decoder does not load under
// Robolectric: a plain ImageView that shows the resource as a still picture. On a device build
// the real android-gif-drawable artifact replaces it.
package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    /**
     * Only this one-argument constructor exists, unlike the library class, which also has
     * AttributeSet constructors for XML inflation.
     */
    public GifImageView(Context context) {
        super(context);
    }
}
