package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * The query service's CSV: each value in double quotes with an inner quote doubled, so a value may hold commas,
 * quotes and line breaks. A field with nothing at all between its separators is a SQL NULL, while "" is the empty
 * string.
 */
@AllArgsConstructor
public class AthenaCsvParser implements ResultRowsParser
{
    /** The row's width; a row of fewer values is padded with NULLs, one of more keeps them all. */
    private final int numColumns;

    @Override
    public String[] parse(BufferedReader reader) throws IOException
    {
        int c = reader.read();
        if(c < 0)
        {
            return null;
        }
        List<String> values = new ArrayList<>(numColumns);
        // Stays null until the field has a quote or a character, which is what tells NULL from "".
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
            // The \r of a \r\n line end is not part of the last value.
            else if(c != '\r' || quoted)
            {
                value = value == null ? new StringBuilder() : value;
                value.append((char) c);
            }
        }
        values.add(value == null ? null : value.toString());
        return values.toArray(new String[numColumns]);
    }
}
