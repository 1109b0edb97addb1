/*
 * Runs the result file named by the first argument through the whole path. It stores the file's
 * text at an S3 location named after the file and builds metadata and rows from it with the
 * factory's S3 parsers. It loads those rows as the query's results, then reads them back page by
 * page through GetQueryResultsAsyncQueryResults and prints them. The subscriber asks for three
 * rows at a time, and main waits on a future that the subscriber completes or fails.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.results.parsing.ResultRowsParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.*;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * Publishes a result file, .csv or .txt, as a query's results, with the stand-ins in stubs/ as the services.
 */
public class ResultFileExample
{
    public static void main(String[] args) throws Exception
    {
        Path file = Path.of(args[0]);
        // The extension is kept, since it tells the result's format.
        String location = "s3://example-results/" + file.getFileName();
        S3AsyncClient s3Client = new S3AsyncClient();
        // The object has to be stored before the metadata fetch and the getObject below read it.
        s3Client.putObject(location, Files.readString(file));
        QueryExecution queryExecution = QueryExecution.builder().queryExecutionId("example")
                .resultConfiguration(ResultConfiguration.builder().outputLocation(location).build()).build();

        // Two rows a page, so that there are several pages.
        AthenaAsyncClient athenaClient = new AthenaAsyncClient(2);
        ResultParserFactory factory = new ResultParserFactory();
        // Metadata comes first, because the row parser's width and the result set put below both
        // depend on it.
        ResultSetMetadata metadata = factory.getS3MetadataFetcher(athenaClient, s3Client, queryExecution).fetchMetadata().join();
        // For a .csv file this parser returns the header line as a row too, so the loaded results
        // begin with it.
        ResultRowsParser rowsParser = factory.createS3ResultRowsParser(queryExecution, metadata.columnInfo().size());
        BufferedReader reader = new BufferedReader(new StringReader(s3Client.getObject(location).join()));
        List<Row> rows = new ArrayList<>();
        // Each parse call consumes one row, which a quoted CSV value can spread over several
        // lines, and returns null once the text is used up.
        for(String[] values; (values = rowsParser.parse(reader)) != null; )
        {
            rows.add(Row.builder().data(Arrays.stream(values).map(value -> Datum.builder().varCharValue(value).build()).collect(Collectors.toList())).build());
        }
        // The last argument becomes the update count that the results report at the end.
        athenaClient.putQueryResults("example", ResultSet.builder().rows(rows).resultSetMetadata(metadata).build(), 0L);

        // The common pool's daemon threads let the program end however the subscription ends.
        AsyncQueryResults results = new GetQueryResultsAsyncQueryResults(ForkJoinPool.commonPool(), athenaClient,
                factory.createGetQueryResultsResultRowsParser(queryExecution), queryExecution,
                athenaClient.getQueryResults(GetQueryResultsRequest.builder().queryExecutionId("example").build()).join());
        System.out.println("Columns: " + results.resultSetMetadata().columnInfo().stream().map(ColumnInfo::name).collect(Collectors.toList()));
        CompletableFuture<Void> done = new CompletableFuture<>();
        results.subscribe(new Subscriber<String[]>()
        {
            private Subscription subscription;
            private int received;

            @Override
            public void onSubscribe(Subscription subscription)
            {
                (this.subscription = subscription).request(3);
            }

            @Override
            public void onNext(String[] row)
            {
                System.out.println(Arrays.toString(row));
                // Demand reaches zero exactly as the third row of each batch arrives, so asking
                // again there keeps it from ever stalling.
                if(++received % 3 == 0)
                {
                    subscription.request(3);
                }
            }

            @Override
            public void onError(Throwable error)
            {
                // A failed page or an exception thrown from onNext ends here, and join then
                // rethrows it wrapped in a CompletionException.
                done.completeExceptionally(error);
            }

            @Override
            public void onComplete()
            {
                done.complete(null);
            }
        });
        // Blocks main until onComplete or onError has run, since the rows arrive on common pool
        // threads.
        done.join();
        System.out.println("Update count: " + results.updateCount() + "\nEnd of results");
    }
}
