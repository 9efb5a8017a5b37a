package com.dorvevik.uploader;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Test helper: runs code on the JavaFX thread (under Xvfb in CI) and waits for conditions.
 */
public final class Fx {

	private static boolean started;

	public static synchronized void start() {
		if (!started) {
			Platform.setImplicitExit(false);
			Platform.startup(() -> { });
			started = true;
		}
	}

	public static <T> T call(Callable<T> callable) throws Exception {
		start();
		CompletableFuture<T> future = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				future.complete(callable.call());
			} catch (Throwable t) {
				future.completeExceptionally(t);
			}
		});
		return future.get(30, TimeUnit.SECONDS);
	}

	public static void run(ThrowingRunnable runnable) throws Exception {
		call(() -> {
			runnable.run();
			return null;
		});
	}

	/** Waits until the condition, checked on the FX thread, holds. */
	public static void waitFor(BooleanSupplier condition, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!call(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + seconds + " s");
			}
			Thread.sleep(100);
		}
	}

	/** Starts the program as its main class does and returns its stage. */
	public static Stage startProgram() throws Exception {
		return call(() -> {
			Stage stage = new Stage();
			new DorveVik().start(stage);
			return stage;
		});
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}
}
