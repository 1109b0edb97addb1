package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.client.results.ResultFormatHelper;

import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Plain text results: the fixed single varchar column, whatever the page says.
 */
public class GetQueryResultsStaticMetadataParser extends GetQueryResultsMetadataParser
{
    @Override
    public ResultSetMetadata parse(GetQueryResultsResponse response)
    {
        // The page is ignored, so a page with other metadata, or none, still gives the single
        // varchar column.
        return ResultFormatHelper.PLAIN_TEXT_METADATA;
    }
}
