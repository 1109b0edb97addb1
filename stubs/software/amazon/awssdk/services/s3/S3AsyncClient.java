// Stand-in (stubs/) for the object store's async client, which needs a server that can't be had here: objects are
// held in memory under their s3:// location.
package software.amazon.awssdk.services.s3;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class S3AsyncClient
{
    private final Map<String, String> objects = new ConcurrentHashMap<>();

    public void putObject(String location, String content)
    {
        objects.put(location, content);
    }

    public CompletableFuture<String> getObject(String location)
    {
        String content = objects.get(location);
        // Missing keys fail with NoSuchElementException, not NoSuchKeyException.
        return content == null
                ? CompletableFuture.failedFuture(new NoSuchElementException("No object at " + location))
                : CompletableFuture.completedFuture(content);
    }
}
