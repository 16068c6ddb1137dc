/*
 * Defines an enemy battle unit whose data is read from a binary stream and whose turn logic picks
 * skills by per-skill percentage chances. load fills stats, a skill list, a parallel chance list,
 * rewards, item and equipment drop tables, a path and eight flags in one fixed order, then adjusts
 * a few limits. In battle, chooseAction records a skill in selectedMove, and chooseSkill turns
 * that id into an Item, so chooseSkill relies on chooseAction having run first. onAttackBy hides
 * the unit's sprites and grants the battle reward once hp reaches zero.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Creature extends BattleUnit {

	/**
	 * Skill id written by chooseAction just before it returns 2 and read by chooseSkill; it stays
	 * 0 until then.
	 */
	public short selectedMove = 0;
	public final int maxStage = 3, maxLevel = 5, minStep = 2, baseStep = 1;

	public int goldReward;

	public short[] itemDropIds;

	public short[] itemDropChances;

	public short[] equipDropIds;

	public short[] equipDropChances;
	/**
	 * Percent chance for the skill at the same index of skillList; chooseAction indexes skillList
	 * by this array's indices, so skillList must be at least as long.
	 */
	public short[] chanceList;

	public boolean firstFlag = false, secondFlag = false, thirdFlag = false, fourthFlag = false, fifthFlag = false, sixthFlag = false, seventhFlag = false, eighthFlag = false;

	/**
	 * selectedMove is not copied, so the new unit starts with 0.
	 */
	public Creature(Creature source) {
		super(source);
		this.goldReward = source.goldReward;
		this.itemDropIds = GameUtils.cloneShorts(source.itemDropIds);
		this.itemDropChances = GameUtils.cloneShorts(source.itemDropChances);
		this.equipDropIds = GameUtils.cloneShorts(source.equipDropIds);
		this.equipDropChances = GameUtils.cloneShorts(source.equipDropChances);
		this.chanceList = GameUtils.cloneShorts(source.chanceList);
		this.firstFlag = source.firstFlag;
		this.secondFlag = source.secondFlag;
		this.thirdFlag = source.thirdFlag;
		this.fourthFlag = source.fourthFlag;
		this.fifthFlag = source.fifthFlag;
		this.sixthFlag = source.sixthFlag;
		this.seventhFlag = source.seventhFlag;
		this.eighthFlag = source.eighthFlag;
	}

	public Creature() {
	}

	@Override
	public final void setAction(int action)
	{
		// Codes 3 and 2 play animations 2 and 1 but are skipped entirely while stunTurns is
		// positive, leaving the current animation running.
		switch (action) {
			case 3:
				if (stunTurns <= 0)
					sprite.activateAt(2, true, false, false, this.baseX, this.baseY);
				break;
			case 2:
				if (stunTurns <= 0)
					sprite.activateAt(1, true, false, false, this.baseX, this.baseY);
				break;
			case 0:
				// Besides playing animation 0, this snaps the unit back to its base coordinates;
				// other cases play where the sprite currently is.
				sprite.activateAt(action, false, false, true, this.baseX, this.baseY);
				setPosition(this.baseX, this.baseY);
				break;
			case 4:
			case 7:
			case 8:
				// Sprites reporting fewer than five frames fall back to animation 0.
				if (sprite.getFrameCount() >= 5)
				{
					sprite.activateAt(5, true, false, false, sprite.x, sprite.y);
				}
				else
					sprite.activateAt(0, true, false, false, sprite.x, sprite.y);
				break;
			case 9:
			case 13:
				sprite.activateAt(3, true, false, false, sprite.x, sprite.y);
				break;
			default:
				sprite.activateAt(0, false, false, false, sprite.x, sprite.y);
		}
	}

	@Override
	public final void load(DataInputStream dataInputStream)
	{
		// Fields must be read in exactly this order to match the data layout; every array is
		// prefixed by a single signed byte giving its length. An IOException stops reading but is
		// ignored, so later fields keep their previous values and the adjustments below still run.
		try
		{
			this.name = dataInputStream.readUTF();
			this.nickname = dataInputStream.readUTF();
			this.typeId = dataInputStream.readShort();
			this.level = dataInputStream.readShort();
			this.baseHpMax = dataInputStream.readShort();
			this.baseMaxMagic = dataInputStream.readShort();
			this.baseHpLimit = dataInputStream.readInt();
			this.baseSpLimit = dataInputStream.readShort();
			this.baseMaxDefense = dataInputStream.readShort();
			this.baseMaxCrit = dataInputStream.readShort();
			this.baseMaxDodge = dataInputStream.readShort();
			this.baseRageLimit = dataInputStream.readShort();
			this.baseAttackPower = dataInputStream.readShort();
			this.baseAttackBonus = dataInputStream.readShort();
			this.defenseDivisor = dataInputStream.readShort();
			this.baseWindBonus = dataInputStream.readShort();
			this.baseStunLimit = dataInputStream.readShort();
			this.baseStatusBonus2 = dataInputStream.readShort();
			this.baseFireBonus = dataInputStream.readShort();
			this.baseIceBonus = dataInputStream.readShort();
			this.baseChaosBonus2 = dataInputStream.readShort();
			this.baseStunBonus = dataInputStream.readShort();
			this.baseChaosLimit = dataInputStream.readShort();
			this.baseStatusLimit = dataInputStream.readShort();
			this.skillList = new short[dataInputStream.readByte()];
			for (int i = 0; i < this.skillList.length; ++i)
				this.skillList[i] = dataInputStream.readShort();

			this.chanceList = new short[dataInputStream.readByte()];
			for (int i = 0; i < this.chanceList.length; ++i) {
				this.chanceList[i] = dataInputStream.readShort();
			}
			this.experience = dataInputStream.readInt();
			this.goldReward = dataInputStream.readShort();
			this.itemDropIds = new short[dataInputStream.readByte()];
			for (int i = 0; i < this.itemDropIds.length; ++i)
				this.itemDropIds[i] = dataInputStream.readShort();

			this.itemDropChances = new short[dataInputStream.readByte()];
			for (int i = 0; i < this.itemDropChances.length; ++i)
				this.itemDropChances[i] = dataInputStream.readShort();

			this.equipDropIds = new short[dataInputStream.readByte()];
			for (int i = 0; i < this.equipDropIds.length; ++i) {
				this.equipDropIds[i] = dataInputStream.readShort();
			}
			this.equipDropChances = new short[dataInputStream.readByte()];
			for (int i = 0; i < this.equipDropChances.length; ++i) {
				this.equipDropChances[i] = dataInputStream.readShort();
			}
			this.path = dataInputStream.readUTF();
			this.targetIndex = dataInputStream.readByte();
			this.firstFlag = dataInputStream.readBoolean();
			this.secondFlag = dataInputStream.readBoolean();
			this.thirdFlag = dataInputStream.readBoolean();
			this.fourthFlag = dataInputStream.readBoolean();
			this.fifthFlag = dataInputStream.readBoolean();
			this.sixthFlag = dataInputStream.readBoolean();
			this.seventhFlag = dataInputStream.readBoolean();
			this.eighthFlag = dataInputStream.readBoolean();
		}
		catch (IOException ex) {
		}

		// mode bit 0x40 multiplies HP and magic by ten
		if ((Settings.gameFlags & 0x40) != 0) {
			this.baseMaxMagic *= 10;
			this.baseHpMax *= 10;
		}

		// The stream's value for this limit is always overwritten, e.g. level 5 gives 5 * 20 + 140
		// = 240.
		this.baseSpLimit = this.level * 20 + 140;
		this.baseRageLimit = 100;
	}

	@Override
	public final void onAttackBy(PartyBase party, BattleUnit unit) {
		// Nothing happens while hp is positive; the reward goes only to GameConfig.party, and the
		// attacker is passed along only when it is a Hero.
		if (this.hp <= 0) {
			sprite.setVisible(false);
			effectSprite.setVisible(false);
			poisonEffect.setVisible(false);
			stunEffect.setVisible(false);
			chaosEffect.setVisible(false);
			this.playAnimation(0);
			if (party == GameConfig.party)
				if ((unit instanceof Hero))
					GameConfig.party.applyBattleReward(this, (Hero)unit);
				else
					GameConfig.party.applyBattleReward(this, null);
		}
	}

	@Override
	public final void applyModifiers() {
		super.applyModifiers();
		// Fills sp and rage to the maxima that the parent's modifier pass has just computed.
		this.sp = this.maxSp;
		this.rage = this.maxRage;
	}

	@Override
	public final int chooseAction(boolean useRandom) {
		if (useRandom)
		{
			// Skills are tried in list order and the first that passes its roll and canUseItem
			// wins. With mode bit 0x40 set every roll passes, so the first usable skill is taken.
			// With chaos turns active the loop returns 1 at once, but only when chanceList is
			// non-empty. Returning 1 means no skill was chosen.
			if (this.chanceList.length > 0) {
				for (int i = 0; this.chanceList.length > i; ++i) {
					if (this.chaosTurns > 0)
						return 1;
					if (((GameUtils.randomInt(99) < this.chanceList[i]) || ((Settings.gameFlags & 0x40) != 0)) && canUseItem(2, ResourceTable.buildItem(2, this.skillList[i]))) {
						this.selectedMove = this.skillList[i];
						return 2;
					}
				}
			}
			return 1;
		}
		// Returns 0 whenever useRandom is false.
		return 0;
	}

	@Override
	public final Item chooseSkill(boolean useRandom) {
		// useRandom is ignored; the result depends only on the selectedMove left by chooseAction.
		return ResourceTable.buildItem(2, this.selectedMove);
	}

	@Override
	public final Item chooseItem(boolean useRandom) {
		// This unit never uses items.
		return null;
	}
}
