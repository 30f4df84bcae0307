/*
 * Keeps a single record of means and standard deviations for six per-user counts: friends,
 * subscribers, posts, and others' comments and likes on the user's posts and comments. The record
 * lives under one fixed key in a last-write-wins Riak bucket. fetch and store return futures,
 * while their Sync variants block the calling thread. defaultValue builds an instance from fixed
 * numbers.
 */
package entities.common;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import identity.Token;

import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

@RiakEntity(
              bucketName = "dna.formula.arguments",
              lastWriteWins = true
           )
public class FormulaArgumentsEntity {

    /**
     * The only key used. Every instance gets it through the id field's initializer, so each store
     * overwrites the one record.
     */
    public static final String KEY = "dna.formula.arguments.unique.key";

    @RiakKey
    private String id = KEY;

    /**
     * Each count has a mean field followed by its standard-deviation field. The constructor,
     * getters and toString all keep this order.
     */
    @JsonProperty
    private double friendsMean;

    @JsonProperty
    private double friendsStandartDeviation;

    @JsonProperty
    private double subscribersMean;

    @JsonProperty
    private double subscribersStandartDeviation;

    @JsonProperty
    private double postsMean;

    @JsonProperty
    private double postsStandartDeviation;

    @JsonProperty
    private double otherCommentsOnUserPostMean;

    @JsonProperty
    private double otherCommentsOnUserPostStandartDeviation;

    @JsonProperty
    private double otherLikesOnUserPostMean;

    @JsonProperty
    private double otherLikesOnUserPostStandartDeviation;

    @JsonProperty
    private double otherLikesOnUserCommentsMean;

    @JsonProperty
    private double otherLikesOnUserCommentsStandartDeviation;

    /**
     * Jackson maps JSON properties by name. A direct call, as in defaultValue, relies on position:
     * twelve values in mean then standard-deviation pairs, in field order. Swapping two arguments
     * of the same type compiles but stores wrong numbers.
     */
    @Deprecated
    @JsonCreator
    public FormulaArgumentsEntity(@JsonProperty("friendsMean")double friendsMean,
                                  @JsonProperty("friendsStandartDeviation") double friendsStandartDeviation,
                                  @JsonProperty("subscribersMean") double subscribersMean,
                                  @JsonProperty("subscribersStandartDeviation") double subscribersStandartDeviation,
                                  @JsonProperty("postsMean") double postsMean,
                                  @JsonProperty("postsStandartDeviation") double postsStandartDeviation,
                                  @JsonProperty("otherCommentsOnUserPostMean") double otherCommentsOnUserPostMean,
                                  @JsonProperty("otherCommentsOnUserPostStandartDeviation") double otherCommentsOnUserPostStandartDeviation,
                                  @JsonProperty("otherLikesOnUserPostMean") double otherLikesOnUserPostMean,
                                  @JsonProperty("otherLikesOnUserPostStandartDeviation") double otherLikesOnUserPostStandartDeviation,
                                  @JsonProperty("otherLikesOnUserCommentsMean") double otherLikesOnUserCommentsMean,
                                  @JsonProperty("otherLikesOnUserCommentsStandartDeviation") double otherLikesOnUserCommentsStandartDeviation) {

        this.friendsMean = friendsMean;
        this.friendsStandartDeviation = friendsStandartDeviation;
        this.subscribersMean = subscribersMean;
        this.subscribersStandartDeviation = subscribersStandartDeviation;
        this.postsMean = postsMean;
        this.postsStandartDeviation = postsStandartDeviation;
        this.otherCommentsOnUserPostMean = otherCommentsOnUserPostMean;
        this.otherCommentsOnUserPostStandartDeviation = otherCommentsOnUserPostStandartDeviation;
        this.otherLikesOnUserPostMean = otherLikesOnUserPostMean;
        this.otherLikesOnUserPostStandartDeviation = otherLikesOnUserPostStandartDeviation;
        this.otherLikesOnUserCommentsMean = otherLikesOnUserCommentsMean;
        this.otherLikesOnUserCommentsStandartDeviation = otherLikesOnUserCommentsStandartDeviation;
    }

    /**
     * There are only getters and no setters, so values change only by building a new instance and
     * storing it.
     */
    public double getFriendsMean() {
        return friendsMean;
    }

    public double getFriendsStandartDeviation() {
        return friendsStandartDeviation;
    }

    public double getSubscribersMean() {
        return subscribersMean;
    }

    public double getSubscribersStandartDeviation() {
        return subscribersStandartDeviation;
    }

    public double getPostsMean() {
        return postsMean;
    }

    public double getPostsStandartDeviation() {
        return postsStandartDeviation;
    }

    public double getOtherCommentsOnUserPostMean() {
        return otherCommentsOnUserPostMean;
    }

    public double getOtherCommentsOnUserPostStandartDeviation() {
        return otherCommentsOnUserPostStandartDeviation;
    }

    public double getOtherLikesOnUserPostMean() {
        return otherLikesOnUserPostMean;
    }

    public double getOtherLikesOnUserPostStandartDeviation() {
        return otherLikesOnUserPostStandartDeviation;
    }

    public double getOtherLikesOnUserCommentsMean() {
        return otherLikesOnUserCommentsMean;
    }

    public double getOtherLikesOnUserCommentsStandartDeviation() {
        return otherLikesOnUserCommentsStandartDeviation;
    }

    /**
     * Looks up the single record under KEY without blocking. The result arrives through the
     * returned future.
     */
    public static Future<FormulaArgumentsEntity> fetch(Token token){
        return  RiakCommon.fetchEntityById(KEY, FormulaArgumentsEntity.class, token);
    }

    /**
     * Same lookup as fetch, but the calling thread waits for the result.
     */
    public static FormulaArgumentsEntity fetchSync(Token token){
        return RiakCommon.fetchEntityByIdSync(KEY, FormulaArgumentsEntity.class, token);
    }

    /**
     * Writes the entity under its id, which is always KEY, replacing whatever was stored.
     */
    public static Future<Void> store(FormulaArgumentsEntity facebookUserProfileStateEntity, Token token){
        return  RiakCommon.storeEntity(facebookUserProfileStateEntity, token);
    }

    /**
     * Same write as store, but the calling thread waits until it is done.
     */
    public static void storeSync(FormulaArgumentsEntity facebookUserProfileStateEntity, Token token){
        RiakCommon.storeEntitySync(facebookUserProfileStateEntity, token);
    }

    /**
     * Fixed default formula arguments.
     */
    public static FormulaArgumentsEntity defaultValue(){
        // Each call builds a new instance. The twelve values fill the constructor in order, so the
        // first pair is friendsMean and friendsStandartDeviation and the last is
        // otherLikesOnUserCommentsMean and otherLikesOnUserCommentsStandartDeviation.
        return new FormulaArgumentsEntity(194.9268292682927, 215.35978933973314, 1.5365853658536586, 5.123543668215579, 33.27642276422764, 61.06490779611212,
                14.682926829268293, 28.714912180387902, 70.5691056910569, 240.80766018059458, 1.2195121951219512, 3.3401103971297106);
    }

    @Override
    public String toString() {
        // Includes the key and all twelve values in field order.
        return "FormulaArgumentsEntity{" +
                "id='" + id + '\'' +
                ", friendsMean=" + friendsMean +
                ", friendsStandartDeviation=" + friendsStandartDeviation +
                ", subscribersMean=" + subscribersMean +
                ", subscribersStandartDeviation=" + subscribersStandartDeviation +
                ", postsMean=" + postsMean +
                ", postsStandartDeviation=" + postsStandartDeviation +
                ", otherCommentsOnUserPostMean=" + otherCommentsOnUserPostMean +
                ", otherCommentsOnUserPostStandartDeviation=" + otherCommentsOnUserPostStandartDeviation +
                ", otherLikesOnUserPostMean=" + otherLikesOnUserPostMean +
                ", otherLikesOnUserPostStandartDeviation=" + otherLikesOnUserPostStandartDeviation +
                ", otherLikesOnUserCommentsMean=" + otherLikesOnUserCommentsMean +
                ", otherLikesOnUserCommentsStandartDeviation=" + otherLikesOnUserCommentsStandartDeviation +
                '}';
    }
}
