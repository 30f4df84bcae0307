package identity;

/**
 * Identifies who a call is made for: the account id of the caller, e.g. a device's level1 account
 * id.
 */
public class Token {

    private static final String BACKGROUND_ACCOUNT_ID = "background";

    private final String accountId;

    public Token(final String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Token for work that runs for no caller, such as cache loads and merges.
     */
    public static Token backGroundAccessToke() {
        // Returns a new Token on every call; compare by account id, since Token does not override
        // equals.
        return new Token(BACKGROUND_ACCOUNT_ID);
    }
}
