/*
 * Decompresses gzip data as it is written: bytes written to the stream returned by a travel
 * through an in-memory pipe to a task on a shared thread pool. That task reads them through a
 * GZIPInputStream and hands the result, with the target stream, to i.a. close ends the pipe and
 * then blocks until the task has finished, so a failure in the task surfaces from close.
 */
package com.efs.sdk.net.a.a;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

/**
 * unzip gzip data by streaming
 */
public final class e extends FilterOutputStream implements AutoCloseable {

    private final Future<Void> unzipping;

    /**
     * Cached pool shared by all instances; each stream holds one thread until its task returns.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Creates a stream whose written gzip data is unzipped on a worker thread
     * @param target write the unzipping data to
     */
    public static e a(OutputStream target)  {
        try {
            // Reading happens on another thread because a single thread writing and reading a pipe
            // can block forever once the pipe's buffer fills.
            PipedInputStream in = new PipedInputStream();
            PipedOutputStream out = new PipedOutputStream(in);

            Future<Void> future = EXECUTOR.submit(new UnzipTask(in, target));
            return new e(out, future);
        } catch (IOException ex) {
            // rethrow lets the checked IOException escape although a declares none; the throw
            // keyword keeps the compiler satisfied.
            throw rethrow(ex);
        }
    }

    private e(OutputStream os, Future<Void> future) {
        super(os);
        this.unzipping = future;
    }

    /**
     * Close stream
     */
    @Override
    public final void close() throws IOException {
        try {
            // Closing the write end makes the task's reads reach end of stream, which the waits
            // below need in order to finish.
            super.close();
        } catch (Throwable closeError) {
            try {
                // The task is waited for even after a close failure, so it has stopped before the
                // error leaves.
                getUninterruptibly(unzipping);
            } catch (IOException ignored) {
                // the failure of closing takes precedence
            }
            throw closeError;
        }
        getUninterruptibly(unzipping);
    }

    private static <T> T getUninterruptibly(Future<T> future) throws IOException {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException ex) {
                    // keep waiting, and restore the interrupt once done
                    interrupted = true;
                } catch (ExecutionException ex) {
                    // The cause is passed to d.a three times with different types; if none of
                    // those calls throws, it is wrapped in a RuntimeException.
                    Throwable cause = ex.getCause();
                    d.a(cause, IOException.class);
                    d.a(cause, Error.class);
                    d.a(cause, RuntimeException.class);
                    throw new RuntimeException(cause);
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    static final class UnzipTask implements Callable<Void> {
        private final InputStream source;
        private final OutputStream sink;

        public UnzipTask(InputStream source, OutputStream sink) {
            this.source = source;
            this.sink = sink;
        }

        @Override
        public final Void call() throws IOException {
            GZIPInputStream gzipIn = null;

            try {
                // The constructor reads the gzip header from the pipe, blocking until the writer
                // supplies it, and throws IOException if the header is invalid.
                gzipIn = new GZIPInputStream(source);
                i.a(gzipIn, sink, new byte[1024]);
            } finally {
                // with no valid gzip header there is no gzipIn: close the pipe itself
                (gzipIn != null ? gzipIn : source).close();
                // The task closes the target itself, so the target belongs to this stream once it
                // is passed to a.
                sink.close();
            }

            return null;
        }
    }
}
