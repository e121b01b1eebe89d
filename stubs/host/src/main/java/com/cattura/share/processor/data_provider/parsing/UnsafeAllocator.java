/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.parsing;

import java.lang.reflect.Field;

/** Makes an object without running a constructor, as JSON libraries do, for the serializer to fill. */
final class UnsafeAllocator
{
    private UnsafeAllocator() {}

    static Object allocate(final Class<?> type) throws ReflectiveOperationException
    {
        final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        final Field field = unsafeClass.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return unsafeClass.getMethod("allocateInstance", Class.class).invoke(field.get(null), type);
    }
}
