/*
 * On each broadcast it calls getStatus(1) on the shared ContainerServiceAdapter singleton and logs
 * the result. Only for the remove-progress action with status 94 does it ask ContainerUtils to
 * clean up the agent.
 */
package com.sec.knox.containeragent.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

/*
 * Broadcast Receiver for Activesync.
 */
public class ContainerEASReceiver extends BroadcastReceiver {
    String TAG = "ContainerEASReceiver: ";

    @Override
    public void onReceive(Context context, Intent data) {
        String action = data.getAction();
        ContainerServiceAdapter Adapter = ContainerServiceAdapter
                .getInstance();
        // check the container status
        int Status = Adapter.getStatus(1);
        LOG.d(TAG + "receiving : INTENT_CONTAINER_REMOVE_PROGRESS, Status : "+ Status);
        // clean up the agent while the container is being removed
        if (action.equalsIgnoreCase("enterprise.container.remove.progress")) {
            // Any other status, or any other action, leaves the agent untouched.
            if (Status == 94) {
                ContainerUtils.getInstance().cleanupContainerAgent(context);
            }
        }
    }
}
