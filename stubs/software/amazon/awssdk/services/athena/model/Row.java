// Stand-in (stubs/): a query service model class.
package software.amazon.awssdk.services.athena.model;

import java.util.List;
import lombok.Builder;

@Builder
public record Row(List<Datum> data)
{
}
