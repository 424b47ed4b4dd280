/*
 * Checks that a service-loader lookup for coroutine exception handlers includes
 * LegacyUncaughtHandler, and that asAsyncHandler on the main looper marks the messages it sends as
 * asynchronous.
 */
package app.crash

import android.os.Looper
import android.os.Message
import java.util.ServiceLoader
import kotlinx.coroutines.CoroutineExceptionHandler
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashHandlersTest {
    @Test
    fun coroutinesFindTheLegacyHandler() {
        // kotlinx.coroutines loads its platform handlers the same way.
        val handlers = ServiceLoader.load(CoroutineExceptionHandler::class.java, CoroutineExceptionHandler::class.java.classLoader)
        assertTrue(handlers.any { it is LegacyUncaughtHandler })
    }

    @Test
    fun asyncHandlerSendsAsynchronousMessages() {
        val message = Message.obtain()
        // The looper is never idled, so the flag is already set at the moment of sending.
        Looper.getMainLooper().asAsyncHandler().sendMessage(message)
        assertTrue(message.isAsynchronous)
    }
}
