package com.amazon.athena.client.results;

import java.util.List;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Tells plain-text results from CSV ones and gives plain text its fixed metadata.
 */
public final class ResultFormatHelper
{
    /** Plain text has no header row to name columns, so each line is one varchar column. */
    public static final ResultSetMetadata PLAIN_TEXT_METADATA = ResultSetMetadata.builder()
            .columnInfo(List.of(ColumnInfo.builder().name("_col0").type("varchar").build()))
            .build();

    /**
     * Goes by the extension alone; a null result configuration or output location throws
     * NullPointerException.
     */
    public static boolean isPlainTextResult(QueryExecution queryExecution)
    {
        // The query service writes the results of statements such as SHOW and DESCRIBE as .txt files, and all
        // other results as .csv.
        return queryExecution.resultConfiguration().outputLocation().endsWith(".txt");
    }
}
