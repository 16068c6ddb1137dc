/*
 * Keeps the player party's state: a hero roster whose first partySize entries have joined, item
 * and equipment bags held as parallel id and count short arrays, gold, and rewards waiting for the
 * end of a battle. A battle runs resetBattleState to clear pending rewards, then applyBattleReward
 * once per defeated creature, then settleBattle, which shows the totals and moves them into the
 * bags through addItem and addEquip. The static helpers tradeItem, useItem and getParty work on
 * the shared GameConfig.party instance and report through MenuScreen panels. save and load use the
 * same field order. getActiveMembers also rewrites the inherited count field as a side effect.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PartyData extends PartyBase {

    /**
     * Limit on joined heroes that addMember marks inBattle; a hero joining when this many are
     * already inBattle joins with inBattle false.
     */
    public static final int MAX_PARTY_SIZE = 3;
    /**
     * load sizes the party array and reads exactly this many hero ids, while save writes
     * party.length ids, so the two must be equal for a save to load back.
     */
    public static final int PARTY_CAPACITY = 3;
    /**
     * Per-entry cap applied by addItem and addEquip, and the room getCountOf counts up to.
     */
    public static final int MAX_COUNT = 99;
    /**
     * Cleared by resetMembers and load; nothing in this class sets it to true.
     */
    public static boolean needsRefresh = false;
    // all heroes; the first partySize entries have joined the party
    public Hero[] party;
    /**
     * Joined heroes fill party[0..partySize-1] in ascending typeId order; addMember sorts that
     * prefix and removeMember keeps it in order.
     */
    public int partySize;
    // bag items and their counts
    public short[] itemIds;
    public short[] itemCounts;
    // bag equipment and their counts
    public short[] equipIds;
    public short[] equipCounts;
    // battle rewards collected until settleBattle()
    public short pendingGold;
    /**
     * One entry per dropped unit, so duplicates are expected; null after resetBattleState, and
     * both users treat null as empty.
     */
    public short[] pendingItemDrops;
    public short[] pendingEquipDrops;
    /**
     * Stored as an int and saved with writeInt, unlike the short bag counts.
     */
    private int gold;

    /**
     * Copies the Vector's elements into a typed array, keeping their order.
     */
    private static Item[] toItemArray(Vector vector) {
        Item[] items = new Item[vector.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (Item) vector.elementAt(i);
        }
        return items;
    }

    // Sells (sell == true) or buys `count` pieces of `item`; kind 0 is equipment.
    public static boolean tradeItem(Item item, boolean sell, int count) {
        // Selling uses sellPrice as is. Buying uses buyPrice divided by SELL_PRICE_DIVISOR with
        // integer division, so if the divisor were 2, a buyPrice of 101 would give a unit price of
        // 50.
        int unitPrice;
        if (sell) {
            unitPrice = item.sellPrice;
        } else {
            unitPrice = item.buyPrice / GameConfig.SELL_PRICE_DIVISOR;
        }
        byte kind = item.itemType;
        // The method is static, so it acts on the shared party rather than on an instance.
        PartyData party = GameConfig.party;
        if (sell) {
            // Gold is added before the bag entry is reduced; consumeEquip and removeItem drop the
            // entry once its count reaches 0 or below.
            party.addGold(unitPrice * count);
            if (kind == 0) {
                party.consumeEquip(item.id, count);
            } else {
                party.removeItem(item.id, count);
            }
            MenuScreen.showPanel(GameConfig.graphics, "售出#1" + item.name + "#0" + count + "个!|获得#1" + (unitPrice * count) + "#0钱!", 20);
            return true;
        }
        // spendGold may run its purchase loop; when it returns false nothing is added and the
        // trade reports failure.
        if (!party.spendGold(unitPrice * count)) {
            return false;
        }
        if (kind == 0) {
            party.addEquip(item.id, count);
        } else {
            party.addItem(item.id, count);
        }
        MenuScreen.showPanel(GameConfig.graphics, "获得#1" + item.name + "#0" + count + "个!", 20);
        return true;
    }

    // Uses an item on the whole party (target type 2) or on a picked hero;
    // the item is consumed only if it took effect on at least one target.
    public static boolean useItem(Item item) {
        Hero[] targets;
        // The whole-party path uses every joined hero, and the dead-hero check below applies only
        // to a picked hero.
        if (item.targetMode == 2) {
            targets = getParty();
        } else {
            Hero hero = MenuScreen.pickRole();
            // A picked hero that is not ready can only take a revive item; otherwise a panel is
            // shown and nothing is consumed.
            if (hero != null && !item.revive && !hero.ready) {
                MenuScreen.showPanel(GameConfig.graphics, hero.name + "已经阵亡", 15);
                return false;
            }
            if (hero != null) {
                targets = new Hero[]{hero};
            } else {
                targets = null;
            }
        }
        // A cancelled pick gives null, and an empty party gives a zero-length array; both return
        // false without consuming the item.
        if (targets == null || targets.length <= 0) {
            return false;
        }
        // HP and SP are captured before applyItem so drawRoleStats can show the change for each
        // target.
        int[] oldHp = new int[targets.length];
        int[] oldSp = new int[targets.length];
        int used = 0;
        for (int j = 0; j < targets.length; j++) {
            oldHp[j] = targets[j].hp;
            oldSp[j] = targets[j].sp;
            // applyItem runs on every target even after one succeeds, so a whole-party item
            // reaches all members while used only records that at least one changed.
            if (targets[j].applyItem(GameConfig.party, item)) {
                used = 1;
            }
        }
        if (used == 0) {
            // Only the first target's statusMessage is shown, even when several targets rejected
            // the item.
            MenuScreen.showPanel(GameConfig.graphics, targets[0].statusMessage, -1);
        } else {
            MenuScreen.drawRoleStats(targets, oldHp, oldSp);
            // Exactly one unit is removed, however many targets the item reached.
            GameConfig.party.removeItem(item.id, 1);
        }
        return used != 0;
    }

    // Copy of the heroes that joined the party.
    public static Hero[] getParty() {
        // Builds a new array from the shared party; the Hero objects in it are the same instances
        // as in party.
        Hero[] roster = new Hero[GameConfig.party.partySize];
        for (int i = 0; i < roster.length; i++) {
            roster[i] = GameConfig.party.party[i];
        }
        return roster;
    }

    // Party members taking part in battle, optionally only those still ready.
    private Hero[] getActiveMembers(boolean readyOnly) {
        // The loop bound is this.partySize but the heroes come from GameConfig.party, so the
        // result describes this object only when it is GameConfig.party.
        int i2 = 0;
        Vector vector = new Vector(3);
        for (int i3 = 0; i3 < this.partySize; i3++) {
            if (GameConfig.party.party[i3].inBattle && (!readyOnly || GameConfig.party.party[i3].ready)) {
                vector.addElement(GameConfig.party.party[i3]);
            }
        }
        // The result keeps roster order, holding only heroes with inBattle set, and with readyOnly
        // also ready set.
        Hero[] heroArr = new Hero[vector.size()];
        for (; i2 < vector.size(); i2++) {
            heroArr[i2] = (Hero) vector.elementAt(i2);
        }
        // Side effect: count is rewritten on every call, including calls from addMember and
        // updateAverageLevel.
        count = (short) heroArr.length;
        return heroArr;
    }

    // Lets the player pick one member that has not acted yet and can perform `action`.
    @Override
    public BattleUnit selectPlayer(int action) {
        // members is the inherited array that refreshActiveMembers fills; a member qualifies if it
        // has not acted this round and canAct(action) allows it.
        Vector vector = new Vector(3);
        for (int i2 = 0; i2 < this.members.length; i2++) {
            if (!this.members[i2].actionDone && this.members[i2].canAct(action)) {
                vector.addElement(this.members[i2]);
            }
        }
        BattleUnit[] battleUnitArr = new BattleUnit[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            battleUnitArr[i] = (BattleUnit) vector.elementAt(i);
        }
        BattleUnit selected;
        // With no qualifying member the player is not prompted and the method returns null.
        if (vector.size() <= 0) {
            selected = null;
        } else {
            MenuScreen.setHintText("选择出手人物");
            // selectUnits is asked for one unit; a null or empty result is read as a cancelled
            // pick and gives null.
            BattleUnit[] battleUnitArr2 = MenuScreen.selectUnits(battleUnitArr, 1, false);
            selected = battleUnitArr2 == null ? null : battleUnitArr2.length > 0 ? battleUnitArr2[0] : null;
        }
        return selected;
    }

    // Collects the drops, gold and experience of a defeated creature; `bonusHero`
    // gets an extra share of the experience before the rest is split.
    public void applyBattleReward(Creature creature, Hero bonusHero) {
        int i;
        if (this.pendingItemDrops == null) {
            this.pendingItemDrops = new short[0];
        }
        // The buffer is sized for the case where every drop hits and is trimmed afterwards. With 2
        // drops already pending and 3 possible drops of which 1 hits, the buffer has length 5 and
        // the trimmed array has length 3.
        short[] sArr = new short[this.pendingItemDrops.length + creature.itemDropIds.length];
        GameUtils.arraycopy(this.pendingItemDrops, 0, sArr, 0, this.pendingItemDrops.length);
        int i2 = 0;
        for (int i3 = 0; i3 < creature.itemDropIds.length; i3++) {
            // itemDropChances is read with the same index as itemDropIds, so it must be at least
            // as long.
            if (GameUtils.randomInt(99) < creature.itemDropChances[i3]) {
                sArr[this.pendingItemDrops.length + i2] = creature.itemDropIds[i3];
                i2++;
            }
        }
        // Old entries come first and new hits are appended after them in the creature's drop
        // order.
        int length = this.pendingItemDrops.length + i2;
        this.pendingItemDrops = new short[length];
        GameUtils.arraycopy(sArr, 0, this.pendingItemDrops, 0, length);
        if (this.pendingEquipDrops == null) {
            this.pendingEquipDrops = new short[0];
        }
        // Same grow-then-trim step for equipment drops. equipDropChances must be at least as long as
        // equipDropIds.
        short[] sArr2 = new short[this.pendingEquipDrops.length + creature.equipDropIds.length];
        GameUtils.arraycopy(this.pendingEquipDrops, 0, sArr2, 0, this.pendingEquipDrops.length);
        int i5 = 0;
        for (int i6 = 0; i6 < creature.equipDropIds.length; i6++) {
            if (GameUtils.randomInt(99) < creature.equipDropChances[i6]) {
                sArr2[this.pendingEquipDrops.length + i5] = creature.equipDropIds[i6];
                i5++;
            }
        }
        int length2 = this.pendingEquipDrops.length + i5;
        this.pendingEquipDrops = new short[length2];
        GameUtils.arraycopy(sArr2, 0, this.pendingEquipDrops, 0, length2);
        // Gold shrinks when the party's averageLevel exceeds the creature's level. With goldReward 10, a
        // gap of 5 and a factor of 2: 10 - (5*10*2)/100 = 9. A gap of 60 gives 10 - 12 = -2.
        if (averageLevel > creature.level) {
            i = creature.goldReward - (((averageLevel - creature.level) * creature.goldReward) * GameConfig.LEVEL_GOLD_FACTOR)
                    / 100;
        } else {
            i = creature.goldReward;
        }
        // The sum is cast to short, so a large total wraps instead of growing; settleBattle
        // handles a negative result.
        this.pendingGold = (short) ((i * GameConfig.GOLD_MULTIPLIER) + this.pendingGold);
        // Only members that are inBattle and ready share experience, and the call also updates
        // count.
        Hero[] activeMembers = getActiveMembers(true);
        int experience = creature.experience * GameConfig.EXPERIENCE_MULTIPLIER;
        if (bonusHero != null) {
            // The bonus is a percentage of the multiplied experience taken off before the split;
            // with experience 100 and a share of 20, bonusHero gets 20 and the other 80 is
            // divided.
            int extra = (GameConfig.LEADER_EXP_SHARE * experience) / 100;
            bonusHero.pendingExp += extra;
            experience -= extra;
        }
        // Integer division drops the remainder, so 80 split over 3 members gives 26 each and 2 are
        // lost. bonusHero also gets a share if it is among the ready members. With no ready
        // member, length is 0 and the division throws ArithmeticException.
        int share = experience / activeMembers.length;
        for (int i8 = 0; i8 < activeMembers.length; i8++) {
            // Experience accumulates in pendingExp and is applied in settleBattle().
            activeMembers[i8].pendingExp += share;
        }
    }

    // Reduces the count of equipment `i`; the entry is removed when it drops to 0 or below.
    public void consumeEquip(short i, int count) {
        // Only the first entry matching the id is changed; an id not held leaves the bag as it is.
        for (int i2 = 0; i2 < this.equipIds.length; i2++) {
            if (i == this.equipIds[i2]) {
                short[] sArr = this.equipCounts;
                // No floor is applied here; the entry is dropped when the result is 0 or below.
                sArr[i2] = (short) (sArr[i2] - count);
                if (this.equipCounts[i2] <= 0) {
                    // Later entries shift left by one, which leaves the last slot duplicated; the
                    // shrink below then removes that last slot.
                    int i3 = i2;
                    while (i3 < this.equipIds.length - 1) {
                        this.equipIds[i3] = this.equipIds[i3 + 1];
                        this.equipCounts[i3] = this.equipCounts[i3 + 1];
                        i3++;
                    }
                    short[] sArr2 = new short[this.equipIds.length - 1];
                    short[] sArr3 = new short[sArr2.length];
                    GameUtils.arraycopy(this.equipCounts, 0, sArr3, 0, sArr3.length);
                    GameUtils.arraycopy(this.equipIds, 0, sArr2, 0, sArr2.length);
                    this.equipCounts = sArr3;
                    this.equipIds = sArr2;
                    return;
                }
                return;
            }
        }
    }

    @Override
    public void resetBattleState(int[][] iArr) {
        // The base class resets with the given table first, then the pending rewards are cleared
        // so the next applyBattleReward starts empty.
        super.resetBattleState(iArr);
        this.pendingGold = 0;
        this.pendingItemDrops = null;
        this.pendingEquipDrops = null;
    }

    // Equipment of categories 6 and 7 made for `hero`, taken from the whole catalog.
    public Item[] getEquippableFor(Hero hero) {
        Vector vector = new Vector();
        // Builds every entry of catalog group 0 rather than reading the bag, so the result does
        // not depend on what is held.
        for (int i = 0; i < ResourceTable.group0Count; i++) {
            Item item = ResourceTable.buildItem(0, i);
            // classReq is matched against typeId + 1, so an item whose classReq is 0 matches no
            // hero.
            if ((item.kind == 6 || item.kind == 7) && item.classReq == hero.typeId + 1) {
                vector.addElement(item);
            }
        }
        return toItemArray(vector);
    }

    // Held equipment whose category is in the given list.
    public Item[] getEquipByType(int[] iArr) {
        Vector vector = new Vector();
        for (int i = 0; i < this.equipIds.length; i++) {
            Item item = ResourceTable.buildItem(0, this.equipIds[i]);
            // The built item gets the held count so callers can show how many are owned.
            item.count = this.equipCounts[i];
            for (int i2 = 0; i2 < iArr.length; i2++) {
                if (iArr[i2] == item.kind) {
                    vector.addElement(item);
                    // break stops at the first matching kind, so a kind listed twice in iArr still
                    // adds the item once.
                    break;
                }
            }
        }
        return toItemArray(vector);
    }

    // Held items whose category is in the given list.
    public Item[] getItemsByType(int[] iArr, boolean includeLockedConsumables, boolean includeTaskItems) {
        Vector vector = new Vector();
        for (int i = 0; i < this.itemIds.length; i++) {
            Item item = ResourceTable.buildItem(1, this.itemIds[i]);
            // Kinds 0 and 2 are left out unless includeLockedConsumables is set or the item has
            // allowAnyUse. Kind 3 is left out unless includeTaskItems is set. Item 47 of kind 7 is
            // always left out. For example, a kind 2 item without allowAnyUse shows only when
            // includeLockedConsumables is true.
            if ((includeLockedConsumables || (item.kind != 0 && item.kind != 2) || item.allowAnyUse)
                    && (includeTaskItems || item.kind != 3)
                    && !(item.kind == 7 && item.id == 47)) {
                item.count = this.itemCounts[i];
                // indexOfInt gives 0 or more when item.kind is in the requested list.
                if (GameUtils.indexOfInt(item.kind, iArr) >= 0) {
                    vector.addElement(item);
                }
            }
        }
        return toItemArray(vector);
    }

    public void setGold(int i) {
        this.gold = i;
    }

    // Lets hero `typeId` join the party and keeps the joined heroes sorted by id.
    public void addMember(int typeId) {
        int i = 0;
        // A hero that has already joined causes an early return with nothing changed.
        for (int i2 = 0; i2 < this.partySize; i2++) {
            if (this.party[i2].typeId == typeId) {
                return;
            }
        }
        // The inBattle flag is set on the hero in GameConfig.heroes before it joins, based on how
        // many joined heroes are already inBattle.
        if (getActiveMembers(false).length < MAX_PARTY_SIZE) {
            GameConfig.heroes[typeId].inBattle = true;
        } else {
            GameConfig.heroes[typeId].inBattle = false;
        }
        // Requires partySize < party.length, since party[partySize] is read. The hero is moved
        // into slot partySize by swapping it with whatever is there. If the search finds no match,
        // i falls back to typeId itself and that value is used as the swap index.
        if (typeId != this.party[this.partySize].typeId) {
            int i3 = this.partySize;
            while (true) {
                if (i3 >= this.party.length) {
                    i = typeId;
                    break;
                } else if (typeId == this.party[i3].typeId) {
                    i = (byte) i3;
                    break;
                } else {
                    i3++;
                }
            }
            Hero r4 = this.party[this.partySize];
            this.party[this.partySize] = this.party[i];
            this.party[i] = r4;
        }
        this.partySize++;
        // A bubble sort over the joined prefix by typeId. Joining 3 to [2, 5] first gives [2, 5,
        // 3], and the sort turns it into [2, 3, 5].
        for (int i4 = 0; i4 < this.partySize; i4++) {
            for (int i5 = this.partySize - 1; i5 > i4; i5--) {
                if (this.party[i5].typeId < this.party[i5 - 1].typeId) {
                    Hero r5 = this.party[i5];
                    this.party[i5] = this.party[i5 - 1];
                    this.party[i5 - 1] = r5;
                }
            }
        }
        for (int i6 = 0; i6 < this.party.length; i6++) {
            int size = this.partySize;
        }
        // The roster slot is indexed by typeId, and it is marked as joined after the refresh call.
        GameConfig.roster.refresh();
        GameConfig.roster.slots[typeId].joined = true;
    }

    // Averages the members' baseAttack2 into averageLevel; left unchanged when no one is active.
    @Override
    public void updateAverageLevel() {
        // Counts every inBattle member, ready or not, and baseAttack2 is averaged with integer
        // division. Values 10, 11 and 13 give 34 / 3 = 11. applyBattleReward reads the result for
        // its gold penalty.
        Hero[] activeMembers = getActiveMembers(false);
        if (activeMembers.length != 0) {
            int total = 0;
            for (int i = 0; i < activeMembers.length; i++) {
                total += activeMembers[i].baseAttack2;
            }
            averageLevel = total / activeMembers.length;
        }
    }

    public void addGold(int i) {
        this.gold += i;
    }

    // Pays `i` gold; while money is short the player is offered to buy more.
    public boolean spendGold(int i) {
        boolean z = false;
        // The shortfall notice is shown once, before any purchase attempt.
        if (this.gold < i) {
            MenuScreen.showPanel(GameConfig.graphics, "您的金钱不足!", 10);
        }
        // While gold is short, the player is offered purchase 2 again and again; a refused or
        // failed purchase ends the loop with the gold unchanged.
        while (this.gold < i) {
            MenuScreen.soundOn = false;
            com.a.a.d.h graphics = GameConfig.graphics;
            if (!MenuScreen.tryPurchase(2)) {
                break;
            }
            if (this.gold < i) {
                MenuScreen.showPanel(GameConfig.graphics, "金钱还是不足!", 10);
            }
        }
        // Gold is deducted only when it covers the price after the loop, so a failed payment
        // leaves gold untouched.
        if (this.gold >= i) {
            this.gold -= i;
            z = true;
        }
        // soundOn is set back to true on every path, including when gold was enough from the
        // start.
        MenuScreen.soundOn = true;
        return z;
    }

    // Count of `id` in the equipment (type 0) or item (type 1) bag when `inverted`
    // is set, otherwise the room left up to 99.
    public int getCountOf(int id, int type, boolean inverted) {
        // With inverted set the held count is returned; otherwise the room left, 99 minus the
        // count. Holding 40 gives 59 room, an id not held gives 99, and an unknown type is treated
        // the same as an id not held. Item 47 can go above 99 through addItem, which makes its
        // room negative.
        int currentCount;
        switch (type) {
            case 0:
                for (int index = 0; index < this.equipIds.length; index++) {
                    if (id == this.equipIds[index]) {
                        currentCount = this.equipCounts[index];
                        return !inverted ? MAX_COUNT - currentCount : currentCount;
                    }
                }
                currentCount = 0;
                break;
            case 1:
                for (int index = 0; index < this.itemIds.length; index++) {
                    if (id == this.itemIds[index]) {
                        currentCount = this.itemCounts[index];
                        return !inverted ? MAX_COUNT - currentCount : currentCount;
                    }
                }
                currentCount = 0;
                break;
            default:
                currentCount = 0;
                break;
        }
        return !inverted ? MAX_COUNT - currentCount : currentCount;
    }

    // Takes hero `id` out of the party and moves it behind the joined heroes.
    public void removeMember(short id) {
        int index = -1;
        int i = 0;
        while (true) {
            // The search covers only the joined prefix.
            if (i >= this.partySize) {
                break;
            } else if (this.party[i].typeId == id) {
                index = i;
                break;
            } else {
                i++;
            }
        }
        // The roster slot is cleared even when id is not among the joined heroes.
        GameConfig.roster.slots[id].joined = false;
        if (index >= 0) {
            Hero r2 = this.party[index];
            int i2 = index;
            // Later joined heroes shift left, which keeps the prefix sorted. The removed hero is
            // placed at the last joined slot, which falls just outside the prefix after the
            // decrement. Removing 3 from [2, 3, 5] gives [2, 5, 3] with partySize 2.
            while (i2 < this.partySize - 1) {
                this.party[i2] = this.party[i2 + 1];
                i2++;
            }
            this.party[this.partySize - 1] = r2;
            this.partySize--;
            // Rebuilds members and count so battle code no longer sees the removed hero.
            refreshActiveMembers();
        }
    }

    public void refreshActiveMembers() {
        // Includes members that are not ready, and updates count.
        members = getActiveMembers(false);
    }

    // Writes items, equipment, gold, party size, hero ids and every hero's state.
    public void save(DataOutputStream output) {
        try {
            // Layout: item entry count, then id and count pairs; equipment in the same form; int
            // gold; byte partySize; one byte typeId per party slot; then each hero's own state in
            // slot order. load reads these fields in the same order.
            output.writeShort(this.itemIds.length);
            for (int i = 0; i < this.itemIds.length; i++) {
                output.writeShort(this.itemIds[i]);
                output.writeShort(this.itemCounts[i]);
            }
            output.writeShort(this.equipIds.length);
            for (int i2 = 0; i2 < this.equipIds.length; i2++) {
                output.writeShort(this.equipIds[i2]);
                output.writeShort(this.equipCounts[i2]);
            }
            output.writeInt(this.gold);
            output.writeByte(this.partySize);
            for (int i3 = 0; i3 < this.party.length; i3++) {
                output.writeByte(this.party[i3].typeId);
            }
            for (int i4 = 0; i4 < this.party.length; i4++) {
                this.party[i4].saveTo(output);
            }
        } catch (IOException e) {
        }
    }

    // Hands out the experience, gold, items and equipment bound to `item`, then consumes it.
    public void grantReward(Item item) {
        // The first hero's canUseItem decides whether the reward can be claimed at all. On
        // refusal nothing is granted or consumed.
        if (!this.party[0].canUseItem(1, item)) {
            // The first party slot is the only hero asked whether the reward can be claimed.
            MenuScreen.showPanel(GameConfig.graphics, this.party[0].statusMessage, 20);
            return;
        }
        StringBuffer rewardText = new StringBuffer();
        rewardText.append(item.name + "奖励：|");
        // Only the first element of rewardExp is used.
        if (item.rewardExp != null && item.rewardExp[0] > 0) {
            rewardText.append("经验：" + item.rewardExp[0] + "|");
            // Every joined hero gets the full amount, not a split, whether or not it is inBattle.
            for (int i = 0; i < this.partySize; i++) {
                this.party[i].addExperience(item.rewardExp[0], false);
            }
        }
        if (item.rewardGold != null && item.rewardGold[0] > 0) {
            rewardText.append("金钱：" + item.rewardGold[0] + "|");
            addGold(item.rewardGold[0]);
        }
        // The first count gates the whole list; then every entry is granted, so rewardItemIds must
        // be at least as long as rewardItemCounts.
        if (item.rewardItemCounts != null && item.rewardItemCounts[0] > 0) {
            for (int i2 = 0; i2 < item.rewardItemCounts.length; i2++) {
                Item rewardItem = ResourceTable.buildItem(1, item.rewardItemIds[i2]);
                rewardText.append("物品：" + rewardItem.name + "x" + item.rewardItemCounts[i2] + "|");
                // addItem clamps the new count to 99 unless the id is 47.
                addItem(item.rewardItemIds[i2], item.rewardItemCounts[i2]);
            }
        }
        // Same gating as for items; rewardEquipIds must be at least as long as rewardEquipCounts.
        if (item.rewardEquipCounts != null && item.rewardEquipCounts[0] > 0) {
            for (int i3 = 0; i3 < item.rewardEquipCounts.length; i3++) {
                Item rewardItem2 = ResourceTable.buildItem(0, item.rewardEquipIds[i3]);
                rewardText.append("装备：" + rewardItem2.name + "x" + item.rewardEquipCounts[i3] + "|");
                addEquip(item.rewardEquipIds[i3], item.rewardEquipCounts[i3]);
            }
        }
        MenuScreen.drawDialog(rewardText.toString(), false, false, 16777215);
        // Exactly one unit of the reward item is consumed, after the dialog has been shown.
        removeItem(item.id, 1);
    }

    public int getGold() {
        return this.gold;
    }

    // Shows and applies the experience, gold and drops collected during battle.
    public void settleBattle() {
        // Empty arrays stand in for null so sortedUnique always gets an array.
        if (this.pendingEquipDrops == null) {
            this.pendingEquipDrops = new short[0];
        }
        if (this.pendingItemDrops == null) {
            this.pendingItemDrops = new short[0];
        }
        // Members that are not ready are skipped and keep their pendingExp for a later
        // settlement.
        Hero[] activeMembers = getActiveMembers(true);
        StringBuffer sb = new StringBuffer();
        // The message lists every ready member, including those whose pendingExp is 0.
        for (int i = 0; i < activeMembers.length; i++) {
            sb.append(activeMembers[i].name);
            sb.append("获得:");
            sb.append(activeMembers[i].pendingExp);
            sb.append('|');
        }
        boolean z = false;
        for (int i2 = 0; i2 < activeMembers.length; i2++) {
            if (activeMembers[i2].pendingExp > 0) {
                z = true;
            }
        }
        // The experience dialog appears only when at least one member gained something.
        if (z) {
            MenuScreen.showChoiceDialog(GameConfig.graphics, "战斗获得经验", sb.toString());
            MenuScreen.idleFrames(1);
        }
        for (int i3 = 0; i3 < activeMembers.length; i3++) {
            // Experience is applied after the dialog, and pendingExp is reset so it cannot be
            // granted twice.
            activeMembers[i3].addExperience(activeMembers[i3].pendingExp, true);
            activeMembers[i3].pendingExp = 0;
        }
        StringBuffer sb2 = new StringBuffer();
        // A negative total, from the level penalty or a short wrap, pays out 1.
        if (this.pendingGold < 0) {
            this.pendingGold = 1;
        }
        // A total of 0 adds nothing and adds no line to the message.
        if (this.pendingGold > 0) {
            this.gold += this.pendingGold;
            sb2.append("获得金钱:");
            sb2.append(this.pendingGold);
            sb2.append('|');
        }
        short[] sortedUnique = GameUtils.sortedUnique(this.pendingEquipDrops, false);
        short[] sortedUnique2 = GameUtils.sortedUnique(this.pendingEquipDrops, true);
        short[] sArr = new short[sortedUnique2.length];
        // sArr[i5] becomes the number of entries in sortedUnique equal to sortedUnique2[i5], and
        // that number is the quantity granted. If the two arrays were [4, 4, 7] and [4, 7], the
        // counts would be [2, 1].
        for (int i4 = 0; i4 < sortedUnique.length; i4++) {
            for (int i5 = 0; i5 < sortedUnique2.length; i5++) {
                if (sortedUnique[i4] == sortedUnique2[i5]) {
                    sArr[i5] = (short) (sArr[i5] + 1);
                }
            }
        }
        for (int i6 = 0; i6 < sortedUnique2.length; i6++) {
            sb2.append("获得:");
            // The display name is column 0 of the group 0 string row for that id.
            sb2.append(ResourceTable.group0Strings[sortedUnique2[i6]][0]);
            sb2.append('X');
            sb2.append(sArr[i6]);
            sb2.append('|');
            // addEquip clamps each total to 99.
            addEquip(sortedUnique2[i6], sArr[i6]);
        }
        short[] sortedUnique3 = GameUtils.sortedUnique(this.pendingItemDrops, false);
        short[] sortedUnique4 = GameUtils.sortedUnique(this.pendingItemDrops, true);
        short[] sArr2 = new short[sortedUnique4.length];
        // Same counting as for equipment, using the item drop list.
        for (int i7 = 0; i7 < sortedUnique3.length; i7++) {
            for (int i8 = 0; i8 < sortedUnique4.length; i8++) {
                if (sortedUnique3[i7] == sortedUnique4[i8]) {
                    sArr2[i8] = (short) (sArr2[i8] + 1);
                }
            }
        }
        for (int i9 = 0; i9 < sortedUnique4.length; i9++) {
            sb2.append("获得:");
            // Item names come from column 0 of the group 1 string rows.
            sb2.append(ResourceTable.group1Strings[sortedUnique4[i9]][0]);
            sb2.append('X');
            sb2.append(sArr2[i9]);
            sb2.append('|');
            addItem(sortedUnique4[i9], sArr2[i9]);
        }
        if (sb2.length() > 0) {
            MenuScreen.showChoiceDialog(GameConfig.graphics, "战斗奖励", sb2.toString());
        }
        // This idle frame runs whether or not a reward dialog was shown.
        MenuScreen.idleFrames(1);
    }

    // Starting bag contents; the party starts with one hero.
    public void initStartingItems() {
        this.itemIds = GameUtils.cloneShorts(GameConfig.startItemIds);
        this.itemCounts = GameUtils.cloneShorts(GameConfig.startItemCounts);
        this.equipIds = GameUtils.cloneShorts(GameConfig.startEquipIds);
        this.equipCounts = GameUtils.cloneShorts(GameConfig.startEquipCounts);
        // Only partySize is set here; party itself is not assigned by this method.
        this.partySize = 1;
    }

    public void resetMembers() {
        needsRefresh = false;
        // Only joined heroes are checked.
        for (int i = 0; i < this.partySize; i++) {
            this.party[i].checkSkillUnlocks();
        }
    }

    // Reads what save() wrote; a save that ends early throws.
    public void load(DataInputStream input) throws IOException {
        try {
            // Field order must match save exactly; the array sizes come from the stream.
            this.itemIds = new short[input.readShort()];
            this.itemCounts = new short[this.itemIds.length];
            for (int i = 0; i < this.itemIds.length; i++) {
                this.itemIds[i] = input.readShort();
                this.itemCounts[i] = input.readShort();
            }
            this.equipIds = new short[input.readShort()];
            this.equipCounts = new short[this.equipIds.length];
            for (int i2 = 0; i2 < this.equipIds.length; i2++) {
                this.equipIds[i2] = input.readShort();
                this.equipCounts[i2] = input.readShort();
            }
            this.gold = input.readInt();
            // The size is read as a signed byte.
            this.partySize = input.readByte();
            // Reads PARTY_CAPACITY hero ids, one byte each, before any hero state.
            short[] roleIds = new short[PARTY_CAPACITY];
            for (int i3 = 0; i3 < roleIds.length; i3++) {
                roleIds[i3] = input.readByte();
            }
            this.party = new Hero[PARTY_CAPACITY];
            needsRefresh = false;
            for (int i4 = 0; i4 < this.party.length; i4++) {
                // The party holds the shared GameConfig.heroes instances, and each one reads its
                // own state from the stream in slot order.
                this.party[i4] = GameConfig.heroes[roleIds[i4]];
                this.party[i4].loadState(input);
            }
        } catch (IOException e) {
            // The exception is rethrown unchanged, so a short or damaged save still reaches the
            // caller.
            throw e;
        }
    }

    // Adds `count` of item `id`; counts are clamped to 0..99 except for item 47.
    public void addItem(int id, int count) {
        // Zero or negative counts are ignored.
        if (count > 0) {
            for (int i = 0; i < this.itemIds.length; i++) {
                if (id == this.itemIds[i]) {
                    short[] sArr = this.itemCounts;
                    sArr[i] = (short) (sArr[i] + count);
                    // Item 47 is exempt from the cap on an existing entry, so it can pass 99 up to
                    // the short range; for other ids, 95 plus 10 gives 99.
                    if (id != 47) {
                        this.itemCounts[i] = (short) GameUtils.clamp(this.itemCounts[i], 0, MAX_COUNT);
                    }
                    return;
                }
            }
            short[] added = new short[this.itemIds.length + 1];
            short[] counts = new short[added.length];
            GameUtils.arraycopy(this.itemCounts, 0, counts, 0, this.itemCounts.length);
            counts[added.length - 1] = (short) count;
            // A new entry is clamped even for item 47, so adding 150 of a new item 47 stores 99.
            counts[added.length - 1] = (short) GameUtils.clamp(counts[added.length - 1], 0, MAX_COUNT);
            GameUtils.arraycopy(this.itemIds, 0, added, 0, this.itemIds.length);
            added[added.length - 1] = (short) id;
            this.itemIds = added;
            this.itemCounts = counts;
        }
    }

    // Reduces the count of item `id`; the entry is removed when it drops to 0 or below.
    public void removeItem(int id, int count) {
        // Only the first matching entry is changed, and an id not held is ignored; count is not
        // checked, so a negative count raises the stored number.
        for (int i = 0; i < this.itemIds.length; i++) {
            if (id == this.itemIds[i]) {
                short[] sArr = this.itemCounts;
                sArr[i] = (short) (sArr[i] - count);
                if (this.itemCounts[i] <= 0) {
                    int i2 = i;
                    // Entries shift left over the removed slot, and the arrays then shrink by one,
                    // which drops the duplicated last slot.
                    while (i2 < this.itemIds.length - 1) {
                        this.itemIds[i2] = this.itemIds[i2 + 1];
                        this.itemCounts[i2] = this.itemCounts[i2 + 1];
                        i2++;
                    }
                    short[] sArr2 = new short[this.itemIds.length - 1];
                    short[] sArr3 = new short[sArr2.length];
                    GameUtils.arraycopy(this.itemCounts, 0, sArr3, 0, sArr3.length);
                    GameUtils.arraycopy(this.itemIds, 0, sArr2, 0, sArr2.length);
                    this.itemCounts = sArr3;
                    this.itemIds = sArr2;
                    return;
                }
                return;
            }
        }
    }

    // Adds `count` of equipment `id`, clamped to 0..99.
    public void addEquip(int id, int count) {
        // Negative ids and counts of 0 or less are ignored; unlike addItem, no id is exempt from
        // the cap.
        if (count > 0 && id >= 0) {
            for (int i = 0; i < this.equipIds.length; i++) {
                if (id == this.equipIds[i]) {
                    short[] sArr = this.equipCounts;
                    sArr[i] = (short) (sArr[i] + count);
                    this.equipCounts[i] = (short) GameUtils.clamp(this.equipCounts[i], 0, MAX_COUNT);
                    return;
                }
            }
            short[] added = new short[this.equipIds.length + 1];
            short[] counts = new short[added.length];
            GameUtils.arraycopy(this.equipCounts, 0, counts, 0, this.equipCounts.length);
            counts[added.length - 1] = (short) count;
            counts[added.length - 1] = (short) GameUtils.clamp(counts[added.length - 1], 0, MAX_COUNT);
            GameUtils.arraycopy(this.equipIds, 0, added, 0, this.equipIds.length);
            added[added.length - 1] = (short) id;
            this.equipIds = added;
            this.equipCounts = counts;
            return;
        }
    }

    // Held count of `id` in the equipment (type 0) or item (type 1) bag, 0 if absent.
    public int getOwnedCount(int type, int id) {
        // Arguments are (type, id), the reverse of getCountOf's (id, type) order; an unknown type
        // or an id not held gives 0.
        int count = 0;
        if (type == 0) {
            int i = 0;
            while (true) {
                if (i >= this.equipIds.length) {
                    break;
                } else if (this.equipIds[i] == id) {
                    count = this.equipCounts[i];
                    break;
                } else {
                    i++;
                }
            }
        } else if (type == 1) {
            int i = 0;
            while (true) {
                if (i >= this.itemIds.length) {
                    break;
                } else if (this.itemIds[i] == id) {
                    count = this.itemCounts[i];
                    break;
                } else {
                    i++;
                }
            }
        }
        return count;
    }
}
