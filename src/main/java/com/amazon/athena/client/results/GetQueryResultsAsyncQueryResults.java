/*
 * Publishes a query's rows starting from a GetQueryResults page that the caller has already
 * fetched. The constructor parses that page's metadata, update count and rows once and hands them
 * to the base class. Each subscription then gets its own controller, which follows the page tokens
 * on from the first page's token using the shared client and parser.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.results.parsing.GetQueryResultsParser;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.QueryExecution;

/**
 * Pages through GetQueryResults on from a first page that the caller has.
 */
public class GetQueryResultsAsyncQueryResults extends PaginatingAsyncQueryResultsBase
{
    private final AthenaAsyncClient athenaClient;
    private final GetQueryResultsParser parser;
    private final String firstNextToken;

    public GetQueryResultsAsyncQueryResults(Executor executor,
                                            AthenaAsyncClient athenaClient,
                                            GetQueryResultsParser parser,
                                            QueryExecution queryExecution,
                                            GetQueryResultsResponse firstPage)
    {
        super(executor, queryExecution, parser.parseMetadata(firstPage), firstPage.updateCount(), parser.parseRows(firstPage));
        this.athenaClient = athenaClient;
        this.parser = parser;
        // Null when the first page was the only one, so no further request is made.
        this.firstNextToken = firstPage.nextToken();
    }

    @Override
    protected PaginationController startPagination()
    {
        // Each subscription follows the tokens from the first page on, so it needs its own controller.
        return new PaginationController()
        {
            // Volatile because the completion callback below may set it on a thread other than the
            // one that next calls hasNextPage.
            private volatile String nextToken = firstNextToken;

            @Override
            public boolean hasNextPage()
            {
                return nextToken != null;
            }

            @Override
            public void loadNextPage(Consumer<String[]> rowConsumer, Consumer<Throwable> errorHandler, Runnable onComplete)
            {
                GetQueryResultsRequest request = GetQueryResultsRequest.builder()
                        .queryExecutionId(queryExecution().queryExecutionId())
                        .nextToken(nextToken)
                        .build();
                // onComplete runs after either outcome. On success the rows go out in page order
                // and the token moves on first, so a hasNextPage call made after onComplete sees
                // the new token. On failure the token stays as it was.
                athenaClient.getQueryResults(request).whenComplete((page, error) -> {
                    if(error != null)
                    {
                        errorHandler.accept(error);
                    }
                    else
                    {
                        parser.parseRows(page).forEach(rowConsumer);
                        nextToken = page.nextToken();
                    }
                    onComplete.run();
                });
            }
        };
    }
}
