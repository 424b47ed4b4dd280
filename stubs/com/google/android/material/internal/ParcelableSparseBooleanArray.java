// Stand-in for Material's ParcelableSparseBooleanArray (not served here).
package com.google.android.material.internal;

import android.util.SparseBooleanArray;

public class ParcelableSparseBooleanArray extends SparseBooleanArray {
    public ParcelableSparseBooleanArray(int capacity) {
        super(capacity);
    }
}
