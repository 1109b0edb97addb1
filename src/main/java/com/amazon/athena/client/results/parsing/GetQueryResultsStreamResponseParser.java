/*
 * Hands out a streamed response's rows in batches. Each parseRows call draws from the response's
 * own iterator, so later calls on the same response continue where the last one stopped, and an
 * empty list means the rows are used up. Metadata comes from the injected metadata parser.
 */
package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamMetadataParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.AllArgsConstructor;

import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.GetQueryResultsStreamResponse;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.Row;

/**
 * The rows come as one stream, not in pages, so each call hands out the next at most fetchSize of them.
 */
@AllArgsConstructor
public class GetQueryResultsStreamResponseParser
{
    private final int fetchSize;
    private final GetQueryResultsStreamMetadataParser metadataParser;

    public List<String[]> parseRows(GetQueryResultsStreamResponse response)
    {
        Iterator<Row> rows = response.rows();
        List<String[]> batch = new ArrayList<>();
        // With three rows and a fetchSize of 2, the calls give 2, 1 and then 0 rows; a fetchSize
        // of 0 or less always gives an empty list.
        while(batch.size() < fetchSize && rows.hasNext())
        {
            batch.add(parseRow(rows.next()));
        }
        return batch;
    }

    public ResultSetMetadata parseMetadata(GetQueryResultsStreamResponse response)
    {
        return metadataParser.parse(response);
    }

    protected String[] parseRow(Row row)
    {
        return row.data().stream().map(Datum::varCharValue).toArray(String[]::new);
    }
}
