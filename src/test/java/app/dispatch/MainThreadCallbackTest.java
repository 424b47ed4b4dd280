/*
 * Runs MainThreadCallback directly with kinds 1, 3, 5 and 6, each against a target object and an
 * argument, and asserts the fields it leaves behind. The kind-5 cases deliver through a Handler,
 * so their result shows only after the main looper is idled. The other kinds take effect inside
 * run().
 */
package app.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import androidx.recyclerview.widget.s_2;
import com.bumptech.glide.f_2;
import com.google.android.material.datepicker.i_2;
import com.google.android.material.textfield.TextInputLayout;
import h0.E_2;
import h0.F_2;
import h0.a0_2;
import h0.f0_2;
import j0.O;
import j0.n_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import q0.z_2;
import w0.q_2;
import w0.x_2;

@RunWith(RobolectricTestRunner.class)
public class MainThreadCallbackTest {
    /**
     * Long.MIN_VALUE + 1. In the first kind-3 test it is expected in y even though the info
     * carries 700. Kind 6 is handed it and reports it back.
     */
    static final long UNSET = -9223372036854775807L;

    @Test
    public void kind3AppliesOnlyTheFinalUpdate() {
        F_2 p = new F_2();
        z_2 id = new z_2("p0", -1);
        p.i0 = new a0_2(new b0.M_2(Map.of("p0", 0L)), id, 0, 700);
        p.M = 2;
        p.j0 = 3;
        p.k0 = 900;
        a0_2 info = new a0_2(new b0.M_2(Map.of()), id, 700, 700);
        // The first update, whose second value is true, leaves y null. Only the later one with
        // false fills it.
        new MainThreadCallback(p, 3, new s_2(1, true, 4, info)).run();
        assertNull(p.y);
        new MainThreadCallback(p, 3, new s_2(1, false, 0, info)).run();
        assertSame(info, p.i0);
        assertArrayEquals(new Object[] {1, false, 4, UNSET, -1}, p.y);
        assertEquals(-1, p.j0);
        assertEquals(0, p.k0);
        assertFalse(p.O);
    }

    @Test
    public void kind3AddsThePeriodOffsetToAChangedPosition() {
        F_2 p = new F_2();
        p.i0 = new a0_2(new b0.M_2(Map.of()), new z_2("old", -1), 0, 0);
        E_2 h1 = new E_2(), h2 = new E_2();
        p.x.addAll(List.of(h1, h2));
        b0.M_2 t1 = new b0.M_2(Map.of("a", 0L)), t2 = new b0.M_2(Map.of("b", 500L));
        p.M = 1;
        // The expected 1500 is the info's 1000 plus the 500 that t2 maps to "b", the id's key. The
        // handlers receive t1 and t2 in list order.
        a0_2 info = new a0_2(new f0_2(t1, t2), new z_2("b", -1), 1000, 1000);
        new MainThreadCallback(p, 3, new s_2(1, true, 2, info)).run();
        assertSame(t1, h1.b);
        assertSame(t2, h2.b);
        assertArrayEquals(new Object[] {1, true, 2, 1500L, -1}, p.y);
    }

    @Test
    public void kind1SetsTheErrorWithNoBreakSpaces() {
        TextInputLayout layout = new TextInputLayout(RuntimeEnvironment.getApplication());
        DateFormat f = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        boolean[] ran = {false};
        new MainThreadCallback(new i_2(layout, f, () -> ran[0] = true), 1, "12 Feb").run();
        // The example is today's date from the same UTC formatter, with each space turned into a
        // no-break space like the pattern in the message.
        String today = f.format(new Date()).replace(' ', '\u00a0');
        assertEquals("Invalid format.\nUse: 12\u00a0Feb\nExample: " + today, layout.getError().toString());
        assertTrue(ran[0]);
    }

    private List<Object> runKind5(Handler handler) {
        List<Object> got = new ArrayList<>();
        // got stays empty right after run() and fills only once the main looper is idled, so any
        // delivery goes through the handler.
        n_2 d = new n_2(handler, (j0.o_2) got::add);
        new MainThreadCallback(new f_2(new O(d)), 5, new j0.M_2()).run();
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test
    public void kind5PostsTheFormatOnTheHandler() {
        assertEquals(1, runKind5(new Handler(Looper.getMainLooper())).size());
    }

    @Test
    public void kind5WithoutHandlerDropsIt() {
        // A null handler leaves got empty even after idling.
        assertTrue(runKind5(null).isEmpty());
    }

    @Test
    public void kind6KeepsTheSeekMapAndPreparesBeforeE() {
        q0.M_2 m = new q0.M_2();
        x_2 map = new x_2(5000, true);
        new MainThreadCallback(m, 6, map).run();
        assertSame(map, m.I);
        assertEquals(5000, m.J);
        assertEquals(1, m.L);
        assertTrue(m.E);
        assertNull(m.p.a);
    }

    @Test
    public void kind6ReportsUnknownDurationOnceE() {
        q0.M_2 m = new q0.M_2();
        m.A = new Object();
        m.E = true;
        // E is set before the call here, and the same kind then reports an unknown-duration map
        // and sets K. In the first kind-6 test E is not set beforehand and p.a stays null.
        new MainThreadCallback(m, 6, new x_2(UNSET, true)).run();
        assertTrue(m.I instanceof q_2);
        assertFalse(m.I.f());
        assertTrue(m.K);
        assertEquals(7, m.L);
        assertArrayEquals(new Object[] {UNSET, true, true}, m.p.a);
    }
}
