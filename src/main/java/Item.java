/**
 * One record of the equipment (group 0), item (group 1) or skill and buff (group 2) table, as
 * ResourceTable.buildItem fills it. Fields a record's layout does not set keep their defaults.
 */
public final class Item {
    // Record index within its group.
    public short id;

    public String name;

    public String description;

    // The group the record came from: 0 equipment, 1 item, 2 skill or buff.
    public byte itemType;

    // The layout byte: the equipment slot, the item class, or the skill type (0 damage,
    // 1 support, 2 passive, 3 buff).
    public byte kind;

    // Bag quantity, set by PartyData on the Items it lists.
    public short count;

    public short buyPrice, sellPrice, iconIndex;

    public byte levelReq, genderReq, classReq;

    // Flat stats of equipment, passive skills and buffs; crit and dodge in hundredths of a percent.
    public short hpBonus, spBonus, minAttack, maxAttack, defBonus, critBonus, dodgeBonus, hitBonus;

    public byte maxHpPercent, maxSpPercent, attackPercent;

    // [0] stun resist, [1] stun chance, [2] chaos bonus.
    public short[] extraStats;

    // Weapon element (1 freeze, 2 burn, 3 chaos), its chance and its turns.
    public byte effectKind;

    public short effectValue, effectParam;

    public boolean revive, endsTurn, allowAnyUse;

    public byte hpRestorePercent, spRestorePercent, rageRestorePercent;

    public short hpRestore, spRestore, rageRestore;

    public boolean curesFreeze, curesBurn, curesChaos, escape;

    // 0 one ally, 1 targetCount allies, 2 all allies, 3 one enemy, 4 targetCount enemies, 5 all.
    public byte targetMode, targetCount;

    // The skill a skill book teaches.
    public short skillId;

    // Permanent hero bonuses of a star item.
    public short defBoost, mpBoost, lukBoost, chaBoost, intBoost, agiBoost, hpBoost;

    // Task and gift-bag rewards.
    public short[] rewardGold, rewardExp, rewardItemIds, rewardItemCounts, rewardEquipIds, rewardEquipCounts;

    // Signed skill costs: flat, and percent of the current pool.
    public short hpCost, spCost, rageCost;

    public byte hpCostPercent, spCostPercent, rageCostPercent;

    // Which cost the skill menu shows: 0 sp, 1 rage.
    public byte statKind;

    public byte animId;

    public short castAnimId, hitDelay;

    public byte focusMode, shakeMode, flashMode;

    public boolean darkenScreen, hideAllies, hideEnemies, centerUnits;

    public short damagePercent, flatDamage, hitCount, statusTurns;

    // 1 freeze, 2 burn, 3 chaos, 4 apply buffIds, 5 strip beneficial buffs.
    public byte statusType;

    public short[] buffIds;

    public short level;

    // 1 apply buffIds for buffTurns turns, 2 clear harmful effects.
    public byte buffMode;

    public short buffTurns;

    public short healAmount, spHeal;

    public byte healPercent, spHealPercent;

    public boolean beneficial;

    // Turns left of an applied buff.
    public int turnsLeft;

    // Skill tree: the next skill, the level it needs, the skill this one replaces, and a positive
    // cost when the upgrade is unlocked by hand.
    public short targetSkill, skillLevelReq, familyId, cost;
}
