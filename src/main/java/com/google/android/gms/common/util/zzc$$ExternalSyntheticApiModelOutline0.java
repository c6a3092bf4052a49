/*
 * Static helpers that each wrap one Android platform call, building inset animations, their bounds
 * or a collection-item builder, casting to a back callback, or reading a ClassValue; they share no
 * state and need no call order.
 */
package com.google.android.gms.common.util;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.window.OnBackInvokedCallback;

public final class zzc$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsetsAnimation.Bounds m(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation m(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo.Builder m() {
        return new AccessibilityNodeInfo.CollectionItemInfo.Builder();
    }

    /**
     * The cast throws ClassCastException when obj is another type; null passes through unchanged.
     */
    public static OnBackInvokedCallback m(Object obj) {
        return (OnBackInvokedCallback) obj;
    }

    /**
     * ClassValue.get computes the value for type on first request and returns that cached value
     * afterward.
     */
    public static Object m(ClassValue<?> cache, Class type) {
        return cache.get(type);
    }

    public static void m_2() {}
}
