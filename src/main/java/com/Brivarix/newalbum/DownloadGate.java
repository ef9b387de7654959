package com.Brivarix.newalbum;

/**
 * Says whether downloads may run. This app puts no condition on them.
 */
public final class DownloadGate
{
    public static boolean isOpen()
    {
        return true;
    }

    public static boolean isAuthorized()
    {
        return true;
    }
}
