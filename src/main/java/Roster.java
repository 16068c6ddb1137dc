/**
 * Which heroes have joined the party, one slot per hero typeId.
 */
public final class Roster {
    public RosterSlot[] slots = new RosterSlot[3];

    public Roster() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new RosterSlot();
        }
    }

    // Rebuilds every slot's joined flag from the party's joined heroes.
    public void refresh() {
        for (int i = 0; i < slots.length; i++) {
            slots[i].joined = false;
        }
        for (int i = 0; i < GameConfig.party.partySize; i++) {
            slots[GameConfig.party.party[i].typeId].joined = true;
        }
    }
}
