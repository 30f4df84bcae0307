/*
 * Checks the id formats AccountIdGenerator produces and the Facebook permission lists from
 * SocialNetworkPermissions. An id is a prefix (the network name, or "BA" for level1) followed by
 * 64 uppercase hex digits; ids built from a network user id repeat for the same input, while
 * random ids differ on each call.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;

import org.junit.Test;

public class AccountIdGeneratorTest {

    @Test
    public void idsCarryTheirPrefixAndOnlySeededOnesRepeat() {
        final String level2Id = AccountIdGenerator.createIdBasedOnSocialNetwork("100", SocialNetworks.Facebook);
        assertTrue(level2Id.matches("Facebook[0-9A-F]{64}"));
        // The same network user id gives the same id and a different one (101) gives another, so a
        // network id can be recomputed from its user id.
        assertEquals(level2Id, AccountIdGenerator.createIdBasedOnSocialNetwork("100", SocialNetworks.Facebook));
        assertNotEquals(level2Id, AccountIdGenerator.createIdBasedOnSocialNetwork("101", SocialNetworks.Facebook));

        assertTrue(AccountIdGenerator.createLevel1AccountId("device").matches("BA[0-9A-F]{64}"));
        // The dated variant extends the plain id with "-" and a suffix, so it starts with the same
        // prefix and 64 hex digits.
        assertTrue(AccountIdGenerator.createIdBasedOnSocialNetworkWithDate("100", SocialNetworks.Facebook)
                .startsWith(level2Id + "-"));
        assertNotEquals(AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA),
                AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA));
    }

    @Test
    public void facebookPermissionsAreListedAndOtherNetworksRefused() {
        // Facebook has five required permissions, and the list with optional ones includes
        // read_stream; SocialDNA has no list and throws IllegalArgumentException.
        assertEquals(5, SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.Facebook).size());
        assertTrue(SocialNetworkPermissions.permissionListOfStringIncludeOptional(SocialNetworks.Facebook).contains("read_stream"));
        try {
            SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.SocialDNA);
            throw new AssertionError("SocialDNA has no permissions");
        } catch (IllegalArgumentException expected) {
        }
    }
}
