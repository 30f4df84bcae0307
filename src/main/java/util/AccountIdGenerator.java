/*
 * Derives account ids by wrapping an input between two fixed salts, hashing its UTF-8 bytes with
 * SHA-256 and base16-encoding the digest, then putting a social network enum name or the fixed
 * "BA" in front. The input is a social network user id, a device id or a fresh random UUID. One
 * variant also appends a hyphen and the current date-time, so it differs between calls for the
 * same user. Digest or charset failures surface as ServiceException.
 */
package util;

import constants.SocialNetworks;

import exceptions.ServiceException;

import identity.codec.Base16Coder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.joda.time.DateTime;

public class AccountIdGenerator {
    private static final String firstSalt = "FIRST_SALT_PLACEHOLDER";
    private static final String secondSalt = "SECOND_SALT_PLACEHOLDER";

    public static String createIdBasedOnSocialNetworkWithDate(String socialNetworkUserId, SocialNetworks socialNetwork) {
        String id = createId(socialNetworkUserId);
        // Joda's DateTime.toString gives an ISO-8601 timestamp in the default time zone.
        String dateTime = DateTime.now().toString();
        return socialNetwork.name().concat(id).concat("-").concat(dateTime);
    }

    public static String createIdBasedOnSocialNetwork(String socialNetworkUserId, SocialNetworks socialNetwork) {
        String id = createId(socialNetworkUserId);
        return socialNetwork.name().concat(id);
    }

    public static String createRandomIdWithSocialNetworkPrefix(SocialNetworks socialNetwork) {
        String id = createId(UUID.randomUUID().toString());
        return socialNetwork.name().concat(id);
    }

    public static String createLevel1AccountId(String uniqueDeviceId) {
        String id = createId(uniqueDeviceId);
        return "BA".concat(id);
    }

    /**
     * Changing either salt or their order changes every id produced for an existing input.
     */
    private static String createId(String base) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(firstSalt);
        buffer.append(base);
        buffer.append(secondSalt);

        byte[] guid;
        try {
            guid = buffer.toString().getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(guid);
            // A 32-byte digest encodes to 64 characters, so each id is its prefix plus 64
            // characters.
            return Base16Coder.encodeBytes(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException("Generating account id failed.", e, null);
        } catch (UnsupportedEncodingException e) {
            throw new ServiceException("Generating account id failed.", e, null);
        }

    }
}
