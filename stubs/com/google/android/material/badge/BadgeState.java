// Stand-in for Material's BadgeState (not served here): only its State fields.
package com.google.android.material.badge;

import java.util.Locale;

public final class BadgeState {
    public static final class State {
        public int j, m, n, o, r;
        public Integer k, l, s, u, v, w, x, y, z;
        public Boolean t;
        public Locale p;
        public String q;
    }
}
