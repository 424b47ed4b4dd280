// Stand-in for Material's ParcelableSparseIntArray (not served here).
package com.google.android.material.internal;

import android.util.SparseIntArray;

public class ParcelableSparseIntArray extends SparseIntArray {
    public ParcelableSparseIntArray(int capacity) {
        super(capacity);
    }
}
