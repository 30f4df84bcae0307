/*
 * Holds the process-wide Riak connections and per-entity bucket setup as static state. initialize
 * must run first: it creates an HTTP client and a pooled protocol-buffers client, and it stores
 * the execution context and database name, which every other method checks through isInitialized.
 * addEntityClass then creates one bucket per @RiakEntity class, named after the database name, a
 * dash and the annotation's bucketName. getFinalBucketName and getConflictResolver succeed only
 * for classes registered this way.
 */
package riak;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.RiakFactory;
import com.basho.riak.client.cap.ConflictResolver;
import com.basho.riak.client.cap.DefaultRetrier;
import com.basho.riak.client.raw.http.HTTPClientConfig;
import com.basho.riak.client.raw.pbc.PBClientConfig;

import exceptions.ServiceException;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;

public class Riak {

    private static final Logger logger = LoggerFactory.getLogger(Riak.class);
    /**
     * Suffix added to an entity's full class name to find its resolver class, so com.x.Account is
     * paired with com.x.AccountConflictResolver.
     */
    private static final String CONFLICT_RESOLVER_CLASS_END = "ConflictResolver";

    private static IRiakClient httpClient = null;
    private static IRiakClient pbClient = null;

    private static ExecutionContext executionContext = null;

    private static final int MAX_CONNECTIONS = 50;

    private static final int INITIAL_POOL_SIZE = 5;
    private static final int POOL_SIZE =  50;

    private static final int MAX_ATTEMPTS = 3;

    /**
     * Final bucket names created by addEntityClass. The value is only ever put as true; what is
     * checked is whether the name is present.
     */
    private static HashMap<String, Boolean> bucketMap = new HashMap<String, Boolean>();
    /**
     * Reverse lookup filled as a side effect of getFinalBucketName, so a bucket maps to a class
     * only after some call has asked for that class's bucket name.
     */
    private static HashMap<String, Class> finalBucketNamesByClassMap = new HashMap<String, Class>();
    private static HashMap<Class, ConflictResolver> conflictResolverMap = new HashMap<Class, ConflictResolver>();
    private static String databaseName;

    /**
     * Throws ServiceException with no account id unless both clients, the context and a non-empty
     * database name are set. It returns nothing, so it acts as a guard rather than a test.
     */
    public static void isInitialized() {
        if (httpClient == null || pbClient == null || executionContext == null || databaseName == null || databaseName.isEmpty()) {
            throw new ServiceException("Riak has not been initialized correctly", null); // cannot give token
        }
    }

    public static void initialize(final String name, final ExecutionContext context) {
        logger.info("Initialize Riak with databaseName : " + name);
        // The context is set before the clients but databaseName is set last, so after a first
        // call whose client setup throws, isInitialized still fails.
        executionContext = context;

        try {

            final HTTPClientConfig httpClientConfig = new HTTPClientConfig.Builder()
                    .withMaxConnections(MAX_CONNECTIONS)
                    .build();

            httpClient = RiakFactory.newClient(httpClientConfig);

            final PBClientConfig pbClientConfig = new PBClientConfig.Builder()
                    .withInitialPoolSize(INITIAL_POOL_SIZE)
                    .withPoolSize(POOL_SIZE)
                    .build();

            pbClient = RiakFactory.newClient(pbClientConfig);
            databaseName = name;

        } catch (final Throwable throwable) {
            throw new ServiceException("Riak has not been initialized correctly", throwable, null);
        }
    }

    public static void tearDown() {
        logger.info("Riak tearDown");
        // Needs both clients, so calling this before initialize throws rather than failing on a
        // null client.
        isInitialized();
        httpClient.shutdown();
        pbClient.shutdown();
    }

    public static <T> String getFinalBucketName(final Class<T> clazz) {
        isInitialized();
        if (clazz.getAnnotation(RiakEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the Entity", null);
        }

        final String bucketName = clazz.getAnnotation(RiakEntity.class).bucketName();
        final String finalBucketName = databaseName + "-"+ bucketName;
        if (bucketMap.get(finalBucketName) == null) {
            throw new ServiceException("Bucket has not been initialized correctly", null);
        }

        finalBucketNamesByClassMap.put(finalBucketName, clazz);

        return finalBucketName;
    }

    public static Class getClassByFinalBucketName(final String finalBucketName) {
        isInitialized();
        return finalBucketNamesByClassMap.get(finalBucketName);
    }

    protected static <T> ConflictResolver<T> getConflictResolver(final Class<T> clazz) {
        isInitialized();
        if (clazz.getAnnotation(RiakEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the Entity", null);
        }

        final String bucketName = clazz.getAnnotation(RiakEntity.class).bucketName();
        final String finalBucketName = databaseName + "-"+ bucketName;
        if (bucketMap.get(finalBucketName) == null) {
            throw new ServiceException("Bucket has not been initialized correctly", null);
        }

        // Null when the class was registered without allowSiblings; RiakCommon then fetches and
        // stores without resolution.
        return (ConflictResolver<T>)conflictResolverMap.get(clazz);
    }

    public static <T> void addEntityClass(final Class<T> clazz) {
        logger.info("Add entity class : " + clazz.getName());
        isInitialized();
        if (clazz.getAnnotation(RiakEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the Entity", null);
        }

        final String bucketName = clazz.getAnnotation(RiakEntity.class).bucketName();
        final boolean allowSiblings = clazz.getAnnotation(RiakEntity.class).allowSiblings();
        final boolean lastWriteWins = clazz.getAnnotation(RiakEntity.class).lastWriteWins();
        int r = clazz.getAnnotation(RiakEntity.class).R();
        int w = clazz.getAnnotation(RiakEntity.class).W();
        final int n = clazz.getAnnotation(RiakEntity.class).N();

        // R and W may not exceed N. If either does, both are set to N, so R=3, W=1, N=2 becomes
        // R=2, W=2, which raises W as well.
        if (r > n || w > n) {
            r = n;
            w = n;
        }

        // Only sibling-allowing classes get a resolver, built by reflection through a public
        // no-argument constructor. A missing class or a failed construction stops registration
        // before the bucket is made.
        if (allowSiblings == true) {
            final String conflictResolverClassName = clazz.getName() + CONFLICT_RESOLVER_CLASS_END;
            try {
                final ConflictResolver resolverImpl = (ConflictResolver) Class.forName(conflictResolverClassName).newInstance();
                conflictResolverMap.put(clazz, resolverImpl);
            } catch (final Exception e) {
                throw new ServiceException("Unable to create bucket with conflict resolver : " + conflictResolverClassName, e, null);
            }
        }

        final String finalBucketName = databaseName + "-" + bucketName;

        logger.info("Creating bucket with finalBucketName : " + finalBucketName);

        try {
            // Bucket properties are written over HTTP with search disabled, and the client's
            // retrier tries the call up to three times.
            httpClient.createBucket(finalBucketName)
                    .allowSiblings(allowSiblings)
                    .lastWriteWins(lastWriteWins)
                    .disableSearch()
                    .r(r).w(w).nVal(n)
                    .lazyLoadBucketProperties()
                    .withRetrier(DefaultRetrier.attempts(MAX_ATTEMPTS))
                    .execute();
        } catch (final RiakException e) {
            throw new ServiceException("Unable to create bucket with finalName : " + finalBucketName, e, null);
        }

        // Marked only after the bucket call succeeds, so a failed creation leaves the class
        // unusable in getFinalBucketName, although a resolver put above stays mapped.
        bucketMap.put(finalBucketName, true);
    }

    public static IRiakClient httpClient() {
        isInitialized();
        return httpClient;
    }

    public static IRiakClient pbcClient() {
        isInitialized();
        return pbClient;
    }

    public static ExecutionContext getExecutionContext() {
        isInitialized();
        return executionContext;
    }
}
