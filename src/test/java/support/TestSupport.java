/*
 * Shared test helpers: a one-time JavaFX start, a way to run work on the FX thread and get back
 * its value or exception, placement of a tag image for the emulated reader, and a listener that
 * queues its callbacks. Tests call onFx for JavaFX work and placeTag before connecting through the
 * reader. They read a Recorder's queue from the test thread while callbacks may arrive on other
 * threads.
 */
package support;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import api.ApiListener;
import app.nfc.NfcTag;
import app.nfc.TagListener;

/**
 * JavaFX start-up, tag images on the emulated reader of stubs/, and a listener that records the
 * callbacks it gets.
 */
public class TestSupport {

    /**
     * Guarded by the class lock of startFx; true once the FX runtime is up.
     */
    private static boolean started = false;

    public static synchronized void startFx() {
        if (!started) {
            CompletableFuture<Void> ready = new CompletableFuture<>();
            // Platform.startup may be called only once per JVM, hence the flag; join blocks until
            // the runtime runs the start-up callback.
            Platform.startup(() -> ready.complete(null));
            ready.join();
            // Keeps the runtime alive when no window is open, so later tests can still post work.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        startFx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                // Catching Throwable passes failed assertions back too; get rethrows them wrapped
                // in an ExecutionException, and waiting over 20 seconds throws a TimeoutException.
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Places a copy of a sample tag image of stubs/tags on the emulated reader of the given kind. */
    public static Path placeTag(String sample, String kind) throws Exception {
        Path tag = Files.createTempFile("tag", ".txt");
        // The test works on a temp copy, so writes through the emulated tag leave the sample in
        // stubs/tags as it is.
        Files.copy(Path.of("stubs/tags", sample + ".txt"), tag, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("emulated.reader.tag", tag.toString());
        System.setProperty("emulated.reader.kind", kind);
        return tag;
    }

    /** Records the name of each callback, with its argument. */
    public static class Recorder implements TagListener, ApiListener {

        public final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        public Object[] next() throws InterruptedException {
            // Waits up to 30 seconds; each entry is the callback name followed by its argument.
            Object[] call = calls.poll(30, TimeUnit.SECONDS);
            if (call == null) {
                throw new AssertionError("No callback");
            }
            return call;
        }

        public String nextName() throws InterruptedException {
            return (String) next()[0];
        }

        private void record(String name, Object argument) {
            calls.add(new Object[] { name, argument });
        }

        @Override
        public void onReadComplete(NfcTag tag) { record("onReadComplete", tag); }

        @Override
        public void onWriteSuccess(NfcTag tag) { record("onWriteSuccess", tag); }

        @Override
        public void onWriteError(NfcTag tag) { record("onWriteError", tag); }

        @Override
        public void onEraseSuccess(NfcTag tag) { record("onEraseSuccess", tag); }

        @Override
        public void onEraseError(NfcTag tag) { record("onEraseError", tag); }

        @Override
        public void onPasswordChanged(NfcTag tag) { record("onPasswordChanged", tag); }

        @Override
        public void onPasswordChangeError(NfcTag tag) { record("onPasswordChangeError", tag); }

        @Override
        public void onPasswordRemoved(NfcTag tag) { record("onPasswordRemoved", tag); }

        @Override
        public void onPasswordRemoveError(NfcTag tag) { record("onPasswordRemoveError", tag); }

        /**
         * Only the result is recorded, not the action.
         */
        @Override
        public void onApiResult(String action, Object result) { record("onApiResult", result); }

        @Override
        public void onApiError(String action, Object error) { record("onApiError", error); }
    }
}
