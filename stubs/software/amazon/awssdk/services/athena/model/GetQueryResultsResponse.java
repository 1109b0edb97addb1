// Stand-in (stubs/): a query service model class.
package software.amazon.awssdk.services.athena.model;

import lombok.Builder;

@Builder
public record GetQueryResultsResponse(ResultSet resultSet, String nextToken, Long updateCount)
{
}
