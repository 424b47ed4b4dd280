/*
 * A Runnable that holds a target, an integer kind and an argument, and on run casts the target and
 * argument to the types chosen by kind and performs that one action. Kinds 0 to 8 each have a
 * case, and any other value falls to the default branch. The fields are final, so an instance
 * repeats the same action each time it runs. The casts are unchecked, so a kind paired with the
 * wrong target or argument type fails with ClassCastException only when run is called.
 */
package app.dispatch;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.recyclerview.widget.s_2;

import b0.K_2;
import b0.M_2;
import b0.W_2;

import com.fluttercandies.photo_manager.util.ResultHandler;
import com.google.android.material.datepicker.H_2;
import com.google.android.material.datepicker.i_2;
import com.google.android.material.textfield.TextInputLayout;

import d0.o_2;

import h0.A_2;
import h0.C_2;
import h0.E_2;
import h0.F_2;
import h0.a0_2;
import h0.f0_2;

import i0.d_2;

import io.flutter.plugin.common.MethodChannel;

import j0.O;
import j0.l_2;
import j0.n_2;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import q0.z_2;

import t0.f_2;

import w0.q_2;
import w0.x_2;

import y.b_2;

/**
 * Runs one of several deferred actions, chosen by {@code kind}, on {@code target}
 * with {@code argument}.
 */
public final class MainThreadCallback implements Runnable {
   public final int kind;
   public final Object target;
   public final Object argument;

   public MainThreadCallback(Object target, int kind, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }


   @Override
   public final void run() {
     // Only case 3 reads or changes these two locals; every other case ignores them.
     long timeUs = C.TIME_UNSET;
     boolean positionChanged = true;
      switch (this.kind) {
         case 0:
            ResultHandler.a((MethodChannel.Result)this.target, this.argument);
            break;
         case 1: {
            i_2 watcher = (i_2)this.target;
            String text = (String)this.argument;
            TextInputLayout layout = watcher.j;
            DateFormat dateFormat = watcher.k;
            Context context = layout.getContext();
            String header = context.getString(2131689592);
            String textFormat = context.getString(2131689594);
            // Replacing each plain space with a non-breaking space keeps the inserted text from
            // being wrapped at its spaces in the error text.
            String textLine = String.format(textFormat, text.replace(' ', '\u00A0'));
            String dateLineFormat = context.getString(2131689593);
            String dateText = dateFormat.format(new Date(H_2.e().getTimeInMillis())).replace(' ', '\u00A0');
            // The error text is three lines: the header string, the formatted text line, and the
            // date line built from watcher.k.
            layout.setError(header + "\n" + textLine + "\n" + String.format(dateLineFormat, dateText));
            watcher.a();
            break;
         }
         case 2: {
            o_2 source = (o_2)this.target;
            ((f_2)this.argument).a(source.c());
            break;
         }
         case 3: {
            F_2 player = (F_2)this.target;
            s_2 update = (s_2)this.argument;
            // The remainder is stored back into player.M; the block below runs only when it
            // reaches zero. Example: M of 3 and b of 2 leaves 1 and does nothing more; a later
            // update with b of 1 leaves 0 and proceeds.
            int pending = player.M -= update.b;
            if (update.d) {
               // player.O stays true across updates until the block below clears it, so any update
               // with d set before pending reaches zero still takes the O branch.
               player.N = update.e;
               player.O = true;
            }

            if (pending == 0) {
               M_2 timeline = ((a0_2)update.f).a;
               if (!player.i0.a.p() && timeline.p()) {
                  player.j0 = -1;
                  player.k0 = 0L;
               }

               if (!timeline.p()) {
                  List timelines = Arrays.asList(((f0_2)timeline).h);
                  // The count check runs before the loop, which then assigns each timeline to the
                  // entry of player.x at the same index.
                  d0.a_2.g(timelines.size() == player.x.size());

                  for(int index = 0; index < timelines.size(); ++index) {
                     ((E_2)player.x.get(index)).b = (M_2)timelines.get(index);
                  }
               }

               if (player.O) {
                  // positionChanged becomes false only when both b equals player.i0.b and d equals
                  // player.i0.s.
                  if (((a0_2)update.f).b.equals(player.i0.b) && ((a0_2)update.f).d == player.i0.s) {
                     positionChanged = false;
                  }

                  if (positionChanged) {
                     if (!timeline.p() && !((a0_2)update.f).b.b()) {
                        a0_2 info = (a0_2)update.f;
                        z_2 periodId = info.b;
                        long positionUs = info.d;
                        Object periodUid = periodId.a;
                        K_2 period = player.w;
                        timeline.g(periodUid, period);
                        // After timeline.g is called with period, timeUs is info.d plus period.e;
                        // for d of 5000 and e of 200 that gives 5200.
                        timeUs = positionUs + period.e;
                     } else {
                        timeUs = ((a0_2)update.f).d;
                     }
                  }
               } else {
                  // Without O set, the call below reports no position change and passes
                  // C.TIME_UNSET.
                  positionChanged = false;
                  timeUs = C.TIME_UNSET;
               }

               // O is cleared before G is called, so the next round starts without it.
               player.O = false;
               player.G((a0_2)update.f, 1, positionChanged, player.N, timeUs, -1);
            }
            break;
         }
         case 4: {
            n_2 dispatcher = (n_2)this.target;
            // The empty synchronized block acquires and releases the argument's monitor, so writes
            // other threads made while holding that lock are visible here.
            synchronized((h0.f_2)this.argument){}

            j0.o_2 listener = (j0.o_2)dispatcher.b;
            i0.f_2 collector = ((C_2)listener).a.A;
            collector.i(collector.e((z_2)collector.m.e), 1013, new d_2(13));
            break;
         }
         case 5: {
            com.bumptech.glide.f_2 holder = (com.bumptech.glide.f_2)this.target;
            j0.M_2 format = (j0.M_2)this.argument;
            n_2 dispatcher = ((O)holder.j).P0;
            Handler handler = (Handler)dispatcher.a;
            // When dispatcher.a is null nothing is posted.
            if (handler != null) {
               handler.post(new l_2(dispatcher, format, 2));
            }
            break;
         }
            case 6: {
                q0.M_2 mediaPeriod = (q0.M_2) this.target;
                x_2 timeline = (x_2) this.argument;
                mediaPeriod.I = (mediaPeriod.A == null) ? timeline : new q_2(C.TIME_UNSET);
                mediaPeriod.J = timeline.l();
                boolean unknownDuration = (!mediaPeriod.P && timeline.l() == C.TIME_UNSET);
                mediaPeriod.K = unknownDuration;
                // L is 7 when P is false and l() returns C.TIME_UNSET, and 1 otherwise.
                mediaPeriod.L = unknownDuration ? 7 : 1;
                if (mediaPeriod.E) {
                    mediaPeriod.p.t(mediaPeriod.J, timeline.f(), unknownDuration);
                } else {
                    mediaPeriod.w();
                }
                break;
            }
         case 7: {
            n_2 dispatcher = (n_2)this.target;
            W_2 parameters = (W_2)this.argument;
            u0.v_2 listener = (u0.v_2)dispatcher.b;
            ((C_2)listener).a.u.e(25, new A_2(parameters));
            break;
         }
         case 8: {
            n_2 dispatcher = (n_2)this.target;
            h0.f_2 counters = (h0.f_2)this.argument;
            // This block has the same visibility effect as the empty block in case 4.
            synchronized(counters){}

            u0.v_2 listener = (u0.v_2)dispatcher.b;
            i0.f_2 collector = ((C_2)listener).a.A;
            i0.a_2 eventTime = collector.e((z_2)collector.m.e);
            collector.i(eventTime, 1020, new B0.a_2(eventTime, counters, 19));
            break;
         }
         default:
            // Any kind not listed above, negative values included, lands here.
            b_2 callback = (b_2)this.target;
            callback.f((Typeface)this.argument);
      }

   }
}
