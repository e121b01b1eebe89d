package cattura.utils.interfaces;

/** Work that can be paused, resumed and shut down; each answers whether the request was taken. */
public interface IPausable
{
    boolean pauseProcessing();

    boolean resumeProcessing();

    boolean shutdown();
}
