package constants;

/**
 * The social networks an account can come from. SocialDNA is the prefix of level3 account ids.
 */
public enum SocialNetworks {
    Facebook,
    /**
     * NetworksScoreCalculator has no scoring for SocialDNA and rejects it.
     */
    SocialDNA
}
