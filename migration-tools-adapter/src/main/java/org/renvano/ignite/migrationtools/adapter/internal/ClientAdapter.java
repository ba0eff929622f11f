package org.renvano.ignite.migrationtools.adapter.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.migrationtools.types.InspectedField;
import org.apache.ignite.migrationtools.types.TypeInspector;
import org.apache.ignite3.catalog.ColumnType;
import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.internal.client.proto.TuplePart;
import org.apache.ignite3.internal.client.table.ClientColumn;
import org.apache.ignite3.internal.client.table.ClientSchema;
import org.apache.ignite3.internal.client.table.ClientTable;
import org.apache.ignite3.internal.marshaller.ExtendedMarshallersProvider;
import org.apache.ignite3.lang.util.IgniteNameUtils;
import org.apache.ignite3.table.QualifiedName;
import org.apache.ignite3.table.Table;
import org.apache.ignite3.table.mapper.Mapper;
import org.apache.ignite3.tx.Transaction;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.MapperUtils;
import org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeDescriptor;
import org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry;
import org.jetbrains.annotations.Nullable;

/**
 * Caches as Ignite 3 tables of the PUBLIC schema, one table per cache, named after the cache.
 *
 * <p>A table's key and value types come from the registry's hints first, else from the cache
 * configuration's QueryEntity; a cache with neither holds any objects. The types chosen when a
 * table is created are registered, so other clients open the table with the same types. A natively
 * supported type is one column (ID for the key, VAL for the value); a list, an array or an untyped
 * object is one VARBINARY column holding JSON; a POJO's fields of natively supported types are
 * columns, and with extra fields allowed the value gets the __EXTRA__ column for the rest.
 *
 * <p>Steps that call the registry, which blocks, run off the client's network threads.
 */
public class ClientAdapter {
    private static final String SCHEMA = "PUBLIC";

    private static final String EXTRA_COLUMN = "__EXTRA__";

    private final IgniteClient client;

    private final TableTypeRegistry tableTypeRegistry;

    private final MapperUtils mapperUtils;

    private final Supplier<Transaction> txSupplier;

    /**
     * The caches run outside any transaction.
     */
    public ClientAdapter(IgniteClient client, TableTypeRegistry tableTypeRegistry, MapperUtils mapperUtils) {
        this(client, tableTypeRegistry, mapperUtils, () -> null);
    }

    /**
     * The caches run in the transaction that the supplier gives at each operation, if any.
     */
    public ClientAdapter(IgniteClient client, TableTypeRegistry tableTypeRegistry, MapperUtils mapperUtils, Supplier<Transaction> txSupplier) {
        this.client = client;
        this.tableTypeRegistry = tableTypeRegistry;
        this.mapperUtils = mapperUtils;
        this.txSupplier = txSupplier;
        ExtendedMarshallersProvider.install(client.tables());
    }

    public static CompletableFuture<ClientSchema> getLatestSchemaForTable(ClientTable table) {
        return table.getLatestSchema();
    }

    public <K, V> CompletableFuture<CacheAdapter<K, V>> createCache(CacheConfiguration<K, V> cfg) {
        try {
            CacheTypes types = typesFor(cfg);
            return this.client.sql().executeAsync(null, createTableSql(cfg.getName(), types))
                    .thenComposeAsync(rs -> {
                        this.tableTypeRegistry.registerTypesForTable(cfg.getName(),
                                new TableTypeDescriptor(types.keyClass.getName(), types.valueClass.getName()));
                        return this.<K, V>open(cfg.getName(), types);
                    });
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public <K, V> CompletableFuture<CacheAdapter<K, V>> getOrCreateCache(CacheConfiguration<K, V> cfg) {
        return this.client.tables().tableAsync(tableName(cfg.getName()))
                .thenComposeAsync(table -> table != null ? this.<K, V>cacheAsync(cfg.getName()) : createCache(cfg));
    }

    /**
     * Null when the cache has no table.
     */
    public @Nullable <K, V> CacheAdapter<K, V> cache(String name) {
        return this.<K, V>cacheAsync(name).join();
    }

    public CompletableFuture<Collection<String>> cacheNames() {
        return this.client.tables().tablesAsync()
                .thenApply(tables -> tables.stream()
                        .map(Table::qualifiedName)
                        .filter(n -> SCHEMA.equals(n.schemaName()))
                        .map(QualifiedName::objectName)
                        .collect(Collectors.toList()));
    }

    public CompletableFuture<Void> destroyCache(String name) {
        return this.client.sql().executeAsync(null, "DROP TABLE " + tableName(name).toCanonicalForm())
                .thenAccept(rs -> { });
    }

    public void close() throws Exception {
        this.client.close();
    }

    private <K, V> CompletableFuture<CacheAdapter<K, V>> cacheAsync(String name) {
        return this.client.tables().tableAsync(tableName(name)).thenComposeAsync(table -> {
            if (table == null) {
                return CompletableFuture.completedFuture(null);
            }
            TableTypeDescriptor hints = this.tableTypeRegistry.typesForTable(name);
            if (hints != null) {
                return open(name, typesFor(name, hints.keyClassName(), hints.valueClassName(), null));
            }
            // A table made elsewhere, with no hints: one-column parts take their column's type.
            return getLatestSchemaForTable((ClientTable) table).thenCompose(schema -> open(name,
                    new CacheTypes(columnClass(schema, TuplePart.KEY), columnClass(schema, TuplePart.VAL), null, null)));
        });
    }

    private <K, V> CompletableFuture<CacheAdapter<K, V>> open(String name, CacheTypes types) {
        return this.client.tables().tableAsync(tableName(name)).thenCompose(table -> {
            ClientTable clientTable = (ClientTable) table;
            return getLatestSchemaForTable(clientTable).thenApply(schema -> {
                try {
                    Mapper<K> keyMapper = (Mapper<K>) this.mapperUtils.createMapper(schema, types.keyClass, TuplePart.KEY,
                            fieldMapping(types.keyClass, schema, TuplePart.KEY));
                    Mapper<V> valueMapper = (Mapper<V>) this.mapperUtils.createMapper(schema, types.valueClass, TuplePart.VAL,
                            fieldMapping(types.valueClass, schema, TuplePart.VAL));
                    String sqlTable = types.sqlTable != null ? types.sqlTable : types.valueClass.getSimpleName();
                    return new CacheAdapter<>(this, this.client.sql(), clientTable, keyMapper, valueMapper, this.txSupplier,
                            new CacheTableReference(name, sqlTable));
                } catch (Exception e) {
                    throw new IllegalStateException("Could not map the table of cache " + name, e);
                }
            });
        });
    }

    private CacheTypes typesFor(CacheConfiguration<?, ?> cfg) {
        TableTypeDescriptor hints = this.tableTypeRegistry.typesForTable(cfg.getName());
        QueryEntity entity = cfg.getQueryEntities().isEmpty() ? null : cfg.getQueryEntities().iterator().next();
        if (hints != null) {
            return typesFor(cfg.getName(), hints.keyClassName(), hints.valueClassName(), entity);
        } else if (entity != null) {
            return typesFor(cfg.getName(), entity.findKeyType(), entity.findValueType(), entity);
        }
        return new CacheTypes(Object.class, Object.class, null, null);
    }

    private static CacheTypes typesFor(String name, String keyClassName, String valueClassName, @Nullable QueryEntity entity) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return new CacheTypes(ClassUtils.getClass(loader, keyClassName), ClassUtils.getClass(loader, valueClassName),
                    entity == null ? null : entity.getTableName(), entity == null || entity.getFields().isEmpty() ? null : entity.getFields().keySet());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Could not load the types of cache " + name, e);
        }
    }

    private String createTableSql(String name, CacheTypes types) {
        Map<String, String> keyColumns = columns(types.keyClass, "ID", null, Map.of());
        Map<String, String> columns = new LinkedHashMap<>(keyColumns);
        columns.putAll(columns(types.valueClass, "VAL", types.valueFields, keyColumns));
        if (this.mapperUtils.allowsExtraFields() && isPojo(types.valueClass)) {
            columns.put(EXTRA_COLUMN, "VARBINARY");
        }
        return "CREATE TABLE " + tableName(name).toCanonicalForm() + " ("
                + columns.entrySet().stream().map(e -> quoted(e.getKey()) + " " + e.getValue())
                        .collect(Collectors.joining(", "))
                + ", PRIMARY KEY (" + keyColumns.keySet().stream().map(ClientAdapter::quoted).collect(Collectors.joining(", "))
                + "))";
    }

    /** A column name in quotes, so a name that is an SQL keyword, such as YEAR, is still a column. */
    private static String quoted(String column) {
        return '"' + column + '"';
    }

    /**
     * The columns of one part of the row, by name with their SQL types. A POJO's fields are named in
     * upper case; fields whose name the key already took stay out.
     */
    private static Map<String, String> columns(Class<?> klass, String singleColumn, @Nullable Collection<String> declaredFields,
            Map<String, String> taken) {
        Map<String, String> columns = new LinkedHashMap<>();
        if (Mapper.nativelySupported(klass)) {
            columns.put(singleColumn, sqlType(klass));
        } else if (!isPojo(klass)) {
            columns.put(singleColumn, "VARBINARY");
        } else {
            for (InspectedField field : TypeInspector.inspectType(klass)) {
                String column = field.fieldName().toUpperCase();
                Class<?> type = loadOrNull(field.typeName());
                if (type != null && Mapper.nativelySupported(type) && !taken.containsKey(column)
                        && (declaredFields == null || declaredFields.stream().anyMatch(field.fieldName()::equalsIgnoreCase))) {
                    columns.put(column, sqlType(type));
                }
            }
        }
        return columns;
    }

    private static Map<String, String> fieldMapping(Class<?> klass, ClientSchema schema, TuplePart part) {
        Map<String, String> mapping = new LinkedHashMap<>();
        if (isPojo(klass)) {
            List<String> columnNames = new ArrayList<>();
            for (ClientColumn c : schema.columns(part)) {
                columnNames.add(c.name());
            }
            for (InspectedField field : TypeInspector.inspectType(klass)) {
                if (columnNames.contains(field.fieldName().toUpperCase())) {
                    mapping.put(field.fieldName().toUpperCase(), field.fieldName());
                }
            }
        }
        return mapping;
    }

    private static Class<?> columnClass(ClientSchema schema, TuplePart part) {
        ClientColumn[] columns = schema.columns(part);
        if (columns.length != 1) {
            throw new IllegalStateException("No type hints for a table with " + columns.length + " " + part + " columns");
        }
        return columns[0].type().javaClass();
    }

    private static boolean isPojo(Class<?> klass) {
        return !Mapper.nativelySupported(klass) && !klass.isArray() && !Collection.class.isAssignableFrom(klass) && klass != Object.class;
    }

    private static String sqlType(Class<?> klass) {
        return ColumnType.of(klass).typeName();
    }

    private static @Nullable Class<?> loadOrNull(String className) {
        try {
            return ClassUtils.getClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A cache name that is a plain SQL identifier names its table as SQL does, in upper case; any
     * other name is kept as it is.
     */
    private static QualifiedName tableName(String cacheName) {
        return QualifiedName.of(SCHEMA, cacheName.matches("[A-Za-z_][A-Za-z0-9_]*") ? cacheName : IgniteNameUtils.quoteIfNeeded(cacheName));
    }

    /**
     * The Java types of a cache, the Ignite 2 SQL table its QueryEntity names, and the fields it
     * declares.
     */
    private static final class CacheTypes {
        private final Class<?> keyClass;

        private final Class<?> valueClass;

        @Nullable
        private final String sqlTable;

        @Nullable
        private final Collection<String> valueFields;

        private CacheTypes(Class<?> keyClass, Class<?> valueClass, @Nullable String sqlTable, @Nullable Collection<String> valueFields) {
            this.keyClass = keyClass;
            this.valueClass = valueClass;
            this.sqlTable = sqlTable;
            this.valueFields = valueFields;
        }
    }
}
