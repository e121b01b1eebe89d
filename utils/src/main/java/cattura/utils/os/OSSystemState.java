package cattura.utils.os;

import java.io.File;

public final class OSSystemState
{
    private OSSystemState() {}

    /** The user's desktop folder, without a trailing separator. */
    public static String getDesktopPath()
    {
        return System.getProperty("user.home") + File.separator + "Desktop";
    }
}
