/*
 * Holds the six coefficients of the influence formula that NetworksScoreCalculator applies, one
 * for each count in the profile meta info. A subclass for each network builds it either from
 * explicit values or from a stored item. save writes the values back as one item under a fixed id,
 * so each network's table keeps a single row of arguments. Dynamo seeds that row with every
 * coefficient set to 1 when it first creates the table.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.Map;

/**
 * What the formula arguments of the social networks share : the coefficient of each count of the meta info
 * in the influence formula, kept in one item.
 */
public abstract class SocialFormulaArgumentsEntity {

    /**
     * Every instance saves under this one key, so save always targets the same item of its table,
     * and a reader must use this id to find the arguments.
     */
    protected static final String ID = "DEFAULT";

    /**
     * Boxed Double. The calculator unboxes each coefficient, so a null here makes an influence
     * calculation throw.
     */
    private final Double friendsCoefficient;
    private final Double subscribersCoefficient;
    private final Double postCoefficient;
    private final Double othersCommentOnUserPostCoefficient;
    private final Double othersLikesOnUserPostCoefficient;
    private final Double othersLikesOnUserCommentCoefficient;

    protected SocialFormulaArgumentsEntity(Double friendsCoefficient, Double subscribersCoefficient, Double postCoefficient,
                                           Double othersCommentOnUserPostCoefficient, Double othersLikesOnUserPostCoefficient,
                                           Double othersLikesOnUserCommentCoefficient) {
        this.friendsCoefficient = friendsCoefficient;
        this.subscribersCoefficient = subscribersCoefficient;
        this.postCoefficient = postCoefficient;
        this.othersCommentOnUserPostCoefficient = othersCommentOnUserPostCoefficient;
        this.othersLikesOnUserPostCoefficient = othersLikesOnUserPostCoefficient;
        this.othersLikesOnUserCommentCoefficient = othersLikesOnUserCommentCoefficient;
    }

    /**
     * The attribute names read here must match the names save writes. An attribute missing from
     * the item becomes whatever getDouble returns for it.
     */
    protected SocialFormulaArgumentsEntity(Map<String, AttributeValue> item) {
        this(DynamoCommon.getDouble(item, "FRIENDS_COEFFICIENT"),
             DynamoCommon.getDouble(item, "SUBSCRIBERS_COEFFICIENT"),
             DynamoCommon.getDouble(item, "POST_COEFFICIENT"),
             DynamoCommon.getDouble(item, "OTHERS_COMMENT_ON_USER_POST_COEFFICIENT"),
             DynamoCommon.getDouble(item, "OTHERS_LIKES_ON_USER_POST_COEFFICIENT"),
             DynamoCommon.getDouble(item, "OTHERS_LIKES_ON_USER_COMMENT_COEFFICIENT"));
    }

    /**
     * Builds the item on the fixed key and writes it to the table named after the runtime class. A
     * Facebook instance therefore lands in the Facebook formula table, and a Vkontakte instance in
     * the Vkontakte one.
     */
    public void save() {
        final Map<String, AttributeValue> item = DynamoCommon.idKey(ID);
        DynamoCommon.putAttribute(item, "FRIENDS_COEFFICIENT", friendsCoefficient);
        DynamoCommon.putAttribute(item, "SUBSCRIBERS_COEFFICIENT", subscribersCoefficient);
        DynamoCommon.putAttribute(item, "POST_COEFFICIENT", postCoefficient);
        DynamoCommon.putAttribute(item, "OTHERS_COMMENT_ON_USER_POST_COEFFICIENT", othersCommentOnUserPostCoefficient);
        DynamoCommon.putAttribute(item, "OTHERS_LIKES_ON_USER_POST_COEFFICIENT", othersLikesOnUserPostCoefficient);
        DynamoCommon.putAttribute(item, "OTHERS_LIKES_ON_USER_COMMENT_COEFFICIENT", othersLikesOnUserCommentCoefficient);
        DynamoCommon.putItem(getClass(), item);
    }

    public Double getFriendsCoefficient() {
        return friendsCoefficient;
    }

    public Double getSubscribersCoefficient() {
        return subscribersCoefficient;
    }

    public Double getPostCoefficient() {
        return postCoefficient;
    }

    public Double getOthersCommentOnUserPostCoefficient() {
        return othersCommentOnUserPostCoefficient;
    }

    public Double getOthersLikesOnUserPostCoefficient() {
        return othersLikesOnUserPostCoefficient;
    }

    public Double getOthersLikesOnUserCommentCoefficient() {
        return othersLikesOnUserCommentCoefficient;
    }
}
