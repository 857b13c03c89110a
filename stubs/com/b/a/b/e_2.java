// Stand-in for the image loader's configuration and its builder: hands on to Universal Image Loader 1.9.5
// ImageLoaderConfiguration.
package com.b.a.b;

import android.content.Context;

import com.b.a.b.a.g;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class e_2 {
    final ImageLoaderConfiguration configuration;

    e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public static class a {
        private final ImageLoaderConfiguration.Builder builder;

        public a(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        // thread priority
        public a a(int priority) {
            builder.threadPriority(priority);
            return this;
        }

        // one size of an image in the memory cache
        public a a() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        public a a(FileNameGenerator generator) {
            builder.diskCacheFileNameGenerator(generator);
            return this;
        }

        // disk cache size in bytes
        public a b(int size) {
            builder.diskCacheSize(size);
            return this;
        }

        public a a(g order) {
            builder.tasksProcessingOrder(order.type);
            return this;
        }

        public e_2 b() {
            return new e_2(builder.build());
        }
    }
}
