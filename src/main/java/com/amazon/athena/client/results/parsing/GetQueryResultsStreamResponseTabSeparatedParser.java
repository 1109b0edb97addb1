package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamMetadataParser;

import software.amazon.awssdk.services.athena.model.Row;

/**
 * Plain text results in the legacy split mode: each streamed row's single value is split on tabs.
 */
public class GetQueryResultsStreamResponseTabSeparatedParser extends GetQueryResultsStreamResponseParser
{
    public GetQueryResultsStreamResponseTabSeparatedParser(int fetchSize, GetQueryResultsStreamMetadataParser metadataParser)
    {
        super(fetchSize, metadataParser);
    }

    @Override
    protected String[] parseRow(Row row)
    {
        // A limit of -1 keeps trailing empty values, so "1\t" gives [1, ] rather than [1]. A row
        // with no data throws IndexOutOfBoundsException.
        return row.data().get(0).varCharValue().split("\t", -1);
    }
}
