/*
 * Merge hook for Compose snapshot state records. It always returns null, whatever the three
 * records are.
 */
package compose.snapshot;

import androidx.compose.runtime.snapshots.StateObject;
import androidx.compose.runtime.snapshots.StateRecord;

public abstract class SnapshotStateHelper {
    public static StateRecord mergeRecords(StateObject stateObject, StateRecord stateRecord, StateRecord stateRecord2, StateRecord stateRecord3) {
        return null;
    }
}
