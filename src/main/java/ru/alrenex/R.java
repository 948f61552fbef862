package ru.alrenex;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int wave = 2130968588;

        private drawable() {
        }
    }
}
