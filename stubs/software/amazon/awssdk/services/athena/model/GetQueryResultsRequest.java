// Stand-in (stubs/): a query service model class.
package software.amazon.awssdk.services.athena.model;

import lombok.Builder;

@Builder
public record GetQueryResultsRequest(String queryExecutionId, String nextToken, Integer maxResults)
{
}
