/*
 * Sets up an enemy party for battle. loadEnemyTeam reads the team's record from /EnemyTeam.bin by
 * typeId and sizes the members array. initBattle then places each member using a slot table chosen
 * by party size, and moves every effect sprite to match. Battle state is held in inherited fields
 * and is reset on each initBattle.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class EnemyTeamBattle extends PartyBase{

    /**
     * Row n - 1 gives, for a party of n members, which row of the initBattle position table each
     * member takes. For example, one member uses row 2 and two members use rows 1 and 3. A party
     * of more than five has no row here.
     */
    private final byte slotOrderTable[][] = {
            {
                    2
            }, {
            1, 3
    }, {
            1, 2, 3
    }, {
            1, 2, 3, 4
    }, {
            0, 1, 2, 3, 4
    }
    };

    /**
     * Only the type id is stored; loadEnemyTeam uses it to find this team's record.
     */
    public EnemyTeamBattle(int paramInt) {
        this.typeId = (short) paramInt;
    }

    @Override
    public final BattleUnit getPlaceholder(int paramInt) {
        return null;
    }

    /**
     * paramArrayOfint holds x, y pairs and must reach the highest slot used; four members read
     * rows 1 to 4. Every member slot must already be non-null.
     */
    @Override
    public final void initBattle(int[][] paramArrayOfint) {
        this.finished = false;
        this.pos = 0;
        this.turnCount = 0;
        byte[] arrayOfByte = this.slotOrderTable[this.members.length - 1];
        for (int i = 0; i < this.members.length; i++) {
            this.members[i].setAction(0);
            this.members[i].sprite.x = paramArrayOfint[arrayOfByte[i]][0];
            this.members[i].sprite.y = paramArrayOfint[arrayOfByte[i]][1];
            // A lone enemy keeps slot 2's x but takes its y from Settings.defaultSize[1][1].
            if (this.members.length == 1)
                this.members[i].sprite.y = Settings.defaultSize[1][1];
            // Keeps y at least labelOffset + 25: with labelOffset 60 and y 70, 60 > 45, so y
            // becomes 85.
            if (this.members[i].labelOffset > this.members[i].sprite.y - 25)
                this.members[i].sprite.y = this.members[i].labelOffset + 25;
            // baseX is loaded with the sprite's x position and used as the x position
            // for every effect sprite below.
            this.members[i].baseX = (short) this.members[i].sprite.x;
            this.members[i].baseY = (short) this.members[i].sprite.y;
            // Effects are stacked from baseY: hit and chaos at baseY - labelOffset, effectSprite
            // 16 lower, poison 26 lower, and animation and stun at baseY.
            this.members[i].hitEffect.x = this.members[i].baseX;
            this.members[i].hitEffect.y = this.members[i].baseY - this.members[i].labelOffset;
            this.members[i].effectSprite.x = this.members[i].baseX;
            this.members[i].effectSprite.y = this.members[i].baseY - this.members[i].labelOffset + 16;
            this.members[i].animationSprite.x = this.members[i].baseX;
            this.members[i].animationSprite.y = this.members[i].baseY;
            this.members[i].stunEffect.x = this.members[i].baseX;
            this.members[i].stunEffect.y = this.members[i].baseY;
            this.members[i].poisonEffect.x = this.members[i].baseX;
            this.members[i].poisonEffect.y = this.members[i].baseY - this.members[i].labelOffset + 16 + 10;
            this.members[i].chaosEffect.x = this.members[i].baseX;
            this.members[i].chaosEffect.y = this.members[i].baseY - this.members[i].labelOffset;
            if (this.members[i].visible)
                this.members[i].sprite.flipX = true;
            // Members placed right of x 180 get a mirrored animation sprite.
            if (this.members[i].baseX > 180)
                this.members[i].animationSprite.flipX = true;
        }
        // Set only after all members are placed; resetTimer restores the same 100.
        this.timer = 100;
        this.seed = computeSeed();
    }

    @Override
    public final void resetTimer() {
        this.timer = 100;
    }

    public final void loadEnemyTeam() {
        // Records are a fixed 12 bytes, so typeId 3 starts at byte 36. Each record is a short
        // count and then that many shorts, so at most 5 entries fit.
        DataInputStream dataInputStream = new DataInputStream(MIDPHelper.L("/EnemyTeam.bin"));
        // An IOException is caught and ignored, so fields read before the failure keep their new
        // values.
        try {
            dataInputStream.skip(this.typeId * 12);
            this.count = dataInputStream.readShort();
            this.entries = new short[this.count];
            for (int i = 0; i < this.count; i++)
                this.entries[i] = dataInputStream.readShort();
            // Only sized here; initBattle needs the slots filled before it runs.
            this.members = new Creature[this.count];
            dataInputStream.close();
        } catch (IOException iOException) {
        }
    }
}
