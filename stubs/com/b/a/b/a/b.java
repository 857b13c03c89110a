// Stand-in for the image loader's failure reason (Universal Image Loader 1.9.5 FailReason); the app only receives it.
package com.b.a.b.a;

public class b {
}
