/*
 * Returns the response's own result set metadata unchanged;
 * GetQueryResultsStreamStaticMetadataParser overrides parse to replace it.
 */
package com.amazon.athena.client.results.parsing.metadata;

import software.amazon.awssdk.services.athena.model.GetQueryResultsStreamResponse;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * The column metadata that a GetQueryResultsStream response carries.
 */
public class GetQueryResultsStreamMetadataParser
{
    public ResultSetMetadata parse(GetQueryResultsStreamResponse response)
    {
        return response.resultSetMetadata();
    }
}
