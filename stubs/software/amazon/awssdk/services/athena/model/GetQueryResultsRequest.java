// Stand-in (stubs/): the query service client's model class, with the fields read here.
package software.amazon.awssdk.services.athena.model;

import lombok.Builder;

@Builder
public record GetQueryResultsRequest(String queryExecutionId, String nextToken, Integer maxResults)
{
}
