// Stand-in for PRDownloader's OnCancelListener (scrambled com.b.b_2).
package com.b;

public interface b_2 {
    void a();
}
