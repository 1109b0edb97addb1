package com.amazon.athena.client.results.parsing.metadata;

import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Fetches the result metadata of the query execution it was made for.
 */
public interface MetadataFetcher
{
    /**
     * The column count of the result decides the width of each row the file parser returns.
     */
    CompletableFuture<ResultSetMetadata> fetchMetadata();
}
