// Stand-in for PRDownloader's OnPauseListener (scrambled com.b.d_2).
package com.b;

public interface d_2 {
    void a();
}
