/*
 * Applies an RC4 stream transform with a fixed built-in key, XORing the data with the keystream in
 * place. initState runs key scheduling into a fresh Rc4State, and process draws keystream bytes
 * from it. Each call builds a new state, so applying transform twice to the same bytes restores
 * them.
 */
package app.sdk.core.common.util;

public class Rc4Cipher {
    /**
     * Modifies and returns the same array; null input or a failed state setup gives null.
     */
    public static byte[] transform(byte[] data) {
        if (data != null) {
            Rc4State state = initState("QrMgt8GGYI6T52ZY5AnhtxkLzb8egpFn3j5JELI8H6wtACbUnZ5cc3aYTsTRbmkAkRJeYbtx92LPBWm7nBO9UIl7y5i5MQNmUZNf5QENurR5tGyo7yJ2G0MBjWvy6iAtlAbacKP0SwOUeUWx5dsBdyhxa7Id1APtybSdDgicBDuNjI0mlZFUzZSS9dmN8lBD0WTVOMz0pRZbR3cysomRXOO1ghqjJdTcyDIxzpNAEszN8RMGjrzyU7Hjbmwi6YNK");
            if (state != null) {
                return process(data, state);
            }
        }
        return null;
    }

    /**
     * Key scheduling: starts from the identity permutation of 0..255, then makes 256 swaps,
     * cycling through the key's characters with t wrapping at the key length. Any exception yields
     * null.
     */
    private static Rc4State initState(String key) {
        if (key != null) {
            Rc4State state = new Rc4State();
            int t;
            int temp;
            try {
                for (t = 0; t < 256; t++) {
                    state.sbox[t] = t;
                }
                state.index = 0;
                state.jIndex = 0;
                t = 0;
                int keySeed = 0;
                for (int i = 0; i < 256; i++) {
                    keySeed = ((state.sbox[i] + key.charAt(t)) + keySeed) % 256;
                    temp = state.sbox[i];
                    state.sbox[i] = state.sbox[keySeed];
                    state.sbox[keySeed] = temp;
                    t = (t + 1) % key.length();
                }
            } catch (Exception e) {
                return null;
            }
            return state;
        }
        return null;
    }

    /**
     * Stores i and j back into the state, so another call on the same state would continue the
     * keystream instead of restarting it.
     */
    private static byte[] process(byte[] buffer, Rc4State state) {
        if (buffer != null && state != null) {
            int temp;
            int t;
            int i = state.index;
            int j = state.jIndex;
            for (int time = 0; time < buffer.length; time++) {
                i = (i + 1) % 256;
                j = (state.sbox[i] + j) % 256;
                temp = state.sbox[i];
                state.sbox[i] = state.sbox[j];
                state.sbox[j] = temp;
                t = (state.sbox[i] + state.sbox[j]) % 256;
                // sbox values are 0..255 and the byte is sign-extended, but the cast keeps only
                // the low 8 bits, so the result equals a plain byte XOR.
                buffer[time] = (byte) (state.sbox[t] ^ buffer[time]);
            }
            state.index = i;
            state.jIndex = j;
            return buffer;
        }
        return null;
    }

    private static class Rc4State {
        public int index;
        public int jIndex;
        public int[] sbox = new int[256];
    }
}
