package com.mivorio.dev137436.app280497;

/**
 * Singleton holder using lazy holder pattern.
 */
public final class Singleton
{
    /**
     * Built when InstanceHolder is first initialized, which the JVM does only once.
     */
    static final class InstanceHolder
    {
        public static final Singleton instance = new Singleton();
    }

    private Singleton() {}
}
