/*
 * Runs a cache-style entry processor against one table row as a compute job, loading the processor
 * by class name from jars in a separate class realm. execute builds the key tuple from the
 * arguments and reads the row inside a transaction. It then wraps key and value for the processor
 * and calls its process method by reflection through a GenericEntry. Afterwards it writes back,
 * deletes or leaves the row according to that entry, and commits. ignite2Realm is built once in
 * the static initializer and shared by every call; if the environment variable
 * IGNITE_INTERFACE_ADAPTER_COMPUTE_FOLDER is unset, the class fails to initialise.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.JobExecutionContext;
import org.apache.ignite.marshalling.Marshaller;
import org.apache.ignite.sql.ColumnMetadata;
import org.apache.ignite.sql.ResultSet;
import org.apache.ignite.sql.SqlRow;
import org.apache.ignite.table.KeyValueView;
import org.apache.ignite.table.Tuple;
import org.apache.ignite.tx.Transaction;
import org.codehaus.plexus.classworlds.ClassWorld;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.codehaus.plexus.classworlds.realm.DuplicateRealmException;
import org.jetbrains.annotations.Nullable;

public class BinaryEntryProcessorComputeJob implements ComputeJob<Object, Object> {
    /**
     * Name of the multi-column wrapper class, which is loaded only through ignite2Realm;
     * unwrapTupleFromBinaryObject matches values against it by name, since its Class object comes
     * from the realm rather than being named in this code.
     */
    public static final String TUPLE_BINARY_OBJECT_IMPL = "org.renvano.ignite.migrationtools.adapter.binary.TupleBinaryObjectImpl";

    /**
     * Set once by the static initializer and read by every job using this class; the processor
     * class, GenericEntry and the wrapper class are all loaded from it.
     */
    private static ClassRealm ignite2Realm;

    static {
        // The realm with all the classes needed to execute
        ClassWorld world = new ClassWorld();
        try {
            // The parent realm exposes this job's loader through a filter that passes only
            // org.apache.ignite.table.Tuple, so the jar classes and this job share one Tuple
            // class, which the wrapper constructor lookup with Tuple.class depends on.
            ClassRealm parentRealm = world.newRealm("parent-realm", BinaryEntryProcessorComputeJob.class.getClassLoader(), name -> "org.apache.ignite.table.Tuple".equals(name));

            // Create realm with ignite.2 classes
            String baseFolder = System.getenv("IGNITE_INTERFACE_ADAPTER_COMPUTE_FOLDER");
            if (baseFolder == null) {
                throw new RuntimeException("Empty environment variable: IGNITE_INTERFACE_ADAPTER_COMPUTE_FOLDER");
            }
            // A null base loader leaves the realm with just the jar URLs and, once its parent is
            // set below, the filtered parent realm.
            ignite2Realm = world.newRealm("ignite-2-realm", null);
            File base = new File(baseFolder);
            // Only files ending in .jar directly inside the folder are added; subfolders are not
            // searched.
            for (File jarFile : base.listFiles((dir, name) -> name.endsWith(".jar"))) {
                ignite2Realm.addURL(jarFile.toURI().toURL());
            }

            ignite2Realm.setParentRealm(parentRealm);
            ignite2Realm.display();
        } catch (MalformedURLException | DuplicateRealmException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Loads the class through ignite2Realm and calls its no-argument constructor, made accessible
     * so non-public constructors also work; a class without one throws NoSuchMethodException.
     */
    private static Object createProcessor(String processorClassName) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        Class<?> processorKlass = ignite2Realm.loadClass(processorClassName);
        Constructor<?> constructor = processorKlass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Arguments are laid out as processor class name, table name, key column count n, then n
     * name/value pairs, then the arguments passed on to process. With n = 2 the pairs sit at
     * indexes 3 to 6 and the passed-on arguments start at 2 * 2 + 3 = 7.
     */
    public Object execute(JobExecutionContext context, Object... args) {
        String processorClassName = (String) args[0];
        String tableName = (String) args[1];
        int numPkArgs = (int) args[2];
        Tuple keyTuple = Tuple.create(numPkArgs);
        for (int i = 0; i < numPkArgs; ++i) {
            int keyIdx = 3 + 2 * i;
            keyTuple.set((String) args[keyIdx], args[keyIdx + 1]);
        }
        Object[] remainingArgs = Arrays.copyOfRange(args, 2 * numPkArgs + 3, args.length);

        KeyValueView<Tuple, Tuple> table = context.ignite().tables().table(tableName).keyValueView();
        // One transaction from the read to the write, so a processor running beside this one on
        // the same key cannot overwrite its update unseen.
        Transaction tx = context.ignite().transactions().begin();

        try {
            // A missing row gives null, which wrapTupleInBinaryObject passes on, so the entry
            // starts with no value.
            Tuple valueTuple = table.get(tx, keyTuple);
            Object processorInstance = createProcessor(processorClassName);
            Object keyObject = this.wrapTupleInBinaryObject(keyTuple);
            // Single-column tuples reach the processor as their plain value, wider ones as a
            // wrapper object from the realm.
            Object valueObj = this.wrapTupleInBinaryObject(valueTuple);

            // Create the mutable entry
            Class<?> entryClass = ignite2Realm.loadClass("org.renvano.ignite.migrationtools.adapter.compute.GenericEntry");
            // GenericEntry is loaded through the realm, like the processor, rather than referenced
            // directly, and is then reached only by reflection.
            Object mutableEntry = ConstructorUtils.invokeConstructor(entryClass, keyObject, valueObj);

            // Execute the process
            System.out.println("Executing processor...");
            // process is looked up by name and argument types at run time; the passed-on arguments
            // go as one array, and its result is returned to the caller after the commit.
            Object ret = MethodUtils.invokeMethod(processorInstance, "process", mutableEntry, remainingArgs);
            System.out.println("Finished executing processor");

            // Save the new entry in the table, or delete it when the processor removed it
            Object newValue = MethodUtils.invokeMethod(mutableEntry, "getValue");
            // A removed entry deletes the row; a null value that was never set, as when a missing
            // row is left untouched, writes nothing.
            if ((boolean) MethodUtils.invokeMethod(mutableEntry, "isRemoved")) {
                table.remove(tx, keyTuple);
            } else if (newValue != null) {
                // The supplier defers the column lookup, so the SQL metadata query runs only when
                // there was no row and the new value is a plain value rather than a wrapper.
                Supplier<Tuple> columns = () -> valueTuple != null ? valueTuple : valueColumn(context, tableName, keyTuple);
                table.put(tx, keyTuple, this.unwrapTupleFromBinaryObject(columns, newValue));
            }
            tx.commit();

            return ret;
        } catch (Exception ex) {
            tx.rollback();
            throw new RuntimeException(ex);
        }
    }

    @Override
    public @Nullable CompletableFuture executeAsync(JobExecutionContext context, @Nullable Object o) {
        // The input must already be the argument array that execute expects; execute then runs on
        // the common fork-join pool.
        return CompletableFuture.supplyAsync(() -> this.execute(context, (Object[]) o));
    }

    @Override
    public Marshaller<Object, byte[]> inputMarshaller() {
        // Input and result use the same marshaller type, each built with this class's loader.
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }

    @Override
    public Marshaller<Object, byte[]> resultMarshaller() {
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }

    /**
     * The value column of a table with one, as the table names it, for a key that had no row; a
     * plain value has no column to go to in a table with several.
     */
    private static Tuple valueColumn(JobExecutionContext context, String tableName, Tuple keyTuple) {
        // LIMIT 0 returns no rows; only the result metadata is used, to list the table's columns.
        // For a table with columns ID and NAME and a key holding ID, the list is [NAME] and the
        // result is a tuple NAME = null.
        try (ResultSet<SqlRow> rows = context.ignite().sql().execute(null, "SELECT * FROM " + tableName + " LIMIT 0")) {
            List<String> columns = rows.metadata().columns().stream().map(ColumnMetadata::name)
                    .filter(name -> keyTuple.columnIndex(name) < 0).collect(Collectors.toList());
            // Zero or several non-key columns leave no single column for the value, so this throws
            // and execute rolls back.
            if (columns.size() != 1) {
                throw new IllegalStateException("A plain value cannot be stored in " + tableName + ", which has value columns " + columns);
            }
            return Tuple.create().set(columns.get(0), null);
        }
    }

    private @Nullable Object wrapTupleInBinaryObject(@Nullable Tuple tuple) {
        if (tuple == null) {
            return null;
        } else if (tuple.columnCount() == 1) {
            return tuple.value(0);
        }

        try {
            Class<?> tupleClass = ignite2Realm.loadClass(TUPLE_BINARY_OBJECT_IMPL);
            Constructor<?> constructor = tupleClass.getDeclaredConstructor(Tuple.class);
            return constructor.newInstance(tuple);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private Tuple unwrapTupleFromBinaryObject(Supplier<Tuple> valueColumns, Object wrappedValue) {
        if (TUPLE_BINARY_OBJECT_IMPL.equals(wrappedValue.getClass().getName())) {
            try {
                // We need to access it using invoke method
                return (Tuple) MethodUtils.invokeMethod(wrappedValue, "getActual");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            // Single value tuple, we need to set the first column
            Tuple tuple = valueColumns.get();
            // The plain value replaces the first column of a copy of the supplied tuple, which is
            // either the row read earlier or valueColumn's one-column tuple; the original is left
            // unchanged.
            return Tuple.copy(tuple).set(tuple.columnName(0), wrappedValue);
        }
    }
}
