package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads a result file's rows, one a call, a SQL NULL as null; null at the file's end.
 */
public interface ResultRowsParser
{
    /**
     * Leaves the reader at the start of the next row, so that repeated calls share one reader.
     */
    String[] parse(BufferedReader reader) throws IOException;
}
