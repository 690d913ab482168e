/*
 * Static helpers that each build and return one new object (a class loader, a priority queue or an
 * incomplete future); the void methods do nothing.
 */
package androidx.tracing;

import dalvik.system.DelegateLastClassLoader;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The loader searches the path in str before asking classLoader, which reverses the usual
     * parent-first lookup order.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void m_2() {
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }

    public static void m$4() {
    }

    public static void m$5() {
    }

    public static void m$6() {
    }

    /**
     * The queue hands back elements in the order that comparator ranks them.
     */
    public static PriorityQueue m(Comparator comparator) {
        return new PriorityQueue(comparator);
    }

    public static CompletableFuture m() {
        return new CompletableFuture();
    }
}
