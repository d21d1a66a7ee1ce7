// Stand-in for the platform's tracer, not the real platform: prints to standard error the lines at
// or above its level, which the system property "<name>.trace" (e.g. DEBUG) may set.
package com.prilavia.trace;

public final class Tracer {

	public enum Level {
		DEBUG(1), CONFIG(2), INFO(3), WARNING(4);

		public final int val;

		Level(int val) {
			this.val = val;
		}
	}

	private final String _name;
	private final Level _level;
	public final boolean debug;

	private Tracer(String name, Level level) {
		_name = name;
		_level = level;
		debug = level == Level.DEBUG;
	}

	public static Tracer create(String name, Level defaultLevel) {
		return new Tracer(name, Level.valueOf(System.getProperty(name + ".trace", defaultLevel.name())));
	}

	public Level getLevel() {
		return _level;
	}

	public void log(String message, Level level) {
		if (level.val >= _level.val) {
			System.err.println("<" + _name + "> " + level + ": " + message);
		}
	}
}
