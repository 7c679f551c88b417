/*
 * Runs MongoDB operations for a credential. Each public method gets its collection through
 * getCollection, which asks CredentialsManager for the connection and opens the database that the
 * credential names, then makes one driver call. Query strings pass through parse, so a null or
 * blank query becomes an empty filter that matches every document. Documents returned by find go
 * through convert, which recursively turns ObjectIds into hex strings and nested documents and
 * lists into plain maps and lists.
 */
package at.lorrorix.flowy.core.components.database;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.components.FindMongodbParameters;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * MongoDB operations on a collection of the database named by a MONGODB credential. Documents read
 * are returned as maps with ObjectIds as hex strings.
 */
@Component
@RequiredArgsConstructor
public class MongodbWrapper {

    private final CredentialsManager credentialsManager;

    /**
     * Skip and limit are parsed as integers; a sort direction of DESC (or -1) sorts descending,
     * anything else ascending. With singleResult the first document (or null) is returned.
     */
    public Object find(final String credentialName, final String collectionName,
                       final FindMongodbParameters parameters, final boolean singleResult) {
        // A blank parameters.query() gives no filter, so every document matches. Malformed JSON
        // makes Document.parse throw before anything is sent.
        final var find = getCollection(credentialName, collectionName).find(parse(parameters.query()));

        if (StringUtils.hasText(parameters.projection())) {
            find.projection(Document.parse(parameters.projection()));
        }
        if (StringUtils.hasText(parameters.skip())) {
            // trim lets " 10 " parse as 10. Non-numeric text such as "ten" throws
            // NumberFormatException.
            find.skip(Integer.parseInt(parameters.skip().trim()));
        }
        if (StringUtils.hasText(parameters.limit())) {
            find.limit(Integer.parseInt(parameters.limit().trim()));
        }
        if (StringUtils.hasText(parameters.sortField())) {
            // For example, "desc" or "-1" gives {field: -1}, while null, "ASC" or "1" give {field:
            // 1}.
            final var descending = "DESC".equalsIgnoreCase(parameters.sortDirection())
                    || "-1".equals(parameters.sortDirection());
            find.sort(new Document(parameters.sortField(), descending ? -1 : 1));
        }

        if (singleResult) {
            final var document = find.first();
            return document == null ? null : convert(document);
        }

        final List<Object> result = new ArrayList<>();
        // Iterating the cursor loads every matching document into the list in memory. Without a
        // limit, that is the full match.
        find.forEach(document -> result.add(convert(document)));
        return result;
    }

    /**
     * The driver sets a generated _id on the given document.
     */
    public void insert(final String credentialName, final String collectionName, final Document document) {
        getCollection(credentialName, collectionName).insertOne(document);
    }

    /**
     * Updates the first document matching the query.
     */
    public UpdateResult update(final String credentialName, final String collectionName,
                               final Document query, final Document update) {
        return getCollection(credentialName, collectionName).updateOne(query, update);
    }

    /**
     * Deletes every document matching the query.
     */
    public DeleteResult delete(final String credentialName, final String collectionName, final String query) {
        // A blank query becomes an empty filter, so deleteMany then removes every document in the
        // collection.
        return getCollection(credentialName, collectionName).deleteMany(parse(query));
    }

    public long count(final String credentialName, final String collectionName, final String query) {
        // Like delete, a blank query counts every document in the collection.
        return getCollection(credentialName, collectionName).countDocuments(parse(query));
    }

    private MongoCollection<Document> getCollection(final String credentialName, final String collectionName) {
        final var dataSource = credentialsManager.getMongoConnection(credentialName);
        // The database name comes from the credential's data source, never from the caller.
        return dataSource.getMongoClient().getDatabase(dataSource.getDatabase()).getCollection(collectionName);
    }

    private Document parse(final String query) {
        return StringUtils.hasText(query) ? Document.parse(query) : new Document();
    }

    /**
     * Recursive: a Document is a Map, so sub-documents and arrays of them are converted at every
     * depth. Keys become strings through String.valueOf, and LinkedHashMap keeps the field order.
     * Other values, such as numbers or dates, pass through unchanged.
     */
    private Object convert(final Object value) {
        if (value instanceof ObjectId objectId) {
            return objectId.toHexString();
        }
        if (value instanceof Map<?, ?> map) {
            final Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, entry) -> result.put(String.valueOf(key), convert(entry)));
            return result;
        }
        if (value instanceof List<?> list) {
            final List<Object> result = new ArrayList<>();
            list.forEach(entry -> result.add(convert(entry)));
            return result;
        }
        return value;
    }
}
