/*
 * VKontakte's set of six coefficients, one for each engagement count, kept as a single DynamoDB
 * item. fetch loads that item by the inherited ID constant and returns null when DynamoCommon
 * gives back no item; otherwise it rebuilds it through the base class's map constructor.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;
import db.model.SocialFormulaArgumentsEntity;

import identity.Token;

import java.util.Map;

public class VkontakteFormulaArgumentsEntity extends SocialFormulaArgumentsEntity {

    public VkontakteFormulaArgumentsEntity(Double friendsCoefficient, Double subscribersCoefficient, Double postCoefficient,
                                           Double othersCommentOnUserPostCoefficient, Double othersLikesOnUserPostCoefficient,
                                           Double othersLikesOnUserCommentCoefficient) {
        super(friendsCoefficient, subscribersCoefficient, postCoefficient,
              othersCommentOnUserPostCoefficient, othersLikesOnUserPostCoefficient, othersLikesOnUserCommentCoefficient);
    }

    /**
     * Private, so within this class the only way to rebuild from storage is through fetch.
     */
    private VkontakteFormulaArgumentsEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    public static VkontakteFormulaArgumentsEntity fetch(Token token) {
        // Looks up the fixed inherited ID rather than an account id, so the same row comes back
        // whatever token is passed.
        final Map<String, AttributeValue> item = DynamoCommon.getItemById(VkontakteFormulaArgumentsEntity.class, ID);
        return item == null ? null : new VkontakteFormulaArgumentsEntity(item);
    }
}
