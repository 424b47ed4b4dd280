// Stand-in for Material's date text watcher (shrunk name datepicker.i_2; not served here).
package com.google.android.material.datepicker;

import com.google.android.material.textfield.TextInputLayout;
import java.text.DateFormat;

public class i_2 {
    public final TextInputLayout j;
    public final DateFormat k;
    private final Runnable onError;

    public i_2(TextInputLayout j, DateFormat k, Runnable onError) {
        this.j = j;
        this.k = k;
        this.onError = onError;
    }

    public void a() {
        onError.run();
    }
}
