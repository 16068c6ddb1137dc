/**
 * One side of a battle: the heroes (PartyData) or an enemy team (EnemyTeamBattle). The bodies
 * here are the plain defaults that a side does not override.
 */
public abstract class PartyBase {
    // The side's battle units; the enemy side creates count empty slots.
    public BattleUnit[] members;

    public short count;

    // Creature ids of an enemy team.
    public short[] entries;

    // Team id, the record in /EnemyTeam.bin.
    public short typeId;

    public boolean finished;

    public int pos;

    public int turnCount;

    public int timer;

    public int seed;

    public int averageLevel;

    // Set when an escape item is used; the side leaves the battle.
    public boolean escaped;

    public BattleUnit selectPlayer(int canActFlags) {
        return null;
    }

    public void resetBattleState(int[][] slots) {
    }

    public void initBattle(int[][] slots) {
    }

    public void resetTimer() {
    }

    public BattleUnit getPlaceholder(int index) {
        return null;
    }

    public void updateAverageLevel() {
    }

    public int computeSeed() {
        return 0;
    }

    // The player picks count units of this side; null cancels, empty uses the turn.
    public BattleUnit[] chooseTargets(int canActFlags, BattleUnit actor, int count) {
        return null;
    }

    public BattleUnit[] autoSelectTargets(int canActFlags, BattleUnit actor, int count) {
        return null;
    }

    public int aliveCount() {
        return 0;
    }

    // After a scripted battle (its flags 0x400 and 8): puts the side back after the fight.
    public void clearDialogState() {
    }

    // After a lost scripted battle (its flag 0x200).
    public void clearTargetState() {
    }
}
