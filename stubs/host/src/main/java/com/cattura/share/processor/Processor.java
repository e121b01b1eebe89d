/* Stand-in for the host application's plug-in API (not served here): only the members that the
 * plug-ins use. The host makes processors through a Factory, injects the @Inject fields, calls
 * onRegister and sends events to the @Subscribe methods. */
package com.cattura.share.processor;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.Clock;

import com.cattura.share.processor.data_provider.Element;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public interface Processor<I, O>
{
    enum TYPE {INTEGRATION, WRITE}

    enum ERROR_ACTION {CONTINUE, TERMINATE}

    final class STATE
    {
        public enum TYPE {STARTING, RUNNING, PAUSED, STOPPING, TERMINATED}

        private final TYPE _type;

        public STATE(final TYPE type) {_type = type;}

        public boolean isAny(final TYPE... types) {return Arrays.asList(types).contains(_type);}

        @Override
        public String toString() {return String.valueOf(_type);}
    }

    final class STATUS
    {
        public enum TYPE {SUCCEEDED, FAILED}

        private final TYPE _type;

        public STATUS(final TYPE type) {_type = type;}

        public TYPE getType() {return _type;}

        @Override
        public String toString() {return String.valueOf(_type);}
    }

    /** Fields the host fills before onRegister. */
    @interface Inject
    {
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Logger {}

        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ExceptionHandler {}

        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ThreadFactory {}

        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface WorkingDirectory {}

        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Clock {}

        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Dispatcher {}

        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ParentProcessors {}

        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Output {}
    }

    /** A method the host calls with the events of that name. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Subscribe
    {
        String event();

        Class<?> type() default Object.class;
    }

    String getPluginID();

    TYPE getType();

    long getFinishTimeout();

    StringMimeType getOutput(Element.TYPE type);

    STATE getState();

    STATUS getStatus();

    void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents);

    ERROR_ACTION onError(Throwable error);

    /** Holds the state and status a processor reports. */
    class Default<I, O> implements Processor<I, O>
    {
        private final String _pluginID;
        private final TYPE   _type;
        private volatile STATE  _state  = new STATE(null);
        private volatile STATUS _status = new STATUS(null);

        public Default()
        {
            this(null, null);
        }

        public Default(final String pluginID, final TYPE type)
        {
            _pluginID = pluginID;
            _type = type;
        }

        @Override
        public String getPluginID() {return _pluginID;}

        @Override
        public TYPE getType() {return _type;}

        @Override
        public long getFinishTimeout() {return 10_000;}

        @Override
        public StringMimeType getOutput(final Element.TYPE type) {return StringMimeType.ofJSON("{}");}

        @Override
        public STATE getState() {return _state;}

        public void setState(final STATE.TYPE type) {_state = new STATE(type);}

        @Override
        public STATUS getStatus() {return _status;}

        public void setStatus(final STATUS.TYPE type) {_status = new STATUS(type);}

        @Override
        public void onRegister(final File workingDir, final Clock systemClock, final Collection<Processor> parents) {}

        /** The processor failed: it is terminated. */
        @Override
        public ERROR_ACTION onError(final Throwable error)
        {
            setStatus(STATUS.TYPE.FAILED);
            setState(STATE.TYPE.TERMINATED);
            return ERROR_ACTION.TERMINATE;
        }
    }

    interface Factory
    {
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE) @interface Info {String title();}

        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE) @interface AlsoKnownAs {String[] value();}

        /** A method the host offers to its user beside make. */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Service
        {
            String name() default "";

            @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER) @interface Parameter {String name();}
        }

        @interface Inject
        {
            @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Settings {}
        }

        enum Option
        {
            /** Makes a processor that is terminated and failed from the start. */
            INVALID;

            public Processor make(final StringMimeType config, final String... props)
            {
                final Processor.Default<Object, Object> invalid = new Processor.Default<>(name(), null);
                invalid.setStatus(STATUS.TYPE.FAILED);
                invalid.setState(STATE.TYPE.TERMINATED);
                return invalid;
            }
        }

        /** A plug-in's factory; the host sets the directories it loaded the plug-in from. */
        abstract class Default
        {
            private File _loadedFromDir;
            private File _loadedFromTempDir;

            protected Default(final String name, final TYPE type) {}

            public abstract boolean verify(StringMimeType config);

            public abstract Processor make(StringMimeType config, String... props);

            public abstract ListenableFuture<StringMimeType> getOptions(StringMimeType... outputs);

            public List<Element.TYPE> getInputInterests() {return Collections.emptyList();}

            public List<Element.TYPE> getOutputInterests() {return Collections.emptyList();}

            public void onLoad(final File loadedFromDirectory) {}

            public Optional<File> getLoadedFromDir() {return Optional.ofNullable(_loadedFromDir);}

            public void setLoadedFromDir(final File dir) {_loadedFromDir = dir;}

            public Optional<File> getLoadedFromTempDir() {return Optional.ofNullable(_loadedFromTempDir);}

            public void setLoadedFromTempDir(final File dir) {_loadedFromTempDir = dir;}
        }
    }
}
