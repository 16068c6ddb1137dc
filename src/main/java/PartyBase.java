import java.util.Vector;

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

    // The next member that has not acted and passes canAct(canActFlags); null when none is left.
    public BattleUnit selectPlayer(int canActFlags) {
        for (int i = 0; i < members.length; i++) {
            if (!members[i].actionDone && members[i].canAct(canActFlags)) {
                return members[i];
            }
        }
        return null;
    }

    // Places the members on the slots {x, y} at the start of a fight.
    public void resetBattleState(int[][] slots) {
        finished = escaped = false;
        pos = turnCount = 0;
        for (int i = 0; i < members.length; i++) {
            BattleUnit m = members[i];
            m.baseX = (short) slots[i][0];
            m.baseY = (short) slots[i][1];
            m.actionDone = m.highlighted = false;
            m.setAction(0);
            m.setPosition(m.baseX, m.baseY);
            m.hitEffect.x = m.effectSprite.x = m.baseX;
            m.hitEffect.y = m.baseY - m.labelOffset;
            m.effectSprite.y = m.hitEffect.y + 16;
        }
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
        Vector v = candidates(canActFlags);
        BattleUnit[] units = new BattleUnit[v.size()];
        v.copyInto(units);
        return MenuScreen.selectUnits(units, count, true);
    }

    // count members picked at random among those that pass canAct(canActFlags).
    public BattleUnit[] autoSelectTargets(int canActFlags, BattleUnit actor, int count) {
        Vector v = candidates(canActFlags);
        BattleUnit[] units = new BattleUnit[Math.min(count, v.size())];
        for (int i = 0; i < units.length; i++) {
            units[i] = (BattleUnit) v.elementAt(GameUtils.randomInt(v.size() - 1));
            v.removeElement(units[i]);
        }
        return units;
    }

    private Vector candidates(int canActFlags) {
        Vector v = new Vector();
        for (int i = 0; i < members.length; i++) {
            if (members[i].canAct(canActFlags)) {
                v.addElement(members[i]);
            }
        }
        return v;
    }

    public int aliveCount() {
        return candidates(2).size();
    }

    // After a scripted battle (its flags 0x400 and 8): the members stand up healed.
    public void clearDialogState() {
        for (int i = 0; i < members.length; i++) {
            members[i].resetForBattle();
        }
    }

    // After a lost scripted battle (its flag 0x200): downed members come back at a tenth.
    public void clearTargetState() {
        for (int i = 0; i < members.length; i++) {
            members[i].resetPartial();
        }
    }
}
