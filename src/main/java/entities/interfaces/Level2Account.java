package entities.interfaces;

import identity.Token;

import scala.concurrent.Future;

/**
 * Defines what a class implementation should doing and what
 * it should be implemented in order to be recognized as level2 account.
 */
public interface Level2Account {

    /**
     * Returns the id of this level2 account itself, as distinct from the linked level3 DNA account
     * id and the user state id.
     */
    String getLevel2AcountId();

    /**
     * Get userState id for the social network user
     *
     * @return userStateId
     */
    String getUserStateId();

    /**
     * Get level3 DNA account's id which the social network
     * account has been linked to
     *
     * @return level3DNAAccountId
     */
    String getLevel3DNAAccountId();

    /**
     * Get the name of the social network
     *
     * @return socialNetworkName
     */
    String getSocialNetworkName();

    /**
     * Get user id on the social network
     *
     * @return socialNetworkUserId
     */
    String getSocialNetworkUserId();

    /**
     * Get the access token of the social network account
     *
     * @return accessToken
     */
    String getAccessToken();

    /**
     * Get expire time in milliseconds when access token is
     * about to expire
     *
     * @return timeWhenTokenWillBeExpiredMillis
     */
    long getTimeWhenTokenWillBeExpiredMillis();

    /**
     * Get the implementing class, used to identify which
     * implementation of current interface should be used
     *
     * @return clazz
     */
    Class getClazz();

    /**
     * Get the time when the account is created
     *
     * @return creationTime
     */
    String getCreationTime();

    /**
     * Deep compare with another level2 account
     *
     * @param obj other level2 account object
     * @return true, same account; otherwise, false
     */
    boolean deepEquals(Object obj);

    /**
     * Detach from level3 DNA account asynchronously
     *
     * @param token
     * @return Future
     */
    Future<Void> detachFromLevel3DNAAccount(Token token);

    /**
     * Detach from level3 DNA account synchronously
     *
     * @param token
     */
    void detachFromLevel3DNAAccountSync(Token token);

    /**
     * Attach a level3 DNA account asynchronously
     *
     * @param level3AccountId
     * @param token
     * @return Future<Void>
     */
    Future<Void> attachLevel3DNAAccount(String level3AccountId, Token token);

    /**
     * Replaces the stored access token and social network user id, and completes with the level2
     * account after the update.
     */
    Future<Level2Account> updateAccessToken(String newAccessToken, String socialUserNetworkId, Token token);

    /**
     * Points this account at a different user state asynchronously. The future completes with no
     * value.
     */
    Future<Void> updateUserStateId(String newUserStateId, Token token);

    /**
     * Blocking form of updateUserStateId. It returns only once the new user state id has been
     * applied.
     */
    void updateUserStateIdSync(String newUserStateId, Token token);
}
