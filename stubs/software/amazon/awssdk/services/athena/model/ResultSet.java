// Stand-in (stubs/): the query service client's model class, with the fields read here.
package software.amazon.awssdk.services.athena.model;

import java.util.List;
import lombok.Builder;

@Builder
public record ResultSet(List<Row> rows, ResultSetMetadata resultSetMetadata)
{
}
