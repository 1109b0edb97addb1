/*
 * Turns pages of query result rows from a subclass-supplied PaginationController into a Reactive
 * Streams publisher of String[] rows. Each subscribe call builds a RowSubscription that buffers
 * rows, counts outstanding demand and hands delivery runs to the executor, with the delivering
 * flag allowing only one run scheduled or running at a time. Pages are loaded when demand exceeds
 * the buffered rows, either from request or from a delivery run, and each load's completion
 * callback may chain another load and then schedules delivery. Errors from invalid requests, page
 * loads or the subscriber are stored and passed on as one onError, after which the subscription is
 * cancelled.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.logging.AthenaLogger;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Adapts a PaginationController (a paginator on the underlying API) to an asynchronous, backpressure aware subscriber.
 * <p>
 * Produces rows asynchronously and on request, loading data into an internal buffer as needed to meet demand.
 * Row delivery occurs on a single thread, but page loading executes on the calling thread (so an implementor may
 * choose to block during page load or not, as they see fit).
 */
@Accessors(fluent = true)
abstract class PaginatingAsyncQueryResultsBase implements AsyncQueryResults
{
    private static final AthenaLogger logger = AthenaLogger.of(PaginatingAsyncQueryResultsBase.class);

    private final Executor executor;
    @Getter
    private final QueryExecution queryExecution;
    @Getter
    private final ResultSetMetadata resultSetMetadata;
    @Getter
    private final long updateCount;
    /**
     * Rows already fetched with the first page; every subscription copies them into its own
     * buffer, so header skipping applies to them too.
     */
    private final List<String[]> initialRows;

    PaginatingAsyncQueryResultsBase(Executor executor,
                                    QueryExecution queryExecution,
                                    ResultSetMetadata resultSetMetadata,
                                    Long updateCount,
                                    List<String[]> initialRows)
    {
        this.executor = executor;
        this.queryExecution = queryExecution;
        this.resultSetMetadata = resultSetMetadata;
        // A null update count is stored as 0.
        this.updateCount = updateCount == null ? 0 : updateCount;
        this.initialRows = initialRows;
    }

    @Override
    public void subscribe(@NonNull Subscriber<? super String[]> subscriber)
    {
        // startPagination is called once per subscribe, so each subscription drives the controller
        // returned for it.
        final PaginationController paginationController = startPagination();

        /*
         * The subscriber is invoked on the same thread from which it was subscribed (and then later asynchronously
         * from the configured executor). The object carrying the bulk of this subscription's state is created
         * before onSubscribe is called, so it is ready for the subscriber to interact with.
         */
        final RowSubscription subscription = new RowSubscription(subscriber, paginationController);

        logger.trace("Got subscriber for query execution {}, starting subscription", queryExecution().queryExecutionId());

        subscriber.onSubscribe(subscription);
        // onSubscribe runs while the state is still NEW, so a request made inside it only adds
        // demand; no load or delivery happens until start moves the state to SUBSCRIBED and
        // schedules the first run.
        subscription.start();
    }

    /**
     * Called once per subscriber to get the paginator that supplies that subscriber's later pages.
     */
    protected abstract PaginationController startPagination();

    protected interface PaginationController
    {
        boolean hasNextPage();

        /**
         * Rows go to rowConsumer and failures to errorHandler, and onComplete must run even after
         * a failure: the loading flag is cleared only there, so without it no further page is ever
         * loaded.
         */
        void loadNextPage(Consumer<String[]> rowConsumer, Consumer<Throwable> errorHandler, Runnable onComplete);
    }

    private class RowSubscription implements Subscription, Runnable
    {
        private final Subscriber<? super String[]> subscriber;
        private final PaginationController paginationController;
        /**
         * Outstanding demand, raised by request, lowered once per delivered row and capped at
         * Long.MAX_VALUE.
         */
        private final AtomicLong requestCount;
        private final AtomicReference<SubscriptionState> subscriptionState;
        /**
         * Set from the moment a run is handed to the executor until the end of that run.
         */
        private final AtomicBoolean delivering;
        private final AtomicBoolean loading;
        /**
         * Starts true for plain text results, so their first row is kept; otherwise the first row
         * added is dropped as the header.
         */
        private final AtomicBoolean headersSkipped;
        /**
         * Pending failure; a later set replaces an earlier one, and the next run delivers whatever
         * is held.
         */
        private final AtomicReference<Throwable> error;
        /**
         * A concurrent queue, since rows are added by whatever thread completes a page load and
         * polled on the executor.
         */
        private final Queue<String[]> rowBuffer;

        private RowSubscription(Subscriber<? super String[]> subscriber, PaginationController paginationController)
        {
            this.subscriber = subscriber;
            this.paginationController = paginationController;

            this.rowBuffer = new ConcurrentLinkedQueue<>();
            this.requestCount = new AtomicLong(0);
            this.subscriptionState = new AtomicReference<>(SubscriptionState.NEW);
            this.delivering = new AtomicBoolean(false);
            this.loading = new AtomicBoolean(false);
            this.headersSkipped = new AtomicBoolean(ResultFormatHelper.isPlainTextResult(queryExecution));
            this.error = new AtomicReference<>(null);

            // Add any rows from the first page to the buffer
            initialRows.forEach(this::addRow);
        }

        private void start()
        {
            // The compare-and-set makes a second start call do nothing.
            if(subscriptionState.compareAndSet(SubscriptionState.NEW, SubscriptionState.SUBSCRIBED))
            {
                scheduleRun();
            }
        }

        @Override
        public void request(long itemCount)
        {
            // Negative and zero requests add no demand; the stored error is delivered by the next
            // run, or by the first run after start if the subscription is still NEW.
            if(itemCount < 0)
            {
                logger.warn("Invalid item count requested for query execution {} (got {})", queryExecution.queryExecutionId(), itemCount);
                error.set(new IllegalArgumentException(String.format("Requested item count was negative (got %d)", itemCount)));
                scheduleRun();
                return;
            }

            if(itemCount == 0)
            {
                logger.warn("Invalid item count requested for query execution {} (got {})", queryExecution.queryExecutionId(), itemCount);
                error.set(new IllegalArgumentException("Requested item count was zero"));
                scheduleRun();
                return;
            }

            if(subscriptionState.get() != SubscriptionState.CANCELLED)
            {
                long currentRequestCount = requestCount.addAndGet(itemCount);

                logger.trace("Items requested for query execution {} (requested {}, request count is {}, buffer size is {})",
                        queryExecution.queryExecutionId(), itemCount, currentRequestCount, rowBuffer.size());

                // Adding to a large count can wrap: with 5 outstanding, request(Long.MAX_VALUE)
                // gives a negative sum, which is reset to Long.MAX_VALUE, meaning unbounded
                // demand.
                if(requestCount.get() < 0)
                {
                    logger.trace("Request count wrapped, all items will be delivered");
                    requestCount.set(Long.MAX_VALUE);
                }

                // Loads only when the buffer cannot cover demand, for example 100 requested
                // against 40 buffered rows.
                if(requestCount.get() > rowBuffer.size() && paginationController.hasNextPage())
                {
                    loadNextPage();
                }

                scheduleRun();
            }
            else
            {
                logger.debug("Items requested for query execution {}, but subscription is cancelled", queryExecution.queryExecutionId());
            }
        }

        @Override
        public void cancel()
        {
            logger.trace("Subscription for query execution {} cancelled or completed", queryExecution.queryExecutionId());
            subscriptionState.set(SubscriptionState.CANCELLED);
        }

        private void scheduleRun()
        {
            // A call made while NEW, CANCELLED or with a run already pending is dropped.
            if(subscriptionState.get() == SubscriptionState.SUBSCRIBED && delivering.compareAndSet(false, true))
            {
                executor.execute(this);
            }
        }

        @Override
        public void run()
        {
            logger.trace("Deliver items for query execution {} (request count is {}, buffer size is {})",
                    queryExecution.queryExecutionId(), requestCount.get(), rowBuffer.size());

            /*
             * Feed buffered items to the subscriber until we've filled the request or the buffer is empty
             */
            String[] row;
            // Demand is checked before polling, so a row is taken from the buffer only when it can
            // be delivered; a cancel from inside onNext stops the loop.
            while(subscriptionState.get() == SubscriptionState.SUBSCRIBED && requestCount.get() > 0 && (row = rowBuffer.poll()) != null)
            {
                try
                {
                    // Demand is lowered before onNext so that a request made from inside onNext
                    // adds to the correct count.
                    requestCount.decrementAndGet();
                    subscriber.onNext(row);
                }
                catch(Throwable t)
                {
                    logger.trace("Error caught during item delivery for query execution {}", queryExecution.queryExecutionId());
                    error.set(t);
                    break;
                }
            }

            if(error.get() != null)
            {
                logger.trace("Delivering error for query execution {}", queryExecution.queryExecutionId());
                // Cancelling first makes later scheduleRun and loadNextPage calls do nothing, so
                // onError is the last signal.
                cancel();
                subscriber.onError(error.get());
            }
            else if(subscriptionState.get() == SubscriptionState.SUBSCRIBED && requestCount.get() > 0 && !loading.get())
            {
                logger.trace("Item buffer empty for query execution {} (request count is {})", queryExecution.queryExecutionId(), requestCount.get());

                // Completion needs both no further page and an empty buffer; this branch is
                // reached only when no load is in flight, so a running load can still add rows.
                if(paginationController.hasNextPage())
                {
                    loadNextPage();
                }
                else if(rowBuffer.isEmpty())
                {
                    logger.trace("No more pages to load for query execution {}, completing subscription", queryExecution.queryExecutionId());
                    cancel();
                    subscriber.onComplete();
                }
            }

            // Cleared last; a scheduleRun that arrives during this run is dropped, so a page that
            // finished loading meanwhile (even inside the loadNextPage above) is delivered by
            // running again.
            delivering.set(false);
            // Any run scheduled here after a cancel is dropped by scheduleRun's state check.
            if(error.get() != null || (requestCount.get() > 0 && !loading.get()))
            {
                scheduleRun();
            }
        }

        private void addRow(String[] row)
        {
            // Called both for the initial rows and from page loads, so the header is dropped only
            // once per subscription.
            if(headersSkipped.get())
            {
                rowBuffer.add(row);
            }
            else
            {
                /*
                 * The first row of non plain text results holds the column headers, skip it
                 */
                headersSkipped.set(true);
            }
        }

        private void loadNextPage()
        {
            // The compare-and-set keeps at most one page load in flight.
            if(subscriptionState.get() == SubscriptionState.SUBSCRIBED && loading.compareAndSet(false, true))
            {
                logger.trace("Loading next page for query execution {} (request count is {}, buffer size is {})", queryExecution.queryExecutionId(), requestCount.get(), rowBuffer.size());

                paginationController.loadNextPage(this::addRow, error::set, () -> {
                    // Cleared before the checks below so that a chained loadNextPage can pass its
                    // compare-and-set.
                    loading.set(false);

                    logger.trace("Loaded page for query execution {} (request count is {}, buffer size is {}, has next page {})",
                            queryExecution.queryExecutionId(), requestCount.get(), rowBuffer.size(), paginationController.hasNextPage());

                    // Keeps loading while demand exceeds the buffer, for example 1000 requested
                    // and a 500-row page buffered leads to another load.
                    if(error.get() == null && requestCount.get() > rowBuffer.size() && paginationController.hasNextPage())
                    {
                        logger.trace("Page did not fulfill request count for query execution {}, load another page", queryExecution.queryExecutionId());
                        loadNextPage();
                    }
                    else if(error.get() != null)
                    {
                        logger.trace("Page loading failed for query execution {}", queryExecution.queryExecutionId());
                    }

                    scheduleRun();
                });
            }
        }
    }

    /**
     * NEW until start, SUBSCRIBED while rows may be delivered, and CANCELLED after cancel, error
     * or completion, which no code path leaves.
     */
    private enum SubscriptionState
    {
        NEW, SUBSCRIBED, CANCELLED
    }
}
