package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Plain text results: each line is one row of one value.
 */
public class LineParser implements ResultRowsParser
{
    @Override
    public String[] parse(BufferedReader reader) throws IOException
    {
        String line = reader.readLine();
        // No split, so tabs stay inside the one value; an empty line is an empty string, never
        // NULL.
        return line == null ? null : new String[] {line};
    }
}
