package monterey.util;

import java.util.concurrent.ThreadLocalRandom;

public class IdGenerator {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * @return a random id of the given length, of letters and digits
     */
    public static String makeRandomId(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(CHARS.length())));
        }
        return result.toString();
    }
}
