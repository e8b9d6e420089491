package com.midavan.robovation.icontroller;

/**
 * Waits 300 ms, sends the security burst five times, then re-applies the same settings object
 * every 80 ms until running is cleared or the thread is interrupted.
 */
public final class TransmitThread extends Thread {
	private SignalGenerator generator;
	private SignalSettings settings;
	public volatile boolean running = true;
	private long lastTick = 0;

	public TransmitThread(SignalGenerator gen, SignalSettings initSettings) {
		generator = gen;
		settings = initSettings;
	}

	@Override
	public final void run() {
		try {
			// An interrupt here is logged and kept: the security burst is still sent, then the
			// loop stops at its first sleep.
			sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			interrupt();
		}

		for (int i = 0; i < 5; i++) {
			generator.sendSecurity();
		}

		while (running) {
			generator.applySettings(settings);

			try {
				sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}
}
