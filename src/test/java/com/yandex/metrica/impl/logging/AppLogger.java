package com.yandex.metrica.impl.logging;

/** The README's example: a caller's logger, in the package of AbstractLogger. */
public class AppLogger extends AbstractLogger {

    public AppLogger(boolean enabled) {
        super(enabled);
    }

    @Override
    String tag() {
        // ShadowLog files every line under this tag.
        return "App";
    }

    @Override
    String prefix() {
        return "[app] ";
    }

    @Override
    String format(String message, Object[] args) {
        // This throws on a mismatched pattern or a null message. The logger then writes only the
        // prefix.
        return String.format(message, args);
    }
}
