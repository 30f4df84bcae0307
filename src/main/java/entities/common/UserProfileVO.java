/*
 * Holds one social network profile: the constructor sets all eight fields, and only getters read
 * them back, since the class has no setters. Jackson writes the annotated fields directly and
 * builds instances through the annotated constructor. Because equality is by id, a HashSet keeps
 * at most one profile per id, whatever its other fields. deepEquals is the full comparison for
 * callers that need every field to match.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.UserProfile;

/**
 * Value object for one social network profile, identified by its id; equals and hashCode use only
 * the id.
 */
public class UserProfileVO implements UserProfile {

    @JsonProperty
    private String id;
    @JsonProperty
    private String name;
    @JsonProperty
    private String gender;
    @JsonProperty
    private String locale;
    @JsonProperty
    private String email;
    @JsonProperty
    private String pictureUrl;
    @JsonProperty
    private int friendCount;
    @JsonProperty
    private String socialNetworkName;

    /**
     * Jackson calls this constructor when deserializing and passes each JSON property to the
     * parameter of the same name. A property absent from the JSON arrives as null, or as 0 for
     * friendCount.
     */
    @Deprecated
    @JsonCreator
    public UserProfileVO(@JsonProperty("id") String id,
                         @JsonProperty("name") String name,
                         @JsonProperty("gender") String gender,
                         @JsonProperty("locale") String locale,
                         @JsonProperty("email") String email,
                         @JsonProperty("pictureUrl") String pictureUrl,
                         @JsonProperty("friendCount") int friendCount,
                         @JsonProperty("socialNetworkName") String socialNetworkName) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.friendCount = friendCount;
        this.socialNetworkName = socialNetworkName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // UserProfileVO, even with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileVO that = (UserProfileVO) o;

        // The id alone decides: two profiles with id "7" but different names are equal. The id of
        // this object must be non-null here.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both read only id, so equal profiles always share a hash.
        return id.hashCode();
    }

    /**
     * Compares all fields, not only the id; only the optional fields are null-checked.
     */
    public boolean deepEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileVO that = (UserProfileVO) o;

        // The int is compared with !=. id and name are then compared by calling equals on this
        // object's values, so both must be set on the receiver.
        if (friendCount != that.friendCount) return false;
        if (!id.equals(that.id)) return false;
        if (!name.equals(that.name)) return false;
        // Null-aware comparison: both null counts as a match, exactly one null is a mismatch, and
        // otherwise String.equals decides. The same pattern repeats for each optional field below.
        if (gender != null ? !gender.equals(that.gender) : that.gender != null) return false;
        if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;
        if (email != null ? !email.equals(that.email) : that.email != null) return false;
        if (pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null) return false;
        if (socialNetworkName != null ? !socialNetworkName.equals(that.socialNetworkName) : that.socialNetworkName != null) return false;

        return true;
    }
}
