/*
 * Builds a network's influence entity from the account's profile meta info and that network's
 * formula arguments, and stamps it with the current time. Both public methods hand their inputs to
 * one shared weighted sum over the base types. Facebook and Vkontakte therefore use the same
 * formula and differ only in the entity that wraps the result.
 */
package calculator;

import db.model.SocialFormulaArgumentsEntity;
import db.model.SocialProfileMetaInfo;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;

import org.joda.time.LocalDateTime;

public class NetworksScoreCalculator {

    public static FacebookInfluenceEntity calculateFbInfluence(FacebookProfileMetaInfo metaInfo, FacebookFormulaArgumentsEntity arguments) {
        return new FacebookInfluenceEntity(metaInfo.getAccountId(), calculateInfluence(metaInfo, arguments), LocalDateTime.now());
    }

    public static VkontakteInfluenceEntity calculateVkInfluence(VkontakteProfileMetaInfo metaInfo, VkontakteFormulaArgumentsEntity arguments) {
        return new VkontakteInfluenceEntity(metaInfo.getAccountId(), calculateInfluence(metaInfo, arguments), LocalDateTime.now());
    }

    // each count of the meta info times its coefficient
    private static Double calculateInfluence(SocialProfileMetaInfo metaInfo, SocialFormulaArgumentsEntity arguments) {
        // Example: 10 friends at coefficient 2 and 3 posts at 0.5, with every other count at zero,
        // give 20 + 1.5 = 21.5. With every coefficient at 1 the influence is just the sum of the
        // six counts. Each Double coefficient is unboxed here, so a null coefficient throws.
        return metaInfo.getNumberOfFriends() * arguments.getFriendsCoefficient()
                + metaInfo.getNumberOfSubscribers() * arguments.getSubscribersCoefficient()
                + metaInfo.getNumberOfPost() * arguments.getPostCoefficient()
                + metaInfo.getOthersCommentOnUserPost() * arguments.getOthersCommentOnUserPostCoefficient()
                + metaInfo.getOthersLikesOnUserPost() * arguments.getOthersLikesOnUserPostCoefficient()
                + metaInfo.getOthersLikesOnUserComment() * arguments.getOthersLikesOnUserCommentCoefficient();
    }
}
