/*
 * Returns the metadata in the page's result set unchanged; GetQueryResultsStaticMetadataParser
 * overrides parse to ignore it.
 */
package com.amazon.athena.client.results.parsing.metadata;

import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * The column metadata that a GetQueryResults page carries.
 */
public class GetQueryResultsMetadataParser
{
    public ResultSetMetadata parse(GetQueryResultsResponse response)
    {
        return response.resultSet().resultSetMetadata();
    }
}
