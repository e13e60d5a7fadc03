/*
 * Converts a social-network UserState into storage entities: per-network profile statistics,
 * per-network user profiles linked to a DNA account id, and a new DNA user profile. The Facebook
 * and Vkontakte variants compute the same values and differ only in the entity type they build.
 * All methods are static, keep no state, and read the account holder from userState.getMe().
 */
package util;

import constants.SocialNetworks;

import db.model.DnaUserProfileEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteUserProfileEntity;

import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserState;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mapper {

    private static final Logger logger = LoggerFactory.getLogger(Mapper.class);

    /**
     * Counts friends, subscribers and posts, and walks every post's comments to total engagement,
     * stamping the result with the current local time.
     */
    public static FacebookProfileMetaInfo mapToFacebookProfileMetaInfo(UserState userState) {
        logger.info("mapToFacebookProfileMetaInfo : start");

        // The Integer counters are reboxed on each addition, and a total past Integer.MAX_VALUE
        // wraps to a negative number.
        Integer othersCommentOnUserPost = 0;
        Integer othersLikesOnUserPost = 0;
        Integer othersLikesOnUserComment = 0;

        LocalDateTime updateDateTime = LocalDateTime.now();
        String accountId = userState.getMe().getId();
        // A null friends, subscribers or posts list counts as 0.
        Integer numberOfFriends = userState.getFriends() != null ? userState.getFriends().size() : 0;
        Integer numberOfSubscribers = userState.getSubscribers() != null ? userState.getSubscribers().size() : 0;
        Integer numberOfPost = userState.getPosts() != null ? userState.getPosts().size() : 0;

        // Each post's comment list is iterated without a null check, so it must be non-null, and
        // so must each comment's from id.
        if (userState.getPosts() != null && !userState.getPosts().isEmpty()) {
            for (final Post eachPost : userState.getPosts()) {
                // Every like on every post is added, whoever gave it.
                othersLikesOnUserPost = othersLikesOnUserPost + eachPost.getLikes();
                for (final Comment eachComment : eachPost.getComments()) {
                    // Comments written by the account holder add their likes, and comments by
                    // anyone else count one each. For example, a post with 5 likes, one own
                    // comment with 2 likes and two comments from others gives 5 post likes, 2
                    // comment likes and 2 comments.
                    if (eachComment.getFromId().equals(accountId)) {
                        othersLikesOnUserComment = othersLikesOnUserComment + eachComment.getLikes();

                    } else {
                        othersCommentOnUserPost++;
                    }
                }
            }
        }

        FacebookProfileMetaInfo entity = new FacebookProfileMetaInfo(accountId,
                                                                     numberOfFriends,
                                                                     numberOfSubscribers,
                                                                     numberOfPost,
                                                                     othersCommentOnUserPost,
                                                                     othersLikesOnUserPost,
                                                                     othersLikesOnUserComment,
                                                                     updateDateTime);
        return entity;
    }

    /**
     * Same computation as mapToFacebookProfileMetaInfo, building a VkontakteProfileMetaInfo
     * instead.
     */
    public static VkontakteProfileMetaInfo mapToVkontakteProfileMetaInfo(UserState userState) {
        logger.info("mapToVkontakteProfileMetaInfo : start");

        Integer othersCommentOnUserPost = 0;
        Integer othersLikesOnUserPost = 0;
        Integer othersLikesOnUserComment = 0;

        LocalDateTime updateDateTime = LocalDateTime.now();
        String accountId = userState.getMe().getId();
        Integer numberOfFriends = userState.getFriends() != null ? userState.getFriends().size() : 0;
        Integer numberOfSubscribers = userState.getSubscribers() != null ? userState.getSubscribers().size() : 0;
        Integer numberOfPost = userState.getPosts() != null ? userState.getPosts().size() : 0;

        if (userState.getPosts() != null && !userState.getPosts().isEmpty()) {
            for (final Post eachPost : userState.getPosts()) {
                othersLikesOnUserPost = othersLikesOnUserPost + eachPost.getLikes();
                for (final Comment eachComment : eachPost.getComments()) {
                    if (eachComment.getFromId().equals(accountId)) {
                        othersLikesOnUserComment = othersLikesOnUserComment + eachComment.getLikes();

                    } else {
                        othersCommentOnUserPost++;
                    }
                }
            }
        }

        VkontakteProfileMetaInfo entity = new VkontakteProfileMetaInfo(accountId,
                                                                     numberOfFriends,
                                                                     numberOfSubscribers,
                                                                     numberOfPost,
                                                                     othersCommentOnUserPost,
                                                                     othersLikesOnUserPost,
                                                                     othersLikesOnUserComment,
                                                                     updateDateTime);
        return entity;
    }

    /**
     * Copies the account holder's id, name, gender, locale, email and picture URL into a Facebook
     * profile entity, which also stores dnaAccountId as its link to the DNA profile.
     */
    public static FacebookUserProfileEntity mapToFacebookUserProfileEntity(UserState userState, String dnaAccountId) {
        logger.info("mapToFacebookProfileMetaInfo : start");

        // getMe() must be non-null, since no check is made.
        String accountId = userState.getMe().getId();
        String name = userState.getMe().getName();
        String gender = userState.getMe().getGender();
        String locale = userState.getMe().getLocale();
        String email = userState.getMe().getEmail();
        String pictureUrl = userState.getMe().getPictureUrl();

        final FacebookUserProfileEntity entity = new FacebookUserProfileEntity(accountId, name, gender, locale, email, pictureUrl, dnaAccountId);
        return entity;
    }

    /**
     * Vkontakte counterpart of mapToFacebookUserProfileEntity with the same fields.
     */
    public static VkontakteUserProfileEntity mapToVkontakteUserProfileEntity(UserState userState, String dnaAccountId) {
        logger.info("mapToVkontakteUserProfileEntity : start");

        String accountId = userState.getMe().getId();
        String name = userState.getMe().getName();
        String gender = userState.getMe().getGender();
        String locale = userState.getMe().getLocale();
        String email = userState.getMe().getEmail();
        String pictureUrl = userState.getMe().getPictureUrl();

        final VkontakteUserProfileEntity entity = new VkontakteUserProfileEntity(accountId, name, gender, locale, email, pictureUrl, dnaAccountId);
        return entity;
    }

    /**
     * Builds a DNA profile from the account holder's social profile data, attaching only the
     * network named in userState and recording level1accountId as the sole linked level-1 account.
     */
    public static DnaUserProfileEntity createNewDnaUserProfileEntity(final String dnaAccountId, UserState userState, Long scores, String level1accountId) {
        String name = userState.getMe().getName();
        String gender = userState.getMe().getGender();
        String locale = userState.getMe().getLocale();
        String email = userState.getMe().getEmail();
        String pictureUrl = userState.getMe().getPictureUrl();

        String fbAccountId = null;
        LocalDateTime timeWhenFbWasAttached = null;
        String vkAccountId = null;
        LocalDateTime timeWhenVkWasAttached = null;

        Set<String> level1ids = new HashSet<>();

        Boolean fbActive = null;
        Boolean vkActive = null;

        // valueOf throws IllegalArgumentException when the name matches no constant. For Facebook
        // only the fb fields are set, and for Vkontakte only the vk fields; the other network's
        // id, attach time and active flag stay null, not false.
        if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
            fbAccountId = userState.getMe().getId();
            timeWhenFbWasAttached = LocalDateTime.now();
            fbActive = true;
        } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
            vkAccountId = userState.getMe().getId();
            timeWhenVkWasAttached = LocalDateTime.now();
            vkActive = true;
        }

        // A null level1accountId would be stored as a set member, since HashSet accepts null.
        level1ids.add(level1accountId);

        // The last LocalDateTime.now() is a separate call from the attach time above, so the two
        // times can differ slightly.
        final DnaUserProfileEntity entity = new DnaUserProfileEntity(dnaAccountId, name, gender, locale,
                                                                     email, pictureUrl, scores,
                                                                     fbAccountId, timeWhenFbWasAttached, fbActive,
                                                                     vkAccountId, timeWhenVkWasAttached, vkActive,
                                                                     LocalDateTime.now(), level1ids);
        return entity;
    }
}
