package app.crash

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import java.lang.reflect.Constructor

@Volatile
private var choreographer: Choreographer? = null

// Null when no handler could be created for the main looper.
private val MainThreadChoreographer =
  runCatching { ChoreographerCompat(Looper.getMainLooper().asAsyncHandler(), false) }.getOrNull()

/** Creates a handler on this looper whose messages are posted as asynchronous. */
fun Looper.asAsyncHandler(): Handler {
  // Handler.createAsync exists from API 28 and is looked up by reflection.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    val createAsyncMethod =
      Handler::class.java.getDeclaredMethod(
        "createAsync", Looper::class.java
      )
    return createAsyncMethod.invoke(null, this) as Handler
  }
  // Before API 28 the hidden (Looper, Callback, Boolean) constructor sets the async flag. Without
  // it the handler falls back to ordinary synchronous messages.
  val constructor: Constructor<Handler> = try {
    Handler::class.java.getDeclaredConstructor(
      Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
    )
  } catch (e: NoSuchMethodException) {
    return Handler(this)
  }
  return constructor.newInstance(this, null, true)
}

/** Pairs the main looper's async handler with whether work may run at once on that looper. */
class ChoreographerCompat(val handler: Handler, val invokeImmediately: Boolean)
