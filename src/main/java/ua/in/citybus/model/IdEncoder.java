/*
 * Turns an id into 1000 * id plus (id + seed character sum) % 1000; id 42 with sum 300 gives
 * 42342.
 */
package ua.in.citybus.model;

public class IdEncoder {

    private final String seed;

    public long encode(long original) {
        long sum = 0;
        for (int i = 0; i < seed.length(); i++)
            sum += seed.charAt(i);
        return 1_000 * original + (original + sum) % 1000;
    }

    public IdEncoder(String seed) {
        this.seed = seed;
    }
}
