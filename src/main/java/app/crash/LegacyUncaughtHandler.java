/*
 * A coroutine exception handler that, only on API levels 26 and 27, passes the throwable to the
 * handler returned by a reflectively found static method on Thread. The method lookup runs on
 * first use. Its result, a Method or null, is cached in a volatile field whose starting value is
 * the instance itself. Reflective invocation failures reach handleException as checked exceptions
 * and are rethrown there wrapped in IllegalStateException. On any other API level
 * forwardToPreHandler does nothing.
 */
package app.crash;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import android.os.Build;

import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * On API 26 and 27, forwards an uncaught throwable to the handler returned by
 * {@code Thread.getUncaughtExceptionPreHandler()}, which is looked up by
 * reflection once and cached.
 */
public final class LegacyUncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds this until the lookup has run, then the found Method or null.
    private volatile Object _preHandler = this;

    public LegacyUncaughtHandler() {
        // Registering under CoroutineExceptionHandler.Key is what lets a coroutine context return
        // this element when asked for its exception handler.
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        try {
            forwardToPreHandler(exception);
        } catch (ReflectiveOperationException failure) {
            // handleException cannot declare the checked reflective exceptions, so they leave here
            // as an unchecked IllegalStateException with the original as its cause.
            throw new IllegalStateException(failure);
        }
    }

    public final void forwardToPreHandler(Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Object cached = _preHandler;
            Method preHandler = null;
            // Any value other than the instance itself, null included, means the lookup already
            // ran; a cached null skips invoke on every later call.
            if (cached != this) {
                preHandler = (Method) cached;
            } else {
                Method result;
                try {
                    result = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    int modifiers = result.getModifiers();
                    // invoke(null) below needs a static method, so a non-public or non-static
                    // match is cached as null rather than used.
                    if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)) {
                        result = null;
                    }
                } catch (Throwable t) {
                    // Any failure, such as NoSuchMethodException, is cached as null so the lookup
                    // is not retried on later calls.
                    result = null;
                }
                // Two threads that both see the sentinel may each run the lookup; each stores the
                // result it found.
                _preHandler = result;
                preHandler = result;
            }
            Object invoked = null;
            if (preHandler != null) {
                invoked = preHandler.invoke(null);
            }
            Thread.UncaughtExceptionHandler handler = null;
            // The instanceof test also rejects a null return from invoke, so no handler is called
            // in that case.
            if (invoked instanceof Thread.UncaughtExceptionHandler) {
                handler = (Thread.UncaughtExceptionHandler) invoked;
            }
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }
}
