/*
 * Runs one background operation at a time on a single daemon thread and hands the result back to
 * the Minecraft client thread. The BUSY flag is set by submit and cleared only after the success
 * or failure callback has run on the client, so isBusy stays true for the whole round trip. The
 * shutdown method stops the worker, waiting up to five seconds before forcing it.
 */
package com.bridelix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class OperationExecutor {
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "keep-my-options-io");
            thread.setDaemon(true);
            return thread;
        }
    });

    private OperationExecutor() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static boolean submit(
        Minecraft client,
        Runnable operation,
        Runnable success,
        Consumer<Throwable> failure
    ) {
        // Returns false without running anything when there is no client or when another operation
        // is still in flight; the caller must check the result.
        if (client == null || !BUSY.compareAndSet(false, true)) {
            return false;
        }

        WORKER.execute(() -> {
            // Catching Throwable routes Errors as well as exceptions to the failure callback
            // rather than letting them end the task silently.
            Throwable error = null;
            try {
                operation.run();  // runs off render thread
            } catch (Throwable t) {
                error = t;
            }

            final Throwable completedError = error;
            // marshal callback back to the render thread
            client.execute(() -> {
                // Exactly one of success or failure runs, on the client thread.
                try {
                    if (completedError == null) {
                        success.run();
                    } else {
                        failure.accept(completedError);
                    }
                } finally {
                    // Clearing BUSY in finally means a throwing callback still frees the executor
                    // for the next submit.
                    BUSY.set(false);
                }
            });
        });

        return true;
    }

    public static boolean isBusy() {
        return BUSY.get();
    }

    public static void shutdown() {
        WORKER.shutdown();
        try {
            // The worker gets five seconds to finish its current task; after that, shutdownNow
            // interrupts it.
            if (!WORKER.awaitTermination(5, TimeUnit.SECONDS)) {
                WORKER.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            WORKER.shutdownNow();
        }
    }
}
