/*
 * Chooses the row parser and metadata source for a query's results from two facts: whether the
 * query output is plain text, and whether legacyModes holds the split plain text key. Each of the
 * four creator methods uses the same three-way choice: non plain text output, plain text with the
 * legacy split mode, which also logs a deprecation warning, and plain text without it. The default
 * constructor enables no legacy modes, uses "GetQueryResults" as the fetcher name and a fetch size
 * of 10,000.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.results.parsing.AthenaCsvParser;
import com.amazon.athena.client.results.parsing.AthenaTabSeparatedParser;
import com.amazon.athena.client.results.parsing.GetQueryResultsParser;
import com.amazon.athena.client.results.parsing.GetQueryResultsStreamResponseParser;
import com.amazon.athena.client.results.parsing.GetQueryResultsStreamResponseTabSeparatedParser;
import com.amazon.athena.client.results.parsing.GetQueryResultsTabSeparatedParser;
import com.amazon.athena.client.results.parsing.LineParser;
import com.amazon.athena.client.results.parsing.ResultRowsParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsMetadataParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStaticMetadataParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamMetadataParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamStaticMetadataParser;
import com.amazon.athena.client.results.parsing.metadata.MetadataFetcher;
import com.amazon.athena.client.results.parsing.metadata.S3GetQueryResultsMetadataFetcher;
import com.amazon.athena.client.results.parsing.metadata.S3MetadataFetcher;
import com.amazon.athena.client.results.parsing.metadata.S3StaticMetadataFetcher;
import com.amazon.athena.logging.AthenaLogger;

import java.util.Collections;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.s3.S3AsyncClient;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class ResultParserFactory
{
    private static final AthenaLogger logger = AthenaLogger.of(ResultParserFactory.class);

    /**
     * Key looked up in legacyModes to enable splitting of plain text results into columns by the
     * tab-separated parsers.
     */
    public static final String  SPLIT_PLAIN_TEXT_RESULTS = "splitplaintextresults";

    private final Set<String> legacyModes;
    private final String resultFetcher;
    /**
     * Handed only to the stream response parsers.
     */
    private final int fetchSize;

    public ResultParserFactory()
    {
        this(Collections.emptySet(), "GetQueryResults", 10_000);
    }

    /**
     * Builds the parser for results read through GetQueryResults; plain text without the legacy
     * mode gets the static metadata parser, while the other two cases use
     * GetQueryResultsMetadataParser.
     */
    public GetQueryResultsParser createGetQueryResultsResultRowsParser(QueryExecution queryExecution)
    {
        if(ResultFormatHelper.isPlainTextResult(queryExecution))
        {
            if(isSplitPlainTextResultsMode())
            {
                logger.warn("Legacy mode SplitPlainTextResults is enabled. It is deprecated and its use can lead to incorrect query results");
                logger.trace("Using GetQueryResultsTabSeparatedParser to parse results");
                return new GetQueryResultsTabSeparatedParser(new GetQueryResultsMetadataParser());
            }

            logger.trace("Using GetQueryResultsParser to parse plain text results");
            return new GetQueryResultsParser(new GetQueryResultsStaticMetadataParser());
        }

        logger.trace("Using GetQueryResultsParser to parse non plain text results");

        return new GetQueryResultsParser(new GetQueryResultsMetadataParser());
    }

    /**
     * Same choice as for GetQueryResults results, with fetchSize passed to every stream response
     * parser and the static metadata parser used only for plain text without the legacy mode.
     */
    public GetQueryResultsStreamResponseParser createGetQueryResultsStreamResultRowsParser(QueryExecution queryExecution)
    {
        if(ResultFormatHelper.isPlainTextResult(queryExecution))
        {
            if(isSplitPlainTextResultsMode())
            {
                logger.warn("Legacy mode SplitPlainTextResults is enabled. It is deprecated and its use can lead to incorrect query results");
                logger.trace("Using GetQueryResultsStreamResponseTabSeparatedParser to parse results");
                return new GetQueryResultsStreamResponseTabSeparatedParser(fetchSize, new GetQueryResultsStreamMetadataParser());
            }

            logger.trace("Using GetQueryResultsStreamResponseParser to parse plain text results");
            return new GetQueryResultsStreamResponseParser(fetchSize, new GetQueryResultsStreamStaticMetadataParser());
        }

        logger.trace("Using GetQueryResultsStreamResponseParser to parse non plain text results");
        return new GetQueryResultsStreamResponseParser(fetchSize, new GetQueryResultsStreamMetadataParser());
    }

    /**
     * Builds the parser for result files read from S3; numColumns is passed to the CSV and
     * tab-separated parsers, while LineParser takes no column count.
     */
    public ResultRowsParser createS3ResultRowsParser(QueryExecution queryExecution, int numColumns)
    {
        if (ResultFormatHelper.isPlainTextResult(queryExecution))
        {
            if (isSplitPlainTextResultsMode())
            {
                logger.warn("Legacy mode SplitPlainTextResults is enabled. It is deprecated and its use can lead to incorrect query results");
                logger.trace("Using AthenaTabSeparatedParser to parse results with {} column(s)", numColumns);
                return new AthenaTabSeparatedParser(numColumns);
            }
            logger.trace("Using LineParser to parse plain text results");
            return new LineParser();
        }

        logger.trace("Using AthenaCsvParser to parse csv results with {} column(s)", numColumns);

        return new AthenaCsvParser(numColumns);
    }

    /**
     * Picks where result metadata comes from: non plain text uses the S3 client, plain text with
     * the legacy mode uses the Athena client, and plain text without it needs neither client.
     */
    MetadataFetcher getS3MetadataFetcher(AthenaAsyncClient athenaClient, S3AsyncClient s3Client, QueryExecution queryMetadata)
    {
        if (ResultFormatHelper.isPlainTextResult(queryMetadata))
        {
            if(isSplitPlainTextResultsMode())
            {
                logger.warn("Legacy mode SplitPlainTextResults is enabled. It is deprecated and its use can lead to incorrect query results");
                logger.trace("Using S3GetQueryResultsMetadataFetcher to fetch result metadata");
                return new S3GetQueryResultsMetadataFetcher(athenaClient, queryMetadata);
            }
            logger.trace("Using S3StaticMetadataFetcher to fetch result metadata");
            return new S3StaticMetadataFetcher(queryMetadata);
        }

        logger.trace("Using S3MetadataFetcher to fetch result metadata");

        return new S3MetadataFetcher(s3Client, queryMetadata);
    }

    private boolean isSplitPlainTextResultsMode() {
        // False for an empty set, so the default constructor never enables this mode.
        return legacyModes.contains(SPLIT_PLAIN_TEXT_RESULTS);
    }
}
