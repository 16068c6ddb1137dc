/**
 * One hero's entry in the Roster.
 */
public final class RosterSlot {
    public boolean joined;
}
