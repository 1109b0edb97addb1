package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.client.results.parsing.AthenaCsvParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * Takes the column names from the header row of the CSV result object. The file carries no types, so each column
 * is varchar.
 */
@AllArgsConstructor
public class S3MetadataFetcher implements MetadataFetcher
{
    private final S3AsyncClient s3Client;
    private final QueryExecution queryExecution;

    @Override
    public CompletableFuture<ResultSetMetadata> fetchMetadata()
    {
        // The whole object is fetched, though only its first row is parsed.
        return s3Client.getObject(queryExecution.resultConfiguration().outputLocation()).thenApply(content -> {
            try
            {
                // A width of 0 keeps however many columns the header has.
                String[] header = new AthenaCsvParser(0).parse(new BufferedReader(new StringReader(content)));
                // Every header value becomes a column name. An empty object gives no header row,
                // so the returned future fails with NullPointerException.
                return ResultSetMetadata.builder()
                        .columnInfo(Arrays.stream(header).map(name -> ColumnInfo.builder().name(name).type("varchar").build()).collect(Collectors.toList()))
                        .build();
            }
            catch(IOException e)
            {
                // The lambda cannot throw a checked exception, so it is wrapped; the returned
                // future fails with it.
                throw new UncheckedIOException(e);
            }
        });
    }
}
