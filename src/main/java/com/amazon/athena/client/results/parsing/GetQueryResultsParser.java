/*
 * Turns a GetQueryResults page into one String array per row, in page order, and takes its
 * metadata from the injected metadata parser. The tab-splitting subclass overrides only parseRow,
 * so page handling stays here.
 */
package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsMetadataParser;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.Row;

/**
 * Parses one GetQueryResults page: each row's values in order, a SQL NULL as null.
 */
@AllArgsConstructor
public class GetQueryResultsParser
{
    private final GetQueryResultsMetadataParser metadataParser;

    public List<String[]> parseRows(GetQueryResultsResponse response)
    {
        return response.resultSet().rows().stream().map(this::parseRow).collect(Collectors.toList());
    }

    public ResultSetMetadata parseMetadata(GetQueryResultsResponse response)
    {
        return metadataParser.parse(response);
    }

    protected String[] parseRow(Row row)
    {
        // A datum with no varchar value gives null, which is how a SQL NULL reaches callers.
        return row.data().stream().map(Datum::varCharValue).toArray(String[]::new);
    }
}
