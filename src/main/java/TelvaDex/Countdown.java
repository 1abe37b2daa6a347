package TelvaDex;

final class Countdown {

    boolean limited;
    int duration;
    int elapsed;

    public Countdown() {
        elapsed = 0;
        duration = 1000;
        limited = false;
    }

    /**
     * Sets a limit, and elapsed starts at 5000 instead of 0.
     */
    public Countdown(int i) {
        elapsed = 5000;
        duration = i;
        limited = true;
    }
}
