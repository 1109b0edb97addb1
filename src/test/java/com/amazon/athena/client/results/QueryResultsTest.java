/*
 * Tests which parsers the factory picks for .csv and .txt results, with and without the legacy
 * split mode. It also tests the CSV parser's quoting and NULL rules, the batching of streamed
 * rows, and how GetQueryResultsAsyncQueryResults pages, honours demand, reports failures and stops
 * on cancel. Helpers load clients with putObject and putQueryResults and record subscriber events
 * in a queue that the tests poll with a timeout.
 */
package com.amazon.athena.client.results;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.amazon.athena.client.results.parsing.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.*;
import software.amazon.awssdk.services.s3.S3AsyncClient;

class QueryResultsTest
{
    // varchar, as from a CSV header, so that every metadata source compares whole.
    static final ResultSetMetadata API_METADATA = ResultSetMetadata.builder()
            .columnInfo(Stream.of("a", "b").map(name -> ColumnInfo.builder().name(name).type("varchar").build()).collect(Collectors.toList()))
            .build();

    /**
     * The extension ends the output location, which is what isPlainTextResult checks, so txt
     * selects the plain text parsers.
     */
    static QueryExecution queryExecution(String extension)
    {
        return QueryExecution.builder().queryExecutionId("q")
                .resultConfiguration(ResultConfiguration.builder().outputLocation("s3://bucket/q." + extension).build()).build();
    }

    static Row row(String... values)
    {
        return Row.builder().data(Arrays.stream(values).map(value -> Datum.builder().varCharValue(value).build()).collect(Collectors.toList())).build();
    }

    /**
     * Parses until the parser returns null and prints the rows with deepToString, so one row of 1
     * and 2 reads [[1, 2]] and a NULL value prints as null.
     */
    static String parseAll(ResultRowsParser parser, String text) throws Exception
    {
        BufferedReader reader = new BufferedReader(new StringReader(text));
        List<String[]> rows = new ArrayList<>();
        for(String[] row; (row = parser.parse(reader)) != null; )
        {
            rows.add(row);
        }
        return Arrays.deepToString(rows.toArray());
    }

    /** The four parsers of one format and mode, on a result of one row: "1","2" as CSV, else "1\t2". */
    static void check(ResultParserFactory factory, String extension, String rows, ResultSetMetadata metadata) throws Exception
    {
        QueryExecution queryExecution = queryExecution(extension);
        boolean csv = extension.equals("csv");
        S3AsyncClient s3Client = new S3AsyncClient();
        // The CSV file starts with its header row; the plain text file is a single tab-separated
        // line.
        String file = csv ? "\"a\",\"b\"\n\"1\",\"2\"\n" : "1\t2\n";
        s3Client.putObject("s3://bucket/q." + extension, file);
        // A plain text page holds the whole line as one value, tab included, so splitting is left
        // to the parser.
        Row apiRow = csv ? row("1", "2") : row("1\t2");
        AthenaAsyncClient athenaClient = new AthenaAsyncClient(10);
        athenaClient.putQueryResults("q", ResultSet.builder().rows(List.of(apiRow)).resultSetMetadata(API_METADATA).build(), null);

        // The S3 row parser keeps the CSV header as a row, so for csv the expected string is fixed
        // and rows applies only to txt.
        assertEquals(csv ? "[[a, b], [1, 2]]" : rows, parseAll(factory.createS3ResultRowsParser(queryExecution, 2), file));
        assertEquals(metadata, factory.getS3MetadataFetcher(athenaClient, s3Client, queryExecution).fetchMetadata().join());

        GetQueryResultsResponse page = athenaClient.getQueryResults(GetQueryResultsRequest.builder().queryExecutionId("q").build()).join();
        GetQueryResultsParser pageParser = factory.createGetQueryResultsResultRowsParser(queryExecution);
        assertEquals(rows, Arrays.deepToString(pageParser.parseRows(page).toArray()));
        assertEquals(metadata, pageParser.parseMetadata(page));

        // The stream response is built directly around the same row and metadata as the page.
        GetQueryResultsStreamResponse stream = GetQueryResultsStreamResponse.builder().resultSetMetadata(API_METADATA).rows(List.of(apiRow).iterator()).build();
        GetQueryResultsStreamResponseParser streamParser = factory.createGetQueryResultsStreamResultRowsParser(queryExecution);
        assertEquals(rows, Arrays.deepToString(streamParser.parseRows(stream).toArray()));
        assertEquals(metadata, streamParser.parseMetadata(stream));
    }

    @Test
    void parsersFollowFormatAndLegacyMode() throws Exception
    {
        // For csv the row is split into columns under the named varchar columns. For txt by
        // default the line stays whole under the single plain text column. For txt with
        // SPLIT_PLAIN_TEXT_RESULTS the line is split on tabs and the service's metadata is kept.
        check(new ResultParserFactory(), "csv", "[[1, 2]]", API_METADATA);
        check(new ResultParserFactory(), "txt", "[[1\t2]]", ResultFormatHelper.PLAIN_TEXT_METADATA);
        check(new ResultParserFactory(Set.of(ResultParserFactory.SPLIT_PLAIN_TEXT_RESULTS), "GetQueryResults", 10), "txt", "[[1, 2]]", API_METADATA);
    }

    @Test
    void csvKeepsNullApartFromEmptyAndQuotedSeparatorsInValues() throws Exception
    {
        // Traced: "a,b" keeps its comma, doubled quotes become one, the empty field becomes null
        // and "" becomes the empty string. \r\n ends the first row but stays inside the quoted
        // value of the second, which is padded with nulls to four columns.
        assertEquals("[[a,b, say \"hi\", null, ], [two\r\nlines, null, null, null]]",
                parseAll(new AthenaCsvParser(4), "\"a,b\",\"say \"\"hi\"\"\",,\"\"\r\n\"two\r\nlines\"\r\n"));
    }

    @Test
    void streamParserHandsOutBatchesOfFetchSize()
    {
        GetQueryResultsStreamResponse stream = GetQueryResultsStreamResponse.builder().rows(Stream.of("1", "2", "3").map(QueryResultsTest::row).iterator()).build();
        GetQueryResultsStreamResponseParser parser = new ResultParserFactory(Set.of(), "GetQueryResults", 2).createGetQueryResultsStreamResultRowsParser(queryExecution("csv"));
        // The three rows are drawn from one iterator, so a fetch size of 2 gives batches of 2,
        // then 1, then 0.
        assertEquals(2, parser.parseRows(stream).size());
        assertEquals(1, parser.parseRows(stream).size());
        assertEquals(0, parser.parseRows(stream).size());
    }

    /**
     * An onNext action that does nothing, for subscribers that only ask in onSubscribe.
     */
    static final Consumer<Subscription> NOTHING = subscription -> { };

    /** Records each row's value, then "complete" or the error; asks inside onSubscribe, as subscribers usually do. */
    static class Recorder implements Subscriber<String[]>
    {
        /**
         * A blocking queue, because the callbacks run on pool threads while the test thread polls.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        final long request;
        /**
         * Runs after each recorded row and receives the subscription, so a test can cancel, ask
         * again or throw from inside onNext.
         */
        final Consumer<Subscription> onNext;
        Subscription subscription;

        Recorder(AsyncQueryResults results, long request, Consumer<Subscription> onNext)
        {
            this.request = request;
            this.onNext = onNext;
            results.subscribe(this);
        }

        public void onSubscribe(Subscription subscription)
        {
            (this.subscription = subscription).request(request);
        }

        public void onNext(String[] row)
        {
            // Only the first value is recorded, which is enough to tell the single-column test
            // rows apart.
            events.add(row[0]);
            onNext.accept(subscription);
        }

        public void onError(Throwable error)
        {
            events.add(error);
        }

        public void onComplete()
        {
            events.add("complete");
        }

        Object next(long millis) throws InterruptedException
        {
            // Returns null when nothing arrived within the wait, which the tests use to show that
            // no event came.
            return events.poll(millis, MILLISECONDS);
        }
    }

    /** Rows h, 1, 2, 3 in pages of two, with update count 7; with failingPages each page after the first fails. */
    static AsyncQueryResults results(String extension, boolean failingPages)
    {
        QueryExecution queryExecution = queryExecution(extension);
        AthenaAsyncClient athenaClient = new AthenaAsyncClient(2);
        List<Row> rows = Stream.of("h", "1", "2", "3").map(QueryResultsTest::row).collect(Collectors.toList());
        athenaClient.putQueryResults("q", ResultSet.builder().rows(rows).resultSetMetadata(API_METADATA).build(), 7L);
        // The first page holds h and 1, plus a token to the page with 2 and 3.
        GetQueryResultsResponse firstPage = athenaClient.getQueryResults(GetQueryResultsRequest.builder().queryExecutionId("q").build()).join();
        // A client without the query fails each later page.
        return new GetQueryResultsAsyncQueryResults(ForkJoinPool.commonPool(), failingPages ? new AthenaAsyncClient(2) : athenaClient,
                new ResultParserFactory().createGetQueryResultsResultRowsParser(queryExecution), queryExecution, firstPage);
    }

    @Test
    void publishesEveryRowAcrossPagesWithoutTheCsvHeader() throws Exception
    {
        for(String extension : List.of("csv", "txt"))
        {
            AsyncQueryResults results = results(extension, false);
            Recorder recorder = new Recorder(results, Long.MAX_VALUE, NOTHING);
            // The csv parser drops the header row h from the first page, while the txt parser
            // keeps it as data.
            for(Object event : List.of("h", "1", "2", "3", "complete").subList(extension.equals("csv") ? 1 : 0, 5))
            {
                assertEquals(event, recorder.next(5000));
            }
            // The update count comes from the first page, where it was set to 7 above.
            assertEquals(7, results.updateCount());
        }
    }

    @Test
    void rowsArriveOnlyAsRequested() throws Exception
    {
        Recorder recorder = new Recorder(results("csv", false), 1, NOTHING);
        for(String event : List.of("1", "2", "3", "complete"))
        {
            assertEquals(event, recorder.next(5000));
            // Nothing may arrive in the 100 ms before the next request, including the final
            // onComplete after 3.
            assertNull(recorder.next(100));
            recorder.subscription.request(1);
        }
    }

    @Test
    void failuresEndInOnErrorAndCancelStopsRows() throws Exception
    {
        for(long count : new long[] {0, -1})
        {
            // A request of 0 or less must end in onError with IllegalArgumentException, as
            // Reactive Streams requires.
            assertInstanceOf(IllegalArgumentException.class, new Recorder(results("csv", false), count, NOTHING).next(5000));
        }
        Recorder failingPage = new Recorder(results("csv", true), 5, NOTHING);
        assertEquals("1", failingPage.next(5000));
        // The first page's row 1 arrives, then the failed load of the second page ends in onError.
        assertInstanceOf(Throwable.class, failingPage.next(5000));

        Recorder throwing = new Recorder(results("csv", false), 5, subscription -> {
            throw new IllegalStateException();
        });
        assertEquals("1", throwing.next(5000));
        // An exception thrown from onNext is passed to onError rather than lost.
        assertInstanceOf(IllegalStateException.class, throwing.next(5000));

        // Cancelled on h, with 1 still buffered, and on 3, the last row: nothing more comes, not even onComplete.
        for(int last : new int[] {1, 4})
        {
            int[] count = {0};
            Recorder cancelling = new Recorder(results("txt", false), 9, subscription -> {
                if(++count[0] == last)
                {
                    subscription.cancel();
                }
            });
            for(String row : List.of("h", "1", "2", "3").subList(0, last))
            {
                assertEquals(row, cancelling.next(5000));
            }
            cancelling.subscription.request(5);
            // After cancel, even a new request brings nothing within 200 ms.
            assertNull(cancelling.next(200));
        }
    }
}
