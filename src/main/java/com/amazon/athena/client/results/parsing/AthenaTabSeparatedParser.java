package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.IOException;

import lombok.AllArgsConstructor;

/**
 * Plain text results in the legacy split mode: each line is split on tabs.
 */
@AllArgsConstructor
public class AthenaTabSeparatedParser implements ResultRowsParser
{
    /**
     * The split limit. With 2, "a\tb\tc" gives [a, b\tc]; a line with fewer tabs stays shorter and
     * is not padded.
     */
    private final int numColumns;

    @Override
    public String[] parse(BufferedReader reader) throws IOException
    {
        // readLine ends a line at \n, \r or \r\n, so no value can hold a line break.
        String line = reader.readLine();
        // Past numColumns values the rest of the line, tabs and all, stays in the last value.
        return line == null ? null : line.split("\t", numColumns);
    }
}
