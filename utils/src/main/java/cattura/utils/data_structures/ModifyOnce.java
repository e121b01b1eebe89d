package cattura.utils.data_structures;

/** A value that can be set once after its initial one. */
public final class ModifyOnce<T>
{
    private T       _value;
    private boolean _isModified;

    public ModifyOnce(final T initial) {_value = initial;}

    public synchronized T get() {return _value;}

    /** False, leaving the value, when it was set before. */
    public synchronized boolean set(final T value)
    {
        if (_isModified) return false;
        _value = value;
        _isModified = true;
        return true;
    }
}
