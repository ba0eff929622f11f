/*
 * Exposes cache-style key-value, SQL and scan operations over one Ignite 3 client table. The
 * constructor builds a key-value view from the key and value mappers. Most single-key and bulk
 * operations forward to that view's async methods, while whole-table removal and counting run SQL
 * statements. Every operation asks the transaction supplier for the current transaction at call
 * time, and a null result means the call runs outside a transaction. SQL field queries are
 * rewritten against the cache's schema and table before they execute, and scan queries combine a
 * full-table SELECT with marshallers taken from the latest table schema.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.cache.Cache;
import javax.cache.CacheException;

import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.internal.util.GridArgumentCheck;
import org.apache.ignite.transactions.TransactionException;
import org.apache.ignite3.internal.client.proto.TuplePart;
import org.apache.ignite3.internal.client.table.ClientSchema;
import org.apache.ignite3.internal.client.table.ClientTable;
import org.apache.ignite3.internal.marshaller.Marshaller;
import org.apache.ignite3.internal.sql.SyncResultSetAdapter;
import org.apache.ignite3.sql.IgniteSql;
import org.apache.ignite3.sql.ResultSet;
import org.apache.ignite3.sql.SqlRow;
import org.apache.ignite3.sql.Statement;
import org.apache.ignite3.table.KeyValueView;
import org.apache.ignite3.table.QualifiedName;
import org.apache.ignite3.table.mapper.Mapper;
import org.apache.ignite3.table.mapper.PojoMapper;
import org.apache.ignite3.table.mapper.TypeConverter;
import org.apache.ignite3.tx.Transaction;
import org.renvano.ignite.migrationtools.adapter.internal.sql.AffectedRowsFieldsQueryCursorImpl;
import org.renvano.ignite.migrationtools.adapter.internal.sql.FieldsQueryCursorImpl;
import org.renvano.ignite.migrationtools.adapter.internal.sql.QueryTransformer;
import org.renvano.ignite.migrationtools.adapter.internal.sql.QueryTransformerUtils;

/**
 * A bridge from the Ignite 2 API to the Ignite 3 API.
 *
 * @param <K> Key Type
 * @param <V> Value Type
 */
public class CacheAdapter<K, V> {

    /**
     * Only destroy uses this, and it passes the cache name to it.
     */
    private final ClientAdapter clientAdapter;
    private final IgniteSql sql;
    private final ClientTable clientTable;
    private final KeyValueView<K, V> kvView;
    /**
     * Read again on every operation rather than cached, so each call binds to whatever transaction
     * is current at that moment; null means no transaction.
     */
    private final Supplier<Transaction> txSupplier;

    /**
     * The mappers are assigned only in the constructor and are used three ways: to build kvView,
     * to find column converters for SQL results, and to pick marshallers for scan results.
     */
    private Mapper<K> keyMapper;
    private Mapper<V> valueMapper;
    /**
     * Supplies the schema and table names that QueryTransformer uses when rewriting SQL field
     * queries.
     */
    private CacheTableReference cacheInfo;

    /**
     * Default Constructor.
     *
     * @param clientAdapter Client Adapter (required for destroying the cache).
     * @param sql Handler for Ignite 3 Sql Queries
     * @param clientTable Ignite 3 Client Table
     * @param txSupplier Transaction Supplier
     */
    public CacheAdapter(ClientAdapter clientAdapter, IgniteSql sql, ClientTable clientTable, Mapper<K> keyMapper, Mapper<V> valueMapper,
            Supplier<Transaction> txSupplier, CacheTableReference cacheRef) {
        this.clientAdapter = clientAdapter;
        this.sql = sql;
        this.clientTable = clientTable;
        this.keyMapper = keyMapper;
        this.valueMapper = valueMapper;
        this.txSupplier = txSupplier;
        // Built once, so kvView always uses the same mappers that are stored in keyMapper and
        // valueMapper.
        this.kvView = this.clientTable.keyValueView(keyMapper, valueMapper);
        this.cacheInfo = cacheRef;
    }

    /**
     * Throws NullPointerException before any remote call if the collection itself or any element
     * is null; for example, a set holding one null key is rejected here.
     */
    private static void notNull(Collection<?> set, String name) {
        GridArgumentCheck.notNull(set, name);

        // Additionally check that there are no null elements.
        if (set.stream().anyMatch(Objects::isNull)) {
            throw new NullPointerException("Ouch! Argument cannot be null: " + name + " cannot contain null values");
        }
    }

    private static void notNull(Map<?, ?> map, String name) {
        GridArgumentCheck.notNull(map, name);

        // Each entry is checked, so a map with a null key or a null value fails the same way as a
        // null map.
        if (map.entrySet().stream().anyMatch(e -> e == null || e.getKey() == null || e.getValue() == null)) {
            throw new NullPointerException("Ouch! Argument cannot be null: " + name + " cannot contain null keys or values");
        }
    }

    public ClientTable getClientTable() {
        return clientTable;
    }

    public IgniteSql getSql() {
        return sql;
    }

    public Mapper<K> getKeyMapper() {
        return keyMapper;
    }

    public Mapper<V> getValueMapper() {
        return valueMapper;
    }

    public boolean isInTransaction() {
        return txSupplier.get() != null;
    }

    public String getName() {
        // Parses the table's qualified name and keeps only the object name, which drops any schema
        // prefix; destroy relies on this short name.
        return QualifiedName.parse(this.clientTable.name()).objectName();
    }

    public CompletableFuture<V> get(K key) {
        return this.kvView.getAsync(this.txSupplier.get(), key);
    }

    public CompletableFuture<Map<K, V>> getAll(Set<? extends K> keys) throws TransactionException {
        notNull(keys, "keys");
        // The unchecked cast passes the caller's set through unchanged.
        return this.kvView.getAllAsync(this.txSupplier.get(), (Collection<K>) keys);
    }

    public CompletableFuture<Boolean> containsKey(K key) throws TransactionException {
        return this.kvView.containsAsync(this.txSupplier.get(), key);
    }

    public CompletableFuture<Boolean> containsKeys(Set<? extends K> keys) throws TransactionException {
        // Reads every requested key in one call and then compares the returned keys with the
        // requested ones; unlike getAll, this method does not check for null keys.
        return this.kvView.getAllAsync(this.txSupplier.get(), (Collection<K>) keys)
                .thenApply(res -> {
                   Set<K> foundKeys = res.keySet();
                    // A quick exit: if 3 keys are requested and only 2 come back, the result is
                    // false without running containsAll.
                    if (foundKeys.size() < keys.size()) {
                        return false;
                    }

                    return foundKeys.containsAll(keys);
                });
    }

    public CompletableFuture<Void> put(K key, V val) throws TransactionException {
        GridArgumentCheck.notNull(key, "key", val, "value");
        return this.kvView.putAsync(this.txSupplier.get(), key, val);
    }

    public CompletableFuture<V> getAndPut(K key, V val) throws TransactionException {
        GridArgumentCheck.notNull(key, "key", val, "value");
        return this.kvView.getAndPutAsync(this.txSupplier.get(), key, val);
    }

    public CompletableFuture<V> getAndPutIfAbsent(K key, V val) throws TransactionException {
        // Throws synchronously instead of returning a failed future.
        throw new UnsupportedOperationException("Will be implemented soon: IGNITE-22568");
    }

    public CompletableFuture<Void> putAll(Map<? extends K, ? extends V> map) throws TransactionException {
        notNull(map, "map");
        return this.kvView.putAllAsync(this.txSupplier.get(), (Map<K, V>) map);
    }

    /**
     * Unlike put, this method does no null check on its arguments.
     */
    public CompletableFuture<Boolean> putIfAbsent(K key, V val) {
        return this.kvView.putIfAbsentAsync(this.txSupplier.get(), key, val);
    }

    public CompletableFuture<Boolean> remove(K key) throws TransactionException {
        GridArgumentCheck.notNull(key, "key");
        return this.kvView.removeAsync(this.txSupplier.get(), key);
    }

    public CompletableFuture<Boolean> remove(K key, V oldVal) throws TransactionException {
        // Only oldVal is checked here; key goes to the view unchecked.
        GridArgumentCheck.notNull(oldVal, "oldVal");
        return this.kvView.removeAsync(this.txSupplier.get(), key, oldVal);
    }

    public CompletableFuture<V> getAndRemove(K key) throws TransactionException {
        GridArgumentCheck.notNull(key, "key");
        return this.kvView.getAndRemoveAsync(this.txSupplier.get(), key);
    }

    public CompletableFuture<Boolean> replace(K key, V oldVal, V newVal) throws TransactionException {
        GridArgumentCheck.notNull(key, "key", oldVal, "oldVal", newVal, "newVal");
        return this.kvView.replaceAsync(this.txSupplier.get(), key, oldVal, newVal);
    }

    public CompletableFuture<Boolean> replace(K key, V val) throws TransactionException {
        GridArgumentCheck.notNull(key, "key", val, "val");
        return this.kvView.replaceAsync(this.txSupplier.get(), key, val);
    }

    public CompletableFuture<V> getAndReplace(K key, V val) {
        GridArgumentCheck.notNull(key, "key", val, "val");
        return this.kvView.getAndReplaceAsync(this.txSupplier.get(), key, val);
    }

    public CompletableFuture<Void> removeAll() {
        // Deletes every row of the table through SQL in the current transaction, and the returned
        // result set is discarded.
        return this.sql.executeAsync(this.txSupplier.get(), "DELETE FROM " + clientTable.name() + ";")
                .thenAccept(rs -> {});
    }

    public CompletableFuture<Void> removeAll(Set<? extends K> keys) throws TransactionException {
        notNull(keys, "key");
        // The view's result is dropped so callers only learn when the removal has finished.
        return this.kvView.removeAllAsync(this.txSupplier.get(), (Collection<K>) keys)
                .thenRun(() -> {});
    }

    public CompletableFuture<Void> clear() {
        // Fails if a transaction is current. removeAll then reads the supplier again, which the
        // assertion has just found to return null.
        assertNotInTransaction();
        return this.removeAll();
    }

    public CompletableFuture<Void> clear(K key) {
        assertNotInTransaction();
        // An explicit null transaction is passed, so the removal always runs outside any
        // transaction.
        return this.kvView.removeAsync(null, key)
                .thenAccept(r -> {});
    }

    public CompletableFuture<Void> clearAll(Set<? extends K> keys) {
        assertNotInTransaction();
        return this.kvView.removeAllAsync(null, (Collection<K>) keys)
                .thenAccept(ks -> {});
    }

    public CompletableFuture<Void> destroy() {
        return this.clientAdapter.destroyCache(getName());
    }

    public CompletableFuture<Long> size(CachePeekMode ... peekModes) {
        // ArrayUtils.getLength gives 0 for a null array, so a call with no peek modes is accepted.
        // Only the first mode is checked, so (PRIMARY, BACKUP) passes while (BACKUP) throws.
        if (ArrayUtils.getLength(peekModes) != 0 && !CachePeekMode.PRIMARY.equals(peekModes[0])) {
            throw new UnsupportedOperationException("Only CachePeekMode.PRIMARY is supported ATM.");
        }

        return this.sql.executeAsync(this.txSupplier.get(), "SELECT COUNT(*) FROM " + clientTable.name() + ";")
                .thenApply(rs -> {
                    // COUNT(*) returns a single row, so only the first page is read; an empty page
                    // is treated as a failure.
                    Iterator<SqlRow> it = rs.currentPage().iterator();
                    if (!it.hasNext()) {
                        throw new CacheException("Unexpected problem running query.");
                    }
                    SqlRow row = it.next();
                    return row.longValue(0);
                });
    }

    @SuppressWarnings("unchecked")
    public <R> CompletableFuture<QueryCursor<R>> query(Query<R> qry) {
        // SQL field queries run synchronously and are wrapped in a future that is already
        // complete. Scan queries stay asynchronous. Any other query type throws right away instead
        // of returning a failed future.
        if (qry instanceof SqlFieldsQuery) {
            return CompletableFuture.completedFuture((QueryCursor<R>) query((SqlFieldsQuery) qry));
        } else if (qry instanceof ScanQuery) {
            return (CompletableFuture<QueryCursor<R>>) (CompletableFuture) query((ScanQuery<K, V>) qry);
        } else {
            throw new UnsupportedOperationException("Only SqlFieldsQuery and ScanQueries are currently supported.");
        }
    }

    public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        SqlNode transformedNode;
        try {
            // A new transformer is made for each query because it records whether the parsed SQL
            // referred to _KEY or _VAL.
            QueryTransformer transformer = new QueryTransformer(this.getName(), cacheInfo.getSchema(), cacheInfo.getTable());
            transformedNode = QueryTransformerUtils.transformQuery(transformer, qry.getSql());

            // The rewrite runs first, and the query is rejected only afterwards if either special
            // column was referenced.
            if (transformer.hasRefTo_Key() || transformer.hasRefTo_Val()) {
                throw new UnsupportedOperationException("Query with _KEY and _VAL columns is not supported.");
            }
        } catch (SqlParseException e) {
            // A parse failure is rethrown unchecked with the parser's exception as the cause.
            throw new RuntimeException(e);
        }

        String sqlStr = QueryTransformerUtils.toSqlStr(transformedNode);
        // Decides the cursor type: statements that SqlKind classes as queries yield row cursors,
        // and anything else, such as DML, yields an affected-rows cursor.
        boolean isQry = transformedNode.isA(SqlKind.QUERY);

        // For each column name, the key mapper is asked first and the value mapper second, and
        // only when they are PojoMappers; a column known to both uses the key's converter, and
        // null means no conversion.
        Function<String, TypeConverter<?, ?>> fieldConverters = colName -> {
            if (this.keyMapper instanceof PojoMapper) {
                TypeConverter<Object, Object> c = ((PojoMapper) this.keyMapper).converterForColumn(colName);
                if (c != null) {
                    return c;
                }
            }

            if (this.valueMapper instanceof PojoMapper) {
                TypeConverter<Object, Object> c = ((PojoMapper) this.valueMapper).converterForColumn(colName);
                if (c != null) {
                    return c;
                }
            }

            return null;
        };

        // Blocks until the statement runs, passing the query's arguments through as bind
        // parameters.
        ResultSet<SqlRow> results = this.sql.execute(this.txSupplier.get(), sqlStr, qry.getArgs());
        return isQry
                ? new FieldsQueryCursorImpl(results, fieldConverters)
                : new AffectedRowsFieldsQueryCursorImpl(results);
    }

    public CompletableFuture<QueryCursor<Cache.Entry<K, V>>> query(ScanQuery<K, V> query) {
        // Only plain scans are served, meaning no filter and no partition.
        if (query.getFilter() == null && query.getPartition() == null) {
            // The schema lookup starts alongside the SELECT; each marshaller is taken for its own
            // tuple part, key or value, from the same schema version.
            CompletableFuture<Triple<ClientSchema, Marshaller, Marshaller>> clientSchemaFut = ClientAdapter
                    .getLatestSchemaForTable(clientTable)
                    .thenApply(clientSchema -> {
                        Marshaller keyMarshaller = clientSchema.getMarshaller(this.keyMapper, TuplePart.KEY);
                        Marshaller valMarshaller = clientSchema.getMarshaller(this.valueMapper, TuplePart.VAL);
                        return Triple.of(clientSchema, keyMarshaller, valMarshaller);
                    });

            // The page size comes from the scan query, and the canonical qualified name is used so
            // that schema and case resolve exactly.
            Statement stm = sql.statementBuilder()
                    .query("SELECT * FROM " + clientTable.qualifiedName().toCanonicalForm())
                    .pageSize(query.getPageSize())
                    .build();

            // thenCombine waits for both the result set and the schema before building the cursor.
            // The cursor's removal callback deletes an entry only if it still holds the scanned
            // value, and it blocks on join.
            return sql.executeAsync(this.txSupplier.get(), stm)
                    .thenApply(SyncResultSetAdapter::new)
                    .thenCombine(clientSchemaFut, (rs, schemaCtx) ->
                            new ScanQueryCursor<K, V>(
                                    rs,
                                    schemaCtx.getLeft(),
                                    schemaCtx.getMiddle(),
                                    schemaCtx.getRight(),
                                    e -> CacheAdapter.this.remove(e.getKey(), e.getValue()).join())
                    );
        } else {
            // Returned as a failed future rather than thrown, so callers see this error only when
            // they wait on the result.
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Filter and Partition are currently not"
            + " supported for ScanQueries."));
        }
    }

    /**
     * Guards the clear methods: they throw CacheException while the supplier reports an active
     * transaction.
     */
    private void assertNotInTransaction() {
        if (this.txSupplier.get() != null) {
            throw new CacheException("Cannot call clear methods inside a transaction.");
        }
    }
}
