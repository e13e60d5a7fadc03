/*
 * An immutable snapshot of one person on one network: their own profile, friends, subscribers and
 * posts, as SocialGrabber assembles it from a single API request.
 */
package entities;

import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import java.util.List;

public class SocialUserState implements UserState {

    /**
     * The name of the SocialNetworks constant the state was read from.
     */
    private final String socialNetworkName;
    private final UserProfile me;
    /**
     * The lists are stored as given, without copying. SocialGrabber passes freshly built lists,
     * which are empty when the reply had none.
     */
    private final List<UserProfile> friends;
    private final List<UserProfile> subscribers;
    private final List<Post> posts;

    public SocialUserState(String socialNetworkName, UserProfile me, List<UserProfile> friends, List<UserProfile> subscribers, List<Post> posts) {
        this.socialNetworkName = socialNetworkName;
        this.me = me;
        this.friends = friends;
        this.subscribers = subscribers;
        this.posts = posts;
    }

    @Override
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @Override
    public UserProfile getMe() {
        return me;
    }

    @Override
    public List<UserProfile> getFriends() {
        return friends;
    }

    @Override
    public List<UserProfile> getSubscribers() {
        return subscribers;
    }

    @Override
    public List<Post> getPosts() {
        return posts;
    }
}
