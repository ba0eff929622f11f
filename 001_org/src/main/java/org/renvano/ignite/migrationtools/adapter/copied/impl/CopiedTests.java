package org.renvano.ignite.migrationtools.adapter.copied.impl;

import org.renvano.ignite.migrationtools.adapter.copied.thick.GridCacheAbstractFullApiSelfTestBase;
import org.renvano.ignite.migrationtools.adapter.copied.thin.CacheAsyncTestBase;
import org.junit.jupiter.api.Nested;

/**
 * Groups the tests that have been copied from the apache ignite repository.
 */
public class CopiedTests {

    @Nested
    class CacheAsync {
        @Nested
        class WithoutExtraFields extends CacheAsyncTestBase {

            @Override
            protected boolean allowExtraFields() {
                return false;
            }
        }

        @Nested
        class WithExtraFields extends CacheAsyncTestBase {

            @Override
            protected boolean allowExtraFields() {
                return true;
            }
        }
    }

    /**
     * Same false/true split as CacheAsync, applied to the full API suite.
     */
    @Nested
    class GridCacheAbstractFullApiSelf {
        @Nested
        class WithoutExtraFields extends GridCacheAbstractFullApiSelfTestBase {

            @Override
            protected boolean allowExtraFields() {
                return false;
            }
        }

        @Nested
        class WithExtraFields extends GridCacheAbstractFullApiSelfTestBase {

            @Override
            protected boolean allowExtraFields() {
                return true;
            }
        }
    }
}
