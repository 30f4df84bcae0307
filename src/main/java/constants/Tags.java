package constants;

/**
 * Tags of the Riak links from a level3 account to its level1 and level2 accounts.
 */
public enum Tags {
    /**
     * name() is the link tag. Renaming changes new links, not stored ones.
     */
    LEVEL_1_ACCOUNTS,
    LEVEL_2_ACCOUNTS
}
