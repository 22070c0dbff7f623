// Stand-in for PRDownloader's Progress (scrambled com.b.j): bytes done (a), total bytes (b, -1 if unknown), download id (c).
package com.b;

public class j {
    public final long a;
    public final long b;
    public final int c;

    j(long a, long b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
