package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.client.results.ResultFormatHelper;

import software.amazon.awssdk.services.athena.model.GetQueryResultsStreamResponse;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Plain text results: the fixed single varchar column, whatever the response says.
 */
public class GetQueryResultsStreamStaticMetadataParser extends GetQueryResultsStreamMetadataParser
{
    @Override
    public ResultSetMetadata parse(GetQueryResultsStreamResponse response)
    {
        // The same shared constant every time; the response is not read.
        return ResultFormatHelper.PLAIN_TEXT_METADATA;
    }
}
