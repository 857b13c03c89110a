// Stand-in for the image loader itself: hands on to Universal Image Loader 1.9.5 ImageLoader.getInstance().
package com.b.a.b;

import android.widget.ImageView;

import com.b.a.b.f.c;
import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {
    private static final d_2 instance = new d_2();

    public static d_2 a() {
        return instance;
    }

    // the first configuration wins; later ones are ignored
    public void a(e_2 config) {
        ImageLoader.getInstance().init(config.configuration);
    }

    public void a(String uri, ImageView imageView, c_2 options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options.options);
    }

    public void a(String uri, c listener) {
        ImageLoader.getInstance().loadImage(uri, listener);
    }
}
