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

    // Links the joined heroes' sprites on the running map into the follow chain.
    public void refresh() {
        if (GameConfig.world != null) {
            GameConfig.world.restoreCompanions();
        }
    }
}
