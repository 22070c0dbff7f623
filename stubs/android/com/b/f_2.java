// Stand-in for PRDownloader's OnStartOrResumeListener (scrambled com.b.f_2).
package com.b;

public interface f_2 {
    void a();
}
