/*
 * Links a Level1 account id to the DNA account id it belongs to, one item per Level1 id.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.HashMap;
import java.util.Map;

/**
 * A device (Level1 account) and the DNA account it is linked with.
 */
public class Level1AccountEntity {

    /**
     * Hash key "ID". The DNA id is a plain attribute, so finding the Level1 accounts of one DNA
     * account cannot use this table's key.
     */
    private final String level1Id;
    private final String dnaAccountId;

    public Level1AccountEntity(String level1Id, String dnaAccountId) {
        this.level1Id = level1Id;
        this.dnaAccountId = dnaAccountId;
    }

    /** The Level1 account of the caller, null when there is none. */
    public static Level1AccountEntity fetchByToken(Token token) {
        // The lookup key is the token's account id, so this finds a row only when the token
        // carries the caller's Level1 id.
        final Map<String, AttributeValue> item = DynamoCommon.getItemById(Level1AccountEntity.class, token.getAccountId());
        return item == null ? null : new Level1AccountEntity(DynamoCommon.getString(item, "ID"), DynamoCommon.getString(item, "DNA_ACCOUNT_ID"));
    }

    /**
     * Writes the same two attribute names that fetchByToken reads.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        final Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putAttribute(item, "ID", level1Id);
        DynamoCommon.putAttribute(item, "DNA_ACCOUNT_ID", dnaAccountId);
        return item;
    }

    public String getDnaAccountId() {
        return dnaAccountId;
    }
}
