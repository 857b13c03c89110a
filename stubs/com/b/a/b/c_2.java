// Stand-in for the image loader's display options and their builder: hands on to Universal Image Loader 1.9.5
// DisplayImageOptions.
package com.b.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {
    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static class a {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // image while loading
        public a a(int resId) {
            builder.showImageOnLoading(resId);
            return this;
        }

        // image for an empty uri
        public a b(int resId) {
            builder.showImageForEmptyUri(resId);
            return this;
        }

        // image on failure
        public a c(int resId) {
            builder.showImageOnFail(resId);
            return this;
        }

        public a a(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        public a b(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        public a c(boolean considerExifParams) {
            builder.considerExifParams(considerExifParams);
            return this;
        }

        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
