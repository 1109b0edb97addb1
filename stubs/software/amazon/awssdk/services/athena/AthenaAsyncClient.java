// Stand-in (stubs/) for the query service's client: holds the results the caller gives it in memory, and pages them.
package software.amazon.awssdk.services.athena;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ResultSet;
import software.amazon.awssdk.services.athena.model.Row;

@RequiredArgsConstructor
public class AthenaAsyncClient
{
    /** Rows a page when the request sets no maxResults. */
    private final int pageSize;
    private final Map<String, GetQueryResultsResponse> results = new ConcurrentHashMap<>();

    public void putQueryResults(String queryExecutionId, ResultSet resultSet, Long updateCount)
    {
        results.put(queryExecutionId, GetQueryResultsResponse.builder().resultSet(resultSet).updateCount(updateCount).build());
    }

    public CompletableFuture<GetQueryResultsResponse> getQueryResults(GetQueryResultsRequest request)
    {
        // Answered on another thread, as over the network; a throw fails the future.
        return CompletableFuture.supplyAsync(() -> {
            // An unknown id fails with NullPointerException; the service gives
            // InvalidRequestException.
            GetQueryResultsResponse stored = results.get(request.queryExecutionId());
            List<Row> rows = stored.resultSet().rows();
            // The token is the index of the page's first row.
            int start = request.nextToken() == null ? 0 : Integer.parseInt(request.nextToken());
            if(start < 0 || start > 0 && start >= rows.size())
            {
                throw new IllegalArgumentException("Unknown token " + request.nextToken());
            }
            // maxResults is not capped here; the service allows at most 1000.
            int end = Math.min(rows.size(), start + (request.maxResults() == null ? pageSize : request.maxResults()));
            return GetQueryResultsResponse.builder()
                    .resultSet(ResultSet.builder().rows(rows.subList(start, end)).resultSetMetadata(stored.resultSet().resultSetMetadata()).build())
                    .nextToken(end < rows.size() ? String.valueOf(end) : null)
                    .updateCount(stored.updateCount())
                    .build();
        });
    }
}
