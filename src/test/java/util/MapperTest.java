/*
 * Checks that both network mappers turn the same user state into the same six counts, read back
 * from the mapped item. The state has shared posts, one friend and two other profiles, and a state
 * with null lists must map to all zeros.
 */
package util;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;
import db.model.SocialProfileMetaInfo;

import entities.SocialComment;
import entities.SocialPost;
import entities.SocialUserProfile;
import entities.SocialUserState;
import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MapperTest {

    private static UserProfile profile(String id, String network) {
        // Only the id, the derived name and the network are set.
        return new SocialUserProfile(id, "Name " + id, null, null, null, null, network);
    }

    /**
     * Reads the six counts in a fixed order, and the expected lists in the test follow that order.
     */
    private static List<Integer> counts(SocialProfileMetaInfo metaInfo) {
        final Map<String, AttributeValue> item = metaInfo.toAttributeMap();
        return List.of(DynamoCommon.getInteger(item, "NUMBER_OF_FRIENDS"), DynamoCommon.getInteger(item, "NUMBER_OF_SUBSCRIBERS"),
                       DynamoCommon.getInteger(item, "NUMBER_OF_POST"), DynamoCommon.getInteger(item, "OTHERS_COMMENT_ON_USER_POST"),
                       DynamoCommon.getInteger(item, "OTHERS_LIKES_ON_USER_POST"), DynamoCommon.getInteger(item, "OTHERS_LIKES_ON_USER_COMMENT"));
    }

    @Test
    public void metaInfoCountsOthersCommentsAndTheLikesOnTheOwnersComments() {
        // the owner's comments bring their likes, the others' comments count one each
        final List<Post> posts = List.of(
                new SocialPost(4, List.<Comment>of(new SocialComment("me", 3), new SocialComment("friend", 10), new SocialComment("stranger", 0))),
                new SocialPost(6, List.<Comment>of(new SocialComment("me", 2))));
        for (String eachNetwork : new String[] {"Facebook", "Vkontakte"}) {
            final SocialUserState state = new SocialUserState(eachNetwork, profile("me", eachNetwork),
                                                              List.of(profile("friend", eachNetwork)),
                                                              List.of(profile("stranger", eachNetwork), profile("fan", eachNetwork)), posts);
            // Facebook states go through the Facebook mapper and the other network through the
            // Vkontakte one, and both must produce equal counts.
            final SocialProfileMetaInfo metaInfo = eachNetwork.equals("Facebook") ? Mapper.mapToFacebookProfileMetaInfo(state)
                                                                                  : Mapper.mapToVkontakteProfileMetaInfo(state);
            // Friends 1, subscribers 2, posts 2, comments by friend and stranger 2, likes on the
            // posts 4 + 6 = 10, and likes on the owner's comments 3 + 2 = 5.
            assertEquals(eachNetwork, List.of(1, 2, 2, 2, 10, 5), counts(metaInfo));
        }

        // Null friend, subscriber and post lists must map to zero counts instead of failing.
        final SocialUserState empty = new SocialUserState("Facebook", profile("me", "Facebook"), null, null, null);
        assertEquals(List.of(0, 0, 0, 0, 0, 0), counts(Mapper.mapToFacebookProfileMetaInfo(empty)));
    }
}
