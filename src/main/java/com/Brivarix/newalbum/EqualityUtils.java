package com.Brivarix.newalbum;

/**
 * Null-safe equality of two values.
 */
public final class EqualityUtils
{
    public static boolean areEqual(Object first, Object second)
    {
        return (first == null) ? (second == null) : first.equals(second);
    }
}
