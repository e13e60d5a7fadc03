/*
 * Wraps the DynamoDB client for the entity tables with four kinds of helper: batch get, put and
 * delete; a paged query by owner id; single-item get and put; and converters between Java values
 * and AttributeValue maps. batchGet and the two batch writes fill a request map table by table.
 * They flush it once it reaches DynamoDB's per-call limit and flush the remainder at the end. Each
 * flush loops, resending whatever the response reports as unprocessed, and calls pauseBeforeRetry
 * before every attempt. Item maps built with idKey and putAttribute are read back with the getX
 * methods, which give null, or an empty set, for an absent attribute.
 */
package db.dynamo.manage;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoCommon {

    private static final Logger logger = LoggerFactory.getLogger(DynamoCommon.class);

    // limits of DynamoDB : keys in one BatchGetItem, requests in one BatchWriteItem
    private static final int MAX_KEYS_IN_BATCH_GET = 100;
    private static final int MAX_REQUESTS_IN_BATCH_WRITE = 25;

    /**
     * Fetches the items of the given keys, table by table : returns the items found per table.
     */
    public static Map<String, List<Map<String, AttributeValue>>> batchGet(Map<String, List<Map<String, AttributeValue>>> tableKeys, Token token) {
        // The token only feeds this log line; the keys are not filtered by it.
        logger.info("batchGet : start : accountId : " + token.getAccountId());
        // Shared by every flush, so one table's items from several batches and retries end up in
        // one list.
        final Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        Map<String, KeysAndAttributes> request = new HashMap<>();
        // Counts keys across all tables, so a single request may mix tables and still holds at
        // most 100 keys. With 130 keys of one table, the 100th key triggers a flush and the other
        // 30 go out after the loop.
        int keysInRequest = 0;
        for (Map.Entry<String, List<Map<String, AttributeValue>>> eachTable : tableKeys.entrySet()) {
            for (Map<String, AttributeValue> eachKey : eachTable.getValue()) {
                // Creates the table's KeysAndAttributes the first time the table appears in the
                // current request, then appends the key to it.
                request.computeIfAbsent(eachTable.getKey(), table -> new KeysAndAttributes()).withKeys(eachKey);
                // The pre-increment counts the key just added, so the flush happens exactly when
                // the request holds 100 keys.
                if (++keysInRequest == MAX_KEYS_IN_BATCH_GET) {
                    get(request, result);
                    // A fresh map starts the next request, so keys already sent are not sent
                    // again.
                    request = new HashMap<>();
                    keysInRequest = 0;
                }
            }
        }
        // Nothing is left to flush when the total is zero or a multiple of 100, for example two
        // flushes of 100 from 200 keys.
        if (keysInRequest > 0) {
            get(request, result);
        }
        // Items come in the order the responses return them, which need not follow the order of
        // the keys.
        return result;
    }

    /**
     * Each map is put as a whole item and replaces any item with the same key.
     */
    public static void batchWrite(Map<String, List<Map<String, AttributeValue>>> tableItems, Token token) {
        logger.info("batchWrite : start : accountId : " + token.getAccountId());
        write(tableItems, true);
    }

    /**
     * Each map must hold exactly the key attributes of its table.
     */
    public static void batchDelete(Map<String, List<Map<String, AttributeValue>>> tableKeys, Token token) {
        logger.info("batchDelete : start : accountId : " + token.getAccountId());
        write(tableKeys, false);
    }

    /**
     * Sends the request, adds each table's returned items to result, and resends only the keys
     * reported unprocessed. It stops when a response reports none.
     */
    private static void get(Map<String, KeysAndAttributes> request, Map<String, List<Map<String, AttributeValue>>> result) {
        Map<String, KeysAndAttributes> unprocessed = request;
        // Attempt 1 runs with no pause. The null check covers a response without an unprocessed
        // map.
        for (int attempt = 1; unprocessed != null && !unprocessed.isEmpty(); attempt++) {
            pauseBeforeRetry(attempt);
            final BatchGetItemResult response = Dynamo.getClient().batchGetItem(unprocessed);
            unprocessed = response.getUnprocessedKeys();
            for (Map.Entry<String, List<Map<String, AttributeValue>>> eachTable : response.getResponses().entrySet()) {
                result.computeIfAbsent(eachTable.getKey(), table -> new ArrayList<>()).addAll(eachTable.getValue());
            }
        }
    }

    /**
     * Batches like batchGet but at 25 requests. put chooses a PutRequest, which takes the whole
     * item, or a DeleteRequest, which takes the key only. With 130 maps, five batches of 25 are
     * flushed inside the loop and the last 5 after it.
     */
    private static void write(Map<String, List<Map<String, AttributeValue>>> tableMaps, boolean put) {
        Map<String, List<WriteRequest>> request = new HashMap<>();
        int requestsInBatch = 0;
        for (Map.Entry<String, List<Map<String, AttributeValue>>> eachTable : tableMaps.entrySet()) {
            for (Map<String, AttributeValue> eachMap : eachTable.getValue()) {
                final WriteRequest writeRequest = put ? new WriteRequest(new PutRequest(eachMap)) : new WriteRequest(new DeleteRequest(eachMap));
                request.computeIfAbsent(eachTable.getKey(), table -> new ArrayList<>()).add(writeRequest);
                // The counter spans all tables, so a mixed batch never exceeds 25 requests.
                if (++requestsInBatch == MAX_REQUESTS_IN_BATCH_WRITE) {
                    write(request);
                    request = new HashMap<>();
                    requestsInBatch = 0;
                }
            }
        }
        // Sends the remainder below 25, if any.
        if (requestsInBatch > 0) {
            write(request);
        }
    }

    /**
     * Calls batchWriteItem, then resends only the items it reports unprocessed, until none are
     * left.
     */
    private static void write(Map<String, List<WriteRequest>> request) {
        Map<String, List<WriteRequest>> unprocessed = request;
        for (int attempt = 1; unprocessed != null && !unprocessed.isEmpty(); attempt++) {
            pauseBeforeRetry(attempt);
            unprocessed = Dynamo.getClient().batchWriteItem(unprocessed).getUnprocessedItems();
        }
    }

    /**
     * The pause doubles per attempt from 200 ms and is capped at 5000 ms: attempt 2 waits 200 ms,
     * 3 waits 400, 6 waits 3200, and 7 would be 6400 but is capped to 5000.
     */
    private static void pauseBeforeRetry(int attempt) {
        if (attempt == 1) {
            return;
        }
        logger.info("pauseBeforeRetry : there are unprocessed requests : attempt : " + attempt);
        try {
            Thread.sleep(Math.min(50L << attempt, 5000L));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for callers, then abandons the remaining unprocessed
            // requests by throwing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while retrying unprocessed requests", ex);
        }
    }

    /**
     * The items of an owner's id in a table with a range key, sorted by the range key,
     * only those whose range key begins with rangeKeyPrefix when it is not null.
     */
    public static List<Map<String, AttributeValue>> queryByOwnerId(Class<?> entityClass, String ownerId, String rangeKey, String rangeKeyPrefix) {
        // The key condition always matches ID to ownerId; a begins_with test on the range key is
        // added only when a prefix is given. The results are gathered page by page.
        final Map<String, AttributeValue> values = new HashMap<>();
        values.put(":id", new AttributeValue().withS(ownerId));
        String condition = "ID = :id";
        if (rangeKeyPrefix != null) {
            values.put(":prefix", new AttributeValue().withS(rangeKeyPrefix));
            // The name mapping below is set only with a prefix, because DynamoDB rejects
            // expression attribute names that the expression does not use.
            condition = condition + " AND begins_with(#rangeKey, :prefix)";
        }
        // the range key by a placeholder name : it may be a reserved word, such as TIME
        final QueryRequest request = new QueryRequest(Dynamo.getFinalTableName(entityClass))
                .withKeyConditionExpression(condition)
                .withExpressionAttributeNames(rangeKeyPrefix == null ? null : Collections.singletonMap("#rangeKey", rangeKey))
                .withExpressionAttributeValues(values);
        final List<Map<String, AttributeValue>> items = new ArrayList<>();
        QueryResult result;
        do {
            // The same request serves each page. The first call has no start key; later calls
            // carry the previous page's LastEvaluatedKey.
            result = Dynamo.getClient().query(request);
            items.addAll(result.getItems());
            request.setExclusiveStartKey(result.getLastEvaluatedKey());
        } while (result.getLastEvaluatedKey() != null && !result.getLastEvaluatedKey().isEmpty());
        return items;
    }

    /** The item of the given id in the table of entityClass, null when there is none. */
    public static Map<String, AttributeValue> getItemById(Class<?> entityClass, String id) {
        // The key holds only ID, so this suits tables whose key is ID alone, not ones with a range
        // key such as TIME.
        return Dynamo.getClient().getItem(Dynamo.getFinalTableName(entityClass), idKey(id)).getItem();
    }

    public static void putItem(Class<?> entityClass, Map<String, AttributeValue> item) {
        // Replaces any item with the same key.
        Dynamo.getClient().putItem(Dynamo.getFinalTableName(entityClass), item);
    }

    /**
     * Returns a new mutable map, so callers can use it as a key or add attributes to make a whole
     * item.
     */
    public static Map<String, AttributeValue> idKey(String id) {
        final Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(id));
        return key;
    }

    // values keep their types : text, numbers, booleans, dates as ISO text, sets of text; a null value or an empty set is left out
    public static void putAttribute(Map<String, AttributeValue> item, String name, Object value) {
        if (value instanceof String) {
            item.put(name, new AttributeValue().withS((String) value));
        } else if (value instanceof Number) {
            // A number goes in as its toString text, so one stored from a Double, such as 18.0,
            // must be read back with getDouble, because Long.valueOf rejects the decimal point.
            item.put(name, new AttributeValue().withN(value.toString()));
        } else if (value instanceof Boolean) {
            item.put(name, new AttributeValue().withBOOL((Boolean) value));
        } else if (value instanceof LocalDateTime) {
            // Joda's ISO text sorts in time order as plain text, which lets a begins_with prefix
            // on TIME select a period; getDateTime parses it back.
            item.put(name, new AttributeValue().withS(value.toString()));
        } else if (value instanceof Set && !((Set<?>) value).isEmpty()) {
            // The cast is unchecked, so the elements must be strings. DynamoDB rejects empty sets,
            // and values of any other type are dropped silently.
            item.put(name, new AttributeValue().withSS(new ArrayList<>((Set<String>) value)));
        }
    }

    public static String getString(Map<String, AttributeValue> item, String name) {
        // An attribute stored as a number or boolean has no S value, so it reads as null here.
        return item.containsKey(name) ? item.get(name).getS() : null;
    }

    public static Long getLong(Map<String, AttributeValue> item, String name) {
        // Needs whole-number text within long range.
        return item.containsKey(name) ? Long.valueOf(item.get(name).getN()) : null;
    }

    public static Integer getInteger(Map<String, AttributeValue> item, String name) {
        // Needs whole-number text within int range.
        return item.containsKey(name) ? Integer.valueOf(item.get(name).getN()) : null;
    }

    public static Double getDouble(Map<String, AttributeValue> item, String name) {
        return item.containsKey(name) ? Double.valueOf(item.get(name).getN()) : null;
    }

    public static Boolean getBoolean(Map<String, AttributeValue> item, String name) {
        return item.containsKey(name) ? item.get(name).getBOOL() : null;
    }

    public static LocalDateTime getDateTime(Map<String, AttributeValue> item, String name) {
        // Parses the ISO text that putAttribute writes for a LocalDateTime.
        return item.containsKey(name) ? LocalDateTime.parse(item.get(name).getS()) : null;
    }

    public static Set<String> getStringSet(Map<String, AttributeValue> item, String name) {
        // Always returns a new mutable set, empty when the attribute is absent, matching
        // putAttribute leaving empty sets out.
        return item.containsKey(name) ? new HashSet<>(item.get(name).getSS()) : new HashSet<>();
    }
}
