// Stand-in (stubs/): a query service model class.
package software.amazon.awssdk.services.athena.model;

import java.util.Iterator;
import lombok.Builder;

@Builder
public record GetQueryResultsStreamResponse(ResultSetMetadata resultSetMetadata, Iterator<Row> rows)
{
}
