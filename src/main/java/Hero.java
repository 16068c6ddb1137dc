/*
 * Keeps a party member's progression on top of BattleUnit: per-level growth rates, permanent bonus
 * stats, equipment slots and a skill list. load reads the fixed character record, and loadState
 * then overlays the saved progress written by saveTo, adding growth for the levels gained since
 * the record's level through addGrowth. copyBaseStats layers bonuses, equipped items and kind 2
 * skills onto the base values, and equipment, skill and experience changes call recalcStats
 * afterwards. In battle, chooseAction, chooseSkill and chooseItem take a fixed or random choice
 * under AI control and otherwise defer to MenuScreen dialogs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Hero extends BattleUnit {

    /**
     * typeId value that load maps to gender 1; every other typeId gets gender 2.
     */
    public static final int TYPE_HERO = 0;

    public static final int MAX_LEVEL = 125;

    /**
     * Index of the first of two derived set-bonus slots in equipSlots; refreshEquipSlots fills
     * indices 6 and 7 and getSetBonusItems reads them.
     */
    public static final int EQUIP_BASE_SLOT = 6;

    public short baseAttack2;

    /**
     * Persisted by saveTo and loadState, and set through setStarEssence.
     */
    public short starEssence = 0;

    /**
     * Level stored in the character record at load; loadState adds growth for the saved level
     * minus this value.
     */
    public short baseHpLimitBase;

    /**
     * Permanent bonuses added in copyBaseStats, where the pairing does not follow the names:
     * bonusAtk raises maxRage, bonusDef baseAttack, bonusAgi baseMagic, bonusInt baseDefense,
     * bonusLuk dodge and bonusCha crit.
     */
    public short bonusHp = 0, bonusMp = 0, bonusAtk = 0, bonusDef = 0;

    public short bonusAgi = 0, bonusInt = 0, bonusLuk = 0, bonusCha = 0;

    /**
     * Cleared by both resetForBattle and resetPartial.
     */
    public int pendingExp = 0;

    public boolean canMove = true;

    /**
     * Rebuilt by checkSkillUnlocks, with each entry indexed by the skill's position in skillList.
     */
    public boolean[] skillUnlocked = new boolean[ResourceTable.group2Count];

    public boolean newLevelFlag = false;

    /**
     * Derived from typeId in load and compared with Item.genderReq in canUseItem.
     */
    private short gender;

    /**
     * Per-level increments read from the record; addExperience adds each once per level gained,
     * and addGrowth adds each n times.
     */
    private short growthMp;

    private short growthMaxHp;

    private short growthAtk;

    private short growthDef;

    private short growthAgi;

    private short growthInt;

    private short growthLuk;

    private short growthCha;

    /**
     * Item id per slot, -1 when empty; the length comes from the stream, and slots 6 and 7 hold
     * derived set bonuses.
     */
    private short[] equipSlots;

    /**
     * Last result of chooseAction, used as the menu's starting selection on the next turn.
     */
    int turnChoice = 1;

    public int bonusSkillA = 0;

    public int bonusSkillB = 0;

    public int bonusSkillC = 0;

    /**
     * Persisted by saveTo and restored by loadState.
     */
    boolean inBattle;

    /**
     * Adds one item's bonuses cumulatively to the current derived stats, so base stats must
     * already have been copied. Percent fields scale the base limits with integer division:
     * maxHpPercent 10 with baseHpLimit 500 adds 50 to maxHp.
     */
    private void applyItemStats(Item it) {
        maxHp += it.hpBonus + it.maxHpPercent * baseHpLimit / 100;
        maxSp += it.spBonus + it.maxSpPercent * baseSpLimit / 100;
        baseAttack += it.minAttack;
        baseMagic += it.maxAttack;
        baseDefense += it.defBonus;
        baseDodgeChance += it.dodgeBonus;
        baseCritChance += it.critBonus;
        baseHitChance += it.hitBonus;
        // Stun resist, stun chance and chaos bonus are added only when extraStats has at least
        // three entries.
        if (it.extraStats != null && it.extraStats.length >= 3) {
            baseStunResist += it.extraStats[0];
            baseStunChance += it.extraStats[1];
            baseChaosBonus += it.extraStats[2];
        }
        // Only itemType 0, kind 0 items carry an elemental effect. effectKind picks which stat
        // gets effectValue added and which gets effectParam assigned, so the last such item
        // applied decides the assigned value.
        if (it.itemType == 0 && it.kind == 0) {
            if (it.effectKind == 1) {
                baseFireResist += it.effectValue;
                baseIceResist = it.effectParam;
            } else if (it.effectKind == 2) {
                baseChaosChance += it.effectValue;
                basePoisonRate = it.effectParam;
            } else if (it.effectKind == 3) {
                chaosResistBase += it.effectValue;
                baseChaosTurns = it.effectParam;
            }
        }
    }

    /**
     * Builds nine display strings that default to "0", filling HP, MP, defense, intelligence,
     * agility, charisma and luck boosts with a "+" prefix. Charisma and luck are divided by 100
     * and shown as a percent, so lukBoost 1550 gives "+15%". Boosts of zero or less stay "0", and
     * indices 6 and 8 are never changed.
     */
    public static String[] buildStatTexts(Item it) {
        String[] arr = new String[9];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = "0";
        }
        if (it.defBoost > 0) {
            arr[2] = new StringBuffer("+").append(it.defBoost).toString();
        }
        if (it.intBoost > 0) {
            arr[3] = new StringBuffer("+").append(it.intBoost).toString();
        }
        if (it.lukBoost > 0) {
            arr[7] = new StringBuffer("+").append(it.lukBoost / 100).append("%").toString();
        }
        if (it.chaBoost > 0) {
            arr[5] = new StringBuffer("+").append(it.chaBoost / 100).append("%").toString();
        }
        if (it.agiBoost > 0) {
            arr[4] = new StringBuffer("+").append(it.agiBoost).toString();
        }
        if (it.mpBoost > 0) {
            arr[1] = new StringBuffer("+").append(it.mpBoost).toString();
        }
        if (it.hpBoost > 0) {
            arr[0] = new StringBuffer("+").append(it.hpBoost).toString();
        }
        return arr;
    }

    /**
     * Recomputes the two set-bonus slots. For each of the two set lists in GameConfig.equipTypes
     * for this typeId, n comes from GameUtils.countMatches over equipSlots. When n is at least 2,
     * the slot takes equipItems[typeId][j][n-2], so 2 gives entry 0 and 3 gives entry 1.
     */
    private void refreshEquipSlots() {
        // Cleared first so that a bonus no longer earned is dropped when fewer than two matches
        // remain.
        equipSlots[EQUIP_BASE_SLOT] = -1;
        equipSlots[EQUIP_BASE_SLOT + 1] = -1;
        GameConfig.party.getEquippableFor(this);
        for (int j = 0; j < 2; j++) {
            int n = GameUtils.countMatches(equipSlots, GameConfig.equipTypes[typeId][j]);
            if (n >= 2) {
                equipSlots[j + EQUIP_BASE_SLOT] = (short) GameConfig.equipItems[typeId][j][n - 2];
            }
        }
    }

    /**
     * Nine-entry stat vector shared by equipToSlot, unequipSlot and addExperience to report
     * differences; crit and dodge are divided by 100, and the last entry is always 0.
     */
    private int[] snapshotStats() {
        return new int[] { baseAttack, baseMagic, maxHp, maxSp, baseDefense, baseCritChance / 100, baseHitChance, baseDodgeChance / 100, 0 };
    }

    /**
     * Applies n levels of growth at once, without the random HP variation of addExperience. An n
     * of 0 changes nothing, and a negative n subtracts.
     */
    public final void addGrowth(int n) {
        baseHpLimit += growthMaxHp * n;
        baseSpLimit += growthMp * n;
        baseRageLimit += growthAtk * n;
        baseHpMax += growthDef * n;
        baseMaxMagic += growthAgi * n;
        baseMaxDefense += growthInt * n;
        baseMaxDodge += growthLuk * n;
        baseMaxCrit += growthCha * n;
    }

    @Override
    public final void setAction(int act) {
        // A unit that is not ready always plays action 6, whatever was asked.
        if (!ready) {
            act = 6;
        }
        switch(act) {
            // Action 0 restarts at the base position. When hp is below a third of maxHp, for
            // example 99 of 300, action 5 is started right after at the same place.
            case 0:
                sprite.activateAt(act, false, false, true, baseX, baseY);
                if (hp < maxHp / 3) {
                    sprite.activateAt(5, false, false, true, baseX, baseY);
                }
                break;
            case 9:
            case 13:
                sprite.activateAt(act, false, false, false, sprite.x, sprite.y);
                break;
            default:
                sprite.activateAt(act, false, false, false, sprite.x, sprite.y);
                break;
        }
    }

    @Override
    public final void load(DataInputStream in) {
        // Reads the fixed character record in exact stream order. An IOException is swallowed,
        // leaving the fields read so far set and the rest unchanged.
        try {
            name = in.readUTF();
            nickname = in.readUTF();
            typeId = in.readShort();
            // The record's level is also kept in baseHpLimitBase so that loadState can add growth
            // for levels gained later.
            baseHpLimitBase = level = in.readShort();
            growthDef = in.readShort();
            growthAgi = in.readShort();
            growthMaxHp = in.readShort();
            growthMp = in.readShort();
            growthInt = in.readShort();
            growthCha = in.readShort();
            growthLuk = in.readShort();
            baseHpMax = in.readShort();
            baseMaxMagic = in.readShort();
            baseHpLimit = in.readInt();
            baseSpLimit = in.readShort();
            baseMaxDefense = in.readShort();
            baseMaxCrit = in.readShort();
            baseMaxDodge = in.readShort();
            baseRageLimit = in.readShort();
            baseAttackPower = in.readShort();
            baseAttackBonus = in.readShort();
            defenseDivisor = in.readShort();
            baseWindBonus = in.readShort();
            baseStunLimit = in.readShort();
            baseStatusBonus2 = in.readShort();
            baseFireBonus = in.readShort();
            baseIceBonus = in.readShort();
            baseChaosBonus2 = in.readShort();
            baseStunBonus = in.readShort();
            // Skill and equipment counts are signed bytes, each followed by that many shorts.
            skillList = new short[in.readByte()];
            for (int i = 0; i < skillList.length; i++) {
                skillList[i] = in.readShort();
            }
            equipSlots = new short[in.readByte()];
            for (int j = 0; j < equipSlots.length; j++) {
                equipSlots[j] = in.readShort();
            }
            path = in.readUTF();
            targetIndex = in.readByte();
            if (typeId == TYPE_HERO) {
                gender = 1;
            } else {
                gender = 2;
            }
        } catch (IOException e) {
        }
    }

    /**
     * kind 1 items are learned as skills. Stats are recalculated even when this fails.
     */
    public final boolean applyItem(PartyData pd, Item o) {
        boolean ok;
        if (o.kind != 1) {
            ok = super.applyConsumable(pd, o);
        } else {
            ok = learnSkill(o.skillId);
        }
        recalcStats();
        return ok;
    }

    /**
     * Returns stat changes in snapshotStats order, or null without recalculating when the item
     * fails canUseItem. A null item, or one named with the literal here, empties the slot.
     */
    public final int[] equipToSlot(int slot, Item o) {
        int[] before = snapshotStats();
        // Kept before the slot changes so the old item returns to party stock after either branch.
        short oldId = equipSlots[slot];
        if (o == null || o.name.equals("卸下")) {
            equipSlots[slot] = -1;
            refreshEquipSlots();
        } else if (!canUseItem(0, o)) {
            return null;
        } else {
            equipSlots[slot] = o.id;
            // The new item leaves party stock before the set-bonus slots are refreshed.
            GameConfig.party.consumeEquip(o.id, 1);
            refreshEquipSlots();
        }
        // Returned only when the slot held an item; an empty slot gives nothing back.
        if (oldId >= 0) {
            GameConfig.party.addEquip(oldId, 1);
        }
        recalcStats();
        int[] after = snapshotStats();
        // after is reused as the difference: attack 40 before and 55 after gives 15 at index 0.
        int k = 0;
        while (k < before.length) {
            after[k] = after[k] - before[k];
            ++k;
        }
        return after;
    }

    /**
     * Has three outcomes. If the exact id is already known, it sets a message and returns false.
     * If a known skill's id equals the new skill's familyId, that entry is replaced in place as a
     * level-up. Otherwise the id is appended, growing skillList by one. It does not call
     * recalcStats itself.
     */
    public final boolean learnSkill(int id) {
        boolean learned = false;
        Item skill = ResourceTable.buildItem(2, id);
        if (GameUtils.containsShort((short) id, skillList)) {
            statusMessage = new StringBuffer("已经领悟").append(skill.name).toString();
            return learned;
        }
        int index = 0;
        while (index < skillList.length) {
            if (skillList[index] != skill.familyId) {
                ++index;
                continue;
            }
            statusMessage = new StringBuffer().append(skill.name).append("等级提升").toString();
            skillList[index] = ((short) id);
            return true;
        }
        statusMessage = new StringBuffer("习得").append(skill.name).toString();
        short[] grown = new short[skillList.length + 1];
        GameUtils.arraycopy(skillList, 0, grown, 0, skillList.length);
        grown[skillList.length] = ((short) id);
        skillList = grown;
        return true;
    }

    public final boolean forgetSkill(int id) {
        // Negative ids are refused before the search.
        if (id < 0 || !GameUtils.hasShort(id, skillList)) {
            return false;
        }
        final short[] array = new short[skillList.length - 1];
        boolean removed = false;
        for (int i = 0; i < this.skillList.length; ++i) {
            // Copies into an array one shorter, skipping the matching entry and shifting later
            // ones down by one, so [4, 9, 12] without 9 becomes [4, 12].
            if (this.skillList[i] == id) {
                removed = true;
            } else if (removed) {
                array[i - 1] = this.skillList[i];
            } else {
                array[i] = this.skillList[i];
            }
        }
        this.skillList = array;
        recalcStats();
        return true;
    }

    /**
     * Any negative id counts as empty here, whereas getSlotItemOrNull treats only -1 as empty.
     */
    public final Item getSlotItem(int index) {
        if (equipSlots[index] < 0) {
            return null;
        }
        return ResourceTable.buildItem(0, equipSlots[index]);
    }

    public final Item getSlotItemOrNull(int slot) {
        if (equipSlots[slot] == -1) {
            return null;
        }
        return ResourceTable.buildItem(0, equipSlots[slot]);
    }

    /**
     * Skips the item already in the slot, matched by id. canUseItem sets statusMessage for each
     * item it refuses.
     */
    public final Item[] listEquippable(int slot) {
        // The slot number is passed as the equipment type when filtering party stock.
        Item[] items = GameConfig.party.getEquipByType(new int[] { slot });
        Vector list = new Vector();
        Item cur = getSlotItemOrNull(slot);
        for (int i = 0; i < items.length; i++) {
            if ((cur == null || cur.id != items[i].id) && canUseItem(0, items[i])) {
                list.addElement(items[i]);
            }
        }
        Item[] result = new Item[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Item) list.elementAt(i);
        }
        return result;
    }

    /**
     * Returns the slot's item to party stock, clears the slot, and reports stat differences in
     * snapshotStats order, the same way equipToSlot does.
     */
    public final int[] unequipSlot(int slot) {
        int[] before = this.snapshotStats();
        GameConfig.party.addEquip(this.equipSlots[slot], 1);
        this.equipSlots[slot] = -1;
        this.recalcStats();
        final int[] after = this.snapshotStats();
        int index = 0;
        while (index < before.length) {
            after[index] -= before[index];
            ++index;
        }
        return after;
    }

    /**
     * Sums expTable at level, level+1 and level+2, skipping indices past the end; always returns
     * false.
     */
    public final boolean gainExp(int n) {
        int ex = 0;
        // Indices past the table are skipped: with level 10 and an expTable of length 12, only
        // entries 10 and 11 are summed.
        for (int i = 0; i < 3; i++) {
            int lv = (level + i);
            if (lv < GameConfig.expTable.length) {
                ex += GameConfig.expTable[lv];
            }
        }
        addExperience(ex, false);
        return false;
    }

    @Override
    public final boolean canUseItem(int fromGroup, Item o) {
        if (!super.canUseItem(fromGroup, o)) {
            return false;
        }
        if (fromGroup == 0) {
            if (o.genderReq != 0 && o.genderReq != gender) {
                statusMessage = "性别不对";
                return false;
            }
            if (o.classReq != 0 && o.classReq - 1 != typeId) {
                statusMessage = "专属不对";
                return false;
            }
        } else if (fromGroup == 1 && o.kind == 1 && level < ResourceTable.buildItem(2, o.skillId).skillLevelReq) {
            statusMessage = "使用级别不够";
            return false;
        }
        // A unit that is not ready can use only revive items; the item's own levelReq is checked
        // last.
        if (!ready && !o.revive) {
            statusMessage = "角色已经死亡";
            return false;
        } else if (level < o.levelReq) {
            statusMessage = "使用级别不够";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares against the item in slot o.kind, or against a new Item when that slot is empty.
     * Crit and dodge are divided by 100 before subtracting: 1550 against 1449 gives "+1%". Indices
     * 5 to 8 get "%" when nonzero. Returns null when the item cannot be used.
     */
    public final String[] compareItemStats(Item o) {
        String[] ds;
        if (!canUseItem(0, o)) {
            ds = null;
        } else {
            Item cur = getSlotItemOrNull(o.kind);
            if (cur == null) {
                cur = new Item();
            }
            // Index order matches snapshotStats, with the first extraStats entry in the last
            // place; a missing or empty extraStats counts as 0.
            int[] sa = { cur.minAttack, cur.maxAttack, cur.hpBonus, cur.spBonus, cur.defBonus, cur.critBonus / 100, cur.hitBonus, cur.dodgeBonus / 100, cur.extraStats == null || cur.extraStats.length == 0 ? 0 : cur.extraStats[0] };

            int[] sb = { o.minAttack, o.maxAttack, o.hpBonus, o.spBonus, o.defBonus, o.critBonus / 100, o.hitBonus, o.dodgeBonus / 100, o.extraStats == null || o.extraStats.length == 0 ? 0 : o.extraStats[0] };

            int[] d = new int[sb.length];
            for (int i = 0; i < d.length; i++) {
                d[i] = (sb[i] - sa[i]);
            }
            ds = new String[d.length];
            for (int i = 0; i < ds.length; i++) {
                // Zero prints as "0", and negatives keep their own minus sign.
                if (d[i] > 0) {
                    ds[i] = new StringBuffer("+").append(d[i]).toString();
                } else {
                    ds[i] = new StringBuffer().append(d[i]).toString();
                }
                if (d[i] != 0 && i >= 5) {
                    ds[i] = new StringBuffer().append(ds[i]).append("%").toString();
                }
            }
        }
        return ds;
    }

    /**
     * Does nothing when not ready or when level is already at the last expTable index. Experience
     * builds up in experience and each pass spends expTable[level]. With level 3, experience
     * 0, exp 250, expTable[3] 100 and expTable[4] 120, the result is level 5 with 30 left over.
     */
    public final void addExperience(int exp, boolean show) {
        if (!ready || level >= GameConfig.expTable.length - 1) {
            return;
        }
        experience += exp;
        StringBuffer buf = new StringBuffer();
        // Stats from before levelling, compared afterwards for the attribute dialog.
        int[] osa = snapshotStats();
        int oldLevel = level;
        while (experience >= GameConfig.expTable[level]) {
            experience -= GameConfig.expTable[level];
            ++level;
            MenuScreen.unlockStage();
            checkSkillUnlocks();
            GameConfig.party.resetMembers();
            // Reaching the last expTable index stops levelling: experience is pinned to the final
            // table value, and this level's growth and skill are skipped.
            if (level >= GameConfig.expTable.length - 1) {
                experience = GameConfig.expTable[GameConfig.expTable.length - 1];
                experience = Math.min(experience, GameConfig.expTable[GameConfig.expTable.length - 1]);
                break;
            }
            // HP limit growth varies by randomRange(-1, 1) per level, while the other limits grow
            // by their fixed rates.
            baseHpLimit += growthMaxHp + GameUtils.randomRange(-1, 1);
            baseSpLimit += growthMp;
            baseRageLimit += growthAtk;
            baseHpMax += growthDef;
            baseMaxMagic += growthAgi;
            baseMaxDefense += growthInt;
            baseMaxDodge += growthLuk;
            baseMaxCrit += growthCha;
            recalcStats();
            resetForBattle();
            // levelSkills holds a skill id for each type and level, with -1 meaning none; each
            // learn message is queued with a '|' separator for the dialog.
            int id = GameConfig.levelSkills[typeId][level];
            if (id != -1) {
                learnSkill(id);
                buf.append(statusMessage).append('|');
            }
        }
        // Dialogs appear only when at least one level was gained; show chooses an idle-frame wait
        // instead of redrawing the scene panel.
        if (level > oldLevel) {
            MenuScreen.showChoiceDialog(GameConfig.graphics, new StringBuffer().append(name).append("升级了").toString(), new StringBuffer().append(oldLevel).append("级->").append(level).append("级|").append(buf.toString()).toString());
            if (show) {
                MenuScreen.idleFrames(1);
            } else {
                GameUi.drawScenePanel(GameConfig.graphics);
            }
            int[] nsa = snapshotStats();
            String[] osas = new String[nsa.length];
            // Attack 40 before and 46 after shows "+6"; a drop shows its minus sign, and no change
            // shows "0".
            for (int i = 0; i < nsa.length; i++) {
                nsa[i] = (nsa[i] - osa[i]);
                osas[i] = new StringBuffer().append(nsa[i] > 0 ? "+" : "").append(nsa[i]).toString();
            }
            MenuScreen.confirmAttributes(GameConfig.graphics, this, osas, true, false);
        }
        if (show) {
            MenuScreen.idleFrames(1);
            return;
        }
        GameUi.drawScenePanel(GameConfig.graphics);
    }

    /**
     * Returns a set-bonus item only for a set that o belongs to. An entry stays null when its slot
     * is empty or when indexOfInt gives a negative result for o.id in that set's list.
     */
    public final Item[] getSetBonusItems(Item o) {
        Item[] res = new Item[2];
        for (int k = 0; k < res.length; k++) {
            int lv = k + EQUIP_BASE_SLOT;
            if (equipSlots[lv] >= 0) {
                res[k] = ResourceTable.buildItem(0, equipSlots[lv]);
                if (GameUtils.indexOfInt(o.id, GameConfig.equipTypes[typeId][k]) < 0) {
                    res[k] = null;
                }
            } else {
                res[k] = null;
            }
        }
        return res;
    }

    /**
     * Rebuilds skillUnlocked from scratch. A skill with a targetSkill and a positive cost is
     * flagged once the target's skillLevelReq is reached, and it sets PartyData.needsRefresh. A
     * skill with a targetSkill and no cost learns the target once its own skillLevelReq is
     * reached. That announces a level-up when the target's familyId is this skill, and a new skill
     * otherwise.
     */
    public final void checkSkillUnlocks() {
        skillUnlocked = new boolean[ResourceTable.group2Count];
        if (skillList == null) {
            return;
        }
        // skillList.length is read on every pass, so a skill that learnSkill appends below is also
        // checked in this same call.
        for (int k = 0; k < skillList.length; k++) {
            Item sk = ResourceTable.buildItem(2, skillList[k]);
            if (sk.targetSkill >= 0 && sk.cost > 0) {
                Item child = ResourceTable.buildItem(2, sk.targetSkill);
                if (child.skillLevelReq <= level) {
                    skillUnlocked[k] = true;
                    PartyData.needsRefresh = true;
                }
                continue;
            } else if (sk.targetSkill >= 0 && sk.cost <= 0) {
                Item child = ResourceTable.buildItem(2, sk.targetSkill);
                // Only a skill learned now is announced.
                if (sk.skillLevelReq > level || !learnSkill(sk.targetSkill)) {
                    continue;
                }
                if (child.familyId == sk.id) {
                    String msg = new StringBuffer().append(sk.name).append("等级提升了").toString();
                    MenuScreen.showPanel(GameConfig.graphics, msg, 15);
                } else {
                    String msg = new StringBuffer("领悟").append(child.name).toString();
                    MenuScreen.showPanel(GameConfig.graphics, msg, 15);
                }
            }
        }
    }

    @Override
    public final void copyBaseStats() {
        super.copyBaseStats();
        maxHp += bonusHp;
        maxSp += bonusMp;
        maxRage += bonusAtk;
        baseAttack += bonusDef;
        baseMagic += bonusAgi;
        baseDefense += bonusInt;
        baseDodgeChance += bonusLuk;
        baseCritChance += bonusCha;
        for (int k = 0; k < equipSlots.length; k++) {
            if (equipSlots[k] >= 0) {
                applyItemStats(ResourceTable.buildItem(0, equipSlots[k]));
            }
        }
        // Negative entries and skills of any kind other than 2 add nothing.
        for (int k = 0; k < skillList.length; k++) {
            if (skillList[k] >= 0) {
                Item o = ResourceTable.buildItem(2, skillList[k]);
                if (o.kind == 2) {
                    applyItemStats(o);
                }
            }
        }
    }

    @Override
    public final void resetForBattle() {
        // Also drops any pendingExp.
        super.resetForBattle();
        pendingExp = 0;
    }

    @Override
    public final void resetPartial() {
        super.resetPartial();
        pendingExp = 0;
    }

    /**
     * Array parallel to equipSlots, with null for each empty slot.
     */
    public final Item[] getEquippedItems() {
        Item[] items = new Item[equipSlots.length];
        for (int i = 0; i < equipSlots.length; i++) {
            items[i] = getSlotItem(i);
        }
        return items;
    }

    /**
     * Counts and level are written as single bytes and read back signed, so they must stay within
     * 0..127 to load. An IOException stops writing silently.
     */
    public final void saveTo(DataOutputStream out) {
        try {
            // The field order here must mirror loadState exactly.
            out.writeByte(equipSlots.length);
            for (int i = 0; i < equipSlots.length; i++) {
                out.writeShort(equipSlots[i]);
            }
            out.writeByte(skillList.length);
            for (int j = 0; j < skillList.length; j++) {
                out.writeShort(skillList[j]);
            }
            out.writeByte(level);
            out.writeInt(experience);
            out.writeShort(bonusDef);
            out.writeShort(bonusAgi);
            out.writeShort(bonusInt);
            out.writeShort(bonusCha);
            out.writeShort(bonusLuk);
            out.writeShort(bonusHp);
            out.writeShort(bonusMp);
            out.writeShort(bonusAtk);
            out.writeShort(baseHpLimit);
            // Current hp, sp and rage follow the limits so that loadState can restore them after
            // its stat reset.
            out.writeShort(hp);
            out.writeShort(sp);
            out.writeShort(rage);
            out.writeBoolean(inBattle);
            out.writeShort(starEssence);
        } catch (IOException e) {
        }
    }

    @Override
    public final int chooseAction(boolean isAi) {
        MenuScreen.setHintText(name);
        if (isAi) {
            turnChoice = 1;
        } else {
            turnChoice = MenuScreen.selectGrade(this, turnChoice);
        }
        return turnChoice;
    }

    @Override
    public final Item chooseSkill(boolean isAi) {
        // ResourceTable filters skillList with the given constant; under AI control the pick is
        // random over the filtered list.
        Item[] items = ResourceTable.getItemsByIdsFiltered(2, skillList, 12582912);
        Item result;
        if (isAi) {
            result = items[GameUtils.randomInt(items.length)];
        } else {
            MenuScreen.setHintText(null);
            result = MenuScreen.selectEquipment(items, this);
        }
        return result;
    }

    /**
     * Reads what saveTo wrote, in the same order, after load has filled the character record.
     * Growth is added for levels gained since the record's level, and stats are recalculated and
     * reset. Only then are the saved hp, sp and rage restored, so the reset does not overwrite
     * them. An hp of 0 marks the unit as not ready.
     */
    public final void loadState(DataInputStream in) throws IOException {
        try {
            equipSlots = new short[in.readByte()];
            for (int i = 0; i < equipSlots.length; i++) {
                equipSlots[i] = in.readShort();
            }
            skillList = new short[in.readByte()];
            for (int i = 0; i < skillList.length; i++) {
                skillList[i] = in.readShort();
            }
            level = in.readByte();
            // A record level of 1 and a saved level of 5 apply four levels of growth.
            addGrowth(level - baseHpLimitBase);
            experience = in.readInt();
            bonusDef = in.readShort();
            bonusAgi = in.readShort();
            bonusInt = in.readShort();
            bonusCha = in.readShort();
            bonusLuk = in.readShort();
            bonusHp = in.readShort();
            bonusMp = in.readShort();
            bonusAtk = in.readShort();
            // The saved HP limit replaces the value addGrowth just computed, so it includes the
            // random per-level amounts from addExperience.
            baseHpLimit = in.readShort();
            recalcStats();
            resetForBattle();
            hp = in.readShort();
            sp = in.readShort();
            rage = in.readShort();
            if (hp == 0) {
                ready = false;
            }
            inBattle = in.readBoolean();
            starEssence = in.readShort();
        } catch (IOException e) {
            // Rethrown unchanged, so the caller sees a short stream, with the fields read so far
            // already replaced.
            throw e;
        }
    }

    @Override
    public final Item chooseItem(boolean isAi) {
        Item[] items = GameConfig.party.getItemsByType(new int[] { 0, 2 }, true, false);
        if (isAi && items.length > 0) {
            return items[GameUtils.randomRange(0, items.length - 1)];
        } else {
            return MenuScreen.selectItem(items);
        }
    }

    @Override
    public final void onAttackBy(PartyBase fromP, BattleUnit e) {
        if (hp <= 0) {
            effectSprite.setVisible(false);
            poisonEffect.setVisible(false);
            stunEffect.setVisible(false);
            chaosEffect.setVisible(false);
            setAction(6);
        }
    }

    /**
     * Truncates to a short, so 70000 becomes 4464.
     */
    public final void setStarEssence(int value) {
        starEssence = (short) value;
    }
}
