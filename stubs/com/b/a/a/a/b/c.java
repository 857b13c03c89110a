// Stand-in for the image loader's MD5 disk-cache file name generator: hands on to Universal Image Loader 1.9.5.
package com.b.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c extends Md5FileNameGenerator {
}
