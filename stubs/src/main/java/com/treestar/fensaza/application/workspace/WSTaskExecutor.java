// Stand-in for the FensaZa host's workspace task executor: runs tasks one after another on a background thread.
package com.treestar.fensaza.application.workspace;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WSTaskExecutor {
	// one worker that ends when idle, so a finished application can exit
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
			r -> new Thread(r, "WSTaskExecutor"));

	public static void execute(Runnable task) {
		executor.execute(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		});
	}
}
