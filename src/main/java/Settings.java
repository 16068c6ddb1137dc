import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * The battle controller: one instance per fight, plus the static state of the running fight.
 * run/show return 1 after a victory, 2 after a defeat and 3 after an escape.
 */
public final class Settings {
    public static Settings battle;
    public static Settings current;
    // 2 once the party is beaten; a paid revive (BattleUnit.checkEscape) sets it back to 0.
    public static int gameState;
    // The result of the last fight.
    public static int state;
    // The fight's flags: 4 forbids escape, 0x40 makes the enemies unbeatable (attack x10).
    public static int battleFlags;
    public static int dialogFlags;
    public static int gameFlags;
    // True while a battle is on screen.
    public static boolean compactUi;
    // The hero-side position slots {x, y}.
    public static int[][] defaultSize = { { 270, 150 }, { 300, 200 }, { 270, 250 } };
    // The enemy-side slots; EnemyTeamBattle picks them by team size.
    static final int[][] ENEMY_SLOTS = { { 70, 120 }, { 100, 160 }, { 60, 200 }, { 100, 240 }, { 70, 275 } };
    // The unit the HUD shows: a hero in the portraits, or an enemy's info panel.
    static BattleUnit focus;
    public Settings transformScreen = this;
    PartyData party;
    EnemyTeamBattle enemies;
    String textBefore;
    String textAfter;

    // Opcode 63: a text shown before the fight, the background, and a text shown after a victory.
    public void configure(String text1, int a, int b, String text2) {
        textBefore = text1;
        textAfter = text2;
        if (a >= 0 && a < GameConfig.battleBackgrounds.length) {
            GameConfig.battleBackground = a;
        }
    }

    public int show(int battleId, int flags, int mode) {
        return run(battleId, flags, mode);
    }

    // Fights the enemy team battleId of /EnemyTeam.bin.
    public int run(int battleId, int flags, int mode) {
        begin(battleId, flags);
        MenuScreen.setHintText("战斗开始");
        MenuScreen.idleFrames(8);
        if (textBefore != null && textBefore.length() > 0) {
            MenuScreen.showPanel(GameConfig.graphics, textBefore, -1);
        }
        int result = 0;
        BattleUnit u;
        while (result == 0) {
            // The player picks the heroes that can act; the others (down, frozen, confused) take
            // their turn on their own, then the enemies, then every unit ends the round.
            while (result == 0 && (u = party.selectPlayer(0x16)) != null) {
                result = turn(u, party, enemies, false);
            }
            for (int i = 0; result == 0 && i < party.members.length; i++) {
                if (!party.members[i].actionDone) {
                    result = turn(party.members[i], party, enemies, false);
                }
            }
            while (result == 0 && (u = enemies.selectPlayer(0)) != null) {
                result = turn(u, enemies, party, true);
            }
            for (int i = 0; i < party.members.length + enemies.members.length; i++) {
                (i < party.members.length ? party.members[i] : enemies.members[i - party.members.length]).endTurn();
            }
            party.turnCount++;
        }
        if (result == 1) {
            MenuScreen.setHintText("战斗胜利");
            MenuScreen.idleFrames(10);
            party.settleBattle();
            if (textAfter != null && textAfter.length() > 0) {
                MenuScreen.showPanel(GameConfig.graphics, textAfter, -1);
            }
        } else {
            MenuScreen.setHintText(result == 2 ? "战斗失败" : "逃跑成功");
            MenuScreen.idleFrames(15);
        }
        for (int i = 0; i < party.members.length; i++) {
            party.members[i].clearAllBuffs();
        }
        MenuScreen.setHintText(null);
        MenuScreen.setDarkened(false);
        battle = current = null;
        compactUi = false;
        MainCanvas.clearInputState();
        return state = result;
    }

    // Publishes the fight and sets up both sides: the enemies read from /monster.bin, the heroes
    // in battle on the slots.
    void begin(int battleId, int flags) {
        battle = current = this;
        battleFlags = dialogFlags = gameFlags = flags;
        gameState = 0;
        compactUi = true;
        party = GameConfig.party;
        enemies = new EnemyTeamBattle(battleId);
        enemies.loadEnemyTeam();
        for (int i = 0; i < enemies.count; i++) {
            DataInputStream in = new DataInputStream(MIDPHelper.L("/monster.bin"));
            Creature c = new Creature();
            for (int k = 0; k <= enemies.entries[i]; k++) {
                c.load(in);
            }
            enemies.members[i] = prepare(c);
            c.gc();
            c.resetForBattle();
        }
        enemies.initBattle(ENEMY_SLOTS);
        party.refreshActiveMembers();
        party.updateAverageLevel();
        for (int i = 0; i < party.members.length; i++) {
            prepare(party.members[i]);
        }
        party.resetBattleState(defaultSize);
        focus = party.members[0];
    }

    // One unit's turn; 0 while the fight goes on, else its result. After a paid revive
    // (MenuScreen.tryPurchase(6) stands the party up) the fight goes on.
    private int turn(BattleUnit u, PartyBase ours, PartyBase theirs, boolean auto) {
        focus = u;
        if (u.takeTurn(ours, theirs, auto) == 2) {
            if (gameState == 2) {
                return 2;
            }
            u.actionDone = true;
        }
        return party.escaped ? 3 : enemies.aliveCount() == 0 ? 1 : 0;
    }

    // A unit's battle sprite (its path), the target cursor, the hit and buff animations and the
    // status overlays.
    private static BattleUnit prepare(BattleUnit u) {
        if (u.hitEffect == null) {
            u.sprite = new Sprite(u.path, 0, true);
            u.hitEffect = new Sprite("bx", 0, true);
            u.animationSprite = new Sprite("bf", 0, true);
            u.effectSprite = new Sprite("bf", 0, true);
            u.stunEffect = new Sprite("bz", 0, true);
            u.poisonEffect = new Sprite("bz", 0, true);
            u.chaosEffect = new Sprite("bz", 0, true);
            u.labelOffset = (short) -u.sprite.getBoundTop();
            u.baseSpeed = (short) u.sprite.getWidth();
        }
        return u;
    }

    // One frame of the fight: background, units, the HUD of the focused unit and the hint line.
    void paint(com.a.a.d.h g) {
        g.drawImage(GameConfig.loadImage(GameConfig.battleBackgrounds[GameConfig.battleBackground]), 0, 0, 0);
        if (MenuScreen.darkened) {
            GameUi.drawTiledRect(g, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, Integer.MIN_VALUE);
        }
        int sel = 0;
        for (int i = 0; i < enemies.members.length; i++) {
            enemies.members[i].draw(g);
        }
        for (int i = 0; i < party.members.length; i++) {
            party.members[i].draw(g);
            if (party.members[i] == focus) {
                sel = i;
            }
        }
        if (focus instanceof Creature) {
            GameUi.drawBattleUnitInfo(g, focus);
        } else {
            GameUi.drawPartyPortraits(g, (Hero[]) party.members, sel);
        }
        GameUi.drawMarquee(g, MenuScreen.hintText, 0, 0, 0, 0, 0, null, false);
    }

    // The party has fallen: gameState 2.
    public void update() {
        if (party.aliveCount() == 0) {
            gameState = 2;
        }
    }

    public void refreshStatus() {
        update();
    }

    // The paid strike: every enemy falls.
    public void open(BattleUnit unit) {
        for (int i = 0; i < enemies.members.length; i++) {
            if (enemies.members[i].ready) {
                enemies.members[i].takeDamage(-enemies.members[i].hp);
                enemies.members[i].onAttackBy(party, unit);
            }
        }
    }
}
