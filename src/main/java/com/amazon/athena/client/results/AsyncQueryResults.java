package com.amazon.athena.client.results;

import org.reactivestreams.Publisher;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * The rows of a query's results, published with backpressure, and what is known of the query beside them.
 */
public interface AsyncQueryResults extends Publisher<String[]>
{
    /**
     * The execution these results belong to; its output location's extension tells the format.
     */
    QueryExecution queryExecution();

    ResultSetMetadata resultSetMetadata();

    /**
     * The update count of the first page.
     */
    long updateCount();
}
