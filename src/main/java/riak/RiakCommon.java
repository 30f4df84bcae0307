/*
 * Provides generic entity operations on Riak buckets: delete, fetch by key, store, link walk, link
 * creation and binary-index lookup. Each operation has a blocking Sync form and, except addLinkTo,
 * a Future form that runs the Sync form on Riak's shared execution context. The Future forms read
 * that context when called, so they throw at once if Riak is not initialized. The blocking forms
 * time themselves with a JAMon monitor, find the bucket through Riak.getFinalBucketName, so the
 * class must be registered, and wrap failures in ServiceException carrying the token's account id.
 */
package riak;

import akka.dispatch.Futures;
import akka.dispatch.OnComplete;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.IRiakObject;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.RiakLink;
import com.basho.riak.client.bucket.Bucket;
import com.basho.riak.client.cap.ConflictResolver;
import com.basho.riak.client.convert.JSONConverter;
import com.basho.riak.client.query.WalkResult;
import com.basho.riak.client.query.indexes.BinIndex;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;

import exceptions.EntityNotFoundException;
import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

public class RiakCommon {

    /**
     * Returns at once; a failure inside deleteEntitySync surfaces as the Future's failure, not as
     * a thrown exception.
     */
    public static <T> Future<Void> deleteEntity(final T entity, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                deleteEntitySync(entity, token);
                return null;
            }
        }, Riak.getExecutionContext());
    }

    public static <T> void deleteEntitySync(final T entity, final Token token) {
        // The monitor is keyed by entity class, so JAMon keeps separate timings per entity type,
        // and the finally block stops it on success and failure alike.
        final Monitor monitor = MonitorFactory.start("DB: RiakCommon.deleteEntitySync : " + entity.getClass().getName());
        try {
            if (entity == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }
            final String finalBucketName = Riak.getFinalBucketName(entity.getClass());
            final IRiakClient pbRiakClient = Riak.pbcClient();
            // Key operations go through the protocol-buffers client; lazyLoadBucketProperties
            // defers reading the bucket's properties.
            final Bucket bucket = pbRiakClient.fetchBucket(finalBucketName).lazyLoadBucketProperties().execute();

            bucket.delete(entity).execute();

        } catch (final Throwable throwable) {   // including IllegalArgumentException
            throw new ServiceException("Error during storing " + entity.getClass().getName(), throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    public static <T> Future<T> fetchEntityById(final String id, final Class<T> clazz, final Token token) {
        return Futures.future(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return fetchEntityByIdSync(id, clazz, token);
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Rejects a null or empty id, a null class or a null token. The IllegalArgumentException is
     * caught below and wrapped like any Riak error.
     */
    public static <T> T fetchEntityByIdSync(final String id, final Class<T> clazz, final Token token) {
        final Monitor monitor = MonitorFactory.start("DB: RiakCommon.fetchEntityByIdSync : " + clazz.getName());
        try {
            if ((id == null) || (id.isEmpty()) || clazz == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }
            final String finalBucketName = Riak.getFinalBucketName(clazz);
            final IRiakClient pbRiakClient = Riak.pbcClient();
            final Bucket bucket = pbRiakClient.fetchBucket(finalBucketName).lazyLoadBucketProperties().execute();

            // With a resolver, siblings for the key are merged before conversion. Without one, the
            // plain fetch is used, since addEntityClass created that bucket with allowSiblings
            // false.
            final ConflictResolver conflictResolver = Riak.getConflictResolver(clazz);
            if (conflictResolver == null) {
                return bucket.fetch(id, clazz).execute();
            } else {
                return (T)bucket.fetch(id, clazz).withResolver(conflictResolver).execute();
            }
        } catch (final Throwable throwable) {   // including IllegalArgumentException
            throw new ServiceException("Error during fetching " + clazz.getName(), throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    /**
     * Returns at once; store failures appear as the Future's failure.
     */
    public static <T> Future<Void> storeEntity(final T entity, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                storeEntitySync(entity, token);
                return null;
            }
        }, Riak.getExecutionContext());
    }

    public static <T> void storeEntitySync(final T entity, final Token token) {
        final Monitor monitor = MonitorFactory.start("DB: RiakCommon.storeEntitySync : " + entity.getClass().getName());
        try {
            if (entity == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }
            final String finalBucketName = Riak.getFinalBucketName(entity.getClass());
            final IRiakClient pbRiakClient = Riak.pbcClient();
            final Bucket bucket = pbRiakClient.fetchBucket(finalBucketName).lazyLoadBucketProperties().execute();

            final ConflictResolver conflictResolver = Riak.getConflictResolver(entity.getClass());

            // With a resolver, the store asks for the body back so that siblings present after the
            // write can be resolved; without one, no body is returned.
            if (conflictResolver == null) {
                bucket.store(entity).returnBody(false).execute();
            } else {
                bucket.store(entity).returnBody(true).withResolver(conflictResolver).execute();
            }


        } catch (final Throwable throwable) {   // including IllegalArgumentException
            throw new ServiceException("Error during storing " + entity.getClass().getName(), throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    public static Future<Map<String, Object>> linkWalk(final String fromEntityId, final Class fromClazz,
                                                       final Class targetClazz, final String tag,
                                                       final Token token) {
        return Futures.future(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                return linkWalkSync(fromEntityId, fromClazz, targetClazz, tag, token);
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Walks one step from the object fromEntityId in fromClazz's bucket and groups the objects
     * reached by key prefix. The result maps "Facebook" to a Level2AccountEntity list and "BA" to
     * a Level1AccountEntity list.
     */
    public static Map<String, Object> linkWalkSync(final String fromEntityId, final Class fromClazz,
                                                   final Class targetClazz, final String tag,
                                                   final Token token) {
        // Computed for the monitor label, so a null target class still gives a readable label.
        final String targetClassName = (targetClazz != null) ? targetClazz.getName() : "null";
        final Monitor monitor = MonitorFactory.start("DB: RiakCommon.linkWalkSync fromClazz : " + fromClazz.getName() + ": targetClazz : " + targetClassName + " tag : " + tag);
        // Declared outside the try so the error message can report whichever bucket names were
        // resolved before a failure; unresolved names print as null.
        String finalFromBucketName = null;
        String finalTargetBucketName = null;
        String finalTag = null;
        try {
            if (fromEntityId == null || fromEntityId.isEmpty() || fromClazz == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }
            finalFromBucketName = Riak.getFinalBucketName(fromClazz);
            // A null target class or tag becomes "_", which in a Riak link-walk step matches any
            // bucket or any tag.
            finalTargetBucketName = (targetClazz != null) ? Riak.getFinalBucketName(targetClazz) : "_";
            finalTag = (tag != null) ? tag : "_";

            // Link walking uses the HTTP client, unlike the key operations above, which use the
            // protocol-buffers client.
            final IRiakClient httpClient = Riak.httpClient();
            final Bucket bucket = httpClient.fetchBucket(finalFromBucketName).lazyLoadBucketProperties().execute();

            // Walking a sibling-laden object would follow only one version's links.
            final IRiakObject fromRiakObject = fetchResolvedObject(bucket, fromEntityId, fromClazz);

            // A single step that follows the object's links matching the target bucket and tag and
            // collects the objects they point to.
            final WalkResult walkResult = httpClient.walk(fromRiakObject)
                    .addStep(finalTargetBucketName, finalTag).execute();

            final Map<String, Object> linkWalkResultContainer = new HashMap<String, Object>();
            for (Collection<IRiakObject> eachCollection : walkResult) {
                for (IRiakObject eachObject : eachCollection) {
                    final String key = eachObject.getKey();
                    // Grouped by key prefix: a key starting with the Facebook enum name becomes a
                    // Level2AccountEntity, a key starting with "BA" becomes a Level1AccountEntity,
                    // and any other key is dropped. Both conversions need those entity classes
                    // registered, or getFinalBucketName throws.
                    if (key.startsWith(SocialNetworks.Facebook.name())) {
                        final JSONConverter<Level2AccountEntity> jsonConverter =  new JSONConverter<>(Level2AccountEntity.class, Riak.getFinalBucketName(Level2AccountEntity.class));
                        final Level2AccountEntity level2FacebookAccountEntity = jsonConverter.toDomain(eachObject);
                        List<Level2AccountEntity> level2FacebookAccountEntityList = null;
                        // Appends to the list already stored under the key, or starts a new one;
                        // putting the same list back is harmless. For example, two Facebook
                        // objects leave one entry holding a two-element list.
                        if (linkWalkResultContainer.get(SocialNetworks.Facebook.name()) != null) {
                            level2FacebookAccountEntityList = (List<Level2AccountEntity>)linkWalkResultContainer.get(SocialNetworks.Facebook.name());
                        } else {
                            level2FacebookAccountEntityList = new ArrayList<Level2AccountEntity>();
                        }
                        level2FacebookAccountEntityList.add(level2FacebookAccountEntity);
                        linkWalkResultContainer.put(SocialNetworks.Facebook.name(), level2FacebookAccountEntityList);
                    } else if (key.startsWith("BA")) {
                        final JSONConverter<Level1AccountEntity> jsonConverter =  new JSONConverter<>(Level1AccountEntity.class, Riak.getFinalBucketName(Level1AccountEntity.class));
                        final Level1AccountEntity level1account = jsonConverter.toDomain(eachObject);
                        List<Level1AccountEntity> level1AccountEntityList = null;
                        if (linkWalkResultContainer.get("BA") != null) {
                            level1AccountEntityList = (List<Level1AccountEntity>)linkWalkResultContainer.get("BA");
                        } else {
                            level1AccountEntityList = new ArrayList<Level1AccountEntity>();
                        }
                        level1AccountEntityList.add(level1account);
                        linkWalkResultContainer.put("BA", level1AccountEntityList);
                    }

                }
            }

            // Empty when the walk reaches nothing, or reaches only keys with neither prefix.
            return linkWalkResultContainer;
        } catch (final Throwable throwable) {   // including IllegalArgumentException
            throw new ServiceException("Error during link walking from : " + finalFromBucketName + " to : " + finalTargetBucketName, throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }


    /**
     * Asynchronously adds a link tagged tag from the object fromId to targetAccountId in
     * toAccountClazz's bucket, then stores the object back. All arguments, tag included, must be
     * non-null and non-empty.
     */
    public static Future<Void> addLinkTo(final String fromId, final Class fromClazz, final Class toAccountClazz,
                                         final String targetAccountId, final String tag, final Token token) {
        // Started at call time, so the measured span includes queueing on the execution context;
        // the andThen callback stops it whether the work succeeded or failed.
        final Monitor monitor = MonitorFactory.start("DB: RiakCommon.addLinkTo toAccountClazz : " + toAccountClazz.getName() + " tag : " + tag);
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // These checks and the bucket-name lookups run outside the try, so their
                // exceptions fail the Future unwrapped, while errors raised inside the try arrive
                // as ServiceException.
                if (fromId == null || fromId.isEmpty() || fromClazz == null || toAccountClazz == null ||
                        targetAccountId == null || targetAccountId.isEmpty() || tag == null || tag.isEmpty()||
                        token == null) {
                    throw new IllegalArgumentException("Argument null or empty string");
                }

                final String finalFromBucketName = Riak.getFinalBucketName(fromClazz);
                final String finalToBucketName = Riak.getFinalBucketName(toAccountClazz);
                final IRiakClient httpClient = Riak.httpClient();

                try {
                    // Unlike the other operations, this fetch does not ask for lazy loading of
                    // bucket properties.
                    final Bucket bucket = httpClient.fetchBucket(finalFromBucketName).execute();

                    // The link is added to one resolved value.
                    final IRiakObject fromObject = fetchResolvedObject(bucket, fromId, fromClazz);

                    // A missing source object is reported as EntityNotFoundException, which the
                    // catch below still wraps in ServiceException.
                    if (fromObject == null) {
                        throw new EntityNotFoundException("Error during make a link from : " + finalFromBucketName +
                                " to : " + finalToBucketName, token.getAccountId());
                    }

                    fromObject.addLink(new RiakLink(finalToBucketName, targetAccountId, tag));
                    // Stores the raw object carrying the added link, without asking for the body
                    // back.
                    bucket.store(fromObject).returnBody(false).execute();

                } catch (final Throwable throwable) {
                    throw new ServiceException("Error during linking Level2FacebookAccountEntity", throwable, token.getAccountId());
                }
                return null;
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Void>() {
            public void onComplete(Throwable throwable, Void result) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }


    /**
     * Reads the raw object under id. Where the class has a resolver, its siblings are first
     * resolved and the result stored back, so the fetch, resolved store, then raw fetch leaves one
     * resolved value; a class without a resolver has no siblings, so its value is read as it is.
     */
    private static IRiakObject fetchResolvedObject(final Bucket bucket, final String id, final Class clazz) throws RiakException {
        final ConflictResolver conflictResolver = Riak.getConflictResolver(clazz);
        if (conflictResolver != null) {
            final Object obj = bucket.fetch(id, clazz).withResolver(conflictResolver).execute();
            bucket.store(id, obj).withResolver(conflictResolver).execute();
        }
        return bucket.fetch(id).execute();
    }

    /**
     * Returns the keys in clazz's bucket whose binary index indexName holds exactly indexValue.
     * indexName must be non-empty, but indexValue only has to be non-null, so an empty value is
     * queried as given.
     */
    public static List<String> binaryIndexSearchSync(final Class clazz, final String indexName, final String indexValue, final Token token) {
        final Monitor monitor = MonitorFactory.start("DB: RiakCommon.binaryIndexSearchSync : " + clazz.getName());
        try {
            if ((indexName == null) || (indexName.isEmpty()) || clazz == null || token == null || indexValue == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }
            final String finalBucketName = Riak.getFinalBucketName(clazz);
            final IRiakClient pbRiakClient = Riak.pbcClient();
            final Bucket bucket = pbRiakClient.fetchBucket(finalBucketName).lazyLoadBucketProperties().execute();


            return bucket.fetchIndex(BinIndex.named(indexName)).withValue(indexValue).execute();
        } catch (final Throwable throwable) {   // including IllegalArgumentException
            throw new ServiceException("Error during search by binary index " + clazz.getName(), throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    /**
     * The query runs on Riak's execution context, and its ServiceException becomes the Future's
     * failure.
     */
    public static Future<List<String>> binaryIndexSearch(final Class clazz, final String indexName, final String indexValue, final Token token) {

        return Futures.future(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return binaryIndexSearchSync(clazz, indexName, indexValue, token);
            }
        }, Riak.getExecutionContext());
    }
}
