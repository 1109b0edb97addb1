package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * The query service's CSV: each value quoted, an inner quote doubled. An empty field is a SQL NULL; "" is empty.
 */
@AllArgsConstructor
public class AthenaCsvParser implements ResultRowsParser
{
    /** The row's width; a shorter row is padded with NULLs. */
    private final int numColumns;

    @Override
    public String[] parse(BufferedReader reader) throws IOException
    {
        // One character is read ahead to tell the end of the file from an empty line. An empty
        // line is a row whose first value is NULL; the end of the file gives null.
        int c = reader.read();
        if(c < 0)
        {
            return null;
        }
        List<String> values = new ArrayList<>(numColumns);
        // Null until the field has a quote or a character: that tells NULL from "".
        StringBuilder value = null;
        boolean quoted = false;
        // A row ends at a line break outside quotes.
        for(; c >= 0 && (quoted || c != '\n'); c = reader.read())
        {
            if(c == '"' && !quoted)
            {
                quoted = true;
                value = value == null ? new StringBuilder() : value;
            }
            else if(c == '"')
            {
                // A doubled quote is one quote inside the value; a single one closes it.
                reader.mark(1);
                // The mark lets the character after a closing quote go back, so that the loop
                // reads it again as a separator or a line end.
                if(reader.read() == '"')
                {
                    value.append('"');
                }
                else
                {
                    reader.reset();
                    quoted = false;
                }
            }
            else if(c == ',' && !quoted)
            {
                values.add(value == null ? null : value.toString());
                value = null;
            }
            // The \r of a \r\n line end is dropped.
            else if(c != '\r' || quoted)
            {
                value = value == null ? new StringBuilder() : value;
                // Outside quotes characters are kept as they come; inside quotes a \r or a line
                // break is kept too.
                value.append((char) c);
            }
        }
        values.add(value == null ? null : value.toString());
        // Pads up to numColumns with nulls. A longer row keeps all its values, so with numColumns
        // 0 the array is exactly as wide as the row. With 4 columns, ,"" gives [null, "", null,
        // null].
        return values.toArray(new String[numColumns]);
    }
}
