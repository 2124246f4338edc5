package com.veldenia.util;

import bolts.AggregateException;
import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tools to make the code simpler when working with bolts.
 */
public class BoltsUtils {
    /**
     * Build a chain of {@link Task#onSuccessTask(bolts.Continuation)} calls from a collection
     * of continuations (rather than the declaration style used by {@link bolts.Continuation}).
     *
     * Iteration order will match the iteration order of the continuations, and the outer-most
     * call will correspond to the 0th element of the iteration.
     *
     * @param start  The starting task.
     * @param constraints  The collection of continuations.
     * @param <T>  The type of the task.
     * @return The final task chain.
     */
    public static <T> Task<T> onSuccessChain(Task<T> start, Collection<Continuation> constraints) {
        Task<T> result = start;
        // Each continuation runs only if the previous step succeeded, so a failure or cancellation
        // skips the rest. An empty collection returns start unchanged.
        for (Continuation continuation: constraints) {
            result = result.onSuccessTask(continuation);
        }

        return result;
    }

    /**
     * Build a chain of {@link Task#onSuccessTask(bolts.Continuation, Executor)} calls from a
     * collection of continuations.
     * In contrast to {@link #onSuccessChain(Task, java.util.Collection)}, the executor parameter
     * allows specifying a custom executor instead of using the default for all calls.
     *
     * Iteration order will match the iteration order of the continuations, and the outer-most
     * call will correspond to the 0th element of the iteration.
     *
     * @param start  The starting task.
     * @param constraints  The collection of continuations.
     * @param executor  The executor to use during the chained calls.
     * @param <T>  The type of the task.
     * @return The final task chain.
     */
    public static <T> Task<T> onSuccessChain(Task<T> start, Collection<Continuation> constraints, Executor executor) {
        Task<T> result = start;
        for (Continuation continuation: constraints) {
            result = result.onSuccessTask(continuation, executor);
        }

        return result;
    }

    /**
     * Combines the results of the tasks passed to {@link #whenAll(Collection, ResultAggregator)}
     * into a single result.
     *
     * @param <T>  The type of the results.
     */
    public interface ResultAggregator<T> {
        T getResult(List<T> results);
    }

    /**
     * Completes once all tasks have finished. Fails if any task failed, is cancelled if any task
     * was cancelled, and otherwise yields the aggregated results.
     */
    public static <T> Task<T> whenAll(Collection<? extends Task<T>> tasks, final ResultAggregator<T> aggregator) {
        // With no tasks, the result is an already completed task holding null, and the aggregator
        // is never called.
        if (tasks.size() == 0) {
            return Task.forResult(null);
        }

        final Object lock = new Object();
        final Task.TaskCompletionSource completionSource = Task.create();
        final ArrayList<Throwable> errors = new ArrayList<Throwable>();
        final ArrayList<T> results = new ArrayList<T>();
        // Counts down once per task. Only the continuation that brings it to zero settles the
        // completion source, so the source is set exactly once.
        final AtomicInteger completionCount = new AtomicInteger(tasks.size());
        final AtomicBoolean hasCancelled = new AtomicBoolean(false);

        for (Task<T> task : tasks) {
            final Object lockCopy = lock;

            task.continueWith(new Continuation<T, Void>() {
                @Override
                public Void then(Task<T> task) {
                    synchronized (lockCopy) {
                        // Every task adds an entry, faulted and cancelled ones included. Entries
                        // are in completion order, not in the order of the tasks collection.
                        results.add(task.getResult());
                    }

                    if (task.isFaulted()) {
                        synchronized (lockCopy) {
                            errors.add(task.getError());
                        }
                    }

                    if (task.isCancelled()) {
                        hasCancelled.set(true);
                    }

                    if (completionCount.decrementAndGet() == 0) {
                        // Errors take precedence over cancellation. A single error is passed on as
                        // is, and two or more are wrapped in one AggregateException.
                        if (errors.size() != 0) {
                            if (errors.size() == 1) {
                                completionSource.setError((Exception)errors.get(0));
                            } else {
                                Throwable[] errorArray = errors.toArray(new Throwable[errors.size()]);
                                AggregateException exception = new AggregateException(String.format("There were %d exceptions.", errors.size()), errorArray);
                                completionSource.setError(exception);
                            }
                        } else if (hasCancelled.get()) {
                            completionSource.setCancelled();
                        } else {
                            completionSource.setResult(aggregator.getResult(results));
                        }

                    }
                    return null;
                }
            });
        }

        return (Task<T>)completionSource.getTask();
    }

}
