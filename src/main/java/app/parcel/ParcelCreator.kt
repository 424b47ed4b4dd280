/*
 * Rebuilds one of eleven parcelable value types from a Parcel. The integer type given at
 * construction selects which type. createFromParcel and newArray switch on the same numbers, so a
 * creator built with a given type both reads and allocates arrays of the same class. Any number
 * outside 0 to 10 falls through to Requirements. Each branch reads its fields in a fixed order,
 * which has to mirror the order the matching writer used.
 */
package app.parcel

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseBooleanArray
import android.util.SparseIntArray

import androidx.activity.result.IntentSenderRequest
import androidx.media3.container.MdtaMetadataEntry
import androidx.media3.container.Mp4LocationData
import androidx.media3.container.Mp4OrientationData
import androidx.media3.container.Mp4TimestampData
import androidx.media3.container.XmpData
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.versionedparcelable.ParcelImpl

import com.google.android.material.badge.BadgeState
import com.google.android.material.internal.ParcelableSparseBooleanArray
import com.google.android.material.internal.ParcelableSparseIntArray

import java.util.Locale

class ParcelCreator<T>(@JvmField val type: Int) : Parcelable.Creator<T> {
  /**
   * The cast to T is unchecked because of type erasure. A creator whose type does not match the
   * caller's expected class therefore fails only where the caller uses the result.
   */
  override fun createFromParcel(parcel: Parcel): T {
    @Suppress("UNCHECKED_CAST")
    return when (type) {
      0 -> {
        val pendingIntent =
          parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)
        val fillInIntent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
        val flagsMask = parcel.readInt()
        val flagsValues = parcel.readInt()
        // A null IntentSender makes the !! throw, so a parcel written without one cannot be read
        // back here.
        IntentSenderRequest(
          pendingIntent!!,
          fillInIntent,
          flagsMask,
          flagsValues
        )
      }

      1 -> {
        // The layout is a count, then the key array, then the value array. readIntArray and
        // readBooleanArray throw when the stored length differs from size, and a negative size
        // throws when the arrays are allocated. For example, count 2, keys {5, 9} and values {1,
        // 3} in branch 2 give the pairs 5→1 and 9→3.
        val size = parcel.readInt()
        val sparseArray: SparseBooleanArray = ParcelableSparseBooleanArray(size)
        val keys = IntArray(size)
        val values = BooleanArray(size)
        parcel.readIntArray(keys)
        parcel.readBooleanArray(values)
        for (i in 0..<size) sparseArray.put(keys[i], values[i])
        sparseArray
      }

      2 -> {
        val size = parcel.readInt()
        val sparseArray: SparseIntArray = ParcelableSparseIntArray(size)
        val keys = IntArray(size)
        val values = IntArray(size)
        parcel.readIntArray(keys)
        parcel.readIntArray(values)
        for (i in 0..<size) sparseArray.put(keys[i], values[i])
        sparseArray
      }

      3 -> {
        MdtaMetadataEntry(parcel)
      }

      4 -> {
        Mp4LocationData(parcel)
      }

      5 -> {
        Mp4OrientationData(parcel)
      }

      6 -> {
        Mp4TimestampData(parcel)
      }

      7 -> {
        XmpData(parcel)
      }

      8 -> {
        // These assignments run before the reads, and m, n, o and t are later overwritten with
        // values taken from the parcel.
        val state = BadgeState.State()
        state.m = 255
        state.n = -2
        state.o = -2
        state.t = true
        state.j = parcel.readInt()
        // readSerializable keeps nulls, so each of these boxed fields can come back null.
        state.k = parcel.readSerializable() as Int?
        state.l = parcel.readSerializable() as Int?
        state.m = parcel.readInt()
        state.n = parcel.readInt()
        state.o = parcel.readInt()
        state.q = parcel.readString()
        state.r = parcel.readInt()
        state.s = parcel.readSerializable() as Int?
        state.u = parcel.readSerializable() as Int?
        state.v = parcel.readSerializable() as Int?
        state.w = parcel.readSerializable() as Int?
        state.x = parcel.readSerializable() as Int?
        state.y = parcel.readSerializable() as Int?
        state.z = parcel.readSerializable() as Int?
        state.t = parcel.readSerializable() as Boolean?
        state.p = parcel.readSerializable() as Locale?
        state
      }

      9 -> {
        ParcelImpl(parcel)
      }

      10 -> {
        DownloadRequest(parcel)
      }

      else -> {
        // This branch is reached for every type other than 0 to 10.
        val requirementsData = parcel.readInt()
        Requirements(requirementsData)
      }
    } as T
  }

  /**
   * Uses the same type numbers as createFromParcel, so an unknown type yields an array of
   * Requirements.
   */
  override fun newArray(size: Int): Array<T?> {
    return when (this.type) {
      0 -> {
        arrayOfNulls<IntentSenderRequest>(size)
      }

      1 -> {
        arrayOfNulls<ParcelableSparseBooleanArray>(size)
      }

      2 -> {
        arrayOfNulls<ParcelableSparseIntArray>(size)
      }

      3 -> {
        arrayOfNulls<MdtaMetadataEntry>(size)
      }

      4 -> {
        arrayOfNulls<Mp4LocationData>(size)
      }

      5 -> {
        arrayOfNulls<Mp4OrientationData>(size)
      }

      6 -> {
        arrayOfNulls<Mp4TimestampData>(size)
      }

      7 -> {
        arrayOfNulls<XmpData>(size)
      }

      8 -> {
        arrayOfNulls<BadgeState.State>(size)
      }

      9 -> {
        arrayOfNulls<ParcelImpl>(size)
      }

      10 -> {
        arrayOfNulls<DownloadRequest>(size)
      }

      else -> {
        arrayOfNulls<Requirements>(size)
      }
    } as Array<T?>
  }
}
