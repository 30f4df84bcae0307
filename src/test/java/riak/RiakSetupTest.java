/*
 * Checks what Riak.addEntityClass sets up for the classes Host.start registers: bucket names
 * carrying the "test" prefix given to Riak.initialize, sibling and last-write-wins properties,
 * replica count, and which classes get a conflict resolver. It also checks that a class without
 * the Riak entity marker is refused, and that tearDown makes storage calls fail until initialize
 * runs again.
 */
package riak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.basho.riak.client.bucket.Bucket;

import entities.common.Level1AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntityConflictResolver;
import entities.common.StateHistoryEntity;
import entities.common.StateHistoryEntityConflictResolver;

import exceptions.ServiceException;

import identity.Token;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

public class RiakSetupTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void entityClassesCreateTheirBucketsAndResolvers() throws Exception {
        final Bucket level3Bucket = Riak.httpClient().fetchBucket(Riak.getFinalBucketName(Level3DNAAccountEntity.class)).execute();
        // The final bucket name joins the "test" prefix from Riak.initialize and the entity's
        // bucket name with a hyphen.
        assertEquals("test-level3.dna.account", level3Bucket.getName());
        // The level3 bucket keeps siblings so that its conflict resolver sees concurrent writes,
        // while the level1 bucket keeps the last write and allows no siblings.
        assertTrue(level3Bucket.getAllowSiblings());
        final Bucket level1Bucket = Riak.httpClient().fetchBucket(Riak.getFinalBucketName(Level1AccountEntity.class)).execute();
        assertFalse(level1Bucket.getAllowSiblings());
        assertTrue(level1Bucket.getLastWriteWins());
        // Level1 objects are kept in three replicas (n_val 3).
        assertEquals(Integer.valueOf(3), level1Bucket.getNVal());

        assertTrue(Riak.getConflictResolver(StateHistoryEntity.class) instanceof StateHistoryEntityConflictResolver);
        assertTrue(Riak.getConflictResolver(Level3DNAAccountEntity.class) instanceof Level3DNAAccountEntityConflictResolver);
        // A class with no resolver gets null, not a default resolver.
        assertNull(Riak.getConflictResolver(Level1AccountEntity.class));
    }

    @Test(expected = ServiceException.class)
    public void classWithoutRiakEntityIsRefused() {
        // String is not a Riak entity class, so registering it throws ServiceException.
        Riak.addEntityClass(String.class);
    }

    @Test
    public void tearDownClosesTheClients() throws Exception {
        // tearDown closes clients shared by every test in the JVM, so finally must re-initialize
        // with the same prefix and dispatcher or later test classes would fail.
        Riak.tearDown();
        try {
            RiakCommon.fetchEntityByIdSync("BA1", Level1AccountEntity.class, new Token("BA1"));
            throw new AssertionError("fetched after tearDown");
        } catch (ServiceException expected) {
        } finally {
            Riak.initialize("test", Host.dispatcher);
        }
    }
}
