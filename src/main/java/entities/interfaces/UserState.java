package entities.interfaces;

import java.util.List;

/**
 * A person as a social network shows them : their profile, friends, subscribers and posts.
 */
public interface UserState {

    String getSocialNetworkName();

    UserProfile getMe();

    List<UserProfile> getFriends();

    List<UserProfile> getSubscribers();

    List<Post> getPosts();
}
