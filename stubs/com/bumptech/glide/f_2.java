// Stand-in for a shrunk holder of the audio renderer (com.bumptech.glide.f_2; not served here).
package com.bumptech.glide;

public class f_2 {
    public final Object j;

    public f_2(Object j) {
        this.j = j;
    }
}
