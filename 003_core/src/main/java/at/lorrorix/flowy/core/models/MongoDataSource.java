/*
 * Credential client holding a Mongo client together with the database name to use with it; the
 * constructor passes identity, time and type up to the base class.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import com.mongodb.client.MongoClient;

import java.io.IOException;
import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
public final class MongoDataSource extends BaseCredentialClient {

    private final MongoClient mongoClient;
    /**
     * Kept beside the client because a Mongo client is not tied to a single database.
     */
    private final String database;

    public MongoDataSource(final long id,
                           final OffsetDateTime modifiedOn,
                           final ProcessCredentialType type,
                           final MongoClient mongoClient,
                           final String database) {
        super(id, modifiedOn, type);
        this.mongoClient = mongoClient;
        this.database = database;
    }

    /**
     * Closing the client ends all of its connections; the database name needs no cleanup.
     */
    @Override
    public void close() throws IOException {
        this.mongoClient.close();
    }
}
