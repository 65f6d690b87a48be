package mobi.calrono.appsv2.approvals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The records whose approval status change is still on its way to the server, by record id.
 */
public class ApprovalHelper {
    private static final Set<String> pendingIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Called once the status request has ended, whatever its outcome.
     */
    public static void removePending(String reportId) {
        pendingIds.remove(reportId);
    }

    /**
     * Called when the status change is sent; label ("Approving", "Rejecting") names what is
     * under way.
     */
    public static void markInProgress(String reportId, String label) {
        pendingIds.add(reportId);
    }
}
