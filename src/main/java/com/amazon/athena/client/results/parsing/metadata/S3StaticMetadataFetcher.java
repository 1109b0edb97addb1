package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.client.results.ResultFormatHelper;

import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Plain text results: the fixed single varchar column, with no call to either service.
 */
@AllArgsConstructor
public class S3StaticMetadataFetcher implements MetadataFetcher
{
    private final QueryExecution queryExecution;

    @Override
    public CompletableFuture<ResultSetMetadata> fetchMetadata()
    {
        // Already complete, so join returns at once and no service is called.
        return CompletableFuture.completedFuture(ResultFormatHelper.PLAIN_TEXT_METADATA);
    }
}
