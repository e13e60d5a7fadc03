/*
 * A person's profile on one social network, including which network it came from.
 */
package entities.interfaces;

public interface UserProfile {

    String getId();

    String getName();

    String getGender();

    String getLocale();

    String getEmail();

    String getPictureUrl();

    String getSocialNetworkName();
}
