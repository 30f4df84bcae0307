/*
 * Checks the lifecycle of a device's level1 account. fetchOrCreate makes it on first use with no
 * level3 link, attach and detach set and clear that link in storage, and fetching an unknown id
 * gives null. The second test writes an account from JSON through storeEntitySync, showing that an
 * existing record's creationTime and level3 link come back unchanged.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import identity.Token;

import org.junit.BeforeClass;
import org.junit.Test;

import riak.RiakCommon;

import support.Host;

import util.AccountIdGenerator;

public class Level1AccountEntityTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void deviceAccountIsCreatedOnceAndAttachedToALevel3Account() throws Exception {
        final Token token = new Token(AccountIdGenerator.createLevel1AccountId("level1-device"));
        final Level1AccountEntity created = Host.await(Level1AccountEntity.fetchOrCreate(token));
        assertEquals(token.getAccountId(), created.getLevel1AccountId());
        assertNull(created.getLevel3DNAAccountId());

        Host.await(created.attachLevel3DNAAccount("SocialDNA1", token));
        // A second fetchOrCreate returns the stored account rather than a new one, so the attached
        // link is visible.
        final Level1AccountEntity attached = Host.await(Level1AccountEntity.fetchOrCreate(token));
        assertEquals("SocialDNA1", attached.getLevel3DNAAccountId());

        Host.await(attached.detachFromLevel3DNAAccount(token));
        assertNull(Level1AccountEntity.fetchSync(token.getAccountId(), token).getLevel3DNAAccountId());
        // An id that was never stored gives null from fetch, unlike fetchOrCreate.
        assertNull(Host.await(Level1AccountEntity.fetch(AccountIdGenerator.createLevel1AccountId("no device"), token)));
    }

    @Test
    public void storedAccountKeepsItsCreationDayAndLevel3Link() throws Exception {
        final Token token = new Token(AccountIdGenerator.createLevel1AccountId("old-device"));
        // Built from JSON so creationTime can be a fixed past day rather than today.
        final Level1AccountEntity old = new ObjectMapper().readValue("{\"level1AccountId\":\"" + token.getAccountId()
                + "\",\"level3DNAAccountId\":\"SocialDNA2\",\"creationTime\":\"2014-03-07\"}", Level1AccountEntity.class);
        RiakCommon.storeEntitySync(old, token);

        final Level1AccountEntity fetched = Host.await(Level1AccountEntity.fetch(token.getAccountId(), token));
        assertEquals("2014-03-07", fetched.getCreationTime());
        assertEquals("SocialDNA2", fetched.getLevel3DNAAccountId());
    }
}
