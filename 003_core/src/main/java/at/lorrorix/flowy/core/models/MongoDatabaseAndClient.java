/*
 * Immutable pairing of a Mongo client with a database name, usable in try-with-resources so the
 * client is closed at the end.
 */
package at.lorrorix.flowy.core.models;

import com.mongodb.client.MongoClient;

import java.io.Closeable;
import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class MongoDatabaseAndClient implements Closeable {

    MongoClient mongoClient;
    String database;

    @Override
    public void close() throws IOException {
        mongoClient.close();
    }
}
