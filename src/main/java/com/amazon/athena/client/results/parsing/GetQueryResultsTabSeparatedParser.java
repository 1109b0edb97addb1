package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsMetadataParser;

import software.amazon.awssdk.services.athena.model.Row;

/**
 * Plain text results in the legacy split mode: each row's single value is split on tabs.
 */
public class GetQueryResultsTabSeparatedParser extends GetQueryResultsParser
{
    public GetQueryResultsTabSeparatedParser(GetQueryResultsMetadataParser metadataParser)
    {
        super(metadataParser);
    }

    @Override
    protected String[] parseRow(Row row)
    {
        // A limit of -1 keeps trailing empty values, so rows keep their width. Only the first
        // Datum is read.
        return row.data().get(0).varCharValue().split("\t", -1);
    }
}
