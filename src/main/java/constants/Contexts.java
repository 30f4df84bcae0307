package constants;

/**
 * Names of the scored contexts; MAIN is the overall score of a user.
 */
public enum Contexts {
    /**
     * Its name() is the context name stored in ContextVO.
     */
    MAIN
}
