package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the rows of a result file from the object store, one call a row.
 */
public interface ResultRowsParser
{
    /**
     * @return the next row's values, a SQL NULL as null; null once the reader is at its end
     */
    String[] parse(BufferedReader reader) throws IOException;
}
