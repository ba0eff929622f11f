/*
 * Compute job that builds class loaders from deployment units, runs a user function inside them
 * and keeps them open until its result is marshalled. executeAsync creates a JobRealms and calls
 * execute, which builds a sandbox URLClassLoader, then an adapter loader and an Ignite proxy from
 * it. It then reconstructs the user function, injects the proxy and calls the function with the
 * sandbox as context loader. JobRealms is reference counted and records every acquired unit and
 * closeable loader. A non-null result leaves it retained in realmsForMarshalling until the result
 * marshaller closes it.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.apache.ignite.Ignite;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.JobExecutionContext;
import org.apache.ignite.deployment.DeploymentUnit;
import org.apache.ignite.deployment.version.Version;
import org.apache.ignite.internal.app.IgniteImpl;
import org.apache.ignite.internal.deployunit.DeploymentManagerImpl;
import org.apache.ignite.internal.deployunit.DeploymentUnitAccessor;
import org.apache.ignite.internal.deployunit.DisposableDeploymentUnit;
import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.apache.ignite.internal.util.ExceptionUtils;
import org.apache.ignite.internal.wrapper.Wrappers;
import org.apache.ignite.marshalling.ByteArrayMarshaller;
import org.apache.ignite.marshalling.Marshaller;
import org.renvano.ignite.migrationtools.adapter.compute.BootstapJobArgs.FunctionType;
import org.jetbrains.annotations.Nullable;

/**
 * Boostraps the necessary classloaders for the ignite2 adapter to work.
 */
public class BootstrapJob implements ComputeJob<BootstapJobArgs, Object> {
    private static final IgniteLogger LOG = Loggers.forClass(BootstrapJob.class);

    /**
     * Shared by every result marshaller this job returns; the wrapper only adds realm cleanup
     * around it.
     */
    private static final ByteArrayMarshaller<Object> RESULT_MARSHALLER = ByteArrayMarshaller.create();

    /**
     * Resolved once in the static initializer; classpath uses it to expand a unit directory into
     * URLs.
     */
    private static final MethodHandle CLASSPATH_COLLECTOR;

    /**
     * Set only when a result is returned; the result marshaller reads and clears it. Volatile
     * publishes the write from executeAsync to the thread that calls marshal.
     */
    private volatile @Nullable JobRealms realmsForMarshalling;

    @Override
    public @Nullable CompletableFuture<Object> executeAsync(JobExecutionContext context, @Nullable BootstapJobArgs arg) {
        assert arg != null;

        // The internal node is needed to reach the deployment unit accessor; the cast requires the
        // node's deployment manager to be DeploymentManagerImpl.
        IgniteImpl impl = Wrappers.unwrap(context.ignite(), IgniteImpl.class);
        DeploymentManagerImpl deployment = (DeploymentManagerImpl) impl.deployment();

        // holders starts at 1, so leaving this block releases everything unless retain raised it.
        // Example: a null result goes 1→0 here; a non-null one goes 1→2 (retain)→1 (here)→0
        // (marshal).
        try (JobRealms realms = new JobRealms(deployment.deploymentUnitAccessor())) {
            Object result = execute(realms, context, arg);
            if (result != null) {
                // The result's classes come from these loaders, so they must stay open until the
                // result has been serialized.
                realms.retain();
                // Keep class loaders and deployment units until the result has been marshalled.
                this.realmsForMarshalling = realms;
            }
            return CompletableFuture.completedFuture(result);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static @Nullable Object execute(JobRealms realms, JobExecutionContext context, BootstapJobArgs arg) throws Exception {
        // The sandbox loader comes first because the adapter helpers and the user function classes
        // are loaded through it.
        ClassLoader sandboxClassLoader = sandboxRealm(realms, arg);

        Object adapterProxy = adapterProxy(realms, context, sandboxClassLoader);

        UserFunction fun = userFunction(arg, sandboxClassLoader);
        // Injection must precede invoke so annotated fields hold the proxy when the function runs.
        fun.injectIgnite(sandboxClassLoader, adapterProxy);
        return fun.invoke(sandboxClassLoader);
    }

    private static ClassLoader sandboxRealm(JobRealms realms, BootstapJobArgs arg) {
        // Collect deployment units
        String[] dus = arg.getDeploymentUnits();
        // Capacity is the sandbox unit plus one unit per name/version pair.
        List<DeploymentUnit> sandboxDeploymentUnits = new ArrayList<>(1 + dus.length / 2);
        sandboxDeploymentUnits.add(DeploymentUnits.SANDBOX_UNIT);
        // The body advances i twice per pass. Example: {"a", "1.0.0", "b", "2.0.0"} yields
        // SANDBOX_UNIT, a 1.0.0, b 2.0.0, in that order.
        for (int i = 0; i < dus.length;) {
            String name = dus[i++];
            Version version = Version.parseVersion(dus[i++]);
            sandboxDeploymentUnits.add(new DeploymentUnit(name, version));
        }

        // Create sandbox realm classloaders
        URL[] sandboxDuPaths = realms.classpath(sandboxDeploymentUnits);
        // The platform loader is the parent, so the node's application classes stay hidden and
        // only the unit jars plus JDK platform classes are visible. SANDBOX_UNIT's URLs come
        // first, so its classes win over same-named ones in later units.
        return realms.track(AccessController.doPrivileged((PrivilegedAction<ClassLoader>) () -> new URLClassLoader(
                sandboxDuPaths,
                ClassLoader.getPlatformClassLoader()
                )));
    }

    private static Object adapterProxy(JobRealms realms, JobExecutionContext context, ClassLoader sandboxClassLoader) {
        try {
            // Setup adapter realm
            URL[] aduPaths = realms.classpath(List.of(DeploymentUnits.ADAPTER_UNIT));
            // initialize=false loads the helper without running its static initializers yet.
            Class<?> clUtils = Class.forName("org.renvano.ignite.migrationtools.adapter.internal.ClassloaderUtils", false, sandboxClassLoader);
            Method createClassloaderMethod = clUtils.getMethod("createClassLoader", ClassLoader.class, ClassLoader.class, URL[].class);
            // The helper is given the sandbox loader, this job's own loader and the adapter unit
            // URLs; it is tracked so close can shut it if it is Closeable.
            ClassLoader adapterClassloader = realms.track((ClassLoader) createClassloaderMethod.invoke(null, sandboxClassLoader, BootstrapJob.class.getClassLoader(), aduPaths));

            // Setup adapter proxy
            Class<?> adapterFactoryClass = Class.forName("org.renvano.ignite.migrationtools.adapter.core.factories.ComputeJobAdapterFactory", false, adapterClassloader);
            Method createAdapterMethod = adapterFactoryClass.getMethod("create", Ignite.class);
            // The factory receives the node's real Ignite instance, not the proxy.
            Object adapter = createAdapterMethod.invoke(null, context.ignite());

            // Create the proxy:
            Class<?> igniteProxy = Class.forName("org.renvano.ignite.migrationtools.adapter.internal.ignite2.proxies.IgniteProxy", false, sandboxClassLoader);
            Class<?> proxyUtils = Class.forName("org.renvano.ignite.migrationtools.adapter.internal.ProxyUtils", false, sandboxClassLoader);
            // createProxy is looked up by its IgniteProxy parameter type as loaded by the sandbox,
            // so the adapter must be an instance of that type; otherwise invoke throws
            // IllegalArgumentException.
            Method createProxy = proxyUtils.getMethod("createProxy", igniteProxy);

            // Return proxy
            return createProxy.invoke(null, adapter);
        } catch (Exception ex) {
            // Units acquired before the failure stay recorded in realms and are released when
            // executeAsync's block closes it.
            throw new IllegalStateException("Error setting up adapter", ex);
        }
    }

    private static UserFunction userFunction(BootstapJobArgs arg, ClassLoader sandboxClassLoader) {
        FunctionType funType = arg.getFunType();

        try {
            // By name: the class needs a public no-argument constructor, and its argument is
            // deserialized separately through the sandbox loader.
            if (funType != FunctionType.SERIALIZED) {
                Class<?> funClass = Class.forName(
                        arg.getFunName(),
                        false,
                        sandboxClassLoader);

                Object functionInstance = funClass.getConstructor().newInstance();

                @SuppressWarnings("DataFlowIssue")
                Object functionArgument = deserialize(arg.getFunArg(), sandboxClassLoader);

                return new UserFunction(funType, functionInstance, funClass, functionArgument);
            } else {
                assert arg.getFunArg() != null;

                // Serialized form: element 0 is the function object and element 1 its argument,
                // both resolved through the sandbox loader.
                Object[] serializable = (Object[]) deserialize(arg.getFunArg(), sandboxClassLoader);
                Object fun = serializable[0];
                // The declared type is discarded; the kind is derived from the deserialized
                // object, so a stored type is never SERIALIZED.
                return new UserFunction(functionTypeOf(fun), fun, fun.getClass(), serializable[1]);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new RuntimeException("Error parsing function arguments", e);
        }
    }

    private static FunctionType functionTypeOf(Object fun) {
        // Runnable is checked first, so an object that is both Runnable and Callable runs as
        // RUNNABLE and returns null.
        if (fun instanceof Runnable) {
            return FunctionType.RUNNABLE;
        }

        if (fun instanceof Callable<?>) {
            return FunctionType.CALLABLE;
        }

        // Anything else is treated as a closure and needs a public apply(Object) when invoked.
        return FunctionType.CLOSURE;
    }

    @Override
    public @Nullable Marshaller<BootstapJobArgs, byte[]> inputMarshaller() {
        return ByteArrayMarshaller.create();
    }

    @Override
    public @Nullable Marshaller<Object, byte[]> resultMarshaller() {
        return new Marshaller<>() {
            @Override
            public byte @Nullable [] marshal(@Nullable Object object) {
                // The finally clause releases the retained realms even if serialization throws, so
                // loaders and units do not stay held after a marshalling failure.
                try {
                    return RESULT_MARSHALLER.marshal(object);
                } finally {
                    JobRealms realms = BootstrapJob.this.realmsForMarshalling;
                    BootstrapJob.this.realmsForMarshalling = null;
                    if (realms != null) {
                        realms.close();
                    }
                }
            }

            @Override
            public @Nullable Object unmarshal(byte @Nullable [] raw) {
                // Unmarshalling happens on the receiving side and does not touch the realms.
                return RESULT_MARSHALLER.unmarshal(raw);
            }
        };
    }

    private static Object deserialize(byte[] payload, ClassLoader classLoader) throws IOException, ClassNotFoundException {
        // ClassLoaderObjectInputStream resolves class names through the given loader, letting
        // sandbox-only classes be deserialized here.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(payload);
                ClassLoaderObjectInputStream clos = new ClassLoaderObjectInputStream(classLoader, bais)) {
            return clos.readObject();
        }
    }

    /**
     * Owns everything one execution acquires: deployment units from the accessor and the class
     * loaders built over them, released together once the last holder closes.
     */
    private static class JobRealms implements AutoCloseable {
        private final DeploymentUnitAccessor duAccessor;

        private final List<DisposableDeploymentUnit> acquiredUnits = new ArrayList<>();

        private final List<Closeable> classLoaders = new ArrayList<>();

        /**
         * Starts at 1 for the try-with-resources owner; retain adds a holder for the result
         * marshaller.
         */
        private final AtomicInteger holders = new AtomicInteger(1);

        JobRealms(DeploymentUnitAccessor duAccessor) {
            this.duAccessor = duAccessor;
        }

        void retain() {
            this.holders.incrementAndGet();
        }

        /**
         * Each unit is acquired and recorded before its path is expanded, so close releases it
         * even if expansion fails. URL order follows unit order.
         */
        URL[] classpath(List<DeploymentUnit> deploymentUnits) {
            return deploymentUnits.stream()
                    .map(this::acquire)
                    .flatMap(ddu -> {
                        try {
                            // invokeExact needs the exact handle signature (Path)Stream, hence the
                            // casts.
                            return (Stream<URL>) BootstrapJob.CLASSPATH_COLLECTOR.invokeExact((Path) ddu.path());
                        } catch (Throwable e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .toArray(URL[]::new);
        }

        ClassLoader track(ClassLoader classLoader) {
            // Only Closeable loaders can be closed later; URLClassLoader is one, while the
            // helper-made adapter loader is kept only if it is one.
            if (classLoader instanceof Closeable) {
                this.classLoaders.add((Closeable) classLoader);
            }

            return classLoader;
        }

        @Override
        public void close() {
            // Only the call that brings the count to zero releases anything; earlier calls return.
            if (this.holders.decrementAndGet() > 0) {
                return;
            }

            // Loaders are closed before their units are released, and each failure is logged so
            // the rest are still processed.
            for (Closeable classLoader : this.classLoaders) {
                try {
                    classLoader.close();
                } catch (IOException e) {
                    LOG.warn("Could not close a job class loader [classLoader={}]", e, classLoader);
                }
            }

            for (DisposableDeploymentUnit unit : this.acquiredUnits) {
                try {
                    unit.release();
                } catch (RuntimeException e) {
                    LOG.warn("Could not release a deployment unit [unit={}]", e, unit);
                }
            }
        }

        private DisposableDeploymentUnit acquire(DeploymentUnit unit) {
            DisposableDeploymentUnit acquired = this.duAccessor.acquire(unit);
            acquiredUnits.add(acquired);
            return acquired;
        }
    }

    private static class UserFunction {
        private final FunctionType type;
        private final Object instance;
        private final Class<?> instanceClass;
        private final @Nullable Object argument;

        UserFunction(FunctionType type, Object instance, Class<?> instanceClass, @Nullable Object argument) {
            this.type = type;
            this.instance = instance;
            this.instanceClass = instanceClass;
            this.argument = argument;
        }

        @SuppressWarnings("unchecked")
        void injectIgnite(ClassLoader sandboxClassLoader, Object adapterProxy) {
            try {
                Class<? extends Annotation> annotation = (Class<? extends Annotation>) Class
                        .forName("org.apache.ignite.resources.IgniteInstanceResource", false, sandboxClassLoader);
                for (Field field : this.instance.getClass().getDeclaredFields()) {
                    if (field.isAnnotationPresent(annotation)) {
                        field.setAccessible(true);
                        field.set(this.instance, adapterProxy);
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException e) {
                throw new RuntimeException("Error injecting adapter instance", e);
            }
        }

        @Nullable Object invoke(ClassLoader sandboxClassLoader) throws Exception {
            // The context loader is switched for the call and restored in finally, even when the
            // function throws.
            ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(sandboxClassLoader);
                switch (this.type) {
                    case RUNNABLE:
                        ((Runnable) this.instance).run();
                        return null;
                    case CALLABLE:
                        return ((Callable<?>) this.instance).call();
                    case CLOSURE:
                        return this.applyClosure();
                    // Unreachable in practice, since userFunction never stores SERIALIZED.
                    default:
                        throw new IllegalStateException("Unknown function type: " + this.type);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(currentClassLoader);
            }
        }

        private @Nullable Object applyClosure() {
            Method applyMethod;
            try {
                // getMethod finds only a public apply(Object), declared or inherited.
                applyMethod = this.instanceClass.getMethod("apply", Object.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Error calling closure", e);
            }

            try {
                return applyMethod.invoke(this.instance, this.argument);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Error calling closure", e);
            } catch (InvocationTargetException e) {
                // The user's exception is rethrown unwrapped, checked or not, so the job fails
                // with the function's own error.
                throw ExceptionUtils.sneakyThrow(e.getCause());
            }
        }
    }

    static {
        // Reaches the internal UnitsClasspath.collectClasspath(Path) through a private lookup; if
        // it cannot be resolved, class initialization fails and the job class cannot be used.
        try {
            Class<?> c = Class.forName("org.apache.ignite.internal.deployunit.loader.UnitsClasspath");
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(c, MethodHandles.lookup());
            CLASSPATH_COLLECTOR = lookup.findStatic(c, "collectClasspath", MethodType.methodType(Stream.class, Path.class));
        } catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
