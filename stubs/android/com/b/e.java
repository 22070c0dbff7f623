// Stand-in for PRDownloader's OnProgressListener (scrambled com.b.e).
package com.b;

public interface e {
    void a(j progress);
}
