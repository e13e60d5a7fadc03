/*
 * An immutable profile of one person on a social network, built by SocialGrabber from API replies.
 * It carries the network's name, so profiles from different networks can be told apart.
 */
package entities;

import entities.interfaces.UserProfile;

public class SocialUserProfile implements UserProfile {

    /**
     * The network's own id as text. SocialGrabber gives an empty string when the reply has no id.
     */
    private final String id;
    private final String name;
    /**
     * Free text. For VKontakte, SocialGrabber turns the numeric sex field into female, male or
     * null.
     */
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    /**
     * The name of a SocialNetworks constant, for example Facebook or Vkontakte.
     */
    private final String socialNetworkName;

    public SocialUserProfile(String id, String name, String gender, String locale, String email, String pictureUrl, String socialNetworkName) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.socialNetworkName = socialNetworkName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public String getSocialNetworkName() {
        return socialNetworkName;
    }
}
