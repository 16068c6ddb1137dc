/*
 * Holds one combatant's stats, status counters and buff list, and runs that combatant's battle
 * turn. takeTurn asks the subclass for an action and sends it to a melee strike (attackTarget or
 * attackWithCounter), useSkill, useItem, a defend buff, the shop or the transform screen, then
 * ticks the chaos, burn and stun counters. Stats have three layers: copyBaseStats copies the base*
 * template fields into working base values, recalcStats adds each buff on top, and applyModifiers
 * copies the result into the live fields used in combat and clamps hp, sp and rage. Every hp
 * change goes through applyDamage, which records per-slot numbers in damageNumbers and
 * missedFlags; the static lastAttackResult tells draw how many slots to float while numberTicks
 * counts down.
 */
import java.io.DataInputStream;

import com.a.a.d.h;

public abstract class BattleUnit {
	public static final int ACTION_SKILL_FLAG = 6;
	private static final int MAX_BUFF_SLOTS = 10;
	private static final int DEFAULT_BUFF_TURNS = 5;
	/**
	 * The four TARGET values are distinct single bits, so they can be ORed into one mask.
	 */
	public static final int TARGET_ENEMY = 2;
	public static final int TARGET_ALLY = 4;
	public static final int TARGET_SELF = 8;
	public static final int TARGET_ALL = 16;
	public static final int RESULT_NONE = 0;
	public static final int RESULT_HIT = 1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int NO_TARGET = -1;
	/**
	 * takeTurn switches chooseAction's result on these values: MODE_MELEE is a plain attack,
	 * MODE_RANGED uses a skill, MODE_MAGIC uses an item, MODE_SUPPORT defends and MODE_SPECIAL
	 * opens the shop, while STATE_IDLE means the unit does not act.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_MELEE = 1;
	public static final int MODE_RANGED = 2;
	public static final int MODE_MAGIC = 3;
	public static final int MODE_SUPPORT = 4;
	public static final int MODE_SPECIAL = 5;
	/**
	 * Serves as the target mode that melee passes to autoSelectTargets and chooseTargets, as the
	 * divisor on speeds in moveToward, and as the only mode for which canUseItem checks costs.
	 */
	public static final int RANGE_SHORT = 2;
	public static final int RANGE_FULL = 24;
	public static final int ELEMENT_FIRE = 6;
	public static final int ELEMENT_ICE = 7;
	public static final int ELEMENT_WIND = 2;
	public static final int SKILL_COST_BASE = 10;
	public static final int SKILL_COST_HIGH = 11;
	public static final int ITEM_POTION_TYPE = 8;
	public static final int ITEM_SCROLL_TYPE = 13;
	public static final int EFFECT_NONE = 0;
	public static final int EFFECT_DAMAGE = 2;
	public static final int EFFECT_HEAL = 3;
	public static final int EFFECT_BUFF = 9;
	public static final int EFFECT_DEBUFF = 2;
	public static final int EFFECT_STATUS = 4;
	public static final int EFFECT_SUMMON = 5;
	/**
	 * Static, so one value is shared by every unit. It is 1 for a single number, 2 for split hits
	 * or an sp gain after a heal, and the skill's hitCount after applySkillHits. draw and
	 * applyPendingDamage index damageNumbers with it, so it must stay at or below maxDamageSlots
	 * (10).
	 */
	public static int lastAttackResult = RESULT_NONE;
	/**
	 * numberTicks starts at this length (13) and draw reads TEXT_OFFSETS[length - numberTicks], so
	 * a number rises 0, 2, 4 ... 20 pixels over 13 frames: 2 px per frame at first, then 1 px.
	 */
	public static final int[] TEXT_OFFSETS = new int[] { 0, 2, 4, 6, 8, 10, 12, 14, 16, 17,
			18, 19, 20 };
	/**
	 * Live values read during combat. applyModifiers rebuilds them from the base* working fields
	 * after every recalcStats.
	 */
	public int hp;
	public int maxHp;
	public int sp;
	public int maxSp;
	public int rage;
	public int maxRage;
	/**
	 * attack and magic bound the damage roll randomRange(attack, magic), and a critical hit adds
	 * magic again. recalcStats feeds them from a buff's minAttack and maxAttack.
	 */
	public int attack;
	public int baseAttack;
	public int magic;
	public int baseMagic;
	public int defense;
	public int baseDefense;
	/**
	 * dodgeChance and critChance are compared with randomInt(9999), while hitChance is compared
	 * with randomInt(99), so these chances use different scales.
	 */
	public int dodgeChance;
	public int baseDodgeChance;
	public int critChance;
	public int baseCritChance;
	/**
	 * Recomputed before each melee strike from baseHitChance and the level gap. Bit 64 of
	 * Settings.battleFlags sets it to 999 for a Creature attacker.
	 */
	public short hitChance;
	public short chaosChance;
	public short baseChaosChance;
	public short poisonDamageRate;
	public short basePoisonRate;
	public short stunChance;
	public short baseStunChance;
	public short chaosResist;
	public short baseHitChance;
	public short resistance;
	public short baseResistance;
	/**
	 * copyBaseStats sets regenAmount to regenBase plus baseDefense / regenDivisor whenever the
	 * divisor is positive.
	 */
	public short regenDivisor;
	public short regenAmount;
	public short fireResist;
	public short baseFireResist;
	public short iceResist;
	public short baseIceResist;
	public short stunResist;
	public short baseStunResist;
	/**
	 * setPosition places these effect sprites, and draw shows the three status ones only while the
	 * matching counter is positive and the unit is ready.
	 */
	public Sprite poisonEffect;
	public Sprite stunEffect;
	public Sprite chaosEffect;
	public Sprite hitEffect;
	public boolean actionDone;
	public boolean highlighted;
	/**
	 * Turn counters. A positive stunTurns blocks the turn and freezes the body animation. A
	 * positive chaosTurns forces automatic targeting from the unit's own side. A positive
	 * poisonTurns deals poisonDamage at each turn's end.
	 */
	public short chaosTurns;
	public short poisonTurns;
	public short stunTurns;
	public short lastSkillIndex;
	/**
	 * Frames left for the floating numbers. applyDamage, gainSp and the attack methods reset it to
	 * TEXT_OFFSETS.length, and draw counts it down by one per frame.
	 */
	public int numberTicks;
	public String statusMessage;
	public short chaosResistBase;
	public short chaosTurnsBase;
	public short baseChaosTurns;
	public short chaosResistBonus;
	public short baseChaosBonus;
	public short statusBonus;
	public boolean visible;
	public Sprite animationSprite;
	public Sprite effectSprite;
	public int experience = 0;
	public short[] skillList = new short[0];
	public short targetIndex = -1;
	/**
	 * Home position. setPosition and updateSpriteFacing move the sprites but never these fields,
	 * so setPosition(baseX, baseY) returns a unit to its place.
	 */
	public short baseX = 20;
	public short baseY = 20;
	/**
	 * Acts as the alive flag. applyDamage clears it when hp reaches 0, revives set it again, and
	 * takeTurn and endTurn do their work only while it is true.
	 */
	public boolean ready = true;
	public boolean flagged = false;
	public boolean critical = false;
	/**
	 * Each of the two arrays below holds one entry per floating number. Slot i of damageNumbers is
	 * the signed amount, and missedFlags[i] makes draw show the dodge text in its place.
	 */
	private final int maxDamageSlots = 10;
	private boolean[] missedFlags = new boolean[maxDamageSlots];
	private int[] damageNumbers = new int[maxDamageSlots];
	public final int PHASE_NONE = 0;
	public final int PHASE_MOVE = 1;
	public final int PHASE_ACT = 2;
	public int poisonDamage = 0;
	public final byte sizeWidth = 1;
	public final byte sizeHeight = 2;
	public final byte sizeDepth = 3;
	public final byte sizeLayer = 3;
	/**
	 * The first buffCount entries are live and removeBuff keeps them packed. Once all 24 are in
	 * use, applyBuff drops any new buff.
	 */
	Item[] buffs = new Item[24];
	public int buffCount = 0;
	public String name;
	public String nickname;
	public short typeId;
	public String path;
	public Sprite sprite;
	public short level;
	public String title;
	public short evadeBonus;
	public short counterBonus;
	public short baseSpeed;
	public short labelOffset;
	/**
	 * Template stats kept by the copy constructor. copyBaseStats maps them onto the working fields
	 * by position rather than by matching names (baseHpMax feeds baseAttack, baseAttackPower feeds
	 * baseHitChance), so check that method before you edit one.
	 */
	public int baseHpMax;
	public int baseMaxMagic;
	public int baseMaxDefense;
	public int baseMaxDodge;
	public int baseMaxCrit;
	public int baseHpLimit;
	public int baseSpLimit;
	public int baseRageLimit;
	public short baseAttackPower;
	public short baseAttackBonus;
	public short defenseDivisor;
	public short regenBase;
	public short regenDivisorBase;
	public short baseFireBonus;
	public short baseIceBonus;
	public short baseWindBonus;
	public short baseChaosBonus2;
	public short baseStunBonus;
	public short baseStunLimit;
	public short baseChaosLimit;
	public short baseStatusLimit;
	public short baseStatusBonus2;

	/**
	 * Leaves every stat at its default. load has an empty body in this class and is not final.
	 */
	public BattleUnit() {
	}

	/**
	 * Copies identity, skills and the template stats only. Live stats, counters, buffs and the
	 * effect and animation sprites keep their defaults, so live values stay at zero until gc() or
	 * recalcStats() derives them, and the sprite fields setPosition uses stay null.
	 */
	public BattleUnit(BattleUnit other) {
		this.name = other.name;
		this.nickname = other.nickname;
		this.typeId = other.typeId;
		this.path = other.path;
		this.targetIndex = other.targetIndex;
		this.skillList = GameUtils.cloneShorts(other.skillList);
		if (other.sprite != null)
			this.sprite = other.sprite.copy();
		this.level = other.level;
		this.experience = other.experience;
		this.title = other.title;
		this.evadeBonus = other.evadeBonus;
		this.counterBonus = other.counterBonus;
		this.baseSpeed = other.baseSpeed;
		this.labelOffset = other.labelOffset;
		this.baseX = other.baseX;
		this.baseY = other.baseY;
		this.baseHpMax = other.baseHpMax;
		this.baseMaxMagic = other.baseMaxMagic;
		this.baseMaxDefense = other.baseMaxDefense;
		this.baseMaxDodge = other.baseMaxDodge;
		this.baseMaxCrit = other.baseMaxCrit;
		this.baseHpLimit = other.baseHpLimit;
		this.baseSpLimit = other.baseSpLimit;
		this.baseRageLimit = other.baseRageLimit;
		this.baseAttackPower = other.baseAttackPower;
		this.baseAttackBonus = other.baseAttackBonus;
		this.defenseDivisor = other.defenseDivisor;
		this.regenBase = other.regenBase;
		this.regenDivisorBase = other.regenDivisorBase;
		this.baseFireBonus = other.baseFireBonus;
		this.baseIceBonus = other.baseIceBonus;
		this.baseWindBonus = other.baseWindBonus;
		this.baseChaosBonus2 = other.baseChaosBonus2;
		this.baseStunBonus = other.baseStunBonus;
		this.baseStunLimit = other.baseStunLimit;
		this.baseChaosLimit = other.baseChaosLimit;
		this.baseStatusLimit = other.baseStatusLimit;
		this.baseStatusBonus2 = other.baseStatusBonus2;
	}

	public void load(DataInputStream stream) {
	}

	/**
	 * A turns value of 0 does nothing. The new buff comes from ResourceTable type 2 and plays its
	 * animation on effectSprite when animId is non-negative. A buff with the same id replaces the
	 * old entry and restarts its turns instead of stacking. The caller must run recalcStats
	 * afterwards for the buff to count.
	 */
	private void applyBuff(int buffId, int turns, short level) {
		int slot = 0;
		if (turns != 0) {
			Item buff = ResourceTable.buildItem(2, buffId);
			buff.level = level;
			short buffSprite = buff.animId;
			if (buffSprite >= 0) {
				effectSprite.activate(buffSprite, true, true, false);
			}
			for (; slot < buffCount; slot++) {
				if (buff.id == buffs[slot].id) {
					buffs[slot] = buff;
					buffs[slot].turnsLeft = turns;
					return;
				}
			}
			if (buffCount < 24) {
				buffs[buffCount] = buff;
				buffs[buffCount].turnsLeft = turns;
				buffCount++;
			}
		}
	}

	/**
	 * The step is |dx| less half of each unit's baseSpeed plus 10, signed toward the target. For
	 * example, dx 100 with both speeds 40 gives (100 - 20 - 20 + 10) = 70. The three frames then
	 * place the unit at offsets 0, 35 and 70, each clamped into [0, step]. The vertical offset is
	 * dy/2 * k clamped into [0, dy], plus 1.
	 */
	private void moveToward(BattleUnit target) {
		if (target != null) {
			int dx = target.baseX - baseX;
			int dy = target.baseY - baseY;
			int step = (Math.abs(dx) - (target.baseSpeed / RANGE_SHORT) - (baseSpeed / RANGE_SHORT) + 10)
					* (dx > 0 ? 1 : -1);
			int halfStep = step >> 1;
			int halfDy = dy >> 1;
			for (int k = 0; k < 3; k++) {
				setPosition(baseX + GameUtils.clamp(halfStep * k, 0, step),
						baseY + GameUtils.clamp(halfDy * k, 0, dy) + 1);
				MenuScreen.idleFrames(1);
			}
		}
	}

	/**
	 * Each set bit adds one requirement: 0x2 needs ready, 0x4 needs no chaos, 0x8 needs no burn
	 * and 0x10 needs no stun. Flags 0 always pass. Flags 0x12 need a ready unit that is not
	 * stunned.
	 */
	public final boolean canAct(int flags) {
		return ((ready || (flags & 0x2) == 0)
				&& (chaosTurns <= 0 || (flags & 0x4) == 0)
				&& (poisonTurns <= 0 || (flags & 0x8) == 0) && (stunTurns <= 0 || (flags & 0x10) == 0));
	}

	/**
	 * attackTarget calls this on the defender with the attacker as the argument, so "target" here
	 * is the attacker. Three separate rolls follow. Freeze uses the chance target.fireResist -
	 * stunResist and lasts target.iceResist turns. Burn uses target.chaosChance and lasts
	 * target.poisonDamageRate turns. Chaos uses target.chaosResist - chaosResistBonus and lasts
	 * target.chaosTurnsBase turns.
	 */
	private void applyStatusEffects(BattleUnit target, int power) {
		if (GameUtils.randomInt(99) < (target.fireResist - stunResist)) {
			stunTurns = target.iceResist;
			MenuScreen.setHintText(new StringBuffer().append(name).append("冰冻")
					.append(stunTurns).append("回合").toString());
			stunEffect.activate(2, true, false, false);
			MenuScreen.idleFrames(5);
		}
		if (GameUtils.randomInt(99) < target.chaosChance) {
			// Burn damage left on the unit is pooled into the new rate. For example, 8 leftover (2
			// turns x 4) with a rate of 3 and power 50 gives (8 + 3*50*20/100) / 3 = 12 per turn.
			// A successful roll with a poisonDamageRate of 0 would divide by zero.
			int oldDamage = poisonTurns * poisonDamage;
			poisonTurns = target.poisonDamageRate;
			poisonDamage = (oldDamage + target.poisonDamageRate * power
					* 20 / 100)
					/ target.poisonDamageRate;
			MenuScreen.setHintText(new StringBuffer().append(name).append("灼烧")
					.append(poisonTurns).append("回合").toString());
			poisonEffect.activate(0, true, false, true);
			MenuScreen.idleFrames(5);
		}
		if (GameUtils.randomInt(99) < (target.chaosResist - chaosResistBonus)) {
			chaosTurns = target.chaosTurnsBase;
			MenuScreen.setHintText(new StringBuffer().append(name).append("混乱")
					.append(chaosTurns).append("回合").toString());
			chaosEffect.activate(1, true, false, true);
			MenuScreen.idleFrames(5);
		}
	}

	/**
	 * Returns true when the item took effect. Kind 0 restores and can revive, kind 2 cures
	 * counters or marks the party escaped, and ITEM_POTION_TYPE grants permanent Hero stat boosts.
	 * Other kinds do nothing and return false.
	 */
	public final boolean applyConsumable(PartyBase ours, Item item) {
		boolean result = false;
		switch (item.kind) {
		case EFFECT_NONE:
			// Healing goes through takeDamage with a positive amount. For example, maxHp 200 with
			// hpRestorePercent 25 and hpRestore 10 restores 60. Clearing the first two miss flags
			// and critical lets both numbers show as plain numbers.
			if (item.revive || this.ready) {
				this.missedFlags[0] = false;
				this.missedFlags[1] = false;
				this.critical = false;
				this.takeDamage(this.maxHp * item.hpRestorePercent / 100 + item.hpRestore);
				this.gainSp(this.maxSp * item.spRestorePercent / 100 + item.spRestore);
				this.addRage(this.maxRage * item.rageRestorePercent / 100
						+ item.rageRestore);
			}
			if (item.revive) {
				this.ready = true;
				this.lastSkillIndex = -1;
				this.chaosTurns = 0;
				this.stunTurns = 0;
				this.poisonTurns = 0;
				if (!item.endsTurn && ours.members != null) {
					for (int k = 0; k < ours.members.length; k++) {
					}
				}
			}
			result = true;
			break;
		case 2:
			if (item.curesFreeze) {
				this.stunTurns = 0;
			}
			if (item.curesBurn) {
				this.poisonTurns = 0;
			}
			if (item.curesChaos) {
				this.chaosTurns = 0;
			}
			if (item.escape) {
				ours.escaped = true;
			}
			result = true;
			break;
		case ITEM_POTION_TYPE:
			// That path casts the unit to Hero, so it needs a Hero whose typeId is not TYPE_HERO.
			// The item's id must also be in GameConfig.starItemIds, or the cost lookup has no
			// index.
			if (this.typeId == Hero.TYPE_HERO) {
				this.statusMessage = "特殊物品|仅限女士使用";
			} else {
				int typeIndex = GameUtils.indexOfShort(
						item.id, GameConfig.starItemIds);
				short have = 0;
				// Takes the count from the first inventory stack with id 47 and leaves it at 0 if
				// there is none.
				for (int k = 0; k < GameConfig.party.itemIds.length; k++) {
					if (GameConfig.party.itemIds[k] == 47) {
						have = GameConfig.party.itemCounts[k];
						break;
					}
				}
				// The message reports the shortfall. For example, a cost of 5 with 2 on hand
				// reports 3.
				if (have < GameConfig.starCosts[typeIndex]) {
					this.statusMessage = new StringBuffer("此物品消耗星蕴|还缺")
							.append(GameConfig.starCosts[typeIndex]
									- have)
							.append("个")
							.toString();
				} else {
					GameConfig.party
							.removeItem(47,
									GameConfig.starCosts[typeIndex]);
					if (item.defBoost > 0) {
						((Hero) this).bonusDef += item.defBoost;
					}
					if (item.mpBoost > 0) {
						((Hero) this).bonusMp += item.mpBoost;
					}
					if (item.lukBoost > 0) {
						((Hero) this).bonusLuk += item.lukBoost;
					}
					if (item.chaBoost > 0) {
						((Hero) this).bonusCha += item.chaBoost;
					}
					if (item.intBoost > 0) {
						((Hero) this).bonusInt += item.intBoost;
					}
					if (item.agiBoost > 0) {
						((Hero) this).bonusAgi += item.agiBoost;
					}
					if (item.hpBoost > 0) {
						((Hero) this).bonusHp += item.hpBoost;
					}
					String[] texts = Hero.buildStatTexts(item);
					MenuScreen.confirmAttributes(GameConfig.graphics,
							((Hero) this), texts, true, true);
					result = true;
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Runs after a unit has been struck. takeTurn also calls it after burn damage with a null
	 * attacker.
	 */
	public abstract void onAttackBy(PartyBase p0, BattleUnit p1);

	/**
	 * Adds amount to hp, so a negative value damages and a positive one heals. The number always
	 * lands in slot 0 and lastAttackResult becomes 1.
	 */
	public final void takeDamage(int amount) {
		lastAttackResult = RESULT_HIT;
		this.applyDamage(amount, 0);
	}

	public final void addRage(int amount) {
		this.rage += amount;
		this.rage = GameUtils.clamp(this.rage, 0,
						this.maxRage);
	}

	/**
	 * Negative amounts spend sp without showing any number. A positive gain goes to slot 1 if slot
	 * 0 already holds a heal, raising lastAttackResult to 2, so a heal of 60 hp and 30 sp floats
	 * both numbers.
	 */
	private void gainSp(int amount) {
		int before = this.sp;
		this.sp += amount;
		this.sp = GameUtils.clamp(this.sp, 0, this.maxSp);
		int gained = this.sp - before;
		if (gained > 0 && damageNumbers[0] != 0) {
			damageNumbers[1] = gained;
			lastAttackResult = 2;
		} else if (gained > 0 && damageNumbers[0] == 0) {
			damageNumbers[0] = gained;
			lastAttackResult = RESULT_HIT;
			numberTicks = TEXT_OFFSETS.length;
		}
	}

	/**
	 * Negative frame indexes are ignored. The animation plays at the body sprite's current spot,
	 * which may be away from home after moveToward.
	 */
	public final void playAnimation(int frame) {
		if (frame >= 0) {
			animationSprite.activateAt(frame, true, true, false,
					sprite.x, sprite.y);
		}
	}

	/**
	 * Shifts the later entries left so the array stays packed and in order. For example, removing
	 * index 0 of [A,B,C] leaves [B,C,null] with buffCount 2. Callers walk backwards so the shift
	 * never skips an entry.
	 */
	private void removeBuff(int index) {
		buffs[index] = null;
		for (; index < buffCount - 1; index++) {
			buffs[index] = buffs[index + 1];
		}
		buffs[index] = null;
		buffCount--;
	}

	/**
	 * The chaos icon sits labelOffset above the point, and the burn icon sits 16 px lower than
	 * that.
	 */
	public final void setPosition(int x, int y) {
		sprite.x = x;
		sprite.y = y;
		animationSprite.x = x;
		animationSprite.y = y;
		stunEffect.x = x;
		stunEffect.y = y;
		poisonEffect.x = x;
		poisonEffect.y = y - labelOffset + 16;
		chaosEffect.x = x;
		chaosEffect.y = y - labelOffset;
	}

	/**
	 * One physical strike against one target, used by the non-Hero melee path. A failed hit roll
	 * ends the strike as a miss. Otherwise the strike lands when hitChance is below 999 and the
	 * dodge roll reaches the target's dodgeChance, or whenever the target is stunned. Damage is
	 * (100 - resistance - defense/defenseDivisor) * power / 100. For example, resistance 10,
	 * defense 40, divisor 4 and power 80 give 64.
	 */
	private void attackTarget(BattleUnit target, int power, boolean crit) {
		for (int i = 0; i < missedFlags.length; i++) {
			missedFlags[i] = true;
		}
		lastAttackResult = RESULT_HIT;
		target.numberTicks = TEXT_OFFSETS.length;
		// Hit chance gains a third of the level lead: base 90 with level 30 against 18 gives 94.
		this.hitChance = (short) (this.baseHitChance + (this.level - target.level) / 3);
		// The 999 value also makes the later hitChance < 999 test false, so the strike then lands
		// only on a stunned target.
		if ((Settings.battleFlags & 64) != 0 && (this instanceof Creature)) {
			this.hitChance = 999;
		}
		if (GameUtils.randomInt(99) >= this.hitChance) {
			target.setAction(3);
			lastAttackResult = RESULT_HIT;
			target.missedFlags[0] = true;
			target.numberTicks = TEXT_OFFSETS.length;
			return;
		}
		if (this.hitChance < 999
				&& GameUtils.randomInt(9999) >= target.dodgeChance
				|| target.stunTurns > 0) {
			int damage = (100 - target.resistance - target.defense
					/ target.defenseDivisor) * power / 100;
			System.err.println(new StringBuffer().append(this.name).append("攻击 ")
					.append(target.name).toString());
			lastAttackResult = RESULT_HIT;
			// A TYPE_HERO attacker floors damage at 5 and halves it, then applies two halves in
			// slots 0 and 1. Damage of 64 becomes 32, shown as two hits of 16. Other attackers
			// deal the full floored amount in one slot.
			if ((this instanceof Hero) && this.typeId == Hero.TYPE_HERO) {
				lastAttackResult = 2;
				if (damage < 5) {
					damage = 5;
				}
				target.critical = crit;
				damage /= 2;
				target.applyDamage(-damage / 2, 0);
				target.applyDamage(-damage / 2, 1);
			} else {
				if (damage < 5) {
					damage = 5;
				}
				lastAttackResult = RESULT_HIT;
				target.takeDamage(-damage);
			}
			if (!crit) {
				this.addRage(5);
				target.addRage(5);
			} else {
				this.addRage(10);
				target.addRage(10);
			}
			// The target also gains rage in proportion to the share of its maxHp lost. maxRage
			// 100, damage 64 and maxHp 200 give 100*64/200*50/100 = 16.
			target.addRage(target.maxRage
					* damage / target.maxHp * 50 / 100);
			target.applyStatusEffects(this, damage);
			target.setAction(2);
			target.playAnimation(2);
		} else {
			target.setAction(3);
			lastAttackResult = RESULT_HIT;
			target.missedFlags[0] = true;
			MenuScreen.setHintText(new StringBuffer().append(target.name).append("躲过攻击")
					.toString());
			target.numberTicks = TEXT_OFFSETS.length;
		}
	}

	/**
	 * Follows the same hit, dodge, damage and rage rules as attackTarget. It differs only in the
	 * target's final animation, anim + 5, and takeTurn passes the attacker's typeId as anim.
	 */
	private void attackWithCounter(BattleUnit target, int power, boolean crit,
			int anim) {
		for (int i = 0; i < missedFlags.length; i++) {
			missedFlags[i] = true;
		}
		lastAttackResult = RESULT_HIT;
		target.numberTicks = TEXT_OFFSETS.length;
		this.hitChance = (short) (this.baseHitChance + (this.level - target.level) / 3);
		if ((Settings.battleFlags & 64) != 0 && (this instanceof Creature)) {
			this.hitChance = 999;
		}
		if (GameUtils.randomInt(99) >= this.hitChance) {
			target.setAction(3);
			lastAttackResult = RESULT_HIT;
			target.missedFlags[0] = true;
			target.numberTicks = TEXT_OFFSETS.length;
			return;
		}
		if (this.hitChance < 999
				&& GameUtils.randomInt(9999) >= target.dodgeChance
				|| target.stunTurns > 0) {
			int damage = (100 - target.resistance - target.defense
					/ target.defenseDivisor) * power / 100;
			System.err.println(new StringBuffer().append(this.name).append("攻击 ")
					.append(target.name).toString());
			lastAttackResult = RESULT_HIT;
			if ((this instanceof Hero) && this.typeId == Hero.TYPE_HERO) {
				lastAttackResult = 2;
				if (damage < 5) {
					damage = 5;
				}
				target.critical = crit;
				damage /= 2;
				target.applyDamage(-damage / 2, 0);
				target.applyDamage(-damage / 2, 1);
			} else {
				if (damage < 5) {
					damage = 5;
				}
				lastAttackResult = RESULT_HIT;
				target.takeDamage(-damage);
			}
			if (!crit) {
				this.addRage(5);
				target.addRage(5);
			} else {
				this.addRage(10);
				target.addRage(10);
			}
			target.addRage(target.maxRage
					* damage / target.maxHp * 50 / 100);
			target.applyStatusEffects(this, damage);
			target.setAction(2);
			target.playAnimation(anim + 5);
		} else {
			target.setAction(3);
			lastAttackResult = RESULT_HIT;
			target.missedFlags[0] = true;
			MenuScreen.setHintText(new StringBuffer().append(target.name).append("躲过攻击")
					.toString());
			target.numberTicks = TEXT_OFFSETS.length;
		}
	}

	/**
	 * Only RANGE_SHORT mode checks costs; any other mode returns true. Costs are added, so
	 * negative values spend, and the percentage applies to the current value. sp 40 with spCost
	 * -30 and spCostPercent -20 leaves 40 - 30 - 8 = 2, which passes.
	 */
	public boolean canUseItem(int mode, Item item) {
		boolean canUse = false;
		if (mode == RANGE_SHORT) {
			if (this.hp + item.hpCost + item.hpCostPercent * this.hp / 100 < 0) {
				this.statusMessage = "生命不足";
				return canUse;
			}
			if (this.sp + item.spCost + item.spCostPercent * this.sp / 100 < 0) {
				this.statusMessage = "精气不足";
				return canUse;
			}
			if (this.rage + item.rageCost + item.rageCostPercent * this.rage / 100 < 0) {
				this.statusMessage = "怒气不足";
				return canUse;
			}
		}
		canUse = true;
		return canUse;
	}

	/**
	 * Only fills the target's damage slots without touching hp. applyPendingDamage applies them
	 * after the animation. Each hit carries the same damage, floored at 10. Resistance 0, defense
	 * 30, divisor 3 and power 120 give 108 per hit.
	 */
	private void applySkillHits(BattleUnit target, int power, boolean crit, Item skill) {
		int i = 0;
		target.playAnimation(skill.animId);
		lastAttackResult = RESULT_HIT;
		if (((Settings.battleFlags & 64) != 0) && (this instanceof Creature)) {
			this.hitChance = 999;
		}
		for (int k = 0; k < target.missedFlags.length; k++) {
			target.missedFlags[k] = false;
		}
		// Assigns hitCount and tests it in one step. A count of 0 or less becomes a single hit.
		if ((lastAttackResult = skill.hitCount) <= 0) {
			lastAttackResult = RESULT_HIT;
		}
		for (; i < lastAttackResult; i++) {
			int damage = (100 - target.resistance - target.defense / target.defenseDivisor) * power / 100;
			if (damage <= 10) {
				damage = 10;
			}
			target.addRage(target.maxRage
					* Math.abs(damage) / target.maxHp * 50 / 100);
			target.critical = crit;
			target.damageNumbers[i] = -damage;
			target.setAction(2);
		}
	}

	/**
	 * Runs on a skill's target after its damage lands, and only when statusTurns is positive.
	 * Types 1 to 3 try freeze, burn or chaos against this unit's own resist fields, type 4 applies
	 * the skill's buffs and type 5 strips beneficial buffs. Burn pools like applyStatusEffects: 4
	 * turns at power 100 give 4*100*20/100 / 4 = 20 per turn.
	 */
	private void applyEffect(Item item, int power) {
		int i = 0;
		if (item.statusTurns > 0) {
			if ((item.statusType == 1) && (GameUtils.randomInt(99) > this.stunResist)) {
				this.stunTurns = item.statusTurns;
				MenuScreen.setHintText(new StringBuffer().append(this.name).append("冰冻")
						.append(this.stunTurns).append("回合").toString());
				this.stunEffect.activate(2, true, false, false);
			} else if ((item.statusType == 2)
					&& (GameUtils.randomInt(99) > this.stunChance)) {
				int oldDamage = this.poisonTurns * this.poisonDamage;
				this.poisonTurns = item.statusTurns;
				this.poisonDamage = (oldDamage + item.statusTurns * power * 20 / 100)
						/ item.statusTurns;
				this.poisonEffect.activate(0, true, false, true);
				MenuScreen.setHintText(new StringBuffer().append(this.name).append("灼烧")
						.append(this.poisonTurns).append("回合").toString());
			} else if ((item.statusType == 3)
					&& (GameUtils.randomInt(99) > this.chaosResistBonus)) {
				this.chaosTurns = item.statusTurns;
				this.chaosEffect.activate(1, true, false, true);
				MenuScreen.setHintText(new StringBuffer().append(this.name).append("混乱")
						.append(this.chaosTurns).append("回合").toString());
			}
			short turns = item.statusTurns;
			if (item.statusType == 4) {
				for (; i < item.buffIds.length; i++) {
					this.applyBuff(item.buffIds[i], turns, item.level);
				}
				this.recalcStats();
			}
			if (item.statusType == 5) {
				this.clearEffects(true);
				this.recalcStats();
			}
		}
	}

	// Hides or re-centres the units around a skill animation as the skill requests.
	private void stageSkillView(Item skill, PartyBase casterSide, PartyBase targetSide, BattleUnit target) {
		// Hides every sprite on the caster's side except the caster's, and every sprite on the
		// target side except the first target's. With centerUnits set, it moves the pair to the
		// fixed spots used by updateSpriteFacing. This method does not show the hidden sprites
		// again.
		MenuScreen.setDarkened(skill.darkenScreen);
		if (skill.hideAllies) {
			for (int k = 0; k < casterSide.members.length; k++) {
				casterSide.members[k].sprite.setVisible(false);
			}
			this.sprite.setVisible(true);
		}
		if (skill.hideEnemies) {
			for (int k = 0; k < targetSide.members.length; k++) {
				targetSide.members[k].sprite.setVisible(false);
			}
			if (skill.centerUnits) {
				target.updateSpriteFacing();
			}
			target.sprite.setVisible(true);
		}
		if (skill.centerUnits) {
			this.updateSpriteFacing();
		}
	}

	/**
	 * Runs on each target of a kind-1 skill. It heals hp and sp by percentage plus flat amounts,
	 * revives, and applies or strips buffs by buffMode: 1 adds the listed buffs for buffTurns
	 * turns, and 2 clears harmful effects.
	 */
	private void applyItemEffect(Item item) {
		for (int k = 0; k < missedFlags.length; k++) {
			this.critical = false;
			missedFlags[k] = false;
		}
		this.takeDamage(this.maxHp * item.healPercent / 100 + item.healAmount);
		this.gainSp(this.maxSp * item.spHealPercent / 100 + item.spHeal);
		if (item.revive) {
			// A fallen unit loses every timed buff before it is revived, so old effects do not
			// carry over.
			if (!this.ready) {
				this.clearEffects(true);
				this.clearEffects(false);
				this.recalcStats();
			}
			this.ready = true;
			this.lastSkillIndex = -1;
			this.chaosTurns = 0;
			this.stunTurns = 0;
			this.poisonTurns = 0;
		}
		if ((item.buffMode > 0) && (item.buffMode < 2)) {
			this.lastSkillIndex = item.buffTurns;
			for (int k = 0; k < item.buffIds.length; k++) {
				this.applyBuff(item.buffIds[k], this.lastSkillIndex, item.level);
			}
			this.recalcStats();
		}
		if (item.buffMode == 2) {
			this.clearEffects(false);
			this.recalcStats();
		}
	}

	/**
	 * Runs once the battle has reached gameState 2. When tryPurchase(6) succeeds, the state goes
	 * back to 0.
	 */
	private static void checkEscape() {
		h graphics = GameConfig.graphics;
		if (MenuScreen.tryPurchase(6)) {
			Settings.gameState = 0;
		}
	}

	/**
	 * Applies the slots that applySkillHits filled. It relies on lastAttackResult still holding
	 * that skill's hit count.
	 */
	private void applyPendingDamage() {
		for (int i = 0; i < lastAttackResult; i++) {
			applyDamage(damageNumbers[i], i);
		}
	}

	/**
	 * Returns true only once a skill was cast, which ends the action. A cancelled skill or empty
	 * target selection returns false and takeTurn prompts again. Costs are paid only after targets
	 * are confirmed. They are added values, so negative costs spend.
	 */
	private boolean useSkill(PartyBase ours, PartyBase theirs, boolean multi) {
		boolean used = false;
		MenuScreen.setHintText("选择技能");
		Item skill = chooseSkill(multi);
		if (skill != null) {
			BattleUnit[] targets = selectTargets(ours, theirs, multi, skill);
			if (targets != null && targets.length > 0) {
				if (skill.hpCostPercent != 0 || skill.hpCost != 0) {
					takeDamage(skill.hpCostPercent * hp / 100 + skill.hpCost);
				}
				gainSp(skill.spCostPercent * sp / 100 + skill.spCost);
				addRage(skill.rageCostPercent * rage / 100 + skill.rageCost);
				MenuScreen.setHintText(new StringBuffer("使用技能").append(skill.name).toString());
				for (int k = 0; k < targets.length; k++) {
					targets[k].highlighted = false;
				}
				setAction(7);
				playAnimation(skill.castAnimId);
				MenuScreen.idleFrames(sprite.getFrameCount() / 2);
				if (skill.focusMode == 2) {
					stageSkillView(skill, ours, theirs, targets[0]);
				}
				int power;
				// Kind 0 deals damage. power = flatDamage + (roll + magic on a critical) * (100 +
				// damagePercent) / 100. Roll 30, magic 40, a critical, damagePercent 50 and
				// flatDamage 10 give 10 + 70*150/100 = 115.
				if (skill.kind == 0) {
					boolean isCrit;
					if (GameUtils.randomInt(9999) < critChance) {
						isCrit = true;
					} else {
						isCrit = false;
					}
					int roll = GameUtils.randomRange(attack, magic);
					int scaled = ((isCrit ? magic : 0) + roll) * (skill.damagePercent + 100) / 100;
					power = skill.flatDamage + scaled;
					// The caster gains attack rage only from skills that do not consume rage.
					if (skill.rageCost >= 0 && skill.rageCostPercent >= 0) {
						if (!isCrit) {
							addRage(5);
						} else {
							addRage(10);
						}
					}
					for (int k = 0; k < targets.length; k++) {
						applySkillHits(targets[k], power, isCrit, skill);
						if (!isCrit) {
							targets[k].addRage(5);
						} else {
							targets[k].addRage(10);
						}
					}
				} else {
					if (skill.kind == 1) {
						MenuScreen.idleFrames(animationSprite.getFrameCount() / 2);
						for (int k = 0; k < targets.length; k++) {
							targets[k].applyItemEffect(skill);
							targets[k].playAnimation(skill.animId);
						}
					}
					power = 0;
				}
				// The wait is split at hitDelay so that focus mode 1, shake and flash fire
				// mid-animation. The total equals the first target's animation length when
				// hitDelay does not exceed it.
				int frames = targets[0].animationSprite.getFrameCount();
				MenuScreen.idleFrames(skill.hitDelay);
				if (skill.focusMode == 1) {
					stageSkillView(skill, ours, theirs, targets[0]);
				}
				if (skill.shakeMode == 1) {
					MenuScreen.shakeScreen(true, false);
				} else if (skill.shakeMode == 2) {
					MenuScreen.shakeScreen(false, true);
				} else if (skill.shakeMode == 3) {
					MenuScreen.shakeScreen(true, true);
				}
				if (skill.flashMode == 1) {
					MenuScreen.flashRed(1, 16711680);
				} else {
					byte flash = skill.flashMode;
				}
				MenuScreen.idleFrames(frames - skill.hitDelay);
				// Damage is applied only now, after the animation, in the order pending hits, then
				// status effects, then onAttackBy for each target.
				if (skill.kind == 0) {
					for (int k = 0; k < targets.length; k++) {
						targets[k].applyPendingDamage();
						targets[k].applyEffect(skill, power);
						targets[k].onAttackBy(ours, this);
					}
				}
				MenuScreen.setDarkened(false);
				MenuScreen.idleFrames(5);
				Settings.battle.refreshStatus();
				used = true;
			}
		}
		return used;
	}

	/**
	 * Returns true when the turn should end. Escape items are refused under battleFlags bit 4, and
	 * names starting with the tested prefix open the transform screen unless bit 64 is set. Each
	 * accepted path removes one item from the party.
	 */
	private boolean useItem(PartyBase ours, PartyBase theirs, boolean multi) {
		int used = 0;
		MenuScreen.setHintText("选择物品");
		Item item = chooseItem(multi);
		if (item != null) {
			MenuScreen.setHintText(new StringBuffer("使用物品").append(item.name).toString());
			if (item.escape) {
				if ((Settings.battleFlags & 4) != 0) {
					MenuScreen.showPanel(GameConfig.graphics, "不允许逃跑", -1);
				} else {
					applyConsumable(ours, item);
					GameConfig.party.removeItem(item.id, 1);
					setAction(4);
					MenuScreen.idleFrames(animationSprite.getFrameCount());
					setAction(0);
					MenuScreen.idleFrames(2);
					used = 1;
				}
			} else if (item.name.startsWith("印度")) {
				if ((Settings.battleFlags & 64) != 0) {
					MenuScreen.showPanel(GameConfig.graphics, "本次战斗不可使用", 10);
				} else {
					MenuScreen.showPanel(GameConfig.graphics,
							new StringBuffer("使用").append(item.name).toString(), 10);
					Settings.battle.transformScreen.open(this);
					GameConfig.party.removeItem(item.id, 1);
					setAction(4);
					playAnimation(5);
					MenuScreen.idleFrames(animationSprite.getFrameCount());
					setAction(0);
					MenuScreen.idleFrames(5);
					used = 1;
				}
			} else {
				BattleUnit[] targets = selectTargets(ours, theirs, multi, item);
				if (targets != null && targets.length != 0) {
					GameConfig.party.removeItem(item.id, 1);
					setAction(4);
					// used doubles as the loop index here and is overwritten after the loop, so a
					// targeted item ends the turn only when endsTurn is set.
					for (; used < targets.length; used++) {
						targets[used].applyConsumable(ours, item);
						if (item.hpRestorePercent <= 0) {
							short restore = item.hpRestore;
						}
						targets[used].playAnimation(4);
					}
					waitForAnimations(targets);
					used = item.endsTurn ? 1 : 0;
				}
			}
		}
		return used != 0;
	}

	/**
	 * Fully restores hp and sp and clears status counters. Rage is only clamped by applyModifiers.
	 */
	public void resetForBattle() {
		this.ready = true;
		this.hp = this.maxHp;
		this.sp = this.maxSp;
		this.lastSkillIndex = -1;
		this.chaosTurns = 0;
		this.stunTurns = 0;
		this.poisonTurns = 0;
		this.applyModifiers();
	}

	/**
	 * Fallen units come back at a tenth of their maxima, for example 25 of 250 hp, while living
	 * units keep their current hp and sp.
	 */
	public void resetPartial() {
		if (!this.ready) {
			this.hp = this.maxHp / 10;
			this.sp = this.maxSp / 10;
		}
		this.ready = true;
		this.lastSkillIndex = -1;
		this.chaosTurns = 0;
		this.stunTurns = 0;
		this.poisonTurns = 0;
		this.applyModifiers();
	}

	/**
	 * Walks the buffs backwards because removeBuff shifts entries. A buff is removed once it
	 * reaches 0, so a 1-turn buff such as the defend buff lasts until this unit's next endTurn.
	 * Buffs with turnsLeft at or below 0 are never decremented and so never expire here.
	 */
	public final void endTurn() {
		if (this.ready) {
			this.actionDone = false;
			this.highlighted = false;
			setAction(0);
			this.critical = false;
			for (int k = buffCount - 1; k >= 0; k--) {
				if (buffs[k].turnsLeft > 0) {
					buffs[k].turnsLeft--;
				}
				if (buffs[k].turnsLeft == 0) {
					removeBuff(k);
				}
			}
			recalcStats();
		}
	}

	/**
	 * Under battleFlags bit 64, a Creature's hp stays unchanged but the number is still recorded.
	 * At 0 hp the unit loses its timed buffs and status counters and stops being ready.
	 */
	private void applyDamage(int amount, int slot) {
		if ((Settings.battleFlags & 64) == 0 || !(this instanceof Creature)) {
			hp += amount;
		}
		damageNumbers[slot] = amount;
		if (hp <= 0) {
			hp = 0;
			this.clearEffects(true);
			this.clearEffects(false);
			this.ready = false;
		} else if (hp > maxHp) {
			damageNumbers[slot] -= hp - maxHp;
			hp = maxHp;
		}
		if (damageNumbers[slot] != 0) {
			missedFlags[slot] = false;
		}
		this.numberTicks = TEXT_OFFSETS.length;
	}

	/**
	 * Snaps the body and animation sprites to a fixed spot on the unit's half of the screen, split
	 * at x = 180, without changing baseX or baseY.
	 */
	private void updateSpriteFacing() {
		if (this.baseX < 180) {
			this.sprite.x = 90;
			this.sprite.y = 216;
			this.animationSprite.x = this.sprite.x;
			this.animationSprite.y = this.sprite.y;
		} else {
			this.sprite.x = 270;
			this.sprite.y = 216;
			this.animationSprite.x = this.sprite.x;
			this.animationSprite.y = this.sprite.y;
		}
	}

	/**
	 * Buffs apply in list order and each part scales by level + 1. Percentage parts read the
	 * running total, so they compound. maxHp 200 with hpBonus 10, maxHpPercent 10 and level 1
	 * gains (10 + 20) * 2 = 60.
	 */
	void recalcStats() {
		int oldMaxHp = this.maxHp;
		int oldHp = this.hp;
		this.copyBaseStats();
		for (int k = 0; k < buffCount; k++) {
			Item buff = buffs[k];
			//添加增益BUFF
			this.maxHp += (buff.hpBonus + buff.maxHpPercent
					* this.maxHp / 100)
					* (buff.level + 1);
			this.maxSp += (buff.spBonus + buff.maxSpPercent
					* this.maxSp / 100)
					* (buff.level + 1);
			this.baseAttack += (buff.minAttack + buff.attackPercent
					* this.baseAttack / 100)
					* (buff.level + 1);
			this.baseMagic += (buff.maxAttack + buff.attackPercent
					* this.baseMagic / 100)
					* (buff.level + 1);
			this.baseDefense += buff.defBonus * (buff.level + 1);
			this.baseDodgeChance += buff.dodgeBonus
					* (buff.level + 1);
			this.baseCritChance += buff.critBonus
					* (buff.level + 1);
			this.baseHitChance += buff.hitBonus
					* (buff.level + 1);
			// The extra stats count only when the array has at least three entries.
			if (buff.extraStats != null && buff.extraStats.length >= 3) {
				this.baseStunResist += buff.extraStats[0]
						* (buff.level + 1);
				this.baseStunChance += buff.extraStats[1]
						* (buff.level + 1);
				this.baseChaosBonus += buff.extraStats[2]
						* (buff.level + 1);
			}
		}
		if (this.maxHp <= 1) {
			this.maxHp = 1;
		}
		// hp keeps its share only when maxHp grows. 100 of 200 becomes 130 of 260. When maxHp
		// shrinks, hp is only clamped, and a living unit is never left at 0.
		if ((this.maxHp > oldMaxHp) && (oldMaxHp > 0)) {
			this.hp = this.maxHp * oldHp / oldMaxHp;
		}
		if ((this.hp <= 0) && (oldHp > 0)) {
			this.hp = 1;
		}
		if (this.hp > this.maxHp) {
			this.hp = this.maxHp;
		}
		if (this.maxSp <= 1) {
			this.maxSp = 1;
		}
		if (this.sp > this.maxSp) {
			this.sp = this.maxSp;
		}
		this.applyModifiers();
	}

	/**
	 * Only buffs with positive turnsLeft whose beneficial flag matches are removed, so buffs
	 * without a timer survive. Clearing harmful effects also zeroes the burn, chaos and stun
	 * counters.
	 */
	private void clearEffects(boolean beneficial) {
		for (int k = buffCount - 1; k >= 0; k--) {
			if (buffs[k].turnsLeft > 0 && beneficial == buffs[k].beneficial) {
				this.removeBuff(k);
			}
		}
		if (!beneficial) {
			this.poisonTurns = 0;
			this.chaosTurns = 0;
			this.stunTurns = 0;
		}
	}

	/**
	 * Resets the working values to the template, dropping all buff effects. For example, regenBase
	 * 5, baseDefense 40 and regenDivisor 8 give a regenAmount of 10.
	 */
	public void copyBaseStats() {
		this.maxHp = this.baseHpLimit;
		this.maxSp = this.baseSpLimit;
		this.maxRage = this.baseRageLimit;
		this.baseAttack = this.baseHpMax;
		this.baseMagic = this.baseMaxMagic;
		this.baseDefense = this.baseMaxDefense;
		this.baseDodgeChance = this.baseMaxDodge;
		this.baseCritChance = this.baseMaxCrit;
		this.baseHitChance = this.baseAttackPower;
		this.baseResistance = this.baseAttackBonus;
		this.regenDivisor = this.regenDivisorBase;
		this.regenAmount = this.regenBase;
		if (this.regenDivisor > 0) {
			this.regenAmount += this.baseDefense / this.regenDivisor;
		}
		this.baseFireResist = this.baseFireBonus;
		this.baseIceResist = this.baseIceBonus;
		this.baseStunResist = this.baseWindBonus;
		this.baseChaosChance = this.baseChaosBonus2;
		this.basePoisonRate = this.baseStunBonus;
		this.baseStunChance = this.baseStunLimit;
		this.chaosResistBase = this.baseChaosLimit;
		this.baseChaosTurns = this.baseStatusLimit;
		this.baseChaosBonus = this.baseStatusBonus2;
	}

	/**
	 * Clamps the pools first, because maxHp, maxSp and maxRage may have just shrunk.
	 */
	public void applyModifiers() {
		this.hp = GameUtils.clamp(this.hp, 0, this.maxHp);
		this.sp = GameUtils.clamp(this.sp, 0, this.maxSp);
		this.rage = GameUtils.clamp(this.rage, 0,
				this.maxRage);
		this.attack = this.baseAttack;
		this.magic = this.baseMagic;
		this.defense = this.baseDefense;
		this.dodgeChance = this.baseDodgeChance;
		this.critChance = this.baseCritChance;
		this.hitChance = this.baseHitChance;
		this.resistance = this.baseResistance;
		this.fireResist = this.baseFireResist;
		this.iceResist = this.baseIceResist;
		this.stunResist = this.baseStunResist;
		this.chaosChance = this.baseChaosChance;
		this.poisonDamageRate = this.basePoisonRate;
		this.stunChance = this.baseStunChance;
		this.chaosResist = this.chaosResistBase;
		this.chaosTurnsBase = this.baseChaosTurns;
		this.chaosResistBonus = this.baseChaosBonus;
	}

	/**
	 * Waits at most 31 frames, until the caster's body animation finishes and no target's hit
	 * animation is still playing. Each target whose body animation finished goes back to idle on
	 * the way. The final wait lets the first target's floating numbers run out, so targets must
	 * not be empty.
	 */
	private void waitForAnimations(BattleUnit[] targets) {
		boolean done = false;
		int count = 0;
		while (!done && count++ <= 30) {
			MenuScreen.idleFrames(1);
			if (this.sprite.frameDone) {
				setAction(STATE_IDLE);
				done = true;
			}
			for (int k = 0; k < targets.length; k++) {
				if (targets[k].sprite.frameDone) {
					targets[k].setAction(STATE_IDLE);
				}
				if ((targets[k].animationSprite.inPlay)
						&& (!targets[k].animationSprite.frameDone)) {
					done = false;
				}
			}
		}
		MenuScreen.idleFrames(targets[0].numberTicks);
	}

	/**
	 * Target modes 0 to 2 pick from the first party: one unit, targetCount units or all of its
	 * members. Modes 3 to 5 do the same from the second party. Any other mode leaves no party to
	 * pick from, so targetMode must be 0 to 5. Revive items pass selection mode 0 and all others
	 * pass 2.
	 */
	private static BattleUnit[] selectTargets(PartyBase ours, PartyBase theirs,
			boolean multi, Item item) {
		int count = 1;
		switch (item.targetMode) {
		case 0:
			break;
		case 1:
			count = item.targetCount;
			break;
		case 2:
			count = ours.members.length;
			break;
		case 3:
			ours = theirs;
			break;
		case 4:
			count = item.targetCount;
			ours = theirs;
			break;
		case 5:
			count = theirs.members.length;
			ours = theirs;
			break;
		default:
			ours = null;
			break;
		}
		int mode = 0;
		if (!item.revive) {
			mode = 2;
		}
		return multi ? ours.autoSelectTargets(mode, null, count) : ours.chooseTargets(mode,
				null, count);
	}

	/**
	 * Runs each frame. A Creature gets an hp bar 20 px wide, so 75 of 150 hp fills 10 px.
	 */
	public final void draw(h graphics) {
		if (sprite.active) {
			sprite.draw(graphics, 0, 0);
			if (this instanceof Creature) {
				graphics.setColor(3355443);
				graphics.drawRect(this.sprite.x - 10 - 1, this.sprite.y
								+ this.sprite.getBoundTop() - 5, 21, 3);
				graphics.setColor(16711680);
				graphics.fillRect(this.sprite.x - 10, this.sprite.y
								+ this.sprite.getBoundTop() - 4, this.hp * 20 / this.maxHp, 2);
			}
		} else {
			// An inactive body also stops the highlight effect.
			hitEffect.active = hitEffect.inPlay = false;
		}
		if (this.animationSprite.inPlay) {
			this.animationSprite.draw(graphics, 0, 0);
			this.animationSprite.advanceAnimation();
		}
		if (this.ready && this.sprite.active) {
			if (poisonTurns > 0) {
				poisonEffect.draw(graphics);
			}
			if (chaosTurns > 0) {
				chaosEffect.draw(graphics);
			}
			if (stunTurns > 0) {
				stunEffect.draw(graphics);
			}
		}
		if (effectSprite.inPlay) {
			effectSprite.draw(graphics);
		}

		if (highlighted) {
			hitEffect.active = hitEffect.inPlay = true;
			hitEffect.looping = true;
			hitEffect.draw(graphics, 0, 0);
			hitEffect.advanceAnimation();
		}

		// Each slot below lastAttackResult is drawn 10 px higher per later slot, and odd slots sit
		// 15 px to the right, so two split hits do not overlap.
		if (this.numberTicks > 0) {
			for (int i = 0; i < lastAttackResult; i++) {
				if (missedFlags[i]) {
					MenuScreen.drawNumber("闪避", this.baseX + (i % 2 == 1 ? 15 : 0),
							this.baseY
									- Math.abs(this.sprite.getBoundTop())
									- 20
									- TEXT_OFFSETS[TEXT_OFFSETS.length
									- this.numberTicks] - (lastAttackResult - i) * 10,
							!this.critical);
				} else if (damageNumbers[i] != 0) {
					MenuScreen.drawNumber(
							new StringBuffer()
									//那就是伤害值为负数的时候显现‘-’，正数的时候显现‘+’
									.append(damageNumbers[i] >= 0 ? '+' : '-')
									.append(String.valueOf(Math
											.abs(damageNumbers[i])))
									.toString(), this.baseX + (i % 2 == 1 ? 15 : 0), this.baseY
									- this.labelOffset
									- 20
									- TEXT_OFFSETS[TEXT_OFFSETS.length
									- this.numberTicks] - (lastAttackResult - i) * 10,
							!this.critical);
				}
			}
			this.numberTicks--;
		}
		// A stunned unit's body animation holds its current frame.
		if (this.stunTurns <= 0) {
			this.sprite.advanceAnimation();
		}
	}

	/**
	 * Unlike recalcStats, this rebuilds live stats from the template alone and leaves buff
	 * contributions out.
	 */
	public final void gc() {
		this.copyBaseStats();
		this.applyModifiers();
	}

	/**
	 * Returns -1 to cancel the turn, or one of the action values handled in takeTurn's switch.
	 */
	public abstract int chooseAction(boolean p0);

	public abstract Item chooseSkill(boolean p0);

	public abstract Item chooseItem(boolean p0);

	/**
	 * This class passes 0 for idle, 2 after being hit, 3 on a miss or when defending, 4 for an
	 * item, 7 for a cast, 8 before moveToward and 9 for the strike.
	 */
	public abstract void setAction(int p0);

	/**
	 * Unlike clearEffects, this drops every buff, including those without a timer.
	 */
	public final void clearAllBuffs() {
		for (int k = 0; k < buffCount; k++) {
			buffs[k] = null;
		}
		buffCount = 0;
		this.recalcStats();
	}

	/**
	 * Returns 0 when the action is cancelled, 2 when the battle reaches gameState 2, and 1
	 * otherwise. A stunned or fallen unit skips straight to upkeep.
	 */
	public final int takeTurn(PartyBase ours, PartyBase theirs, boolean multi) {
		int result;
		if (ready && stunTurns <= 0) {
			boolean confused = chaosTurns > 0;
			// A calm unit swaps the parties, so inside the loop ours is the opposing side that
			// melee targets come from. A confused unit keeps them and auto-targets its own side.
			// The swap is undone after the loop.
			if (confused) {
				multi = true;
			} else {
				PartyBase tmp = theirs;
				theirs = ours;
				ours = tmp;
			}
			animationSprite.setActive(false);
			effectSprite.setActive(false);
			boolean done = false;
			// Choices that return without acting, such as the shop, a failed transform or an empty
			// target pick, set done to false so the unit chooses again.
			for (; !done; ) {
				int choice = chooseAction(multi);
				this.highlighted = false;
				switch (choice) {
					case -1:
						MenuScreen.setHintText("取消出手");
						return 0;
					case STATE_IDLE:
						MenuScreen.setHintText("未出手");
						done = true;
						break;
					case MODE_MELEE: {
						MenuScreen.setHintText("普通攻击");
						// Hero units strike in place, timed by the attackLeadFrames and
						// attackHitFrames tables indexed by typeId. Other units walk up with
						// moveToward and strike each selected target.
						if (this instanceof Hero) {
							MenuScreen.setHintText("选择目标");
							BattleUnit[] targets;
							if (multi) {
								targets = ours.autoSelectTargets(RANGE_SHORT, this,
										1);
								MenuScreen.idleFrames(8);
							} else {
								targets = ours.chooseTargets(RANGE_SHORT, this, 1);
							}
							if (targets == null) {
								done = false;
								break;
							}
							if (targets.length > 0) {
								MenuScreen.setHintText(new StringBuffer().append(
										this.name).append("开始攻击").toString());
								boolean savedFacing = this.sprite.flipX;
								// A confused attacker nearer the line x = 180 than its target
								// toggles flipX for the swing; it is restored afterwards.
								if ((this.chaosTurns > 0)
										&& (Math.abs(this.baseX
										- 180) < Math.abs(targets[0].baseX
										- 180))) {
									this.sprite.flipX = !this.sprite.flipX;
								}

								boolean isCrit;
								if (GameUtils.randomInt(9999) < critChance) {
									isCrit = true;
								} else {
									isCrit = false;
								}
								// Roll 25 between attack 20 and magic 30 becomes 55 on a critical.
								int baseDamage = GameUtils.randomRange(attack,
										magic)
										+ (isCrit ? magic : 0);
								setAction(9);
								int frames = this.sprite.getFrameCount();
								this.sprite.setFrame(this.sprite.frameIndex, true);

								targets[0].highlighted = false;

								for (int k = 0; k < GameConfig.attackLeadFrames[this.typeId]; k++) {
									MenuScreen.idleFrames(1);
								}
								int targetFrames = targets[0].animationSprite.getFrameCount();
								for (int k = 0; k < GameConfig.attackHitFrames[this.typeId]; k++) {
									MenuScreen.idleFrames(1);
									if (this.sprite.frameDone) {
										this.setAction(0);
									}
								}
								attackWithCounter(targets[0], baseDamage, isCrit,
										this.typeId);
								// Waits for whichever animation runs longer after the lead frames.
								// For example, 12 own frames, 16 target frames and a lead of 4
								// give max(8, 12) = 12.
								int waitA = frames - GameConfig.attackLeadFrames[this.typeId];
								int waitB = targetFrames
										- GameConfig.attackLeadFrames[this.typeId];
								if (waitA <= waitB) {
									waitA = waitB;
								}
								for (int k = 0; k < waitA; k++) {
									MenuScreen.idleFrames(1);
									if (this.sprite.frameDone) {
										this.setAction(0);
									}
								}
								// Flashes only when the critical strike landed, that is when slot
								// 0 was not a miss.
								if ((isCrit) && (!targets[0].missedFlags[0])) {
									MenuScreen.flashRed(2, 16711680);
								}
								MenuScreen.idleFrames(3);
								MenuScreen.setHintText(null);
								for (int k = 0; k < targets.length; k++) {
									targets[k].onAttackBy(theirs,
											this);
								}

								this.sprite.flipX = savedFacing;
								setPosition(this.baseX,
										this.baseY);
								MenuScreen.idleFrames(5);
							}
							done = true;
							break;
						}
						BattleUnit[] targets;
						if (multi) {
							targets = ours.autoSelectTargets(RANGE_SHORT, this, 1);
							MenuScreen.idleFrames(8);
						} else {
							targets = ours.chooseTargets(RANGE_SHORT, this, 1);
						}
						if (targets == null) {
							done = false;
							break;
						}
						if (targets.length > 0) {
							MenuScreen.setHintText(new StringBuffer().append(
									this.name).append("开始攻击").toString());
							boolean savedFacing = this.sprite.flipX;
							if ((this.chaosTurns > 0)
									&& (Math.abs(this.baseX
									- 180) < Math.abs(targets[0].baseX
									- 180))) {
								this.sprite.flipX = !this.sprite.flipX;
							}
							this.setAction(8);
							moveToward(targets[0]);

							boolean isCrit;
							if (GameUtils.randomInt(9999) < critChance) {
								isCrit = true;
							} else {
								isCrit = false;
							}
							int baseDamage = GameUtils.randomRange(attack,
									magic)
									+ (isCrit ? magic : 0);
							this.setAction(9);
							targets[0].playAnimation(isCrit ? 1 : 3);

							MenuScreen.idleFrames(2);

							for (int k = 0; k < targets.length; k++) {
								targets[k].highlighted = false;
								attackTarget(targets[k],
										baseDamage, isCrit);
							}
							if ((isCrit) && (!targets[0].missedFlags[0])) {
								MenuScreen.flashRed(3, 16711680);
							}
							waitForAnimations(targets);
							MenuScreen.setHintText(null);
							for (int k = 0; k < targets.length; k++) {
								targets[k].onAttackBy(theirs,
										this);
							}
							this.sprite.flipX = savedFacing;
							MenuScreen.idleFrames(5);
						}
						done = true;
						break;
					}
					case MODE_RANGED://使用技能
						MenuScreen.setHintText("释放技能");
						done = useSkill(theirs, ours, multi);
						break;
					case MODE_MAGIC://使用物品
						MenuScreen.setHintText("使用物品");
						done = useItem(theirs, ours, multi);
						break;
					case MODE_SUPPORT://防御
						MenuScreen.setHintText("防御状态");
						// Defending adds buff 97 for one turn, which the next endTurn removes.
						applyBuff(97, 1, (short) 0);
						recalcStats();
						setAction(3);
						MenuScreen.idleFrames(5);
						done = true;
						break;
					case MODE_SPECIAL://道具商店
						MenuScreen.setHintText("商店购物");
						MenuScreen.openShop(ResourceTable.getItemsByIds(1,
								GameConfig.shopLists[0][1]));
						done = false;
						break;
					// Same value as ACTION_SKILL_FLAG. It ends the action only when tryPurchase(4)
					// succeeds and battleFlags bit 64 is clear.
					case 6:
						MenuScreen.setHintText("万烈破邪 星辰万变");
						if ((Settings.battleFlags & 64) == 0) {
							h graphics = GameConfig.graphics;
							if (MenuScreen.tryPurchase(4)) {
								Settings.battle.transformScreen.open(this);
								done = true;
								break;
							}
						} else {
							MenuScreen.showPanel(GameConfig.graphics,
									"功能使用无效", -1);
						}
						done = false;
						break;
					default:
						break;
				}
				// Checked after every choice, so a battle that ends mid-turn returns 2 right away.
				Settings.battle.update();
				if (Settings.gameState == 2) {
					checkEscape();
					return 2;
				}
			}
			this.highlighted = false;
			if (!confused) {
				PartyBase tmp = ours;
				ours = theirs;
				theirs = tmp;
			}
		}
		// End-of-turn upkeep: status counters and burn damage.
		if (ours.escaped) {
			this.actionDone = true;
			result = 1;
		} else {
			if (chaosTurns > 0) {
				chaosTurns--;
			}
			// Burn ticks only while the opposing party has living members. poisonDamage 12 removes
			// 12 hp through takeDamage, then onAttackBy runs with no attacker.
			if ((poisonTurns > 0) && (theirs.aliveCount() > 0)) {
				poisonTurns--;

				if (this.poisonTurns >= 0) {
					this.takeDamage(-poisonDamage);
					MenuScreen.idleFrames(8);
					this.onAttackBy(theirs, null);
					MenuScreen.idleFrames(5);
				}
				Settings.battle.update();
				if (Settings.gameState == 2) {
					checkEscape();
				}
				if (Settings.gameState == 2) {
					return 2;
				}
			}
			// Stun is decremented after the top-of-turn check, so stunTurns 2 skips two of the
			// unit's turns and it acts on the third.
			if (stunTurns > 0) {
				stunTurns--;
			}
			this.actionDone = true;
			result = 1;
		}
		return result;
	}

	/**
	 * Appends one '|'-separated segment for each active counter after the name, and the burn
	 * segment includes poisonDamage per turn.
	 */
	public final String getStatusText() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.name);
		if (this.poisonTurns > 0) {
			buffer.append(new StringBuffer("|中毒").append(this.poisonTurns)
					.append("回合,每回合")
					.append(this.poisonDamage).append("生命").toString());
		}
		if (this.chaosTurns > 0) {
			buffer.append(
					new StringBuffer("|混乱").append(this.chaosTurns).append("回合")
							.toString());
		}
		if (this.stunTurns > 0) {
			buffer.append(
					new StringBuffer("|定身").append(this.stunTurns).append("回合")
							.toString());
		}
		return buffer.toString();
	}

}
