package cattura.example;

import cattura.packet.Packets;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.Clock;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.cattura.share.processor.event.Event;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Does the host application's part for one plug-in: loads its factory, asks for its options,
 * makes a processor from a config, injects the @Processor.Inject fields, registers it and sends
 * it events. What the processor dispatches and registers as output is kept and printed.
 */
public final class Host
{
    private static final Logger LOGGER = Logger.getLogger(Host.class.getName());

    private final Processor.Factory.Default _factory;
    private final ConfigSerializer          _serializer = new ConfigSerializer.Default();
    private final List<Object>              _dispatched = new CopyOnWriteArrayList<>();
    private final List<Object>              _outputs    = new CopyOnWriteArrayList<>();
    private Processor<?, ?> _processor;

    /** Loads the factory as the host does, from the plug-in's directory, with its temp directory. */
    public Host(final Processor.Factory.Default factory, final File pluginDir, final File tempDir)
    {
        _factory = factory;
        factory.setLoadedFromDir(pluginDir);
        factory.setLoadedFromTempDir(tempDir);
        factory.onLoad(pluginDir);
    }

    public Processor.Factory.Default factory() {return _factory;}

    public Processor<?, ?> processor() {return _processor;}

    /** What the processor sent to its Dispatcher. */
    public List<Object> dispatched() {return _dispatched;}

    /** What the processor registered as its output. */
    public List<Object> outputs() {return _outputs;}

    /** The factory's options for upstream outputs such as an AudioFormat and a VideoFrame. */
    public Map<String, Object> options(final Object... upstreamOutputs) throws Exception
    {
        final StringMimeType[] outputs = new StringMimeType[upstreamOutputs.length];
        for (int i = 0; i < outputs.length; i++) outputs[i] = ConfigSerializer.Default.elementToString(upstreamOutputs[i]);
        return _serializer.mapFromString(_factory.getOptions(outputs).get()).get().toMap();
    }

    /** Makes the processor from the config as the user filled it, injects it and registers it. */
    public Processor<?, ?> make(final Map<String, ?> config, final File workingDir) throws ReflectiveOperationException
    {
        _processor = _factory.make(_serializer.mapToString(config).get());
        inject(_processor, workingDir);
        _processor.onRegister(workingDir, null, Collections.emptyList());
        return _processor;
    }

    private void inject(final Object processor, final File workingDir) throws IllegalAccessException
    {
        for (Class<?> type = processor.getClass(); type != null; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                final Object value;
                if (field.isAnnotationPresent(Processor.Inject.Logger.class)) value = Logger.getLogger(processor.getClass().getSimpleName());
                else if (field.isAnnotationPresent(Processor.Inject.ExceptionHandler.class))
                    value = (Thread.UncaughtExceptionHandler) (thread, error) -> LOGGER.severe(thread.getName() + ": " + error);
                else if (field.isAnnotationPresent(Processor.Inject.ThreadFactory.class)) value = Executors.defaultThreadFactory();
                else if (field.isAnnotationPresent(Processor.Inject.WorkingDirectory.class)) value = workingDir;
                else if (field.isAnnotationPresent(Processor.Inject.ParentProcessors.class)) value = new ArrayList<>();
                else if (field.isAnnotationPresent(Processor.Inject.Dispatcher.class))
                    value = (com.cattura.share.processor.event.Dispatcher) (event, body) -> {
                        System.out.println("dispatched " + event + ": " + body);
                        _dispatched.add(body);
                    };
                else if (field.isAnnotationPresent(Processor.Inject.Output.class))
                    value = (com.cattura.share.processor.output.ProcessorOutput) (path, output) -> {
                        System.out.println("output " + path + ": " + output);
                        _outputs.add(output);
                    };
                else continue;
                field.setAccessible(true);
                field.set(processor, value);
            }
        }
    }

    /** Calls the processor's @Processor.Subscribe methods for the event. */
    public void send(final String event, final Object body) throws ReflectiveOperationException
    {
        for (final Method method : _processor.getClass().getMethods()) {
            final Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
            if (subscribe == null || !subscribe.event().equals(event)) continue;
            if (method.getParameterCount() == 0) method.invoke(_processor);
            else method.invoke(_processor, new Event<>(event, body));
        }
    }

    /** Sends the packets as an OUTPUT event, then gives back the sender's reference to them. */
    public void output(final Packets packets) throws ReflectiveOperationException
    {
        send("OUTPUT", packets);
        packets.decrement();
    }
}
