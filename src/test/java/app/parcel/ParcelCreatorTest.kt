/*
 * Feeds hand-written parcels to ParcelCreator with a type number and checks what each type builds:
 * sparse arrays, badge state and, for an unlisted number, Requirements. It also checks the element
 * class that newArray uses.
 */
package app.parcel

import android.os.Parcel
import android.util.SparseBooleanArray
import android.util.SparseIntArray
import androidx.media3.exoplayer.scheduler.Requirements
import com.google.android.material.badge.BadgeState
import com.google.android.material.internal.ParcelableSparseBooleanArray
import com.google.android.material.internal.ParcelableSparseIntArray
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelCreatorTest {
  private fun <T> read(type: Int, write: Parcel.() -> Unit): T {
    val p = Parcel.obtain()
    try {
      p.write()
      // Reading would start where writing ended unless the position is rewound. The recycle in
      // finally returns the parcel even when a read or assertion throws.
      p.setDataPosition(0)
      return ParcelCreator<T>(type).createFromParcel(p)
    } finally {
      p.recycle()
    }
  }

  @Test
  fun sparseBooleanArrayLastValueWins() {
    val a: SparseBooleanArray = read(1) {
      // The count is 3 with key 5 given twice. The later false overrides the earlier true, so two
      // keys remain and get(5, true) returns false.
      writeInt(3); writeIntArray(intArrayOf(5, 7, 5)); writeBooleanArray(booleanArrayOf(true, true, false))
    }
    assertTrue(a is ParcelableSparseBooleanArray)
    assertEquals(2, a.size())
    assertFalse(a.get(5, true))
    assertTrue(a.get(7))
  }

  @Test
  fun sparseIntArrayLastValueWins() {
    val a: SparseIntArray = read(2) {
      writeInt(3); writeIntArray(intArrayOf(5, 7, 5)); writeIntArray(intArrayOf(1, 2, 3))
    }
    assertTrue(a is ParcelableSparseIntArray)
    assertEquals(2, a.size())
    assertEquals(3, a.get(5))
    assertEquals(2, a.get(7))
  }

  @Test
  fun badgeStateKeepsWrittenNulls() {
    val s: BadgeState.State = read(8) {
      // The nulls written here and in the seven-value list come back as nulls, not replaced by
      // defaults.
      writeInt(1); writeSerializable(null); writeSerializable(2)
      writeInt(3); writeInt(4); writeInt(5); writeString("q"); writeInt(6)
      for (v in listOf(7, null, 9, 10, 11, 12, 13)) writeSerializable(v)
      // This null lands in t, and the locale after it in p.
      writeSerializable(null); writeSerializable(Locale.FRANCE)
    }
    assertEquals(listOf(1, null, 2, 3, 4, 5, "q", 6), listOf(s.j, s.k, s.l, s.m, s.n, s.o, s.q, s.r))
    assertEquals(listOf(7, null, 9, 10, 11, 12, 13), listOf(s.s, s.u, s.v, s.w, s.x, s.y, s.z))
    assertNull(s.t)
    assertEquals(Locale.FRANCE, s.p)
  }

  @Test
  fun unknownTypeReadsRequirements() {
    // 42 has no type of its own and falls through to Requirements, which takes the single int
    // 0x11.
    val r: Requirements = read(42) { writeInt(0x11) }
    assertEquals(0x11, r.requirements)
  }

  @Test
  fun newArrayUsesTheTypesElementClass() {
    val a = ParcelCreator<Any>(8).newArray(3)
    assertEquals(BadgeState.State::class.java, a.javaClass.componentType)
    assertEquals(3, a.size)
  }
}
