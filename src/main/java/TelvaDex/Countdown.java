package TelvaDex;

final class Countdown {

    boolean present;
    int wallIndex;
    int strength;

    public Countdown() {
        strength = 0;
        wallIndex = 1000;
        present = false;
    }

    /**
     * Puts the magnet on the given wall, and strength starts at 5000 instead of 0.
     */
    public Countdown(int wall) {
        strength = 5000;
        wallIndex = wall;
        present = true;
    }
}
