// Stand-in for photo_manager's ResultHandler (not served here).
package com.fluttercandies.photo_manager.util;

import io.flutter.plugin.common.MethodChannel;

public final class ResultHandler {
    public static void a(MethodChannel.Result result, Object value) {
        result.success(value);
    }
}
