/*
 * Fetches the metadata with one GetQueryResults call for the execution's id and returns the page's
 * result set metadata, ignoring any rows.
 */
package com.amazon.athena.client.results.parsing.metadata;

import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Takes the metadata from the query service, asking for a page of one row since only the metadata is wanted.
 */
@AllArgsConstructor
public class S3GetQueryResultsMetadataFetcher implements MetadataFetcher
{
    private final AthenaAsyncClient athenaClient;
    private final QueryExecution queryExecution;

    @Override
    public CompletableFuture<ResultSetMetadata> fetchMetadata()
    {
        GetQueryResultsRequest request = GetQueryResultsRequest.builder()
                .queryExecutionId(queryExecution.queryExecutionId())
                .maxResults(1)
                .build();
        // If the call fails, the returned future fails with it.
        return athenaClient.getQueryResults(request).thenApply(response -> response.resultSet().resultSetMetadata());
    }
}
