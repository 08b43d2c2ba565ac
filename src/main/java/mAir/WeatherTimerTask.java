/*
 * Timer task whose every run calls OnTimer on the Weatherreader given at construction.
 */
package mAir;

import java.util.TimerTask;

class WeatherTimerTask extends TimerTask {
	final Weatherreader reader;

	WeatherTimerTask(final Weatherreader weatherreader) {
		reader = weatherreader;
	}

	@Override
	public void run() {
		reader.OnTimer();
	}
}
