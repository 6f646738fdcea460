package malik.emulator.midp.player;

import java.util.PriorityQueue;

import malik.emulator.util.ThrowableStackTrace;

/**
 * Runs tasks once after their delays on one thread of its own (a daemon, so that it keeps no run
 * alive). Tasks fall due in the order of their times, tasks of the same time in the order they were
 * scheduled.
 */
public final class Scheduler {
	/**
	 * A piece of work for the scheduler.
	 */
	public static abstract class Task implements Runnable {
		private long due;
		private long order;
		private int priority;

		protected Task() {
		}

		public abstract void run();
	}

	private static final PriorityQueue<Task> queue = new PriorityQueue<Task>(16, (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
	private static long scheduled;
	private static Thread thread;

	private Scheduler() {
	}

	/**
	 * Runs task once, delay milliseconds from now, with the scheduler's thread at the given thread
	 * priority (Thread.MIN_PRIORITY..Thread.MAX_PRIORITY) while the task runs.
	 */
	public static void schedule(Task task, int delay, int priority) {
		if (task == null) {
			throw new NullPointerException("Scheduler.schedule: параметр task равен нулевой ссылке.");
		}
		if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
			throw new IllegalArgumentException("Scheduler.schedule: параметр priority выходит из диапазона.");
		}
		synchronized (queue) {
			task.due = System.nanoTime() / 1000000L + (delay > 0 ? delay : 0);
			task.order = scheduled++;
			task.priority = priority;
			queue.add(task);
			if (thread == null) {
				(thread = new Thread(Scheduler::loop, "Scheduler")).setDaemon(true);
				thread.start();
			}
			queue.notify();
		}
	}

	private static void loop() {
		Thread current = Thread.currentThread();
		while (true) {
			Task task;
			synchronized (queue) {
				long wait = 0L;
				while ((task = queue.peek()) == null || (wait = task.due - System.nanoTime() / 1000000L) > 0) {
					try {
						queue.wait(task == null ? 0L : wait);
					} catch (InterruptedException e) {
						return;
					}
				}
				queue.poll();
			}
			current.setPriority(task.priority);
			try {
				task.run();
			} catch (Throwable e) {
				ThrowableStackTrace.print(e);
			}
		}
	}
}
