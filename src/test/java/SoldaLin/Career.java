package SoldaLin;

/** Career steps through the phone's keys: the menu, the level select, the shop and the level intro. */
final class Career {
    private Career() {
    }

    /** Starts a phone with the cheat keys and takes a new career, tutorial skipped, to the shop. */
    static void toShop() throws Exception {
        Phone.start("CHEAT: TRUE");
        Phone.set("frameDelay", 15);
        ((byte[]) Phone.get("tutorialPending"))[0] = 0;
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.until("the detector can be chosen", "menuReady", 1);
        Phone.press(Phone.FIRE);
        shop();
    }

    /** Waits until the shop has opened, faded in and takes keys. */
    static void shop() throws Exception {
        Phone.until("the shop opens", "gameState", 3);
        Phone.walkPath(2);
        Phone.until("the shop has faded in", "fadeDirection", 0);
    }

    /** Leaves the shop, waits for the level intro to offer fire and plays until the board takes keys. */
    static void toBoard() throws Exception {
        shop();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the level intro offers fire", new Phone.Condition() {
            public boolean holds() throws Exception {
                GameThread loader = (GameThread) Phone.get("gameThread");
                return MineCanvas.gameState == 2 && loader != null && loader.running
                        && System.currentTimeMillis() - ((Long) Phone.get("stepTime")).longValue() > 3000;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the board takes keys", new Phone.Condition() {
            public boolean holds() throws Exception {
                if (MineCanvas.gameState == 0 && Phone.num("fadeDirection") == 4) {
                    throw new AssertionError("the board is shown before the level intro has faded out");
                }
                return MineCanvas.gameState == 0 && Phone.num("fadeDirection") == 0 && Phone.num("countdown") == -1;
            }
        });
        Phone.walkPath(3);
    }

    /** Presses a key and waits until the detector has walked, acted and stands idle again. */
    static void act(int key) throws Exception {
        Phone.press(key);
        Phone.idle();
    }

    /** Clears the field with the cheat keys and waits for the two options of the results page. */
    static void win() throws Exception {
        Phone.press('2', '6');
        Phone.until("the results page", "resultsShown", 1);
        Phone.until("the options", "resultsPhase", 2);
    }

}
