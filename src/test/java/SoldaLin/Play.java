/*
 * Gives the tests two waits on the running game. pick sends one key per level-select choice, each
 * only once the menu is ready and no fade is running, then waits until the board can take keys.
 * message waits for a given text to appear.
 */
package SoldaLin;

/** Plays the isometric board through the phone's keys. */
final class Play {
    private Play() {
    }

    /** Presses one key per choice of the level select, then waits until the board takes keys. */
    static void pick(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Phone.waitUntil("a choice is offered", new Phone.Condition() {
                public boolean holds() throws Exception {
                    // A key sent before menuReady is 1 or while a fade runs could be lost, so each
                    // key waits for both.
                    return Phone.num("menuReady") == 1 && Phone.num("fadeDirection") == 0;
                }
            });
            Phone.press(keys[i]);
        }
        Phone.waitUntil("the board takes keys", new Phone.Condition() {
            public boolean holds() throws Exception {
                GameThread loader = (GameThread) Phone.get("gameThread");
                // The board takes keys only when the loader thread has finished, no fade runs, and
                // the countdown has reached -1, in addition to gameState 0.
                return Phone.num("gameState") == 0 && loader != null && loader.finished && Phone.num("fadeDirection") == 0
                        && Phone.num("countdown") == -1;
            }
        });
        // Three more frames let the game settle before the caller presses anything.
        Phone.walkPath(3);
    }

    static void message(final String text) throws Exception {
        Phone.waitUntil("the message " + text, new Phone.Condition() {
            public boolean holds() throws Exception {
                // The equals call is made on the expected text, so a null messageText just keeps
                // the wait going.
                return text.equals(Phone.get("messageText"));
            }
        });
    }
}
