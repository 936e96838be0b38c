// Stand-in Jira host: the ActiveObjects service, on Active Objects' own EntityManager over H2 with
// the Atlassian table and column names.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.CachingNameConverters;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Implements ActiveObjects directly on Active Objects' EntityManager over an H2 connection pool,
 * with Atlassian name converters and a table prefix taken from an MD5 hash of the plug-in key.
 * Checked exceptions are rethrown wrapped in IllegalStateException.
 */
public class StandInActiveObjects implements ActiveObjects {
    private final EntityManager entityManager;

    public StandInActiveObjects(String jdbcUrl, String pluginKey) {
        JdbcConnectionPool pool = JdbcConnectionPool.create(jdbcUrl, "sa", "");
        // The data source ignores dispose, so the pool stays open for the life of the host.
        DisposableDataSource dataSource = (DisposableDataSource) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DisposableDataSource.class},
                (proxy, method, args) -> method.getName().equals("dispose") ? null : method.invoke(pool, args));
        String prefix = "AO_" + md5(pluginKey).substring(0, 6).toUpperCase() + "_";
        NameConverters converters = new CachingNameConverters(new NameConverters() {
            public TableNameConverter getTableNameConverter() {
                return new AtlassianTableNameConverter(prefix::concat);
            }

            public FieldNameConverter getFieldNameConverter() {
                return new AtlassianFieldNameConverter();
            }

            public SequenceNameConverter getSequenceNameConverter() {
                return new AtlassianSequenceNameConverter();
            }

            public TriggerNameConverter getTriggerNameConverter() {
                return new AtlassianTriggerNameConverter();
            }

            public IndexNameConverter getIndexNameConverter() {
                return new AtlassianIndexNameConverter();
            }

            public UniqueNameConverter getUniqueNameConverter() {
                return new AtlassianUniqueNameConverter();
            }
        });
        entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration() {
            public boolean useWeakCache() {
                return true;
            }

            public NameConverters getNameConverters() {
                return converters;
            }

            public SchemaConfiguration getSchemaConfiguration() {
                return new DefaultSchemaConfiguration();
            }

            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return new SimpleEntityInfoResolverFactory();
            }
        });
    }

    private static String md5(String text) {
        return unchecked(() -> String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))));
    }

    private static <T> T unchecked(Callable<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void migrate(Class<?>... entities) {
        unchecked(() -> {
            entityManager.migrate((Class<? extends RawEntity<?>>[]) entities);
            return null;
        });
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return unchecked(() -> entityManager.create(type, params));
    }

    /**
     * Null when no row has this key.
     */
    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        K[] keys = (K[]) (key == null ? new Object[0] : new Object[]{key});
        T[] found = unchecked(() -> entityManager.get(type, keys));
        return found.length == 0 ? null : found[0];
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return unchecked(() -> entityManager.find(type));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return unchecked(() -> entityManager.find(type, query));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return unchecked(() -> entityManager.find(type, criteria, parameters));
    }

    public void delete(RawEntity<?>... entities) {
        unchecked(() -> {
            entityManager.delete(entities);
            return null;
        });
    }
}
