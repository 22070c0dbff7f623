// Stand-in for PRDownloader's Error (scrambled com.b.a_2): says why a download failed.
package com.b;

public class a_2 {
    private final String message;

    a_2(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
