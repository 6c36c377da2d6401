package com.slg.j2me.lib.sys;

import javax.microedition.midlet.MIDlet;

/**
 * The library's MIDlet base: the running MIDlet, the frame clock, memory and
 * quitting. The game's MIDlet (com.slg.j2me.game.GameApp) extends it.
 */
public abstract class Application extends MIDlet {

	public static Application midlet;

	/** Time of the last frame, in milliseconds. */
	public static int frameMillis = 0;

	/** Time of the last frame, in 16.16 seconds. */
	public static int frameDelta = 0;

	public static long shotStartTime = 0;

	/** When the frame clock last ticked; refresh() moves it to now. */
	public static long frameTime = 0;

	public static boolean running = false;

	public Application() {
		midlet = this;
	}

	/** Measures the time since the last frame, capped at 250 ms. */
	public static void tickClock() {
		long now = System.currentTimeMillis();
		int ms = (int) (now - frameTime);
		if (ms < 0 || frameTime == 0)
			ms = 0;
		if (ms > 250)
			ms = 250;
		frameTime = now;
		frameMillis = ms;
		frameDelta = (ms << 16) / 1000;
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void freeMemory() {
		System.gc();
	}

	/** After slow work (loading, building text): the next frame does not count it. */
	public static void refresh() {
		frameTime = System.currentTimeMillis();
	}

	public static void reset() {
		frameMillis = 0;
		frameDelta = 0;
		refresh();
	}

	public static void error(int code) {
		System.out.println("Application error " + code);
	}

	/** Saves what the MIDlet keeps (destroyApp), ends the frame loop and the MIDlet. */
	public static void quit() {
		running = false;
		if (midlet == null)
			return;
		try {
			midlet.destroyApp(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		midlet.notifyDestroyed();
	}
}
