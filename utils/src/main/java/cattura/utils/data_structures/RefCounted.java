package cattura.utils.data_structures;

/** Shared by several holders; released when the last one gives it back. */
public interface RefCounted
{
    void increment();

    void decrement();
}
