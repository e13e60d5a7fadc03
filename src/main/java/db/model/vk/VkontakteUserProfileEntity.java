/*
 * The VKontakte profile of one account, linked to a DNA account. Besides the
 * SocialUserProfileEntity constructors, it offers a way to relink the same profile to another DNA
 * account.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialUserProfileEntity;

import java.util.Map;

public class VkontakteUserProfileEntity extends SocialUserProfileEntity {

    public VkontakteUserProfileEntity(String accountId, String name, String gender, String locale,
                                      String email, String pictureUrl, String dnaId) {
        super(accountId, name, gender, locale, email, pictureUrl, dnaId);
    }

    private VkontakteUserProfileEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    public static VkontakteUserProfileEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new VkontakteUserProfileEntity(item);
    }

    /**
     * Copies every field except dnaId into a new entity, leaving the final fields of the source
     * untouched. The copy keeps the same account id, so storing it addresses the same item as the
     * original.
     */
    public static VkontakteUserProfileEntity createCopyMappedToDifferentDnaAccount(VkontakteUserProfileEntity entity, String newDnaId) {
        return new VkontakteUserProfileEntity(entity.getAccountId(), entity.getName(), entity.getGender(), entity.getLocale(),
                                              entity.getEmail(), entity.getPictureUrl(), newDnaId);
    }
}
