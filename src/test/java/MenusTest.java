/*
 * Drives the menus of a running game key by key and checks the game state behind each screen: the
 * attribute menu, the system menu, the star chart and the hints. showing() tells which MenuScreen
 * method the game thread is in from its stack trace, because each menu runs its own loop on that
 * thread. The later tests boot without a game thread and call Hero, MenuScreen and PartyData
 * directly. They cover the rules behind the menus: when hints open, taking equipment off, and
 * which items a hero may use.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Jobs 7 to 10: the attribute menu, the system menu, the star chart and the hints; then the rules. */
class MenusTest {
    // A key held over a frame, as a user presses it.
    static void key(int code) {
        Play.hold(code, 150);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    // A new game, once the level's welcome panel has gone.
    static Thread start() {
        Thread t = Play.newGame();
        Play.sleep(2500);
        return t;
    }

    static boolean showing(Thread t, String method) {
        // The class-qualified name keeps a method of the same name in another class from matching.
        return Arrays.toString(t.getStackTrace()).contains("MenuScreen." + method);
    }

    @Test
    void attributeMenuUsesAPotionSwapsAWeaponAndTrades() {
        Thread t = start();
        Hero hero = GameConfig.heroes[0];
        PartyData p = GameConfig.party;
        // hp 40 is below 120, so hp at 120 and one potion fewer show that exactly one potion was
        // used on the leader.
        hero.hp = 40;
        int potions = p.getOwnedCount(1, 0);
        key(-7);
        assertTrue(showing(t, "runMainMenu"));
        key(-2);
        key(-5);
        key(-5);
        key(-5);
        key(-5);
        assertEquals(120, hero.hp, "小还丹 on the hurt leader");
        assertEquals(potions - 1, p.getOwnedCount(1, 0));
        key(-7);
        key(-2);
        key(-5);
        int attack = hero.baseAttack;
        // Three confirms on the weapon slot choose 卸下, and three more put the same weapon back, so
        // baseAttack must return to its first value.
        keys(-5, 3);
        assertNull(hero.getSlotItem(0), "卸下 takes the weapon off");
        assertTrue(hero.baseAttack < attack);
        keys(-5, 3);
        assertEquals(0, hero.getSlotItem(0).id, "and it is worn again");
        assertEquals(attack, hero.baseAttack);
        key(-7);
        keys(-2, 2);
        keys(-5, 4);
        Play.sleep(2000);
        assertEquals(GameConfig.START_GOLD - 120, p.getGold(), "铁剑 bought");
        assertEquals(1, p.getOwnedCount(0, 3));
        key(-7);
        key(-2);
        key(-5);
        key(-4);
        keys(-5, 2);
        Play.sleep(2000);
        // 铁剑 costs 120 and sells for 60, so the gold ends at START_GOLD − 120 + 60.
        assertEquals(GameConfig.START_GOLD - 120 + 60, p.getGold(), "and sold for half");
        assertEquals(0, p.getOwnedCount(0, 3));
        keys(-7, 2);
        key(-1);
        key(-5);
        assertTrue(showing(t, "runTasks"));
        keys(-7, 2);
        assertFalse(showing(t, "runMainMenu"), "F2 backs out");
        Play.quit(t);
    }

    @Test
    void systemMenuSettingsTakeEffectHelpShowsAndTheFirstScreenComesBack() {
        Thread t = start();
        key(-6);
        key(-5);
        key(-3);
        // lastChoices holds the settings rows as volume, translucency and vibration; musicVolume
        // is ten times the volume step, so 4 gives 40.
        assertEquals(4, MenuScreen.lastChoices[0]);
        assertEquals(40, GameUtils.musicVolume, "the music follows the volume");
        key(-2);
        key(-3);
        assertFalse(GameUtils.isTranslucencyOn(), "translucency off");
        key(-2);
        key(-3);
        assertEquals(0, MenuScreen.lastChoices[2]);
        key(-4);
        assertEquals(1, MenuScreen.lastChoices[2], "vibration on again");
        key(-7);
        keys(-2, 3);
        key(-5);
        assertTrue(showing(t, "runHelp"));
        key(-7);
        key(-2);
        key(-5);
        Play.sleep(1000);
        assertEquals(0, GameConfig.nextScene);
        assertTrue(showing(t, "runTitleMenu"), "back on the first screen");
        // Puts the settings back to {5, 1, 1} and applies them, so later tests do not inherit
        // volume 4 or the changed rows.
        MenuScreen.lastChoices = new int[] { 5, 1, 1 };
        GameConfig.resetAudio();
        keys(-2, 2);
        key(-5);
        Play.quit(t);
        assertFalse(t.isAlive());
    }

    @Test
    void starChartOpensANodeAndRefusesOneWithoutStars() {
        Thread t = start();
        Hero hero = GameConfig.heroes[0];
        // Level 3 and one 星蕴 (group 1, id 47) let node 1 open; once that star is spent, node 0
        // finds none.
        hero.level = 3;
        GameConfig.party.addItem(47, 1);
        int maxHp = hero.maxHp;
        key('1');
        key(-4);
        key(-5);
        assertTrue(GameConfig.cleared[1]);
        assertEquals(0, GameConfig.party.getOwnedCount(1, 47), "its star is spent");
        assertEquals(maxHp + GameConfig.bonusHp[1], hero.maxHp);
        key(-5);
        key(-3);
        key(-5);
        assertFalse(GameConfig.cleared[0], "no star left for node 0");
        key(-5);
        key(-7);
        assertFalse(showing(t, "runShopMenu"));
        Play.quit(t);
    }

    @Test
    void hintsAreReadAndSevenShowsTheStoryHint() {
        Thread t = start();
        assertEquals(0, MenuScreen.findPendingStage(), "the first hint waits");
        key('3');
        key(-5);
        keys(-7, 2);
        assertEquals(-1, MenuScreen.findPendingStage(), "and is read");
        GameConfig.dialogText = "去竹林";
        key('7');
        assertTrue(showing(t, "drawEditableText"), "the story hint");
        key(-5);
        Play.quit(t);
    }

    @Test
    void hintsOpenWithTheStoryAndTheLeadersLevelAndANewGameMakesThemUnread() throws Exception {
        Play.boot();
        GameConfig.newGame();
        java.lang.reflect.Field read = MenuScreen.class.getDeclaredField("hintsRead");
        read.setAccessible(true);
        // findPendingStage returns the first open hint stage that is unread, or -1. hintsRead is
        // set here as a bit mask: 1 marks stage 0 read. With 7, stages 0 to 2 are read, so once
        // variables[0] and level 3 open more stages, stage 3 is the first pending.
        assertEquals(0, MenuScreen.findPendingStage(), "level 1 opens the first");
        read.setInt(null, 1);
        assertEquals(-1, MenuScreen.findPendingStage());
        GameConfig.variables[0] = 1;
        assertEquals(1, MenuScreen.findPendingStage(), "a story step opens the next");
        GameConfig.heroes[0].level = 3;
        read.setInt(null, 7);
        assertEquals(3, MenuScreen.findPendingStage(), "and so do levels");
        GameConfig.newGame();
        assertEquals(0, MenuScreen.findPendingStage(), "a new game has read none");
    }

    @Test
    void takingOffIsTheItemNamed卸下AndTheComparisonIsTheStatChange() {
        Play.boot();
        GameConfig.newGame();
        Hero hero = GameConfig.heroes[0];
        hero.recalcStats();
        Item iron = ResourceTable.buildItem(0, 3);
        hero.level = iron.levelReq;
        // The difference is taken against the worn 木剑: 8 − 3 = +5 for the low attack and 12 − 5 =
        // +7 for the high.
        String[] diff = hero.compareItemStats(iron);
        assertEquals("+5", diff[0], "铁剑 8-12 against 木剑 3-5");
        assertEquals("+7", diff[1]);
        Item off = new Item();
        off.name = "卸下";
        // An Item named 卸下 takes the slot off: change[0] is −3, the worn 木剑's low attack removed,
        // and the 木剑 returns to the bag.
        int[] change = hero.equipToSlot(0, off);
        assertNull(hero.getSlotItem(0));
        assertEquals(-3, change[0]);
        assertEquals(1, GameConfig.party.getOwnedCount(0, 0), "back in the bag");
    }

    @Test
    void eachPieceIsWornOrInTheBagOnceAndASkillBookWantsItsLevel() {
        Play.boot();
        GameConfig.newGame();
        PartyData p = GameConfig.party;
        Hero hero = GameConfig.heroes[0];
        Item iron = ResourceTable.buildItem(0, 3);
        hero.level = iron.levelReq;
        // addEquip puts a 铁剑 in the bag; equipping moves it onto the hero, so the bag count
        // returns to 0.
        p.addEquip(3, 1);
        hero.equipToSlot(0, iron);
        int wood = p.getOwnedCount(0, 0);
        assertNull(hero.equipToSlot(0, ResourceTable.buildItem(0, 4)), "苏婉's staff is refused");
        assertEquals(3, hero.getSlotItem(0).id);
        assertEquals(0, p.getOwnedCount(0, 3), "the sword stays worn, not also in the bag");
        hero.unequipSlot(0); // script opcode 52
        assertNull(hero.getSlotItem(0));
        assertEquals(1, p.getOwnedCount(0, 3), "the sword taken off is in the bag");
        assertEquals(wood, p.getOwnedCount(0, 0));
        Item book = new Item();
        book.kind = 1;
        book.skillId = 6; // 剑气二重, from level 3
        // A skill book's level requirement comes from its skill; at level 2, canUseItem fails and
        // leaves its reason in statusMessage.
        assertTrue(hero.canUseItem(1, book));
        hero.level = 2;
        assertFalse(hero.canUseItem(1, book));
        assertEquals("使用级别不够", hero.statusMessage);
    }
}
